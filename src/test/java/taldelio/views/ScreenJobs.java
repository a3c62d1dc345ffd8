/*
 * Base for Swing screen tests. Before each test it starts a ShopServer on a free local port,
 * points Core's httpRoot at it, resets Core's current-state fields and opens an Application. After
 * each test it disposes the window and stops the server. Subclasses drive the screens through
 * helpers that mostly do their Swing work on the event thread via edt, and they read the current
 * screen with view(). The helpers chain: pack calls home, which calls login. Each expects the
 * screen the one before it left, so a test must start them from the login screen.
 */
package taldelio.views;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import shopstub.ShopServer;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Box;
import taldelio.model.Demand;

/**
 * The screens as Application joins them, against a fresh shop stand-in for each test; the test
 * sets the scale's weight and answers the dialogs itself.
 */
public abstract class ScreenJobs {

	ShopServer shop;
	Application application;
	/**
	 * The same object is used by the helpers and the tests, so start must set every field a test
	 * reads before the test runs.
	 */
	Core core = Core.getInstance();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through port() to build
		// httpRoot, so tests never collide on a fixed port.
		shop = new ShopServer(0);
		core.httpRoot = "http://127.0.0.1:" + shop.port();
		// These fields are reset because the Core instance outlives a single test, and a ride,
		// station or weight left by an earlier test would change what the screens show.
		core.current_packing_line = null;
		core.current_packing_station = null;
		core.current_delivery = null;
		core.current_box = new Box();
		core.current_item = null;
		core.current_item_parent_id = null;
		core.current_packing_station_demands = new Demand[0];
		core.picker_mode = "off";
		core.current_is_stable = true;
		core.current_weight = 0;
		// The window is built on the Swing thread, and edt waits for it, so application is set
		// before the test body calls view().
		edt(() -> {
			application = new Application();
			application.setVisible(true);
		});
	}

	@After
	public void stop() {
		// The window is closed before the server stops, so that no screen is still waiting on a
		// server that is gone.
		edt(() -> application.dispose());
		shop.stop();
	}

	/** Runs a step on the Swing thread; one that does not end (an unanswered dialog) fails. */
	static void edt(Runnable step) {
		CompletableFuture<Void> done = new CompletableFuture<Void>();
		// An exception thrown by the step is caught on the Swing thread and moved into the future,
		// so it surfaces on the test thread instead of being lost.
		SwingUtilities.invokeLater(() -> {
			try {
				step.run();
				done.complete(null);
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		try {
			// A step that opens a modal dialog blocks inside run() until the dialog is answered,
			// so the future is never completed and this wait times out after 10 s; that is why
			// answer posts such steps with invokeLater instead.
			done.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// The step's own exception is rethrown as the cause, while a timeout or an
			// interruption becomes an AssertionError that names it.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new AssertionError("the step did not end: " + e);
		}
	}

	@SuppressWarnings("unchecked")
	<T> T view() {
		// The cast is unchecked and happens at the caller's assignment. Asking for, say, a
		// HomeView while the login screen is showing fails there with a ClassCastException.
		return (T) application.getContentPane().getComponent(0);
	}

	/**
	 * Depth-first in component order, with a match that is also a container still searched, so
	 * get(0) on the result is the first match in that order.
	 */
	static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}

	Runnable pressing(String label) {
		// This only builds the step and does not press anything. It searches the main content
		// pane, not dialogs, for the first button whose text is exactly the label; no match makes
		// get() throw NoSuchElementException inside the step.
		return () -> all(application.getContentPane(), AbstractButton.class).stream().filter(button -> label.equals(button.getText())).findFirst().get().doClick();
	}

	void click(String label) {
		edt(pressing(label));
	}

	/**
	 * Runs a step that opens a dialog, answers it (a text and OK; null: the last button) and
	 * returns the dialog's message.
	 */
	String answer(Runnable step, String text) throws InterruptedException {
		// The step is posted without waiting, because a modal dialog would keep it from ending
		// until the answer below is given.
		SwingUtilities.invokeLater(step);
		JDialog dialog = null;
		// This polls every 50 ms for up to 100 rounds, about 5 s. If several dialogs are showing,
		// the last one that getWindows lists wins.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog = (JDialog) window;
				}
			}
		}
		assertNotNull("a dialog", dialog);
		JOptionPane pane = all(dialog.getContentPane(), JOptionPane.class).get(0);
		List<AbstractButton> buttons = all(pane, AbstractButton.class);
		edt(() -> {
			if (text != null) {
				all(pane, JTextField.class).forEach(field -> field.setText(text));
			}
			// With a text, every text field in the pane gets it and the first button is pressed;
			// with null, the last button is pressed, which for a message dialog with a single OK
			// is that OK.
			buttons.get(text != null ? 0 : buttons.size() - 1).doClick();
		});
		// An empty step queued behind the click lets the events that the click posted be handled
		// before the message is read and the caller checks the screens.
		edt(() -> {});
		return pane.getMessage().toString();
	}

	void login() {
		// This only works on the login screen; any other screen fails at this cast.
		LoginView login = view();
		edt(() -> {
			login.emailField.setText("packer@example.com");
			login.passwordField.setText("secret");
		});
		click(core.labels.getString("login_button"));
	}

	/** From the login to the home screen of the station with this index on the first line. */
	void home(int station) {
		login();
		PackingLinesView packing_lines = view();
		// Selecting a station is what moves on to the home screen; no button is pressed. The line
		// must be selected first, or the station list would not belong to it.
		edt(() -> packing_lines.packingLinesList.setSelectedIndex(0));
		edt(() -> packing_lines.packingStationsList.setSelectedIndex(station));
	}

	/** Attaches the waiting ride with this index and starts packing it. */
	PackingView pack(int waiting_ride, int station) {
		// This starts from the login screen through home, so it cannot be used once a test is past
		// login.
		home(station);
		HomeView home = view();
		edt(() -> home.waitingRidesList.setSelectedIndex(waiting_ride));
		click(core.labels.getString("home_attach_rides"));
		// The last row of the line's rides is taken, where the ride that was just attached is
		// expected to appear.
		edt(() -> home.lineRidesList.setSelectedIndex(home.lineRidesList.getModel().getSize() - 1));
		click(core.labels.getString("home_start_packing"));
		return view();
	}

	void weigh(PackingView packing, float weight) {
		// The scale is replaced by setting the reading directly, and start has already marked it
		// stable; balanceRead then handles it as a fresh reading.
		core.current_weight = weight;
		edt(() -> packing.balanceRead());
	}

	void space(PackingView packing, float weight) {
		// As in weigh, but the reading is handled through the space key's action instead of a
		// scale event.
		core.current_weight = weight;
		edt(() -> packing.hitSpace());
	}
}
