/*
 * Drives PackingView on the event thread through its scanner and key handlers, with the helpers of
 * ScreenJobs, and checks its state string, its labels, and the current item, box and delivery in
 * Core. Each weight passed is the gross reading: the box weight taken after a scan is subtracted
 * from it. boxed() gives a view whose first box is scanned and weighed at 0.5, and most tests
 * start from there.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

import taldelio.model.LineItem;

/**
 * Packing at the first station: the box, the weighing, the keys and the tabs of the packing screen.
 */
public class PackingJobsTest extends ScreenJobs {

	String todo(PackingView packing) {
		return packing.todosLabel.getText();
	}

	LineItem item(int index) {
		return core.current_delivery.order.line_items[index];
	}

	/** Ride "Tour North" at Station 1, its first box scanned and weighed. */
	PackingView boxed() {
		PackingView packing = pack(0, 0);
		// Reading a box code moves the view to waiting_for_box_weight. The space at 0.5 then
		// records that as the box weight.
		edt(() -> packing.barCodeFromScanner("B1"));
		space(packing, 0.5f);
		return packing;
	}

	@Test
	public void packingFromTheBoxToTheFinishedTourAskingOnceForEachNewCollection() throws Exception {
		PackingView packing = pack(0, 0);
		assertEquals("1001", packing.delivery.id);
		edt(() -> packing.barCodeFromScanner("B1"));
		assertEquals("waiting_for_box_weight", packing.state);
		space(packing, 0.5f);
		assertEquals("Apples", core.current_item.name);
		assertEquals(core.moneyFormater.format(4.0f) + " €", packing.orderedPriceLabel.getText());
		weigh(packing, 1.52f);
		// 1.52 gross less the 0.5 box gives 1.02, close enough to the order for the panel to turn
		// green.
		assertEquals(packing.greenColor, packing.packedPanel.getBackground());
		space(packing, 1.52f);
		assertNotNull(item(0).packed_at);
		assertEquals(1.02f, item(0).full_quantity, 0.001f);
		List<String> alibi = Files.readAllLines(new File(System.getProperty("user.home"), ".taldelio_alibi.log").toPath());
		// Each submitted weighing is written to the log in the home directory before moving on,
		// with the item id and name between tabs.
		assertTrue(alibi.get(alibi.size() - 1).contains("\t3001\tApples\t"));
		assertEquals("Cucumbers", core.current_item.name);
		// nothing more on the scale: the missing cucumbers come off the total in the box
		weigh(packing, 1.52f);
		// 4.08 is 1.02 kg of Apples at the 4.00 shown above; the cucumbers no longer count. This
		// label puts no space before the euro sign, unlike the ordered price label.
		assertEquals(core.moneyFormater.format(4.08f + 1.2f) + "€", packing.packedOrderValueLabel.getText());
		space(packing, 2.32f);
		// the next delivery
		assertEquals("1002", packing.delivery.id);
		assertEquals("waiting_for_box", packing.state);
		edt(() -> packing.barCodeFromScanner("B2"));
		space(packing, 2.8f);
		assertEquals("Pears", core.current_item.name);
		space(packing, 3.75f);
		// the first item of a collection asks for its own box, once
		assertEquals("Carrots", core.current_item.name);
		assertEquals("waiting_for_box", packing.state);
		assertEquals(core.labels.getString("packing_view_new_collection"), todo(packing));
		edt(() -> packing.barCodeFromScanner("B3"));
		space(packing, 0.3f);
		space(packing, 0.8f);
		assertEquals("Herb bunch", core.current_item.name);
		assertEquals("balancing", packing.state);
		space(packing, 0.9f);
		assertEquals(core.labels.getString("packing_view_finished"), packing.itemNameLabel.getText());
		// The collection's box B3 was added to delivery 1002 beside B2.
		assertEquals(2, core.current_delivery.boxes.length);
	}

	@Test
	public void aWeightFarOffWarnsEscReturnsASecondSpaceSubmitsAndEscUndoes() {
		PackingView packing = boxed();
		// 2.0 gross less the 0.5 box gives 1.5, far enough from the order to bring up the warning
		// instead of submitting.
		space(packing, 2.0f);
		assertEquals("waiting_for_dialog_answer", packing.state);
		assertEquals(core.labels.getString("packing_view_offset_warning"), todo(packing));
		assertNull(item(0).packed_at);
		// a box scanned now is ignored, and the scanner reads on afterwards
		edt(() -> packing.barCodeFromScanner("B5"));
		assertEquals("B1", core.current_box.ean);
		edt(() -> packing.hitEsc());
		assertEquals("balancing", packing.state);
		space(packing, 2.0f);
		// The first space warns again and the second one submits the 1.5.
		space(packing, 2.0f);
		assertEquals(1.5f, item(0).full_quantity, 0.001f);
		assertEquals("Cucumbers", core.current_item.name);
		// Esc after a submission undoes it: Apples comes back and the box weight returns to 0.5.
		edt(() -> packing.hitEsc());
		assertEquals("Apples", core.current_item.name);
		assertEquals(0.5f, packing.last_box_weight, 0.001f);
		edt(() -> packing.barCodeFromScanner("B5"));
		assertEquals("B5", core.current_box.ean);
	}

