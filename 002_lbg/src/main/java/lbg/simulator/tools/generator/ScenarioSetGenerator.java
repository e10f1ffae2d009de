/*
 * Framework for turning one base scenario into a set of scenario files and packaging them into JDF
 * job descriptions. Subclasses supply settings through the abstract getters and decide
 * per-scenario changes in generateScenarios and updateScenario. run calls generateScenarios before
 * generateJDF, and that order is required because generateJDF buckets the filenames recorded
 * during generation and throws when none exist. The constructor switches to simulation mode and
 * calls checkArgs before the subclass constructor body runs, so checkArgs cannot rely on subclass
 * fields.
 */
package lbg.simulator.tools.generator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.simulator.Scenario;
import lbg.simulator.tools.jdf.JDFWriter;
import lbg.simulator.tools.jdf.JDFWriterFactory;

public abstract class ScenarioSetGenerator {
	protected ScenarioSetGenerator(String[] args) throws GridException {
		LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
		this.checkArgs(args);
	}

	public abstract int getExpectedScenariiCount();

	public abstract int getGeneratedScenariiCount();

	public abstract JDFWriterFactory getJDFWriterFactory();

	public abstract Scenario getBaseScenario();

	public abstract String getScenarioCompleteFileName();

	public abstract String getScenarioFileName();

	public abstract String getScenarioBaseName();

	public abstract String getJarCompleteFileName();

	public abstract int getBucketCount();

	public abstract String getMainClass();

	public abstract Set<String> getGeneratedScenariiFileNames();

	public abstract void checkArgs(String[] args) throws GridException;

	public abstract void generateScenarios() throws GridException;

	/**
	 * One JDF is written per bucket, so the number of job files equals the number of buckets
	 * returned, which may be fewer than getBucketCount after clamping.
	 */
	public synchronized void generateJDF() throws GridException {
		ArrayList<Set<String>> sc_buckets;
		/* # buckets >> scenario buckets >> # scenarios per bucket */
		sc_buckets = ScenarioSetGenerator.generateScenariiBuckets(this.getGeneratedScenariiFileNames().iterator(),
				this.getGeneratedScenariiCount(), this.getBucketCount());

		for (int b = 0; b < sc_buckets.size(); b++) {
			this.generateBucketJDF(b, sc_buckets);
		}
	}

	/**
	 * The scenario file is written before its name is recorded. A repeated index therefore
	 * overwrites the earlier file and then throws.
	 */
	protected void generateScenario(int idx, ScenarioPayload sc_payload) throws GridException {
		String scenario_filename = generateScenarioFileName(idx);
		Scenario sc = (Scenario) this.getBaseScenario().clone();
		this.updateScenario(sc, sc_payload);
		storeScenario(sc, scenario_filename);

		Set<String> gen_scenarii_filenames = this.getGeneratedScenariiFileNames();
		// The set is locked here because this method is not synchronized and the subclass owns the
		// set.
		synchronized (gen_scenarii_filenames) {
			if (!gen_scenarii_filenames.add(scenario_filename)) {
				throw new GridException("generateScenario(): corrupted scenarii filenames DB, scenario "
						+ scenario_filename + " already generated");
			}
		}
	}

	protected abstract void updateScenario(Scenario sc, ScenarioPayload sc_payload) throws GridException;

	/**
	 * Names are the base name, a dash, the index padded against the expected count, and ".txt".
	 * Any index outside 0 to expected - 1 throws.
	 */
	protected String generateScenarioFileName(int idx) throws GridException {
		if ((idx < 0) || (idx >= this.getExpectedScenariiCount())) {
			throw new GridException("generateScenarioFileName(): illegal Scenario index " + idx + " ("
					+ this.getExpectedScenariiCount() + " expected)");
		}
		StringBuilder sb_gen_scenario_filename = new StringBuilder();
		sb_gen_scenario_filename.append(this.getScenarioBaseName());
		sb_gen_scenario_filename.append("-");
		sb_gen_scenario_filename
				.append(CommonStringHandling.fillWithHeadingZerosLimit(idx, this.getExpectedScenariiCount()));
		sb_gen_scenario_filename.append(".txt");
		return sb_gen_scenario_filename.toString();
	}

