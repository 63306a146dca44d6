/*
 * Polls a TCP peer for reflector points about every half second on a background thread and plots
 * them on a fixed grid centred on the world origin. GetPointThread decodes each reply into a new
 * double array and swaps it into points. PointPanel.paint reads whichever array is current and
 * draws one-unit grid lines, the axes, and a dot for each x,y pair.
 */
package ui;

import data.Data2Byte;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import tcp.TCPDataPackage;
import tcp.TCPQuery;

public class RadarDataFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	//绘制画面起点坐标
	private static final int paint_start_x=30,paint_start_y=50,paint_size=400;

	//contentpane
	private JPanel contentPane;
	
	//网络发送接口
	private TCPQuery net=null;
	
	//反光板点
	private double[] points=new double[0];
	
	//缩放比例
	private int scaling=32;
	/**
	 * There is no view centre: world 0 is always the panel centre, so at scaling 32, x=1 maps to
	 * column 232.
	 */
	private int from_global_x(double x) {
		double d_x=paint_size/2;
		d_x+=scaling*x;
		return (int)d_x;
	}
	
	//world坐标转paint坐标
	private int from_global_y(double y) {
		double d_y=paint_size/2;
		d_y-=scaling*y;
		return (int)d_y;
	}
	
	//获取数据的线程
	private GetPointThread get_point_thread=null;
	//搜索反光板数据 绘图的线程
	class GetPointThread extends Thread{
		@Override
		public void run() {
			while (networkthread_running) {
				//发送数据将radar数据获取到本地
				TCPDataPackage pack=new TCPDataPackage(net.getTarget_id(), 126, 0, 0, null);
				TCPDataPackage recv=net.send(pack);
				// A missing or empty reply ends the thread, so polling stops for good and the last
				// points stay on screen.
				if (recv==null || (recv.data_2.length==0))
					return;
				//解析收到的数据
				byte[] datas=recv.data_2;
				// Each 8 bytes form one double, and a trailing partial group is dropped, so 20
				// bytes give 2 values.
				int size=datas.length/8;
				double[] new_points=new double[size];
				for (int i=0;i<size;i++) {
					new_points[i]=Data2Byte.bytes2Double(datas, i*8);
				}
				// Assigning a freshly built array replaces the data in one step instead of
				// changing the array that paint may be reading.
				points=new_points;
				repaint();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * 角点绘图类
	 */
	class PointPanel extends JPanel{
		private static final long serialVersionUID = 1L;
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, paint_size, paint_size);
			g.setColor(Color.BLACK);
			//画出框线
			g.drawRect(0, 0, paint_size, paint_size);
			int x=0,y=0;
			//画坐标系 格线
			g.setColor(Color.GRAY);
			double n=0;
			// Lines fall at whole world units, walking outward from 0 until a position leaves the
			// panel; at scaling 32 the rightward walk draws columns 200 to 392 and stops at n=7,
			// column 424.
			for (n=0;;n+=1) {
				x=from_global_x(n);
				if (x<0 || x>=paint_size)
					break;
				g.drawLine(x, 0, x, paint_size);
			}
			for (n=-1;;n-=1) {
				x=from_global_x(n);
				if (x<0 || x>=paint_size)
					break;
				g.drawLine(x, 0, x, paint_size);
			}
			for (n=0;;n+=1) {
				y=from_global_y(n);
				if (y<0 || y>=paint_size)
					break;
				g.drawLine(0, y, paint_size, y);
			}
			for (n=-1;;n-=1) {
				y=from_global_y(n);
				if (y<0 || y>=paint_size)
					break;
				g.drawLine(0, y, paint_size, y);
			}
			//画出原点 坐标系
			x=from_global_x(0);y=from_global_y(0);
			if (x>=0 && x<paint_size && y>=0 && y<paint_size) {
				int dx=20,dy=-20;
				if (x+dx>paint_size)
					dx=paint_size-x;
				if (y+dy<0)
					dy=0-y;
				g.setColor(Color.RED);
				g.drawLine(x, y, x+dx, y);
				g.setColor(Color.BLUE);
				g.drawLine(x, y, x, y+dy);
			}
			//画反光板点
			g.setColor(Color.BLACK);
			// Reads points as x,y pairs, from one array even if a new one is swapped in meanwhile.
			double[] points=RadarDataFrame.this.points;
			for (int i=0;i<points.length;i+=2) {
				x=from_global_x(points[i]);
				y=from_global_y(points[i+1]);
				g.fillOval(x-3, y-3, 6, 6);
			}
		}
	}
	
	public static void main(String[] args) {
		//访问ip
		String addr=args[0];
		//访问端口
		int port=Integer.parseInt(args[1]);
		RadarDataFrame frame=new RadarDataFrame(addr,port,1);
		frame.setVisible(true);
	}
	
	//是否允许网络线程
	private boolean networkthread_running=true;


	/**
	 * Create the frame.
	 */
	public RadarDataFrame(String address,int port,int ID) {
		net=new TCPQuery(address,port,0,ID);
		// Initial points (1,0) and (2,0) are drawn until the first reply replaces them.
		points=new double[] {1,0,2,0};
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 550, 500);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		PointPanel panel=new PointPanel();
		panel.setBounds(paint_start_x, paint_start_y, paint_size, paint_size);
		getContentPane().add(panel);
		repaint();
		// Polling starts only after the panel has been added, so the repaints it triggers have a
		// panel to draw.
		get_point_thread=new GetPointThread();
		get_point_thread.start();
	}
}
