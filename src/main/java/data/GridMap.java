/*
 * Holds an occupancy grid (cell bytes plus size, origin and cell size in world units) and converts
 * it to and from two byte layouts. One layout is a raw header followed by the cells. The other is
 * length-prefixed, with the cells Huffman-coded under a canonical code table and optionally
 * followed by a LandmarkMap block. Lookups turn world coordinates into a cell index as row * width
 * + column, reading 255 as unknown and other values as occupancy percent. binarization and
 * isReachable read the same cell array, and the landmark map is carried over unchanged by
 * binarization and toByteArray.
 */
package data;

import huffman.BitInputStream;
import huffman.BitOutputStream;
import huffman.CanonicalCode;
import huffman.CodeTree;
import huffman.FrequencyTable;
import huffman.HuffmanCompress;
import huffman.HuffmanDecompress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GridMap {
	public static class Point
	{
		public double x;
		public double y;
		public Point(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
		public Point(Point p)
		{
			this(p.x, p.y);
		}
		
		/**
		 * Returns the squared Euclidean distance without taking the square root; (0,0) to (3,4)
		 * gives 25.
		 */
		public double distance_squr(Point p)
		{
			return (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
		}
	}
	public int width;
	public int height;
	public double origin_x;
	public double origin_y;
	public double resolution;
	/**
	 * Cells in row-major order at index y * width + x, read unsigned; 255 means unknown, and get
	 * treats other values as occupancy percent.
	 */
	public byte[] data_2;
	public LandmarkMap landmarks;
	public byte[] unreachable;
	/**
	 * The data array is stored by reference, not copied, and unreachable is sized to match it.
	 */
	public GridMap(
			int width, int height, 
			double origin_x, double origin_y, 
			double resolution, byte[] data) {
		super();

		this.width = width;
		this.height = height;
		this.origin_x = origin_x;
		this.origin_y = origin_y;
		this.resolution = resolution;
		this.data_2 = data;
		unreachable = new byte[data.length];
		for(int i = 0; i < data.length; i++) {
			unreachable[i] = 0;
		}
	}

	/**
	 * Maps each cell to three states: 255 stays 255 (written as -1), values above threshold become
	 * 100, and the rest become 0. With threshold 50, a cell of 60 becomes 100 and a cell of 50
	 * becomes 0. The copy shares this grid's landmark map.
	 */
	public GridMap binarization(int threshold) {
		byte[] result = new byte[data_2.length];
		int pixel = 0;
		for(int i = 0; i < result.length; i++)
		{	
			pixel = data_2[i] & 0xFF;
			if(pixel == 255)
				result[i] = -1;
			else if(pixel > threshold)
				result[i] = 100;
			else
				result[i] = 0;
		}
		GridMap ret = new GridMap(width, height, origin_x, origin_y, resolution, result);
		ret.landmarks = landmarks;
		return ret;
	}
	
	
	public static GridMap from_raw_bytes(byte[] b)
	{
		// Header is two 4-byte ints (width, height) and three 8-byte doubles (origin x, origin y,
		// resolution), 32 bytes in all.
		int head_size = 4 * 2 + 8 * 3;

		if (b.length < head_size)
		{
			System.out.println("Map data must be lagger than " + head_size + " bytes : " + b.length);
			return null;
		}

		int i = 0;
		int width = Data2Byte.byte2int(b, i); i += 4;
		int height = Data2Byte.byte2int(b, i); i += 4;
		double origin_x = Data2Byte.bytes2Double(b, i); i += 8;
		double origin_y = Data2Byte.bytes2Double(b, i); i += 8;
		double resolution = Data2Byte.bytes2Double(b, i); i += 8;

		if (width < 0 || height < 0) {
			System.out.println("Map width or  height is negative : " + width + "," + height);
			return null;
		}

		// The product is taken in long so a large width times height cannot wrap before the size
		// check; 100x100 needs 10000 cell bytes after the 32-byte header, and any further bytes
		// are ignored.
		long required_size = (long) width * height;
		if (required_size > b.length - head_size) {
			System.out.println("Map data incomplete : need " + (head_size + required_size) + ",get " + b.length);
			return null;
		}
		int data_size = (int) required_size;
		
		byte[] data = new byte[data_size];
		System.arraycopy(b, head_size, data, 0, data_size);

		// Sum of the cells modulo 256, used only in the printed message.
		int sum = 0;
		for (byte d : data) {
			sum += (d & 0xFF);
			sum &= 0xFF;
		}
		
		System.out.println(String.format("new map %dx%d, %f, %f, check_sum %d", width, height, origin_x, origin_y, sum));
		return new GridMap(width, height, origin_x, origin_y, resolution, data);

	}	
	/**
	 * Reads the layout written by toByteArray: a 4-byte length L covering header plus compressed
	 * cells, the 32-byte header, L - 32 bytes of Huffman data, then an optional landmark block.
	 * Returns null on any size or decoding failure.
	 */
	public static GridMap from_bytes(byte[] b)
	{
		int head_size = 4 * 2 + 8 * 3;

		if (b.length < head_size + 4)
		{
			System.out.println("Map data must be lagger than " + head_size + " bytes : " + b.length);
			return null;
		}

		int length = Data2Byte.byte2int(b, 0);
		// L must cover at least the header and must fit within the bytes after the 4-byte prefix.
		if (length < head_size || length > b.length - 4)
		{
			System.out.println("Map data length invalid : " + length + ", get " + b.length);
			return null;
		}

		int i = 4;
		int width = Data2Byte.byte2int(b, i); i += 4;
		int height = Data2Byte.byte2int(b, i); i += 4;
		double origin_x = Data2Byte.bytes2Double(b, i); i += 8;
		double origin_y = Data2Byte.bytes2Double(b, i); i += 8;
		double resolution = Data2Byte.bytes2Double(b, i); i += 8;

		if (width < 0 || height < 0) {
			System.out.println("Map width or  height is negative : " + width + "," + height);
			return null;
		}

		// Rejects grids whose cell count would overflow int before data_size is computed.
		if ((long) width * height > Integer.MAX_VALUE) {
			System.out.println("Map size too large : " + width + "," + height);
			return null;
		}

		int data_size = width * height;
		byte[] compressed= new byte[length - head_size];
		System.arraycopy(b, head_size + 4, compressed, 0, length - head_size);
		ByteArrayInputStream in = new ByteArrayInputStream(compressed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BitInputStream bitIn = new BitInputStream(in);
		try {
			// The code length table comes first in the stream; the tree rebuilt from it decodes
			// symbols up to the end marker that toByteArray writes.
			CanonicalCode canonCode = HuffmanDecompress.readCodeLengthTable(bitIn);
			CodeTree code = canonCode.toCodeTree();
			HuffmanDecompress.decompress(code, bitIn, out);
		} catch (IOException e) {
			System.out.println("Decompress map data fail");
			return null;
		}
		
		byte[] data = out.toByteArray();
		// Output shorter than width*height is rejected; longer output is kept as is.
		if (data.length < data_size) {
			System.out.println("Data incompleted");
			return null;
		}

		int sum = 0;
		for (byte d : data) {
			sum += (d & 0xFF);
			sum &= 0xFF;
		}
		
		System.out.println(String.format("new map %dx%d, %f, %f, check_sum %d", width, height, origin_x, origin_y, sum));
		GridMap ret = new GridMap(width, height, origin_x, origin_y, resolution, data);
		// Landmark data, if any, follows the compressed map
		if(b.length > 4 + length)
		{
			// The landmark block is its own 4-byte length N followed by N bytes, and the copy
			// keeps the prefix because LandmarkMap parses it again. With b.length = 4 + L + 40,
			// remaining is 40 and N may be at most 36.
			int remaining = b.length - 4 - length;
			if (remaining < 4)
			{
				System.out.println("Landmark data incomplete : " + remaining);
				return null;
			}
			int landmark_length = Data2Byte.byte2int(b, length + 4);
			if (landmark_length < 0 || landmark_length > remaining - 4)
			{
				System.out.println("Landmark data length invalid : " + landmark_length + ", remaining " + remaining);
				return null;
			}
			byte[] landmark_data = new byte[landmark_length + 4];
			System.arraycopy(b, length + 4, landmark_data, 0, landmark_data.length);
			ret.landmarks = new LandmarkMap(landmark_data);
		}
		else
		{
			ret.landmarks = null;
			
			System.out.println(b.length + " " + length);
		}
		return ret;

	}	

	/**
	 * Writes the layout read by from_raw_bytes: the 32-byte header, then width*height cells;
	 * landmarks are not written.
	 */
	public byte[] toRawByteArray()
	{
		int head_size = 4 * 2 + 8 * 3;
		int data_size = width * height;
		byte[] ret = new byte[head_size + data_size];
		
		int i = 0;
		Data2Byte.int2byte(width, ret, i); i += 4;
		Data2Byte.int2byte(height, ret, i); i += 4;
		Data2Byte.double2Bytes(origin_x, ret, i); i += 8;
		Data2Byte.double2Bytes(origin_y, ret, i); i += 8;
		Data2Byte.double2Bytes(resolution, ret, i); i += 8;
		
		System.arraycopy(data_2, 0, ret, head_size, data_size);
		
		return ret;
	}

	public byte[] toByteArray() {
		int head_size = 4 * 2 + 8 * 3;
		byte[] head = new byte[head_size];
		int i = 0;
		Data2Byte.int2byte(width, head, i); i += 4;
		Data2Byte.int2byte(height, head, i); i += 4;
		Data2Byte.double2Bytes(origin_x, head, i); i += 8;
		Data2Byte.double2Bytes(origin_y, head, i); i += 8;
		Data2Byte.double2Bytes(resolution, head, i); i += 8;
		
		
		// 257 symbols: the byte values 0..255 plus symbol 256, counted once so the code has an end
		// marker to emit after the cells.
		FrequencyTable freqs = new FrequencyTable(new int[257]);
		for (byte pixel : data_2) {
			int c = pixel & 0xFF;
			freqs.increment(c);
		}
		freqs.increment(256); 

		CodeTree code = freqs.buildCodeTree();
		// A canonical code can be stored as code lengths alone; the tree is rebuilt from it so
		// encoding matches the tree from_bytes reconstructs.
		CanonicalCode canonCode = new CanonicalCode(code, 257);
		code = canonCode.toCodeTree();
		InputStream in = new ByteArrayInputStream(data_2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BitOutputStream bitOut = new BitOutputStream(out);  
		try {
			
			HuffmanCompress.writeCodeLengthTable(bitOut, canonCode);
			HuffmanCompress.compress(code, in, bitOut);
			// Closing flushes the final partial byte of bits into out.
			bitOut.close();
		} catch (IOException e) {

			e.printStackTrace();
			// On a write error an empty array is returned instead of a partial layout.
			return new byte[0];
		}

		byte[] compressed = out.toByteArray();
		byte[] landmarkBytes = (landmarks == null)?(new byte[0]):landmarks.to_byte_array();
		byte[] ret = new byte[ head.length + compressed.length + landmarkBytes.length + 4];
	
		// Layout: length of header + compressed data, header, compressed data, landmarks
		Data2Byte.int2byte(head.length + compressed.length, ret, 0);
		System.arraycopy(head, 0, ret, 4, head.length);
		// The compressed cells start after the 4-byte prefix and the 32-byte header, at offset 36,
		// and the landmark bytes follow directly after them.
		System.arraycopy(compressed, 0, ret, head_size + 4, compressed.length);
		System.arraycopy(landmarkBytes, 0, ret, head_size + 4 + compressed.length, landmarkBytes.length);
		
		return ret;
	}
	
	/**
	 * Subtracts the origin and divides by resolution, then floors so points just below the origin
	 * give -1 rather than 0. With origin 0 and resolution 0.05, x = 1.23 gives column 24. Returns
	 * -1 outside the grid or for unknown cells, otherwise the cell value / 100, so 100 gives 1.0.
	 */
	public double get(double x, double y)
	{
		double map_x = (x - origin_x) / resolution;
		double map_y = (y - origin_y) / resolution;
		
		int pixel_x = (int)Math.floor(map_x);
		int pixel_y = (int)Math.floor(map_y);
		
		if(pixel_x < 0 || pixel_x >= width || pixel_y < 0 || pixel_y >= height)
			return -1.0;
		int p = 0xFF & data_2[pixel_y * width + pixel_x];
		if(p == 255)
		{
			return -1.0;
		}
		return p / 100.0;
	}
	
	public double get(GridMap.Point p)
	{
		return get(p.x, p.y);
	}
	
	
	/**
	 * Fails unless both ends lie in known cells of at most 50 percent. It then steps along the
	 * line in cell units, max(|dx|,|dy|) times, and fails on any unknown cell or cell above 50.
	 * With dx 10 and dy 4 that is 10 steps of (1, 0.4). The loop starts at the start cell, and the
	 * end cell is covered by the first test.
	 */
	public boolean isReachable(Point start, Point end) {
		double startValue = get(start);
		double endValue = get(end);
		if (startValue < 0 || startValue > 0.5 || endValue < 0 || endValue > 0.5)
			return false;

		double x = (start.x - origin_x) / resolution;
		double y = (start.y - origin_y) / resolution;

		double end_x = (end.x - origin_x) / resolution;
		double end_y = (end.y - origin_y) / resolution;

		double dx = end_x - x;
		double dy = end_y - y;
		double max_step = 0;
		if (Math.abs(dy) > Math.abs(dx))
			max_step = Math.abs(dy);
		else
			max_step = Math.abs(dx);

		double x_step = dx / max_step;
		double y_step = dy / max_step;

		for (int i = 0; i < max_step; i++) {
			int pixel_x = (int) x;
			int pixel_y = (int) y;
			int d = data_2[pixel_y * width + pixel_x] & 0xFF;

			if (d == 255 || d > 50) {
				return false;
			}
			x += x_step;
			y += y_step;
		}
		return true;
	}
}
