/*
 * Sends one package per call over a fresh TCP connection and returns the reply. send writes the
 * serialized request and half-closes the output. It then reads the 24-byte reply head, turns it
 * into a package through TCPDataPackage.from_head with target_id as its ID, and reads exactly the
 * announced payload length. Every failure path returns null, and the finally block closes the
 * socket on every path.
 */
package tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPQuery {

    private String  host;
    private int     port;
    /**
     * ID stamped on reply packages, since the reply head does not carry it in clear.
     */
    private int     target_id;
    

    public TCPQuery(String host, int port, int local_port, int target_id) {
        super();
        this.host = host;
        this.port = port;
        this.target_id = target_id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTarget_id() {
        return target_id;
    }

    public TCPDataPackage send(TCPDataPackage pack) {
        Socket socket = null;
        try{
            /**
             *  Establish Socket connection.
             */
            socket = new Socket(host, port);
            /**
             *  Get OutputStream and send DataPackage's byte data.
             */
            OutputStream os = socket.getOutputStream();
            byte[] data = pack.to_byte_data();
            os.write(data);
            os.flush();
            // Half-closing sends end-of-stream to the peer while the input side stays open for the
            // reply.
            socket.shutdownOutput();

            InputStream is = socket.getInputStream();
            /**
             * 1.Get head data of a DataPackage.
             */
            byte[] head = new byte[24];
            // readNBytes blocks until 24 bytes arrive or the stream ends, so a short count means
            // the peer closed early.
            int read = is.readNBytes(head, 0, head.length);
            if (read < 24) {
            	System.out.println("Invalid package head : Function "+pack.function);
                return null;
            }
            /**
             * 2.Create DataPackage.(Call TCPDataPackage.from_head)
             */
            
            TCPDataPackage ret = TCPDataPackage.from_head(head, target_id);
            if (ret == null) {
            	System.out.println("Package check failed : Function "+pack.function);
                return null;
            }
            if (ret.data_2.length > 0) {
                int sum = 0;
                // A read may return fewer bytes than asked, so sum tracks the write offset; end of
                // stream before the payload is complete gives null.
                while (sum < ret.data_2.length ) {
                    read = is.read(ret.data_2, sum, ret.data_2.length - sum);
                    if (read < 0) {
                        return null;
                    }
                    sum  += read;
                }
            }
            socket.shutdownInput();
            // State replies are returned without being logged.
            if (ret.function != TCPDataPackage.FUNCTION_GET_STATE) {
            	System.out.println("Recieve :"+ret.toString());
            }
			return ret;
        }
        catch(IOException e) {
        	System.out.println("Failed to read package : Function "+pack.function);
			e.printStackTrace();
		}
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch(IOException e) {
                	
                }
            }
        }
        return null;
    
    }

    
}
