/*
 * Runs each static ApiConnection call against a ShopServer started for every test and checks both
 * the boolean it returns and what it leaves in the shared Core singleton: the user, lines, rides,
 * deliveries, boxes, demands and last_error. Core's httpRoot is pointed at the server before
 * anything is sent. setUp logs in and loads the lines, so each test starts at the first station of
 * the first line. startPacking chains the calls in the order they depend on one another, each
 * reading the Core fields the one before it set. Core outlives a single test, so a test that swaps
 * part of it puts that part back.
 */
package taldelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dr_schmidt_alibi.AlibiStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shopstub.ShopServer;
import taldelio.model.Demand;
import taldelio.model.LineItem;

/**
 * Each call of ApiConnection against the shop stand-in, and what it puts into Core.
 */
public class ApiConnectionTest {

	ShopServer shop;
	Core core = Core.getInstance();

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the port actually used is read back through shop.port(), so the URL
		// on the next line always matches the running server.
		shop = new ShopServer(0);
		core.httpRoot = "http://127.0.0.1:" + shop.port();
		assertTrue(ApiConnection.login("packer@example.com", "secret"));
		assertTrue(ApiConnection.getPackingStations());
		// Tests switch stations by index later on: index 1 is a later station and index 2 the
		// control station checked in packingLinesComeWithTheirStations.
		core.current_packing_line = core.packing_lines[0];
		core.current_packing_station = core.current_packing_line.packing_stations[0];
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** Ride 100 on the line, its first delivery packing in box B1, its first item to pack. */
	LineItem startPacking() {
		// The result is not checked here; getRide then loads whichever ride is in
		// core.current_ride, so that field must be set first.
		ApiConnection.attachRides(List.of("100"));
		core.current_ride = core.current_packing_line.rides[0];
		assertTrue(ApiConnection.getRide());
		// On success this sets core.current_box and core.current_delivery, and itemToPack on the
		// next line reads that delivery.
		assertTrue(ApiConnection.attachBoxToDelivery("B1", "1001"));
		core.current_item = core.current_delivery.order.itemToPack();
		return core.current_item;
	}

	/**
	 * Turns demands into their names so that assertArrayEquals checks both the content and the
	 * order the shop returned.
	 */
	static String[] names(Demand[] demands) {
		return Arrays.stream(demands).map(demand -> demand.name).toArray(String[]::new);
	}

	@Test
	public void loginKeepsTheUserOnlyWithTheRightPassword() {
		assertEquals("4f2c9a7e", core.current_user.spree_api_key);
		// current_user is cleared first, so the assertNull below shows that neither a wrong
		// password nor empty credentials sets a user.
		core.current_user = null;
		assertFalse(ApiConnection.login("packer@example.com", "wrong"));
		assertFalse(ApiConnection.login("", ""));
		assertNull(core.current_user);
	}

	@Test
	public void packingLinesComeWithTheirStations() {
		assertEquals("Line A", core.packing_lines[0].name);
		assertEquals(3, core.packing_lines[0].packing_stations.length);
		assertTrue(core.packing_lines[0].packing_stations[2].is_control);
	}

	@Test
	public void attachedRidesLeaveTheWaitingOnesAndDetachedOnesReturn() {
		assertTrue(ApiConnection.getRidesToPack());
		assertEquals(2, core.rides.length);
		assertTrue(ApiConnection.attachRides(List.of("100", "200")));
		assertEquals(2, core.current_packing_line.rides.length);
		// Once both rides are attached none is left waiting, and getRidesToPack reports that as
		// false.
		assertFalse(ApiConnection.getRidesToPack());
		assertTrue(ApiConnection.dettachRides(List.of("100")));
		// Ride 200 stays on the line as Tour South; ride 100, Tour North, goes back to the waiting
		// list.
		assertEquals("Tour South", core.current_packing_line.rides[0].name);
		assertTrue(ApiConnection.getRidesToPack());
		assertEquals("Tour North", core.rides[0].name);
	}

	@Test
	public void demandSumsTheStationsItemsOfTheLineOrOfTheRide() {
		// No ride is on the line yet, so there is no demand and the call fails.
		assertFalse(ApiConnection.getFullStationDemand());
		ApiConnection.attachRides(List.of("100"));
		assertTrue(ApiConnection.getFullStationDemand());
		assertArrayEquals(new String[] {"Apples", "Cucumbers", "Pears", "Carrots", "Herb bunch"}, names(core.current_packing_station_demands));
		assertEquals(1.0f, core.current_packing_station_demands[0].quantity, 0.001f);
		core.current_ride = core.current_packing_line.rides[0];
		// The id is changed in place, so getCurrentRideDemand asks for ride 200 without a getRide
		// call, and the result is stored in core.current_ride.demands.
		core.current_ride.id = "200";
		assertTrue(ApiConnection.getCurrentRideDemand());
		assertArrayEquals(new String[] {"Cheese", "Bread", "Eggs", "Honey"}, names(core.current_ride.demands));
	}

