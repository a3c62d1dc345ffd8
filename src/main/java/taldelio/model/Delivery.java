package taldelio.model;

import taldelio.Core;

public class Delivery extends ApiModel {
	public Order order;
	public Customer customer;
	public Box[] boxes;
	public Boolean has_returning_box = false;

	/**
	 * True for the last delivery of the current ride.
	 */
	public boolean is_last() {
		// Needs current_ride to be set; a null next delivery marks the last one.
		return Core.getInstance().current_ride.nextDelivery(this.id) == null;
	}
}
