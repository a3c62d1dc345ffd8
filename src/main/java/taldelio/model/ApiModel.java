package taldelio.model;

/**
 * Base of every model that the API sends.
 */
public class ApiModel {
	/**
	 * The id the API sends, kept as a string for every model.
	 */
	public String id;
}
