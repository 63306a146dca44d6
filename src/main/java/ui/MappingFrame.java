/*
 * A Swing window that connects to an AGV over TCP, polls its state and occupancy grid on a
 * background thread, and draws the map, particles, path and pose in a 400-pixel square panel that
 * can be panned by dragging and zoomed with two buttons. The polling thread and the Swing event
 * handlers share the pose, state, particles, map_data and view fields, and MapPanel.paint reads
 * them all on each repaint. Buttons and W/S/A/D/Q/E keys send commands through agv_send or
 * TCPQuery.send, and most senders return early while net is null. Loading a map file switches on
 * point picking: a click on the panel sets choose_x/choose_y, and the upload button then sends
 * that point together with the map.
 */
package ui;

import data.Data2Byte;
import data.GridMap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import tcp.TCPDataPackage;
import tcp.TCPQuery;

public class MappingFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by main; used as the dialog parent and as the repaint target in the panel's click
	 * handler, so it stays null if the frame is built any other way.
	 */
	public static MappingFrame instance = null;
	
	/**
	 * Integer codes that arrive as arg1 of the state reply; states_name is indexed directly by
	 * that code, and it has eight names for the six constants, so codes 6 and 7 have names but no
	 * constant here.
	 */
	public static class SystemState
	{
		public final static int offline = 0;
		public final static int free = 1;
		public final static int map = 2;
		public final static int loca = 3;
		public final static int navi = 4;	
		public final static int pause = 5;
		public final static String[] states_name = {
				"Offline","Free","Mapping","Locating","Navigating","Pause","Mapping-optimism","Initialization"
				};
	}
	/**
	 * Written by the polling thread from every state reply and reset to offline when that thread
	 * ends; the mapping, moving and connect handlers gate their commands on it.
	 */
	private int state = SystemState.offline;
	private GridMap map_data = null;
	/**
	 * World coordinate drawn at the panel's centre pixel (200,200); changed only by dragging.
	 */
	private double center_x = 0.0;
	private double center_y = 0.0;
	/**
	 * Pixels per world unit; the +/- buttons keep it a power of two from 1 to 256, e.g. from 16 it
	 * doubles to 32, 64, 128, 256 and halves to 8, 4, 2, 1.
	 */
	private int scaling = 16;
	/**
	 * Offset of the map panel inside the frame's content pane, which uses absolute layout.
	 */
	private static final int paint_start_x = 30;
	private static final int paint_start_y = 50;
	/**
	 * Side of the map panel and of the painted square; half of it, 200, is the centre pixel used
	 * by all four coordinate conversions.
	 */
	private static final int paint_size = 400;
	
	/**
	 * World coordinate under the cursor, shown at the top right of the panel.
	 */
	private double mouse_pointer_x = 0.0;
	private double mouse_pointer_y = 0.0;
	
	/**
	 * Pose shown until the first state reply overwrites these values.
	 */
	private double current_x = 0.752;
	private double current_y = -0.56;
	private double current_theta_rad = -0.12;
	private double current_pose_score = 0.632; 
	/**
	 * Base radius in pixels for the pose arrow and the diameter-2r dot marking the chosen point.
	 */
	private static final int pose_circle_r = 6;
	/**
	 * Flat array of alternating x and y world values from the state reply, drawn as single red
	 * pixels.
	 */
	private double[] particles = null;
	/**
	 * True from a successful map load until upload or cancel; while set, clicks pick a point and
	 * paint draws it.
	 */
	private boolean choosing_point = false;
	private double choose_x = 0.0;
	private double choose_y = 0.0;
	/**
	 * Pans happen only while the button is held; shared by the panel's and the frame's mouse
	 * listeners.
	 */
	private boolean mouse_down1 = false;
	/**
	 * Drawn as a connected green polyline whenever it is non-null and not empty.
	 */
	private LinkedList<GridMap.Point> path = null;
	
	/**
	 * When checked, map cells above binarization/100 draw as occupied and the rest as free; export
	 * also writes the thresholded map.
	 */
	private boolean do_binarization = false;
	private int binarization = 50;
	/**
	 * Toggled by button_hidden; when false every map pixel is white except landmarks.
	 */
	private boolean draw_map = true;
	
	/**
	 * Null until a connect succeeds in building a TCPQuery.
	 */
	private TCPQuery net = null;
	private GetAGVStateThread get_agv_state_thread = null;
	/**
	 * Loop flag of the polling thread; disconnect clears it and the thread exits after finishing
	 * its current pass and 200 ms sleep.
	 */
	private boolean networkthread_running = true;
	/**
	 * Polls the AGV every 200 ms: state on each pass, and the full map on some passes while
	 * mapping, locating or navigating.
	 */
	class GetAGVStateThread extends Thread
	{
		public void run()
		{
			int count = 0;
			while (networkthread_running) {				
				agv_get_state();		
				// count++ tests the old value against 10 and the new one against 25; in map, loca
				// or navi the map is fetched on the first pass and count reset to 1, so later
				// passes read 1..9 and skip, and the pass reading 10 fetches again, about every 2
				// s. In other states the test can pass but neither branch acts.
				if((count++) % 10 == 0 || (count % 25 == 0)){
					if(state == SystemState.map || 
							state == SystemState.loca ||
							state == SystemState.navi){
						agv_get_map();
						count = 1;
					}
					if(state == SystemState.navi){
						count = 1;
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			// Clearing the reference lets the next connect start a fresh thread; the panel then
			// shows Offline.
			get_agv_state_thread = null;
			state = SystemState.offline;
			repaint();
		}
	};	
	
	/**
	 * Pixel to world: offset from the centre pixel, divided by scaling, plus center_x; at scaling
	 * 16 and center_x 0, pixel 232 gives (232-200)/16 = 2.0.
	 */
	private double to_global_x( int paint_x )
	{
		double ret = paint_x - paint_size/2;
		ret /= scaling;
		ret += center_x;
		return ret;			
	}
	
	/**
	 * Negated because screen y grows downward: at scaling 16 and center_y 0, pixel 168 gives
	 * -(168-200)/16 = 2.0.
	 */
	private double to_global_y( int paint_y )
	{
		double ret = paint_y - paint_size/2;
		ret = - ret / scaling;
		ret += center_y;
		return ret;			
	}
	
	/**
	 * Inverse of to_global_x, truncated to int: x 0.752 at scaling 16 and centre 0 gives 200 +
	 * 12.032, so pixel 212.
	 */
	private int from_global_x(double x)
	{
		double d_x = paint_size / 2;  
		d_x += scaling * x;
		d_x -= scaling * center_x;
		return (int)d_x;
	}
	
	/**
	 * Inverse of to_global_y with the same flip: y -0.56 at scaling 16 gives 200 + 8.96, so pixel
	 * 208.
	 */
	private int from_global_y(double y)
	{
		double d_y = paint_size / 2;
		d_y = d_y - (scaling * y) + (scaling * center_y);
		return (int)d_y;
	}
	
	/**
	 * Paints the whole view from the shared fields on each repaint; its listeners pan the view,
	 * track the pointer and pick points.
	 */
	class MapPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		MapPanel()
		{
			addMouseListener(new MouseListener() {
				
				@Override
				public void mouseReleased(MouseEvent e) {
					mouse_down1 = false;
				}
				
				@Override
				public void mousePressed(MouseEvent e) {  
					// The press point becomes the origin for the drag deltas computed in
					// mouseDragged.
					mouse_down1 = true;
					mouse_x = e.getX();
					mouse_y = e.getY();
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
					// A click picks the point only during point picking; the frame repaints so the
					// red dot and the Selected line move.
					if(choosing_point){
						choose_x = to_global_x(e.getX());
						choose_y = to_global_y(e.getY());
						instance.repaint();
					}
				}
			});
			
			addMouseMotionListener(new MouseMotionListener() {				
				@Override
				public void mouseMoved(MouseEvent e) {			
					int x = e.getX();
					int y = e.getY();
					// Positions outside the 400-pixel square leave the shown pointer coordinate
					// unchanged.
					if(x >= 0 &&  x < paint_size &&
					        y >= 0 && y < paint_size)
					{}else{
						return;
					}
					mouse_pointer_x = to_global_x(x);
					mouse_pointer_y = to_global_y(y);
					repaint(); 
				}
				
				@Override
				public void mouseDragged(MouseEvent e) {
					// Pans by the pixel delta over scaling: x is subtracted so the map follows the
					// cursor, y is added because of the flip. Dragging 32 px right at scaling 16
					// lowers center_x by 2.0; the origin is then moved to the current point so
					// each event adds only its own step.
					if(!mouse_down1)return;
					int now_x = e.getX();
					int now_y = e.getY();
					int delta_x = now_x - mouse_x;
					int delta_y = now_y - mouse_y;
					double move_x =  delta_x / (double)scaling;
					double move_y = delta_y / (double)scaling;
					
					center_x = center_x - move_x;
					center_y = center_y + move_y;
					mouse_x = now_x;
					mouse_y = now_y;
					repaint();					
				}
			});
		}
		@Override
		public void paint(Graphics g)
		{
			// Layers are painted in order (background, map, origin axes, particles, path, pose,
			// chosen point, text), so later ones cover earlier ones.
			super.paint(g);
			
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, paint_size, paint_size);
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, paint_size, paint_size);
			
			// Threshold percent to a fraction, e.g. 50 becomes 0.5.
			double bina = binarization / 100.0;
			
			if(map_data != null)
			{
				pixels:
				for(int i = 0;i < paint_size;i++){
					for(int j = 0;j < paint_size;j++){
						double x = to_global_x(i);
						double y = to_global_y(j);
						if(map_data.landmarks != null && map_data.landmarks.get(x,y) > 0.5)
						{
							g.setColor(Color.RED);
						}else{
							if(draw_map){
								double v = map_data.get(x, y);
								if(do_binarization){
									if(v > bina) v = 1.0;
									else v = 0.0;
								}
								// Clamping v to 0..0.95 keeps gray from 255 (free) down to 255 -
								// 242 = 13, so even occupied cells draw dark gray rather than
								// black.
								if(v < 0.0)v = 0.0;
								if(v > 0.95)v = 0.95;
								int gray = 255 - (int)(v * 0xFF);
								// If building the Color throws, the pixel and value are printed
								// and the labelled break leaves both loops, so the map stops there
								// but the overlays below are still drawn.
								try{
								g.setColor(new Color(gray,gray,gray));
								}
								catch(Exception e){
									System.out.println("[" + i + "," + j + "]");
									System.out.println("[" + x + "," + y + "]");
									System.out.println("return value : " + v);
									e.printStackTrace();
									break pixels;
								}
							}else{
								g.setColor(Color.WHITE);
							}
						}
						g.drawLine(i, j, i, j);								
					}
				}
			}
			// Origin axes: red 20 px along +x and blue 20 px up along +y, shortened to stay inside
			// the right and top edges, drawn only when the origin pixel is inside the panel.
			int x = from_global_x(0.0);
			int y = from_global_y(0.0);
			if(x >= 0 &&  x < paint_size &&
			        y >= 0 && y < paint_size)
			{
				int dx = 20;
				int dy = -20;
				if(x+dx>paint_size)dx=paint_size-x;
				if(y+dy<0)dy = 0 - y;
				g.setColor(Color.RED);
				g.drawLine(x, y, x+dx, y);
				g.setColor(Color.BLUE);
				g.drawLine(x, y, x, y+dy);
			}
			
			g.setColor(Color.RED);
			if(particles != null)
			{
				for(int i = 0;i < particles.length;i++){
					int particlex = from_global_x(particles[i]);
					// Together with the loop's own increment this steps two values at a time,
					// reading each (x, y) pair.
					i++;
					int particley = from_global_y(particles[i]);
					g.drawLine(particlex, particley, particlex, particley);
				}
			}
			
			g.setColor(Color.GREEN);
			if(path != null && !path.isEmpty()){
				// Starting from the first point makes the first segment zero length, so segments
				// join consecutive points.
				GridMap.Point last = path.getFirst();
				for(GridMap.Point p : path){
					g.drawLine(from_global_x(last.x), from_global_y(last.y), from_global_x(p.x), from_global_y(p.y));
					last = p;
				}
			}
			g.setColor(Color.GREEN);
			double xf = from_global_x(current_x);
			double yf = from_global_y(current_y);
			int xs[] = new int[4];
			int ys[] = new int[4];
			// Four-point arrow: tip at 2r along the heading, back corners at r and ±120°, and a
			// notch at the centre; sin is subtracted because screen y points down.
			xs[0] = (int)(xf + pose_circle_r * 2 * Math.cos(current_theta_rad));
			ys[0] = (int)(yf - pose_circle_r * 2 * Math.sin(current_theta_rad));
			xs[1] = (int)(xf + pose_circle_r * Math.cos(current_theta_rad + Math.PI * 2 / 3.0));
			ys[1] = (int)(yf - pose_circle_r * Math.sin(current_theta_rad + Math.PI * 2 / 3.0));
			xs[2] = (int)xf;
			ys[2] = (int)yf;
			xs[3] = (int)(xf + pose_circle_r * Math.cos(current_theta_rad - Math.PI * 2 / 3.0));
			ys[3] = (int)(yf - pose_circle_r * Math.sin(current_theta_rad - Math.PI * 2 / 3.0));
			g.fillPolygon(xs, ys, 4);
			
			if(choosing_point){				
				g.setColor(Color.RED);
				x = from_global_x(choose_x);
				y = from_global_y(choose_y);
				g.fillOval( x-pose_circle_r,y-pose_circle_r,pose_circle_r*2,pose_circle_r*2 );
			}
			
			g.setColor(Color.BLACK);		
			// Heading shown in whole degrees, truncated toward zero: -0.12 rad is -6.875°, shown
			// as -6.
			int theta = (int)(current_theta_rad * 180.0 / Math.PI );
			String show = String.format("( %.3f,%.3f,%d ) %.3f", current_x , current_y , theta,current_pose_score);
			g.drawString(show, 3, 15);	
			if(choosing_point){
				show = String.format("Selected( %.3f,%.3f)", choose_x , choose_y);
				g.drawString(show, 3, 30);
			}	
			g.drawString("x" + scaling, 375, 15);
			String state_name = SystemState.states_name[state];
			g.drawString(state_name,3,paint_size-5);
			String mouse_info = String.format("( %.4f,%.4f)", mouse_pointer_x , mouse_pointer_y);
			// Right-aligns the pointer text by assuming about 5 px per character.
			g.drawString(mouse_info,paint_size-15-mouse_info.length()*5,30);
		}
	}
	
	/**
	 * Replaces map_data only when the reply has bytes and GridMap.from_bytes parses them;
	 * otherwise the current map stays. Called by the polling thread, connect and the 更新地图 button.
	 */
	public void agv_get_map()
	{
		if(net == null)return;
		TCPDataPackage getmap = new TCPDataPackage(net.getTarget_id(), TCPDataPackage.FUNCTION_GET_MAP, 0, 0, null);
		TCPDataPackage recv = net.send(getmap);
		if (recv != null && recv.data_2.length != 0) {
			GridMap map = GridMap.from_bytes(recv.data_2);
			if (map == null)
				return;
			System.out.println("Read map " + map.width + "x" + map.height);
			map_data = map;
			this.repaint();
		}
	}
	
	/**
	 * Reply layout: arg1 is the state and data_2 holds doubles x, y, theta, score at bytes 0, 8,
	 * 16, 24, then particle values. E.g. 160 bytes gives 160/8 - 4 = 16 values, 8 points; a reply
	 * shorter than 32 bytes changes nothing.
	 */
	public void agv_get_state()
	{
		if(net == null)return;
		TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(), TCPDataPackage.FUNCTION_GET_STATE, 0, 0, null);
		TCPDataPackage recv = net.send(pack);	
		if (recv != null && recv.data_2.length >= 32) {
			state = recv.arg1;
			current_x = Data2Byte.bytes2Double(recv.data_2,0);
			current_y = Data2Byte.bytes2Double(recv.data_2,8);
			current_theta_rad = Data2Byte.bytes2Double(recv.data_2,16);
			current_pose_score = Data2Byte.bytes2Double(recv.data_2,24);
			int DS = Double.SIZE / Byte.SIZE;
			int size = recv.data_2.length / DS - 4;
			particles = new double[size];
			for(int i=0;i<size;++i){
				particles[i] = Data2Byte.bytes2Double(recv.data_2,DS*(i+4));
			}
			this.repaint();
		}
	}
	
	/**
	 * Fire-and-forget command with no payload; any reply is discarded.
	 */
	public void agv_send(int func, int arg1, int arg2)
	{
		if(net == null)return;
		TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(), func, arg1, arg2, null);
		net.send(pack);
	}
	
	/**
	 * Sends left+right as arg1 and right-left as arg2; after W then A, left is 0 and right 100,
	 * giving 100 and 100. The callers change the speeds even when this returns early.
	 */
	public void agv_move()
	{
		if(state == SystemState.offline || state == SystemState.navi || state == SystemState.pause)
			return;
		agv_send(TCPDataPackage.FUNCTION_MOVE,agv_left_speed+agv_right_speed,-agv_left_speed+agv_right_speed);
	}
	
	/**
	 * Sets map_data to whatever from_bytes returns, null included; the load handler checks it
	 * afterwards.
	 */
	public void load_map(byte[] b)
	{
		map_data = GridMap.from_bytes(b);
		this.repaint();
	}
	
	public static void main(String args[])
	{
		instance = new MappingFrame();
		instance.setVisible(true);
	}
	     
	private JButton scaling_up = new JButton("+");
	private JButton scaling_down = new JButton("-");
	/**
	 * Last press or drag pixel, shared by the panel's and the frame's drag listeners, each in its
	 * own component's coordinates.
	 */
	private int mouse_x = 0;
	private int mouse_y = 0;
	private JTextField textAddress;
	private JTextField textPort;
	private JTextField textID;
	JTextField textRoute;
	JTextField textCap;
	JTextField t1;
	JTextField t2;
	JTextField t3;
	JTextField t4;
	private JButton buttonStartLocating;
	private JButton buttonCancelLocating;
	private JButton buttonStartNavi;
	/**
	 * Cumulative wheel speeds; each drive press adds or subtracts 50 and stop resets both to 0.
	 */
	private int agv_left_speed = 0;
	private int agv_right_speed = 0;
	private JTextField textBinarization;
	int cap_index = 1000;
	/**
	 * Create the frame.
	 */
	public MappingFrame() {
		// Absolute layout, so every component below is placed by setBounds.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 916, 500);
		getContentPane().setLayout(null);
		MapPanel panel = new MapPanel();
		panel.setBounds(paint_start_x, paint_start_y, paint_size, paint_size);
		getContentPane().add(panel);
		
		
		scaling_up.setBounds(440, 320, 39, 30);
		// Zoom works about the panel centre, since center_x/center_y stay fixed and only scaling
		// changes.
		scaling_up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(scaling < 256){
					scaling = scaling * 2;
					repaint();
				}
			}
		});
		scaling_down.setBounds(440, 365, 39, 30);
		scaling_down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(scaling > 1){
					scaling = scaling /2;
					repaint();
				}
			}
		});
		
		getContentPane().add(scaling_up);
		getContentPane().add(scaling_down);
		
		JLabel label1 = new JLabel("Address");
		label1.setBounds(493, 13, 49, 15);
		getContentPane().add(label1);
		
		JLabel label2 = new JLabel("Port");
		label2.setBounds(671, 13, 30, 15);
		getContentPane().add(label2);
		
		JLabel label3 = new JLabel("ID");
		label3.setBounds(766, 13, 23, 15);
		getContentPane().add(label3);
		
		textAddress = new JTextField();
		textAddress.setHorizontalAlignment(SwingConstants.LEFT);
		textAddress.setBounds(540, 10, 121, 21);
		getContentPane().add(textAddress);
		textAddress.setColumns(10);
		
		textPort = new JTextField();
		textPort.setHorizontalAlignment(SwingConstants.LEFT);
		textPort.setColumns(10);
		textPort.setBounds(700, 10, 59, 21);
		getContentPane().add(textPort);
		
		textID = new JTextField();
		textID.setHorizontalAlignment(SwingConstants.LEFT);
		textID.setColumns(10);
		textID.setBounds(787, 10, 91, 21);
		getContentPane().add(textID);
		
		JButton buttonCap = new JButton("捕捉点");
		buttonCap.setBounds(684, 344, 90, 20);
		getContentPane().add(buttonCap);
		buttonCap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				// Sends the number typed in the cap field as arg1.
				agv_send(TCPDataPackage.FUNCTION_UPDATE_CAP,Integer.parseInt(textCap.getText()),0);
			}
		});
		
		JButton buttonStopRoute = new JButton("停止执行");
		buttonStopRoute.setBounds(604, 372, 90, 20);
		getContentPane().add(buttonStopRoute);
		buttonStopRoute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_STOP_ROUTE,0,0);
			}
		});
		
		JButton buttonRoute = new JButton("下发路径");
		buttonRoute.setBounds(604, 344, 90, 20);
		getContentPane().add(buttonRoute);
		buttonRoute.addActionListener(new ActionListener() {
			// Payload is four ints from t1..t4 at offsets 0, 4, 8 and 12 of a 20-byte buffer whose
			// last four bytes stay zero; arg1 is the route number and arg2 is 4.
			public void actionPerformed(ActionEvent e) {
				if(net == null)return;
				byte []data = new byte[4*5];
				int i = 0;
				Data2Byte.int2byte(Integer.parseInt(t1.getText()), data, i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t2.getText()), data, i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t3.getText()), data, i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t4.getText()), data, i);
				
				System.out.println("send 131");
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),
				TCPDataPackage.FUNCTION_UPDATE_ROUTE, Integer.parseInt(textRoute.getText()),4, data);
				
				net.send(pack);
			}
		});
		
		JButton buttonExeRoute = new JButton("执行路径");
		buttonExeRoute.setBounds(524, 344, 90, 20);
		getContentPane().add(buttonExeRoute);
		
		buttonExeRoute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs the route whose number is typed in the route field.
				int arg1 = Integer.parseInt(textRoute.getText());
				int arg2 = 0;
				agv_send(TCPDataPackage.FUNCTION_EXE_ROUTE,arg1,arg2);
			}
		});
		
		JLabel labelroute = new JLabel("route");
		labelroute.setBounds(540, 204, 40, 20);
		getContentPane().add(labelroute);
		
		textRoute = new JTextField();
		textRoute.setHorizontalAlignment(SwingConstants.LEFT);
		textRoute.setBounds(580, 204, 30, 20);
		getContentPane().add(textRoute);
		
		JLabel labelcap = new JLabel("cap");
		labelcap.setBounds(540, 224, 40, 20);
		getContentPane().add(labelcap);
		
		textCap = new JTextField();
		textCap.setHorizontalAlignment(SwingConstants.LEFT);
		textCap.setBounds(580, 224, 30, 20);
		getContentPane().add(textCap);
		
		JLabel labelcaps = new JLabel("caps");
		labelcaps.setBounds(540, 314, 40, 20);
		getContentPane().add(labelcaps);
		
		t1 = new JTextField();
		t1.setHorizontalAlignment(SwingConstants.LEFT);
		t1.setBounds(580, 314, 30, 20);
		getContentPane().add(t1);
		
		t2 = new JTextField();
		t2.setHorizontalAlignment(SwingConstants.LEFT);
		t2.setBounds(620, 314, 30, 20);
		getContentPane().add(t2);
		
		t3 = new JTextField();
		t3.setHorizontalAlignment(SwingConstants.LEFT);
		t3.setBounds(660, 314, 30, 20);
		getContentPane().add(t3);
		
		t4 = new JTextField();
		t4.setHorizontalAlignment(SwingConstants.LEFT);
		t4.setBounds(700, 314, 30, 20);
		getContentPane().add(t4);
		
		JButton buttonConnect = new JButton("连接");
		buttonConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String address = textAddress.getText();
				String port_s = textPort.getText();
				String ID_s = textID.getText();
				// Port and ID must parse as ints; any failure, including one from building
				// TCPQuery, shows the error dialog.
				try{
					int port = Integer.parseInt(port_s);
					int ID = Integer.parseInt(ID_s);
					net = new TCPQuery(address, port, 2333, ID);
					// Raising the flag before the null check lets a polling thread that has not
					// yet exited after a disconnect keep running instead of a second one starting.
					networkthread_running = true;
					if(get_agv_state_thread == null){
						get_agv_state_thread = new GetAGVStateThread();
						get_agv_state_thread.start();	
					}	
					// Fetches the map once at connect, before the state poll has set a mapping
					// state.
					agv_get_map();	
				}catch(Exception e1)
				{
					e1.printStackTrace();
					JOptionPane.showMessageDialog(instance, "数据格式错误");
				}			
			}
		});
		buttonConnect.setBounds(493, 38, 77, 23);
		getContentPane().add(buttonConnect);
		
		JButton buttonDisconnect = new JButton("断开");
		buttonDisconnect.setBounds(584, 38, 77, 23);
		getContentPane().add(buttonDisconnect);
		buttonDisconnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only stops the polling loop; state turns Offline when the thread leaves its
				// loop.
				networkthread_running = false;
			}
		});		
		
		JButton buttonStartMapping = new JButton("开始建图");
		buttonStartMapping.setBounds(784, 324, 93, 23);
		getContentPane().add(buttonStartMapping);
		buttonStartMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mapping can start only from Free; Offline gets its own message.
				if(state != SystemState.free){
					if(state == SystemState.offline){
						JOptionPane.showMessageDialog(instance, "未连接");
					}else{
						JOptionPane.showMessageDialog(instance, "请先停止建图或定位");
					}
					return;
				}
				agv_send(TCPDataPackage.FUNCTION_MAPPING_START,0,0);
			}
		});
		
		JButton buttonStopMapping = new JButton("停止建图");
		buttonStopMapping.setBounds(784, 357, 93, 23);
		getContentPane().add(buttonStopMapping);
		buttonStopMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mapping can stop only while the AGV reports the mapping state.
				if(state != SystemState.map){
					JOptionPane.showMessageDialog(instance, "AGV未处在建图状态");
					return;
				}
				agv_send(TCPDataPackage.FUNCTION_MAPPING_END,0,0);
			}
		});
		
		JButton buttonSave = new JButton("导出");
		buttonSave.setBounds(440, 408, 65, 23);
		getContentPane().add(buttonSave);
		
		JButton buttonLoadMap = new JButton("加载地图");
		buttonLoadMap.setBounds(784, 390, 93, 23);
		getContentPane().add(buttonLoadMap);
		
		JButton buttonUnloadMap = new JButton("卸载地图");
		buttonUnloadMap.setBounds(784, 423, 93, 23);
		getContentPane().add(buttonUnloadMap);		
		
		// Forward and back change both wheels equally, while left and right change them in
		// opposite directions.
		ActionListener move_up = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed = agv_left_speed + 50;
				agv_right_speed = agv_right_speed + 50;
				agv_move();
			}
		};
		ActionListener move_down = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed = agv_left_speed - 50;
				agv_right_speed = agv_right_speed - 50;
				agv_move();
			}
		};
		ActionListener move_left = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed = agv_left_speed - 50;
				agv_right_speed = agv_right_speed + 50;
				agv_move();
			}
		};
		ActionListener move_right = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed = agv_left_speed + 50;
				agv_right_speed = agv_right_speed - 50;
				agv_move();
			}
		};
		ActionListener move_stop = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed = 0;
				agv_right_speed = 0;
				agv_move();
			}
		};
		
		
		JButton buttonUp = new JButton("");
		buttonUp.setBounds(671, 166, 30, 30);
		// Registered with WHEN_IN_FOCUSED_WINDOW, so W, S, A, D and Q drive whenever the window
		// has focus, whatever component holds it.
		buttonUp.registerKeyboardAction(move_up, KeyStroke.getKeyStroke(KeyEvent.VK_W, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonUp.addActionListener(move_up);
		getContentPane().add(buttonUp);
		
		JButton buttonDown = new JButton("");
		buttonDown.setBounds(671, 251, 30, 30);
		buttonDown.registerKeyboardAction(move_down, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonDown.addActionListener(move_down);
		getContentPane().add(buttonDown);
		
		JButton buttonLeft = new JButton("");
		buttonLeft.setBounds(625, 210, 30, 30);
		buttonLeft.registerKeyboardAction(move_left, KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonLeft.addActionListener(move_left);
		getContentPane().add(buttonLeft);
		
		JButton buttonRight = new JButton("");
		buttonRight.setBounds(716, 210, 30, 30);
		buttonRight.registerKeyboardAction(move_right, KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonRight.addActionListener(move_right);
		getContentPane().add(buttonRight);
		
		JButton buttonStop = new JButton("");
		buttonStop.setBounds(671, 211, 30, 30);
		buttonStop.registerKeyboardAction(move_stop, KeyStroke.getKeyStroke(KeyEvent.VK_Q, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonStop.addActionListener(move_stop);
		getContentPane().add(buttonStop);	
		
		// Same label and bounds as buttonStartLocating and hidden; only the cancel handler changes
		// it afterwards.
		buttonStartNavi = new JButton("上传地图");
		buttonStartNavi.setBounds(440, 231, 93, 23);
		buttonStartNavi.setVisible(false);
		getContentPane().add(buttonStartNavi);
		
		buttonStartLocating = new JButton("上传地图");
		buttonStartLocating.setBounds(440, 231, 93, 23);
		buttonStartLocating.setVisible(false);
		getContentPane().add(buttonStartLocating);
		
		buttonCancelLocating = new JButton("取消上传");
		buttonCancelLocating.setBounds(440, 264, 93, 23);
		buttonCancelLocating.setVisible(false);
		getContentPane().add(buttonCancelLocating);
		
		final JCheckBox checkBinarization = new JCheckBox("二值化");
		checkBinarization.setBounds(511, 408, 65, 23);
		getContentPane().add(checkBinarization);
		checkBinarization.setSelected(false);
		checkBinarization.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only redraws; the threshold itself changes through buttonBinarization.
				do_binarization = checkBinarization.isSelected();
				repaint();
			}
		});
		
		textBinarization = new JTextField();
		textBinarization.setText("50");
		textBinarization.setHorizontalAlignment(SwingConstants.LEFT);
		textBinarization.setBounds(572, 409, 30, 21);
		getContentPane().add(textBinarization);
		textBinarization.setColumns(10);
		
		JButton buttonBinarization = new JButton("");
		buttonBinarization.setBounds(608, 408, 25, 23);
		getContentPane().add(buttonBinarization);
		
		JButton buttonError = new JButton("errorlog");
		buttonError.setBounds(773, 217, 93, 23);
		getContentPane().add(buttonError);
		
		JButton button_hidden = new JButton("隐藏墙壁");
		button_hidden.setBounds(489, 365, 81, 30);
		button_hidden.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				draw_map = !draw_map;
				repaint();
			}
		});
		getContentPane().add(button_hidden);
		
		JButton buttonUpdateMap = new JButton("更新地图");
		buttonUpdateMap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				agv_get_map();
			}
		});
		buttonUpdateMap.setBounds(653, 408, 93, 23);
		getContentPane().add(buttonUpdateMap);
		
		buttonError.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_ERROR_LOG,0,0);
			}
		});
		
		// The E key sends the same error-log command as the button.
		buttonError.registerKeyboardAction(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						agv_send(TCPDataPackage.FUNCTION_ERROR_LOG,0,0);
					}
				}, 
				KeyStroke.getKeyStroke(KeyEvent.VK_E, 0), 
				JComponent.WHEN_IN_FOCUSED_WINDOW
			);
		
		buttonBinarization.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Applies the typed threshold only while binarization is on, clamped to 1..99 with
				// the field corrected; a non-number restores the field to the current value.
				if(do_binarization){
					try {
						int n = Integer.parseInt(textBinarization.getText());
						if (n > 99) {
							textBinarization.setText("99");
							n = 99;
						} else if (n < 1) {
							textBinarization.setText("1");
							n = 1;
						}
						binarization = n;
						repaint();
					} catch (Exception err) {
						textBinarization.setText(binarization + "");
					}
				}				
			}
		});
		
		buttonSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writes the map bytes to the chosen file, replacing any existing file, and uses a
				// thresholded copy while binarization is on.
				if(map_data == null){
					JOptionPane.showMessageDialog(instance, "无地图数据");
					return;
				}
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));				
				int value = chooser.showSaveDialog(instance);
				if (value == JFileChooser.APPROVE_OPTION){
					File newFile = chooser.getSelectedFile();
					try {
						if(newFile.exists()){
							newFile.delete();
						}
						newFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(newFile);
						byte [] data;
						if(do_binarization){
							data = map_data.binarization(binarization).toByteArray();
						}else{
							data = map_data.toByteArray();
						}
						fos.write(data);
						fos.flush();
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(instance, "写入文件失败");
					}					
				}
			}
		});
		
		buttonLoadMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));				
				int value = chooser.showOpenDialog(instance);
		        if (value == JFileChooser.APPROVE_OPTION) {  
		        	File newFile = chooser.getSelectedFile();
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(newFile);						
						// Uses available() as the file size, then loops until the buffer is full
						// or read returns -1; a short read shows the failure dialog.
						int size = fis.available();						
						byte[] b = new byte[size];
						int read = 0;
						int sum = 0;
						while(sum<size && (read = fis.read(b,sum,size-sum)) >=0){
							sum += read;
						}
						if(sum < size)
						{
							JOptionPane.showMessageDialog(instance, "读取文件失败");
						}else{
							load_map(b);
							if(map_data == null){
								JOptionPane.showMessageDialog(instance, "读取文件失败");
								return;
							}
							// Enters point picking with the chosen point reset to the world origin
							// until the user clicks.
							JOptionPane.showMessageDialog(instance, "请在图上点出AGV当前的大致位置，并点击上传地图");
							buttonStartLocating.setVisible(true);
							buttonCancelLocating.setVisible(true);
							choose_x = 0.0;
							choose_y = 0.0;
							choosing_point = true;
							repaint();
						}							
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(instance, "读取文件失败");
					} finally {
						if(fis != null){
						try {
							fis.close();
						} catch (Exception e1) {
						}}
					}
				}
			}
		});
		
		buttonStartLocating.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net == null){
					JOptionPane.showMessageDialog(instance, "未连接");
					return;
				}
				// Payload is a 16-byte header holding choose_x and choose_y as doubles, followed
				// by the map bytes.
				byte [] b_map = map_data.toByteArray();
				byte[] all_data = new byte[b_map.length + 16];
				Data2Byte.double2Bytes(choose_x, all_data, 0);
				Data2Byte.double2Bytes(choose_y, all_data, 8);
				System.arraycopy(b_map, 0, all_data, 16, b_map.length);
				// Starts locating with the chosen pose and map
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(), TCPDataPackage.FUNCTION_UPLOAD_MAP, 1, 0, all_data);
				net.send(pack);
				buttonStartLocating.setVisible(false);
				buttonCancelLocating.setVisible(false);
				choosing_point = false;
				repaint();
			}
		});		
		
		buttonCancelLocating.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonStartLocating.setVisible(false);
				buttonCancelLocating.setVisible(false);
				// Also hides buttonStartNavi, so this handler clears every upload control.
				buttonStartNavi.setVisible(false);
				choosing_point = false;
				repaint();
			}
		});
		
		// Unloading drops the loaded map and leaves point picking as 取消上传 does.
		buttonUnloadMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				map_data = null;
				for(ActionListener cancel : buttonCancelLocating.getActionListeners()){
					cancel.actionPerformed(e);
				}
			}
		});
		
		// Frame-level copies of the panel's press and drag listeners, so dragging on the frame's
		// own area also pans the view.
		this.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				mouse_down1 = false;
			}
			
			@Override
			public void mousePressed(MouseEvent e) {  
				mouse_down1 = true;
				mouse_x = e.getX();
				mouse_y = e.getY();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		
		this.addMouseMotionListener(new MouseMotionListener() {			
			@Override
			public void mouseMoved(MouseEvent e) {
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				if(!mouse_down1)return;
				int now_x = e.getX();
				int now_y = e.getY();
				int delta_x = now_x - mouse_x;
				int delta_y = now_y - mouse_y;
				double move_x =  delta_x / (double)scaling;
				double move_y = delta_y / (double)scaling;
				
				center_x = center_x - move_x;
				center_y = center_y + move_y;
				mouse_x = now_x;
				mouse_y = now_y;
				repaint();					
			}
		});
		
		
	}
}
