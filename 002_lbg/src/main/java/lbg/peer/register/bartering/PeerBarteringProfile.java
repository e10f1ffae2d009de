/*
 * Keeps the running record of favors and task outcomes between one managed Peer and one profiled
 * Peer. Callers report each finished or cancelled supplying or consumption task through the four
 * account methods. Each of those methods reads the grid clock, updates running totals and streak
 * counters, and adds observations to Measurement objects. Favor amounts come from the replaceable
 * accountant: consumption raises the balance, and supplying lowers it but never below zero. Every
 * method apart from the constructors is synchronized on the profile, so the getters and toString
 * see a consistent set of counters.
 */
package lbg.peer.register.bartering;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.accounting.BarteringAccountantPolicy;
import lbg.task.Task;

/**
 * Stores and manages information about the interactions of the managed Peer with another Peer:
 * favors balance and many performance statistics.
 */
public class PeerBarteringProfile {

	/**
	 * Passed as the size argument to every Measurement created here and as the first argument of
	 * the IntervalStore.
	 */
	public static final int MAX_STORED_INTERACTIONS = 100;

	private final Peer managed_peer;
	private final ExternalPeerHandle profiled_peer;
	/**
	 * Not final because setAccountant can swap it at runtime; it turns each completed task into a
	 * favor amount.
	 */
	private BarteringAccountantPolicy accountant;
	
	/**
	 * Increased by each consumed favor and decreased by each supplied favor, clamped at zero, so
	 * it is never negative.
	 */
	private double current_balance;

	private double total_supplied_favors;
	private double total_consumed_favors;
	/**
	 * Summed from the power figures passed to accountSupplyingCompletion; toString uses it as the
	 * denominator of the favor ratio.
	 */
	private long total_supplied_local_power;
	/**
	 * Summed from accountConsumptionCompletion; used as the numerator of the favor ratio and in
	 * the resource gain shown by toString.
	 */
	private long total_consumed_external_power;
	
	/**
	 * Raw sum of completed consumption runtimes, used only by toString for the mean runtime; the
	 * Measurement below feeds the getters.
	 */
	private long total_completed_consumption_tasks_runtime;
	private long total_completed_consumption_tasks;
	private final Measurement m_consumption_completion_runtime;
	
	private long total_completed_supplying_tasks_runtime;
	private long total_completed_supplying_tasks;
	private final Measurement m_supplying_completion_runtime;
	
	/**
	 * Receives only consumption cancellation timestamps, and getConsumptionMC4 reads its mean
	 * interval.
	 */
	private final IntervalStore consumption_mc4_db; 
	
	private final Measurement m_cancelled_consumption_tasks_runtime;
	private long total_cancelled_consumption_tasks;
	
	private final Measurement m_cancelled_supplying_tasks_runtime;
	private long total_cancelled_supplying_tasks;
	
	/**
	 * Streak counters: a completion increments its own streak and zeroes the opposite "cancelled
	 * since last completion" streak, and a cancellation does the reverse.
	 */
	private long completed_consumption_tasks_since_last_cancellation;
	private long completed_supplying_tasks_since_last_cancellation;
	
	private final Measurement m_completed_consumption_tasks_btwn_cancellation;
	private final Measurement m_completed_supplying_tasks_btwn_cancellation;

	private long cancelled_consumption_tasks_since_last_completion;
	private long cancelled_supplying_tasks_since_last_completion;

	/**
	 * Holds -1 until the first cancellation; the cancellation methods use that value to skip the
	 * time-between-cancellations observation once.
	 */
	private long most_recent_consumption_task_cancellation_time;
	private long most_recent_supplying_task_cancellation_time;
	
	private final Measurement m_time_btwn_consumption_task_cancellations;
	private final Measurement m_time_btwn_supplying_task_cancellations;

