/*
 * An API reply holding an error text and a packing line array.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLinesResponse {
	public String errors;
	public PackingLine[] packing_lines;
}
