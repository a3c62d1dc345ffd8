/*
 * An API reply holding an error text, a delivery and a box.
 */
package taldelio.responses;

import taldelio.model.Delivery;
import taldelio.model.Box;

public class BoxResponse {
	public String errors;
	public Delivery delivery;
	public Box box;
}
