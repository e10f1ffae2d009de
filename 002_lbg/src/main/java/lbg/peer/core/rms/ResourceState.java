/*
 * The three states a tracked resource moves between: idle or busy.
 */
package lbg.peer.core.rms;

public enum ResourceState { IDLE, BUSY_LOCAL, BUSY_SUPPLYING }
