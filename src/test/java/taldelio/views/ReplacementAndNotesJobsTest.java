/*
 * Opens ReplacementView with F5 and OrderNotesView with the right arrow from a PackingView. It
 * drives those screens on the event thread and checks what they change on the current item. view()
 * returns whichever screen is shown, so after a choice or a close it hands back the packing
 * screen, whose state must be balancing again.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import taldelio.services.BalanceReader;

/**
 * The screens that the packing screen opens: replacement (F5) and order notes (right arrow).
 */
public class ReplacementAndNotesJobsTest extends ScreenJobs {

	@Test
	public void anAssortmentChildIsReplacedBySearchOrFromTheList() throws Exception {
		PackingView packing = pack(0, 0);
		edt(() -> packing.barCodeFromScanner("B1"));
		space(packing, 0.5f);
		// The Apples item is not replaceable, so F5 only shows an error. The two F10 presses then
		// take the remaining items as ordered, so the next box opens the next delivery.
		assertEquals(core.labels.getString("error_no_replaceable_item"), answer(() -> packing.hitF5(), null));
		edt(() -> packing.hitF10());
		edt(() -> packing.hitF10());
		edt(() -> packing.barCodeFromScanner("B2"));
		space(packing, 0.5f);
		edt(() -> packing.hitF5());
		ReplacementView search = view();
		// In search mode the list starts empty and fills only when a search is entered.
		assertEquals(0, search.demandList.getModel().getSize());
		edt(() -> search.searchNameField.setText("honey mel"));
		edt(() -> search.hitEnter());
		// A search result that has no replacement quantity is refused when chosen.
		assertEquals(core.labels.getString("error_no_replacement_quantity"), answer(() -> search.demandList.setSelectedIndex(0), null));
		edt(() -> search.searchNameField.setText("plu"));
		edt(() -> search.hitEnter());
		edt(() -> search.demandList.setSelectedIndex(0));
		PackingView resumed = view();
		assertEquals("balancing", resumed.state);
		assertEquals("Plums", core.current_item.name);
		assertEquals(1.0f, core.current_item.ordered_full_quantity, 0.001f);
		assertEquals(1.0f, core.current_item.ordered_kilo(), 0.001f);
		// 1.5 gross less the 0.5 box gives the 1.0 ordered for Plums. The item keeps Pears as the
		// component it replaced, under Plums' sku.
		space(resumed, 1.5f);
		assertEquals("Pears", core.current_delivery.order.line_items[0].replaced_component.name);
		assertEquals("20001", core.current_delivery.order.line_items[0].sku);

		// With the list mode set on the line, F5 shows all four replacements at once, and one
		// choice returns to packing.
		core.current_packing_line.replacement_mode = "list";
		edt(() -> resumed.barCodeFromScanner("B3"));
		space(resumed, 0.5f);
		edt(() -> resumed.hitF5());
		ReplacementView list = view();
		assertEquals(4, list.demandList.getModel().getSize());
		edt(() -> list.demandList.setSelectedIndex(1));
		assertEquals("Kiwis", core.current_item.name);
		assertEquals(3f, core.current_item.ordered_quantity, 0.001f);
		assertTrue(view() instanceof PackingView);
	}

	@Test
	public void orderNotesAreAddedWithEnterNotWhenBlankAndRemovedWhenChosen() throws Exception {
		PackingView packing = pack(0, 0);
		// The private listeners list of BalanceReader is read through reflection, to count the
		// listeners following the scale before the notes screen opens.
		Field field = BalanceReader.class.getDeclaredField("listeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(core.balanceReader);
		int listening = listeners.size();
		edt(() -> packing.barCodeFromScanner("B1"));
		space(packing, 0.5f);
		edt(() -> packing.hitRight());
		OrderNotesView notes = view();
		edt(() -> notes.order_noteLabelField.setText("ring twice"));
		edt(() -> notes.hitEnter());
		assertEquals(1, notes.order_notesList.getModel().getSize());
		edt(() -> notes.order_noteLabelField.setText(""));
		// A blank note is not added, so the list still holds one entry.
		edt(() -> notes.hitEnter());
		assertEquals(1, notes.order_notesList.getModel().getSize());
		// Choosing a note removes it both from the list and from the current item.
		edt(() -> notes.order_notesList.setSelectedIndex(0));
		assertEquals(0, notes.order_notesList.getModel().getSize());
		assertEquals(0, core.current_item.order_notes.length);
		click(core.labels.getString("close"));
		PackingView resumed = view();
		assertEquals("balancing", resumed.state);
		// the left packing screen no longer follows the scale, the resumed one does
		assertEquals(listening, listeners.size());
	}
}
