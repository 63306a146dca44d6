/*
 * Plain holder for one request or reply: function code, two integer arguments and payload bytes.
 */
package udp;

public class UDPDataPackage {
	public int function;
	public int arg1;
	public int arg2;
	public byte[] data;

	public UDPDataPackage() {
	}

	public UDPDataPackage(int function, int arg1, int arg2, byte[] data) {
		this.function = function;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.data = data;
	}
}
