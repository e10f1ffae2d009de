/*
 * Holds one fixed choice for each of nine peer strategy types (bartering accounting, consumption
 * and supplying negotiation, local scheduling, running and waiting preemption, supplying
 * filtering, consumption and supplying scheduling) as a ScenarioPayload. The constructor stores
 * the values and the getters return them. Nothing can change them after construction.
 */
package lbg.simulator.tools.generator;

import lbg.common.exception.GridException;
import lbg.peer.strategy.accounting.BarteringAccountantType;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;

public class PolicyEnumeratorPayload implements ScenarioPayload {
	private final BarteringAccountantType ba;
	private final ConsumptionNegotiationType cn;
	private final SupplyingNegotiationType sn;
	private final LocalSchedulingType ls;
	private final SupplyingRunningPreemptionType rp;
	private final SupplyingWaitingPreemptionType wp;
	private final SupplyingFilteringType sf;
	private final ConsumptionSchedulingType cs;
	private final SupplyingSchedulingType ss;

	/**
	 * Stores each argument exactly as given, with no null check, so a null choice comes back as
	 * null from its getter. Nothing in this body throws the declared GridException.
	 */
	public PolicyEnumeratorPayload(BarteringAccountantType ba, ConsumptionNegotiationType cn,
			SupplyingNegotiationType sn, LocalSchedulingType ls, SupplyingRunningPreemptionType rp,
			SupplyingWaitingPreemptionType wp, SupplyingFilteringType sf, ConsumptionSchedulingType cs,
			SupplyingSchedulingType ss) throws GridException {
		this.ba = ba;
		this.cn = cn;
		this.sn = sn;
		this.ls = ls;
		this.rp = rp;
		this.wp = wp;
		this.sf = sf;
		this.cs = cs;
		this.ss = ss;
	}

	public BarteringAccountantType getBarteringAccountantType() {
		return this.ba;
	}

	public ConsumptionNegotiationType getConsumptionNegotiationType() {
		return this.cn;
	}

	public SupplyingNegotiationType getSupplyingNegotiationType() {
		return this.sn;
	}

	public LocalSchedulingType getLocalSchedulingType() {
		return this.ls;
	}

	public SupplyingRunningPreemptionType getSupplyingRunningPreemptionType() {
		return this.rp;
	}

	public SupplyingWaitingPreemptionType getSupplyingWaitingPreemptionType() {
		return this.wp;
	}

	public SupplyingFilteringType getSupplyingFilteringType() {
		return this.sf;
	}

	public ConsumptionSchedulingType getConsumptionSchedulingType() {
		return this.cs;
	}

	public SupplyingSchedulingType getSupplyingSchedulingType() {
		return this.ss;
	}
}
