/*
 * Plans a path between two points on a GridMap with rapidly exploring random trees. Both planners
 * first build an inflated copy with navigateMap. They reject a start or target whose cell value
 * from get lies outside 0..0.5, and return the two end points directly when isReachable joins
 * them. Trees are LinkedLists of TreeNode in insertion order, so getLast is the newest node and
 * parent links lead back to the root; paths are rebuilt by walking those links.
 */
package test;

import data.GridMap;
import data.GridMap.Point;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

public class RRT {

    /**
     * Plans from (0,0) to (4,0) in map coordinates and prints each point, or Unreachable when
     * either end is blocked.
     */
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
            Point start = new Point(0, 0);
            Point end = new Point(4, 0);
            LinkedList<Point> path = RRTConnect(map, start, end);
            if (path != null) {
                for (Point p : path) {
                    System.out.println(String.format("(%.3f, %.3f)", p.x, p.y));
                }
            }
            else {
                System.out.println("Unreachable");
            }
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Tree vertex; parent is null at the root, and son lists the children added by extendRRTTree.
     */
    private static class TreeNode {
        Point point;
        TreeNode parent;
        LinkedList<TreeNode> son;

        public TreeNode(Point point, TreeNode parent) {
            this.point = point;
            this.parent = parent;
            this.son = new LinkedList<>();
        }
    }

    /**
     * Extends the tree by one step from its node nearest to q_rand towards q_rand.
     * @param map
     * @param tree
     * @param step
     * @param q_rand
     * @return new node point, else null
     */
    private static Point extendRRTTree(GridMap map, LinkedList<TreeNode> tree, double step, Point q_rand) {
        // Finds the nearest node by a linear scan of the whole tree, comparing squared distances;
        // the list must not be empty.
        TreeNode nearest = tree.getFirst();
        double min_dist_squr = nearest.point.distance_squr(q_rand);
        for (TreeNode n : tree) {
            double d = n.point.distance_squr(q_rand);
            if (d < min_dist_squr) {
                min_dist_squr = d;
                nearest = n;
            }
        }
        Point q_near = nearest.point;
        double dist = Math.sqrt(q_near.distance_squr(q_rand));
        // k scales the offset to exactly step in length, e.g. q_near (0,0), q_rand (2,0) and step
        // 0.5 give k 0.25 and q_new (0.5,0). With q_rand at (0.2,0), k is 2.5 and q_new still
        // lands at (0.5,0), past q_rand.
        double k = step / dist;
        Point q_new = new Point(
            q_near.x+k*(q_rand.x-q_near.x),
            q_near.y+k*(q_rand.y-q_near.y)
        );

        // The node is added only when the straight segment is reachable, and it goes to the end of
        // the tree list, where callers read it back with getLast.
        if (map.isReachable(q_near, q_new)) {
            TreeNode new_node = new TreeNode(q_new, nearest);
            tree.addLast(new_node);
            nearest.son.addLast(new_node);
            return q_new;
        }
        else
            return null;
    }


    /**
     * Samples points uniformly over the map area, from the origin to origin plus size times
     * resolution on each axis. It retries until one extension succeeds, so the point it returns is
     * never null.
     */
    private static Point extendRRTTree(GridMap map, LinkedList<TreeNode> tree, double step) {
        Random random = new Random();
        final double x_range = map.width * map.resolution;
        final double y_range = map.height * map.resolution;
        Point q_new;

        do {
            Point q_rand = new Point(
                random.nextDouble() * x_range + map.origin_x,
                random.nextDouble() * y_range + map.origin_y
            );

            q_new = extendRRTTree(map, tree, step, q_rand);
        }
        while (q_new == null);

        return q_new;
    }

