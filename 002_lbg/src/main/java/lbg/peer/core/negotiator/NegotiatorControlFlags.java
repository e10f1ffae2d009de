/*
 * Holds two booleans that tell the Negotiator what a round should do: generate supplying requests,
 * evaluate them, or both. Every access is synchronized on the instance, so one thread can fill the
 * flags while another reads them. setFlagsIfTrue can only raise flags, and clear lowers both
 * together; the deprecated setFlags and copyFlags overwrite them outright.
 */
package lbg.peer.core.negotiator;

public class NegotiatorControlFlags {
	//--> constants/data
	private boolean gen_supplying_requests_flag;
	private boolean eval_supplying_requests_flag;
	//<-- constants/data

	//--> access entries

	//constructors
	public NegotiatorControlFlags() {
		gen_supplying_requests_flag = false;
		eval_supplying_requests_flag = false;
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[NegotiatorControlFlags]");
		return sb.toString();
	}

	//data handlers

	public synchronized void clear() {
		gen_supplying_requests_flag = false;
		eval_supplying_requests_flag = false;
	}

	@Deprecated
	public synchronized void setFlags(boolean gen_supplying_requests_flag,
			boolean eval_supplying_requests_flag) {
		this.gen_supplying_requests_flag = gen_supplying_requests_flag;
		this.eval_supplying_requests_flag = eval_supplying_requests_flag;
	}

	public synchronized void setFlagsIfTrue(boolean gen_supplying_requests_flag,
			boolean eval_supplying_requests_flag) {
		// OR-merge: with current flags (true, false) and arguments (false, true) the result is
		// (true, true); a false argument never resets a flag that is already set.
		this.gen_supplying_requests_flag = this.gen_supplying_requests_flag ||
				gen_supplying_requests_flag;
		this.eval_supplying_requests_flag = this.eval_supplying_requests_flag ||
				eval_supplying_requests_flag;
	}

	@Deprecated
	public synchronized void copyFlags(NegotiatorControlFlags flags) {
		// Copies from this object into the argument, overwriting the argument's flags; the
		// argument must be non-null.
		flags.setFlags(gen_supplying_requests_flag, eval_supplying_requests_flag);
	}

	public synchronized boolean getGenSupplyingRequestsFlag() {
		return gen_supplying_requests_flag;
	}

	public synchronized boolean getEvalSupplyingRequestsFlag() {
		return eval_supplying_requests_flag;
	}

	//<-- access entries
}