	protected void generateBucketJDF(int b, ArrayList<Set<String>> sc_buckets) throws GridException {
		if ((b < 0) || (b > this.getBucketCount())) {
			throw new GridException("generateBucketJDF(): illegal bucket index");
		}
		if ((sc_buckets == null) || (sc_buckets.size() <= b)) {
			throw new GridException("generateBucketJDF(): illegal scenarii filenames bucket");
		}

		// Bucket numbers in names are 1-based, so bucket 0 is labelled with the padded form of 1.
		String b_suffix = CommonStringHandling.fillWithHeadingZerosLimit(b + 1, this.getBucketCount());

		StringBuilder sb_job_label = new StringBuilder();
		// The label is the scenario file name without ".txt", plus the bucket suffix only when
		// there are several buckets; with one bucket, "sc.txt" stays "sc.txt".
		sb_job_label.append(CommonFileHandling.extractBaseFileNameFromPath(this.getScenarioFileName(), ".txt"));
		if (this.getBucketCount() > 1) {
			sb_job_label.append(b_suffix);
		}
		sb_job_label.append(".txt");

		// The same suffix rule is applied to the full scenario path, so each bucket gets its own
		// path.
		StringBuilder sb_scenario_complete_filename = new StringBuilder();
		sb_scenario_complete_filename
				.append(CommonFileHandling.extractBaseFileNameFromPath(this.getScenarioCompleteFileName(), ".txt"));
		if (this.getBucketCount() > 1) {
			sb_scenario_complete_filename.append(b_suffix);
		}
		sb_scenario_complete_filename.append(".txt");

		Iterator<String> it_sc_bucket = sc_buckets.get(b).iterator();

		JDFWriter jdfw = this.getJDFWriterFactory().createJDFWriter(sb_job_label.toString(),
				sb_scenario_complete_filename.toString(), this.getJarCompleteFileName(), it_sc_bucket,
				this.getMainClass());
		jdfw.writeJDF();
	}

	/**
	 * Scenario files must exist and be recorded before generateJDF runs.
	 */
	public static void run(ScenarioSetGenerator sse) throws GridException {
		if (sse == null) {
			throw new GridException("run(): illegal ScenarioSetGenerator");
		}
		sse.generateScenarios();
		sse.generateJDF();
	}

	/**
	 * The file starts with a "# name" header, then the do-not-edit notice, then the formatted
	 * scenario. The error messages name generateScenario, its only caller.
	 */
	protected static void storeScenario(Scenario sc, String scenario_filename) throws GridException {
		if (sc == null) {
			throw new GridException("generateScenario(): illegal Scenario");
		}
		if (scenario_filename == null) {
			throw new GridException("generateScenario(): illegal Scenario filename");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("# ").append(scenario_filename).append("\n");
		sb.append(CommonStringHandling.doNotEditNotice());
		sb.append(sc.format()).append("\n");
		CommonFileHandling.writeFile(scenario_filename, sb.toString());
	}

	/**
	 * Consumes the iterator and fails unless it yields exactly generated_sc_count distinct names.
	 */
	protected static synchronized ArrayList<Set<String>> generateScenariiBuckets(Iterator<String> it_sc_all,
			int generated_sc_count, int bucket_count) throws GridException {
		if ((it_sc_all == null) || (!it_sc_all.hasNext())) {
			throw new GridException("generateScenariiBuckets(): illegal scenarii filenames DB");
		}
		if (bucket_count < 1) {
			throw new GridException("generateScenariiBuckets(): illegal bucket count");
		}
		if (generated_sc_count < 1) {
			throw new GridException("generateScenariiBuckets(): illegal scenarii count");
		}
		// There are never more buckets than scenarios, so none is empty; for example, 3 scenarios
		// in 5 buckets become 3 buckets of 1.
		if (bucket_count > generated_sc_count) {
			bucket_count = generated_sc_count;
		}

		// Uses the ceiling of the division. For example, 10 scenarios in 3 buckets gives 4 per
		// bucket, filled as 4, 4, 2. A bucket takes fewer where the later ones would get none:
		// 5 scenarios in 4 buckets are filled as 2, 1, 1, 1.
		int sc_per_bucket = (int) Math.ceil(((float) generated_sc_count) / bucket_count);
		assert sc_per_bucket >= 1;

		ArrayList<Set<String>> sc_buckets = new ArrayList<Set<String>>(bucket_count);
		int added_sc = 0;
		for (int b = 0; b < bucket_count; b++) {
			Set<String> ts = new TreeSet<String>();
			sc_buckets.add(ts);
			// The second term keeps one scenario back for each later bucket. For 10 scenarios in 3
			// buckets this gives min(4, 8) = 4, then min(4, 5) = 4, then min(4, 2) = 2.
			int bucket_size = Math.min(sc_per_bucket, (generated_sc_count - added_sc) - (bucket_count - 1 - b));
			for (int s = 0; s < bucket_size; s++) {
				if (it_sc_all.hasNext()) {
					if (!ts.add(it_sc_all.next())) {
						throw new GridException("generateScenariiBuckets(): corrupted scenarii filenames DB");
					}
					added_sc++;
				} else if (b == (bucket_count - 1)) {
					break;
				} else {
					throw new GridException("generateScenariiBuckets(): corrupted scenarii filenames DB");
				}
			}
		}
		if (added_sc != generated_sc_count) {
			throw new GridException("generateScenariiBuckets(): corrupted scenarii filenames DB (added " + added_sc
					+ " to .jdf, while " + generated_sc_count + " were generated)");
		}
		// Leftover names mean more files were recorded than the reported count.
		if (it_sc_all.hasNext()) {
			throw new GridException("generateScenariiBuckets(): corrupted scenarii filenames DB");
		}

		return sc_buckets;
	}
}
