/*
 * Carries out one negotiation round for a peer by handing the work to two policies built from
 * names given at construction. The consumption policy generates supplying requests and the
 * supplying policy evaluates them. Each name must match a constant of SupplyingNegotiationType or
 * ConsumptionNegotiationType, whose factory methods create the policy objects. negotiate reads a
 * NegotiatorControlFlags and runs generation first, then evaluation, each under this object's
 * monitor and the lock of the peer's rms() object. LiveNegotiatorController already holds that rms
 * lock when it calls in, so the nested synchronized blocks simply re-enter it.
 */
package lbg.peer.core.negotiator;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationPolicy;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;

public class Negotiator {
	//--> constants/data
	private Peer managed_peer;
	private String target_negotiation_supplying_policy;
	private String target_negotiation_consumption_policy;
	private SupplyingNegotiationPolicy supplying_policy;
	private ConsumptionNegotiationPolicy consumption_policy;
	//<-- constants/data

	//--> access entries

	//constructors
	public Negotiator(Peer managed_peer,
			String target_negotiation_supplying_policy,
			String target_negotiation_consumption_policy) throws GridException {
		if(managed_peer == null)
			throw new GridException("Negotiator(): illegal Peer");
		if(target_negotiation_supplying_policy == null)
			throw new GridException("Negotiator(): illegal target Negotiation Supplying policy");
		if(target_negotiation_consumption_policy == null)
			throw new GridException("Negotiator(): illegal target Negotiation Consumption policy");
		this.managed_peer = managed_peer;
		this.target_negotiation_supplying_policy = target_negotiation_supplying_policy;
		this.target_negotiation_consumption_policy = target_negotiation_consumption_policy;
		try {
			// valueOf throws IllegalArgumentException for a name with no matching constant, a
			// wrong-case name included, and this is rethrown as a GridException naming the bad
			// value; a null name never reaches valueOf because of the checks above.
			SupplyingNegotiationType snt = SupplyingNegotiationType.valueOf(this.target_negotiation_supplying_policy);
			supplying_policy = snt.createSupplyingNegotiationPolicy(this.managed_peer);
		}
		catch(IllegalArgumentException e) {
			throw new GridException("Negotiator(): illegal Negotiation Supplying policy " +
					this.target_negotiation_supplying_policy, e);
		}
		try {
			ConsumptionNegotiationType cnt = ConsumptionNegotiationType.valueOf(this.target_negotiation_consumption_policy);
			consumption_policy = cnt.createConsumptionNegotiationPolicy(this.managed_peer);
		}
		catch(IllegalArgumentException e) {
			throw new GridException("Negotiator(): illegal Negotiation Consumption policy " +
					this.target_negotiation_consumption_policy, e);
		}
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Negotiator ");
		sb.append(managed_peer.id());
		sb.append("]");
		sb.append("\n  ->  ");
		sb.append("Negotiation Supplying policy=");
		sb.append(target_negotiation_supplying_policy);
		sb.append("\n  ->  ");
		sb.append("Negotiation Consumption policy=");
		sb.append(target_negotiation_consumption_policy);
		return sb.toString();
	}

	//data handlers
	public synchronized void negotiate(NegotiatorControlFlags ctrl_flags) throws GridException {
		// Both flags are read once at the start, so changes other threads make to ctrl_flags
		// during the round do not change which steps run.
		boolean gen_supplying_requests_flag = ctrl_flags.getGenSupplyingRequestsFlag();
		boolean eval_supplying_requests_flag = ctrl_flags.getEvalSupplyingRequestsFlag();
		// Calling with both flags false is an error, not a no-op, so callers must check for
		// pending work first, as LiveNegotiatorController does with couldNegotiate.
		if(!gen_supplying_requests_flag && !eval_supplying_requests_flag)
			throw new GridException("negotiate(): Negotiator activated but there is nothing to negotiate");
		if(gen_supplying_requests_flag) {
			synchronized(managed_peer.rms()) {
				generateSupplyingRequests();
			}
		}
		if(eval_supplying_requests_flag) {
			synchronized(managed_peer.rms()) {
				evaluateSupplyingRequests();
			}
		}
	}

	/**
	 * Both private steps only delegate: the policy was created with the managed peer and is called
	 * with no argument.
	 */
	private synchronized void generateSupplyingRequests() throws GridException {
		//note: this is demanded to the policies
		synchronized(managed_peer.rms()) {
			consumption_policy.generateSupplyingRequests();
		}
	}

	private synchronized void evaluateSupplyingRequests() throws GridException {
		//note: this is demanded to the policies
		synchronized(managed_peer.rms()) {
			supplying_policy.evaluateSupplyingRequests();
		}
	}

	//<-- access entries
}
