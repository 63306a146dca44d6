package ui;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import agv.AgvStandIn;
import data.TestMaps;

/** A window under test and the stand-in AGV it talks to, which starts with the sample map. */
abstract class AgvWindowTest {
	AgvStandIn agv;
	JFrame frame;

	@BeforeEach
	void startAgv() throws Exception {
		// Port 0 lets the system pick a free port, which connect reads back through agv.port().
		agv = new AgvStandIn(0, TestMaps.sample().toByteArray());
		new Thread(agv).start();
	}

	@AfterEach
	void stop() throws Exception {
		if (frame != null) {
			Ui.click(Ui.button(frame, "断开"));
			Ui.waitFor(() -> Ui.get(frame, "get_agv_state_thread") == null, "polling to stop");
			Ui.onEdt(frame::dispose);
		}
		agv.close();
	}

	void connect() {
		Ui.type(Ui.field(frame, "Address"), "127.0.0.1");
		Ui.type(Ui.field(frame, "Port"), "" + agv.port());
		Ui.type(Ui.field(frame, "ID"), "1");
		Ui.click(Ui.button(frame, "连接"));
		Ui.waitFor(() -> state() == 1, "Free");
	}

	int state() {
		return Ui.get(frame, "state");
	}

	List<AgvStandIn.Request> sent(int function) {
		// Streaming a synchronized list needs its lock held by hand, or a request recorded
		// meanwhile could change it mid-iteration.
		synchronized (agv.requests) {
			return agv.requests.stream().filter(r -> r.function == function).collect(Collectors.toList());
		}
	}
}