	@Test
	public void replacementsListAndSearchTheCatalog() {
		assertTrue(ApiConnection.getFullStationReplacement());
		// The replacement list uses the same Core field as the station demand, so each search
		// below overwrites it.
		assertEquals(4, core.current_packing_station_demands.length);
		assertTrue(ApiConnection.searchForReplacement("", "gra"));
		assertArrayEquals(new String[] {"Grapes"}, names(core.current_packing_station_demands));
		// A first argument such as 20002 looks a product up directly; an empty first argument
		// means the search goes by the name fragment in the second.
		assertTrue(ApiConnection.searchForReplacement("20002", ""));
		assertArrayEquals(new String[] {"Kiwis"}, names(core.current_packing_station_demands));
		assertFalse(ApiConnection.searchForReplacement("", "nothing"));

		// Pears (1 kg, 3.00) replaced by Grapes (2.00 per 0.5 kg): 0.75 kg weighed keeps the 3.00.
		startPacking();
		assertTrue(ApiConnection.attachBoxToDelivery("B2", "1002"));
		// The first item of delivery 1002 is taken directly rather than through itemToPack.
		// Setting its sku to 20004 sends the replacement product with the weighing. The figures
		// passed agree: 1.25 less 0.5 gives the 0.75 net, and 750 is the same amount in
		// thousandths.
		core.current_item = core.current_delivery.order.line_items[0];
		core.current_item.sku = "20004";
		assertTrue(ApiConnection.updateLineItem(core.current_item, 750, 5, false, 1.25f, 0.5f, 0.75f, false, false));
		assertEquals("Grapes", core.current_delivery.order.line_items[0].name);
		assertEquals(3.0f, core.current_delivery.order.line_items[0].total, 0.001f);
	}

	@Test
	public void aRideComesWholeAndAControlStationSeesWhatItHasNotPacked() {
		LineItem apples = startPacking();
		assertEquals(2, core.current_ride.deliveries.length);
		assertEquals("Apples", apples.name);
		// The figures agree with one another: 1.5 less 0.5 gives the 1.0 net, and 1000 is the same
		// amount in thousandths.
		assertTrue(ApiConnection.updateLineItem(apples, 1000, 5, false, 1.5f, 0.5f, 1.0f, false, false));
		// The ride is reloaded from the shop, so packed_at comes from the server and not from the
		// local copy.
		assertTrue(ApiConnection.getRide());
		assertNotNull(core.current_ride.deliveries[0].order.line_items[0].packed_at);
		core.current_packing_station = core.current_packing_line.packing_stations[2];
		// The same item reloaded for the control station comes back with packed_at null, because
		// that station checks what it has not packed itself.
		assertTrue(ApiConnection.getRide());
		assertNull(core.current_ride.deliveries[0].order.line_items[0].packed_at);
	}

	@Test
	public void aBoxIsAttachedOnceFoundByLaterStationsAndReleased() {
		startPacking();
		assertEquals("B1", core.current_box.ean);
		assertEquals(1, core.current_ride.deliveries[0].boxes.length);
		// B1 already belongs to delivery 1001, so it cannot go to 1002, and the reason is left in
		// core.last_error.
		assertFalse(ApiConnection.attachBoxToDelivery("B1", "1002"));
		assertEquals("error_box_in_use", core.last_error);
		assertTrue(ApiConnection.attachBoxToDelivery("B2", "1001"));
		core.current_packing_station = core.current_packing_line.packing_stations[1];
		// At a later station the delivery id 0 means the delivery is found through the box: B2
		// leads back to 1001.
		assertTrue(ApiConnection.attachBoxToDelivery("B2", "0"));
		assertEquals("1001", core.current_delivery.id);
		assertFalse(ApiConnection.attachBoxToDelivery("B3", "0"));
		assertEquals("error_box_unknown", core.last_error);
		// After B1 is released, B2 is the first box of the delivery, and the ride's copy of the
		// delivery holds one box again.
		assertTrue(ApiConnection.releaseBox("B1", "1001"));
		assertEquals("B2", core.current_delivery.boxes[0].ean);
		assertEquals(1, core.current_ride.deliveries[0].boxes.length);
	}

