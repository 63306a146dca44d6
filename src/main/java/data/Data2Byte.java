package data;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes, the same order as the packet head: the
 * highest byte first. A double is its IEEE-754 bits in that order.
 */
public class Data2Byte {
	public static void int2byte(int value, byte[] array, int offset) {
		ByteBuffer.wrap(array).putInt(offset, value);
	}

	public static int byte2int(byte[] array, int offset) {
		return ByteBuffer.wrap(array).getInt(offset);
	}

	public static void double2Bytes(double value, byte[] array, int offset) {
		ByteBuffer.wrap(array).putDouble(offset, value);
	}

	public static double bytes2Double(byte[] array, int offset) {
		return ByteBuffer.wrap(array).getDouble(offset);
	}
}
