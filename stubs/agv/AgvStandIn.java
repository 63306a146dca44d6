/*
 * Stand-in for the AGV. The robot is a device this project does not have: this plain peer speaks
 * its TCP protocol on 127.0.0.1 so that the windows and the console run, and keeps in memory what
 * it is sent. It builds no map, locates nothing and drives nothing; a move only shifts the pose it
 * reports.
 *
 * Start: java stubs/agv/AgvStandIn.java PORT [MAP_FILE]
 * MAP_FILE is a map file as the windows export it. Each request prints one line: function in hex,
 * arg1, arg2 and data length.
 */
package agv;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AgvStandIn implements Runnable {
	/** One request as it arrived. */
	public static class Request {
		public final int function;
		public final int arg1;
		public final int arg2;
		public final byte[] data;

		Request(int function, int arg1, int arg2, byte[] data) {
			this.function = function;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Every request handled so far, oldest first; each is added before its reply is sent. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	/** State code as in SystemState: 1 Free, 2 Mapping, 3 Locating, 4 Navigating. */
	public int state = 1;
	public double x = 0, y = 0, theta = 0, score = 0.9;
	/** The last move: left+right and right-left. */
	public int move_sum = 0, move_diff = 0;
	/** The current map, as GridMap.toByteArray writes it, or null. */
	public byte[] map;
	public final Map<Integer, String> slot_names = new TreeMap<>();
	public final Map<Integer, byte[]> slot_maps = new TreeMap<>();
	public int default_slot = -1;
	private int mapping_slot = -1;
	private String mapping_name;
	public final Map<Integer, String> route_names = new TreeMap<>();
	public final Map<Integer, Map<Integer, String>> route_caps = new TreeMap<>();
	/** Caps set by 0x82 as x, y, theta, and routes set by 0x83 as cap numbers. */
	public final Map<Integer, double[]> caps = new TreeMap<>();
	public final Map<Integer, int[]> cap_routes = new TreeMap<>();
	public int executing_route = -1;

	private final ServerSocket server;

	public AgvStandIn(int port, byte[] map) throws IOException {
		this.map = map;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		byte[] map = (args.length > 1) ? Files.readAllBytes(Paths.get(args[1])) : null;
		AgvStandIn agv = new AgvStandIn(Integer.parseInt(args[0]), map);
		System.out.println("AGV stand-in on 127.0.0.1:" + agv.port());
		agv.run();
	}

	/** Answers one request a connection until closed. */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[24];
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head);
				byte[] data = new byte[h.getInt(16)];
				in.readFully(data);
				Request request = new Request(head[4] & 0xFF, h.getInt(8), h.getInt(12), data);
				System.out.println(String.format("0x%02X %d %d %d", request.function, request.arg1, request.arg2, data.length));
				int[] args = { request.arg1, request.arg2 };
				byte[] reply = handle(request, args);
				// Same head as a request; the check bytes are left zero, as the client reads none.
				ByteBuffer out = ByteBuffer.allocate(24 + reply.length);
				out.putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(args[0]).putInt(args[1]);
				out.putInt(reply.length).putInt(0).put(reply);
				out.put(4, (byte) request.function);
				requests.add(request);
				socket.getOutputStream().write(out.array());
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("Request failed: " + e);
			}
		}
	}

	/** Keeps what the request says and returns the reply's data; args become the reply's. */
	synchronized byte[] handle(Request r, int[] args) {
		ByteBuffer data = ByteBuffer.wrap(r.data);
		switch (r.function) {
		case 0x01:
			move_sum = r.arg1;
			move_diff = r.arg2;
			break;
		case 0x02:
			theta += move_diff / 1000.0;
			x += move_sum / 10000.0 * Math.cos(theta);
			y += move_sum / 10000.0 * Math.sin(theta);
			args[0] = state;
			ByteBuffer pose = ByteBuffer.allocate(8 * 12).putDouble(x).putDouble(y).putDouble(theta).putDouble(score);
			for (int i = 0; i < 4; i++)
				pose.putDouble(x + 0.05 * Math.cos(i * Math.PI / 2)).putDouble(y + 0.05 * Math.sin(i * Math.PI / 2));
			return pose.array();
		case 0x03:
			return (map == null) ? new byte[0] : map;
		case 0x11:
			x = data.getDouble(0);
			y = data.getDouble(8);
			map = Arrays.copyOfRange(r.data, 16, r.data.length);
			state = 3;
			break;
		case 0x12:
			state = 2;
			break;
		case 0x28:
			state = 2;
			mapping_slot = r.arg1;
			mapping_name = r.text();
			break;
		case 0x15:
			state = 1;
			if (mapping_slot >= 0) {
				slot_names.put(mapping_slot, mapping_name);
				slot_maps.put(mapping_slot, (map == null) ? new byte[0] : map);
				mapping_slot = -1;
			}
			break;
		case 0x29:
			StringBuilder slots = new StringBuilder();
			for (int id : slot_names.keySet())
				slots.append(id).append(' ').append(slot_names.get(id)).append('\n');
			return slots.toString().getBytes(StandardCharsets.UTF_8);
		case 0x2A:
			return slot_maps.getOrDefault(r.arg1, new byte[0]);
		case 0x2B:
			slot_names.put(r.arg1, new String(r.data, 0, r.arg2, StandardCharsets.UTF_8));
			slot_maps.put(r.arg1, Arrays.copyOfRange(r.data, r.arg2, r.data.length));
			break;
		case 0x2C:
			slot_names.remove(r.arg1);
			slot_maps.remove(r.arg1);
			break;
		case 0x2D:
			default_slot = r.arg1;
			break;
		case 0x2E:
			if (slot_maps.containsKey(default_slot)) {
				map = slot_maps.get(default_slot);
				state = 3;
			}
			break;
		case 0x32:
			StringBuilder routes = new StringBuilder();
			for (int id : route_names.keySet())
				routes.append(id).append(' ').append(route_names.get(id)).append(' ').append(route_caps.get(id)).append('\n');
			return routes.toString().getBytes(StandardCharsets.UTF_8);
		case 0x33:
			route_names.put(r.arg1, r.text());
			route_caps.putIfAbsent(r.arg1, new TreeMap<>());
			break;
		case 0x34:
			route_caps.computeIfAbsent(r.arg1, k -> new TreeMap<>()).put(r.arg2, r.text());
			break;
		case 0x35:
			route_names.remove(r.arg1);
			route_caps.remove(r.arg1);
			break;
		case 0x36:
			route_caps.getOrDefault(r.arg1, new TreeMap<>()).remove(r.arg2);
			break;
		case 0x37:
			route_caps.computeIfAbsent(r.arg1, k -> new TreeMap<>())
					.put(r.arg2, String.format("{\"x\":%.3f,\"y\":%.3f,\"theta\":%.3f}", x, y, theta));
			break;
		case 0x38:
		case 0x84:
			executing_route = r.arg1;
			state = 4;
			break;
		case 0x82:
			caps.put(r.arg1, new double[] { x, y, theta });
			break;
		case 0x83:
			int[] numbers = new int[r.arg2];
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = data.getInt(4 * i);
			cap_routes.put(r.arg1, numbers);
			break;
		case 0x85:
			executing_route = -1;
			state = 1;
			break;
		case 0x7E:
			return landmarks();
		default:
			break;
		}
		return new byte[0];
	}

	/**
	 * The world x,y centres of the current map's landmark cells. Their block follows the
	 * compressed map: length, width, height, origin x and y, resolution, then cell indices.
	 */
	private byte[] landmarks() {
		if (map == null || map.length < 4)
			return new byte[0];
		ByteBuffer b = ByteBuffer.wrap(map);
		int at = 4 + b.getInt(0);
		if (map.length < at + 36)
			return new byte[0];
		int width = b.getInt(at + 4);
		double origin_x = b.getDouble(at + 12), origin_y = b.getDouble(at + 20), resolution = b.getDouble(at + 28);
		int count = (b.getInt(at) - 32) / 4;
		ByteBuffer points = ByteBuffer.allocate(16 * count);
		for (int i = 0; i < count; i++) {
			int index = b.getInt(at + 36 + 4 * i);
			points.putDouble(origin_x + (index % width + 0.5) * resolution);
			points.putDouble(origin_y + (index / width + 0.5) * resolution);
		}
		return points.array();
	}
}
