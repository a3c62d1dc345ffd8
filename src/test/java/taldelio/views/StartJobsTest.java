/*
 * Tests for the screens before packing. Each one starts from the login screen that ScreenJobs
 * opens, reaches line, station, home or settings through its helpers, and checks both the widgets'
 * models and the Core fields that the screens fill from the server's answers.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;

import javax.swing.JTabbedPane;

import org.junit.Test;

import taldelio.Core;

/**
 * Start, login, the choice of line and station, the home screen and the settings.
 */
public class StartJobsTest extends ScreenJobs {

	@Test
	public void aWrongPasswordWarnsAndTheRightOneOpensThePackingLines() throws Exception {
		LoginView login = view();
		edt(() -> login.emailField.setText("packer@example.com"));
		// postActionEvent fires the password field's action as Enter would, with the password
		// still empty. The resulting dialog must carry the error_login text, and it is closed with
		// its last button.
		assertEquals(core.labels.getString("error_login"), answer(() -> login.passwordField.postActionEvent(), null));
		// A failed login must leave the login screen in place, which is why the following login()
		// can still cast view() to LoginView.
		assertTrue(view() instanceof LoginView);
		login();
		PackingLinesView packing_lines = view();
		assertEquals(1, packing_lines.packingLinesList.getModel().getSize());
	}

	@Test
	public void aChosenLineAndStationOpenTheHomeScreenWithTheWaitingRides() {
		// Index 1 is the second station on the first line, which the next assertion expects to be
		// named "Station 2".
		home(1);
		assertEquals("Station 2", core.current_packing_station.name);
		HomeView home = view();
		assertEquals(2, home.waitingRidesList.getModel().getSize());
		assertEquals(0, home.lineRidesList.getModel().getSize());
	}

	@Test
	public void homeAttachesDetachesStartsARideAndShowsTheStationDemand() throws Exception {
		home(0);
		HomeView home = view();
		// Starting before any ride is attached must open a dialog with error_no_ride instead of
		// the packing screen.
		assertEquals(core.labels.getString("error_no_ride"), answer(pressing(core.labels.getString("home_start_packing")), null));
		// Both waiting rides are selected together, so a single attach moves all of them: the
		// waiting list drops to 0 and the line's list grows to 2.
		edt(() -> home.waitingRidesList.setSelectionInterval(0, 1));
		click(core.labels.getString("home_attach_rides"));
		assertEquals(0, home.waitingRidesList.getModel().getSize());
		assertEquals(2, home.lineRidesList.getModel().getSize());
		edt(() -> home.lineRidesList.setSelectedIndex(1));
		// Detaching row 1 puts that ride back first in the waiting list.
		click(core.labels.getString("home_detach_rides"));
		assertEquals("Tour South (2026-12-15)", home.waitingRidesList.getModel().getElementAt(0));
		JTabbedPane tabs = all(home, JTabbedPane.class).get(0);
		// The station demand is on the second tab, so it is selected before its list is counted,
		// and the first tab is restored before the ride lists are used again.
		edt(() -> tabs.setSelectedIndex(1));
		assertEquals(5, home.demandList.getModel().getSize());
		edt(() -> tabs.setSelectedIndex(0));
		edt(() -> home.lineRidesList.setSelectedIndex(0));
		click(core.labels.getString("home_start_packing"));
		PackingView packing = view();
		assertEquals("Tour North", core.current_ride.name);
		assertEquals("waiting_for_box", packing.state);
	}

	@Test
	public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
		// The settings are written to this file in the user's home. The finally block deletes it,
		// so a later start, or another test, does not read this test's values.
		File settings = new File(System.getProperty("user.home"), ".taldelio.properties");
		try {
			home(0);
			click(core.labels.getString("home_settings"));
			SettingsView view = view();
			edt(() -> {
				view.endpointField.setText(core.httpRoot + "/");
				view.pickerModeSelect.setSelectedItem("on");
				view.comPortSelect.addItem("/dev/ttyTest");
				view.comPortSelect.setSelectedItem("/dev/ttyTest");
			});
			click(core.labels.getString("okay"));
			assertTrue(view() instanceof HomeView);
			// The private constructor is called by reflection to build a second Core as a new
			// start would; it must read back what the settings screen saved.
			Constructor<Core> next_start = Core.class.getDeclaredConstructor();
			next_start.setAccessible(true);
			Core next = next_start.newInstance();
			assertEquals(core.httpRoot, next.httpRoot);
			assertTrue(next.is_picking());
			assertEquals("/dev/ttyTest", next.current_com_port);
			assertEquals("A&D standard format", next.current_balance.name);
			click(core.labels.getString("home_settings"));
			// From the settings screen, changing the line goes back to the line choice.
			click(core.labels.getString("settings_change_packing_line"));
			assertTrue(view() instanceof PackingLinesView);
		} finally {
			settings.delete();
		}
	}
}
