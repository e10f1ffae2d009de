/*
 * Reads a simulator's per-peer-set strategy settings from a Properties object into parallel
 * arrays, one entry per peer set, and rejects the whole configuration with a GridException when
 * any setting is missing, out of range or of a different length from the rest. The constructor
 * does all the loading and checking, so once an instance exists its arrays are final and every
 * getter hands out a copy rather than the stored array. size() reports the common array length,
 * format renders each array as one aligned text row for logs or reports, and clone yields a second
 * instance that shares the same arrays.
 */
package lbg.simulator.config;

import java.util.Properties;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.strategy.accounting.BarteringAccountantType;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;

/**
 * Index i in every array describes the same peer set, a pairing the constructor enforces by
 * requiring every array length to equal size; nothing writes to the arrays after construction.
 */
public class GridStrategyConfiguration implements Cloneable {

	//######################### VARIABLES ################################

	private final String[] PEER_DEFAULT_ACCOUNTANT;

	/**
	 * Policy arrays hold the names read from the property whose key the matching policy type's
	 * getPDPLabel() supplies; the names are kept as plain text and are not turned into types here.
	 */
	private final String[] PEER_NEGOTIATION_SUPPLYING_POLICY;

	private final String[] PEER_NEGOTIATION_CONSUMPTION_POLICY;

	private final String[] PEER_SCHEDULING_LOCAL_POLICY;

	private final String[] PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY;

	private final String[] PEER_PREEMPTION_SUPPLYING_WAITING_POLICY;

	private final String[] PEER_FILTERING_SUPPLYING_POLICY;

	private final String[] PEER_SCHEDULING_SUPPLYING_POLICY;

	private final String[] PEER_SCHEDULING_CONSUMPTION_POLICY;

	/**
	 * Integer thresholds are read from properties whose keys are spelled exactly like the field
	 * names; the constructor checks only that each array is present and non-empty, not the range
	 * of its values.
	 */
	private final int[] REQUESTORS_COUNT_THRESHOLD;

	private final int[] REQUESTORS_TIME_THRESHOLD;

	private final int[] GRANTORS_COUNT_THRESHOLD;

	private final int[] GRANTORS_TIME_THRESHOLD;

	private final int[] REQUEST_SUPPLYING_TIME_THRESHOLD;

	private final int[] LOCAL_Q_LEN_PREEMPTION_THRESHOLD;

	/**
	 * This flag array is tested only for null on its own; its length is bounded by the size
	 * comparison at the end of the constructor, so an empty array fails there with the scheduling
	 * thresholds mismatch message, because size is always at least 1.
	 */
	private final boolean[] PEER_PSUFFERAGE;

	/**
	 * Every entry must be strictly positive; a zero or negative value is rejected with the index
	 * of the offending peer group in the message.
	 */
	private final int[] PEER_Q_FILTERING_THRESHOLD;

	/**
	 * Timeouts are held as longs and each must be at least 1.
	 */
	private final long[] CONSUMPTION_TIMEOUT;

	private final boolean[] DO_CONSUMPTION_BLACKLIST;

	/**
	 * Each probability must lie in the closed range from 0 to 1.
	 */
	private final float[] CONSUMPTION_BLACKLIST_PROBA;

	/**
	 * Common length of all the arrays, taken from the accountant array and then demanded of every
	 * other one; it is at least 1 because the accountant array must be non-empty.
	 */
	private final int size;

	//######################### METHODS ##################################

