/*
 * Starts a live Peer daemon from a properties file, with optional command-line overrides for its
 * id, hostname and search engine host. The merged properties feed four configuration objects, and
 * the network one also supplies the search engine address whose handle is downloaded before the
 * Peer is built. After startService, the main thread polls the Peer once per second, printing
 * queue and resource counts unless -q is set, until the Peer stops.
 */
package lbg.middleware;

import java.text.ParseException;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.ArgsParser;
import lbg.common.io.CommonFileHandling;
import lbg.common.net.CommonNetHandling;
import lbg.peer.LivePeer;
import lbg.peer.config.PeerBasicConfiguration;
import lbg.peer.config.PeerDataConfiguration;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.ControllerFactory;
import lbg.peer.service.PeerServiceFactory;
import lbg.protocol.rpc.HandleDownloader;

/**
 * Peer launcher
 */
public class LaunchPeer {

	/**
	 * Blocks for the Peer's lifetime; parse errors or -help print usage and return before anything
	 * is started.
	 */
	public static void main(String[] argv) throws GridException {
		ArgsParser ap = new ArgsParser("lbg.LaunchPeer");
		ap.addHelper('?', "-help", "Show this help and exit");
		ap.addStringOption('c', "-config", true, null, "Peer configuration");
		// Both the id and the hostname default to the local host name, so those properties are
		// normally overwritten even when the file sets them.
		ap.addStringOption('i', "-id", false, CommonNetHandling.getLocalHostName(), "Peer id");
		ap.addStringOption('h', "-localhost", false, CommonNetHandling.getLocalHostName(), "Peer hostname");
		ap.addStringOption('s', "-searchhost", false, null, "search engine hostname");
		ap.addFlag('q', "-quiet", "Do not print statistics while running");
		try {
			ap.parse(argv);
		} catch (ParseException pe) {
			System.err.println(pe.getMessage());
			System.err.println(ap.usage());
			return;
		}
		if (ap.getFlag('?')) {
			System.err.println("Lightweight Bartering Grid -- Peer launcher\n\n" + ap.usage());
			return;
		}
		
		// prepare the configuration, overrule data from the specified file with eventual command line parameters
		Properties conf = CommonFileHandling.loadProperties(ap.strValueOf('c'));
		String id_option = ap.strValueOf('i');
		if (id_option != null) {
			conf.setProperty("PEER_ID", id_option);
		}
		String hostname_option = ap.strValueOf('h');
		if (hostname_option != null) {
			conf.setProperty("PEER_HOSTNAME", hostname_option);
		}
		// No default here, so without -s the file's SEARCH_HOSTNAME is kept.
		String search_host_option = ap.strValueOf('s');
		if (search_host_option != null) {
			conf.setProperty("SEARCH_HOSTNAME", search_host_option);
		}
		
		// The mode is set before any Peer object is built, so construction happens in live mode.
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		// Kept in a variable because its search host and port are needed for the handle download
		// as well as by the Peer.
		PeerNetworkConfiguration pnc = new PeerNetworkConfiguration(conf);
		LivePeer p = new LivePeer(
				new PeerBasicConfiguration(conf), pnc, new PeerDataConfiguration(conf),
				new PeerStrategyConfiguration(conf), 
				new PeerServiceFactory(), new ControllerFactory(),
				HandleDownloader.downloadSearchEngineHandle(pnc.SEARCH_HOSTNAME, pnc.SEARCH_PORT)
		);
		
		p.startService();
		if (! ap.getFlag('q')) {
			System.out.println("\n" + LightweightBarteringGrid.welcome() + p.toStringSummary());
		}
		
		// Printing ends with a carriage return, so each one-second refresh overwrites the same
		// console line.
		boolean stats = ! ap.getFlag('q');
		while (p.isAlive()) {
			if (stats) {
				int busy = p.rms().countBusyResources();
				System.out.print ("Queued (loc/sup): " + p.qms().countWaitingLocalTasks() + "/" +
						p.qms().countWaitingSupplyingTasks() + " | Res: " +
						p.rms().countTotalResources() + " (" + busy + " busy)\r");
				System.out.flush();
			}
			ThreadPool.sleep(1);
		}
		
		// Runs once the polling loop has seen the Peer stop, just before the termination message.
		p.checkLiveness();
		
		System.out.println("Peer daemon terminated");
	}

}
