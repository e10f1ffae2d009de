/*
 * Builds one launcher-like parser per test and checks what parse accepts, refuses and fills in.
 */
package lbg.common.io;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The launchers' command-line rules: errors, defaults, long names and repeated options.
 */
public class ArgsParserTest {

	/**
	 * A fresh parser per call, because parse leaves its values in it. Long names carry their own
	 * leading dash, so "-config" is typed as --config; ' ' gives an option a long form only.
	 */
	private static ArgsParser launcher() {
		ArgsParser ap = new ArgsParser("test");
		ap.addHelper('?', "-help", "help");
		ap.addStringOption('c', "-config", true, null, "config");
		ap.addStringOption('i', "-id", false, "host", "id");
		ap.addIntOption('n', "-num_jobs", false, -1, "jobs");
		ap.addIntOption(' ', "-ftp_port", false, 2424, "port");
		ap.addStringOption(' ', "-trace", false, null, "trace");
		ap.addFlag('q', "-quiet", "quiet");
		ap.addListOption('f', "-file", false, "files");
		return ap;
	}

	/**
	 * Every refusal must be a ParseException that carries a message.
	 */
	private static void refused(String... argv) {
		try {
			launcher().parse(argv);
			fail("accepted " + Arrays.toString(argv));
		} catch (ParseException expected) {
			assertNotNull(expected.getMessage());
		}
	}

	@Test
	public void refusesUnknownMissingAndMalformed() {
		// The cases are an unknown -z, a -c without its value, a non-integer for -n, and -i alone,
		// which lacks the required -c.
		refused("-c", "x", "-z");
		refused("-c");
		refused("-c", "x", "-n", "many");
		refused("-i", "me");
	}

	@Test
	public void helpNeedsNoRequiredOption() throws ParseException {
		ArgsParser ap = launcher();
		ap.parse(new String[] { "-?" });
		assertTrue(ap.getFlag('?'));
	}

	@Test
	public void valuesDefaultsAndLongNames() throws ParseException {
		ArgsParser ap = launcher();
		// The "-1" after -n is read as its value, not as an option, and -f given twice under both
		// names collects both files in order. Options left out keep their defaults, and a null
		// default stays null.
		ap.parse(new String[] { "--config", "p.properties", "-n", "-1", "--ftp_port", "21", "-f", "a.jdf", "--file", "b.jdf" });
		assertEquals("p.properties", ap.strValueOf('c'));
		assertEquals("host", ap.strValueOf("-id"));
		assertNull(ap.strValueOf("-trace"));
		assertEquals(-1, ap.intValueOf('n'));
		assertEquals(21, ap.intValueOf("-ftp_port"));
		assertFalse(ap.getFlag("-quiet"));
		assertEquals(Arrays.asList("a.jdf", "b.jdf"), ap.listValueOf('f'));
	}

}
