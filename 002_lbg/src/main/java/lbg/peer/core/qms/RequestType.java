package lbg.peer.core.qms;

/**
 * Type of a Request.
 */
public enum RequestType {
	/**
	 * LOCAL_TASK and SUPPLYING_TASK match the two transfer paths of JobPreQueue.
	 */
	LOCAL_TASK,
	CONSUMPTION_TASK,
	SUPPLYING_TASK;
}
