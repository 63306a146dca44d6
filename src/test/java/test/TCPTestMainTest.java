/*
 * Drives the TCPTestMain console by feeding its answers through System.in, then checks what it
 * sends to an AgvStandIn and what it prints back. A closed port or an oversized reply head must
 * end in No reply!!!. The console loops until its input runs out, which console expects as a
 * NoSuchElementException.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import agv.AgvStandIn;

class TCPTestMainTest {
	/** Runs the console on the given answers until they run out, and returns what it printed. */
	static String console(String answers) {
		InputStream old = System.in;
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		try {
			return MapProgramsTest.output(() -> assertThrows(NoSuchElementException.class, () -> TCPTestMain.main(new String[0])));
		} finally {
			System.setIn(old);
		}
	}

	@Test
	void consoleSendsAndPrintsTheReply() throws Exception {
		AgvStandIn agv = new AgvStandIn(0, null);
		new Thread(agv).start();
		try {
			String out = console("127.0.0.1\n" + agv.port() + "\n2\n0\n0\n3\n");
			assertEquals(0x02, agv.requests.get(0).function);
			assertArrayEquals(new byte[] { 0, 1, 2 }, agv.requests.get(0).data);
			assertTrue(out.contains("Send : 1,2,0,0,3"), out);
			assertTrue(out.contains("Get reply:\n1,2,1,0,96\nReply data:\n"), out);
		} finally {
			agv.close();
		}
		int closed;
		// The port is taken and released at once, so nothing listens on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertTrue(console("127.0.0.1\n" + closed + "\n127\n0\n0\n0\n").contains("No reply!!!"));

		try (ServerSocket huge = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = huge.accept()) {
					s.getInputStream().readAllBytes();
					// The 24-byte reply head has Integer.MAX_VALUE at offset 16, the length the
					// console must refuse.
					s.getOutputStream().write(ByteBuffer.allocate(24).putInt(16, Integer.MAX_VALUE).array());
				} catch (Exception e) {
				}
			}).start();
			assertTrue(console("127.0.0.1\n" + huge.getLocalPort() + "\n2\n0\n0\n0\n").contains("No reply!!!"), "a head asking for 2 GB");
		}
	}
}
