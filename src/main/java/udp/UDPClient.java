/*
 * Sends header-framed request datagrams to one UDP peer and blocks each caller until the matching
 * reply arrives or 3 seconds pass. send registers a fresh 24-bit request number with a held
 * semaphore in semMap, transmits, then waits on that semaphore. A thread started by the
 * constructor receives datagrams, checks their length and header hash, stores each reply in retMap
 * and releases its semaphore. stopClient closes the socket and wakes every waiting sender.
 */
package udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UDPClient {
	/**
	 * Header layout, big-endian: seconds timestamp at 0, function at 4, request number in 5..7,
	 * arg1 at 8, arg2 at 12, payload length at 16, and at 20 the first four bytes of a SHA-256 of
	 * the header taken with targetID in that slot.
	 */
	private static final int HEAD_SIZE = 24;
	/**
	 * How long send waits for the reply; a lost datagram then gives null.
	 */
	private static final int RECIEVE_TIMEOUT = 3000;

	public static void main(String[] args) {
		testFunction();
	}

	/**
	 * Sends to its own bound port, so the receive thread takes the request itself as the reply and
	 * prints "1 1 2", with the same targetID on both ends.
	 */
	public static void testFunction() {
		UDPClient toMyself = null;
		try {
			toMyself = new UDPClient("127.0.0.1", 2333, 123456, 2333);

			UDPDataPackage testData = new UDPDataPackage(1, 1, 2, new byte[0]);
			UDPDataPackage recv = toMyself.send(testData);
			System.out.println(recv.function + " " + recv.arg1 + " " + recv.arg2);
		} catch (SocketException e) {
			e.printStackTrace();
		} finally {
			if (toMyself != null)
				toMyself.stopClient();
		}
	}

	/**
	 * if receive thread is running
	 */
	public boolean isRecieveThreadRunning = true;
	private Thread recieveThread = new Thread() {
		private static final int ERROR_INCOMPLETE = 1;
		private static final int ERROR_HASHCHECK = 2;
		private static final int ERROR_OUTDATED = 3;

		private void onInvalidPacket(byte[] recvData, int errorCode) {
			System.out.print("Invalid UDP packet:");
			switch (errorCode) {
			case ERROR_INCOMPLETE:
				System.out.println("Packet incomplete!");
				break;
			case ERROR_HASHCHECK:
				System.out.println("Packet check failed!");
				System.out.println("Timestamp:" + byte2int(recvData, 0));
				System.out.println("Function: " + recvData[4]);
				recvData[4] = 0;
				System.out.println("Random:   " + byte2int(recvData, 4));
				System.out.println("Argument1:" + byte2int(recvData, 8));
				System.out.println("Argument2:" + byte2int(recvData, 12));
				System.out.println("Data size:" + byte2int(recvData, 16));
				break;
			case ERROR_OUTDATED:
				System.out.println("Packet outdated!");
				System.out.println("Timestamp:" + byte2int(recvData, 0));
				System.out.println("Function: " + recvData[4]);
				recvData[4] = 0;
				System.out.println("Random:   " + byte2int(recvData, 4));
				System.out.println("Argument1:" + byte2int(recvData, 8));
				System.out.println("Argument2:" + byte2int(recvData, 12));
				System.out.println("Data size:" + byte2int(recvData, 16));
				break;
			default:
				break;
			}
		}

		@Override
		public void run() {
			byte[] recieveBuffer = new byte[32 * 1024];
			while (isRecieveThreadRunning) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}

				DatagramPacket recvPacket = new DatagramPacket(recieveBuffer,
						recieveBuffer.length);
				try {
					// A datagram longer than the 32 KiB buffer is cut to the buffer size, then
					// fails the length check below.
					client.receive(recvPacket);
				} catch (IOException e) {
					// stopClient closes the socket, which makes receive throw and ends the thread
					// here.
					if (client.isClosed()) {
						isRecieveThreadRunning = false;
						return;
					}
					e.printStackTrace();
					continue;
				}
				// check integrity
				byte recvData[] = recvPacket.getData();
				int recvLength = recvPacket.getLength();
				if (recvLength < HEAD_SIZE) {
					onInvalidPacket(recvData, ERROR_INCOMPLETE);
					continue;
				}
				int dataLength = byte2int(recvData, 16);
				// Only exactly header plus declared payload is accepted, e.g. a declared 10 bytes
				// needs a 34-byte datagram.
				if (dataLength + HEAD_SIZE != recvLength) {
					onInvalidPacket(recvData, ERROR_INCOMPLETE);
					continue;
				}

				// check hash
				byte[] head = new byte[HEAD_SIZE];
				System.arraycopy(recvData, 0, head, 0, HEAD_SIZE);
				// The sender hashed with targetID in the hash slot, so that slot is refilled
				// before digesting; a peer using another ID fails here.
				int2byte(targetID, head, HEAD_SIZE - 4);
				try {
					MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
					sha256.reset();
					sha256.update(head);
					byte hashValue[] = sha256.digest();
					if (byte2int(hashValue, 0) != byte2int(recvData, HEAD_SIZE - 4)) {
						onInvalidPacket(recvData, ERROR_HASHCHECK);
						continue;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				System.arraycopy(recvData, 0, head, 0, HEAD_SIZE);
				// get data package
				UDPDataPackage recieve = new UDPDataPackage();
				recieve.function = head[4] & 0xFF;
				recieve.arg1 = byte2int(head, 8);
				recieve.arg2 = byte2int(head, 12);
				recieve.data = new byte[dataLength];
				if (dataLength > 0)
					System.arraycopy(recvData, HEAD_SIZE, recieve.data, 0, dataLength);
				// The request number is 24 bits, so byte 4 held 0 before the function overwrote
				// it; zeroing it again recovers the number, e.g. 01 AB CD EF gives 0x00ABCDEF.
				head[4] = 0;
				int random = byte2int(head, 4);

				synchronized (semMap) {
					// No entry means the sender already gave up or never sent this number, so the
					// reply is dropped.
					if (!semMap.containsKey(random)) {
						onInvalidPacket(recvData, ERROR_OUTDATED);
						continue;
					}
					retMap.put(random, recieve);
					semMap.get(random).release();
				}
			}
		}
	};

	private String targetAddress;
	private int targetPort;
	private int targetID;

	public UDPClient(String targetAddress, int targetPort, int targetID,
			int localPort) throws SocketException {
		this.targetAddress = targetAddress;
		this.targetPort = targetPort;
		this.targetID = targetID;
		// A negative localPort binds any free port; otherwise that exact port is bound.
		if (localPort < 0) {
			client = new DatagramSocket();
		} else {
			client = new DatagramSocket(localPort);
		}
		recieveThread.start();
	}

	public UDPClient(String targetAddress, int targetPort, int targetID)
			throws SocketException {
		this(targetAddress, targetPort, targetID, -1);
	}

	private Object sendLock = new Object();
	DatagramSocket client;
	private HashMap<Integer, Semaphore> semMap = new HashMap<Integer, Semaphore>();
	private HashMap<Integer, UDPDataPackage> retMap = new HashMap<Integer, UDPDataPackage>();

	/**
	 * Writes value big-endian, e.g. 0x12345678 becomes bytes 12 34 56 78 at offset.
	 */
	private void int2byte(int value, byte[] array, int offset) {
		array[offset] = (byte) ((value >> 24) & 0xFF);
		array[offset + 1] = (byte) ((value >> 16) & 0xFF);
		array[offset + 2] = (byte) ((value >> 8) & 0xFF);
		array[offset + 3] = (byte) (value & 0xFF);
	}

	private int byte2int(byte[] array, int offset) {
		// Each byte is masked after shifting because Java sign-extends bytes; 0xFF would otherwise
		// set every higher bit.
		int ret = array[offset + 3] & 0xFF;
		ret |= (array[offset + 2] << 8) & 0xFF00;
		ret |= (array[offset + 1] << 16) & 0xFF0000;
		ret |= (array[offset + 0] << 24) & 0xFF000000;
		return ret;
	}

	/**
	 * Returns the reply, or null on timeout, stopped client, interrupt, unknown host or I/O
	 * failure.
	 */
	public UDPDataPackage send(UDPDataPackage msg) {
		if (!isRecieveThreadRunning)
			return null;
		if (msg.data == null)
			msg.data = new byte[0];
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		SecureRandom rand = new SecureRandom();
		// Kept to 24 bits so it fits bytes 5..7 beside the function byte; redrawn below while it
		// collides with a pending send.
		int random = rand.nextInt() & 0xFFFFFF;
		// Its one permit is taken at once, so tryAcquire later blocks until the receive thread or
		// stopClient releases it.
		Semaphore sem = new Semaphore(1);
		synchronized (semMap) {
			while (semMap.containsKey(random))
				random = rand.nextInt() & 0xFFFFFF;
			semMap.put(random, sem);
			try {
				semMap.get(random).acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				semMap.remove(random);
				return null;
			}
		}
		// generate head
		byte[] head = new byte[HEAD_SIZE];
		int2byte(timestamp, head, 0);
		int2byte(random, head, 4);
		head[4] = (byte) msg.function;
		int2byte(msg.arg1, head, 8);
		int2byte(msg.arg2, head, 12);
		int2byte(msg.data.length, head, 16);
		int2byte(targetID, head, HEAD_SIZE - 4);

		// hash head
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.reset();
			sha256.update(head);
			byte hashValue[] = sha256.digest();
			// Only the first four digest bytes travel, replacing targetID, so the ID itself is
			// never sent.
			System.arraycopy(hashValue, 0, head, HEAD_SIZE - 4, 4);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		byte pack[] = new byte[head.length + msg.data.length];
		System.arraycopy(head, 0, pack, 0, head.length);
		if (msg.data.length > 0)
			System.arraycopy(msg.data, 0, pack, head.length, msg.data.length);

		try {
			DatagramPacket sendPacket = new DatagramPacket(pack, pack.length,
					InetAddress.getByName(targetAddress), targetPort);
			synchronized (sendLock) {
				client.send(sendPacket);
			}
			// Released or timed out, the outcome is read from retMap below, where no entry yields
			// null.
			sem.tryAcquire(RECIEVE_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			synchronized (semMap) {
				semMap.remove(random);
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			synchronized (semMap) {
				semMap.remove(random);
			}
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			synchronized (semMap) {
				semMap.remove(random);
			}
			return null;
		}

		UDPDataPackage ret = null;
		synchronized (semMap) {
			// Removing both entries makes a late reply for this number be dropped as outdated.
			ret = retMap.get(random);
			retMap.remove(random);
			semMap.remove(random);
		}
		return ret;
	}

	/**
	 * Only the first call acts; waiting sends wake and return null unless their reply was already
	 * stored.
	 */
	public void stopClient() {
		if (isRecieveThreadRunning) {
			isRecieveThreadRunning = false;
			try {
				client.close();
			} catch (Exception e) {
			}
			// Sends still waiting give up and return null.
			synchronized (semMap) {
				for (Semaphore sem : semMap.values())
					sem.release();
			}
		}
	}
}
