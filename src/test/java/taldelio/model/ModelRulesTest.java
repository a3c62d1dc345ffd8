/*
 * Builds a packing line with stations 11, 12 and 13, of which only 11 is first, and a ride with
 * three deliveries from lenient Gson JSON. It places both into the Core singleton, which the model
 * methods read for the current line, station and ride. Each test then moves
 * core.current_packing_station to see how itemToPack, laterPackingStation, itemsToSkip,
 * getDeliveryToPack and getPositions answer at each station. setUp parses the data again before
 * each test, so changes made in one test don't reach the next.
 */
package taldelio.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

import taldelio.Core;

/**
 * The rules the packing screen rests on: which item and delivery come next, and where an item goes.
 */
public class ModelRulesTest {

	/**
	 * The replaceable_products list is what is_replaceble checks against; 'school' matches the
	 * parent category used in the test below.
	 */
	static final String LINE = "{id:'1', replaceable_products:['school'], packing_stations:[{id:'11', is_first:true}, {id:'12', is_first:false}, {id:'13', is_first:false}]}";
	/**
	 * Each item of delivery 2 covers one case at station 11: a is packed, b is ordered 0, c is not
	 * packing, d is only for station 12, e was already left at 11, and f goes on to 13. Delivery 1
	 * has a box and no items, and delivery 3 has one item for station 12.
	 */
	static final String RIDE = "{id:'100', deliveries:["
			+ "{id:'1', boxes:[{id:'7'}], order:{line_items:[]}},"
			+ "{id:'2', boxes:[], order:{line_items:["
			+ "  {id:'a', packed_at:'2026-12-01', is_packing:true, ordered_quantity:1, packing_station_ids:['11']},"
			+ "  {id:'b', packed_at:null, is_packing:true, ordered_quantity:0, packing_station_ids:['11']},"
			+ "  {id:'c', packed_at:null, is_packing:false, ordered_quantity:1, packing_station_ids:['11']},"
			+ "  {id:'d', packed_at:null, is_packing:true, ordered_quantity:1, packing_station_ids:['12']},"
			+ "  {id:'e', packed_at:null, is_packing:true, ordered_quantity:1, last_packing_station_id:'11', packing_station_ids:['11', '12']},"
			+ "  {id:'f', packed_at:null, is_packing:true, ordered_quantity:1, packing_station_ids:['11', '13']}]}},"
			+ "{id:'3', boxes:[], order:{line_items:[{id:'g', packed_at:null, is_packing:true, ordered_quantity:1, packing_station_ids:['12']}]}}]}";

	Ride ride;

	@Before
	public void setUp() {
		Gson gson = new Gson();
		Core.getInstance().current_packing_line = gson.fromJson(LINE, PackingLine.class);
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[0];
		ride = gson.fromJson(RIDE, Ride.class);
		Core.getInstance().current_ride = ride;
	}

	@Test
	public void itemToPackIsTheFirstUnpackedOrderedItemInPackingListingTheStationAndNotLeftThere() {
		// At station 11 every item before f is ruled out by one of the cases in RIDE. At station
		// 12 d comes first, at station 13 only f qualifies, and an order with no items gives null.
		assertEquals("f", ride.deliveries[1].order.itemToPack().id);
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[1];
		assertEquals("d", ride.deliveries[1].order.itemToPack().id);
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[2];
		assertEquals("f", ride.deliveries[1].order.itemToPack().id);
		assertNull(ride.deliveries[0].order.itemToPack());
	}

