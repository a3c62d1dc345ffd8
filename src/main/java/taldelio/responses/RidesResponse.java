/*
 * An API reply holding an error text and a ride array.
 */
package taldelio.responses;

import taldelio.model.Ride;

public class RidesResponse {
	public String errors;
	public Ride[] rides;
}
