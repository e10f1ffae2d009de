package lbg.common.io;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import lbg.common.exception.GridException;

/**
 * Some common chart handling routines (JFreeChart charts, saved as PDF with OpenPDF). They keep no
 * shared state, so several threads may call them at once.
 */
public abstract class CommonChartHandling {

	public final static int CHART_IMAGE_WIDTH = 320;
	public final static int CHART_IMAGE_HEIGHT = 240;
	public final static int CHART_PDF_WIDTH = 640;
	public final static int CHART_PDF_HEIGHT = 480;

	/**
	 * Builds a line chart of the given values against their index 0..n-1.
	 *
	 * @param title the chart title, or null for none
	 * @param x_label the X axis label
	 * @param y_label the Y axis label
	 * @param values the Y values
	 * @return the chart
	 * @throws GridException
	 */
	public static JFreeChart generateChart(String title, String x_label,
			String y_label, double[] values) throws GridException {
		if (values == null)
			throw new GridException("generateChart(): illegal values");
		XYSeries series = new XYSeries(y_label == null ? "" : y_label);
		for (int i = 0; i < values.length; i++)
			series.add(i, values[i]);
		return ChartFactory.createXYLineChart(title, x_label, y_label,
				new XYSeriesCollection(series), PlotOrientation.VERTICAL,
				false, false, false);
	}

	/**
	 * Writes the chart into a one-page PDF file.
	 *
	 * @param chart the chart
	 * @param pdf_fn the PDF file name
	 * @return the same chart
	 * @throws GridException
	 */
	public static JFreeChart saveAsPDF(JFreeChart chart, String pdf_fn)
			throws GridException {
		if (chart == null)
			throw new GridException("saveAsPDF(): illegal chart");
		if (pdf_fn == null || !CommonFileHandling.isPDFFileName(pdf_fn))
			throw new GridException("saveAsPDF(): illegal PDF filename " + pdf_fn);
		Document doc = new Document(new Rectangle(CHART_PDF_WIDTH, CHART_PDF_HEIGHT));
		try (FileOutputStream fos = new FileOutputStream(pdf_fn)) {
			PdfWriter writer = PdfWriter.getInstance(doc, fos);
			doc.open();
			PdfContentByte cb = writer.getDirectContent();
			Graphics2D g2 = cb.createGraphics(CHART_PDF_WIDTH, CHART_PDF_HEIGHT);
			try {
				chart.draw(g2, new Rectangle2D.Double(0, 0, CHART_PDF_WIDTH, CHART_PDF_HEIGHT));
			} finally {
				g2.dispose();
			}
			doc.close();
		} catch (IOException | DocumentException e) {
			throw new GridException(e);
		}
		return chart;
	}

	/**
	 * Renders the chart into an image.
	 *
	 * @param chart the chart
	 * @return the image
	 * @throws GridException
	 */
	public static BufferedImage generateChartImage(JFreeChart chart)
			throws GridException {
		if (chart == null)
			throw new GridException("generateChartImage(): illegal chart");
		return chart.createBufferedImage(CHART_IMAGE_WIDTH, CHART_IMAGE_HEIGHT);
	}
}
