/*
 * Checks MContext's IProl exchange against a silent bus and then an answering one. A loopback
 * server on port 4001 accepts the connection but never replies, so Exchange returns null only
 * after the configured timeout. A Panel then answers the same frame, and Exchange returns its
 * reply.
 */
package com.talderia.mcframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talderia.Panel;
import com.talderia.mcframe.interfaces.IProl;
import com.talderia.mcframe.lib.MContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MProlTest {

	@Test
	public void silentBusTimesOutAndTheLinkReopens() throws Exception {
		// Init with no controller, since only the protocol object is used here.
		MContext.Instance().Init(RuntimeEnvironment.getApplication(), null);
		IProl prol = MContext.Instance().getIProl();
		byte[] frame = new byte[8];
		int len = prol.GenReadFrameData("0601", "2", null, frame);
		try (ServerSocket silent = new ServerSocket(4001, 1, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			assertNull(prol.Exchange(1, frame, len));
			assertTrue(System.currentTimeMillis() - start >= 1000); // SysCfg.xml's timeout
		}
		Panel bus = new Panel();
		try {
			bus.Set("1 0601 0102", "1 0602 0304");
			assertArrayEquals(new int[] { 6, 1, 3, 0, 4, 1, 2, 3, 4 }, Arrays.copyOf(prol.Exchange(1, frame, len), 9));
		} finally {
			bus.Stop();
		}
	}
}
