package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import agv.AgvStandIn;
import data.GridMap;
import data.TestMaps;

/** The jobs that the main window and the older control window share, in each of them. */
class ControlWindowsTest extends AgvWindowTest {
	/**
	 * The pixel colour counted in drawn images to measure how much is painted as wall.
	 */
	static final int WALL_GRAY = 0x0D0D0D;

	/** The button that key drives. */
	JButton keyButton(int key) {
		// The button is found by its key binding rather than its label, so clicking it runs the
		// same action as the key.
		KeyStroke stroke = KeyStroke.getKeyStroke(key, 0);
		return Ui.find(frame, JButton.class, b -> b.getActionForKeyStroke(stroke) != null, "button for key " + key);
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void connectPollsStateAndFetchesTheMap(String window) throws Exception {
		frame = Ui.open(window);
		// 80a is not a port number, so connecting must stop at the format message.
		Ui.type(Ui.field(frame, "Port"), "80a");
		assertEquals("数据格式错误", Ui.clickForMessage(Ui.button(frame, "连接")));
		synchronized (agv) {
			agv.x = 1.5;
		}
		connect();
		assertEquals(1, sent(0x03).size());
		assertEquals(60, ((GridMap) Ui.get(frame, "map_data")).width);
		Ui.waitFor(() -> (double) Ui.get(frame, "current_x") == 1.5, "the pose");
		assertEquals(8, ((double[]) Ui.get(frame, "particles")).length);
		int polls = sent(0x02).size();
		Ui.waitFor(() -> sent(0x02).size() >= polls + 3, "polling");

		synchronized (agv) {
			agv.map = TestMaps.grid(10, 10, 0, 0, 0).toByteArray();
		}
		Ui.click(Ui.button(frame, "更新地图"));
		assertEquals(10, ((GridMap) Ui.get(frame, "map_data")).width);

		JButton disconnect = Ui.button(frame, "断开"), reconnect = Ui.button(frame, "连接");
		// Disconnect and reconnect run in one event-thread task, so the reconnect can come before
		// the old polling thread has stopped; polling must still resume.
		Ui.onEdt(() -> {
			disconnect.doClick(0);
			reconnect.doClick(0);
		});
		int resumed = sent(0x02).size();
		Ui.waitFor(() -> sent(0x02).size() >= resumed + 3, "polling to resume");
		Ui.click(Ui.button(frame, "断开"));
		Ui.waitFor(() -> state() == 0, "Offline");
		int last = sent(0x02).size();
		// Half a second with no new 0x02 request shows that polling stopped after the disconnect.
		Thread.sleep(500);
		assertEquals(last, sent(0x02).size());
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void driveSendsSumAndDifference(String window) throws Exception {
		frame = Ui.open(window);
		Ui.click(keyButton(KeyEvent.VK_W));
		assertTrue(agv.requests.isEmpty(), "nothing sent while Offline");
		Ui.click(keyButton(KeyEvent.VK_Q));
		connect();
		Ui.click(keyButton(KeyEvent.VK_W));
		Ui.click(keyButton(KeyEvent.VK_W));
		for (int key : new int[] { KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_S, KeyEvent.VK_Q })
			Ui.key(frame, key);
		List<String> moves = new ArrayList<>();
		for (AgvStandIn.Request r : sent(0x01))
			moves.add(r.arg1 + "," + r.arg2);
		// Each W adds 100 to the first value, A adds 100 to the second and D takes it off, S takes
		// 100 from the first, and Q zeroes both: 100,0 then 200,0, 200,100, 200,0, 100,0, 0,0.
		assertEquals(List.of("100,0", "200,0", "200,100", "200,0", "100,0", "0,0"), moves);

		Ui.type(Ui.field(frame, "route"), "1");
		Ui.click(Ui.button(frame, "执行路径"));
		Ui.waitFor(() -> state() == 4, "Navigating");
		Ui.key(frame, KeyEvent.VK_W);
		// While Navigating, the W key must send nothing, leaving the six drive requests.
		assertEquals(6, sent(0x01).size(), "nothing sent while Navigating");
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void mappingStartsOnlyWhenFree(String window) throws Exception {
		frame = Ui.open(window);
		assertEquals("未连接", Ui.clickForMessage(Ui.button(frame, "开始建图")));
		connect();
		assertEquals("AGV未处在建图状态", Ui.clickForMessage(Ui.button(frame, "停止建图")));
		Ui.click(Ui.button(frame, "开始建图"));
		assertEquals(1, sent(0x12).size());
		Ui.waitFor(() -> state() == 2, "Mapping");
		// The first 0x03 fetch comes with connecting, so a second one shows the map is fetched
		// again while Mapping.
		Ui.waitFor(() -> sent(0x03).size() >= 2, "a map fetch while Mapping");
		assertEquals("请先停止建图或定位", Ui.clickForMessage(Ui.button(frame, "开始建图")));
		Ui.click(Ui.button(frame, "停止建图"));
		assertEquals(1, sent(0x15).size());
		Ui.waitFor(() -> state() == 1, "Free");
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void loadedMapIsUploadedAtTheClickedPoint(String window) throws Exception {
		GridMap map = TestMaps.grid(30, 20, -1, -1, 0);
		TestMaps.set(map, 5, 5, 9, 9, 100);
		File file = new File("upload_" + window);
		TestMaps.write(file.getPath(), map.toByteArray());
		File broken = new File("broken_" + window);
		// A 40-byte file of zeros does not read as a map, so the upload button must not appear.
		TestMaps.write(broken.getPath(), new byte[40]);
		frame = Ui.open(window);
		Ui.clickForFile(Ui.button(frame, "加载地图"), broken);
		assertEquals("读取文件失败", Ui.answerMessage());
		assertFalse(Ui.shows(frame, "上传地图"));
		Ui.clickForFile(Ui.button(frame, "加载地图"), file);
		Ui.answerMessage();
		// A map loaded while offline cannot be uploaded.
		assertEquals("未连接", Ui.clickForMessage(Ui.button(frame, "上传地图")));
		connect();
		Ui.clickForFile(Ui.button(frame, "加载地图"), file);
		assertTrue(Ui.answerMessage().startsWith("请在图上点出AGV当前的大致位置"));
		assertEquals(30, ((GridMap) Ui.get(frame, "map_data")).width);
		// Cancelling keeps the loaded 30-wide map but ends point choosing and hides both upload
		// buttons.
		Ui.click(Ui.button(frame, "取消上传"));
		assertFalse((boolean) Ui.get(frame, "choosing_point"));
		assertFalse(Ui.shows(frame, "取消上传") || Ui.shows(frame, "上传地图"));
		assertEquals(30, ((GridMap) Ui.get(frame, "map_data")).width);

		Ui.clickForFile(Ui.button(frame, "加载地图"), file);
		Ui.answerMessage();
		Ui.click(Ui.button(frame, "卸载地图"));
		assertNull(Ui.get(frame, "map_data"));
		assertFalse((boolean) Ui.get(frame, "choosing_point"));
		assertFalse(Ui.shows(frame, "取消上传") || Ui.shows(frame, "上传地图"));

		Ui.clickForFile(Ui.button(frame, "加载地图"), file);
		Ui.answerMessage();
		// The 0x11 request carries the clicked point, here (1,1), as two big-endian doubles at
		// offsets 0 and 8.
		Ui.mouse(Ui.panel(frame), MouseEvent.MOUSE_CLICKED, 216, 184);
		Ui.click(Ui.button(frame, "上传地图"));
		AgvStandIn.Request upload = sent(0x11).get(0);
		assertEquals(1.0, ByteBuffer.wrap(upload.data).getDouble(0));
		assertEquals(1.0, ByteBuffer.wrap(upload.data).getDouble(8));
		GridMap uploaded;
		synchronized (agv) {
			uploaded = GridMap.from_bytes(agv.map);
		}
		assertArrayEquals(map.data_2, uploaded.data_2);
		assertFalse((boolean) Ui.get(frame, "choosing_point"));
		Ui.waitFor(() -> state() == 3, "Locating");
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void exportWritesTheShownMapBinarized(String window) throws Exception {
		frame = Ui.open(window);
		assertEquals("无地图数据", Ui.clickForMessage(Ui.button(frame, "导出")));
		connect();
		Ui.click(Ui.checkBox(frame, "二值化"));
		File file = new File("export_" + window);
		Ui.clickForFile(Ui.button(frame, "导出"), file);
		GridMap exported = GridMap.from_bytes(TestMaps.read(file.getPath()));
		assertArrayEquals(TestMaps.sample().binarization(50).data_2, exported.data_2);
	}

	/** Zooms to the ends of the range and back to 16, reads the mouse, then pans by a drag. */
	static void zoomPointAndPan(JFrame frame, JComponent panel) {
		// Six clicks up stop at 256 and nine down stop at 1, so both ends are clamped; four clicks
		// from 1 reach 16, doubling each time.
		for (int i = 0; i < 6; i++)
			Ui.click(Ui.button(frame, "+"));
		assertEquals(256, (int) Ui.get(frame, "scaling"));
		for (int i = 0; i < 9; i++)
			Ui.click(Ui.button(frame, "-"));
		assertEquals(1, (int) Ui.get(frame, "scaling"));
		for (int i = 0; i < 4; i++)
			Ui.click(Ui.button(frame, "+"));
		// At scaling 16, pixel (216,184) reads as the world point (1,1).
		Ui.mouse(panel, MouseEvent.MOUSE_MOVED, 216, 184);
		assertEquals(1.0, (double) Ui.get(frame, "mouse_pointer_x"));
		assertEquals(1.0, (double) Ui.get(frame, "mouse_pointer_y"));
		// A drag 32 pixels right and 16 up from (100,100) leaves the centre at (-2,-1).
		Ui.mouse(panel, MouseEvent.MOUSE_PRESSED, 100, 100);
		Ui.mouse(panel, MouseEvent.MOUSE_DRAGGED, 132, 84);
		assertEquals(-2.0, (double) Ui.get(frame, "center_x"));
		assertEquals(-1.0, (double) Ui.get(frame, "center_y"));
	}

	/** Applies each typed threshold in turn: text typed, then the text and threshold it leaves. */
	static void typeThresholds(JFrame frame, JTextField threshold, JButton apply, String... typed_and_kept) {
		// typed_and_kept holds pairs: the text to type, then the text and threshold expected after
		// applying it.
		for (int i = 0; i < typed_and_kept.length; i += 2) {
			Ui.type(threshold, typed_and_kept[i]);
			Ui.click(apply);
			assertEquals(typed_and_kept[i + 1], threshold.getText());
			assertEquals(Integer.parseInt(typed_and_kept[i + 1]), (int) Ui.get(frame, "binarization"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void viewZoomsPansAndThresholds(String window) throws Exception {
		frame = Ui.open(window);
		connect();
		JComponent panel = Ui.panel(frame);
		zoomPointAndPan(frame, panel);
		Ui.mouse(panel, MouseEvent.MOUSE_DRAGGED, 100, 100);
		Ui.mouse(panel, MouseEvent.MOUSE_RELEASED, 100, 100);

		int walls = Ui.count(Ui.draw(panel), WALL_GRAY);
		assertTrue(walls > 0);
		JTextField threshold = Ui.find(frame, JTextField.class, f -> f.getText().equals("50"), "threshold");
		JButton apply = Ui.rightOf(threshold, JButton.class);
		Ui.type(threshold, "30");
		Ui.click(apply);
		// Applying 30 while 二值化 is off leaves the threshold at 50.
		assertEquals(50, (int) Ui.get(frame, "binarization"), "applied only while 二值化 is on");
		Ui.click(Ui.checkBox(frame, "二值化"));
		// At 50 the 70 cell counts as wall, so more wall-gray pixels are drawn.
		assertTrue(Ui.count(Ui.draw(panel), WALL_GRAY) > walls, "the 70 cell turns wall gray");
		// 150 is cut to 99, 0 is raised to 1, abc keeps the previous 1, and 80 stays as typed.
		typeThresholds(frame, threshold, apply, "150", "99", "0", "1", "abc", "1", "80", "80");
		// At 80 the 70 cell is no longer wall, so the count returns to its first value.
		assertEquals(walls, Ui.count(Ui.draw(panel), WALL_GRAY), "the 70 cell is under 80");

		Ui.click(Ui.find(frame, JButton.class, b -> b.getText().startsWith("隐藏墙"), "隐藏墙"));
		assertEquals(0, Ui.count(Ui.draw(panel), WALL_GRAY));
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void errorLogFromButtonAndKey(String window) throws Exception {
		frame = Ui.open(window);
		connect();
		Ui.click(Ui.button(frame, "errorlog"));
		Ui.key(frame, KeyEvent.VK_E);
		// The errorlog button and the E key each send one 0x7F request.
		assertEquals(2, sent(0x7F).size());
	}

	@ParameterizedTest
	@ValueSource(strings = { "newif1201", "MappingFrame" })
	void capturedCapsMakeARouteToExecute(String window) throws Exception {
		frame = Ui.open(window);
		connect();
		Ui.type(Ui.field(frame, "cap"), "2");
		Ui.click(Ui.button(frame, "捕捉点"));
		JTextField t = Ui.field(frame, "caps");
		for (String cap : new String[] { "1", "2", "3", "4" }) {
			Ui.type(t, cap);
			// Each cap number goes into the next field to the right, and the search stops after
			// the fourth.
			t = (cap.equals("4")) ? t : Ui.rightOf(t, JTextField.class);
		}
		Ui.type(Ui.field(frame, "route"), "5");
		Ui.click(Ui.button(frame, "下发路径"));
		Ui.click(Ui.button(frame, "执行路径"));
		synchronized (agv) {
			assertTrue(agv.caps.containsKey(2));
			assertArrayEquals(new int[] { 1, 2, 3, 4 }, agv.cap_routes.get(5));
			assertEquals(5, agv.executing_route);
		}
		Ui.waitFor(() -> state() == 4, "Navigating");
		Ui.click(Ui.button(frame, "停止执行"));
		Ui.waitFor(() -> state() == 1, "Free");
	}
}
