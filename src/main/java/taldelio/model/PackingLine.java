/*
 * A packing line with its stations, rides, replaceable products and replacement mode.
 */
package taldelio.model;

public class PackingLine extends ApiModel {
	public String name;
	public PackingStation[] packing_stations;
	public Ride[] rides;
	public String[] replaceable_products;
	public String replacement_mode;
}
