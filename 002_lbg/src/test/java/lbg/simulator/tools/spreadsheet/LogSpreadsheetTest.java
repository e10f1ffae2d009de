/*
 * Checks LogSpreadsheet in two ways. The first runs its main on a copied report.csv and compares
 * the ___dump.txt it writes line by line. The second builds one directly from a small CSV that has
 * a blank cell.
 */
package lbg.simulator.tools.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import lbg.simulator.tools.ToolRunner;

/**
 * LogSpreadsheet's main loads a report CSV and dumps it to ___dump.txt: policy columns as text,
 * the others as numbers (-42 where a cell is not one).
 */
public class LogSpreadsheetTest {

	@Test
	public void dumpsTheReport() throws Exception {
		File dir = Files.createTempDirectory("spreadsheet").toFile();
		try {
			List<String> report = Files.readAllLines(ToolRunner.copyResource(dir, "report.csv").toPath());
			ToolRunner.run(dir, LogSpreadsheet.class.getName(), "report.csv");

			List<String> dump = Files.readAllLines(new File(dir, "___dump.txt").toPath());
			// The dump keeps one line per report line and copies the header unchanged; -42 marks
			// cells that are not numbers, while policy names pass through as text.
			assertEquals(report.size(), dump.size());
			assertEquals(report.get(0), dump.get(0));
			assertTrue(dump.get(1), dump.get(1).startsWith("-42, OGTimeAccountant, FIFOSupplyingFiltering, "));
			assertTrue(dump.get(1), dump.get(1).contains(", FIFOSupplyingScheduling, -42, 0, 1.32"));
			assertTrue(dump.get(2), dump.get(2).contains(", 36.7"));
		} finally {
			ToolRunner.delete(dir);
		}
	}

	@Test
	public void anEmptyCellKeepsTheLaterValuesInTheirColumns() throws Exception {
		File csv = File.createTempFile("spreadsheet", ".csv");
		try {
			// b.mean is blank on the data row; if the blank were skipped, 3.5 would move into
			// b.mean and c.mean would be left without a value.
			Files.writeString(csv.toPath(), "SCENARIO, a.mean, b.mean, c.mean\nlog-0.txt, 1.5, , 3.5\n");
			LogSpreadsheet spreadsheet = new LogSpreadsheet(csv.getPath());
			// A delta of 0 means the float values must match exactly.
			assertEquals(-42f, spreadsheet.getDataColumn("b.mean")[0], 0f);
			assertEquals(3.5f, spreadsheet.getDataColumn("c.mean")[0], 0f);
		} finally {
			csv.delete();
		}
	}
}
