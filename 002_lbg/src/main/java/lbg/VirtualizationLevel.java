package lbg;

/**
 * How the grid runs: as a discrete-event simulation, or as real daemons.
 */
public enum VirtualizationLevel {
	SIM_MODE, LIVE_MODE
}
