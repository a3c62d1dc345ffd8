/*
 * An API reply to a login: an error text and the user.
 */
package taldelio.responses;

import taldelio.model.User;

public class LoginResponse {
	public String errors;
	public User user;
}
