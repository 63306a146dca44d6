package udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import test.MapProgramsTest;

class UDPClientTest {
	@Test
	void mainGetsItsOwnRequestBack() {
		assertEquals("1 1 2", MapProgramsTest.output(() -> UDPClient.main(new String[0])).trim());
	}
}