	public PeerBarteringProfile(Peer managed_peer, ExternalPeerHandle profiled_peer, BarteringAccountantPolicy accountant)
			throws GridException {
		// All three collaborators are required, because the account methods, toString and
		// estimateSupplyingTaskRuntime dereference them without further checks.
		if (managed_peer == null) {
			throw new GridException("PeerProfile(): illegal managed Peer");
		}
		if (profiled_peer == null) {
			throw new GridException("PeerProfile(): illegal profiled Peer");
		}
		if (accountant == null) {
			throw new GridException("PeerProfile(): illegal Accountant");
		}

		this.managed_peer = managed_peer;
		this.profiled_peer = profiled_peer;
		this.accountant = accountant;
		
		current_balance = 0.;
		
		total_supplied_favors = 0.;
		total_consumed_favors = 0.;
		total_supplied_local_power = 0;
		total_consumed_external_power = 0;
		
		total_completed_consumption_tasks_runtime = 0;
		total_completed_consumption_tasks = 0;
		m_consumption_completion_runtime = MeasurementFactory.createDescriptiveMeasurement("Peer-level completed Consumption Tasks runtimes", MAX_STORED_INTERACTIONS);
		
		total_completed_supplying_tasks_runtime = 0;
		total_completed_supplying_tasks = 0;
		m_supplying_completion_runtime = MeasurementFactory.createDescriptiveMeasurement("Peer-level completed Supplying Tasks runtimes", MAX_STORED_INTERACTIONS);
		
		// Only consumption cancellations are stored here; supplying cancellations have no interval
		// store.
		consumption_mc4_db = new IntervalStore( MAX_STORED_INTERACTIONS, 30 );
		
		total_cancelled_consumption_tasks = 0;
		m_cancelled_consumption_tasks_runtime = MeasurementFactory.createDescriptiveMeasurement("Peer-level cancelled Consumption Tasks runtimes", MAX_STORED_INTERACTIONS);
		
		m_cancelled_supplying_tasks_runtime = MeasurementFactory.createDescriptiveMeasurement("Peer-level cancelled Supplying Tasks runtimes", MAX_STORED_INTERACTIONS);
		total_cancelled_supplying_tasks = 0;
		
		completed_consumption_tasks_since_last_cancellation = 0;
		completed_supplying_tasks_since_last_cancellation = 0;
		
		m_completed_consumption_tasks_btwn_cancellation = MeasurementFactory.createDescriptiveMeasurement("Peer-level completed Consumption Tasks between cancellations", MAX_STORED_INTERACTIONS);
		m_completed_supplying_tasks_btwn_cancellation = MeasurementFactory.createDescriptiveMeasurement("Peer-level completed Supplying Tasks between cancellations", MAX_STORED_INTERACTIONS);
		
		cancelled_consumption_tasks_since_last_completion = 0;
		cancelled_supplying_tasks_since_last_completion = 0;
		
		// The -1 sentinel must stay below any valid grid time, since the cancellation methods test
		// "> -1" to detect that a previous cancellation exists.
		most_recent_consumption_task_cancellation_time = -1;
		most_recent_supplying_task_cancellation_time = -1;
		m_time_btwn_consumption_task_cancellations = MeasurementFactory.createDescriptiveMeasurement("Peer-level time between cancellations of Consumption Tasks", MAX_STORED_INTERACTIONS);
		m_time_btwn_supplying_task_cancellations = MeasurementFactory.createDescriptiveMeasurement("Peer-level time between cancellations of Supplying Tasks", MAX_STORED_INTERACTIONS);
	}

