/*
 * Loads a map, prints its geometry and simple cell-value statistics, grows obstacles with inflate
 * and saves the result to a new file. Cells live in map.data_2 in row-major order at index
 * y*width+x and are read as unsigned bytes. get marks a cell occupied when its value lies in
 * 51..254, while inflate also spreads from value 255. connect joins short gaps between line ends
 * by drawing into the same array.
 */
package test;

import data.GridMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GridMapTest {

    public static void main(String[] args) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(
                    "D:\\carto-srcs\\ui\\_map_compressed_40"
                    ));
            int len = bis.available();
            byte[] b = new byte[len];
            bis.read(b, 0, len);
            System.out.println("Read "+len+" bytes");
            bis.close();

            GridMap map = GridMap.from_bytes(b);
            System.out.println(map.width);
            System.out.println(map.height);
            System.out.println(map.origin_x);
            System.out.println(map.origin_y);
            System.out.println(map.resolution);

            int max = 0;
            int sum = 0;
            int count = 0;
            // Value 255 is folded to 0, so it adds neither to the histogram nor to the average.
            int all_count[] = new int[101];
            for (int i=0;i<100;++i) {
                all_count[i] = 0;
            }
            for (int i=0;i<map.data_2.length;++i) {
                int d = 0xFF&map.data_2[i];
                if (d == 255) {
                    d = 0;
                }
                else {
                    all_count[d]++;
                }
                if (d > max) 
                    max = d;
                // The average and the count cover only cells with a positive value.
                if (d > 0) {
                    sum += d;
                    count++;
                }
            }
            System.out.println("Max data value : "+max);
            System.out.println("Avg data value : "+(sum/count));
            System.out.println("No zero data count : "+count);
            // Cells within 0.2 map units of an obstacle are marked before the map is written out.
            inflate(map, 0.2);

            // Output
            BufferedOutputStream bout;
            bout = new BufferedOutputStream(new FileOutputStream("D:\\carto-srcs\\ui\\_map_compressed_40_0.2"));
            bout.write(map.toByteArray());
            bout.flush();
            bout.close();

            return;
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer cell coordinates or offsets.
     */
    static class Point {
        int x;
        int y;
        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Reads cell (x, y) unsigned; 255 is excluded before the threshold, so only values 51..254
     * count as occupied.
     */
    private static boolean get(int x, int y, int w, byte[] b) {
        int ret = 0xFF&b[y*w+x];
        if (ret == 255) 
            return false;
        if (ret > 50) {
           
            return true;
        }
        else {
            
            return false;
        }
        
    }

    /**
     * Finds line ends and joins every pair closer than dist by writing 99 along a straight line
     * between them. A line end is an occupied cell with at most 3 occupied cells in its 3x3 block,
     * the cell itself included. dist is squared up front and compared with the squared gap scaled
     * by map.resolution.
     */
    public static void connect(GridMap map, double dist) {
        int w = map.width;
        int h = map.height;
        byte[] d = map.data_2;

        // Occupied cells with at most 3 occupied cells in their 3x3 block (line ends)
        ArrayList<Point> list = new ArrayList<>();
        for (int i=0;i<w;++i) {
            for (int j=0;j<h;++j) {
                if (get(i, j, w, d)) {
                    int sum = 0;
                    final int int_dis = 1;
                    for (int pixel_x=i-int_dis;pixel_x<=i+int_dis;++pixel_x) {
                        for (int pixel_y=j-int_dis;pixel_y<=j+int_dis;++pixel_y) {
                            if (pixel_x>=0&&pixel_x<w&&
                                pixel_y>=0&&pixel_y<h) {
                                    if (get(pixel_x, pixel_y, w, d)) {
                                        sum++;
                                    }
                                }
                        }
                    }
                    // The centre cell always counts, so sum <= 3 means at most two occupied
                    // neighbours, as at the end of a thin line or at an isolated cell.
                    if (sum <= 3) {
                        list.add(new Point(i, j));
                    }
                }
            }
        }
        System.out.println("Point size : "+list.size());

        dist *= dist;
        int size = list.size();
        int count = 0;
        for (int i=0;i<size-1;++i) {
            for (int j=i+1;j<size;++j) {
                var p1 = list.get(i);
                var p2 = list.get(j);
                double dx = map.resolution * (p2.x - p1.x);
                double dy = map.resolution * (p2.y - p1.y);
                double di = dx*dx + dy*dy;

                // Example with resolution 0.05 and dist 0.5: dist is now 0.25, and ends 6 cells
                // apart in x give dx 0.3 and di 0.09, so they are joined.
                if (di < dist) {
                    dx /= map.resolution;
                    dy /= map.resolution;
                    double max_step;
                    // The longer axis sets the step count so each step moves at most one cell on
                    // either axis; in the example max_step is 6, x_step 1 and y_step 0.
                    if (Math.abs(dy) > Math.abs(dx)) {
                        max_step = Math.abs(dy);
                    }
                    else {
                        max_step = Math.abs(dx);
                    }
                    double x_step = dx / max_step;
                    double y_step = dy / max_step;
                    double x = p1.x;
                    double y = p1.y;
                    System.out.print(String.format("(%d,%d)-(%d,%d),%.2f,%.2f,%.1f:",
                        p1.x, p1.y, p2.x, p2.y,
                        x_step, y_step, max_step));
                    // Starting at p1 and taking max_step steps marks p1 and the cells up to but
                    // not including p2, which is already occupied.
                    for (int a=0; a<max_step; ++a) {
                        int pixel_x = (int)x;
                        int pixel_y = (int)y;
                        d[pixel_y*w+pixel_x] = 99;
                        System.out.print(String.format("(%d,%d) ", pixel_x, pixel_y));
                        
                        x += x_step;
                        y += y_step;
                    }

                    System.out.println();

                    count ++;
                }
            }
        }
        System.out.println("Connect "+count);
    }
    
    /**
     * Marks with 90 every cell within dist of a cell valued 255 or above 50. It reads the original
     * array and writes to a copy, so newly marked cells do not spread further; the copy then
     * replaces map.data_2.
     */
    public static void inflate(GridMap map, double dist) {
        int w = map.width;
        int h = map.height;
        byte[] d = map.data_2;

        // Radius in cells, squared; e.g. dist 0.2 at resolution 0.05 gives 4 cells, 16 when
        // squared.
        double dist_grid = dist / map.resolution;
        dist_grid *= dist_grid;

        // Cell offsets within dist around an occupied cell
        ArrayList<Point> list = new ArrayList<>();
        // Builds one octant of offsets with 0 <= j <= i and mirrors each into 8. The strict <
        // keeps the radius below dist_grid, so in the example (4,0) is left out but (3,2), at 13 <
        // 16, is kept. Mirroring with j = 0 or j = i repeats offsets, which only rewrites the same
        // cell. (0,0) is never added, so the obstacle cell keeps its value.
        for (int i=1;i*i<=dist_grid;++i) {
            for (int j=0;j<=i;++j) {
                if (i*i+j*j<dist_grid) {
                    list.add(new Point(i, j));
                    list.add(new Point(-i, j));
                    list.add(new Point(i, -j));
                    list.add(new Point(-i, -j));
                    list.add(new Point(j, i));
                    list.add(new Point(-j, i));
                    list.add(new Point(j, -i));
                    list.add(new Point(-j, -i));
                }
            }
        }
       

        byte[] d2 = d.clone();

        for (int i=0;i<w;++i) {
            for (int j=0;j<h;++j) {
                final int data1 = 0xFF&d[i+j*w];
                if (data1 == 255 || data1 > 50) {
                    for (Point p : list) {
                        int x = i+p.x;
                        int y = j+p.y;
                        if (x>=0&&x<w&&y>=0&&y<h) {
                            // 90 is above the 50 threshold, so get treats inflated cells as
                            // occupied.
                            d2[x+y*w] = 90;
                        }
                    }
                }
            }
        }

        map.data_2 = d2;
    }
}
