/*
 * An API reply holding an error text and one packing line.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLineResponse {
	public String errors;
	public PackingLine packing_line;
}
