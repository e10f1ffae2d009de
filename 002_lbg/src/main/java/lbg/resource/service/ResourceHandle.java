package lbg.resource.service;

import java.io.Serializable;

/**
 * ResourceHandle serves as a token for Resource objects internal to
 * Grid Nodes. It can be serialized by Java and is then transferred by
 * value.
 * A ResourceHandle is an abstract Resource state representation.
 */
public interface ResourceHandle extends AbstractResourceHandle, Comparable<ResourceHandle>, Serializable {
}
