/*
 * An API reply holding an error text and one ride.
 */
package taldelio.responses;

import taldelio.model.Ride;

public class RideResponse {
	public String errors;
	public Ride ride;
}
