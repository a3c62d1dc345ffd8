/*
 * Carries the text of a single note attached to an order.
 */
package taldelio.model;

public class OrderNote extends ApiModel {
	public String text;
}
