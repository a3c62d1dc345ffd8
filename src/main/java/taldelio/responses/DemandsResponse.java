/*
 * An API reply holding an error text and a demand array.
 */
package taldelio.responses;

import taldelio.model.Demand;

public class DemandsResponse {
	public String errors;
	public Demand[] demands;
}
