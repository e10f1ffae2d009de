package lbg.common.net;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The download-time prediction grows with the file and with the leechers that share the sender.
 */
public class BitTorrentLeechersSetDownloadTimeTest {

	@Test
	public void predictionGrowsWithSizeAndLeechers() throws Exception {
		BitTorrentLeechersSetDownloadTime bt = new BitTorrentLeechersSetDownloadTime();
		double t = bt.myPredict(100, 10);
		assertTrue(t > 0);
		assertTrue(bt.myPredict(200, 10) > t);
		assertTrue(bt.myPredict(100, 20) > t);
	}

}