	@Test
	public void manualEntries() throws Exception {
		PackingView packing = pack(1, 0);
		// F1 asks for a box code; the answer B7 becomes the current box.
		answer(() -> packing.hitF1(), "B7");
		assertEquals("B7", core.current_box.ean);
		// Cheese asks for its price at once: cancelled here, entered with F7
		answer(() -> packing.hitSpace(), null);
		answer(() -> packing.hitF7(), "0.75");
		assertEquals(0.03f, item(0).full_quantity, 0.001f);
		// Bread asks for its quantity: cancelled; it has no price option
		answer(() -> {}, null);
		assertEquals(core.labels.getString("error_not_allowed"), answer(() -> packing.hitF7(), null));
		answer(() -> packing.hitF3(), "10");
		assertEquals(10, core.current_item.discount);
		answer(() -> packing.hitF6(), "1");
		assertEquals(3.15f, item(1).total, 0.001f);
		// the next delivery: Eggs re-tared and taken as ordered, Honey out of packing
		edt(() -> packing.barCodeFromScanner("B8"));
		space(packing, 0.5f);
		// The weight is set in Core directly, and Delete takes it as the new box weight.
		core.current_weight = 0.7f;
		edt(() -> packing.hitDelete());
		assertEquals(0.7f, packing.last_box_weight, 0.001f);
		// F10 takes the item as ordered without weighing, and F12 takes it out of packing, which
		// finishes the delivery.
		edt(() -> packing.hitF10());
		assertEquals(10f, item(0).full_quantity, 0.001f);
		edt(() -> packing.hitF12());
		assertFalse(item(1).is_packing);
		assertEquals(core.labels.getString("packing_view_finished"), packing.itemNameLabel.getText());
	}

	@Test
	public void splitLeaveToALaterStationAndLeaveAllSuchItems() throws Exception {
		PackingView packing = boxed();
		answer(() -> packing.hitF2(), "0.6");
		assertEquals(4, core.current_delivery.order.line_items.length);
		// F4 leaves the current 0.6 part to a later station, and the 0.4 part split off by F2
		// becomes the current item.
		edt(() -> packing.hitF4());
		assertEquals("11", item(0).last_packing_station_id);
		assertEquals(0.4f, core.current_item.ordered_full_quantity, 0.001f);
		// F8 leaves every item that has a later station, so the 0.4 part is marked too and
		// Cucumbers is next.
		edt(() -> packing.hitF8());
		assertEquals("11", item(1).last_packing_station_id);
		assertEquals("Cucumbers", core.current_item.name);
		// Cucumbers has no station after 11, so F4 shows an error instead.
		assertEquals(core.labels.getString("error_no_later_station"), answer(() -> packing.hitF4(), null));
	}

	@Test
	public void aSecondBoxAndReleasingOneWithItsButton() throws Exception {
		PackingView packing = boxed();
		edt(() -> packing.barCodeFromScanner("B5"));
		assertEquals(2, packing.delivery.boxes.length);
		// The first button in the box row belongs to B1. Clicking it releases that box and makes
		// B5 the current box.
		edt(() -> all(packing.boxLabelContainer, JButton.class).get(0).doClick());
		assertEquals(1, packing.delivery.boxes.length);
		assertEquals("B5", packing.delivery.boxes[0].ean);
		assertEquals("B5", core.current_box.ean);
		// the shop unreachable: the scan is refused with the reason, and the scanner reads on
		shop.stop();
		assertEquals(core.labels.getString("connection_failure"), answer(() -> packing.barCodeFromScanner("B6"), null));
		// With the shop stopped, a second connection_failure dialog follows the first. Once both
		// are answered, barcode reading is allowed again.
		assertEquals(core.labels.getString("connection_failure"), answer(() -> {}, null));
		assertTrue(packing.can_read_barcode);
	}

	@Test
	public void aChosenItemIsWeighedAgainTheRideDemandAndAChosenDelivery() {
		PackingView packing = boxed();
		space(packing, 1.5f);
		// Choosing a packed item in the list reopens it for weighing. The first space records 0.5
		// as the box weight, and 1.45 less 0.5 gives 0.95.
		edt(() -> packing.lineItemsList.setSelectedIndex(0));
		assertEquals("waiting_for_item_weight", packing.state);
		assertEquals("Apples", core.current_item.name);
		space(packing, 0.5f);
		space(packing, 1.45f);
		assertEquals(0.95f, item(0).full_quantity, 0.001f);
		edt(() -> packing.tabbedPane.setSelectedIndex(1));
		assertEquals(4, packing.demandList.getModel().getSize());
		// Choosing a customer returns to the first tab and opens that delivery, which waits for
		// its box.
		edt(() -> packing.customerList.setSelectedIndex(1));
		assertEquals(0, packing.tabbedPane.getSelectedIndex());
		assertEquals("1002", packing.delivery.id);
		assertEquals("waiting_for_box", packing.state);
	}

	@Test
	public void inPickerModeAScannedBoxGoesStraightToPackingAndSpaceSubmits() {
		// In picker mode a scanned box skips the box weighing and goes straight to balancing, so
		// the space at 0 submits the item.
		core.picker_mode = "on";
		PackingView packing = pack(0, 0);
		edt(() -> packing.barCodeFromScanner("B1"));
		assertEquals("balancing", packing.state);
		space(packing, 0f);
		assertNotNull(item(0).packed_at);
		assertEquals("Cucumbers", core.current_item.name);
	}
}