	@Test
	public void laterPackingStationIsTheNextStationOfTheItemBehindTheCurrentOne() {
		LineItem[] items = ride.deliveries[1].order.line_items;
		// e lists 11 and 12, so from 11 the next station is 12. f skips 12 and goes to 13, and a
		// lists 11 alone.
		assertEquals("12", items[4].laterPackingStation().id);
		assertEquals("13", items[5].laterPackingStation().id);
		assertNull(items[0].laterPackingStation());
		// the current station is not on the item's list
		assertNull(items[3].laterPackingStation());
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[2];
		assertNull(items[5].laterPackingStation());
		// At 13, the last station, nothing can be left for later. At 11 only e and f have a later
		// station on their lists.
		assertArrayEquals(new String[0], ride.deliveries[1].order.itemsToSkip());
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[0];
		assertArrayEquals(new String[] {"e", "f"}, ride.deliveries[1].order.itemsToSkip());
	}

	@Test
	public void replaceableAndSchoolFollowTheParentsCategory() {
		LineItem item = new LineItem();
		// Without a parent, the line's list decides, and 'school' alone does not make the item
		// replaceable.
		assertFalse(item.is_replaceble());
		assertFalse(item.is_school());
		item.parent = new LineItem();
		item.parent.category = "school";
		assertTrue(item.is_replaceble());
		assertTrue(item.is_school());
		item.parent.category = "collection";
		assertFalse(item.is_replaceble());
		assertFalse(item.is_school());
		Core.getInstance().current_packing_line.replaceable_products = new String[] {"single"};
		item.parent = null;
		// With 'single' in the line's list, an item without a parent becomes replaceable.
		assertTrue(item.is_replaceble());
	}

	@Test
	public void theFirstStationTakesDeliveriesWithoutBoxesLaterOnesThoseWithAnItemToPack() {
		// At the first station the first delivery without boxes is taken, so delivery 1, which
		// already has box 7, is passed over.
		assertSame(ride.deliveries[1], ride.getDeliveryToPack());
		ride.deliveries[1].boxes = ride.deliveries[0].boxes;
		// The two deliveries now share a box array, so delivery 2 no longer counts as without
		// boxes.
		assertSame(ride.deliveries[2], ride.getDeliveryToPack());
		Core.getInstance().current_packing_station = Core.getInstance().current_packing_line.packing_stations[1];
		ride.deliveries[1].order.line_items[3].packed_at = "2026-12-01";
		ride.deliveries[1].order.line_items[4].packed_at = "2026-12-01";
		// At station 12, once d and e are packed, delivery 2 has nothing left for 12, so delivery
		// 3, which holds g, is next.
		assertSame(ride.deliveries[2], ride.getDeliveryToPack());
		ride.deliveries[2].order.line_items[0].is_packing = false;
		assertNull(ride.getDeliveryToPack());
	}

	@Test
	public void positionsCountAllDeliveriesAndThoseWithItems() {
		// The four numbers are: the delivery's place among all deliveries, the count of all
		// deliveries, its place among deliveries with items, and the count of those. Delivery 1
		// has no items, so its third number is 0, and an unknown id gives 0 for both places.
		assertArrayEquals(new int[] {3, 3, 2, 2}, ride.getPositions("3"));
		assertArrayEquals(new int[] {1, 3, 0, 2}, ride.getPositions("1"));
		assertArrayEquals(new int[] {0, 3, 0, 2}, ride.getPositions("9"));
	}

	@Test
	public void onlyTheLastDeliveryOfTheCurrentRideIsLast() {
		assertTrue(ride.deliveries[2].is_last());
		assertFalse(ride.deliveries[0].is_last());
	}

	@Test
	public void displayNameShowsCategoryCustomerIdAndCompanyOrName() {
		Customer customer = new Gson().fromJson("{category:'private', customer_id:'C-1', first_name:'Anna', last_name:'Berg'}", Customer.class);
		// The format is category, then the customer id in brackets, then the first and last name.
		// A null first name is left out, and a company takes the place of the name.
		assertEquals("private: (C-1) Anna Berg", customer.displayName());
		customer.first_name = null;
		assertEquals("private: (C-1) Berg", customer.displayName());
		customer.company = "Kita";
		assertEquals("private: (C-1) Kita", customer.displayName());
	}
}
