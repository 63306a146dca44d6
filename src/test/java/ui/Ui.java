/*
 * Test helpers that work on live Swing windows from the test thread. Lookups walk the component
 * tree by type and label. Each action is handed to the event thread with invokeAndWait. Clicks
 * that open a modal dialog are queued with invokeLater instead, so the test thread can find and
 * answer the dialog while it is showing. waitFor polls with a ten second limit, and get reads
 * private fields by reflection.
 */
package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the real windows: finds their controls by label, clicks them and answers their dialogs. */
class Ui {
	/**
	 * Walks depth-first over the whole tree, so nested panels are searched too; a container is
	 * listed before its children.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test, String what) {
		// Fails the test, naming what was sought, when nothing matches; when several match, the
		// first in tree order wins.
		return all(root, type).stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("no " + what));
	}

	/** The visible button with this text. */
	static JButton button(Container root, String text) {
		// Hidden buttons with the same text are skipped.
		return find(root, JButton.class, b -> b.getText().equals(text) && b.isVisible(), "button " + text);
	}

	static JCheckBox checkBox(Container root, String text) {
		return find(root, JCheckBox.class, c -> c.getText().equals(text), "check box " + text);
	}

	static boolean shows(Container root, String text) {
		return all(root, JButton.class).stream().anyMatch(b -> b.getText().equals(text) && b.isVisible());
	}

	/** The nearest component of the type to the right of anchor, on its row. */
	static <T extends Component> T rightOf(Component anchor, Class<T> type) {
		// Only components under the anchor's parent are searched. One counts as on the row when
		// its top is within 5 px of the anchor's, and the smallest x wins.
		return all(anchor.getParent(), type).stream()
				.filter(c -> c.getX() > anchor.getX() && Math.abs(c.getY() - anchor.getY()) <= 5)
				.min(Comparator.comparingInt(Component::getX)).orElseThrow(() -> new AssertionError("nothing right of " + anchor));
	}

	/** The text field right of the label with this text. */
	static JTextField field(Container root, String label) {
		return rightOf(find(root, JLabel.class, l -> l.getText().equals(label), "label " + label), JTextField.class);
	}

	static JComponent panel(Container root) {
		// The drawing panel is the first component whose class is nested in the window's own
		// class.
		return find(root, JComponent.class, c -> c.getClass().getEnclosingClass() == root.getClass(), "drawing panel");
	}

	static void onEdt(Runnable r) {
		try {
			// Blocks until r has run. Calling this from the event thread itself makes
			// invokeAndWait throw.
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the window's main and returns the window it built. */
	static JFrame open(String name) throws Exception {
		Class<?> type = Class.forName("ui." + name);
		onEdt(() -> {
			try {
				type.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// The window's main must have set the class's static field instance, which is returned.
		return get(type, "instance");
	}

	static void click(AbstractButton b) {
		onEdt(b::doClick);
	}

	static void type(JTextField field, String text) {
		onEdt(() -> field.setText(text));
	}

	/** Presses a key in the window, as its key bindings see it. */
	static void key(JFrame frame, int code) {
		onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(frame, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void mouse(Component c, int id, int x, int y) {
		// Drags carry the button-1 down mask so handlers see the button held; other events carry
		// no modifiers.
		int modifiers = (id == MouseEvent.MOUSE_DRAGGED) ? MouseEvent.BUTTON1_DOWN_MASK : 0;
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Clicks b and answers the message dialog it opens; returns the message. */
	static String clickForMessage(AbstractButton b) {
		// The click is queued rather than run with invokeAndWait, because it blocks inside the
		// modal dialog until that dialog is answered.
		SwingUtilities.invokeLater(b::doClick);
		return answerMessage();
	}

	static String answerMessage() {
		JOptionPane pane = dialogWith(JOptionPane.class);
		// Setting the value makes the option pane close its dialog. The empty task after it waits
		// until the event thread has handled that.
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		onEdt(() -> {});
		return pane.getMessage().toString();
	}

	/** Clicks b and chooses file in the file dialog it opens. */
	static void clickForFile(AbstractButton b, File file) {
		SwingUtilities.invokeLater(b::doClick);
		JFileChooser chooser = dialogWith(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file.getAbsoluteFile());
			chooser.approveSelection();
		});
		// Waits for one more pass of the event thread, so the button's handler can carry on with
		// the chosen file before this returns.
		onEdt(() -> {});
	}

	static <T extends Component> T dialogWith(Class<T> type) {
		List<T> found = new ArrayList<>();
		// Polls every showing JDialog; the first matching component found is returned.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing())
					found.addAll(all((Container) w, type));
			}
			return !found.isEmpty();
		}, "a dialog with " + type.getSimpleName());
		return found.get(0);
	}

	static void waitFor(BooleanSupplier condition, String what) {
		// The deadline is ten seconds from now, and the condition is checked every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A field of the object, or a static field when target is a class. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) {
		try {
			Class<?> type = (target instanceof Class) ? (Class<?>) target : target.getClass();
			// getDeclaredField sees only fields declared by that class itself, not inherited ones.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static BufferedImage draw(JComponent c) {
		// Sized to the component's current bounds; a zero width or height makes the BufferedImage
		// constructor throw.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			Graphics g = image.getGraphics();
			c.paint(g);
			g.dispose();
		});
		return image;
	}

	/** How many pixels have exactly this colour. */
	static int count(BufferedImage image, int rgb) {
		int n = 0;
		// The alpha byte is masked off, so rgb must be a 24-bit value such as Color.RED.getRGB() &
		// 0xFFFFFF.
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}
}