	@Test
	public void aWeighingIsRecordedAndThenSentUnlessTheRecordFails() throws Exception {
		File alibi = new File(System.getProperty("user.home"), ".taldelio_alibi.log");
		alibi.delete();
		LineItem apples = startPacking();
		assertTrue(ApiConnection.updateLineItem(apples, 1100, 5, false, 1.6f, 0.5f, 1.1f, false, false));
		LineItem packed = core.current_delivery.order.line_items[0];
		assertNotNull(packed.packed_at);
		assertEquals(1.1f, packed.full_quantity, 0.001f);
		// The quantity is 2.2 while full_quantity is 1.1. The item total is the new 4.4 for Apples
		// plus the unchanged totals of the other two items, 1.6 and 1.2.
		assertEquals(2.2f, packed.quantity, 0.001f);
		assertEquals(4.4f + 1.6f + 1.2f, core.current_delivery.order.item_total, 0.001f);
		// Each log line has 19 tab-separated fields. Field 4 holds the item id 3001, and the last
		// field is 64 characters long.
		String[] entry = Files.readAllLines(alibi.toPath()).get(0).split("\t");
		assertEquals(19, entry.length);
		assertEquals("3001", entry[4]);
		assertEquals(64, entry[18].length());

		// The log path cannot be written, so updateLineItem must fail. Reloading the ride then
		// shows the second item still unpacked, which means nothing was sent to the shop.
		core.alibiStorage = new AlibiStorage(new File("/nonexistent/alibi.log"));
		try {
			core.current_item = core.current_delivery.order.itemToPack();
			assertFalse(ApiConnection.updateLineItem(core.current_item, 800, 5, false, 2.4f, 1.6f, 0.8f, false, false));
			assertTrue(ApiConnection.getRide());
			assertNull(core.current_ride.deliveries[0].order.line_items[1].packed_at);
		} finally {
			// The log path is restored even when an assertion fails, because later tests use the
			// same Core.
			core.alibiStorage = new AlibiStorage(alibi);
		}
	}

	@Test
	public void adjustmentsAreAddedAndRemoved() {
		LineItem apples = startPacking();
		assertTrue(ApiConnection.addAdjustment(apples, "bruised"));
		LineItem item = core.current_delivery.order.line_items[0];
		assertEquals("bruised", item.adjustments[0].label);
		assertTrue(ApiConnection.removeAdjustment(item, item.adjustments[0]));
		assertEquals(0, core.current_delivery.order.line_items[0].adjustments.length);
	}

	@Test
	public void orderNotesNeedATextAndAreRemoved() {
		LineItem apples = startPacking();
		// Text made only of spaces is refused.
		assertFalse(ApiConnection.addOrderNote(apples, " "));
		assertTrue(ApiConnection.addOrderNote(apples, "ring twice, pay 2 €"));
		// The note is read through core.current_ride, which shows that the ride's copy of the
		// delivery is updated as well.
		LineItem item = core.current_ride.deliveries[0].order.line_items[0];
		assertEquals("ring twice, pay 2 €", item.order_notes[0].text);
		assertTrue(ApiConnection.removeOrderNote(item, item.order_notes[0]));
		assertEquals(0, core.current_delivery.order.line_items[0].order_notes.length);
	}

	@Test
	public void aSplitItemKeepsWhatIsPackedNowAndANewItemTheRest() {
		LineItem apples = startPacking();
		assertTrue(ApiConnection.splitItem(apples, "0.6"));
		LineItem[] items = core.current_delivery.order.line_items;
		// The delivery had three items; the split adds the new one right after the original. 1.0
		// ordered is split into 0.6 kept and 0.4 for the new item.
		assertEquals(4, items.length);
		assertEquals(0.6f, items[0].ordered_full_quantity, 0.001f);
		assertEquals(0.4f, items[1].ordered_full_quantity, 0.001f);
		assertEquals("Apples", core.current_delivery.order.itemToPack().name);
	}

	@Test
	public void splitAndSkipLeavesTheNewItemToALaterStation() {
		LineItem apples = startPacking();
		// Here the argument is the part left to a later station: 0.4 goes to the new item and 1.0
		// − 0.4 = 0.6 stays.
		assertTrue(ApiConnection.splitAndSkipItem(apples, "0.4"));
		LineItem[] items = core.current_delivery.order.line_items;
		assertEquals(0.6f, items[0].ordered_full_quantity, 0.001f);
		assertEquals(0.4f, items[1].ordered_full_quantity, 0.001f);
		// The new item records the current station as its last one, and its next station on the
		// line is 12.
		assertEquals("11", items[1].last_packing_station_id);
		assertEquals("12", items[1].laterPackingStation().id);
	}

	@Test
	public void skippedItemsAreLeftToALaterStation() {
		startPacking();
		String[] items_to_skip = core.current_delivery.order.itemsToSkip();
		// Only Apples, id 3001, has a station after the current one.
		assertArrayEquals(new String[] {"3001"}, items_to_skip);
		assertTrue(ApiConnection.skipItems(items_to_skip, core.current_delivery));
		assertEquals("Cucumbers", core.current_delivery.order.itemToPack().name);
		core.current_packing_station = core.current_packing_line.packing_stations[1];
		// The skipped Apples is offered again once the current station is the later one.
		assertEquals("Apples", core.current_delivery.order.itemToPack().name);
	}
}
