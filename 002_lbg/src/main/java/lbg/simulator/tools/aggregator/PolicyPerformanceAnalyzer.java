package lbg.simulator.tools.aggregator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.config.PeerStrategyConfiguration;

/**
 * A policy performance analyser for a common policy decision point label
 * associated with a variable set of scheduling policies. Summarized statistics
 * for resource selection policy ranking and (actually measured) MBRT for the
 * given PDP resource selection policies.
 * 
 */
public class PolicyPerformanceAnalyzer {

	/**
	 * the PDP label common to all resource selection policies to be analyzed.
	 */
	private final String pdp_label;

	/**
	 * the set containing all the policy labels defined in this analyzer.
	 */
	private final Set<String> pdp_labels;

	/**
	 * the resource selection policies ranked by increasing MBRT. Each entry in
	 * the array is the name of a policy.
	 */
	private final String[] ranked_policies;

	/**
	 * the MBRT in seconds associated with resource selection policies ranked by
	 * increasing MBRT. Each entry in the array is an MBRT value in seconds for
	 * a given policy and its index must match the index of that policy in the
	 * ranked_policies array.
	 */
	private final Float[] ranked_mbrt;

	/**
	 * the ratio of top ranked policies to be considered by this analyzer (0 <
	 * ratio <= 1). a ratio of 1.0 considers the whole set of policies
	 * available (at least one policy is always considered).
	 */
	private final float best_row_analysis_ratio;

	/**
	 * the number of policies to be analysed, computed as
	 * best_row_analysis_ratio * (ranked_policies.length), at least 1.
	 */
	private final int analysis_count;

	/**
	 * the policy label -> summary statistics mapping of the ranks of resource
	 * selection policies ranked from 1 to analysis_count.
	 */
	private final Map<String, Measurement> policy_rank_analysis_map;

	/**
	 * the policy label -> summary statistics mapping of the MBRTs of resource
	 * selection policies ranked from 1 to analysis_count.
	 */
	private final Map<String, Measurement> policy_mbrt_analysis_map;

	/**
	 * Constructs a policy handler for the PDP identified by label pdp_label
	 * which computes result imported from observations in the ranked_policies
	 * and ranked_mbrt arrays.
	 * 
	 * @param pdp_label the policy decision point label for which this handler
	 *            exists
	 * @param ranked_policies the labels of all resource selection policies
	 *            associated with pdp_label and ranked by increasing MBRT
	 * @param ranked_mbrt the MBRT in seconds associated with resource selection
	 *            policies ranked by increasing MBRT (must match index mapping
	 *            with ranked_policies array index)
	 * @throws GridException upon any error
	 */
	public PolicyPerformanceAnalyzer(String pdp_label,
			String[] ranked_policies, Float[] ranked_mbrt) throws GridException {

		this(pdp_label, ranked_policies, ranked_mbrt, 1.0F);
	}

