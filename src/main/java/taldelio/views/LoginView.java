/*
 * Builds an email field and a password field stacked in one GridBag column, with a headline above
 * them and a login button below. Clicking the button or pressing Enter in the password field runs
 * the same handler, which passes both values to ApiConnection.login. On success the window
 * switches to the choice of packing line; otherwise a warning dialog appears and the fields keep
 * their content.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Login screen: a worker logs in with email and password; the packing lines open next.
 */
public class LoginView extends JPanel {

	JTextField emailField;
	JPasswordField passwordField;

	public LoginView() {

		final JPanel panel = new JPanel(new BorderLayout());
		// Sized to the full screen width and 100 pixels less than its height, like the other
		// screens.
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height-100));
		add(panel, BorderLayout.CENTER);

		JPanel headlinePanel = new JPanel(new GridBagLayout());
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("login_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		GridBagConstraints gbc_headlineLabel = new GridBagConstraints();
		gbc_headlineLabel.anchor = GridBagConstraints.WEST;
		// A horizontal weight of 1 with a west anchor keeps the headline at the left edge instead
		// of centring it in the spare width.
		gbc_headlineLabel.weightx = 1.0;
		headlinePanel.add(headlineLabel, gbc_headlineLabel);

		panel.add(headlinePanel, BorderLayout.NORTH);

		JPanel loginPanel = new JPanel(new GridBagLayout());
		loginPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JLabel emailLabel = new JLabel(Core.getInstance().labels.getString("login_email"));
		emailLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_emailLabel = new GridBagConstraints();
		gbc_emailLabel.anchor = GridBagConstraints.WEST;
		gbc_emailLabel.insets = new Insets(0, 0, 5, 0);
		// Rows 0 to 3 in column 0 place label, field, label, field from top to bottom, and the
		// 5-pixel bottom inset spaces them apart.
		gbc_emailLabel.gridx = 0;
		gbc_emailLabel.gridy = 0;
		loginPanel.add(emailLabel, gbc_emailLabel);

		emailField = new JTextField(30);
		emailField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_emailField = new GridBagConstraints();
		gbc_emailField.insets = new Insets(0, 0, 5, 0);
		// Horizontal fill stretches the field to the column width, which the 30-column preferred
		// size of the fields sets.
		gbc_emailField.fill = GridBagConstraints.HORIZONTAL;
		gbc_emailField.gridx = 0;
		gbc_emailField.gridy = 1;
		loginPanel.add(emailField, gbc_emailField);

		JLabel passwordLabel = new JLabel(Core.getInstance().labels.getString("login_password"));
		passwordLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_passwordLabel = new GridBagConstraints();
		gbc_passwordLabel.anchor = GridBagConstraints.WEST;
		gbc_passwordLabel.insets = new Insets(0, 0, 5, 0);
		gbc_passwordLabel.gridx = 0;
		gbc_passwordLabel.gridy = 2;
		loginPanel.add(passwordLabel, gbc_passwordLabel);

		passwordField = new JPasswordField(30);
		passwordField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_passwordField = new GridBagConstraints();
		gbc_passwordField.insets = new Insets(0, 0, 5, 0);
		gbc_passwordField.fill = GridBagConstraints.HORIZONTAL;
		gbc_passwordField.gridx = 0;
		gbc_passwordField.gridy = 3;
		loginPanel.add(passwordField, gbc_passwordField);

		panel.add(loginPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton loginButton = new JButton(Core.getInstance().labels.getString("login_button"));
		loginButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		ActionListener login = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// getPassword returns a char array, which is turned into a String for the call;
				// the email is passed as typed, with no trimming.
				if (ApiConnection.login(emailField.getText(), new String(passwordField.getPassword()))) {
					// The panel's window is the Application frame, so this cast holds while the
					// screen is shown there.
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					application.openPackingLinesView();
				} else {
					JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_login"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		loginButton.addActionListener(login);
		// Enter in the password field also submits, but Enter in the email field does not.
		passwordField.addActionListener(login);
		buttonPanel.add(loginButton);
	}
}
