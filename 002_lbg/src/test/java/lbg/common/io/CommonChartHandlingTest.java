/*
 * Runs the chart chain in a headless JVM: it builds a chart of three values, saves it to a
 * temporary PDF, checks the file header and renders the chart to an image.
 */
package lbg.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.jfree.chart.JFreeChart;
import org.junit.Test;

/**
 * The panorama's chain, headless: a chart of a sorted column saved as PDF, then drawn as an image.
 */
public class CommonChartHandlingTest {

	@Test
	public void chartIsSavedAsPDFAndDrawnAsImage() throws Exception {
		// Headless AWT lets the chart and the image be drawn without a display.
		System.setProperty("java.awt.headless", "true");
		File dir = Files.createTempDirectory("chart").toFile();
		File pdf = new File(dir, "report_csv__grid_job_completion_time_mean_fct_of_pdp.pdf");
		try {
			JFreeChart chart = CommonChartHandling.generateChart(null, "PEER_SCHEDULING_LOCAL_POLICY",
					"grid.job_completion_time.mean", new double[] { 3.0, 1.5, 7.25 });
			// saveAsPDF hands back the same chart it was given.
			assertSame(chart, CommonChartHandling.saveAsPDF(chart, pdf.getPath()));
			byte[] head = new byte[5];
			System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 5);
			// A PDF file always begins with the ASCII bytes "%PDF-".
			assertArrayEquals("%PDF-".getBytes("US-ASCII"), head);

			BufferedImage img = CommonChartHandling.generateChartImage(chart);
			assertNotNull(img);
			assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
		} finally {
			// The file goes before the directory, because deleting a directory that is not empty
			// fails.
			pdf.delete();
			dir.delete();
		}
	}
}
