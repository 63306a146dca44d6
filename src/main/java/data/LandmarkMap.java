/*
 * Holds a set of marked cells of a grid, each stored as its row-major index y * width + x,
 * together with the grid's size, origin and resolution. It is built from the length-prefixed block
 * that GridMap.from_bytes cuts out and written back in the same layout by to_byte_array. get maps
 * world coordinates to a cell and reports whether that cell is marked.
 */
package data;

import java.util.HashSet;
import java.util.Set;

public class LandmarkMap {
	public int width;
	public int height;
	public double origin_x;
	public double origin_y;
	public double resolution;
	public Set<Integer> points = new HashSet<>();
	/**
	 * Parses a 4-byte length L, the 32-byte header, then L - 32 bytes read as 4-byte cell indices,
	 * skipping a trailing group shorter than 4 bytes. On bad input it returns early with the set
	 * empty and any fields already read left as parsed.
	 */
	public LandmarkMap(byte[] b) {
		int head_size = 4 * 2 + 8 * 3;

		if (b.length < head_size + 4)
		{
			System.out.println("Map data must be lagger than " + head_size + " bytes : " + b.length);
			return ;
		}

		int length = Data2Byte.byte2int(b, 0);
		if (length < head_size || length > b.length - 4)
		{
			System.out.println("Landmark data length invalid : " + length + ", get " + b.length);
			return ;
		}

		int i = 4;
		width = Data2Byte.byte2int(b, i); i += 4;
		height = Data2Byte.byte2int(b, i); i += 4;
		origin_x = Data2Byte.bytes2Double(b, i); i += 8;
		origin_y = Data2Byte.bytes2Double(b, i); i += 8;
		resolution = Data2Byte.bytes2Double(b, i); i += 8;

		if (width < 0 || height < 0) {
			System.out.println("Map width or  height is negative : " + width + "," + height);
			return ;
		}

		byte[] data= new byte[length - head_size];
		System.arraycopy(b, head_size + 4, data, 0, length - head_size);
		
		
		for(i = 0; i + 4 <= data.length; i += 4) {
			points.add(Data2Byte.byte2int(data, i));
		}
		System.out.println(String.format("landmark map %dx%d, %f, %f, %d points", width, height, origin_x, origin_y, points.size()));
	}

	/**
	 * Uses the same cell mapping as GridMap.get, returning 1 for a marked cell, 0 for an unmarked
	 * one and -1 outside the grid.
	 */
	public double get(double x, double y) {
		double map_x = (x - origin_x) / resolution;
		double map_y = (y - origin_y) / resolution;

		int pixel_x = (int) Math.floor(map_x);
		int pixel_y = (int) Math.floor(map_y);

		if (pixel_x < 0 || pixel_x >= width || pixel_y < 0 || pixel_y >= height)
			return -1.0;

		int index = pixel_y * width + pixel_x;
		if (points.contains(index))
			return 1.0;

		return 0.0;
	}

	public byte[] to_byte_array() {
		int head_size = 4 * 2 + 8 * 3;
		// Each point takes 4 bytes, so 10 points give a length of 72 and a 76-byte array once the
		// prefix is added; a set holds no duplicate indices.
		int length = head_size + points.size() * 32/8;
		byte[] ret = new byte[length + 4];
		int i = 0;
		Data2Byte.int2byte(length, ret, i); i += 4;
		Data2Byte.int2byte(width, ret, i); i += 4;
		Data2Byte.int2byte(height, ret, i); i += 4;
		Data2Byte.double2Bytes(origin_x, ret, i); i += 8;
		Data2Byte.double2Bytes(origin_y, ret, i); i += 8;
		Data2Byte.double2Bytes(resolution, ret, i); i += 8;
		for(Integer index : points) {
			Data2Byte.int2byte(index, ret, i); i+=4;
		}
		return ret;
	}
}
