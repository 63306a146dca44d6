/*
 * Round-trips grid maps through the compressed and raw byte forms, checks that damaged arrays come
 * back as null rather than a map, and pins cell lookup, binarization and reachability on the
 * TestMaps sample. The corruption cases patch big-endian ints at fixed offsets with Data2Byte.
 */
package data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MapFileTest {
	/**
	 * Cells are compared only up to the expected length, because Arrays.copyOf pads or cuts the
	 * decoded array, so callers that need the exact length check it separately.
	 */
	static void assertSameMap(GridMap expected, GridMap actual) {
		assertNotNull(actual);
		assertEquals(expected.width, actual.width);
		assertEquals(expected.height, actual.height);
		assertEquals(expected.origin_x, actual.origin_x);
		assertEquals(expected.origin_y, actual.origin_y);
		assertEquals(expected.resolution, actual.resolution);
		assertArrayEquals(expected.data_2, Arrays.copyOf(actual.data_2, expected.data_2.length));
	}

	@Test
	void compressedMapReadsBack() {
		GridMap all = TestMaps.grid(16, 16, 0.5, -7.25, 0);
		// Filling 16x16 cells with 0 to 255 puts every byte value in the data, so each one needs a
		// code; the 0x0 grid covers an empty cell array.
		for (int i = 0; i < 256; i++)
			all.data_2[i] = (byte) i;
		GridMap[] maps = { TestMaps.grid(7, 5, -1.5, 2.25, 42), all, TestMaps.sample(), TestMaps.grid(0, 0, 0, 0, 0) };
		for (GridMap map : maps) {
			GridMap back = GridMap.from_bytes(map.toByteArray());
			assertSameMap(map, back);
			assertEquals(map.data_2.length, back.data_2.length);
			if (map.landmarks == null) {
				assertNull(back.landmarks);
			} else {
				assertEquals(map.landmarks.points, back.landmarks.points);
				assertEquals(map.landmarks.width, back.landmarks.width);
				assertEquals(map.landmarks.origin_y, back.landmarks.origin_y);
			}
		}
	}

	@Test
	void rawMapReadsBack() {
		GridMap map = TestMaps.sample();
		assertSameMap(map, GridMap.from_raw_bytes(map.toRawByteArray()));
	}

	@Test
	void brokenFilesGiveNull() {
		assertNull(GridMap.from_bytes(new byte[35]));
		byte[] b = TestMaps.grid(20, 10, 0, 0, 7).toByteArray();
		byte[] bad = b.clone();
		// The int at offset 0 counts the bytes after it, so a valid file holds b.length - 4 there
		// and b.length - 3 claims one byte too many; 31 is one short of the 32-byte head of width,
		// height and three doubles.
		Data2Byte.int2byte(b.length - 3, bad, 0);
		assertNull(GridMap.from_bytes(bad), "length past the end");
		Data2Byte.int2byte(31, bad, 0);
		assertNull(GridMap.from_bytes(bad), "length shorter than the head");
		Data2Byte.int2byte(-1, bad, 4);
		Data2Byte.int2byte(b.length - 4, bad, 0);
		assertNull(GridMap.from_bytes(bad), "negative width");
		// 38 bytes keep the head and only 2 bytes of stream, while the code-length table alone
		// takes 257 bytes.
		bad = Arrays.copyOf(b, 38);
		Data2Byte.int2byte(34, bad, 0);
		assertNull(GridMap.from_bytes(bad), "stream cut inside the code table");
		bad = b.clone();
		// Width 30 with height 10 needs 300 cells, but only the 200 of the 20x10 grid were
		// encoded.
		Data2Byte.int2byte(30, bad, 4);
		assertNull(GridMap.from_bytes(bad), "fewer cells decoded than the size needs");
		assertNull(GridMap.from_bytes(Arrays.copyOf(b, b.length + 3)), "landmark block shorter than its length");
		bad = Arrays.copyOf(b, b.length + 8);
		Data2Byte.int2byte(5, bad, b.length);
		assertNull(GridMap.from_bytes(bad), "landmark length past the end");

		assertNull(GridMap.from_raw_bytes(new byte[31]));
		byte[] raw = TestMaps.grid(20, 10, 0, 0, 7).toRawByteArray();
		assertNull(GridMap.from_raw_bytes(Arrays.copyOf(raw, raw.length - 1)), "cells missing");
		Data2Byte.int2byte(-20, raw, 0);
		assertNull(GridMap.from_raw_bytes(raw), "negative width");
	}

	@Test
	void binarizedExportKeepsUnknownCells() {
		GridMap map = TestMaps.sample();
		GridMap back = GridMap.from_bytes(map.binarization(50).toByteArray());
		for (int i = 0; i < map.data_2.length; i++) {
			int cell = map.data_2[i] & 0xFF;
			// At 50, the 255 row stays unknown, the 70 and 100 cells become 100, and the 0 and 30
			// cells become 0.
			int expected = (cell == 255) ? 255 : (cell > 50) ? 100 : 0;
			assertEquals(expected, back.data_2[i] & 0xFF, "cell " + i);
		}
		assertEquals(map.landmarks.points, back.landmarks.points);
	}

	@Test
	void cellValuesAndReachability() {
		GridMap map = TestMaps.sample();
		// With origin (-3,-2) and 0.1 m cells, (1.05,0) falls in cell (40,20) on the wall and
		// (-0.45,0.55) in cell (25,25), the 30 cell; values read back as fractions of 100.
		assertEquals(1.0, map.get(1.05, 0));
		assertEquals(0.3, map.get(-0.45, 0.55));
		assertEquals(-1.0, map.get(0, 1.95), "unknown");
		assertEquals(-1.0, map.get(3.5, 0), "outside");
		// x -3.01 gives index -0.1, which must count as outside instead of rounding toward zero
		// into cell 0.
		assertEquals(-1.0, map.get(-3.01, 0), "just left");
		assertEquals(-1.0, map.get(0, -2.01), "just below");
		GridMap.Point free = new GridMap.Point(0, 0);
		assertTrue(map.isReachable(free, new GridMap.Point(0.6, -1.2)));
		assertTrue(map.isReachable(free, free));
		assertFalse(map.isReachable(free, new GridMap.Point(2, 0)), "through the wall");
		assertTrue(map.isReachable(new GridMap.Point(0, 1.5), new GridMap.Point(2, 1.5)), "above the wall");
		assertFalse(map.isReachable(free, new GridMap.Point(0, 1.95)), "into unknown");
		assertFalse(map.isReachable(new GridMap.Point(0.55, 0.55), free), "from a cell over 0.5");
		assertEquals(1.0, map.landmarks.get(-1.85, -0.85));
		assertEquals(0.0, map.landmarks.get(0, 0));
		assertEquals(-1.0, map.landmarks.get(-3.5, 0));
		assertEquals(-1.0, map.landmarks.get(-3.01, -0.85), "just left");
		assertEquals(-1.0, map.landmarks.get(-1.85, -2.01), "just below");
	}
}
