/*
 * Runs RadarDataFrame against an AgvStandIn that serves the sample map on a free loopback port. It
 * checks that the window sends only landmark requests and plots the points it gets back.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import agv.AgvStandIn;
import data.TestMaps;

class RadarDataFrameTest {
	@Test
	void plotsTheLandmarkPointsItPolls() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with agv.port().
		AgvStandIn agv = new AgvStandIn(0, TestMaps.sample().toByteArray());
		new Thread(agv).start();
		Ui.onEdt(() -> RadarDataFrame.main(new String[] { "127.0.0.1", "" + agv.port() }));
		Window frame = Arrays.stream(Window.getWindows()).filter(w -> w instanceof RadarDataFrame && w.isShowing()).findFirst().get();
		try {
			// 18 doubles are 9 x,y pairs, because the reply holds two doubles for each landmark
			// cell.
			Ui.waitFor(() -> ((double[]) Ui.get(frame, "points")).length == 18, "the landmark points");
			double[] points = Ui.get(frame, "points");
			for (int i = 0; i < points.length; i += 2) {
				assertTrue(Math.abs(points[i] + 1.85) < 0.11, "x " + points[i]);
				assertTrue(Math.abs(points[i + 1] + 0.85) < 0.11, "y " + points[i + 1]);
			}
			// (-1.85,-0.85) at 32 px a metre from the centre (200,200).
			assertEquals(0, Ui.draw(Ui.panel(frame)).getRGB(140, 227) & 0xFFFFFF);
			assertTrue(agv.requests.stream().allMatch(r -> r.function == 0x7E));
		} finally {
			// Closing the server socket ends the agv's accept loop.
			agv.close();
			Ui.onEdt(frame::dispose);
		}
	}
}
