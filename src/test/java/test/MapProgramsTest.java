/*
 * Runs the map programs on map files written here and checks what they print and the files they
 * leave, along with line joining and RRT paths on small walled grids. output captures standard
 * output around any program, and printedPath turns the printed points back into a path that
 * assertPathAroundWall checks step by step with isReachable.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import data.GridMap;
import data.GridMap.Point;
import data.TestMaps;

/** The map file programs, run on files made here in the working directory. */
public class MapProgramsTest {
	/**
	 * System.out is restored in finally so that a failing program does not leave later tests
	 * printing into this buffer.
	 */
	public static String output(Runnable program) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** 8 m by 6 m from (-1.5,-3), with a wall at x 2.0..2.1 from the bottom up to y 1.5. */
	static GridMap walled() {
		// Column 35 is at x -1.5 + 3.5 = 2.0, and rows 0 to 44 reach up to y -3 + 4.5 = 1.5.
		GridMap map = TestMaps.grid(80, 60, -1.5, -3, 0);
		TestMaps.set(map, 35, 0, 35, 44, 100);
		return map;
	}

	@Test
	void compressTestWritesTheRawMapCompressed() throws Exception {
		GridMap map = TestMaps.sample();
		TestMaps.write("D:\\carto-srcs\\ui\\_map04091040", map.toRawByteArray());
		String out = output(() -> CompressTest.main(new String[0]));
		assertTrue(out.startsWith("Read " + map.toRawByteArray().length + " bytes"), out);
		GridMap back = GridMap.from_bytes(TestMaps.read("D:\\carto-srcs\\ui\\_map_compressed"));
		assertArrayEquals(map.data_2, back.data_2);
		assertEquals(map.origin_x, back.origin_x);
	}

	@Test
	void gridMapTestGrowsObstacles() throws Exception {
		GridMap map = TestMaps.sample();
		TestMaps.write("D:\\carto-srcs\\ui\\_map_compressed_40", map.toByteArray());
		String out = output(() -> GridMapTest.main(new String[0]));
		assertTrue(out.contains("\n60\n40\n-3.0\n-2.0\n0.1\n"), out);
		assertTrue(out.contains("Max data value : 100"), out);
		GridMap grown = GridMap.from_bytes(TestMaps.read("D:\\carto-srcs\\ui\\_map_compressed_40_0.2"));
		// Cells 39 and 41 flank wall column 40 and grow to 90, while cell 38 stays free; get
		// returns a fraction, hence the tolerance after scaling by 100.
		assertEquals(90, grown.get(0.95, 0) * 100, 1e-9, "next to the wall");
		assertEquals(90, grown.get(1.15, 0) * 100, 1e-9, "next to the wall");
		assertEquals(0, grown.get(0.85, 0), "two cells off");
		assertEquals(90, grown.get(0, 1.85) * 100, 1e-9, "next to unknown cells");
	}

	@Test
	void connectJoinsNearbyLineEnds() {
		GridMap map = TestMaps.grid(20, 10, 0, 0, 0);
		TestMaps.set(map, 2, 5, 6, 5, 100);
		TestMaps.set(map, 9, 5, 14, 5, 100);
		output(() -> GridMapTest.connect(map, 0.35));
		// The segment ends at x 6 and x 9 leave a 3-cell gap of 0.3 m, under the 0.35 limit, so
		// cells 7 and 8 become 99 and cell 1 stays 0.
		for (int x = 7; x <= 8; x++)
			assertEquals(99, map.data_2[5 * 20 + x], "gap cell " + x);
		assertEquals(0, map.data_2[5 * 20 + 1]);
	}

	static List<Point> printedPath(String out) {
		List<Point> path = new ArrayList<>();
		Matcher m = Pattern.compile("(?m)^\\((-?[\\d.]+), (-?[\\d.]+)\\)$").matcher(out);
		while (m.find())
			path.add(new Point(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
		return path;
	}

	static void assertPathAroundWall(GridMap map, List<Point> path) {
		assertEquals(0, path.get(0).distance_squr(new Point(0, 0)), 1e-6, "starts at the start");
		assertEquals(0, path.get(path.size() - 1).distance_squr(new Point(4, 0)), 1e-6, "ends at the target");
		// The straight line from (0,0) to (4,0) crosses the wall at x 2.0, so a path needs at
		// least one point in between.
		assertTrue(path.size() > 2);
		for (int i = 1; i < path.size(); i++)
			assertTrue(map.isReachable(path.get(i - 1), path.get(i)), "step " + i);
	}

	@Test
	void rrtPrintsAPathRoundTheWall() throws Exception {
		GridMap map = walled();
		TestMaps.write("D:\\carto-srcs\\ui\\_map_compressed_40", map.toByteArray());
		// main runs five times so that several searches are checked; the list carries RRT's result
		// out of the Runnable.
		for (int run = 0; run < 5; run++)
			assertPathAroundWall(map, printedPath(output(() -> RRT.main(new String[0]))));
		List<LinkedList<Point>> single = new ArrayList<>();
		output(() -> single.add(RRT.RRT(map, new Point(0, 0), new Point(4, 0))));
		assertPathAroundWall(map, single.get(0));
	}

	@Test
	void rrtGivesUpOnBlockedEndsAndGoesStraightWhenFree() throws Exception {
		GridMap map = walled();
		// (1.95,0) lies in column 34 beside the wall, and x 7 is column 85 on an 80-column grid; y
		// 2 is row 50, above the wall's top row 44, so the straight two-point path is taken.
		assertNull(RRT.RRTConnect(map, new Point(1.95, 0), new Point(4, 0)), "start by the wall");
		assertNull(RRT.RRT(map, new Point(0, 0), new Point(7, 0)), "target off the map");
		LinkedList<Point> path = RRT.RRTConnect(map, new Point(0, 2), new Point(4, 2));
		assertEquals(2, path.size());
		// A grid that is all 100 leaves no free cell, so main must end by printing Unreachable.
		TestMaps.write("D:\\carto-srcs\\ui\\_map_compressed_40", TestMaps.grid(10, 10, 0, 0, 100).toByteArray());
		assertTrue(output(() -> RRT.main(new String[0])).endsWith("Unreachable\n"));
	}
}
