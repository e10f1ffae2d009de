package lbg.peer.register;

import java.util.Iterator;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.Peer;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.task.Task;

/**
 * Per managed Peer, keeps the bartering totals over the whole neighbourhood (local activity,
 * Supplying and Consumption completions and cancellations, with the power and favors they
 * carried) and forwards each completion and cancellation to the PeerBarteringProfile of the
 * counterpart Peer. The power of a completed Task is its runtime times the power of the Resource
 * that ran it.
 */
public class NeighborhoodBarteringProfile {
	
	private final Peer managed_peer; // Managed Peer
	private final PeerRegister grid_register; // Grid's register
	
	// Local activity
	private long total_consumed_local_power;
	private long total_completed_local_tasks;
	private long total_cancelled_local_tasks;
	
	// Supplier role
	private long total_supplied_local_power;
	private double total_supplied_favors;
	private long total_completed_supplying_tasks;
	private long total_cancelled_supplying_tasks;
	private final Measurement m_supplying_completion_runtime;
	
	// Consumer role
	private long total_consumed_external_power;
	private double total_consumed_favors;
	private long total_completed_consumption_tasks;
	private long total_cancelled_consumption_tasks;
	
	
	/**
	 * Built before the managed Peer's managers exist: only the references are stored.
	 */
	public NeighborhoodBarteringProfile(Peer managed_peer, PeerRegister grid_register) throws GridException {
		
		if ( managed_peer == null )
			throw new GridException("NeighborhoodBarteringProfile(): illegal Peer");
		if ( grid_register == null )
			throw new GridException("NeighborhoodBarteringProfile(): illegal PeerRegister");
		
		this.managed_peer = managed_peer;
		this.grid_register = grid_register;
		
		total_consumed_local_power = 0;
		total_completed_local_tasks = 0;
		total_cancelled_local_tasks = 0;
		
		total_supplied_local_power = 0;
		total_supplied_favors = 0.;
		total_completed_supplying_tasks = 0;
		total_cancelled_supplying_tasks = 0;
		m_supplying_completion_runtime = MeasurementFactory.createDescriptiveMeasurement("Neighborhood-level completed Supplying Tasks runtimes", PeerBarteringProfile.MAX_STORED_INTERACTIONS);
		
		total_consumed_external_power = 0;
		total_consumed_favors = 0.;
		total_completed_consumption_tasks = 0;
		total_cancelled_consumption_tasks = 0;
	}
	
	
	/**
	 * The per-Peer sums are read before this profile is locked, so it never holds its own lock
	 * while waiting for a PeerBarteringProfile (which may be waiting for this one).
	 */
	public String toString() {
		
		Iterator<PeerProfile> peer_profiles = grid_register.getProfiles();
		double peers_supplied_favors = 0.;
		double peers_consumed_favors = 0.;
		while ( peer_profiles.hasNext() ) {
			PeerBarteringProfile bartering_profile = peer_profiles.next().getBarteringProfile();
			peers_supplied_favors += bartering_profile.getTotalSuppliedFavors();
			peers_consumed_favors += bartering_profile.getTotalConsumedFavors();
		}
		
		synchronized ( this ) {
			StringBuilder sb = new StringBuilder();
			sb.append("[NeighborhoodBarteringProfile ");
			sb.append(managed_peer.id());
			sb.append("]");
			
			sb.append("\n  ->  ");
			sb.append("Local Tasks { completed=");
			sb.append(total_completed_local_tasks);
			sb.append(", cancelled=");
			sb.append(total_cancelled_local_tasks);
			sb.append(", consumed local power=");
			sb.append(total_consumed_local_power);
			sb.append(" }");
			
			sb.append("\n  ->  ");
			sb.append("(Supplier role) Supplying Tasks { completed=");
			sb.append(total_completed_supplying_tasks);
			sb.append(", cancelled=");
			sb.append(total_cancelled_supplying_tasks);
			sb.append(", supplied local power=");
			sb.append(total_supplied_local_power);
			sb.append(", supplied favors=");
			sb.append((long) total_supplied_favors);
			sb.append(" (per Peer: ");
			sb.append((long) peers_supplied_favors);
			sb.append(") }");
			
			sb.append("\n  ->  ");
			sb.append("(Consumer role) Consumption Tasks { completed=");
			sb.append(total_completed_consumption_tasks);
			sb.append(", cancelled=");
			sb.append(total_cancelled_consumption_tasks);
			sb.append(", consumed external power=");
			sb.append(total_consumed_external_power);
			sb.append(", consumed favors=");
			sb.append((long) total_consumed_favors);
			sb.append(" (per Peer: ");
			sb.append((long) peers_consumed_favors);
			sb.append(") }");
			
			sb.append("\n  ->  ");
			sb.append("{SIM} Favor Ratio (gained / donated) = ");
			sb.append(total_consumed_external_power);
			sb.append(" / ");
			sb.append(total_supplied_local_power);
			sb.append(" = ");
			sb.append(CommonMath.div_label_2dd(total_consumed_external_power, total_supplied_local_power));
			
			sb.append("\n  ->  ");
			sb.append("{SIM} Resource Gain = (local + external) / local = ");
			sb.append(CommonMath.div_label_2dd(total_consumed_local_power + total_consumed_external_power, total_consumed_local_power));
			
			return sb.toString();
		}
	}
	
	
	///*///*///*///*///*///*
	///		GETTERS		///
	///*///*///*///*///*///*
	
