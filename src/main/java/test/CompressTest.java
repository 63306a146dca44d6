/*
 * Round-trips one stored map file: reads it whole, parses it with GridMap.from_raw_bytes, writes
 * the toByteArray form to a second file, then parses that form back with GridMap.from_bytes.
 */
package test;

import data.GridMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressTest {
	public static void main(String[] args) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream("D:\\carto-srcs\\ui\\_map04091040"));
            // available() is taken as the file length, and the whole file is read in one call.
            int len = bis.available();
            byte[] b = new byte[len];
            bis.read(b, 0, len);
            System.out.println("Read "+len+" bytes, "+check_sum(b));

            bis.close();
            GridMap map = GridMap.from_raw_bytes(b);
            byte[] b2 = map.toByteArray();
            System.out.println(b2.length);

            BufferedOutputStream bos;
            bos = new BufferedOutputStream(new FileOutputStream("D:\\carto-srcs\\ui\\_map_compressed"));
            bos.write(b2);
            bos.flush();
            bos.close();

            GridMap.from_bytes(b2);
            
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sum modulo 256 of the unsigned bytes, e.g. 0xFF and 0x02 give 0x101 & 0xFF = 1.
     */
    private static int check_sum(byte[] b) {
        int sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
            sum &= 0xFF;
        }
        return sum;

    }
}
