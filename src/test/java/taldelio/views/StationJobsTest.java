/*
 * One long test on the later and the control stations. It first uses the API calls directly to
 * attach a ride to the line and to put box B1 on delivery 1001 and boxes B2 and B3 on delivery
 * 1002, as the first station would. It then packs through the screens at station index 1 and then
 * index 2, and checks which delivery, item and label each step leads to.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import taldelio.ApiConnection;

/**
 * Packing at a later station and at the control station, after the first station boxed the ride.
 */
public class StationJobsTest extends ScreenJobs {

	/**
	 * This reopens the line choice from inside the application, so it relies on an earlier login.
	 * Selecting the station opens the home screen, where the first of the line's rides is started.
	 */
	PackingView packAt(int station) {
		edt(() -> application.openPackingLinesView());
		PackingLinesView packing_lines = view();
		edt(() -> packing_lines.packingLinesList.setSelectedIndex(0));
		edt(() -> packing_lines.packingStationsList.setSelectedIndex(station));
		HomeView home = view();
		edt(() -> home.lineRidesList.setSelectedIndex(0));
		click(core.labels.getString("home_start_packing"));
		return view();
	}

	@Test
	public void aLaterStationFindsTheDeliveryByItsBoxAndTheControlStationAsksForEachBox() {
		home(0);
		// These calls run on the test thread before any packing screen is open, so the server
		// already holds the ride and the boxes when the stations ask for them.
		ApiConnection.attachRides(List.of("100"));
		core.current_ride = core.current_packing_line.rides[0];
		ApiConnection.getRide();
		ApiConnection.attachBoxToDelivery("B1", "1001");
		ApiConnection.attachBoxToDelivery("B2", "1002");
		// Two boxes go to delivery 1002, so the control station later has to scan each box of that
		// delivery in turn.
		ApiConnection.attachBoxToDelivery("B3", "1002");

		PackingView later = packAt(1);
		assertEquals("1001", later.delivery.id);
		assertEquals("waiting_for_box", later.state);
		edt(() -> later.barCodeFromScanner("B1"));
		assertEquals("Apples", core.current_item.name);
		space(later, 0.5f);
		edt(() -> later.hitF10());
		assertEquals("Milk", core.current_item.name);
		edt(() -> later.hitF10());
		// After the last item of delivery 1001, the screen moves on to 1002 without a new start.
		assertEquals("1002", later.delivery.id);
		edt(() -> later.barCodeFromScanner("B2"));
		space(later, 0.5f);
		edt(() -> later.hitF10());
		assertEquals(core.labels.getString("packing_view_finished"), later.itemNameLabel.getText());

		PackingView control = packAt(2);
		assertEquals("1001", control.delivery.id);
		edt(() -> control.barCodeFromScanner("B1"));
		space(control, 0.5f);
		edt(() -> control.hitF10());
		edt(() -> control.hitF10());
		// At the control station, finishing a box's items leaves it waiting for the next box scan
		// instead of moving on by itself.
		assertEquals(core.labels.getString("packing_view_nothing_to_pack_scan_new"), control.todosLabel.getText());
		assertEquals("waiting_for_box", control.state);
		edt(() -> control.barCodeFromScanner("B2"));
		space(control, 0.5f);
		edt(() -> control.hitF10());
		assertEquals("Carrots", core.current_item.name);
		edt(() -> control.barCodeFromScanner("B3"));
		space(control, 0.5f);
		edt(() -> control.hitF10());
		edt(() -> control.hitF10());
		assertEquals(core.labels.getString("packing_view_finished"), control.itemNameLabel.getText());
	}
}
