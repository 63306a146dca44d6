/*
 * Checks UDPClient against itself and against a socket that never answers. A lost reply makes send
 * return null, and stopClient frees a send that is still waiting.
 */
package udp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import test.MapProgramsTest;

class UDPClientTest {
	@Test
	void mainGetsItsOwnRequestBackAndALostReplyEndsTheWait() throws Exception {
		assertEquals("1 1 2", MapProgramsTest.output(() -> UDPClient.main(new String[0])).trim());
		// Sending to port 2333 from local port 2333 makes the request itself come back as the
		// reply.
		UDPClient toMyself = new UDPClient("127.0.0.1", 2333, 123456, 2333);
		try {
			assertEquals(0x85, toMyself.send(new UDPDataPackage(0x85, 1, 2, new byte[0])).function);
		} finally {
			toMyself.stopClient();
		}

		try (DatagramSocket silent = new DatagramSocket()) {
			UDPClient client = new UDPClient("127.0.0.1", silent.getLocalPort(), 1);
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.send(new UDPDataPackage(1, 1, 2, null))), "no reply");
			Thread waiting = new Thread(() -> client.send(new UDPDataPackage(1, 1, 2, null)));
			waiting.start();
			// The pause lets the second send start waiting before stopClient is called.
			Thread.sleep(200);
			client.stopClient();
			waiting.join(1000);
			assertFalse(waiting.isAlive(), "released by stopClient");
		}
	}
}
