/*
 * Declares command-line options, reads an argv array into them and hands back typed values. Each
 * add call keeps its Option in declaration order and indexes it under "-" plus the short name and
 * "-" plus the long name, so the declared long name "-config" is looked up by the typed
 * "--config". parse() fills each Option's values list, and the getters read that list, falling
 * back to the declared default. Options must be declared before parse(); a getter on an undeclared
 * name throws IllegalArgumentException.
 */
package lbg.common.io;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launchers' command-line parser. An option has a short name ('-c', case-sensitive; ' ' for
 * none) and a long name, declared with one dash ("-config") and typed with two ("--config"; null
 * for none). Values follow their option as the next argument.
 */
public class ArgsParser {

	private enum Kind { HELPER, FLAG, STRING, INT, LIST }

	/**
	 * One declared option and what the command line gave for it.
	 */
	private static class Option {
		final char short_name;
		final String long_name;
		final Kind kind;
		final boolean required;
		final Object default_value;
		final String description;
		/**
		 * A HELPER or FLAG gets "true" for each time it appears, a STRING or INT keeps only its
		 * last value, and a LIST keeps every value in command-line order.
		 */
		final List<String> values = new ArrayList<String>();

		Option(char short_name, String long_name, Kind kind, boolean required, Object default_value, String description) {
			this.short_name = short_name;
			this.long_name = long_name;
			this.kind = kind;
			this.required = required;
			this.default_value = default_value;
			this.description = description;
		}

		/**
		 * Short 'c' with long "-config" gives "-c, --config"; with no short name it gives
		 * "--config" alone.
		 */
		String forms() {
			String s = (short_name != ' ') ? "-" + short_name : "";
			if (long_name != null) {
				s += (s.isEmpty() ? "-" : ", -") + long_name;
			}
			return s;
		}
	}

	private final String prog_name;

	private final List<Option> options = new ArrayList<Option>();

	private final Map<String, Option> by_name = new HashMap<String, Option>();

	public ArgsParser(String prog_name) {
		this.prog_name = prog_name;
	}

	/**
	 * Declaring a name twice makes the later Option win in by_name, but both stay in options and
	 * both are printed by usage().
	 */
	private void add(Option o) {
		options.add(o);
		if (o.short_name != ' ') {
			by_name.put("-" + o.short_name, o);
		}
		if (o.long_name != null) {
			by_name.put("-" + o.long_name, o);
		}
	}

	public void addHelper(char short_name, String long_name, String description) {
		add(new Option(short_name, long_name, Kind.HELPER, false, null, description));
	}

	public void addFlag(char short_name, String long_name, String description) {
		add(new Option(short_name, long_name, Kind.FLAG, false, null, description));
	}

	public void addStringOption(char short_name, String long_name, boolean required, String default_value, String description) {
		add(new Option(short_name, long_name, Kind.STRING, required, default_value, description));
	}

	public void addIntOption(char short_name, String long_name, boolean required, Integer default_value, String description) {
		add(new Option(short_name, long_name, Kind.INT, required, default_value, description));
	}

	public void addListOption(char short_name, String long_name, boolean required, String description) {
		add(new Option(short_name, long_name, Kind.LIST, required, null, description));
	}

	/**
	 * Reads the command line: an unknown option, a missing value, a value that is no integer for
	 * an int option or a missing required option (unless help is asked for) is refused.
	 */
	public void parse(String[] argv) throws ParseException {
		for (int i = 0; i < argv.length; i++) {
			Option o = by_name.get(argv[i]);
			if (o == null) {
				throw new ParseException("Unknown option: " + argv[i], i);
			}
			if (o.kind == Kind.HELPER || o.kind == Kind.FLAG) {
				o.values.add("true");
				continue;
			}
			// A value option as the last argument fails, with the error offset pointing at that
			// option.
			if (i + 1 >= argv.length) {
				throw new ParseException("Missing value for option " + argv[i], i);
			}
			// The pre-increment consumes the value, so the loop skips it; a value that starts with
			// a dash is still taken as a value.
			String value = argv[++i];
			if (o.kind == Kind.INT) {
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new ParseException("Option " + argv[i - 1] + " takes an integer, not " + value, i);
				}
			}
			if (o.kind != Kind.LIST) {
				o.values.clear();
			}
			o.values.add(value);
		}
		// If any helper was given, parse returns before the required check, so "-h" alone is
		// accepted.
		for (Option o : options) {
			if (o.kind == Kind.HELPER && !o.values.isEmpty()) {
				return;
			}
		}
		for (Option o : options) {
			if (o.required && o.values.isEmpty()) {
				// The offset is argv.length because no single argument is at fault.
				throw new ParseException("Missing required option " + o.forms(), argv.length);
			}
		}
	}

	public String usage() {
		StringBuilder sb = new StringBuilder("Usage: " + prog_name + " [options]\n");
		for (Option o : options) {
			sb.append("  ").append(o.forms());
			if (o.kind != Kind.HELPER && o.kind != Kind.FLAG) {
				sb.append(" <value>");
			}
			sb.append("\t").append(o.description);
			if (o.required) {
				sb.append(" (required)");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	private Option option(String key) {
		Option o = by_name.get(key);
		if (o == null) {
			throw new IllegalArgumentException("Undeclared option " + key);
		}
		return o;
	}

	private Option option(char short_name) {
		return option("-" + short_name);
	}

	/**
	 * True once the option appeared, for any kind, including a value option that was given.
	 */
	public boolean getFlag(char short_name) {
		return !option(short_name).values.isEmpty();
	}

	public boolean getFlag(String long_name) {
		return !option("-" + long_name).values.isEmpty();
	}

	/**
	 * Returns the first stored value, then the default as a string, then null. A non-list option
	 * holds at most one value.
	 */
	private static String value(Option o) {
		if (!o.values.isEmpty()) {
			return o.values.get(0);
		}
		return (o.default_value != null) ? o.default_value.toString() : null;
	}

	public String strValueOf(char short_name) {
		return value(option(short_name));
	}

	public String strValueOf(String long_name) {
		return value(option("-" + long_name));
	}

	/**
	 * With no value and no default, value() gives null and parseInt throws NumberFormatException.
	 */
	public int intValueOf(char short_name) {
		return Integer.parseInt(value(option(short_name)));
	}

	public int intValueOf(String long_name) {
		return Integer.parseInt(value(option("-" + long_name)));
	}

	public List<String> listValueOf(char short_name) {
		// A copy, so callers cannot change the parser's list; it is empty when the option never
		// appeared.
		return new ArrayList<String>(option(short_name).values);
	}

}
