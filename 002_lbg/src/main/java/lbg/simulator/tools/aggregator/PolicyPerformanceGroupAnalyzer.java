package lbg.simulator.tools.aggregator;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;

/**
 * A policy performance analyser for a common policy decision point label
 * associated with a variable set of scheduling policies. Performs a
 * collaborative analysis of a vector of ranked resource selection policies and
 * actually measured MBRT of the given PDP resource selection policies.
 * 
 */
public class PolicyPerformanceGroupAnalyzer {

	/**
	 * the PDP label common to all resource selection policies to be analyzed.
	 */
	private final String pdp_label;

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
	 * the ratios of top ranked policies to be considered, one analysis per
	 * ratio (0 < ratio <= 1). a ratio of 1.0 considers the whole set of
	 * policies available.
	 */
	private final float[] best_row_analysis_ratios;

	/**
	 * the policy performance analysers collected in the order of appearance
	 * specified in best_row_analysis_ratios.
	 */
	private final ArrayList<PolicyPerformanceAnalyzer> ppa_db;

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
	public PolicyPerformanceGroupAnalyzer(String pdp_label,
			String[] ranked_policies, Float[] ranked_mbrt) throws GridException {

		// Defaults to a single analysis over all policies (ratio 1.0).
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
	 * @param best_row_analysis_ratios the ratios of the top-ranked policies
	 *            included in each analysis (at least one ratio required)
	 * @throws GridException upon any error
	 */
	public PolicyPerformanceGroupAnalyzer(String pdp_label,
			String[] ranked_policies, Float[] ranked_mbrt,
			float... best_row_analysis_ratios) throws GridException {

		if (pdp_label == null) {
			throw new GridException(
					"PolicyPerformanceGroupAnalyzer(): illegal PDP label");
		}
		if (ranked_policies == null) {
			throw new GridException(
					"PolicyPerformanceGroupAnalyzer(): illegal ranked policies");
		}
		if (ranked_mbrt == null) {
			throw new GridException(
					"PolicyPerformanceGroupAnalyzer(): illegal ranked MBRTs");
		}
		// Only the presence of ratios is checked here. Each ratio's range is checked when
		// analyze() builds its PolicyPerformanceAnalyzer.
		if (best_row_analysis_ratios == null
				|| best_row_analysis_ratios.length < 1) {
			throw new GridException(
					"PolicyPerformanceGroupAnalyzer(): illegal best row analysis ratios");
		}

		this.pdp_label = pdp_label;
		this.ranked_policies = ranked_policies;
		this.ranked_mbrt = ranked_mbrt;
		// The varargs array is kept by reference.
		this.best_row_analysis_ratios = best_row_analysis_ratios;
		this.ppa_db = new ArrayList<PolicyPerformanceAnalyzer>();
	}

	/**
	 * generates a human-readable representation of this object.
	 */
	@Override
	public synchronized String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("[PolicyPerformanceGroupAnalyzer");
		return sb.toString();
	}

	/**
	 * Outputs the CSV representations of the underlying policy performance
	 * analyzers.
	 * 
	 * @return the CSV representations of the underlying policy performance
	 * analyzers.
	 * @throws GridException upon any error
	 */
	public synchronized String outputAsCSV() throws GridException {

		StringBuilder sb = new StringBuilder();
		for (PolicyPerformanceAnalyzer ppa : this.ppa_db) {
			sb.append(ppa.outputAsCSV()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Outputs a comparative CSV summary of mean values with one column per
	 * PDP policy and one row per best row analysis ratio (one table for MBRT
	 * and one for rank). Returns an empty string if no
	 * PolicyPerformanceAnalyzer element was previously stored.
	 * 
	 * @return a comparative CSV summary of mean values per PDP policy and best
	 * row analysis ratio
	 * @throws GridException upon any error
	 */
	public synchronized String outputAsCSVSummary() throws GridException {

		StringBuilder sb = new StringBuilder();
		// Nothing has been stored until analyze() has run.
		if(this.ppa_db.size() == 0) {
			return "";
		}
		
		sb.append("MBRT");
		//sorted PDPs
		Iterator<String> sorted_pdp_labels = this.ppa_db.get(0).getSortedPDPLabels();
		while(sorted_pdp_labels.hasNext()) {
			String l = sorted_pdp_labels.next();
			sb.append(", ").append(l);
		}
		sb.append("\n");
		for (PolicyPerformanceAnalyzer ppa : this.ppa_db) {
			// The row title is the ratio as a whole percentage; for example, 0.25 gives
			// Math.round(25.0) = 25 before formatting.
			sb.append("'").append(CommonMath.div_label(Math.round(ppa.getBestRowAnalysisRatio()*100.0F))).append("%");
			sorted_pdp_labels = ppa.getSortedPDPLabels();
			while(sorted_pdp_labels.hasNext()) {
				String l = sorted_pdp_labels.next();
				Measurement m_mbrt = ppa.getPolicyMBRTAnalysisMeasurement(l);
				// A policy without data here gets an empty cell, whereas outputAsCSV writes NaN.
				sb.append(", ").append(m_mbrt != null ? m_mbrt.getMean() : "");
			}
			sb.append("\n");
		}
		sb.append("\n");
		sb.append("rank");
		sorted_pdp_labels = this.ppa_db.get(0).getSortedPDPLabels();
		while(sorted_pdp_labels.hasNext()) {
			String l = sorted_pdp_labels.next();
			sb.append(", ").append(l);
		}
		sb.append("\n");
		for (PolicyPerformanceAnalyzer ppa : this.ppa_db) {
			sb.append("'").append(CommonMath.div_label(Math.round(ppa.getBestRowAnalysisRatio()*100.0F))).append("%");
			sorted_pdp_labels = ppa.getSortedPDPLabels();
			while(sorted_pdp_labels.hasNext()) {
				String l = sorted_pdp_labels.next();
				Measurement m_rank = ppa.getPolicyRankAnalysisMeasurement(l);
				sb.append(", ").append(m_rank != null ? m_rank.getMean() : "");
			}
			sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Performs the performance group analysis for all best_row_analysis_ratios.
	 * 
	 * @throws GridException upon any error
	 */
	public synchronized void analyze() throws GridException {

		// One fresh analyser is built and appended per ratio, in the given order. An invalid ratio
		// throws midway and leaves earlier analysers stored. Calling analyze() again appends a
		// second full set, which duplicates the rows in both CSV outputs.
		for (float best_row_analysis_ratio : this.best_row_analysis_ratios) {
			PolicyPerformanceAnalyzer ppa = new PolicyPerformanceAnalyzer(
					this.pdp_label, this.ranked_policies, this.ranked_mbrt,
					best_row_analysis_ratio);
			ppa.analyze();
			this.ppa_db.add(ppa);
		}
	}
}
