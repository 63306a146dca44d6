/*
 * Provides a Swing control window for a remote device reached through TCPQuery, which reports a
 * pose, particles and a grid map and accepts motion, mapping, map-slot and route commands. After
 * Connect, GetAGVStateThread polls the device every 200 ms through agv_get_state and, in mapping,
 * locating or navigating states, refreshes the map through agv_get_map. MapPanel converts between
 * panel pixels and global metres using center_x, center_y and scaling, then draws the map,
 * particles, path, pose arrow and status text from fields that the polling thread and the button
 * handlers write. Map files can be loaded from disk, previewed, exported and uploaded together
 * with a clicked start point.
 */
package ui;

import data.Data2Byte;
import data.GridMap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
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
import java.io.UnsupportedEncodingException;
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

public class newif1201 extends JFrame {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by main before the window is shown. Handlers use it as the parent for dialogs, and panel
	 * clicks repaint through it, so those calls depend on main having run.
	 */
	public static newif1201 instance = null;
	
	/**
	 * The numeric values match indices into states_name. paint indexes that array with whatever
	 * state value the server sent, so codes 6 and 7 have display names but no constants here.
	 */
	public static class SystemState{
		public static final int offline = 0;
		public static final int free = 1;
		public static final int map = 2;
		public static final int loca = 3;
		public static final int navi = 4;
		public static final int pause = 5;
		public final static String[] states_name = 
			{"Offline","Free","Mapping","Locating","Navigating","Pause","Mapping-optimism","Initialization"};
	}	
	/**系统状态*/
	private int state = SystemState.offline;
	/**栅格地图类*/
	private GridMap map_data = null;
	/**画布中心对应的全局坐标x*/
	private double center_x = 0;
	/**画布中心对应的全局坐标y*/
	private double center_y = 0;
	/**缩放比例 pix/1m*/
	private int scaling = 16;
	/**画布起点坐标(界面左上角)*/
	private static final int paint_start_x = 30,paint_start_y = 50;
	/**画布尺寸*/
	private static final int paint_size = 400;
	/**鼠标指针所对应的全局坐标*/
	private double mouse_pointer_x = 0, mouse_pointer_y = 0;
	/**
	 * Placeholder pose that is shown until the first state reply overwrites it. The polling thread
	 * writes it and paint reads it.
	 */
	private double current_x = 0.752,current_y = -0.56,current_theta_rad = -0.12;
	private double current_pose_score = 0.632;
	private static final int pose_circle_r = 6;
	/**
	 * Flat array of x,y pairs in global metres, rebuilt on each state reply.
	 */
	private double[] particles = null;
	/**指定位置状态*/
	private boolean choosing_point = false;
	/**
	 * Global coordinates of the last click on the panel. They are drawn and sent only while
	 * choosing_point is true.
	 */
	private double choose_x = 0,choose_y = 0;
	/**
	 * Set on press and cleared on release by both the panel and frame listeners. Drags that arrive
	 * while it is false are ignored.
	 */
	private boolean mouse_down1 = false;
	/**路径*/
	private LinkedList<GridMap.Point> path = null;
	/**二值化*/
	private boolean do_binarization = false;
	/**二值化阀值*/
	private int binarization = 50;
	/**是否绘制地图*/
	private boolean draw_map = true;
	/**
	 * Stays null until Connect succeeds. Each sender checks it first and returns without sending
	 * while it is null.
	 */
	private TCPQuery net = null;
	private GetAGVStateThread get_agv_state_thread = null;
	/**
	 * Cleared by Disconnect. The polling loop tests it once per 200 ms cycle, so the thread stops
	 * after the current iteration completes.
	 */
	private boolean networkthread_running = true;
	/**
	 * Polls the device state on every pass. The map is refetched only on selected passes, because
	 * a map transfer is much larger than a state reply.
	 */
	class GetAGVStateThread extends Thread{

