/*
 * Holds one order line as received from the API, with its quantities, weight factors and the
 * packing stations it passes through. Helper methods derive ordered totals and weights. Other
 * helpers read the shared Core singleton's current packing station and line to decide whether a
 * later station packs the item, whether its parent's category is replaceable, and whether its
 * parent is a school item.
 */
package taldelio.model;

import taldelio.Core;

import java.util.Arrays;

public class LineItem extends ApiModel {
	public String name;
	public float quantity;
	public float full_quantity;
	public String unit;
	public Boolean unit_can_calculation;
	public String sku;
	public float total;
	public float current_total;
	public float offer_price = 0.0f;
	public int packing_position;
	public float offer_calculation_quantity_in_kilo;
	public float per_piece_quantity_in_kilo;
	public String variant_id;
	public String category;
	public Demand replaced_component;
	public Boolean is_per_piece = false;
	public Boolean is_packing = false;
	public int discount;
	public String packed_at = "";
	public String last_packing_station_id = "";
	public String packing_station_ids[];
	public LineItem parent;
	public LineItem packed_for;
	public float packing_warn_offset_quantity;
	public float packing_limit_offset_quantity;
	public float per_piece_warn_offset_quantity;
	public float per_piece_limit_offset_quantity;
	public Boolean has_enter_price_option;
	public Boolean has_enter_quantity_option;
	public Boolean is_balancing;
	public Boolean is_replaceable;
	public Notice[] notices;
	public Notice[] preferences;
	public Adjustment[] adjustments;
	public OrderNote[] order_notes;
	public float ordered_quantity;
	public float ordered_full_quantity;
	public float ordered_price;	
	
	/**
	 * Ordered price times ordered quantity, e.g. 2.5 × 4 = 10.0.
	 */
	public float ordered_total() {
		return ordered_price * ordered_quantity;
	}

	/**
	 * Ordered quantity converted to kilos by the offer factor, e.g. 3 × 0.5 = 1.5.
	 */
	public float ordered_kilo() {
		return ordered_quantity * offer_calculation_quantity_in_kilo;
	}
	public float ordered_per_piece_kilo() {
		return ordered_full_quantity * per_piece_quantity_in_kilo;
	}
	
	/**
	 * Only ids listed after the current station's own entry count; for each, the line's stations
	 * after the current one are scanned for a match. Returns null if none matches. Example: ids
	 * [A, C, D], current C, line A-B-C-D gives D, while ids [D, C] give null. Requires
	 * packing_station_ids, current_packing_station and current_packing_line to be non-null.
	 */
	public PackingStation laterPackingStation() {
		if (packing_station_ids.length > 0) {
			boolean is_behind_current_station_at_item = false;
			for (int i = 0; (i < packing_station_ids.length); i++) {
				if (!packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
					if (is_behind_current_station_at_item) {
						boolean is_behind_current_station = false;
						for (PackingStation packing_station : Core.getInstance().current_packing_line.packing_stations) {
							if (is_behind_current_station) {
								if (packing_station_ids[i].equalsIgnoreCase(packing_station.id)) {
									return packing_station;
								}
							}
							if (packing_station.id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
								is_behind_current_station = true;
							}
						}
					}
				}
				if (packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
					is_behind_current_station_at_item = true;
				}
			}
		}
		return null;
	}
	/**
	 * Items without a parent are checked under the category "single".
	 */
	public boolean is_replaceble() {
		String item_category = "single";
		if (parent != null) {
			item_category = parent.category;
		}
		return Arrays.asList(Core.getInstance().current_packing_line.replaceable_products).contains(item_category);
	}
	public boolean is_school() {
		if (parent != null) {
			if (parent.category.equalsIgnoreCase("school")) {
				return true;
			}
		}
		return false;
	}
}
