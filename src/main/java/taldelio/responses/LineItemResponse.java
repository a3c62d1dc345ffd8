/*
 * An API reply to a line item call: an error text and a delivery.
 */
package taldelio.responses;

import taldelio.model.Delivery;

public class LineItemResponse {
	public String errors;
	public Delivery delivery;
}
