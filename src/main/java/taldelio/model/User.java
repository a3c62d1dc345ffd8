/*
 * The logged-in user, holding the API key from the API.
 */
package taldelio.model;

public class User extends ApiModel {
	public String spree_api_key;
}
