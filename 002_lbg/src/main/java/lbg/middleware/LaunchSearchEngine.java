/*
 * Starts a live search engine server with the given id, host, port and handle check timeout. main
 * returns right after startService; unless -q is given, it first prints a banner with the server
 * description.
 */
package lbg.middleware;

import java.text.ParseException;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.ArgsParser;
import lbg.common.net.CommonNetHandling;
import lbg.searchengine.LiveSearchEngineServer;

public class LaunchSearchEngine {
	public static void main(String[] argv) throws GridException {
		ArgsParser ap = new ArgsParser("lbg.LaunchSearchEngine");
		ap.addHelper('?', "-help", "Show this help and exit");
		ap.addStringOption('i', "-id", false, CommonNetHandling.getLocalHostName(), "seach engine id");
		ap.addStringOption('h', "-host", false, CommonNetHandling.getLocalHostName(), "Search Engine hostname");
		ap.addIntOption('p', "-port", true, null, "Engine port");
		// The 30 default is passed unchanged as the server's fourth constructor argument.
		ap.addIntOption('t', "-timeout", false, 30, "Handle check timeout");
		ap.addFlag('q', "-quiet", "Do not print statistics while running");
		try {
			ap.parse(argv);
		} catch (ParseException pe) {
			System.err.println(pe.getMessage());
			System.err.println(ap.usage());
			return;
		}
		if (ap.getFlag('?')) {
			System.err.println("Lightweight Bartering Grid -- search engine launcher\n\n" + ap.usage());
			return;
		}
		
		// Live mode is set before the server is constructed.
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		LiveSearchEngineServer ses = new LiveSearchEngineServer(
				ap.strValueOf('i'), ap.strValueOf('h'), ap.intValueOf('p'), ap.intValueOf('t')
		);
		
		ses.startService();
		
		if (! ap.getFlag('q')) {
			System.out.println("\n" + LightweightBarteringGrid.welcome() + ses.toString());
		}
	}

}
