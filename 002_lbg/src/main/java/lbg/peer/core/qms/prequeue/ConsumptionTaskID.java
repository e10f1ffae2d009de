package lbg.peer.core.qms.prequeue;

import java.io.Serializable;

import lbg.common.exception.GridException;

/**
 * This class features the relevant identifier numbers of a Consumption Task i.e.,
 * its job_id, bot_id. This information is sent by the corresponding supplier if a
 * filter-in acceptance occurred.
 */
public class ConsumptionTaskID implements Serializable {

	public final int job_id;
	public final int bot_id;
	static final long serialVersionUID = 4390943659152872516L;
	
	public ConsumptionTaskID (final int job_id, final int bot_id)
	throws GridException {
		
		// Valid ids are zero or greater. The -1 set by the no-argument constructor therefore never
		// equals a real id.
		if (job_id < 0)
			throw new GridException("ConsumptionTaskID(): illegal Job id");
		if (bot_id < 0)
			throw new GridException("ConsumptionTaskID(): illegal BoT id");
		this.job_id = job_id;
		this.bot_id = bot_id;
	}
	
	/**
	 * Returned for a filtered-out Supplying Task. Both ids are -1, below anything the checked
	 * constructor accepts.
	 */
	public ConsumptionTaskID () {
		this.bot_id = -1;
		this.job_id = -1;
	}
	
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append("[ConsumptionTaskID]");
		sb.append(" Supplying space Job id="); sb.append(job_id);
		sb.append(", Supplying space BoT id="); sb.append(bot_id);
		return sb.toString();
	}
	
} // end class ConsumptionTaskID
