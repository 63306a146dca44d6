/*
 * Shows a grid map in a 400-pixel panel that the user can pan by dragging, zoom with the + and -
 * buttons, and save or load as bytes through file dialogs. The frame's fields hold the view state
 * that every listener shares: the world point at the panel centre, the pixels per world unit, the
 * cursor position, and the layer and threshold switches. Listeners change that state and call
 * repaint. MapPanel.paint then reads it back, mapping each panel pixel to world coordinates with
 * to_global_x/y and mapping the world origin back to pixels with from_global_x/y.
 */
package ui;

import data.GridMap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MapEditerFrame extends JFrame{
	private static final long serialVersionUID = 1L;
	
	//显示的地图
	private GridMap map_data=null;
	
	//world坐标系下，图片中心对应的坐标
	private double center_x=0,center_y=0;
	
	//缩放比例
	private int scaling=16;
	
	//绘制画面起点坐标
	private static final int paint_start_x=30,paint_start_y=50,paint_size=400;

	/**
	 * World coordinates under the cursor, shown as a readout in the panel's top-right corner.
	 */
	private double mouse_pointer_x=0,mouse_pointer_y=0;
	private boolean do_binarization=false;
	/**
	 * Threshold in percent; paint divides it by 100 and save passes it on, so 50 means a cut at
	 * 0.5.
	 */
	private int binarization=50;
	private boolean draw_map=true;
	private boolean draw_landmark=true;
	private boolean draw_area=true;
	private boolean draw_cap_point=true;
	private boolean select_brush=false;
	private int brush_size=1;
	
	//paint坐标转world坐标
	private double to_global_x(int paint_x) {
		// paint_size/2 is the integer 200, so panel column 200 maps to center_x; at scaling 16
		// with center_x 0, column 232 gives (232-200)/16 = 2.0.
		double ret=paint_x-paint_size/2;
		ret/=scaling;
		ret+=center_x;
		return ret;
	}
	
	//paint坐标转world坐标
	private double to_global_y(int paint_y) {
		double ret=paint_y-paint_size/2;
		// Screen rows grow downward while world y grows upward, hence the negated offset: row 232
		// at scaling 16 gives -2.0.
		ret=-ret/scaling;
		ret+=center_y;
		return ret;
	}
	
	//world坐标转paint坐标
	private int from_global_x(double x) {
		double d_x=paint_size/2;
		d_x+=scaling*x;
		d_x-=scaling*center_x;
		// The cast truncates toward zero; x=2 at scaling 16 with center_x 0 gives 200+32 = 232,
		// the inverse of to_global_x.
		return (int)d_x;
	}
	
	//world坐标转paint坐标
	private int from_global_y(double y) {
		double d_y=paint_size/2;
		// Subtracting scaling*y flips the axis back, so world y=2 lands 32 pixels above the
		// centre, at row 168.
		d_y-=scaling*y;
		d_y+=scaling*center_y;
		return (int)d_y;
	}
	
	/*
	 * 地图绘图类
	 */
	class MapPanel extends JPanel{
		private static final long serialVersionUID = 1L;
		
		MapPanel() {
			//注册鼠标监听
			addMouseListener(new MouseListener() {
				
				@Override
				public void mouseReleased(MouseEvent e) {
					mouse_down1=false;
					
				}
				
				@Override
				public void mousePressed(MouseEvent e) {
					// Starts a drag and records the anchor pixel that mouseDragged measures each
					// step against.
					mouse_down1=true;
					mouse_x=e.getX();
					mouse_y=e.getY();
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
			addMouseMotionListener(new MouseMotionListener() {
				
				@Override
				public void mouseMoved(MouseEvent e) {
					int x=e.getX(),y=e.getY();
					// Only positions inside the drawn square update the readout, so moving outside
					// it keeps the last value.
					if (x>=0 && x<paint_size && y>=0 && y<paint_size) {
						mouse_pointer_x=to_global_x(x);
						mouse_pointer_y=to_global_y(y);
						repaint();
					}
				}
				
				@Override
				public void mouseDragged(MouseEvent e) {
					if (!mouse_down1)
						return;
					int now_x=e.getX(),now_y=e.getY();
					int delta_x=now_x-mouse_x,delta_y=now_y-mouse_y;
					// Pixel motion becomes world motion by dividing by scaling. center_x is
					// decreased so the map follows the cursor, and center_y is increased because
					// world y points up; dragging 32 pixels right at scaling 16 lowers center_x by
					// 2.
					double move_x=(double)delta_x/scaling,move_y=(double)delta_y/scaling;
					center_x-=move_x;
					center_y+=move_y;
					// Moving the anchor to the current point makes each event apply only the
					// motion since the previous event.
					mouse_x=now_x;
					mouse_y=now_y;
					repaint();
				}
			});
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, paint_size, paint_size);
			g.setColor(Color.BLACK);
			//画出框线
			g.drawRect(0, 0, paint_size, paint_size);
			double bina=binarization/100.0;
			if (map_data!=null) {
				//画墙壁 反光板
				int i,j;
				// Samples the map once per panel pixel, 160000 lookups per repaint, and draws each
				// sample as a one-pixel line.
				scan:
				for (i=0;i<paint_size;i++) {
					for (j=0;j<paint_size;j++) {
						double x=to_global_x(i);
						double y=to_global_y(j);
						// Landmark cells above 0.5 are drawn red and take precedence over the map
						// layer.
						if (draw_landmark && map_data.landmarks!=null && map_data.landmarks.get(x, y)>0.5)
							g.setColor(Color.RED);
						else if (draw_map) {
							double v=map_data.get(x, y);
							// With binarization on, every value above the threshold becomes fully
							// dark and every other value becomes white.
							if (do_binarization) {
								if (v>bina)
									v=1;
								else
									v=0;
							}
							// Clamping to 0..0.95 keeps the gray level inside Color's 0..255
							// range; the darkest shade is 255-(int)(0.95*255) = 13 rather than
							// pure black.
							if (v<0)
								v=0;
							if (v>0.95)
								v=0.95;
							int gray=255-(int)(v*255);
							try {
								g.setColor(new Color(gray, gray, gray));
							} catch (Exception e) {
								e.printStackTrace();
								// The label makes a failed colour stop the whole scan, not just
								// the current column.
								break scan;
							}
						}
						else {
							g.setColor(Color.WHITE);
						}
						g.drawLine(i, j, i, j);
					}
				}
			}
			//画出原点 坐标系
			int x,y;
			x=from_global_x(0);y=from_global_y(0);
			if (x>=0 && x<paint_size && y>=0 && y<paint_size) {
				// The red x axis runs 20 pixels right and the blue y axis 20 pixels up, both
				// shortened at the panel edge; an origin at column 390 gets dx = 10.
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
			//画出所选画笔笔的大小
			if (select_brush) {
				g.setColor(Color.BLACK);
				// Circle of radius brush_size centred on the last pressed or dragged position.
				g.drawOval(mouse_x-brush_size, mouse_y-brush_size, brush_size*2, brush_size*2);
			}
			//画出当前地图缩放倍数 写出鼠标在world坐标系下的坐标
			g.setColor(Color.BLACK);
			g.drawString("x"+scaling, paint_size-25, 15);
			String mouse_info=String.format("( %.4f,%.4f)", mouse_pointer_x,mouse_pointer_y);
			// Right-aligns the readout by assuming about 5 pixels per character.
			g.drawString(mouse_info, paint_size-15-mouse_info.length()*5, 30);
		}
	}
	
	public static void main(String[] args) {
		// instance is the parent of this frame's dialogs and is assigned only here.
		instance=new MapEditerFrame();
		instance.setVisible(true);
	}
	

	private static MapEditerFrame instance = null;
	//缩放按钮
	private JButton scaling_up=new JButton("+");
	private JButton scaling_down=new JButton("-");
	private JTextField textBinarization;
	
	public MapEditerFrame() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 916, 500);
		// With the null layout, each component is placed by the absolute setBounds calls that
		// follow.
		getContentPane().setLayout(null);
		MapPanel panel=new MapPanel();
		panel.setBounds(paint_start_x, paint_start_y, paint_size, paint_size);
		getContentPane().add(panel);
		
		//自制缩放按钮
		scaling_up.setBounds(440, 364, 39, 30);
		scaling_up.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Doubling stops at 256 and halving stops at 1, so scaling stays a power of two
				// and integer halving never drops a remainder.
				if (scaling<256) {
					scaling=scaling*2;
					repaint();
				}

			}
		});
		scaling_down.setBounds(440, 404, 39, 30);
		scaling_down.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (scaling>1) {
					scaling=scaling/2;
					repaint();
				}
			}
		});
		getContentPane().add(scaling_up);
		getContentPane().add(scaling_down);
		
		textBinarization = new JTextField();
		textBinarization.setText("50");
		textBinarization.setHorizontalAlignment(JTextField.LEFT);
		textBinarization.setBounds(572, 409, 30, 21);
		getContentPane().add(textBinarization);
		textBinarization.setColumns(10);
		
		JButton buttonBinarization = new JButton("");
		buttonBinarization.setBounds(608, 408, 25, 23);
		getContentPane().add(buttonBinarization);
		buttonBinarization.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button acts only while the binarization checkbox is on. The entered number
				// is clamped to 1..99, and text that does not parse is replaced by the current
				// threshold.
				if (do_binarization) {
					try {
						int n=Integer.parseInt(textBinarization.getText());
						if (n>99) {
							textBinarization.setText("99");
							n=99;
						}
						else if (n<1) {
							textBinarization.setText("1");
							n=1;
						}
						binarization=n;
						repaint();
					} catch (Exception err) {
						textBinarization.setText(binarization+"");
					}
				}
			}
		});
		
		JCheckBox checkBinarization = new JCheckBox("二值化");
		checkBinarization.setBounds(501, 408, 65, 23);
		getContentPane().add(checkBinarization);
		checkBinarization.setSelected(false);
		checkBinarization.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				do_binarization=checkBinarization.isSelected();
				repaint();
			}
		});
		
		JButton buttonSave = new JButton("保存地图");
		buttonSave.setBounds(124, 10, 93, 23);
		getContentPane().add(buttonSave);
		buttonSave.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (map_data==null) {
					JOptionPane.showMessageDialog(instance, "无地图数据");
					return;
				}
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				int value = chooser.showSaveDialog(instance);
				if (value==JFileChooser.APPROVE_OPTION) {
					File newFile = chooser.getSelectedFile();
					try {
						// An existing file is deleted and recreated, so its old contents are fully
						// replaced.
						if (newFile.exists())
							newFile.delete();
						newFile.createNewFile();
						FileOutputStream fos=new FileOutputStream(newFile);
						byte[] bytes;
						// With binarization on, the saved bytes come from map_data.binarization at
						// the current threshold rather than from the raw map.
						if (do_binarization) {
							bytes=map_data.binarization(binarization).toByteArray();
						}
						else {
							bytes=map_data.toByteArray();
						}
						fos.write(bytes);
						fos.flush();
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(instance, "写入文件失败");
					}
				}
			}
		});
		
		JButton buttonLoadMap = new JButton("加载地图");
		buttonLoadMap.setBounds(21, 10, 93, 23);
		getContentPane().add(buttonLoadMap);
		buttonLoadMap.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				int value = chooser.showOpenDialog(instance);
				if (value==JFileChooser.APPROVE_OPTION ) {
					File newFile = chooser.getSelectedFile();
					FileInputStream fis=null;
					try {
						fis=new FileInputStream(newFile);
						// available() is taken as the file length, and the loop keeps reading
						// until that many bytes arrive. A short read reports failure and leaves
						// map_data unchanged.
						int size=fis.available();
						byte[] b=new byte[size];
						int read,sum=0;
						while (sum<size) {
							read=fis.read(b, sum, size-sum);
							if (read<0)
								break;
							else
								sum+=read;
						}
						if (sum<size) {
							JOptionPane.showMessageDialog(instance, "读取文件失败");
							return;
						}
						map_data=GridMap.from_bytes(b);
						repaint();
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(instance, "读取文件失败");
					}
					finally {
						// Runs on every path, including the early return after a short read, so
						// the stream is closed.
						if(fis!=null) {
							try {
								fis.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		});
		
		JCheckBox checkDrawMap = new JCheckBox("地图");
		checkDrawMap.setBounds(440, 258, 84, 23);
		getContentPane().add(checkDrawMap);
		checkDrawMap.setSelected(true);
		checkDrawMap.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				draw_map=checkDrawMap.isSelected();
				repaint();
			}
		});
		
		JCheckBox checkDrawLandmark = new JCheckBox("反光板");
		checkDrawLandmark.setBounds(440, 283, 84, 23);
		getContentPane().add(checkDrawLandmark);
		checkDrawLandmark.setSelected(true);
		checkDrawLandmark.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				draw_landmark=checkDrawLandmark.isSelected();
				repaint();
			}
		});
		
		JCheckBox checkDrawArea = new JCheckBox("通行区");
		checkDrawArea.setBounds(440, 306, 65, 23);
		getContentPane().add(checkDrawArea);
		checkDrawArea.setSelected(true);
		checkDrawArea.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				draw_area=checkDrawArea.isSelected();
				repaint();
			}
		});
		
		JCheckBox checkDrawCap = new JCheckBox("CAP点");
		checkDrawCap.setBounds(440, 331, 65, 23);
		getContentPane().add(checkDrawCap);
		checkDrawCap.setSelected(true);
		checkDrawCap.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				draw_cap_point=checkDrawCap.isSelected();
				repaint();
			}
		});
		
		JLabel lblNewLabel = new JLabel("地图编辑");
		lblNewLabel.setBounds(572, 14, 54, 15);
		getContentPane().add(lblNewLabel);
		
		JLabel lblNewLabel_1 = new JLabel("选择图层");
		lblNewLabel_1.setBounds(579, 39, 54, 15);
		getContentPane().add(lblNewLabel_1);
		
		comboBoxEdit = new JComboBox<String>();
		comboBoxEdit.setBounds(643, 36, 127, 21);
		getContentPane().add(comboBoxEdit);
		comboBoxEdit.addItem("地图");
		comboBoxEdit.addItem("反光板");
		comboBoxEdit.addItem("通行区");
		comboBoxEdit.setSelectedIndex(0);
	}
	
	JComboBox<String> comboBoxEdit;
	
	/**
	 * Set by mousePressed and cleared by mouseReleased; mouseDragged ignores motion while it is
	 * false.
	 */
	private boolean mouse_down1=false;
	/**
	 * Last press or drag position in panel pixels, used both as the drag anchor and as the brush
	 * circle centre.
	 */
	private int mouse_x=0,mouse_y=0;
}
