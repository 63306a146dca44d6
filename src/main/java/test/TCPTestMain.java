/*
 * Console client for trying the TCP protocol by hand. After asking for host and port it loops
 * forever, reading a function code, two arguments and a payload size. It then sends a package with
 * sender ID 1 through TCPQuery and prints the reply or "No reply!!!".
 */
package test;

import java.util.Scanner;

import tcp.TCPDataPackage;
import tcp.TCPQuery;

public class TCPTestMain {
    
    public static void main(String[] args) {
        Scanner scan = new Scanner(System.in);
        System.out.print("Input host address:");
        String host = scan.nextLine();
        System.out.print("Input host port:");
        // Each value is read as a whole line and parsed with Integer.parseInt, so non-numeric
        // input throws and ends the program.
        int port = Integer.parseInt(scan.nextLine());
        TCPQuery net = new TCPQuery(host, port, 2333, 1);
        while (true) {
            System.out.print("Function name:");
            int func = Integer.parseInt(scan.nextLine());

            System.out.print("Arg1:");
            int arg1 = Integer.parseInt(scan.nextLine());

            System.out.print("Arg2:");
            int arg2 = Integer.parseInt(scan.nextLine());

            System.out.print("Data size:");
            int size = Integer.parseInt(scan.nextLine());
            byte[] data = new byte[size];
            // The test payload counts up and wraps: 0, 1, ..., 255, 0, ...
            for (int i=0;i<size;++i) {
                data[i] = (byte)(0xFF&i);
            }

            TCPDataPackage send = new TCPDataPackage(1, func, arg1, arg2, data);
            System.out.println("Send : "+send.toString());
            TCPDataPackage recv = net.send(send);
            if (recv == null) {
                System.out.println("No reply!!!");
            }
            else {
                System.out.println("Get reply:");
                System.out.println(recv.toString());
                System.out.println("Reply data:");
                for (int i=0; i<recv.data_2.length; ++i) {
                    // Bytes print signed, so 200 shows as -56.
                    System.out.print(recv.data_2[i]+" ");
                }
                System.out.println();
            }


        }
    }

}
