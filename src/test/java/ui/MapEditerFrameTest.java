/*
 * Tests the map editor window alone, with no agv. A sample map is written to a file and loaded
 * through the file dialog. The tests then count coloured pixels in the panel's painted image, save
 * a binarized copy, and drive zoom, pan and threshold input. Each test opens a fresh window and
 * disposes of it on the event thread afterwards.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.GridMap;
import data.TestMaps;

class MapEditerFrameTest {
	JFrame frame;
	JComponent panel;

	@BeforeEach
	void open() throws Exception {
		frame = Ui.open("MapEditerFrame");
		panel = Ui.panel(frame);
	}

	@AfterEach
	void close() {
		Ui.onEdt(frame::dispose);
	}

	/**
	 * The file is written before the click, so the chooser's answer names an existing map.
	 */
	void load() throws Exception {
		TestMaps.write("editer_map", TestMaps.sample().toByteArray());
		Ui.clickForFile(Ui.button(frame, "加载地图"), new File("editer_map"));
	}

	@Test
	void drawsTheLoadedMapWithItsLayers() throws Exception {
		load();
		assertEquals(60, ((GridMap) Ui.get(frame, "map_data")).width);
		int red = Color.RED.getRGB() & 0xFFFFFF;
		// This red count, taken with every layer shown, is the baseline. Toggling the box below
		// must drop it by more than 9 pixels.
		int landmarks_and_axis = Ui.count(Ui.draw(panel), red);
		assertTrue(Ui.count(Ui.draw(panel), ControlWindowsTest.WALL_GRAY) > 0);
		Ui.click(Ui.checkBox(frame, "反光板"));
		assertTrue(Ui.count(Ui.draw(panel), red) < landmarks_and_axis - 9, "only the axis is red");
		Ui.click(Ui.checkBox(frame, "地图"));
		assertEquals(0, Ui.count(Ui.draw(panel), ControlWindowsTest.WALL_GRAY));
	}

	@Test
	void savesTheMapBinarizedWhenOn() throws Exception {
		// With nothing loaded, saving only shows this message and writes no file.
		assertEquals("无地图数据", Ui.clickForMessage(Ui.button(frame, "保存地图")));
		load();
		Ui.click(Ui.checkBox(frame, "二值化"));
		Ui.clickForFile(Ui.button(frame, "保存地图"), new File("editer_saved"));
		GridMap saved = GridMap.from_bytes(TestMaps.read("editer_saved"));
		assertArrayEquals(TestMaps.sample().binarization(50).data_2, saved.data_2);
		assertEquals(TestMaps.sample().landmarks.points, saved.landmarks.points);
	}

	@Test
	void viewZoomsPansAndThresholds() throws Exception {
		ControlWindowsTest.zoomPointAndPan(frame, panel);

		// The threshold field is found by its starting value 50, and its apply button is the
		// nearest button to its right.
		JTextField threshold = Ui.find(frame, JTextField.class, f -> f.getText().equals("50"), "threshold");
		JButton apply = Ui.rightOf(threshold, JButton.class);
		Ui.click(Ui.checkBox(frame, "二值化"));
		ControlWindowsTest.typeThresholds(frame, threshold, apply, "150", "99", "abc", "99", "-4", "1");
	}
}
