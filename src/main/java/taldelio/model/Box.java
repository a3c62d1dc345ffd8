/*
 * A packing box as the API sends it, with EAN and name.
 */
package taldelio.model;

public class Box extends ApiModel {
	public String ean;
	public String name;
}
