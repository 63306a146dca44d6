package data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Maps made for the tests, and their files in the working directory. */
public class TestMaps {
	public static GridMap grid(int width, int height, double origin_x, double origin_y, int fill) {
		byte[] cells = new byte[width * height];
		Arrays.fill(cells, (byte) fill);
		return new GridMap(width, height, origin_x, origin_y, 0.1, cells);
	}

	/** Sets the cells from (x0,y0) to (x1,y1), both included. */
	public static void set(GridMap map, int x0, int y0, int x1, int y1, int value) {
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				map.data_2[y * map.width + x] = (byte) value;
	}

	/** Gives map a landmark layer of its own size marking the given cell indices. */
	public static void landmarks(GridMap map, int... indices) {
		byte[] head = new byte[36];
		Data2Byte.int2byte(32, head, 0);
		Data2Byte.int2byte(map.width, head, 4);
		Data2Byte.int2byte(map.height, head, 8);
		Data2Byte.double2Bytes(map.origin_x, head, 12);
		Data2Byte.double2Bytes(map.origin_y, head, 20);
		Data2Byte.double2Bytes(map.resolution, head, 28);
		map.landmarks = new LandmarkMap(head);
		for (int index : indices)
			map.landmarks.points.add(index);
	}

	/**
	 * 6 m by 4 m from (-3,-2): a wall at x 1.0..1.1 from y -2 up to 1, an unknown top row, a cell
	 * of 30 at (-0.5,0.5) and one of 70 at (0.5,0.5), and landmarks on the 3x3 cells at (-2,-1).
	 */
	public static GridMap sample() {
		GridMap map = grid(60, 40, -3, -2, 0);
		set(map, 40, 0, 40, 29, 100);
		set(map, 0, 39, 59, 39, 255);
		set(map, 25, 25, 25, 25, 30);
		set(map, 35, 25, 35, 25, 70);
		landmarks(map, 610, 611, 612, 670, 671, 672, 730, 731, 732);
		return map;
	}

	public static byte[] read(String file) throws IOException {
		return Files.readAllBytes(Paths.get(file));
	}

	public static void write(String file, byte[] bytes) throws IOException {
		Files.write(Paths.get(file), bytes);
	}
}