	/**
	 * Constructs a policy handler for the PDP identified by label pdp_label
	 * which computes result imported from observations in the ranked_policies
	 * and ranked_mbrt arrays.
	 * 
	 * @param pdp_label the policy decision point label for which this handler
	 *            exists
	 * @param ranked_policies the labels of all resource selection policies
	 *            associated with pdp_label and ranked by increasing MBRT
	 * @param ranked_mbrt the MBRT in seconds associated with resource selection
	 *            policies ranked by increasing MBRT (must match index mapping
	 *            with ranked_policies array index)
	 * @param best_row_analysis_ratio the ratio of the top-ranked policies
	 *            included in the analysis (0 < ratio <= 1)
	 * @throws GridException upon any error
	 */
	public PolicyPerformanceAnalyzer(String pdp_label,
			String[] ranked_policies, Float[] ranked_mbrt,
			float best_row_analysis_ratio) throws GridException {

		if (pdp_label == null) {
			throw new GridException(
					"PolicyPerformanceAnalyzer() illegal PDP label");
		}
		if (ranked_policies == null) {
			throw new GridException(
					"PolicyPerformanceAnalyzer() illegal ranked policies");
		}
		if (ranked_mbrt == null) {
			throw new GridException(
					"PolicyPerformanceAnalyzer() illegal ranked MBRTs");
		}
		if (ranked_policies.length != ranked_mbrt.length) {
			throw new GridException(
					"PolicyPerformanceAnalyzer() ranked policies and MBRTs count mismatch");
		}
		if (best_row_analysis_ratio <= 0.0F || best_row_analysis_ratio > 1.0F) {
			throw new GridException(
					"PolicyPerformanceAnalyzer() illegal best row analysis ratio");
		}

		this.pdp_label = pdp_label;
		this.pdp_labels = new TreeSet<String>(); /* natural order, no comparator
												  * needed */
		String[] tmp_pdp_labels = PeerStrategyConfiguration.getPDPLabels(this.pdp_label);
		for(String l : tmp_pdp_labels) {
			if (this.pdp_labels.add(l) == false) {
				throw new GridException("PolicyPerformanceAnalyzer(): duplicate policy labels for PDP "+this.pdp_label);
			}
		}
		
		// The arrays are kept by reference, not copied, so later changes by the caller show up in
		// analyze().
		this.ranked_policies = ranked_policies;
		this.ranked_mbrt = ranked_mbrt;
		this.best_row_analysis_ratio = best_row_analysis_ratio;
		// Math.round rounds half up. For example, ratio 0.25 with 10 policies gives 2.5, which
		// rounds to 3. Ratio 0.01 with 10 policies gives 0.1, which rounds to 0 and is raised to
		// 1. With empty arrays the count is still 1, the assert fails when assertions are enabled,
		// and analyze() then throws.
		this.analysis_count = Math.max(Math
				.round(this.best_row_analysis_ratio * ranked_policies.length),
				1);
		assert (analysis_count > 0 && analysis_count <= this.ranked_policies.length);
		this.policy_rank_analysis_map = new TreeMap<String, Measurement>();
		this.policy_mbrt_analysis_map = new TreeMap<String, Measurement>();
	}