	/**
	 * Creates an empty profile with no managed or profiled Peer and no measurements.
	 */
	PeerBarteringProfile()
			throws GridException {
		// Leaves the peers, accountant, store and measurements null, and the primitive counters
		// keep Java's default of zero. Methods that dereference these fields therefore cannot be
		// used on an instance built this way.
		managed_peer = null;
		profiled_peer = null;
		
		consumption_mc4_db = null;
		
		m_consumption_completion_runtime = null;
		m_supplying_completion_runtime = null;
		m_cancelled_consumption_tasks_runtime = null;
		m_cancelled_supplying_tasks_runtime = null;
		m_completed_consumption_tasks_btwn_cancellation = null;
		m_completed_supplying_tasks_btwn_cancellation = null;
		m_time_btwn_consumption_task_cancellations = null;
		m_time_btwn_supplying_task_cancellations = null;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[PeerBarteringProfile of ");
		sb.append(profiled_peer.id());
		sb.append(", ");
		sb.append(" by ");
		sb.append(managed_peer.id());
		sb.append("]");
		
		sb.append("\n  ->  ");
		sb.append("Favors balance=");
		// Favor values are cast to long, so fractional favors are truncated in the printed text
		// only; the stored doubles are not changed.
		sb.append((long) current_balance);
		sb.append(" { Consumption favors=");
		sb.append((long) total_consumed_favors);
		sb.append(", Supplying favors=");
		sb.append((long) total_supplied_favors);
		sb.append(" }");

		sb.append("\n  ->  ");
		// Shows consumed external power against supplied local power. For example, 300 consumed
		// and 150 supplied print as 300 / 150 followed by the quotient label.
		sb.append("{SIM} Favor Ratio with Peer = ");
		sb.append(total_consumed_external_power);
		sb.append(" / ");
		sb.append(total_supplied_local_power);
		sb.append(" = ");
		sb.append(CommonMath.div_label_2dd(total_consumed_external_power, total_supplied_local_power));

		sb.append("\n  ->  ");
		sb.append("{SIM} Resource Gain = ");
		// Local consumption comes from the neighborhood-wide profile and is not tracked by this
		// profile. The gain is (local + external) / local; for example, local 100 and external 50
		// give 150/100 = 1.5.
		long total_consumed_local_power = managed_peer.register().getNeighborhoodBarteringProfile().getTotalConsumedLocalPower();
		sb.append(CommonMath.div_label_2dd(total_consumed_local_power + total_consumed_external_power, total_consumed_local_power));

		sb.append("\n  ->  ");
		sb.append("Supplying Tasks ");
		sb.append("  { mean runtime=");
		// Mean runtime is computed from the raw runtime sum and count, not from the bounded
		// Measurement, so it covers every completion.
		sb.append(CommonMath.div_label(total_completed_supplying_tasks_runtime, total_completed_supplying_tasks));
		sb.append(", completed=");
		sb.append(total_completed_supplying_tasks);
		sb.append(", cancelled=");
		sb.append(total_cancelled_supplying_tasks);
		sb.append(" }");
		
		sb.append("\n  ->  ");
		sb.append("Supplying reliability=");
		// Before any supplying task is recorded, the completion ratio is 0.0/0 in double
		// arithmetic, which is NaN.
		sb.append(CommonMath.div_label(getSupplyingTasksCompletionRatio(),1.,100.));
		sb.append("%");

		sb.append("\n  ->  ");
		sb.append("Supplying MTTC=");
		// When no supplying cancellation has been seen, the getter returns Double.MAX_VALUE rather
		// than a real mean, so the printed value is that sentinel.
		sb.append(CommonMath.div_label(getSupplyingMTTC(),1.));
		sb.append(" s");

		sb.append("\n  ->  ");
		sb.append("Supplying MTBC=");
		sb.append(CommonMath.div_label(getSupplyingMTBC(),1.));
		sb.append(" s");
		
		sb.append("\n  ->  ");
		sb.append("mean Supplying Completion stride=");
		sb.append(CommonMath.div_label(getMeanSupplyingCompletionStride(),1.));
		
		sb.append("\n  ->  ");
		sb.append("Consumption Tasks");
		sb.append(" { mean runtime=");
		sb.append(CommonMath.div_label(total_completed_consumption_tasks_runtime, total_completed_consumption_tasks));
		sb.append(", completed=");
		sb.append(total_completed_consumption_tasks);
		sb.append(", cancelled=");
		sb.append(total_cancelled_consumption_tasks);
		sb.append(" }");
		
		sb.append("\n  ->  ");
		sb.append("Consumption reliability=");
		sb.append(CommonMath.div_label(getConsumptionTasksCompletionRatio(),1.,100.));
		sb.append("%");

		sb.append("\n  ->  ");
		sb.append("Consumption MTTC=");
		sb.append(CommonMath.div_label(getConsumptionMTTC(),1.));
		sb.append(" s");

		sb.append("\n  ->  ");
		sb.append("Consumption MTBC=");
		sb.append(CommonMath.div_label(getConsumptionMTBC(),1.));
		sb.append(" s");
		
		sb.append("\n  ->  ");
		sb.append("mean Consumption Completion stride=");
		sb.append(CommonMath.div_label(getMeanConsumptionCompletionStride(),1.));

		return sb.toString();
	}

	public synchronized BarteringAccountantPolicy getAccountant() throws GridException {
		return accountant;
	}

	/**
	 * Null is rejected so that the non-null accountant set by the public constructor stays
	 * non-null for the evaluate calls in the completion methods.
	 */
	public synchronized void setAccountant(BarteringAccountantPolicy accountant) throws GridException {
		if (accountant == null) {
			throw new GridException("setAccountant(): illegal Accountant");
		}
		this.accountant = accountant;
	}

	/**
	 * The managed Peer completed Supplying the given Task to the profiled Peer.
	 * 
	 * @return The amount of Favor supplied for the completed Supplying operation
	 * @throws GridException For illegal arguments
	 */
	public synchronized double accountSupplyingCompletion(Task t, long xstart_time, long supplied_local_power)
			throws GridException {
		if (t == null) {
			throw new GridException("accountSupplyingCompletion(): illegal Task");
		}
		if (xstart_time < 0l) {
			throw new GridException("accountSupplyingCompletion(): illegal execution start time");
		}
		if (supplied_local_power < 0l) {
			throw new GridException("accountSupplyingCompletion(): illegal Supplied Local power (" +
			                        supplied_local_power + " s)");
		}
		
		// Power, runtime and counters are recorded before the accountant is asked for a favor. A
		// negative favor therefore throws only after these totals have already changed, and the
		// favor total and balance stay unchanged.
		total_supplied_local_power += supplied_local_power;
		
		long now = LightweightBarteringGrid.getTime();
		// Runtime is measured from the given start to the current grid time; for example, start 40
		// and now 100 give 60. A start later than now is not rejected and would give a negative
		// runtime.
		long runtime = now - xstart_time;
		total_completed_supplying_tasks_runtime += runtime;
		m_supplying_completion_runtime.addObservation(runtime);

		total_completed_supplying_tasks += 1;
		completed_supplying_tasks_since_last_cancellation += 1;
		// A completion ends any run of supplying cancellations, so the "recently cancelled" count
		// returns to zero.
		cancelled_supplying_tasks_since_last_completion = 0;
		
		// The favor is evaluated from the task and its start time only; the power figure passed in
		// does not enter this call.
		double supplied_favor = accountant.evaluateSupplying(t, xstart_time);
		
		if (supplied_favor < 0.) {
			throw new GridException("accountSupplyingCompletion(): illegal Supplied Favor");
		}

		total_supplied_favors += supplied_favor;
		
		// The balance never drops below zero
		if (current_balance > supplied_favor) {
			current_balance -= supplied_favor;
		} else {
			current_balance = 0.;
		}
		
		return supplied_favor;
	}

	/**
	 * Local Task completed Consumption from the profiled Peer.
	 * 
	 * @return The amount of Favor consumed for the completed Consumption operation
	 * @throws GridException For illegal arguments
	 */
	public synchronized double accountConsumptionCompletion(
			Task t, long xstart_time, long consumed_external_power
	) throws GridException {

		if (t == null) {
			throw new GridException("accountConsumptionCompletion(): illegal Task");
		}
		if (xstart_time < 0l) {
			throw new GridException("accountConsumptionCompletion(): illegal execution start time");
		}
		if (consumed_external_power < 0l) {
			throw new GridException("accountConsumptionCompletion(): illegal Consumed External Power (" +
			                        consumed_external_power + " s)");
		}

		// Same ordering as the supplying path: power, runtime and streak counters are updated
		// before the favor is validated.
		total_consumed_external_power += consumed_external_power;

		long now = LightweightBarteringGrid.getTime();
		long runtime = now - xstart_time;
		total_completed_consumption_tasks_runtime += runtime;
		m_consumption_completion_runtime.addObservation(runtime);

		total_completed_consumption_tasks += 1;
		completed_consumption_tasks_since_last_cancellation += 1;
		cancelled_consumption_tasks_since_last_completion = 0;

		double consumed_favor = accountant.evaluateConsumption(t, xstart_time);
		
		if (consumed_favor < 0.) {
			// The message names the supplier taken from the task output, which identifies the peer
			// whose consumption produced the negative value.
			throw new GridException("accountConsumptionCompletion(): illegal Consumed Favor " +
					consumed_favor + " from Peer " + t.output().supplierID() + ", started at t=" + xstart_time);
		}
		total_consumed_favors += consumed_favor;
		
		// Unlike the supplying path, consumption adds to the balance with no upper bound.
		current_balance += consumed_favor;
		
		return consumed_favor;
	}

	/**
	 * Accounts the cancellation of a Supplying Task.
	 * 
	 * @throws GridException For illegal arguments
	 */
	public synchronized void accountSupplyingCancellation(Task t, long xstart_time)
			throws GridException {

		if (t == null) {
			throw new GridException("accountSupplyingCancellation(): illegal Task");
		}
		if (xstart_time < 0l) {
			throw new GridException("accountSupplyingCancellation(): illegal execution start time");
		}

		long now = LightweightBarteringGrid.getTime();
		long runtime = now - xstart_time;
		// Cancelled runtimes go to their own Measurement and are kept apart from completed
		// runtimes; getSupplyingMTTC averages this one.
		m_cancelled_supplying_tasks_runtime.addObservation(runtime);

		total_cancelled_supplying_tasks += 1;

		// The finished completion streak is recorded before it is reset. For example, three
		// completions followed by a cancellation add the observation 3, and two back-to-back
		// cancellations add 0 for the second one.
		m_completed_supplying_tasks_btwn_cancellation.addObservation(completed_supplying_tasks_since_last_cancellation);
		completed_supplying_tasks_since_last_cancellation = 0;
		cancelled_supplying_tasks_since_last_completion += 1;
		
		// The first cancellation only sets the timestamp. From the second one on, the gap is
		// recorded; for example, cancellations at 100 and 160 add an observation of 60.
		if (most_recent_supplying_task_cancellation_time > -1) {
			m_time_btwn_supplying_task_cancellations.addObservation((now - most_recent_supplying_task_cancellation_time));
		}
		most_recent_supplying_task_cancellation_time = now;
	}

	/**
	 * Accounts the cancellation of a Consumption Task.
	 * 
	 * @throws GridException For illegal arguments
	 */
	public synchronized void accountConsumptionCancellation(Task t, long xstart_time)
			throws GridException {

		if (t == null) {
			throw new GridException("accountConsumptionCancellation(): illegal Task");
		}
		if (xstart_time < 0l) {
			throw new GridException("accountConsumptionCancellation(): illegal execution start time");
		}
		
		long now = LightweightBarteringGrid.getTime();
		// The timestamp is stored before the runtime is computed, and both use the same "now"
		// value.
		consumption_mc4_db.storeTimestamp(now);

		long runtime = now - xstart_time;
		m_cancelled_consumption_tasks_runtime.addObservation(runtime);

		total_cancelled_consumption_tasks += 1;
		
		// Same streak logic as the supplying path: the completions since the last cancellation
		// become one observation, then restart from zero.
		m_completed_consumption_tasks_btwn_cancellation.addObservation(completed_consumption_tasks_since_last_cancellation);

		completed_consumption_tasks_since_last_cancellation = 0;
		cancelled_consumption_tasks_since_last_completion += 1;
		
		// The first consumption cancellation produces no interval observation, which is why
		// getConsumptionMTBC requires at least two cancellations.
		if (most_recent_consumption_task_cancellation_time > -1) {
			m_time_btwn_consumption_task_cancellations.addObservation((now - most_recent_consumption_task_cancellation_time));
		}
		most_recent_consumption_task_cancellation_time = now;
	}

	public synchronized double getTotalSuppliedFavors() {
		return total_supplied_favors;
	}

	public synchronized double getTotalConsumedFavors() {
		return total_consumed_favors;
	}

	public synchronized double getFavorsBalance() {
		return current_balance;
	}

	public synchronized long getTotalCompletedConsumptionTasks() {
		return total_completed_consumption_tasks;
	}
	
	public synchronized long getTotalCompletedSupplyingTasks() {
		return total_completed_supplying_tasks;
	}

	public synchronized long getTotalCancelledConsumptionTasks() {
		return total_cancelled_consumption_tasks;
	}

	public synchronized long getTotalCancelledSupplyingTasks() {
		return total_cancelled_supplying_tasks;
	}

	public synchronized long getRecentlyCompletedConsumptionTasksCount() {
		return completed_consumption_tasks_since_last_cancellation;
	}
	
	public synchronized long getRecentlyCompletedSupplyingTasksCount() {
		return completed_supplying_tasks_since_last_cancellation;
	}

	public synchronized long getRecentlyCancelledConsumptionTasksCount() {
		return cancelled_consumption_tasks_since_last_completion;
	}
	
	public synchronized long getRecentlyCancelledSupplyingTasksCount() {
		return cancelled_supplying_tasks_since_last_completion;
	}
	
	public synchronized long getMostRecentConsumptionTaskCancellationTime() {
		return most_recent_consumption_task_cancellation_time;
	}
	
	public synchronized long getMostRecentSupplyingTaskCancellationTime() {
		return most_recent_supplying_task_cancellation_time;
	}
	
	public synchronized double getMeanConsumptionCompletionStride() {
		// Before any cancellation the Measurement is empty, so the current streak, which equals
		// all completions so far, is returned as the stride instead.
		if (total_cancelled_consumption_tasks < 1) {
			return completed_consumption_tasks_since_last_cancellation;
		}
		return m_completed_consumption_tasks_btwn_cancellation.getMean();
	}
	
	/**
	 * Same fallback as the consumption variant: with no cancellation, the whole completion history
	 * counts as one unfinished stride.
	 */
	public synchronized double getMeanSupplyingCompletionStride() {
		if (total_cancelled_supplying_tasks < 1) {
			return (double) completed_supplying_tasks_since_last_cancellation;
		}
		return m_completed_supplying_tasks_btwn_cancellation.getMean();
	}

	/**
	 * @return The ratio between the number of completed Consumption Tasks and the total number of Consumption Tasks.
	 */
	public synchronized double getConsumptionTasksCompletionRatio() {
		// Both counts are longs, so with zero tasks the result is 0.0/0, which is NaN; it is not 0
		// and no exception is thrown.
		return ((double) total_completed_consumption_tasks) / ( total_completed_consumption_tasks + total_cancelled_consumption_tasks );
	}

	/**
	 * @return The ratio between the number of cancelled Consumption Tasks and the total number of Consumption Tasks.
	 */
	public synchronized double getConsumptionTasksCancellationRatio() {
		// Adds up to 1 with the completion ratio whenever at least one task is recorded; with
		// none, both are NaN.
		return ((double) total_cancelled_consumption_tasks) / ( total_completed_consumption_tasks + total_cancelled_consumption_tasks );
	}

	/**
	 * @return The ratio between the number of completed Supplying Tasks and the total number of Supplying Tasks.
	 */
	public synchronized double getSupplyingTasksCompletionRatio() {
		return ((double) total_completed_supplying_tasks) / ( total_completed_supplying_tasks + total_cancelled_supplying_tasks );
	}

	/**
	 * @return The ratio between the number of cancelled Supplying Tasks and the total number of Supplying Tasks.
	 */
	public synchronized double getSupplyingTasksCancellationRatio() {
		return ((double) total_cancelled_supplying_tasks) / ( total_completed_supplying_tasks + total_cancelled_supplying_tasks );
	}

	/**
	 * @return The Mean Time To Cancellation of the Consumption Tasks,
	 *         or {@code Double.MAX_VALUE} if no cancelled Consumption Tasks have been observed so far.
	 */
	public synchronized double getConsumptionMTTC() {
		// Double.MAX_VALUE stands for "no cancellation yet", so comparisons treat such a peer as
		// having the longest time to cancellation.
		if (total_cancelled_consumption_tasks < 1) {
			return Double.MAX_VALUE;
		}
		return m_cancelled_consumption_tasks_runtime.getMean();
	}
	
	/**
	 * @return The Mean Time To Cancellation of the Supplying Tasks,
	 *         or {@code Double.MAX_VALUE} if no cancelled Supplying Tasks have been observed so far.
	 */
	public synchronized double getSupplyingMTTC() {
		if (total_cancelled_supplying_tasks < 1) {
			return Double.MAX_VALUE;
		}
		return m_cancelled_supplying_tasks_runtime.getMean();
	}
	
	/**
	 * @return The Mean Time Between Cancellation of the Consumption Tasks,
	 *         or {@code Double.MAX_VALUE} if less than two cancelled Consumption Tasks have been observed so far.
	 */
	public synchronized double getConsumptionMTBC() {
		// A count of one cancellation gives no interval because the first cancellation only sets
		// the timestamp, so at least two are needed before the mean exists.
		if (total_cancelled_consumption_tasks < 2) {
			return Double.MAX_VALUE;
		}
		return m_time_btwn_consumption_task_cancellations.getMean();
	}
	
	/**
	 * @return The Mean Time Between Cancellation of the Supplying Tasks,
	 *         or {@code Double.MAX_VALUE} if less than two cancelled Supplying Tasks have been observed so far.
	 */
	public synchronized double getSupplyingMTBC() {
		if (total_cancelled_supplying_tasks < 2) {
			return Double.MAX_VALUE;
		}
		return m_time_btwn_supplying_task_cancellations.getMean();
	}
	
	/**
	 * @return The mean runtime of completed Consumption Tasks,
	 *         or {@code Double.MAX_VALUE} if no completed Consumption Tasks have been observed so far.
	 */
	public synchronized double getMeanConsumptionTaskRuntime() {
		// The check uses the lifetime completion count, while the mean comes from the Measurement
		// built with MAX_STORED_INTERACTIONS.
		if (total_completed_consumption_tasks < 1) {
			return Double.MAX_VALUE;
		}
		return m_consumption_completion_runtime.getMean();		
	}

	/**
	 * @return The mean runtime of completed Supplying Tasks,
	 *         or {@code Double.MAX_VALUE} if no completed Supplying Tasks have been observed so far.
	 */
	public synchronized double getMeanSupplyingTaskRuntime() {
		if (total_completed_supplying_tasks < 1) {
			return Double.MAX_VALUE;
		}
		return m_supplying_completion_runtime.getMean();		
	}

	/**
	 * @return Mean plus standard deviation of the completed Supplying Tasks runtimes, or the neighborhood
	 *         estimation if there are not enough observations
	 */
	public synchronized double estimateSupplyingTaskRuntime() {
		// More than one observation is required so that a standard deviation exists. For example,
		// a mean of 50 and a deviation of 10 estimate 60. With fewer observations the
		// neighborhood-wide estimate is used, reached through the managed peer's register.
		if (m_supplying_completion_runtime.getObservations() > 1) {
			return m_supplying_completion_runtime.getMean() + m_supplying_completion_runtime.getStandardDeviation();
		}
		else {
			return managed_peer.register().getNeighborhoodBarteringProfile().estimateSupplyingTaskRuntime();
		}
	}
	
	/**
	 * @return The mean interval between the stored cancellation times of the Consumption Tasks
	 */
	public synchronized double getConsumptionMC4() {
		// Reflects consumption cancellations only, because accountConsumptionCancellation is the
		// sole writer to this store.
		return consumption_mc4_db.getMeanIntervalSize();
	}
	
}
