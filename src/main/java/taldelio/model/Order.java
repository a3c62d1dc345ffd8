/*
 * Holds an order's totals and line items, and picks items for the current packing station from the
 * Core singleton's state.
 */
package taldelio.model;

import taldelio.Core;

import java.util.ArrayList;

public class Order extends ApiModel {
	public float total;
	public float ordered_total;
	public float current_item_total;
	public float item_total;
	public float item_ordered_total;
	public LineItem[] line_items;
	
	/**
	 * Returns the first item listed for the current station, not last handled there, not yet
	 * packed (packed_at null), with a positive ordered quantity and is_packing set; null
	 * otherwise.
	 */
	public LineItem itemToPack() {
		for (LineItem line_item : line_items) {
			boolean found = false;
			
			for (String station_id : line_item.packing_station_ids) {
				if (station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
					found = true;
				}
			}
			
			if ((line_item.last_packing_station_id != null) && (line_item.last_packing_station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id))) {
				found = false;
			}
			if ((line_item.packed_at == null) && (found) && (line_item.ordered_quantity > 0) && (line_item.is_packing)) {
				return line_item;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Collects the ids of items that a later station on the line will pack.
	 */
	public String[] itemsToSkip() {
		ArrayList<String> items_to_skip = new ArrayList<String>();
		for (LineItem line_item : line_items) {
			if (line_item.laterPackingStation() != null) {
				items_to_skip.add(line_item.id);
			}
		}
		return items_to_skip.toArray(new String[items_to_skip.size()]);
	}
}
