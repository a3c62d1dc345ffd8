/*
 * Holds a packing station's name, id, position and first/control flags.
 */
package taldelio.model;

public class PackingStation extends ApiModel {
	public String name;
	public String packing_station_id;
	public Boolean is_first;
	public int position;
	public Boolean is_control = false;
}
