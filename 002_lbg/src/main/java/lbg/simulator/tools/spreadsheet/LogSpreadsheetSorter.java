/*
 * Orders a LogSpreadsheet's data lines by several key columns and returns one column in that
 * order. The public sortColumns starts from every line index and passes them to a recursive
 * private sortColumns. That method uses group to split the lines into groups of equal value in the
 * current column, ordered by value, and recurses into the next column only for groups with more
 * than one line. The two getters take the last given title as the column to return and copy its
 * cells in the sorted line order. The consistency checks run only when Java assertions are
 * enabled.
 */
package lbg.simulator.tools.spreadsheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;

public abstract class LogSpreadsheetSorter {

	
	// String conversion
	public synchronized String toString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("[LogSpreadsheetSorter]");
		return sb.toString();
	}
	
	
	/**
	 * The last title both serves as the final sort key and names the returned column, so ("a","b")
	 * sorts by a, then by b, and returns b; strategy columns are refused here.
	 */
	public static Float[] getSortedDataColumn(LogSpreadsheet spreadsheet, String... col_titles) throws GridException {
		if (spreadsheet == null)
			throw new GridException("getSortedDataColumn(): illegal spreadsheet");
		if ((col_titles == null) || (col_titles.length < 1))
			throw new GridException("getSortedDataColumn(): no column titles given");
		
		String target_col_title = col_titles[col_titles.length-1];
		if (spreadsheet.isStrategyColumn(target_col_title))
			throw new GridException("getSortedDataColumn(): column type not supported");
		
		ArrayList<Integer> sorted_lines = sortColumns(spreadsheet, col_titles);
		Float[] column = spreadsheet.getDataColumn(target_col_title);
		if (column == null)
			throw new GridException("getSortedDataColumn(): corrupted spreadsheet, cannot find column " + target_col_title);
		if (column.length != sorted_lines.size())
			throw new GridException("getSortedDataColumn(): corrupted spreadsheet column");
		
		Float[] sorted_column = new Float[column.length];
		int l = 0;
		// Entry k of sorted_lines is the original line index that moves to position k.
		for (Integer il:sorted_lines) {
			sorted_column[l++] = column[il];
		}
		return sorted_column;
	}
	
	
	/**
	 * Mirrors getSortedDataColumn for string columns, refusing data columns as the target instead.
	 */
	public static String[] getSortedStrategyColumn(LogSpreadsheet spreadsheet, String... col_titles) throws GridException {
		if (spreadsheet == null)
			throw new GridException("getSortedStrategyColumn(): illegal spreadsheet");
		if ((col_titles == null) || (col_titles.length < 1))
			throw new GridException("getSortedStrategyColumn(): no column titles given");
		
		String target_col_title = col_titles[col_titles.length-1];
		if (!spreadsheet.isStrategyColumn(target_col_title))
			throw new GridException("getSortedStrategyColumn(): column type not supported");
		
		ArrayList<Integer> sorted_lines = sortColumns(spreadsheet, col_titles);
		String[] column = spreadsheet.getStrategyColumn(target_col_title);
		if (column == null)
			throw new GridException("getSortedStrategyColumn(): corrupted spreadsheet, cannot find column " + target_col_title);
		if (column.length != sorted_lines.size())
			throw new GridException("getSortedStrategyColumn(): corrupted spreadsheet column");
		
		String[] sorted_column = new String[column.length];
		int l = 0;
		for (Integer il:sorted_lines) {
			sorted_column[l++] = column[il];
		}
		return sorted_column;
	}
	
	
	// Sort lines by column value. Columns have precedence higher to lower.
	public static ArrayList<Integer> sortColumns(LogSpreadsheet spreadsheet, String... col_titles) throws GridException {
		if (spreadsheet == null)
			throw new GridException("sortColumns(): illegal spreadsheet");
		if ((col_titles == null) || (col_titles.length < 1))
			throw new GridException("sortColumns(): no column titles given");
		
		// Initialize set of lines
		Set<Integer> input_lines = new TreeSet<Integer>();
		int lines_count = spreadsheet.getLinesCount();
		for (int l=0; l<lines_count; l++)
			input_lines.add(l);
		
		// Sort lines recursively
		ArrayList<Integer> sorted_lines = sortColumns(spreadsheet, input_lines, col_titles, 0);
		return sorted_lines;
	}
	
	
	private static ArrayList<Integer> sortColumns(LogSpreadsheet spreadsheet, Set<Integer> input_lines, String[] col_titles, int target_col) throws GridException {
		if (spreadsheet == null)
			throw new GridException("sortColumns(): illegal spreadsheet");
		if (input_lines == null)
			throw new GridException("sortColumns(): no lines to sort");
		if (col_titles == null)
			throw new GridException("sortColumns(): no column titles given");
		// target_col may equal col_titles.length, which marks that every key column has been used
		// and stops the recursion.
		if ((target_col < 0) || (target_col > col_titles.length))
			throw new GridException("sortColumns(): illegal current column");
		
		ArrayList<Integer> sorted_lines = new ArrayList<Integer>();
		if (target_col == col_titles.length) {
			// With every key column used up, lines that tie on all keys keep ascending line order
			// because the input is a TreeSet.
			sorted_lines.addAll(input_lines);
		}
		else {						
			// Group lines by column value
			String col_title = col_titles[target_col];
			Collection<Set<Integer>> groups_of_lines_with_equal_val = group(
					input_lines, spreadsheet.isStrategyColumn(col_title) ?
							spreadsheet.getStrategyColumn(col_title) :
							spreadsheet.getDataColumn(col_title)
			);
			
			// Now sort lines with lower nested columns
			for (Set<Integer> lines_with_equal_val:groups_of_lines_with_equal_val) {
				// A group of one line needs no further sorting, so the recursion depth is bounded
				// by the lines that still tie.
				if (lines_with_equal_val.size() <= 1) {
					sorted_lines.addAll(lines_with_equal_val);
				}
				else {
					ArrayList<Integer> sorted_lines_subset = sortColumns(spreadsheet, lines_with_equal_val, col_titles, target_col+1);
					sorted_lines.addAll(sorted_lines_subset);
				}
			}
		}
		assert areLinesSetsConsistent(input_lines, sorted_lines);
		return sorted_lines;
	}
	
	
	/**
	 * The TreeMap orders groups by the values' natural ordering: floats numerically, strings
	 * character by character, so "10" comes before "9"; values() then returns the groups in
	 * ascending key order.
	 */
	private static <T> Collection<Set<Integer>> group(Set<Integer> input_lines, T[] column) throws GridException {
		if (input_lines == null)
			throw new GridException("group(): no lines to sort");
		if (column == null)
			throw new GridException("group(): illegal column");
		
		// Group lines by column value
		Map <T, Set<Integer>> map = new TreeMap<T, Set<Integer>>();
		for (Integer l:input_lines) {
			if ((l < 0) || (l > column.length))
				throw new GridException("group(): corrupted lines set");
			T criterion = column[l];
			// A null cell cannot be compared inside the TreeMap, so it is rejected with its line
			// number.
			if (criterion == null)
				throw new GridException("group(): illegal column element at line " + l);
			Set<Integer> lines_with_equal_val = map.get(criterion);
			if (lines_with_equal_val == null) {
				lines_with_equal_val = new TreeSet<Integer>();
				map.put(criterion, lines_with_equal_val);
			}
			if (!lines_with_equal_val.add(l))
				throw new GridException("group(): corrupted data");
		}
		assert areLinesSetsConsistent(input_lines, map.values());
		return map.values();
	}
	
	
	/**
	 * Compares the flattened recursion result with its input: the sizes must match and every
	 * sorted line must come from the input set.
	 */
	private static boolean areLinesSetsConsistent(Set<Integer> input_lines, ArrayList<Integer> sorted_lines) throws GridException {
		if (input_lines == null)
			throw new GridException("areLinesSetsConsistent(): illegal input lines");
		if (sorted_lines == null)
			throw new GridException("areLinesSetsConsistent(): illegal sorted lines");
		
		if (input_lines.size() != sorted_lines.size())
			return false;
		for (Integer l:sorted_lines) {
			if (!input_lines.contains(l))
				return false;
		}
		return true;
	}


	/**
	 * Same check for the output of group, counting lines across all groups before comparing the
	 * total with the input size.
	 */
	private static boolean areLinesSetsConsistent(Set<Integer> input_lines, Collection<Set<Integer>> sorted_lines) throws GridException {
		if (input_lines == null)
			throw new GridException("areLinesSetsConsistent(): illegal input lines");
		if (sorted_lines == null)
			throw new GridException("areLinesSetsConsistent(): illegal sorted lines");
		
		int sorted_lines_size = 0;
		for (Set<Integer> sorted_lines_subset:sorted_lines) {
			for (Integer l:sorted_lines_subset) {
				if (!input_lines.contains(l))
					return false;
				sorted_lines_size++;
			}
		}
		if (input_lines.size() != sorted_lines_size)
			return false;
		return true;
	}
}
