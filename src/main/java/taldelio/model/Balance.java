package taldelio.model;

/**
 * How a balance's serial lines are read: which bytes hold the weight, and how a stable line starts.
 */
public class Balance extends ApiModel {
	/**
	 * Matched against the balance_name setting, ignoring case.
	 */
	public String name;
	public String activator;
	public int buffer_length;
	public int start_byte;
	public int end_byte;
	public String start_check;
	public String stable_check;
}
