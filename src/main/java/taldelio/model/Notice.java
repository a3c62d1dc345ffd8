/*
 * A dated, categorized text note sent by the API.
 */
package taldelio.model;

public class Notice extends ApiModel {
	public String date;
	public String category;
	public String text;
}
