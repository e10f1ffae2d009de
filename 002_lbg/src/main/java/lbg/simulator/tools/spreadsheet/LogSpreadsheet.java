/*
 * Loads a comma-separated log file into memory column by column and can write it back as text. The
 * constructor checks the file name and calls loadSpreadsheet. That method reads the header to fix
 * each column's title, position and kind, then reads the remaining lines and fills one array per
 * column through loadSpreadSheetLine and insertValue. Columns whose title
 * LogAnalyzer.isStrategyProperty accepts keep raw strings, and all other columns hold floats. The
 * title list, title map and kind list share column positions, and the getters and dump rely on
 * loading having finished inside the constructor.
 */
package lbg.simulator.tools.spreadsheet;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.simulator.tools.LogAnalyzer;

public class LogSpreadsheet {
	/**
	 * Path given to the constructor; it must pass the CSV name check or construction fails.
	 */
	private final String spreadsheet_fn;
	
	// Metadata
	private final ArrayList<String> col_idx_to_title_map;
	private final Map<String, Integer> col_title_to_idx_map;
	private final ArrayList<Boolean>	is_strategy_column;
	
	// Data
	private int	cols_count, lines_count;
	/**
	 * Keyed by column title; once loaded, each array has lines_count entries, where index 0 is the
	 * first line after the header.
	 */
	private final Map<String, Float[]>   data_columns;
	private final Map<String, String[]>  strategy_columns;
	
	
	//--- Constructors
	public LogSpreadsheet(String spreadsheet_fn) throws GridException {
		if ((spreadsheet_fn == null) || (!CommonFileHandling.isCSVFileName(spreadsheet_fn))) {
			throw new GridException("LogSpreadsheet(): illegal CSV spreadsheet filename");
		}
		this.spreadsheet_fn			= spreadsheet_fn;
		col_idx_to_title_map	= new ArrayList<String>(42);
		col_title_to_idx_map	= new TreeMap<String, Integer>();
		is_strategy_column		= new ArrayList<Boolean>(42);
		data_columns			= new TreeMap<String, Float[]>();
		strategy_columns	= new TreeMap<String, String[]>();
		// Loading runs here, so an instance is only returned fully filled; any read or format
		// error propagates out of the constructor.
		loadSpreadsheet();
	}	
	
	
	public synchronized String toString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("[LogSpreadsheet]");
		return sb.toString();
	}
	
	
	//--- Getters
	public synchronized String getFilename() {
		return spreadsheet_fn;
	}
	
	public synchronized int getColumnsCount() {
		return cols_count;
	}
	
	public synchronized int getLinesCount() {
		return lines_count;
	}
	
	public synchronized String[] getColumnsTitles() {
		// Builds a new array in column order, so changing it does not affect the spreadsheet.
		String[] col_titles = new String[col_idx_to_title_map.size()];
		int col_idx = 0;
		for (String col_title:col_idx_to_title_map)
			col_titles[col_idx++] = col_title;
		return col_titles;
	}
	
	public synchronized boolean isStrategyColumn(String col_title) throws GridException {
		if (col_title == null)
			throw new GridException("isStrategyColumn(): illegal column title");
		Integer col_idx = col_title_to_idx_map.get(col_title);
		if (col_idx == null)
			throw new GridException("isStrategyColumn(): illegal column");
		// Guards against the title map and the kind list disagreeing about column positions.
		if ((col_idx < 0) || (col_idx >= is_strategy_column.size()))
			throw new GridException("isStrategyColumn(): corrupted data");
		return is_strategy_column.get(col_idx);
	}

	public synchronized String[] getStrategyColumn(String col_title) throws GridException {
		if (col_title == null)
			throw new GridException("getStrategyColumn(): illegal column title");
		// Returns the stored array itself, so writes by the caller change the spreadsheet; an
		// unknown title or a data column's title gives null rather than an exception.
		return strategy_columns.get(col_title);
	}

	public synchronized Float[] getDataColumn(String col_title) throws GridException {
		if (col_title == null)
			throw new GridException("getDataColumn(): illegal column title");
		return data_columns.get(col_title);
	}

	
	//--- String conversion
	public synchronized String dump() throws GridException {
		// Header with column titles
		StringBuilder sb_titles = new StringBuilder();
		int col_idx = 0;
		for (String col_title:col_idx_to_title_map) {
			if (col_idx++ > 0)
				sb_titles.append(", ");
			sb_titles.append(col_title);
		}
		sb_titles.append("\n");
		
		// Convert 'by columns'-data to 'by lines'-data
		StringBuilder[] sb_lines = new StringBuilder[lines_count];
		for (int l=0; l<lines_count; l++)
			sb_lines[l] = new StringBuilder();
		col_idx = 0;
		for (String col_title:col_idx_to_title_map) {
			// Checks that the title map still agrees with the list position; the loop keeps its
			// own counter for this.
			int col_idx_check = col_title_to_idx_map.get(col_title);
			if (col_idx != col_idx_check)
				throw new GridException("dump(): illegal data");
			if (isStrategyColumn(col_title)) {
				String[] column = strategy_columns.get(col_title);
				// Only the first column is written without a leading ", " separator.
				if (col_idx > 0)
					for (int l=0; l<lines_count; l++)
						sb_lines[l].append(", ").append(column[l]);
				else
					for (int l=0; l<lines_count; l++)
						sb_lines[l].append(column[l]);
			}
			else {
				Float[] column = data_columns.get(col_title);
				if (col_idx > 0)
					for (int l=0; l<lines_count; l++) {
						String s = CommonStringHandling.formatIntegerDoubleAsInteger(column[l]);
						sb_lines[l].append(", ").append(s);
					}
				else
					for (int l=0; l<lines_count; l++) {
						String s = CommonStringHandling.formatIntegerDoubleAsInteger(column[l]);
						sb_lines[l].append(s);
					}
			}
			col_idx++;
		}
		
		// Final merge
		StringBuilder sb = new StringBuilder();
		sb.append(sb_titles);
		for (int l=0; l<lines_count; l++)
			sb.append(sb_lines[l]).append("\n");
		return sb.toString();
	}	
	
	
	//--- Testing
	public static void main(String[] args) {
		try {
			LogSpreadsheet spreadsheet = new LogSpreadsheet(args[0]);
			CommonFileHandling.writeFile("___dump.txt", spreadsheet.dump());
		}
		catch (GridException e) {
			e.printStackTrace();
			System.exit(1);
		}
		finally {
			// The exit status is 0 on success; a GridException exits with status 1 from the catch.
			System.exit(0);
		}
	}	
	
	
	//--- Private functions
	private synchronized void loadSpreadsheet() throws GridException {		
		BufferedReader br = CommonFileHandling.openBR(spreadsheet_fn);
		try {
		// The first line is the header; a file with no lines at all is rejected.
		String line = CommonFileHandling.readLine(br, spreadsheet_fn);
		if (line == null)
			throw new GridException("loadSpreadsheet(): empty file");
		
		// Loading spreadsheet metadata (column titles and strategy_column definition)
		String[] dummy_s = new String[0];
		Float[]  dummy_f = new Float[0];
		// Header tokens are split on commas and spaces alike, with empty tokens skipped, so "a, b"
		// gives titles a and b, but a title containing a space becomes two columns; data lines are
		// split on commas only.
		StringTokenizer st = new StringTokenizer(line, ", ");
		int current_col = 0;
		while (st.hasMoreTokens()) {
			String col_title = st.nextToken();
			if (!col_idx_to_title_map.add(col_title))
				throw new GridException("loadSpreadsheet(): corrupted data (1)");
			// Duplicate titles are caught here, because put returns the index stored for the
			// earlier occurrence.
			if (col_title_to_idx_map.put(col_title, current_col) != null)
				throw new GridException("loadSpreadsheet(): corrupted data (2)");
			
			boolean is_strategy_column = LogAnalyzer.isStrategyProperty(col_title);
			this.is_strategy_column.add(is_strategy_column);
			if (is_strategy_column) {
				// A zero-length placeholder registers the title; the real array is sized once the
				// line count is known.
				if (strategy_columns.put(col_title, dummy_s) != null)
					throw new GridException("loadSpreadsheet(): corrupted data (3)");
			}
			else {
				if (data_columns.put(col_title, dummy_f) != null)
					throw new GridException("loadSpreadsheet(): corrupted data (4)");
			}
			current_col++;
		}
		cols_count = current_col;
		if (cols_count != col_idx_to_title_map.size())
			throw new GridException("loadSpreadSheetLine(): corrupted data (5)");
		if (cols_count != is_strategy_column.size())
			throw new GridException("loadSpreadSheetLine(): corrupted data (6)");
		
		// Load lines
		ArrayList<String> lines = new ArrayList<String>(4096);
		// All lines are buffered first because every column array needs lines_count before any
		// cell is stored.
		while ((line = CommonFileHandling.readLine(br, spreadsheet_fn)) != null)
			lines.add(line);
		lines_count = lines.size();
		
		// put on an existing key only replaces the value, so the map's key set is not changed
		// while it is being iterated.
		for (String strategy_col_title:strategy_columns.keySet())
			strategy_columns.put(strategy_col_title, new String[lines_count]);
		for (String data_col_title:data_columns.keySet())
			data_columns.put(data_col_title, new Float[lines_count]);
		for (int l=0; l<lines_count; l++)
			loadSpreadSheetLine(l, lines.get(l));
		}
		finally {
			CommonFileHandling.closeBR(br, spreadsheet_fn);
		}
	}
	
	
	private synchronized void loadSpreadSheetLine(int l, String line) throws GridException {
		if ((l < 0) || (l >= lines_count))
			throw new GridException("loadSpreadsheetLine(): illegal line id");
		if (line == null)
			throw new GridException("loadSpreadsheetLine(): illegal line");

		// Each comma ends a cell, so an empty cell keeps the later values in their columns.
		String[] cells = line.split(",");
		int col_idx = 0;
		while (col_idx < cells.length) {
			String val = cells[col_idx].trim();
			// A line with more cells than titles throws from the column index check in
			// insertValue.
			insertValue(l, col_idx, val);
			col_idx++;
		}

		// Pads short lines so every column holds an entry for every line; strategy columns get ""
		// and data columns get the parse fallback.
		int col_count = col_idx_to_title_map.size();
		for (; col_idx<col_count; col_idx++)
			insertValue(l, col_idx, "");
	}
	
	
	private synchronized void insertValue(int l, int col_idx, String val) throws GridException {
		if ((l < 0) || (l >= lines_count))
			throw new GridException("insertValue(): illegal line id");
		if ((col_idx < 0) || (col_idx >= col_idx_to_title_map.size()))
			throw new GridException("insertValue(): illegal column index");
		if (val == null)
			throw new GridException("insertValue(): illegal value");

		String col_title = col_idx_to_title_map.get(col_idx);
		boolean is_strategy_column = this.is_strategy_column.get(col_idx);
		if (is_strategy_column) {
			String[] column = strategy_columns.get(col_title);
			if (column == null)
				throw new GridException("insertValue(): corrupted strategy column");
			column[l] = val;
		}
		else {			
			Float[] column = data_columns.get(col_title);
			if (column == null)
				throw new GridException("insertValue(): corrupted strategy column");
			// Text that does not parse, including an empty cell, stores -42 instead of failing the
			// load.
			float f = 0f;
			try {
				f = Float.parseFloat(val);
			}
			catch (NumberFormatException e) {
				f = -42f;
			}
			column[l] = f;
		}
	}
}
