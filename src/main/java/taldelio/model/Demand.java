package taldelio.model;

/**
 * A product with its ordered quantity: a station's demand, or a replacement offer.
 */
public class Demand extends ApiModel {
	public String name;
	public String sku;
	public String unit;
	/**
	 * Replacement rows round this to a whole number unless the unit is g or kg.
	 */
	public float quantity;
	public float offer_price;
	public float offer_value;
	public Boolean is_balancing = false;
}