    /**
     * Bidirectional RRT search on the obstacle-inflated map.
     * @param map
     * @param start
     * @param target
     * @return path points from start to target, or null if start or target is blocked
     */
    public static LinkedList<Point> RRTConnect(GridMap map, Point start, Point target) {
        
        // Obstacles are grown by 0.25 map units, so paths keep that clearance in the original map.
        GridMap nmap = navigateMap(map, 0.25);

        if (nmap.get(start) < 0 || nmap.get(start) > 0.5) {
            return null;
        }
        if (nmap.get(target) < 0 || nmap.get(target) > 0.5) {
            return null;
        }

        LinkedList<Point> ret = new LinkedList<>();
        if (nmap.isReachable(start, target)) {
            ret.addLast(start);
            ret.addLast(target);
            return ret;
        }

        LinkedList<TreeNode> tree1 = new LinkedList<>();
        LinkedList<TreeNode> tree2 = new LinkedList<>();

        tree1.addFirst(new TreeNode(start, null));
        tree2.addFirst(new TreeNode(target, null));

        int count = 0;
        while (true) {
            LinkedList<TreeNode> main,sub;
            // Each turn grows the smaller tree, which keeps the two sizes balanced.
            if (tree1.size() <= tree2.size()) {
                main = tree1;
                sub = tree2;
            }
            else {
                main = tree2;
                sub = tree1;
            }

            final Point q_new = extendRRTTree(nmap, main, 0.5);
            // The other tree steps toward q_new; a null result, when that step is blocked, only
            // drops this log entry.
            final Point q_new_sub = extendRRTTree(nmap, sub, 0.5, q_new);
            System.out.print(String.format("Turn %d: (%.3f, %.3f)", count++, q_new.x, q_new.y));
            if (q_new_sub != null) {
                System.out.print(String.format(" (%.3f, %.3f)", q_new_sub.x, q_new_sub.y));
            }
            System.out.println();

            // Any sub node that q_new reaches in a straight line closes the path, including the
            // node just added to sub.
            for (TreeNode n : sub) {
                if (nmap.isReachable(q_new, n.point)) {

                    // main's last node holds q_new, so walking its parents and prepending gives
                    // main's root through q_new; walking n's parents and appending then continues
                    // to sub's root.
                    TreeNode now = main.getLast();
                    while (now != null) {
                        ret.addFirst(now.point);
                        now = now.parent;
                    }

                    now = n;
                    while (now != null) {
                        ret.addLast(now.point);
                        now = now.parent;
                    }
                    // The path runs from main's root to sub's root; turn it round when main is
                    // the target's tree.
                    if (main == tree2) {
                        Collections.reverse(ret);
                    }

                    return ret;
                }
            }
        }
    }

    /**
     * Single-tree RRT search on the obstacle-inflated map.
     * @param map
     * @param start
     * @param target
     * @return path points from start to target, or null if start or target is blocked
     */
    public static LinkedList<Point> RRT(GridMap map, Point start, Point target) {
        
        GridMap nmap = navigateMap(map, 0.25);

        if (nmap.get(start) < 0 || nmap.get(start) > 0.5) {
            return null;
        }
        if (nmap.get(target) < 0 || nmap.get(target) > 0.5) {
            return null;
        }

        LinkedList<Point> ret = new LinkedList<>();
        if (nmap.isReachable(start, target)) {
            ret.addLast(start);
            ret.addLast(target);
            return ret;
        }

        LinkedList<TreeNode> tree1 = new LinkedList<>();
        LinkedList<TreeNode> tree2 = new LinkedList<>();

        tree1.addFirst(new TreeNode(start, null));
        tree2.addFirst(new TreeNode(target, null));

        int count = 0;

        while (true) {
            // Grows only the start tree and stops when the newest point sees the target directly.
            Point q_new = extendRRTTree(nmap, tree1, 0.5);
            System.out.println(String.format("Trun %d: add point (%.3f, %.3f)", count++, q_new.x, q_new.y));
            if (nmap.isReachable(q_new, target)) {
                // The target goes in first, then the branch from the newest node back to the start
                // is prepended, giving start, ..., q_new, target.
                ret.addFirst(target);
                TreeNode now = tree1.getLast();
                while (now != null) {
                    ret.addFirst(now.point);
                    now = now.parent;
                }
                return ret;
            }
        }
    }

    /**
     * Same inflation as GridMapTest.inflate, but it writes a clone and returns it as a new GridMap
     * without writing the input's cells; GridMap.Point offsets hold doubles, hence the int casts.
     */
    private static GridMap navigateMap(GridMap map, double dist) {
        int w = map.width;
        int h = map.height;
        byte[] d = map.data_2;

        double dist_grid = dist / map.resolution;
        dist_grid *= dist_grid;

        // Cell offsets within dist around an occupied cell
        ArrayList<Point> list = new ArrayList<>();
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
                        int x = i+(int)p.x;
                        int y = j+(int)p.y;
                        if (x>=0&&x<w&&y>=0&&y<h) {
                            d2[x+y*w] = 90;
                        }
                    }
                }
            }
        }

        return new GridMap(w, h, map.origin_x, map.origin_y, map.resolution, d2);
    }
    
}
