/*
 * Starts a live Resource daemon from a properties file, with optional overrides for its id,
 * hostname and Peer host. The network configuration built from the merged properties gives the
 * address whose Peer handle is downloaded and passed to the Resource. The main thread then polls
 * once per second, showing an idle line or the running task's consumer and start time, until the
 * Resource stops.
 */
package lbg.middleware;

import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.ArgsParser;
import lbg.common.io.CommonFileHandling;
import lbg.common.net.CommonNetHandling;
import lbg.protocol.rpc.HandleDownloader;
import lbg.resource.LiveResource;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;

/**
 * Resource daemon launcher, running in LIVE mode
 */
public class LaunchResource {

	/**
	 * Blocks for the daemon's lifetime; parse errors or -help print usage and return before
	 * anything starts.
	 */
	public static void main(String[] argv) throws GridException {
		ArgsParser ap = new ArgsParser("lbg.LaunchResource");
		ap.addHelper('?', "-help", "Show this help and exit");
		ap.addStringOption('c', "-config", true, null, "Resource configuration");
		// Id and hostname default to the local host name, while the Peer host has no default, so
		// the file's PEER_HOST is kept unless -H is given.
		ap.addStringOption('i', "-id", false, CommonNetHandling.getLocalHostName(), "Resource id");
		ap.addStringOption('h', "-localhost", false, CommonNetHandling.getLocalHostName(), "Resource hostname");
		ap.addStringOption('H', "-peerhost", false, null, "Peer hostname");
		ap.addFlag('q', "-quiet", "Do not print statistics while running");
		try {
			ap.parse(argv);
		} catch (ParseException pe) {
			System.err.println(pe.getMessage());
			System.err.println(ap.usage());
			return;
		}
		if (ap.getFlag('?')) {
			System.err.println("Lightweight Bartering Grid -- Resource launcher\n\n" + ap.usage());
			return;
		}
		
		// prepare the configuration, overrule data from the specified file with eventual command line parameters
		Properties conf = CommonFileHandling.loadProperties(ap.strValueOf('c'));
		String id_option = ap.strValueOf('i');
		if (id_option != null) {
			conf.setProperty("RESOURCE_ID", id_option);
		}
		String hostname_option = ap.strValueOf('h');
		if (hostname_option != null) {
			conf.setProperty("RESOURCE_HOSTNAME", hostname_option);
		}
		String peer_host_option = ap.strValueOf('H');
		if (peer_host_option != null) {
			conf.setProperty("PEER_HOST", peer_host_option);
		}
		
		// The mode is set before the Resource and its configurations are built, so construction
		// happens in live mode.
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		ResourceNetworkConfiguration netconf = new ResourceNetworkConfiguration(conf);
		LiveResource res = new LiveResource(
				new ResourceBasicConfiguration(conf), netconf, new ResourceDataConfiguration(conf),
				HandleDownloader.downloadPeerHandle(netconf.HOST(), netconf.peerPort())
		);
		
		res.startService();
		
		if (! ap.getFlag('q')) {
			System.out.println("\n" + LightweightBarteringGrid.welcome() + res.toString());
		}

		boolean stats = ! ap.getFlag('q');

		while (res.isAlive()) {
			if (stats) {
				StringBuilder sb = new StringBuilder();
				if (res.service().idle()) {
					sb.append("Idle");
				} else {
					sb.append("Busy on task for ");
					sb.append(res.runningTask().consumerID());
					sb.append(", started ");
					// taskStartTime is multiplied by 1000 because Date expects milliseconds.
					sb.append(new Date(res.taskStartTime() * 1000L).toString());
				}
				// Pads to 80 characters so that a short status such as Idle fully covers a longer
				// busy line left on the console after the carriage return.
				while (sb.length() < 80) {
					sb.append(" ");
				}
				sb.append("\r");
				System.out.print(sb.toString());
			}
			ThreadPool.sleep(1);
		}
		
		System.out.println("Resource daemon terminated");
	}
}