	public GridStrategyConfiguration(Properties props) throws GridException {
		// Checked first because every loadProperty call below reads from props.
		if(props==null)
			throw new GridException("GridStrategyConfiguration(): illegal Properties");

		// All properties are loaded and parsed before any check runs; the checks below then treat
		// a null or empty parse result as a missing setting and name that setting in the
		// exception.
		PEER_DEFAULT_ACCOUNTANT = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(BarteringAccountantType.getPDPLabel(), props));
		PEER_NEGOTIATION_SUPPLYING_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(SupplyingNegotiationType.getPDPLabel(), props));
		PEER_NEGOTIATION_CONSUMPTION_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(ConsumptionNegotiationType.getPDPLabel(), props));
		PEER_SCHEDULING_LOCAL_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(LocalSchedulingType.getPDPLabel(), props));
		PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(SupplyingRunningPreemptionType.getPDPLabel(), props));
		PEER_PREEMPTION_SUPPLYING_WAITING_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(SupplyingWaitingPreemptionType.getPDPLabel(), props));
		PEER_FILTERING_SUPPLYING_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(SupplyingFilteringType.getPDPLabel(), props));
		PEER_SCHEDULING_SUPPLYING_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(SupplyingSchedulingType.getPDPLabel(), props));
		PEER_SCHEDULING_CONSUMPTION_POLICY = CommonStringHandling.loadStringArray(CommonStringHandling.loadProperty(ConsumptionSchedulingType.getPDPLabel(), props));
		REQUESTORS_COUNT_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("REQUESTORS_COUNT_THRESHOLD", props));
		REQUESTORS_TIME_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("REQUESTORS_TIME_THRESHOLD", props));
		GRANTORS_COUNT_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("GRANTORS_COUNT_THRESHOLD", props));
		GRANTORS_TIME_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("GRANTORS_TIME_THRESHOLD", props));
		REQUEST_SUPPLYING_TIME_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("REQUEST_SUPPLYING_TIME_THRESHOLD", props));
		LOCAL_Q_LEN_PREEMPTION_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("LOCAL_Q_LEN_PREEMPTION_THRESHOLD", props));
		PEER_PSUFFERAGE = CommonStringHandling.loadBooleanArray(CommonStringHandling.loadProperty("PEER_PSUFFERAGE", props));
		PEER_Q_FILTERING_THRESHOLD = CommonStringHandling.loadIntArray(CommonStringHandling.loadProperty("PEER_Q_FILTERING_THRESHOLD", props));
		CONSUMPTION_TIMEOUT = CommonStringHandling.loadLongArray(CommonStringHandling.loadProperty("CONSUMPTION_TIMEOUT", props));
		DO_CONSUMPTION_BLACKLIST = CommonStringHandling.loadBooleanArray(CommonStringHandling.loadProperty("DO_CONSUMPTION_BLACKLIST", props));
		CONSUMPTION_BLACKLIST_PROBA = CommonStringHandling.loadFloatArray(CommonStringHandling.loadProperty("CONSUMPTION_BLACKLIST_PROBA", props));

		// Each of these guards requires a non-null array with at least one entry; the rule is
		// written out per array so that the message can name the exact setting at fault.
		if(!(PEER_DEFAULT_ACCOUNTANT != null && PEER_DEFAULT_ACCOUNTANT.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer default Accountant");

		if(!(PEER_NEGOTIATION_SUPPLYING_POLICY != null && PEER_NEGOTIATION_SUPPLYING_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Negotiation Supplying policy");

		if(!(PEER_NEGOTIATION_CONSUMPTION_POLICY != null && PEER_NEGOTIATION_CONSUMPTION_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Negotiation Consumption policy");

		if(!(PEER_SCHEDULING_LOCAL_POLICY != null && PEER_SCHEDULING_LOCAL_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Scheduling Local policy");

		if(!(PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY != null && PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Preemption Supplying running policy");

		if(!(PEER_PREEMPTION_SUPPLYING_WAITING_POLICY != null && PEER_PREEMPTION_SUPPLYING_WAITING_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Preemption Supplying waiting policy");

		if(!(PEER_FILTERING_SUPPLYING_POLICY != null && PEER_FILTERING_SUPPLYING_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target filtering Supplying policy");

		if(!(PEER_SCHEDULING_SUPPLYING_POLICY != null && PEER_SCHEDULING_SUPPLYING_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Scheduling Supplying policy");

		if(!(PEER_SCHEDULING_CONSUMPTION_POLICY != null && PEER_SCHEDULING_CONSUMPTION_POLICY.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer target Scheduling Consumption policy");

		if(!(REQUESTORS_COUNT_THRESHOLD != null && REQUESTORS_COUNT_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer requestors count threshold");

		if(!(REQUESTORS_TIME_THRESHOLD != null && REQUESTORS_TIME_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer requestors time threshold");

		if(!(GRANTORS_COUNT_THRESHOLD != null && GRANTORS_COUNT_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer grantors count threshold");

		if(!(GRANTORS_TIME_THRESHOLD != null && GRANTORS_TIME_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer grantors time threshold");

		if(!(REQUEST_SUPPLYING_TIME_THRESHOLD != null && REQUEST_SUPPLYING_TIME_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer Request Supplying  time threshold");

		if(!(LOCAL_Q_LEN_PREEMPTION_THRESHOLD != null && LOCAL_Q_LEN_PREEMPTION_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal Peer local queue length preemption threshold");

		if(PEER_PSUFFERAGE == null)
			throw new GridException("GridStrategyConfiguration(): illegal Peer preemption sufferage flag");

		// The emptiness test must come before the value loop below, since the loop reads the
		// array's length.
		if(!(PEER_Q_FILTERING_THRESHOLD != null && PEER_Q_FILTERING_THRESHOLD.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal number of Peer groups power");

		// Example: values {4, 0} pass at i=0 and fail at i=1 with the message "illegal Peer group
		// 1 queue threshold".
		for(int i=0 ; i<PEER_Q_FILTERING_THRESHOLD.length ; i++)
			if(PEER_Q_FILTERING_THRESHOLD[i] <= 0)
				throw new GridException("GridStrategyConfiguration(): illegal Peer group "+ i +" queue threshold");

		if(!(CONSUMPTION_TIMEOUT != null && CONSUMPTION_TIMEOUT.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal number of Peer groups Consumption timeout");

		// A timeout of 0 or below is refused, e.g. {10, 0} fails at group 1.
		for(int i=0 ; i<CONSUMPTION_TIMEOUT.length ; i++)
			if(CONSUMPTION_TIMEOUT[i] < 1)
				throw new GridException("GridStrategyConfiguration(): illegal Peer group "+ i +" Consumption timeout");

		if(!(DO_CONSUMPTION_BLACKLIST != null && DO_CONSUMPTION_BLACKLIST.length >= 1))
			throw new GridException("GridStrategyConfiguration(): illegal consumption blacklist flag");

		if(!(CONSUMPTION_BLACKLIST_PROBA != null && CONSUMPTION_BLACKLIST_PROBA.length >= 1))
			throw new GridException("GridStrategyConfiguration():  illegal number of Peer groups consumption blacklist probability");

		// Both ends are inclusive, so 0.0 and 1.0 pass while -0.1 or 1.5 throw; unlike the two
		// loops above, the message carries no index.
		for(int i=0 ; i<CONSUMPTION_BLACKLIST_PROBA.length ; i++)
			if(CONSUMPTION_BLACKLIST_PROBA[i] < 0 || CONSUMPTION_BLACKLIST_PROBA[i] > 1)
				throw new GridException("GridStrategyConfiguration(): illegal consumption blacklist probability");


		// The accountant array serves as the reference length; because the value range checks
		// above run first, an out-of-range entry is reported even when the lengths also disagree.
		size = PEER_DEFAULT_ACCOUNTANT.length;

		// Length comparisons are grouped by family, each group with its own message, so the
		// exception tells which family has a different count; example: accountant with 3 entries
		// and CONSUMPTION_TIMEOUT with 2 passes the first three groups and fails the fourth with
		// the scheduling policies thresholds mismatch.
		if(!(size == PEER_DEFAULT_ACCOUNTANT.length
				&&	size == PEER_NEGOTIATION_SUPPLYING_POLICY.length
				&&	size == PEER_NEGOTIATION_CONSUMPTION_POLICY.length))
			throw new GridException("GridStrategyConfiguration(): Peers sets mismatch (negotiation policies)");

		if(!(size == PEER_SCHEDULING_LOCAL_POLICY.length
				&&	size == PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY.length
				&&	size == PEER_PREEMPTION_SUPPLYING_WAITING_POLICY.length
				&&	size == PEER_SCHEDULING_SUPPLYING_POLICY.length
				&&	size == PEER_FILTERING_SUPPLYING_POLICY.length
				&&	size == PEER_SCHEDULING_CONSUMPTION_POLICY.length))
			throw new GridException("GridStrategyConfiguration(): Peers sets mismatch (scheduling policies)");

		if(!(size == REQUESTORS_COUNT_THRESHOLD.length
				&&	size == REQUESTORS_TIME_THRESHOLD.length
				&&	size == GRANTORS_COUNT_THRESHOLD.length
				&&	size == GRANTORS_TIME_THRESHOLD.length
				&&	size == REQUEST_SUPPLYING_TIME_THRESHOLD.length))
			throw new GridException("GridStrategyConfiguration(): Peers sets mismatch (negotiation policies threshold)");

		// PEER_PSUFFERAGE gets its only length check here.
		if(!(size == LOCAL_Q_LEN_PREEMPTION_THRESHOLD.length
				&&	size == PEER_PSUFFERAGE.length
				&&	size == PEER_Q_FILTERING_THRESHOLD.length
				&&	size == CONSUMPTION_TIMEOUT.length))
			throw new GridException("GridStrategyConfiguration(): Peers sets mismatch (scheduling policies thresholds)");

		if(!(size == DO_CONSUMPTION_BLACKLIST.length
				&&	size == CONSUMPTION_BLACKLIST_PROBA.length))
			throw new GridException("GridStrategyConfiguration(): Peers sets mismatch (blacklisting thresholds)");
	}

	/**
	 * Wraps the log-style rendering, so every row carries the arrow prefix after the class tag.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[GridStrategyConfiguration]");
		sb.append(format(true));
		return sb.toString();
	}

	/**
	 * Emits one row per array in a fixed order that differs from the field order, starting with
	 * local scheduling and putting the accountant after the negotiation policies; log_format only
	 * adds an arrow prefix to each row, and the padded labels keep the equals signs in one column.
	 */
	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		// The leading newline puts the first row on its own line; each later row is separated by
		// the newline appended after the previous row.
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_SCHEDULING_LOCAL_POLICY              = { ");
		// Looping to size never runs past the end of an array, because the constructor made every
		// array exactly size long; the same holds for each loop below.
		for(int i=0; i<size; i++) {
			sb.append(PEER_SCHEDULING_LOCAL_POLICY[i]);
			// The comma goes after every entry but the last and a space after each one; for size 2
			// and entries A and B the row ends as "{ A, B }".
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY  = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_PREEMPTION_SUPPLYING_WAITING_POLICY  = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_PREEMPTION_SUPPLYING_WAITING_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_SCHEDULING_SUPPLYING_POLICY          = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_SCHEDULING_SUPPLYING_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_FILTERING_SUPPLYING_POLICY           = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_FILTERING_SUPPLYING_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_SCHEDULING_CONSUMPTION_POLICY        = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_SCHEDULING_CONSUMPTION_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_NEGOTIATION_SUPPLYING_POLICY         = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_NEGOTIATION_SUPPLYING_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_NEGOTIATION_CONSUMPTION_POLICY       = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_NEGOTIATION_CONSUMPTION_POLICY[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_DEFAULT_ACCOUNTANT                   = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_DEFAULT_ACCOUNTANT[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("REQUESTORS_COUNT_THRESHOLD                = { ");
		for(int i=0; i<size; i++) {
			sb.append(REQUESTORS_COUNT_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("REQUESTORS_TIME_THRESHOLD                 = { ");
		for(int i=0; i<size; i++) {
			sb.append(REQUESTORS_TIME_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("GRANTORS_COUNT_THRESHOLD                  = { ");
		for(int i=0; i<size; i++) {
			sb.append(GRANTORS_COUNT_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("GRANTORS_TIME_THRESHOLD                   = { ");
		for(int i=0; i<size; i++) {
			sb.append(GRANTORS_TIME_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("REQUEST_SUPPLYING_TIME_THRESHOLD          = { ");
		for(int i=0; i<size; i++) {
			sb.append(REQUEST_SUPPLYING_TIME_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("LOCAL_Q_LEN_PREEMPTION_THRESHOLD          = { ");
		for(int i=0; i<size; i++) {
			sb.append(LOCAL_Q_LEN_PREEMPTION_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_PSUFFERAGE                           = { ");
		for(int i=0; i<size; i++) {
			// Booleans print as true or false, and the float and long rows below use Java's
			// default text form for those types.
			sb.append(PEER_PSUFFERAGE[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("PEER_Q_FILTERING_THRESHOLD                = { ");
		for(int i=0; i<size; i++) {
			sb.append(PEER_Q_FILTERING_THRESHOLD[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("CONSUMPTION_TIMEOUT                       = { ");
		for(int i=0; i<size; i++) {
			sb.append(CONSUMPTION_TIMEOUT[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		sb.append("DO_CONSUMPTION_BLACKLIST                  = { ");
		for(int i=0; i<size; i++) {
			sb.append(DO_CONSUMPTION_BLACKLIST[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");
		sb.append("\n");

		if(log_format)
			sb.append("  ->  ");
		// This last row gets no trailing newline, so the result ends at its closing brace.
		sb.append("CONSUMPTION_BLACKLIST_PROBA               = { ");
		for(int i=0; i<size; i++) {
			sb.append(CONSUMPTION_BLACKLIST_PROBA[i]);
			if(i<size-1) sb.append(",");
			sb.append(" ");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Number of peer sets, equal to the length of every array returned by the getters below.
	 */
	public int size() {
		return size;
	}

	/**
	 * Each getter returns a fresh copy, so writes to the returned array never reach this object;
	 * the copy is shallow, but the elements are primitives or Strings.
	 */
	public String[] PEER_DEFAULT_ACCOUNTANT() {
		return PEER_DEFAULT_ACCOUNTANT.clone();
	}

	public String[] PEER_NEGOTIATION_SUPPLYING_POLICY() {
		return PEER_NEGOTIATION_SUPPLYING_POLICY.clone();
	}

	public String[] PEER_NEGOTIATION_CONSUMPTION_POLICY() {
		return PEER_NEGOTIATION_CONSUMPTION_POLICY.clone();
	}

	public String[] PEER_SCHEDULING_LOCAL_POLICY() {
		return PEER_SCHEDULING_LOCAL_POLICY.clone();
	}

	public String[] PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY() {
		return PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY.clone();
	}

	public String[] PEER_PREEMPTION_SUPPLYING_WAITING_POLICY() {
		return PEER_PREEMPTION_SUPPLYING_WAITING_POLICY.clone();
	}

	public String[] PEER_FILTERING_SUPPLYING_POLICY() {
		return PEER_FILTERING_SUPPLYING_POLICY.clone();
	}

	public String[] PEER_SCHEDULING_SUPPLYING_POLICY() {
		return PEER_SCHEDULING_SUPPLYING_POLICY.clone();
	}

	public String[] PEER_SCHEDULING_CONSUMPTION_POLICY() {
		return PEER_SCHEDULING_CONSUMPTION_POLICY.clone();
	}

	public int[] REQUESTORS_COUNT_THRESHOLD() {
		return REQUESTORS_COUNT_THRESHOLD.clone();
	}

	public int[] REQUESTORS_TIME_THRESHOLD() {
		return REQUESTORS_TIME_THRESHOLD.clone();
	}

	public int[] GRANTORS_COUNT_THRESHOLD() {
		return GRANTORS_COUNT_THRESHOLD.clone();
	}

	public int[] GRANTORS_TIME_THRESHOLD() {
		return GRANTORS_TIME_THRESHOLD.clone();
	}

	public int[] REQUEST_SUPPLYING_TIME_THRESHOLD() {
		return REQUEST_SUPPLYING_TIME_THRESHOLD.clone();
	}

	public int[] LOCAL_Q_LEN_PREEMPTION_THRESHOLD() {
		return LOCAL_Q_LEN_PREEMPTION_THRESHOLD.clone();
	}

	public boolean[] PEER_PSUFFERAGE() {
		return PEER_PSUFFERAGE.clone();
	}

	public int[] PEER_Q_FILTERING_THRESHOLD() {
		return PEER_Q_FILTERING_THRESHOLD.clone();
	}

	public long[] CONSUMPTION_TIMEOUT() {
		return CONSUMPTION_TIMEOUT.clone();
	}

	public boolean[] DO_CONSUMPTION_BLACKLIST() {
		return DO_CONSUMPTION_BLACKLIST.clone();
	}

	public float[] CONSUMPTION_BLACKLIST_PROBA() {
		return CONSUMPTION_BLACKLIST_PROBA.clone();
	}

	/**
	 * super.clone copies the field references, so the clone shares the same arrays as the
	 * original; since those arrays are never written after construction nor handed out directly,
	 * both instances keep the same values.
	 */
	public synchronized Object clone() {
		GridStrategyConfiguration grid_strategy_config = null;
		try {
			grid_strategy_config = (GridStrategyConfiguration) super.clone(); 
		} catch (CloneNotSupportedException e) { 
			// Object.clone does not throw for a class that implements Cloneable, so this branch
			// only turns the checked exception into an unchecked error to satisfy the compiler.
			throw new InternalError("clone(): cannot clone GridStrategyConfiguration"); 
		}
		return grid_strategy_config; 
	} 
}