	/**
	 * generates a human-readable representation of this object.
	 */
	@Override
	public synchronized String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("[PolicyPerformanceAnalyzer ")
				.append(this.pdp_label)
				.append(" over top ")
				.append(CommonMath.div_label(Math
						.round(this.best_row_analysis_ratio * 100.0F)))
				.append("% best strategies").append("]");
		// Every configured label is listed, including labels outside the analysed top rows. Those
		// labels print the marker.
		for (String l : this.pdp_labels) {
			sb.append("\n  ->  ").append(l).append("  ").append("{ ");
			Measurement m_rank = this.policy_rank_analysis_map.get(l);
			if (m_rank == null) {
				sb.append(" **CORRUPTED DATA**");
			} else {
				sb.append("mean rank = ")
						.append(CommonMath.div_label(m_rank.getMean()))
						.append(", stddev rank = ")
						.append(CommonMath.div_label(m_rank
								.getStandardDeviation()));
			}
			Measurement m_mbrt = this.policy_mbrt_analysis_map.get(l);
			if (m_mbrt == null) {
				sb.append(" **CORRUPTED DATA**");
			} else {
				sb.append(", mean MBRT = ")
						.append(CommonMath.div_label(m_mbrt.getMean()))
						.append(", stddev MBRT = ")
						.append(CommonMath.div_label(m_mbrt
								.getStandardDeviation()));
			}
			sb.append(" }");
		}
		return sb.toString();
	}

	/**
	 * generates a CSV representation of this analyser. The header row holds
	 * the PDP label with the analysed top percentage, followed by mean, min,
	 * max and stddev columns for the strategy rank and for the job completion
	 * time; each following row holds these values for one policy label (NaN
	 * where no data was collected).
	 * 
	 * @return a CSV representation of this analyser
	 */
	public synchronized String outputAsCSV() {

		StringBuilder sb = new StringBuilder();
		/* titles */
		sb.append(this.pdp_label)
				.append(" (top ")
				.append(CommonMath.div_label(Math
						.round(this.best_row_analysis_ratio * 100.0F)))
				.append("% best)").append(", ").append("strategy.rank.mean")
				.append(", ").append("strategy.rank.min").append(", ")
				.append("strategy.rank.max").append(", ")
				.append("strategy.rank.stddev").append(", ")
				.append("grid.job_completion_time.mean").append(", ")
				.append("grid.job_completion_time.min").append(", ")
				.append("grid.job_completion_time.max").append(", ")
				.append("grid.job_completion_time.stddev").append("\n");
		/* fill out mean, min, max, stddev for each PDP label */
		for (String l : this.pdp_labels) {
			// Labels with no observations in this analysis get four NaN cells, so every row keeps
			// the header's column count.
			sb.append(l).append(", ");
			Measurement m_rank = this.policy_rank_analysis_map.get(l);
			if (m_rank == null) {
				sb.append("NaN, NaN, NaN, NaN");
			} else {
				sb.append(CommonMath.div_label(m_rank.getMean())).append(", ")
						.append(CommonMath.div_label(m_rank.getMin()))
						.append(", ")
						.append(CommonMath.div_label(m_rank.getMax()))
						.append(", ")
						.append(CommonMath.div_label(m_rank
								.getStandardDeviation()));
			}
			sb.append(", ");
			Measurement m_mbrt = this.policy_mbrt_analysis_map.get(l);
			if (m_mbrt == null) {
				sb.append("NaN, NaN, NaN, NaN");
			} else {
				sb.append(CommonMath.div_label(m_mbrt.getMean())).append(", ")
						.append(CommonMath.div_label(m_mbrt.getMin()))
						.append(", ")
						.append(CommonMath.div_label(m_mbrt.getMax()))
						.append(", ")
						.append(CommonMath.div_label(m_mbrt
								.getStandardDeviation()));
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Returns an iterator over the PDP label available for this analyzer (sorted
	 * by natural string order).
	 * 
	 * @return an iterator over the PDP label available for this analyzer (sorted
	 * by natural string order)
	 */
	public synchronized Iterator<String> getSortedPDPLabels() {

		return this.pdp_labels.iterator();
	}
	
	/**
	 * Returns the best row analysis ratio of this analyser.
	 * 
	 * @return the best row analysis ratio of this analyser (0 < ratio <= 1)
	 */
	public synchronized float getBestRowAnalysisRatio() {

		return this.best_row_analysis_ratio; 
	}

	/**
	 * Returns the result of the performance ratio analysis for the
	 * policy_label. Values returned by each Measurement object are unit-less
	 * ranks (of exact value 1, 2, 3...); result in Measurement.getMean()
	 * represents the mean rank value for policy_label.
	 * 
	 * @param policy_label the policy label to retrieve analysis for
	 * @return the measurement stats reflecting the rank result of policy_label
	 * @throws GridException upon any error
	 */
	public synchronized Measurement getPolicyRankAnalysisMeasurement(
			String policy_label) throws GridException {

		if (policy_label == null) {
			throw new GridException(
					"getPolicyRankAnalysisMeasurement(): illegal policy label");
		}
		// Null for a label outside the analysed top rows, or before analyze() has run.
		return this.policy_rank_analysis_map.get(policy_label);
	}

	/**
	 * Returns the result of the MBRT measurement analysis for the policy_label.
	 * Values returned by each Measurement object are MBRT values recorded from
	 * experiments; result in Measurement.getMean() represents the mean MBRT for
	 * policy_label.
	 * 
	 * @param policy_label the policy label to retrieve analysis for
	 * @return the measurement stats reflecting the MBRT result of policy_label
	 * @throws GridException upon any error
	 */
	public synchronized Measurement getPolicyMBRTAnalysisMeasurement(
			String policy_label) throws GridException {

		if (policy_label == null) {
			throw new GridException(
					"getPolicyMBRTAnalysisMeasurement(): illegal policy label");
		}
		return this.policy_mbrt_analysis_map.get(policy_label);
	}

	/**
	 * Performs the resource selection policy performance analysis (decomposed
	 * by policy and rank).
	 * 
	 * @throws GridException upon any error
	 */
	public synchronized void analyze() throws GridException {

		// Ranks are 1-based, and ranked_mbrt[rank - 1] pairs each policy with its own MBRT by
		// index. For example, 4 policies with ratio 0.5 give analysis_count 2, so only ranks 1 and
		// 2 are recorded. A label appearing twice gets two observations in the same Measurement.
		int rank = 1;
		for (String l : this.ranked_policies) {
			addObservation(this.policy_rank_analysis_map, l,
					rank);
			addObservation(this.policy_mbrt_analysis_map, l,
					this.ranked_mbrt[rank - 1]);
			/* only the top analysis_count policies are considered */
			if (rank >= this.analysis_count) {
				break;
			}
			rank++;
		}
		// Each analyze() call adds observations again. A second call doubles the totals past
		// analysis_count and throws.
		if (policyAnalysisMapsInvariant() == false) {
			throw new GridException("analyze(): corrupted analysis");
		}
	}

	/**
	 * Adds the observation obs to the summarized Measurement object in map
	 * corresponding to the policy identified by label l.
	 * 
	 * @param l the policy label a new observation must be added for
	 * @param obs the value of the new observation
	 * @throws GridException upon any error
	 */
	private synchronized void addObservation(Map<String, Measurement> map,
			String l, float obs) throws GridException {

		// A label not in the configured set throws and leaves both maps partly filled.
		Measurement m = map.get(l);
		if (isLegalPolicyLabel(l) == false) {
			throw new GridException(
					"addObservation(): illegal policy label " + l
							+ "for PDP " + this.pdp_label); 
		}
		if (m == null) {
			/* no measurement recorded so far, really add it in map */
			m = MeasurementFactory.createSummarizedMeasurement(l);
			if (map.put(l, m) != null) {
				throw new GridException("addObservation(): corrupted data");
			}
		}
		m.addObservation(obs);
	}

	/**
	 * Checks if label is a legal policy label associated with this analyser's PDP.
	 * 
	 * @param label the policy label to check
	 * @return true iff. label is a legal policy label for this analyser's
	 * PDP
	 */
	private synchronized boolean isLegalPolicyLabel(String label) {
		
		if (label == null) {
			return false;
		}
		if (this.pdp_labels.contains(label) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the policy analysis utility maps invariant, consisting of:
	 * <ul>
	 * <li>policy_rank_analysis_map and policy_mbrt_analysis_map either both
	 * hold an entry for every policy label in pdp_labels, or, when only part of
	 * the policies is analysed (ratio below 1.0, or rows that do not use every
	 * label), both hold entries for the same non-empty number of labels.</li>
	 * <li>every policy label has either both a rank and an MBRT measurement or
	 * neither of them (the latter only allowed for a label outside the
	 * analysed rows).</li>
	 * <li>the total observation count of both maps equals analysis_count.</li>
	 * </ul>
	 * 
	 * @return true iff. the policy analysis utility maps invariant holds
	 * @throws GridException upon any error
	 */
	private synchronized boolean policyAnalysisMapsInvariant()
			throws GridException {
		
		// Unequal sizes are acceptable only for a partial analysis, or for rows that do not use
		// every label. Both maps must then have the same, non-zero number of entries.
		if (this.policy_rank_analysis_map.size() != this.pdp_labels.size() || this.policy_mbrt_analysis_map.size() != this.pdp_labels.size()) {
			/* not all labels analysed, must be a partial analysis */
			if (this.policy_rank_analysis_map.size() != this.policy_mbrt_analysis_map.size()) {
				/* invalid invariant */
				return false;
			}
			if (this.policy_rank_analysis_map.size() == 0) {
				/* invalid invariant (some data should exist) */
				return false;
			}
		}
		int total_rank_observations = 0;
		int total_mbrt_observations = 0;
		// Labels that are unknown to the configuration are never counted here, but addObservation
		// already rejects them.
		for (String l : this.pdp_labels) {
			Measurement m_rank = this.policy_rank_analysis_map.get(l);
			Measurement m_mbrt = this.policy_mbrt_analysis_map.get(l);
			if (m_rank == null && m_mbrt == null) {
				/* no collected data */
				if (this.best_row_analysis_ratio == 1.0F && Arrays.asList(this.ranked_policies).contains(l)) {
					return false;
				}
				/* allowed for partial analyses and labels no row uses */
				continue;
			}
			// Both maps are filled together for each row, so a label present in only one of them
			// means the data is inconsistent.
			if ((m_rank == null && m_mbrt != null) || (m_rank != null && m_mbrt == null)) {
				/* not allowed */
				return false;
			}
			/* proceed */
			total_rank_observations += m_rank.getN();
			total_mbrt_observations += m_mbrt.getN();
		}
		// Each analysed row adds exactly one observation to each map. For example, analysis_count
		// 3 must give a total of 3 on both sides, however the rows are spread over labels.
		if (total_rank_observations != this.analysis_count || total_mbrt_observations != this.analysis_count) {
			/* invalid total number of registered observations */
			return false;
		}
		return true; //none of the above invalid cases apply
	}
}
