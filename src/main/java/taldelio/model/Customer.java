/*
 * Holds customer data from the API and builds display text from it.
 */
package taldelio.model;

public class Customer extends ApiModel {
	public String first_name;
	public String last_name;
	public String customer_id;
	public String category = "";
	public String company;
	public Notice[] notices;
	
	/**
	 * Empty or null company falls back to first plus last name, or to the last name alone when
	 * first_name is null.
	 */
	public String fullName() {
		if ((this.company == null) || (this.company.equalsIgnoreCase(""))) {
			if (this.first_name != null) {
				return this.first_name + " " + this.last_name;
			} else {
				return this.last_name;
			}
		} else {
			return this.company;
		}
	}
	public String displayName() {
		return this.category + ":" + " (" + this.customer_id + ") " + this.fullName(); 
	}
}
