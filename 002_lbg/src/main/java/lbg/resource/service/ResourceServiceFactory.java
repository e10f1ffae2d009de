package lbg.resource.service;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.resource.LiveResource;
import lbg.resource.Resource;
import lbg.resource.SimulatedResource;

/**
 * Creates the ResourceService matching LBG's operation mode.
 */
public abstract class ResourceServiceFactory {

	/**
	 * Create an instance of the specialized version of the
	 * ResourceService that is related to LBG's operation mode.
	 * 
	 * @param owner_resource
	 *            The Resource that is owner of this service
	 * @return a specialized instance of type ResourceService
	 * @throws GridException
	 */
	public static ResourceService createResourceService(Resource owner_resource) throws GridException {
		// The global operation mode picks the service type, and the owner's class must match that
		// mode. A null owner also fails the instanceof check and ends in a "class mismatch"
		// GridException.
		switch (LightweightBarteringGrid.getMode()) {
			case LIVE_MODE:
				/* Sanity check */
				if (!(owner_resource instanceof LiveResource))
					throw new GridException("createResourceService(): class mismatch");
				/* Create LiveResourceService */
				return new LiveResourceService((LiveResource) owner_resource);

			case SIM_MODE:
				/* Sanity check */
				if (!(owner_resource instanceof SimulatedResource))
					throw new GridException("createResourceService(): class mismatch");
				/* Create SimulatedResourceService */
				return new SimulatedResourceService((SimulatedResource) owner_resource);

			// Any other mode is rejected instead of falling back to one of the known services.
			default:
				throw new GridException("createResourceService(): unsupported mode");
		}
	}
}
