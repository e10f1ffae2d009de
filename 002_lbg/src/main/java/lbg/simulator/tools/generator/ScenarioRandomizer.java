/*
 * Writes ncopy copies of a base scenario that differ only in SIMULATION_SEED, then one JDF job
 * description covering all of them. The constructor validates the arguments, loads the base
 * scenario and seeds CommonMath with the base scenario's own SIMULATION_SEED before any copy's
 * seed is drawn. generateScenarios draws one uniform sample per copy, wraps it in a
 * ScenarioRandomizerPayload and passes it to the inherited generateScenario. That method clones
 * the base, calls updateScenario, writes the file and records its name. Because the bucket count
 * is fixed at 1, generateJDF later emits a single job over every recorded file.
 */
package lbg.simulator.tools.generator;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.simulator.Scenario;
import lbg.simulator.tools.jdf.JDFWriterFactory;
import lbg.simulator.tools.jdf.Middleware;

public class ScenarioRandomizer extends ScenarioSetGenerator {
	private final String scenario_complete_filename;
	private final String scenario_filename;
	private final String scenario_base_name;
	private final String jar_complete_filename;
	private final String main_class;
	private final int ncopy;
	private final Scenario base_sc;
	private final Set<String> gen_scenarii_filenames;
	private final JDFWriterFactory jdfwf;
	private final int bucket_count;

