/*
 * Writes two measurement summaries and a list of their paths, then checks the meta-measurement
 * built from that list.
 */
package lbg.common.math;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The meta-measurement job: one observation per measurement file, its mean.
 */
public class MeasurementTest {

	@Test
	public void metaMeasurementOfTwoFiles() throws Exception {
		File dir = Files.createTempDirectory("measure").toFile();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		// Each file is a key=value summary: a has mean 2.0 and b has mean 5.0, with maxima of 3.0
		// and 6.0.
		Files.writeString(a.toPath(), "label=a\nobservations=3\nmean=2.0\nstd_dev=1.0\nsum_x_all=6.0\nsum_squared_x_all=14.0\nx_i_min=1.0\nx_i_max=3.0\n");
		Files.writeString(b.toPath(), "label=b\nobservations=2\nmean=5.0\nstd_dev=1.0\nsum_x_all=10.0\nsum_squared_x_all=52.0\nx_i_min=4.0\nx_i_max=6.0\n");
		File list = new File(dir, "list.txt");
		// The list holds one measurement file path per line.
		Files.writeString(list.toPath(), a + "\n" + b + "\n");
		Measurement m = Measurement.createMetaMeasurement(list.getPath());
		assertEquals(2, m.getObservations());
		// The two means are the observations: (2.0 + 5.0) / 2 = 3.5, and the max is the larger
		// mean, 5.0, not b's x_i_max of 6.0.
		assertEquals(3.5, m.getMean(), 1e-9);
		assertEquals(5.0, m.getMax(), 1e-9);
	}

}
