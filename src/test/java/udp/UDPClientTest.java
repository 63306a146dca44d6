package udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import test.MapProgramsTest;

class UDPClientTest {
	@Test
	void mainGetsItsOwnRequestBack() throws Exception {
		assertEquals("1 1 2", MapProgramsTest.output(() -> UDPClient.main(new String[0])).trim());
		UDPClient toMyself = new UDPClient("127.0.0.1", 2333, 123456, 2333);
		try {
			assertEquals(0x85, toMyself.send(new UDPDataPackage(0x85, 1, 2, new byte[0])).function);
		} finally {
			toMyself.stopClient();
		}
	}
}