	/**
	 * The super constructor runs checkArgs before any field here is set, so a bad argument count
	 * or middleware name fails there first.
	 */
	public ScenarioRandomizer(String[] args) throws GridException {
		super(args);
		String scenario_complete_filename = args[0];
		String jar_complete_filename = args[1];
		int ncopy = Integer.parseInt(args[2]);
		// The minimum length of five only requires at least one character besides room for ".txt";
		// the suffix itself is not checked.
		if ((scenario_complete_filename == null) || (scenario_complete_filename.length() < 1 + ".txt".length())) {
			throw new GridException("ScenarioRandomizer(): illegal Scenario filename");
		}
		if ((jar_complete_filename == null) || (jar_complete_filename.length() < 1 + ".jar".length())) {
			throw new GridException("ScenarioRandomizer(): illegal JAR filename");
		}
		// checkArgs only checks that the count parses, so zero or a negative count is rejected
		// here instead.
		if (ncopy < 1) {
			throw new GridException("ScenarioRandomizer(): illegal number of copies");
		}

		this.scenario_complete_filename = scenario_complete_filename;
		this.scenario_filename = CommonFileHandling.extractFileNameFromPath(this.scenario_complete_filename);
		this.scenario_base_name = CommonFileHandling.extractBaseFileNameFromFileName(this.scenario_filename,
				".txt");
		this.jar_complete_filename = jar_complete_filename;
		this.main_class = (args.length == 5) ? args[4] : null;
		this.ncopy = ncopy;
		Properties scenario_props = CommonFileHandling.loadProperties(this.scenario_complete_filename);
		this.base_sc = new Scenario(scenario_props, this.scenario_complete_filename);
		// Seeding must happen before generateScenarios draws per-copy seeds, because every
		// generated seed comes from this sequence.
		CommonMath.setSeed(this.base_sc.getRandomizerConfiguration().SIMULATION_SEED());
		// A TreeSet iterates the names in lexicographic order, and that is the order in which
		// generateScenariiBuckets hands them to the JDF.
		this.gen_scenarii_filenames = new TreeSet<String>();
		Middleware m = Middleware.valueOf(args[3]);
		this.jdfwf = new JDFWriterFactory(m, false);
		// With one bucket, generateBucketJDF adds no numeric suffix to the job label or scenario
		// path.
		this.bucket_count = 1;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(ScenarioRandomizer.class.getSimpleName());
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int getExpectedScenariiCount() {
		return this.ncopy;
	}

	/**
	 * Every expected copy is generated, so both counts equal ncopy; generateScenariiBuckets
	 * cross-checks this against the names actually recorded.
	 */
	@Override
	public int getGeneratedScenariiCount() {
		return this.getExpectedScenariiCount();
	}

	@Override
	public JDFWriterFactory getJDFWriterFactory() {
		return this.jdfwf;
	}

	@Override
	public Scenario getBaseScenario() {
		return this.base_sc;
	}

	@Override
	public String getScenarioCompleteFileName() {
		return this.scenario_complete_filename;
	}

	@Override
	public String getScenarioFileName() {
		return this.scenario_filename;
	}

	@Override
	public String getScenarioBaseName() {
		return this.scenario_base_name;
	}

	@Override
	public String getJarCompleteFileName() {
		return this.jar_complete_filename;
	}

	@Override
	public int getBucketCount() {
		return this.bucket_count;
	}

	@Override
	public String getMainClass() {
		return this.main_class;
	}

	@Override
	public Set<String> getGeneratedScenariiFileNames() {
		return this.gen_scenarii_filenames;
	}

	/**
	 * Accepts four or five arguments: the scenario file, the jar, the copy count, a Middleware
	 * constant name and an optional main class. A non-numeric count throws at once without the
	 * usage line; any other failure prints usage and then throws.
	 */
	@Override
	public void checkArgs(String[] args) throws GridException {
		boolean ok = true;

		if (ok && (args == null)) {
			ok = false;
		}
		// Short-circuiting on ok keeps args from being dereferenced when it is null.
		if (ok && ((args.length < 4) || (args.length > 5) || ((args[0] == null)
				|| (args[0].length() < 1 + ".txt".length()))
				|| ((args[1] == null) || (args[1].length() < 1 + ".jar".length()))
				|| ((args[2] == null) || (args[2].length() < 1)) || ((args.length == 5) && (args[4] == null)))) {
			ok = false;
		}
		if (ok) {
			try {
				Integer.parseInt(args[2]);
			} catch (NumberFormatException e) {
				throw new GridException("main(): illegal number of copies");
			}
		}
		if (ok) {
			try {
				// Enum.valueOf is case-sensitive and throws for any name that is not an exact
				// Middleware constant.
				Middleware.valueOf(args[3]);
			} catch (Exception e) {
				ok = false;
			}
		}
		if (!ok) {
			System.out.println("Usage: java -cp classpath " + ScenarioRandomizer.class.getName()
					+ " scenario.txt lbg.jar ncopy LBGRID|OURGRID [Main-Class]\n");
			throw new GridException("checkArgs(): illegal arguments");
		}
	}

	@Override
	public synchronized void generateScenarios() throws GridException {
		// idx runs from 0 to ncopy - 1, the range generateScenarioFileName accepts. The seed is
		// the decimal text of the sampled int; a sample of 42 becomes "42".
		for (int idx = 0; idx < this.ncopy; idx++) {
			ScenarioPayload sc_payload = new ScenarioRandomizerPayload(Integer.toString(CommonMath.sampleUniformDist()));
			generateScenario(idx, sc_payload);
		}
		System.out.println("Generated " + this.ncopy + " scenarii");
	}

	@Override
	protected void updateScenario(Scenario sc, ScenarioPayload sc_payload) throws GridException {
		if (sc == null) {
			throw new GridException("updateScenario(): illegal Scenario");
		}
		if (sc_payload == null) {
			throw new GridException("updateScenario(): illegal Scenario payload");
		}

		// Only SIMULATION_SEED is set, so the copy is handed a randomizer configuration that
		// carries just the new seed.
		Properties props = new Properties();
		String sim_seed = ((ScenarioRandomizerPayload) sc_payload).getSimulationSeed();
		CommonStringHandling.setProperty(props, "SIMULATION_SEED", sim_seed);
		sc.loadRandomizerConfiguration(props);
	}

	public static void main(String[] args) {
		try {
			ScenarioSetGenerator.run(new ScenarioRandomizer(args));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			// The exit status is 0 on success; a failure exits with status 1 from the catch block.
			System.exit(0);
		}
	}
}
