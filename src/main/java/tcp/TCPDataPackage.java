/*
 * Models one request or reply of a binary TCP protocol: a sender ID, a one-byte function code, two
 * int arguments and a byte payload. to_byte_data turns an outgoing package into a 24-byte head
 * followed by the payload. from_head turns a received head into a package whose zeroed payload
 * buffer the caller then fills from the stream. The sender ID is never written in clear; it only
 * feeds the check hash, so a receiver has to supply it.
 */
package tcp;

import data.Data2Byte;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class TCPDataPackage {
    public static final int FUNCTION_STOP   = 0x00;
    public static final int FUNCTION_MOVE   = 0x01;

    public static final int FUNCTION_GET_STATE  = 0x02;
    public static final int FUNCTION_GET_MAP    = 0x03;
    
    public static final int FUNCTION_UPLOAD_MAP     = 0x11;
    public static final int FUNCTION_MAPPING_START  = 0x12;
    public static final int FUNCTION_MAPPING_END    = 0x15;

    public static final int FUNCTION_UPDATE_CAP     = 0x82;
    public static final int FUNCTION_UPDATE_ROUTE   = 0x83;
    public static final int FUNCTION_EXE_ROUTE      = 0x84;
	public static final int FUNCTION_STOP_ROUTE 	= 0x85;

    public static final int FUNCTION_ERROR_LOG      = 0x7F;

    public static final int FUNCTION_MAPPING_START2 = 0x28;
    public static final int FUNCTION_MAP_QUERY = 0x29;
    public static final int FUNCTION_MAP_GET = 0x2A;
    public static final int FUNCTION_MAP_UPDATE = 0x2B;
    public static final int FUNCTION_MAP_DELETE = 0x2C;
    public static final int FUNCTION_MAP_DEFAULT = 0x2D;
    public static final int FUNCTION_LOCATING_START2 = 0x2E;
    public static final int FUNCTION_ROUTE_QUERY = 0x32;
    public static final int FUNCTION_ROUTE_UPDATE = 0x33;
    public static final int FUNCTION_CAP_UPDATE = 0x34;
    public static final int FUNCTION_ROUTE_DELETE = 0x35;
    public static final int FUNCTION_CAP_DELETE = 0x36;
    public static final int FUNCTION_CAP_CAPTURE = 0x37;
    public static final int FUNCTION_EXE_ROUTE2 = 0x38;

    /**
     * Largest data_2 size taken from a received head, so a bad head cannot ask for a 2 GB buffer.
     */
    public static final int MAX_DATA_SIZE = 64 * 1024 * 1024;

    /**
     * Sender's ID
     */
    public int ID;
    /**
     * Function code, one of the FUNCTION_ constants; only its low 8 bits go on the wire, and
     * from_head reads them back unsigned, so 0x82 comes back as 130.
     */
    public int function;
    public int arg1;
    public int arg2;
    /**
     * In instance of TCPDataPackage, data_2 must be not null, length >= 0;
     */
    public byte[] data_2;

    public TCPDataPackage(int ID, int function,  int arg1,  int arg2, byte[] data) {
        this.ID = ID;
        this.function = function;
        this.arg1 = arg1;
        this.arg2 = arg2;
        // The array is stored by reference, not copied; null becomes an empty array so later code
        // can read data_2.length without a null test.
        this.data_2 = data;
        if (this.data_2 == null) {
            this.data_2 = new byte[0];
        }
    }

    @Override
    public String toString() {
        // Logs only the payload length, not its bytes, e.g. "1,3,0,0,16".
        return ID +","+
        function +","+
        arg1 +","+
        arg2 +","+
        data_2.length;
    }

    /**
     *  Package head (24 bytes):
     *      - time stamp (4 bytes)
     *      - function code (1 byte), overwriting the first byte of random (4 bytes)
     *      - arg1         (4 bytes)
     *      - arg2         (4 bytes)
     *      - data_2 size     (4 bytes)
     *      - check (4 bytes): first 4 bytes of SHA-256 over the head holding the identification
     *  followed by data_2.
     */
    public byte[] to_byte_data() {
        // Seconds since the epoch, masked to 31 bits so the stamp stays non-negative.
        int timestamp = (int)(System.currentTimeMillis() / 1000 & 0x7FFFFFFF);
        Random rand = new Random();
        int random = rand.nextInt();
        byte[] head = new byte[24];
        /*
         *  timestamp
         */
        Data2Byte.int2byte(timestamp, head, 0);
        /*
         * random
         */
        Data2Byte.int2byte(random, head, 4);
        /*
         * function
         */
        head[4] = (byte) function;
        /*
         * arg1
         */
        Data2Byte.int2byte(arg1, head, 8);
        /*
         * arg2
         */
        Data2Byte.int2byte(arg2, head, 12);
        /*
         * data_2 size
         */
        Data2Byte.int2byte(this.data_2.length, head, 16);
        /*
         * identification
         */
        Data2Byte.int2byte(this.ID, head, 20);
        // The hash covers all 24 bytes while bytes 20-23 still hold the ID, then its first 4 bytes
        // replace the ID, so the ID shows only through the check value.
        try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.reset();
			sha256.update(head);
			byte[] hashValue = sha256.digest();
			System.arraycopy(hashValue, 0, head, 20, 4);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
            // With no SHA-256 provider in the runtime the caller gets null instead of bytes.
            return null;
		}

        // Total length is the head plus the payload, e.g. a 10-byte payload gives 34 bytes.
        byte[] pack = new byte[head.length + this.data_2.length];
        System.arraycopy(head, 0, pack, 0, head.length);
        if (data_2.length > 0) {
            System.arraycopy(this.data_2, 0, pack, head.length, data_2.length);
        }
        return pack;
    }

    /**
     * Reads the function from byte 4, arg1 and arg2 from offsets 8 and 12 and the payload size
     * from offset 16; the ID comes from the caller because the head carries only a hash of it.
     * Returns null for a head shorter than 24 bytes or a size outside 0..MAX_DATA_SIZE.
     */
    public static TCPDataPackage from_head(byte[] head, int ID) {
        if (head.length < 24) {
            return null;
        }
        
        int dataLength = Data2Byte.byte2int(head, 16);
        if (dataLength < 0 || dataLength > MAX_DATA_SIZE) {
            return null;
        }

        // Masking reads the byte unsigned, so a byte 0x82 gives 130 instead of -126.
        int function = head[4] & 0xFF;

        int arg1 = Data2Byte.byte2int(head, 8);

        int arg2 = Data2Byte.byte2int(head, 12);

        // Zero-filled buffer of the announced size, left for the caller to fill from the stream.
        byte[] data_2 = new byte[dataLength];

        return new TCPDataPackage(ID, function, arg1, arg2, data_2);
    }
}
