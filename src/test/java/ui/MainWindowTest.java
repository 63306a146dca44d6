/*
 * Tests the main window against a running AgvStandIn. Each test types into labelled fields and
 * clicks buttons on the event thread, then checks what the agv object recorded and what the window
 * printed. The agv is read under its own lock because AgvStandIn.handle is synchronized on that
 * object and runs on the server thread, so its maps are never read while they change.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.GridMap;
import data.TestMaps;
import test.MapProgramsTest;

/** The jobs that only the main window has: map slots, mapping into a slot, routes and caps. */
class MainWindowTest extends AgvWindowTest {
	@BeforeEach
	void openAndConnect() throws Exception {
		frame = Ui.open("newif1201");
		connect();
	}

	/**
	 * Returns the text that MapProgramsTest.output captures while the click runs, so tests can
	 * search what the window reported.
	 */
	String click(String button) {
		return MapProgramsTest.output(() -> Ui.click(Ui.button(frame, button)));
	}

	@Test
	void mapping2StoresTheMapInTheNamedSlot() {
		Ui.type(Ui.field(frame, "map id"), "3");
		Ui.type(Ui.field(frame, "name"), "lab");
		click("建图2");
		// The first 0x28 request must carry slot 3 in arg1 and the name as its data. AgvStandIn
		// keeps both until mapping stops, and then stores the current map in that slot.
		assertEquals(3, sent(0x28).get(0).arg1);
		assertEquals("lab", sent(0x28).get(0).text());
		Ui.waitFor(() -> state() == 2, "Mapping");
		click("停止建图");
		synchronized (agv) {
			assertEquals("lab", agv.slot_names.get(3));
			assertArrayEquals(agv.map, agv.slot_maps.get(3));
		}
		// The slot list reply has one "id name" line for each slot, here "3 lab", and the window
		// prints it after "Read map list ".
		assertTrue(click("查询地图").contains("Read map list 3 lab\n"));
	}

	@Test
	void mapSlotsTakeGiveAndLocate() throws Exception {
		GridMap map = TestMaps.grid(12, 8, 0, 0, 100);
		byte[] file = map.toByteArray();
		TestMaps.write("地图一", file);
		Ui.type(Ui.field(frame, "map id"), "2");
		Ui.type(Ui.field(frame, "name"), "地图一");
		click("下发地图");
		synchronized (agv) {
			assertEquals("地图一", agv.slot_names.get(2));
			assertArrayEquals(file, agv.slot_maps.get(2));
		}
		// Deleting any earlier copy means the read below can only see what 获取地图 wrote.
		new File("new_地图一").delete();
		click("获取地图");
		assertArrayEquals(file, TestMaps.read("new_地图一"));
		click("默认地图");
		click("定位2");
		Ui.waitFor(() -> state() == 3, "Locating");
		// Width 12 matches the grid sent to slot 2, so the drawn map is that slot's map.
		Ui.waitFor(() -> ((GridMap) Ui.get(frame, "map_data")).width == 12, "the slot's map to be drawn");

		click("删除地图");
		synchronized (agv) {
			assertFalse(agv.slot_maps.containsKey(2));
		}
		assertTrue(click("获取地图").contains("no map in slot2"));
	}

	@Test
	void routesAndCapsAreKeptOnTheAgv() {
		Ui.type(Ui.field(frame, "route"), "1");
		Ui.type(Ui.field(frame, "cap"), "2");
		Ui.type(Ui.field(frame, "x"), "1.5");
		Ui.type(Ui.field(frame, "y"), "-2");
		Ui.type(Ui.field(frame, "theta"), "0.3");
		click("更新路径");
		click("更新cap");
		Ui.type(Ui.field(frame, "cap"), "3");
		click("捕捉cap");
		Map<Integer, String> caps;
		synchronized (agv) {
			assertEquals("route_test1", agv.route_names.get(1));
			// The copy is made under the lock so the asserts below run without holding it.
			caps = Map.copyOf(agv.route_caps.get(1));
		}
		assertEquals("{\"x\":1.5,\"y\":-2,\"theta\":0.3,\"action\":1}", caps.get(2));
		assertTrue(caps.get(3).startsWith("{\"x\":"));
		// A route line is "id name caps", and the TreeMap of caps prints as {2=...}.
		assertTrue(click("查询路径").contains("Read route list 1 route_test1 {2="));
		click("删除cap");
		synchronized (agv) {
			assertFalse(agv.route_caps.get(1).containsKey(3));
		}
		click("执行路径2");
		Ui.waitFor(() -> state() == 4, "Navigating");
		click("删除路径");
		synchronized (agv) {
			// Deleting the route leaves executing_route as it was.
			assertEquals(1, agv.executing_route);
			assertTrue(agv.route_names.isEmpty());
		}
	}
}
