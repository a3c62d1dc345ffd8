/*
 * An API model carrying only a display label besides its id.
 */
package taldelio.model;

public class Adjustment extends ApiModel {
	public String label;
}