	public synchronized long getTotalConsumedLocalPower() {
		
		return total_consumed_local_power;
	}
	
	
	/**
	 * Gained over donated power: the external power consumed over the local power supplied. NaN
	 * while nothing has been donated.
	 */
	public synchronized double getFavorRatio() throws GridException {
		
		if ( total_supplied_local_power == 0 )
			return Double.NaN;
		
		return ((double) total_consumed_external_power) / total_supplied_local_power;
	}
	
	
	/**
	 * Mean plus standard deviation of the completed Supplying Tasks runtimes over the whole
	 * neighbourhood; with fewer than two observations their mean, 0 with none.
	 */
	public synchronized double estimateSupplyingTaskRuntime() {
		
		if ( m_supplying_completion_runtime.getObservations() > 1 )
			return m_supplying_completion_runtime.getMean() + m_supplying_completion_runtime.getStandardDeviation();
		
		return CommonMath.filterToZeroIfNaN(m_supplying_completion_runtime.getMean());
	}
	
	
	///*///*///*///*///*///*
	///	 LOCAL ACTIVITY	///
	///*///*///*///*///*///*
	
	public void accountLocalActivityCompletion(Task t) throws GridException {
		
		if ( t == null )
			throw new GridException("accountLocalActivityCompletion(): illegal Task");
		
		long consumed_local_power = power(t);
		
		synchronized ( this ) {
			total_consumed_local_power += consumed_local_power;
			total_completed_local_tasks++;
		}
	}
	
	
	public synchronized void accountLocalActivityCancellation(Task t) throws GridException {
		
		if ( t == null )
			throw new GridException("accountLocalActivityCancellation(): illegal Task");
		
		total_cancelled_local_tasks++;
	}
	
	
	///*///*///*///*///*///*
	///		SUPPLIER	///
	///*///*///*///*///*///*
	
	/**
	 * The counterpart is the consumer of the Task.
	 */
	public void accountSupplyingCompletion(Task t, long xstart_time) throws GridException {
		
		if ( t == null )
			throw new GridException("accountSupplyingCompletion(): illegal Task");
		
		long supplied_local_power = power(t);
		
		// Peer's Bartering profiling
		PeerBarteringProfile bartering_profile = grid_register.getProfile(t.consumerID()).getBarteringProfile();
		double supplied_favor = bartering_profile.accountSupplyingCompletion(t, xstart_time, supplied_local_power);
		
		// Aggregate profiling
		long runtime = LightweightBarteringGrid.getTime() - xstart_time;
		synchronized ( this ) {
			m_supplying_completion_runtime.addObservation(runtime);
			total_supplied_local_power += supplied_local_power;
			total_supplied_favors += supplied_favor;
			total_completed_supplying_tasks++;
		}
	}
	
	
	public void accountSupplyingCancellation(Task t, long xstart_time) throws GridException {
		
		if ( t == null )
			throw new GridException("accountSupplyingCancellation(): illegal Task");
		
		// Peer's Bartering profiling
		PeerBarteringProfile bartering_profile = grid_register.getProfile(t.consumerID()).getBarteringProfile();
		bartering_profile.accountSupplyingCancellation(t, xstart_time);
		
		// Aggregate profiling
		synchronized ( this ) {
			total_cancelled_supplying_tasks++;
		}
	}
	
	
	///*///*///*///*///*///*
	///		CONSUMER	///
	///*///*///*///*///*///*
	
	/**
	 * The counterpart is the supplier that ran the Task.
	 */
	public void accountConsumptionCompletion(Task t, long xstart_time) throws GridException {
		
		if ( t == null )
			throw new GridException("accountConsumptionCompletion(): illegal Task");
		
		long consumed_external_power = power(t);
		
		// Peer's Bartering profiling
		PeerBarteringProfile bartering_profile = grid_register.getProfile(t.output().supplierID()).getBarteringProfile();
		double consumed_favor = bartering_profile.accountConsumptionCompletion(t, xstart_time, consumed_external_power);
		
		// Aggregate profiling
		synchronized ( this ) {
			total_consumed_external_power += consumed_external_power;
			total_consumed_favors += consumed_favor;
			total_completed_consumption_tasks++;
		}
	}
	
	
	/**
	 * A cancelled Task has no output, so the supplier is named by the caller.
	 */
	public void accountConsumptionCancellation(String supplier_id, Task t, long xstart_time) throws GridException {
		
		if ( supplier_id == null )
			throw new GridException("accountConsumptionCancellation(): illegal supplier id");
		if ( t == null )
			throw new GridException("accountConsumptionCancellation(): illegal Task");
		
		// Peer's Bartering profiling
		PeerBarteringProfile bartering_profile = grid_register.getProfile(supplier_id).getBarteringProfile();
		bartering_profile.accountConsumptionCancellation(t, xstart_time);
		
		// Aggregate profiling
		synchronized ( this ) {
			total_cancelled_consumption_tasks++;
		}
	}
	
	
	/*
	 * runtime times the power of the Resource that ran the completed Task
	 */
	private static long power(Task t) throws GridException {
		
		if ( t.output() == null )
			throw new GridException("power(): Task not completed");
		
		return Math.round(((double) t.output().runtime()) * t.output().resourcePower());
	}
}
