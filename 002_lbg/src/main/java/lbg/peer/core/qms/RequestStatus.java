package lbg.peer.core.qms;

/**
 * Status of a Supplier Request
 *
 */
public enum RequestStatus {
	LOCAL_TASK_COMPLETED,    // the request is completed, it was a local Task
	/**
	 * LOCAL_BOT_COMPLETED and LOCAL_JOB_COMPLETED are still being finalised. The other three
	 * statuses mark a finished request.
	 */
	LOCAL_BOT_COMPLETED,     // the request is being finalised, it was a local Task, the supplied Job was part of a BoT
	LOCAL_JOB_COMPLETED,     // the request is being finalised, it was a local Task, the supplied Job was a Single Job
	SUPPLYING_TASK_COMPLETED,// the request is completed, it was a Supplying Task
	TASK_DISCARDED;          // the request is completed, it was a Logically Discarded Supplying Task
}