		@Override
		public void run() {
			// The count starts at 0, so the first pass always qualifies and fetches the map at
			// once. A mapping-type state then resets it to 1, so the next qualifying pass is the
			// tenth one, when count++ yields 10 again. That is about 2 s plus request time.
			int count = 0;
			while(networkthread_running){
				agv_get_state();
				// count++ yields the old value, and count%25 then tests the incremented value.
				// Outside the three mapping-type states count is not reset, but no call is made
				// here either.
				if(count++%10==0 || count%25 == 0){
					if(state == SystemState.map
							|| state == SystemState.loca
							|| state == SystemState.navi){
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
			// Clearing the reference lets a later Connect start a fresh thread. Setting state to
			// offline makes agv_move refuse to send, and the start-mapping button treats offline
			// as not connected.
			get_agv_state_thread = null;
			state = SystemState.offline;
			repaint();
		}
	};
	/**
	 * The panel centre (pixel 200) maps to center_x. With scaling 16 and center_x 0, pixel 232
	 * gives (232-200)/16 = 2.0 m.
	 */
	private double to_global_x(int paint_x){
		double ret = paint_x -  paint_size/2;
		ret /= scaling;
		ret += center_x;
		return ret;
	}
	/**
	 * Screen y grows downward and global y grows upward, hence the negation. With scaling 16 and
	 * center_y 0, pixel 168 gives -(168-200)/16 = 2.0 m.
	 */
	private double to_global_y(int paint_y){
		double ret = paint_y - paint_size/2;
		ret = -ret/scaling;
		ret += center_y;
		return ret;
	}
	/**
	 * Inverse of to_global_x. The cast truncates toward zero, so off-screen negative results can
	 * be off by one pixel. That only matters for clipping tests.
	 */
	private int from_global_x(double x){
		double d_x = paint_size/2;
		d_x += scaling*x;
		d_x -= scaling*center_x;
		return (int)d_x;
	}
	/**
	 * Inverse of to_global_y, with the same sign flip: at scaling 16 and center_y 0, y = 2.0 gives
	 * 200 - 32 = 168.
	 */
	private int from_global_y(double y){
		double d_y = paint_size/2;
		d_y = d_y - scaling*y + scaling*center_y;
		return (int)d_y;
	}
	/**
	 * A 400x400 panel that is placed at paint_start_x, paint_start_y. All its coordinates are
	 * panel-local pixels, which are passed through the to_/from_global helpers.
	 */
	class MapPanel extends JPanel{

		private static final long serialVersionUID = 1L;
		MapPanel(){
			addMouseListener(new MouseListener(){

				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicks only record a point while a loaded map is waiting for a start
					// position. Otherwise they do nothing.
					if(choosing_point){
						choose_x = to_global_x(e.getX());
						choose_y = to_global_y(e.getY());
						instance.repaint();
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// Stores the press position as the anchor for drag deltas. mouse_x and mouse_y
					// are shared with the frame-level listeners.
					mouse_down1 = true;
					mouse_x = e.getX();
					mouse_y = e.getY();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					mouse_down1 = false;
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {}
				@Override
				public void mouseExited(MouseEvent e) {}
				
			});
			addMouseMotionListener(new MouseMotionListener(){

				@Override
				public void mouseDragged(MouseEvent e) {
					// Without a recorded press, the anchor would be stale and the first drag would
					// jump the view.
					if(!mouse_down1){//检查左键按下状态
						return;
					}
					int now_x = e.getX();
					int now_y = e.getY();
					int delta_x = now_x - mouse_x;
					int delta_y = now_y - mouse_y;
					// Dragging 16 px right at scaling 16 moves center_x back by 1 m, so the map
					// follows the pointer. y is added because screen y is inverted.
					double move_x = (double)delta_x/scaling;	//1像素对应的真实单位
					double move_y = (double)delta_y/scaling;
					center_x -= move_x;
					center_y += move_y;
					// Resetting the anchor on each event makes every delta incremental, so speed
					// variations never accumulate error.
					mouse_x = now_x;
					mouse_y = now_y;
					repaint();
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					int x = e.getX();
					int y = e.getY();
					// Readouts update only while the pointer is inside the 0..399 pixel square.
					if(x < 0 || x >= paint_size); else
					if(y < 0 || y >= paint_size); else{
						mouse_pointer_x = to_global_x(x);
						mouse_pointer_y = to_global_y(y);
						repaint();
					}
				}
				
			});
		}
		/**
		 * Draws in layers from bottom to top: background, map pixels, axes, particles, path, pose
		 * arrow, chosen point, and text. Later items are drawn over earlier ones.
		 */
		@Override public void paint(Graphics g){
			super.paint(g);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, paint_size, paint_size);	//底色
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, paint_size, paint_size);
			
			// The text-field percentage becomes a fraction. The default 50 gives 0.5.
			double bina = binarization/100.0;
			
			// Samples the map once per panel pixel, which is 160000 lookups per repaint, and draws
			// each sample as a one-pixel line.
			if(map_data!=null)	//绘制地图
			rows:
			for(int i = 0;i<paint_size;++i){
				for(int j = 0;j<paint_size;++j){
					double x = to_global_x(i);
					double y = to_global_y(j);
					// Landmark cells override the map value. The "hide walls" toggle therefore
					// leaves red landmarks visible and blanks only the gray occupancy.
					if(map_data.landmarks!=null
							&& map_data.landmarks.get(x, y)>0.5){
						g.setColor(Color.RED);
					}else if(draw_map){
						
						double v = map_data.get(x, y);
						// With binarization on, values above the threshold become fully dark and
						// all others white. This happens before clamping.
						if(do_binarization){
							if(v>bina){	//二值化
								v = 1.0;
							}else{
								v = 0.0;
							}
						}
						// Clamping to 0..0.95 keeps gray within 13..255, so the darkest cells are
						// never pure black. For example, v 0.5 gives 255-127 = 128 and v 0.95
						// gives 255-242 = 13.
						if(v<0.0){
							v = 0.0;
						}
						if(v>0.95)
							v = 0.95;
						int gray = 255-(int)(v*255);
						// If Color rejects a component, the pixel and value are printed, and the
						// labelled break abandons the rest of the map, not just this row.
						try{
							g.setColor(new Color(gray, gray, gray));
						}catch(Exception e){
							System.out.println("["+i+","+j+"]");
							System.out.println("["+x+","+y+"]");
							System.out.println("return value : "+v);
							e.printStackTrace();
							break rows;
						}
					}else{
						g.setColor(Color.WHITE);
					}
					g.drawLine(i, j, i, j);
				}
			}
			/**绘制坐标轴*/
			int x = from_global_x(0);
			int y = from_global_y(0);
			if(x<0||x>=paint_size);else if(y<0||y>=paint_size);else{
				int dx = 20;
				int dy = -20;
				// Shortens each 20 px axis arm so that it stops at the right or top edge instead
				// of being drawn past it.
				if(x+dx>paint_size){
					dx = paint_size-x;
				}
				if(y+dy<0){
					dy = 0 - y;
				}
				g.setColor(Color.RED);g.drawLine(x, y, x+dx, y);
				g.setColor(Color.BLUE);g.drawLine(x, y, x, y+dy);
			}
			g.setColor(Color.RED);
			// Pre-incrementing i inside the body consumes an x and a y per iteration. For example,
			// six values draw three dots.
			if(particles!=null)for(int i = 0;i<particles.length;++i){
				int particlex = from_global_x(particles[i]);
				int particley = from_global_y(particles[++i]);
				g.drawLine(particlex, particley, particlex, particley);
			}
			//绘制所有路径
			g.setColor(Color.GREEN);
			// Connects consecutive points. The first segment runs from the first point to itself
			// and has zero length.
			if(path!=null && !path.isEmpty()){
				GridMap.Point last = path.getFirst();
				for(GridMap.Point p:path){
					g.drawLine(from_global_x(last.x), from_global_y(last.y),
							from_global_x(p.x), from_global_y(p.y));
					last = p;
				}
			}
			// 绘制agv当前位置
			g.setColor(Color.GREEN);
			// The pose arrow is a four-point polygon whose third point is the pose centre. This
			// produces a notched arrowhead rather than a triangle.
			double xf = from_global_x(current_x);
			double yf = from_global_y(current_y);
			int[] xs = new int[4];
			int[] ys = new int[4];
			// 依次填入4个角的坐标
			xs[0] = (int) (xf+pose_circle_r*2*Math.cos(current_theta_rad));
			ys[0] = (int) (yf-pose_circle_r*2*Math.sin(current_theta_rad));
			// The two back corners sit r = 6 px away at heading ±120°, one on each side.
			xs[1] = (int) (xf+pose_circle_r*1*Math.cos(current_theta_rad+Math.PI*2/3));
			ys[1] = (int) (yf-pose_circle_r*1*Math.sin(current_theta_rad+Math.PI*2/3));
			xs[2] = (int) (xf);
			ys[2] = (int) (yf);
			xs[3] = (int) (xf+pose_circle_r*1*Math.cos(current_theta_rad-Math.PI*2/3));
			ys[3] = (int) (yf-pose_circle_r*1*Math.sin(current_theta_rad-Math.PI*2/3));
			g.fillPolygon(xs, ys, 4);//画出表示位姿的箭头
			if(choosing_point){//确定当前位姿
				g.setColor(Color.RED);
				x = from_global_x(choose_x);
				y = from_global_y(choose_y);
				g.fillOval(x-pose_circle_r, y-pose_circle_r, pose_circle_r*2, pose_circle_r*2);
			}
			g.setColor(Color.BLACK);
			// The heading is shown in whole degrees, truncated. For example, -0.12 rad shows as
			// -6.
			int theta = (int) (current_theta_rad*180/Math.PI);
			g.drawString(String.format("( %.3f,%.3f,%d ) %.3f",current_x,current_y,theta,current_pose_score),3,15);

			if(choosing_point){
				g.drawString(String.format("Selected( %.3f,%.3f)",choose_x,choose_y),3,30);
			}
			g.drawString("x"+scaling,375,15);
			// Indexes states_name directly with the received state code.
			String state_name = SystemState.states_name[state];
			g.drawString(state_name,3,paint_size-5);
			String mouse_info = String.format("( %.4f,%.4f)",mouse_pointer_x,mouse_pointer_y);
			// Roughly right-aligns the text by assuming about 5 px per character from the panel's
			// right edge.
			g.drawString(mouse_info,paint_size-15-5*mouse_info.length(),30);
		}
	}
	/**
	 * Fetches the map with FUNCTION_GET_MAP. A null or empty reply, or bytes GridMap cannot parse,
	 * keeps the current map.
	 */
	public void agv_get_map() {
		if(net==null){
			return;
		}
		TCPDataPackage getmap = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_GET_MAP,0,0,null);
		TCPDataPackage recv = net.send(getmap);
		// A missing reply or an empty payload leaves the displayed map unchanged.
		if(recv==null || recv.data_2.length == 0){
			return;
		}
		// Replacing map_data here also restores a map that Unload cleared, whenever the polling
		// thread refreshes during mapping, locating or navigating.
		GridMap map = GridMap.from_bytes(recv.data_2);
		if(map==null){
			return;
		}
		System.out.println("Read map "+map.width+"x"+map.height);
		map_data = map;
		repaint();
	}
	/**
	 * FUNCTION_GET_STATE returns the system state in arg1 and the pose and particles in data_2.
	 */
	public void agv_get_state() {
		if(net==null){
			return;
		}
		TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_GET_STATE,0,0,null);
		TCPDataPackage recv = net.send(pack);
		// Replies with fewer than 32 bytes are ignored entirely. In that case even arg1 is not
		// taken as the new state.
		if(recv==null || recv.data_2.length<32){
			return;
		}
		state = recv.arg1;
		// The payload is four doubles (x, y, theta, score) at offsets 0, 8, 16 and 24, followed by
		// particle doubles from offset 32.
		current_x = Data2Byte.bytes2Double(recv.data_2, 0);
		current_y = Data2Byte.bytes2Double(recv.data_2, 8);
		current_theta_rad = Data2Byte.bytes2Double(recv.data_2, 16);
		current_pose_score = Data2Byte.bytes2Double(recv.data_2, 24);
		final int DS = 8;
		// Counts the doubles after the four pose doubles. For example, a 64-byte payload gives
		// 64/8-4 = 4 values, which is two x,y particles.
		int size = recv.data_2.length/DS-4;
		particles = new double[size];
		for(int i = 0;i<size;++i){
			particles[i] = Data2Byte.bytes2Double(recv.data_2,DS*(i+4));
		}
		repaint();
	}
	/**
	 * Sends a command with no payload and discards the reply. It does nothing while net is null.
	 */
	public void agv_send(int func,int arg1,int arg2){
		if(net==null){
			return;
		}
		TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),func,arg1,arg2,null);
		net.send(pack);
	}
	public void agv_move(){
		// Motion commands are withheld when the state is offline, navigating or paused. The speed
		// fields still change on each key press, so the next permitted send carries the
		// accumulated values.
		if(state == SystemState.offline
				||state == SystemState.navi
				||state == SystemState.pause);else{
			// arg1 is the sum and arg2 the difference of the wheel speeds. For example, one W
			// press gives 100 and 0, and one A press gives 0 and 100.
			agv_send(TCPDataPackage.FUNCTION_MOVE,agv_left_speed+agv_right_speed,-agv_left_speed+agv_right_speed);
		}
	}

	public void load_map(byte[] b) {
		// Leaves map_data null when the bytes cannot be parsed. The load button checks for that
		// afterward.
		map_data = GridMap.from_bytes(b);
		repaint();
	}

	public static void main(String[] args) {
		// instance must be assigned before the window can receive events, because the handlers
		// refer to it.
		instance = new newif1201();
		instance.setVisible(true);
	}
	
	/**
	 * Anchor for drag panning, shared by the panel and frame listeners, even though each listener
	 * reports coordinates relative to its own component.
	 */
	private int mouse_x = 0;
	private int mouse_y = 0;
	private JTextField textAddress;
	private JTextField textPort;
	private JTextField textID;
	JTextField textRoute;
	JTextField textCap;
	JTextField textMapName;
	JTextField textMapId;
	JTextField textX;
	JTextField textY;
	JTextField textTheta;
	JTextField t1;
	JTextField t2;
	JTextField t3;
	JTextField t4;
	private JButton buttonStartLocating;
	private JButton buttonCancelLocating;
	private JButton buttonStartNavi;
	/**
	 * Adjusted in steps of 50 by the W/A/S/D handlers and reset by Q. Nothing bounds them.
	 */
	private int agv_left_speed = 0;
	private int agv_right_speed = 0;
	private JTextField textBinarization;
	int cap_index = 1000;
	
	/**构造函数*/
	public newif1201() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	//框体右上角关闭功能
		this.setBounds(100, 100, 1000, 600);
		// Absolute layout: every component's setBounds call fixes its position and size.
		getContentPane().setLayout(null);
		
		MapPanel panel = new MapPanel();
		panel.setBounds(paint_start_x, paint_start_y, paint_size, paint_size);
		getContentPane().add(panel);
		
		JButton scaling_up = new JButton("+");
		scaling_up.setBounds(paint_size+40,420,45,30);
		scaling_up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Powers of two starting at 16: zooming in stops once 256 is reached, since 128
				// doubles to 256 and 256 fails the test.
				if(scaling<256){
					scaling *= 2;
					repaint();
				}
			}
		});
		JButton scaling_down = new JButton("-");
		scaling_down.setBounds(paint_size+40,465,45,30);
		scaling_down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Halving stops at 1, so scaling never reaches 0 and the division in the
				// coordinate helpers remains defined.
				if(scaling>1){
					scaling /= 2;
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
		buttonCap.setBounds(784, 444, 90, 20);
		getContentPane().add(buttonCap);
		buttonCap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A non-numeric cap field throws out of the handler before anything is sent.
				agv_send(TCPDataPackage.FUNCTION_UPDATE_CAP,Integer.parseInt(textCap.getText()),0);
			}

		});
		JButton buttonStopRoute = new JButton("停止执行");
		buttonStopRoute.setBounds(704, 472, 90, 20);
		getContentPane().add(buttonStopRoute);
		buttonStopRoute.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_STOP_ROUTE,0,0);
			}
		});
		JButton buttonRoute = new JButton("下发路径");
		buttonRoute.setBounds(704, 444, 90, 20);
		getContentPane().add(buttonRoute);
		buttonRoute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				// Four ints fill the first 16 bytes. The last 4 bytes stay zero and are still sent
				// as part of the payload.
				byte [] data = new byte[20];
				int i=0;
				Data2Byte.int2byte(Integer.parseInt(t1.getText()),data,i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t2.getText()),data,i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t3.getText()),data,i);
				i+=4;
				Data2Byte.int2byte(Integer.parseInt(t4.getText()),data,i);
				System.out.println("send 131");
				// arg1 is the route number from its field and arg2 is the fixed count of 4 values.
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_UPDATE_ROUTE,Integer.parseInt(textRoute.getText()),4,data);
				net.send(pack);
			}
		});
		JButton buttonExeRoute = new JButton("执行路径");
		buttonExeRoute.setBounds(624, 444, 90, 20);
		getContentPane().add(buttonExeRoute);
		buttonExeRoute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_EXE_ROUTE,Integer.parseInt(textRoute.getText()),0);
			}
		});
		JLabel labelroute = new JLabel("route");
		labelroute.setBounds(540, 284, 40, 20);
		getContentPane().add(labelroute);
		
		textRoute = new JTextField();
		textRoute.setHorizontalAlignment(SwingConstants.LEFT);
		textRoute.setBounds(580, 284, 30, 20);
		getContentPane().add(textRoute);
		
		JLabel labelcap = new JLabel("cap");
		labelcap.setBounds(540, 304, 40, 20);
		getContentPane().add(labelcap);
		
		textCap = new JTextField();
		textCap.setHorizontalAlignment(SwingConstants.LEFT);
		textCap.setBounds(580, 304, 30, 20);
		getContentPane().add(textCap);
		
		JLabel labelx = new JLabel("x");
		labelx.setBounds(540, 324, 40, 20);
		getContentPane().add(labelx);
		
		textX = new JTextField();
		textX.setHorizontalAlignment(SwingConstants.LEFT);
		textX.setBounds(580, 324, 30, 20);
		getContentPane().add(textX);
		
		JLabel labely = new JLabel("y");
		labely.setBounds(540, 344, 40, 20);
		getContentPane().add(labely);
		
		textY = new JTextField();
		textY.setHorizontalAlignment(SwingConstants.LEFT);
		textY.setBounds(580, 344, 30, 20);
		getContentPane().add(textY);
		
		JLabel labeltheta = new JLabel("theta");
		labeltheta.setBounds(540, 364, 40, 20);
		getContentPane().add(labeltheta);
		
		textTheta = new JTextField();
		textTheta.setHorizontalAlignment(SwingConstants.LEFT);
		textTheta.setBounds(580, 364, 30, 20);
		getContentPane().add(textTheta);
				
		JLabel labelMapId = new JLabel("map id");
		labelMapId.setBounds(540, 124, 40, 20);
		getContentPane().add(labelMapId);
		
		textMapId = new JTextField();
		textMapId.setHorizontalAlignment(SwingConstants.LEFT);
		textMapId.setBounds(580, 124, 30, 20);
		getContentPane().add(textMapId);
		
		JLabel labelMapName = new JLabel("name");
		labelMapName.setBounds(540, 144, 40, 20);
		getContentPane().add(labelMapName);
		
		textMapName = new JTextField();
		textMapName.setHorizontalAlignment(SwingConstants.LEFT);
		textMapName.setBounds(580, 144, 70, 20);
		getContentPane().add(textMapName);
		
		JLabel labelcaps = new JLabel("caps");
		labelcaps.setBounds(640, 414, 40, 20);
		getContentPane().add(labelcaps);
		
		t1 = new JTextField();
		t1.setHorizontalAlignment(SwingConstants.LEFT);
		t1.setBounds(680, 414, 30, 20);
		getContentPane().add(t1);
		
		t2 = new JTextField();
		t2.setHorizontalAlignment(SwingConstants.LEFT);
		t2.setBounds(720, 414, 30, 20);
		getContentPane().add(t2);
		
		t3= new JTextField();
		t3.setHorizontalAlignment(SwingConstants.LEFT);
		t3.setBounds(760, 414, 30, 20);
		getContentPane().add(t3);
		
		t4 = new JTextField();
		t4.setHorizontalAlignment(SwingConstants.LEFT);
		t4.setBounds(800, 414, 30, 20);
		getContentPane().add(t4);
		
		JButton buttonMap2 = new JButton("建图2");
		buttonMap2.setBounds(444, 84, 90, 20);
		getContentPane().add(buttonMap2);
		buttonMap2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				byte[] b;	
				try {
					b = textMapName.getText().getBytes("UTF-8");
					// The map name's UTF-8 bytes are the payload and the slot id is arg1. A
					// non-numeric id is caught and printed.
					TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAPPING_START2,Integer.parseInt(textMapId.getText()),0,b);
					net.send(pack);
				} catch (NumberFormatException | UnsupportedEncodingException e1) {					
					e1.printStackTrace();
				}				
			}
		});
		
		JButton buttonStopMap2 = new JButton("停止建图");
		buttonStopMap2.setBounds(534, 84, 90, 20);
		getContentPane().add(buttonStopMap2);
		buttonStopMap2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stopping is allowed only while the last polled state is mapping, so a stale
				// state can block or allow the request.
				if(state != SystemState.map){
					JOptionPane.showMessageDialog(instance, "AGV未处在建图状态");
					return;
				}
				agv_send(TCPDataPackage.FUNCTION_MAPPING_END,0,0);
			}
		});
		
		JButton buttonMapQuery = new JButton("查询地图");
		buttonMapQuery.setBounds(444, 104, 90, 20);
		getContentPane().add(buttonMapQuery);
		buttonMapQuery.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				// Decodes the reply as UTF-8 and only prints it. Nothing in the window changes.
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAP_QUERY,0,0,null);
				TCPDataPackage recv = net.send(pack);
				if(recv==null || recv.data_2.length == 0){
					return;
				}
				String mapurls;
				try {
					mapurls = new String(recv.data_2,"UTF-8");
					System.out.println("Read map list "+mapurls);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				
			}

		});
		
		JButton buttonMapGet = new JButton("获取地图");
		buttonMapGet.setBounds(444, 124, 90, 20);
		getContentPane().add(buttonMapGet);
		buttonMapGet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The slot id is parsed before the connection check, so a bad id throws even when
				// disconnected.
				int slot_id = Integer.parseInt(textMapId.getText());
				String test_file_name = textMapName.getText();
				if(net==null){
					return;
				}
				TCPDataPackage getmap = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAP_GET,slot_id,0,null);
				TCPDataPackage recv = net.send(getmap);
				if(recv==null || recv.data_2.length == 0){
					System.out.println("no map in slot"+slot_id);
					return;
				}
				// Saves the slot's raw bytes in the working directory under "new_" plus the name
				// field, replacing any existing file with that name.
				File newFile = new File("new_"+test_file_name);		
				try{
					if(newFile.exists()){
						newFile.delete();
					}
					newFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(newFile);
					fos.write(recv.data_2);
					fos.flush();
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		JButton buttonMapUpdate = new JButton("下发地图");
		buttonMapUpdate.setBounds(444, 144, 90, 20);
		getContentPane().add(buttonMapUpdate);
		buttonMapUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int slot_id = Integer.parseInt(textMapId.getText());
				String test_file_name = textMapName.getText();
				File newFile = new File(test_file_name);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(newFile);
					// available() is taken as the file size. The loop below then reads until the
					// buffer is full or read reports end of stream.
					int size = fis.available();
					// The packet is the name's UTF-8 bytes followed by the file. arg2 carries the
					// name's byte count, which is the offset where the file content starts in b.
					byte [] name = test_file_name.getBytes("UTF-8");
					int offset = name.length;
					// 数据包 = 文件名 + 文件内容
					int total = size+offset;
					// For example, the name "a.map" (5 bytes) and a 100-byte file give a 105-byte
					// packet with the file starting at offset 5.
					byte[] b = new byte[total];
					
					System.arraycopy(name, 0,b,0,offset);
					System.out.println("file len= "+size);
					int read = 0;
					while(offset<total && (read = fis.read(b, offset, (total-offset)))>=0 ){
						offset += read;
					}
					// A short read, where end of stream arrives before the expected bytes, aborts
					// with a dialog and sends nothing.
					if(offset < total){
						JOptionPane.showMessageDialog(instance, "读取文件失败");
						return;
					}
					//加载完毕
					
					if(net==null){
						return;
					}
					TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAP_UPDATE,slot_id,name.length,b);
					System.out.println("file name= "+test_file_name);
					
					net.send(pack);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(instance, "读取文件失败" + e1.toString());
				}finally {
					if(fis != null){
						try{
							fis.close();
						}catch(Exception e2){
							
						}
					}
				}
			}
		});
		
		JButton buttonMapDelete = new JButton("删除地图");
		buttonMapDelete.setBounds(444, 164, 90, 20);
		getContentPane().add(buttonMapDelete);
		buttonMapDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				int slot_id = Integer.parseInt(textMapId.getText());
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAP_DELETE,slot_id,0,null);
				net.send(pack);
			}
		});
		
		JButton buttonMapDefault = new JButton("默认地图");
		buttonMapDefault.setBounds(444, 184, 90, 20);
		getContentPane().add(buttonMapDefault);
		buttonMapDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				int slot_id = Integer.parseInt(textMapId.getText());
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_MAP_DEFAULT,slot_id,0,null);
				net.send(pack);
			}
		});
		
		JButton buttonLocating2 = new JButton("定位2");
		buttonLocating2.setBounds(444, 204, 90, 20);
		getContentPane().add(buttonLocating2);
		buttonLocating2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_LOCATING_START2,0,0,null);
				net.send(pack);
			}
		});
		

		JButton buttonRouteQuery = new JButton("查询路径");
		buttonRouteQuery.setBounds(444, 264, 90, 20);
		getContentPane().add(buttonRouteQuery);
		buttonRouteQuery.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_ROUTE_QUERY,0,0,null);
				TCPDataPackage recv = net.send(pack);
				if(recv==null || recv.data_2.length == 0){
					return;
				}
				String routeurls;
				try {
					routeurls = new String(recv.data_2,"UTF-8");
					System.out.println("Read route list "+routeurls);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				
			}

		});
		
		JButton buttonRouteUpdate = new JButton("更新路径");
		buttonRouteUpdate.setBounds(444, 284, 90, 20);
		getContentPane().add(buttonRouteUpdate);
		buttonRouteUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				// The payload is "route_test" followed by the route field text. For example, route
				// 3 sends "route_test3" with arg1 3.
				String routename = "route_test";
				routename = routename + route;
				try{
					TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_ROUTE_UPDATE,Integer.valueOf(route),0,routename.getBytes("utf-8"));
					net.send(pack);
				} catch (NumberFormatException | UnsupportedEncodingException e1) {					
					e1.printStackTrace();
				}
				
			}

		});
		
		JButton buttonCapUpdate = new JButton("更新cap");
		buttonCapUpdate.setBounds(444, 304, 90, 20);
		getContentPane().add(buttonCapUpdate);
		buttonCapUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				String cap = textCap.getText();
				String x = textX.getText();
				String y = textY.getText();
				String theta = textTheta.getText();
				// The JSON-like text is built from the raw field text without quoting or checks.
				// For example, x=1.5, y=2 and theta=0 give {"x":1.5,"y":2,"theta":0,"action":1}.
				String cap_attr = "{\"x\":"+x+",\"y\":"+y+",\"theta\":"+theta+",\"action\":1}";
				try{
					byte[] bs = cap_attr.getBytes("utf-8");
					System.out.println("Read route list "+new String(bs,"UTF-8")+",len="+bs.length);
					// arg1 is the route and arg2 the cap. A non-numeric value in either field is
					// caught before sending.
					TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_CAP_UPDATE,Integer.valueOf(route),Integer.valueOf(cap),bs);
					net.send(pack);
				} catch (NumberFormatException | UnsupportedEncodingException e1) {					
					e1.printStackTrace();
				}
				
			}

		});

		
		JButton buttonRouteDelete = new JButton("删除路径");
		buttonRouteDelete.setBounds(444, 324, 90, 20);
		getContentPane().add(buttonRouteDelete);
		buttonRouteDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_ROUTE_DELETE,Integer.valueOf(route),0,null);
				net.send(pack);
			}
		});
		
		JButton buttonCapDelete = new JButton("删除cap");
		buttonCapDelete.setBounds(444, 344, 90, 20);
		getContentPane().add(buttonCapDelete);
		buttonCapDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				String cap = textCap.getText();
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_CAP_DELETE,Integer.valueOf(route),Integer.valueOf(cap),null);
				net.send(pack);
			}
		});
		
		JButton buttonCapCapture = new JButton("捕捉cap");
		buttonCapCapture.setBounds(444, 364, 90, 20);
		getContentPane().add(buttonCapCapture);
		buttonCapCapture.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				String cap = textCap.getText();
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_CAP_CAPTURE,Integer.valueOf(route),Integer.valueOf(cap),null);
				net.send(pack);
			}
		});
		
		JButton buttonExeRoute2 = new JButton("执行路径2");
		buttonExeRoute2.setBounds(444, 384, 90, 20);
		getContentPane().add(buttonExeRoute2);
		buttonExeRoute2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					return;
				}
				String route = textRoute.getText();
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_EXE_ROUTE2,Integer.valueOf(route),0,null);
				net.send(pack);
			}
		});
		
		JButton buttonConnect = new  JButton("连接");
		buttonConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String address = textAddress.getText();
				String port_s = textPort.getText();
				String ID_s = textID.getText();
				try{
					int port = Integer.parseInt(port_s);
					int ID = Integer.parseInt(ID_s);
					// Any failure, whether a bad port or ID or an exception from TCPQuery, is
					// caught below and reported as a format error.
					net = new TCPQuery(address,port,2333,ID);
					// The flag is set before the thread check, so a thread that is still finishing
					// after Disconnect keeps looping and no second thread is started.
					networkthread_running = true;
					if(get_agv_state_thread == null){
						get_agv_state_thread = new GetAGVStateThread();
						get_agv_state_thread.start();
					}
					// Fetches the map immediately, rather than waiting for the polling thread's
					// first qualifying pass.
					agv_get_map();
				}catch(Exception e1){
					e1.printStackTrace();
					JOptionPane.showMessageDialog(instance, "数据格式错误");
					return;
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
				// Only stops polling. The thread itself then marks the state offline and repaints.
				networkthread_running = false;
			}
		});
		
		JButton buttonStartMapping = new JButton("开始建图");
		buttonStartMapping.setBounds(884, 424, 93, 23);
		getContentPane().add(buttonStartMapping);
		buttonStartMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mapping can start only from the free state. Any other state produces a dialog
				// that says whether the window is disconnected or busy.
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
		buttonStopMapping.setBounds(884, 457, 93, 23);
		getContentPane().add(buttonStopMapping);
		buttonStopMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(state != SystemState.map){
					JOptionPane.showMessageDialog(instance, "AGV未处在建图状态");
					return;
				}
				agv_send(TCPDataPackage.FUNCTION_MAPPING_END,0,0);
			}
		});
		
		JButton buttonSave = new JButton("导出");
		buttonSave.setBounds(440, 508, 65, 23);
		getContentPane().add(buttonSave);
		
		JButton buttonLoadMap = new JButton("加载地图");
		buttonLoadMap.setBounds(884, 490, 93, 23);
		getContentPane().add(buttonLoadMap);
		
		JButton buttonUnloadMap = new JButton("卸载地图");
		buttonUnloadMap.setBounds(884, 523, 93, 23);
		getContentPane().add(buttonUnloadMap);
		
		// Each handler changes the accumulated wheel speeds and then tries to send them. Forward
		// and back change both wheels equally, and turns change them in opposite directions.
		ActionListener move_up = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed += 50;
				agv_right_speed += 50;
				agv_move();
			}
		};
		ActionListener move_down = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed -= 50;
				agv_right_speed -= 50;
				agv_move();
			}
		};
		ActionListener move_left = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed -= 50;
				agv_right_speed += 50;
				agv_move();
			}
		};
		ActionListener move_right = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_left_speed += 50;
				agv_right_speed -= 50;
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
		JButton buttonUp = new JButton("w");
		buttonUp.setMargin(new Insets(0,0,0,0));
		buttonUp.setBounds(771,166,30,30);
		// WHEN_IN_FOCUSED_WINDOW lets W, A, S, D and Q drive the motion handlers whichever
		// component has focus.
		buttonUp.registerKeyboardAction(move_up, KeyStroke.getKeyStroke(KeyEvent.VK_W, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonUp.addActionListener(move_up);
		getContentPane().add(buttonUp);
		
		JButton buttonDown = new JButton("s");
		buttonDown.setMargin(new Insets(0,0,0,0));
		buttonDown.setBounds(771,251,30,30);
		buttonDown.registerKeyboardAction(move_down, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonDown.addActionListener(move_down);
		getContentPane().add(buttonDown);
		
		JButton buttonLeft = new JButton("a");
		buttonLeft.setMargin(new Insets(0,0,0,0));
		buttonLeft.setBounds(725,210,30,30);
		buttonLeft.registerKeyboardAction(move_left, KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonLeft.addActionListener(move_left);
		getContentPane().add(buttonLeft);
		
		JButton buttonRight = new JButton("d");
		buttonRight.setMargin(new Insets(0,0,0,0));
		buttonRight.setBounds(816,210,30,30);
		buttonRight.registerKeyboardAction(move_right, KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonRight.addActionListener(move_right);
		getContentPane().add(buttonRight);
		
		JButton buttonStop = new JButton("q");
		buttonStop.setMargin(new Insets(0,0,0,0));
		buttonStop.setBounds(771,211,30,30);
		buttonStop.registerKeyboardAction(move_stop, KeyStroke.getKeyStroke(KeyEvent.VK_Q, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonStop.addActionListener(move_stop);
		getContentPane().add(buttonStop);
		/**
		 * 导航与定位的UI*/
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
		
		
		JCheckBox checkBinarization = new JCheckBox("二值化");
		checkBinarization.setBounds(511, 508, 65, 23);
		getContentPane().add(checkBinarization);
		checkBinarization.setSelected(false);
		checkBinarization.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Toggling only redraws. The threshold itself changes through the "b" button.
				do_binarization = checkBinarization.isSelected();
				repaint();
			}
			
		});
		
		textBinarization = new JTextField();
		textBinarization.setText("50");
		textBinarization.setHorizontalAlignment(SwingConstants.LEFT);
		textBinarization.setBounds(577, 508, 30, 23);
		getContentPane().add(textBinarization);
		textBinarization.setColumns(10);
		
		JButton buttonBinarization = new JButton("b");
		buttonBinarization.setMargin(new Insets(0,0,0,0));
		buttonBinarization.setBounds(608,508,40,23);
		getContentPane().add(buttonBinarization);
		
		JButton buttonError = new JButton("errorlog");
		buttonError.setBounds(873, 217, 93, 23);
		getContentPane().add(buttonError);
		
		JButton button_hidden = new JButton("隐藏墙");
		button_hidden.setBounds(489, 465, 93, 30);
		button_hidden.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				draw_map = !draw_map;
				repaint();
			}
		});
		getContentPane().add(button_hidden);
		
		JButton buttonUpdateMap = new JButton("更新地图");
		buttonUpdateMap.setBounds(753, 508, 93, 23);
		buttonUpdateMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_get_map();
			}
		});
		getContentPane().add(buttonUpdateMap);
		buttonError.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_ERROR_LOG,0,0);
			}
		});
		// E sends the same error log request as the button.
		buttonError.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agv_send(TCPDataPackage.FUNCTION_ERROR_LOG,0,0);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_E, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonBinarization.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The threshold is read only while binarization is enabled. Otherwise the button
				// does nothing.
				if(do_binarization){
					int n;
					try{
						n = Integer.parseInt(textBinarization.getText());
						// Clamps the threshold to 1..99 and writes the clamped value back to the
						// field. For example, 150 becomes 99 and 0 becomes 1.
						if(n>99){
							textBinarization.setText("99");
							n = 99;
						}else if(n<1){
							textBinarization.setText("1");
							n = 1;
						}
						binarization = n;
						repaint();
					}catch(Exception err){
						// Unparsable text is replaced with the current threshold, which stays
						// unchanged.
						textBinarization.setText(""+binarization);
					}
				}
			}
		});

		buttonSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(map_data == null){
					JOptionPane.showMessageDialog(instance, "无地图数据");
					return;
				}
				final JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));  //设置当前目录
				int value = chooser.showSaveDialog(instance);  //显示Save File对话框
				if (value == JFileChooser.APPROVE_OPTION){  //如果文件被选中，则执行处理操作
					File newFile = chooser.getSelectedFile();  //获取选定的文件
					try {
						if(newFile.exists()){
							newFile.delete();
						}
						newFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(newFile);
						byte[] data;
						// Export matches the view: with binarization on, it writes a thresholded
						// copy built from the same percentage value.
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
				//打开对话框，选择文件
				final JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));  //设置当前目录
				int value = chooser.showOpenDialog(instance);  //显示Open File对话框
				if (value == JFileChooser.APPROVE_OPTION){  //如果文件被选中，则执行处理操作
					File newFile = chooser.getSelectedFile();
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(newFile);
						// available() is taken as the file size. The loop reads until the buffer
						// is full or the stream ends early.
						int size = fis.available();
						byte[] b = new byte[size];
						int read = 0;
						int sum = 0;
						while(sum<size && (read = fis.read(b, sum, (size-sum)))>=0 ){
							sum += read;
						}
						if(sum < size){
							JOptionPane.showMessageDialog(instance, "读取文件失败");
							return;
						}
						// load_map replaces any current map, including one received from the
						// device. Parse failure leaves it null and shows the dialog below.
						load_map(b);
						if(map_data == null){
							JOptionPane.showMessageDialog(instance, "读取文件失败");
							return;
						}
						JOptionPane.showMessageDialog(instance, "请在图上点出AGV当前的大致位置，并点击上传地图");
						buttonStartLocating.setVisible(true);
						buttonCancelLocating.setVisible(true);
						// The chosen point restarts at the origin, so uploading without clicking
						// sends 0, 0.
						choose_x = 0;
						choose_y = 0;
						choosing_point = true;
						repaint();
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(instance, "读取文件失败");
					} finally {
						if(fis != null){
							try{
								fis.close();
							}catch(Exception e2){
								
							}
						}
					}
				}
			}
		});
		
		buttonStartLocating.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(net==null){
					JOptionPane.showMessageDialog(instance, "未连接");
					return;
				}
				// The payload is choose_x and choose_y as two 8-byte doubles, followed by the map
				// bytes from offset 16.
				final byte[] b_map = map_data.toByteArray();
				final byte[] all_data = new byte[b_map.length+16];
				Data2Byte.double2Bytes(choose_x, all_data, 0);
				Data2Byte.double2Bytes(choose_y, all_data, 8);
				System.arraycopy(b_map, 0, all_data, 16, b_map.length);
				// arg1 is fixed at 1 for this upload. After sending, the window leaves
				// point-choosing mode whatever the reply.
				TCPDataPackage pack = new TCPDataPackage(net.getTarget_id(),TCPDataPackage.FUNCTION_UPLOAD_MAP,1,0,all_data);
				net.send(pack);
				
				buttonStartLocating.setVisible(false);
				buttonCancelLocating.setVisible(false);
				choosing_point = false;
				repaint();
			}
		});
		
		buttonCancelLocating.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonStartLocating.setVisible(false);
				buttonCancelLocating.setVisible(false);
				buttonStartNavi.setVisible(false);
				choosing_point = false;
				repaint();
			}
		});
		
		// Unloading drops the loaded map and leaves point picking as 取消上传 does.
		buttonUnloadMap.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing map_data blanks the panel, but the next periodic agv_get_map can refill
				// it while the device is mapping, locating or navigating.
				map_data = null;
				for(ActionListener cancel : buttonCancelLocating.getActionListeners()){
					cancel.actionPerformed(e);
				}
			}
		});
		
		// These frame-level listeners pan with drags that begin outside the map panel. Presses on
		// the panel go to the panel's own listeners.
		addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
			@Override
			public void mousePressed(MouseEvent e) {
				mouse_down1 = true;
				mouse_x = e.getX();
				mouse_y = e.getY();
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				mouse_down1 = false;
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if(!mouse_down1){//检查左键按下状态
					return;
				}
				int now_x = e.getX();
				int now_y = e.getY();
				int delta_x = now_x - mouse_x;
				int delta_y = now_y - mouse_y;
				// Same panning rule as the panel. Frame coordinates are used only as deltas, so
				// the offset between frame and panel cancels out.
				double move_x = (double)delta_x/scaling;	//1像素对应的真实单位
				double move_y = (double)delta_y/scaling;
				center_x -= move_x;
				center_y += move_y;
				mouse_x = now_x;
				mouse_y = now_y;
				repaint();
			}
			@Override
			public void mouseMoved(MouseEvent e) {
			}
		});
		
	}
}
