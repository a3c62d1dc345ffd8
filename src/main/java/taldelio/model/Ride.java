/*
 * Holds a ride's ordered deliveries and finds which one to pack next and where a delivery sits in
 * the sequence.
 */
package taldelio.model;

import taldelio.Core;

public class Ride extends ApiModel {
	public String name;
	public String state;
	public Delivery[] deliveries;
	public Demand[] demands;
	public String delivery_date;
	public PackingLine[] packing_lines;
	
	/**
	 * A first station takes the first delivery with no boxes; any other station takes the first
	 * whose order still has an item for it.
	 */
	public Delivery getDeliveryToPack() {
		for (Delivery delivery : this.deliveries) {
			if (Core.getInstance().current_packing_station.is_first) {
				if (delivery.boxes.length == 0) {
					return delivery;
				}
			} else {
				if (delivery.order.itemToPack() != null) {
					return delivery;
				}
			}
		}
		
		return null;
	}
	
	public Delivery nextDelivery (String currentDeliveryId) {
		for (int i = 0; (i < deliveries.length); i++) {
			Delivery delivery = deliveries[i];
			if (delivery.id.equalsIgnoreCase(currentDeliveryId)) {
				if (i+1 < deliveries.length) {
					return deliveries[i+1];
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * Returns {1-based position, total, position counting only deliveries with line items, count
	 * of those}; e.g. deliveries [full, empty, full] with the third current give {3, 3, 2, 2}.
	 * Both positions stay 0 if the id is not found.
	 */
	public int[] getPositions(String currentDeliveryId) {
		int current_delivery_position = 0;
		int number_of_deliveries = deliveries.length;
		int number_of_deliveries_without_empty = 0;
		int current_delivery_position_without_empty = 0;
		for (int i = 0; (i < deliveries.length); i++) {
			if (deliveries[i].order.line_items.length > 0) {
				number_of_deliveries_without_empty++;
			}
			if (deliveries[i].id.equalsIgnoreCase(currentDeliveryId)) {
				current_delivery_position = i+1;
				current_delivery_position_without_empty = number_of_deliveries_without_empty;
			}
		}
		return new int[]{current_delivery_position, number_of_deliveries, current_delivery_position_without_empty, number_of_deliveries_without_empty};
	}

}
