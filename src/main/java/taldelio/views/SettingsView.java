/*
 * Builds a Swing settings screen that reads its starting values from the Core singleton and lets
 * the user edit the API endpoint, the balance, the COM port and the picker mode. The three combo
 * boxes write each choice straight into Core as it is made, and the balance and port boxes also
 * call reconnectToBalance at once. The okay button then copies the endpoint text into Core, stores
 * endpoint, balance name, COM port and picker mode through setProperty, and returns to the home
 * view. Close returns home without storing anything, but values the combo boxes already put into
 * Core stay there.
 */
package taldelio.views;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SettingsView extends JPanel {
	
	
	/**
	 * Kept as a field so the okay button's listener can read the edited text after the constructor
	 * has finished.
	 */
	JTextField endpointField;
	JComboBox comPortSelect, balanceSelect, pickerModeSelect;
	
	
	/**
	 * Create the panel.
	 */
	public SettingsView() {

		// Final because the anonymous button listeners use it to find the enclosing window; it
		// takes the full application width and is 100 pixels shorter than the application height.
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height-100));
		add(panel, BorderLayout.CENTER);
		
		
		JPanel headlinePanel = new JPanel();
		GridBagLayout gbl_headlinePanel = new GridBagLayout();
		gbl_headlinePanel.columnWidths = new int[]{1};
		gbl_headlinePanel.rowHeights = new int[]{0, 0, 1};
		gbl_headlinePanel.columnWeights = new double[]{0.5, Double.MIN_VALUE};
		gbl_headlinePanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		headlinePanel.setLayout(gbl_headlinePanel);
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("settings_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		GridBagConstraints gbc_headlineLabel = new GridBagConstraints();
		gbc_headlineLabel.anchor = GridBagConstraints.WEST;
		gbc_headlineLabel.fill = GridBagConstraints.VERTICAL;
		gbc_headlineLabel.gridx = 0;
		gbc_headlineLabel.gridy = 0;
		headlinePanel.add(headlineLabel, gbc_headlineLabel);
		
		JLabel sublineLabel = new JLabel(Core.getInstance().labels.getString("settings_subline"));
		sublineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		GridBagConstraints gbc_sublineLabel = new GridBagConstraints();
		gbc_sublineLabel.anchor = GridBagConstraints.WEST;
		gbc_sublineLabel.fill = GridBagConstraints.VERTICAL;
		gbc_sublineLabel.gridx = 0;
		gbc_sublineLabel.gridy = 1;
		headlinePanel.add(sublineLabel, gbc_sublineLabel);
		
		panel.add(headlinePanel, BorderLayout.NORTH);
		
		// All rows use column 0 except the picker mode box, which sits in column 1; gridy runs
		// from 0 for the endpoint label to 7 for the picker mode row.
		GridBagLayout gbl_settingsPanel = new GridBagLayout();
		gbl_settingsPanel.columnWidths = new int[] {0, 0, 1};
		gbl_settingsPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1};
		gbl_settingsPanel.columnWeights = new double[]{0.5, Double.MIN_VALUE};
		gbl_settingsPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		JPanel settingsPanel = new JPanel(gbl_settingsPanel);
		settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JLabel endpointLabel = new JLabel(Core.getInstance().labels.getString("settings_endpoint"));
		endpointLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointLabel = new GridBagConstraints();
		gbc_endpointLabel.anchor = GridBagConstraints.WEST;
		gbc_endpointLabel.insets = new Insets(0, 0, 5, 0);
		gbc_endpointLabel.gridx = 0;
		gbc_endpointLabel.gridy = 0;
		settingsPanel.add(endpointLabel, gbc_endpointLabel);
		
		endpointField = new JTextField();
		endpointField.setText(Core.getInstance().httpRoot);
		endpointField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointField = new GridBagConstraints();
		gbc_endpointField.insets = new Insets(0, 0, 5, 0);
		gbc_endpointField.fill = GridBagConstraints.HORIZONTAL;
		gbc_endpointField.gridx = 0;
		gbc_endpointField.gridy = 1;
		endpointField.setColumns(10);
		settingsPanel.add(endpointField, gbc_endpointField);
		
		// Rows 2 and 3 appear only when Core has a current packing line or station; the later rows
		// keep fixed gridy values, so a missing one just leaves its row empty.
		if (Core.getInstance().current_packing_line != null) {
			JLabel packingLineLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_line")+": "+Core.getInstance().current_packing_line.name);
			packingLineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingLineLabel = new GridBagConstraints();
			gbc_packingLineLabel.anchor = GridBagConstraints.WEST;
			gbc_packingLineLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingLineLabel.gridx = 0;
			gbc_packingLineLabel.gridy = 2;
			settingsPanel.add(packingLineLabel, gbc_packingLineLabel);
		}
		if (Core.getInstance().current_packing_station != null) {
			JLabel packingStationLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_station")+": "+Core.getInstance().current_packing_station.name);
			packingStationLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingStationLabel = new GridBagConstraints();
			gbc_packingStationLabel.anchor = GridBagConstraints.WEST;
			gbc_packingStationLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingStationLabel.gridx = 0;
			gbc_packingStationLabel.gridy = 3;
			settingsPanel.add(packingStationLabel, gbc_packingStationLabel);
		}
		JButton changeButton = new JButton(Core.getInstance().labels.getString("settings_change_packing_line"));
		changeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		changeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Casts the top-level window to Application, so this view must be shown inside an
				// Application window for the button to work.
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openPackingLinesView();
			}
		});
		GridBagConstraints gbc_changeButton = new GridBagConstraints();
		gbc_changeButton.anchor = GridBagConstraints.WEST;
		gbc_changeButton.insets = new Insets(0, 0, 5, 0);
		gbc_changeButton.gridx = 0;
		gbc_changeButton.gridy = 4;
		settingsPanel.add(changeButton, gbc_changeButton);



		balanceSelect = new JComboBox();
		balanceSelect.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Stays 0 when no balance name matches, so the first balance is preselected in that case.
		int selectedIndex = 0;
		for (int i=0; i<Core.getInstance().balances.size(); i++) {
			balanceSelect.addItem(Core.getInstance().balances.get(i).name);
			// Names are compared ignoring case, and if several match the last one wins; for
			// balances A, B, C and a current balance named b, selectedIndex becomes 1. This reads
			// current_balance.name, so current_balance must be set whenever balances is not empty.
			if (Core.getInstance().balances.get(i).name.equalsIgnoreCase(Core.getInstance().current_balance.name))
				selectedIndex = i;
		}
		// The listener is attached after the items are added, so filling the box fires nothing,
		// but the setSelectedIndex call below does fire it. As a result, building this view
		// reassigns current_balance and reconnects to the balance even if the user changes
		// nothing.
		balanceSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Core.getInstance().print("index: "+balanceSelect.getSelectedIndex()+"   "+((JComboBox) event.getSource()).getSelectedItem());
			    Core.getInstance().current_balance = Core.getInstance().balances.get(balanceSelect.getSelectedIndex());
			    Core.getInstance().reconnectToBalance();
			}
		});
		// Throws IllegalArgumentException when balances is empty, because index 0 does not exist
		// then.
		balanceSelect.setSelectedIndex(selectedIndex);
		GridBagConstraints gbc_balanceSelect = new GridBagConstraints();
		gbc_balanceSelect.anchor = GridBagConstraints.WEST;
		gbc_balanceSelect.insets = new Insets(0, 0, 5, 0);
		gbc_balanceSelect.gridx = 0;
		gbc_balanceSelect.gridy = 5;
		settingsPanel.add(balanceSelect, gbc_balanceSelect);
		
		
		comPortSelect = new JComboBox();
		comPortSelect.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Adding the first item makes it the selected one, but no listener is attached yet, so
		// current_com_port is not changed while the box is filled.
		for (int i=0; i<Core.getInstance().com_ports.size(); i++) {
			comPortSelect.addItem(Core.getInstance().com_ports.get(i));
		}
		comPortSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Core.getInstance().print("index: "+comPortSelect.getSelectedIndex()+"   "+((JComboBox) event.getSource()).getSelectedItem());
			    // The chosen port string is stored as is, and the balance is reconnected right
			    // away using it.
			    Core.getInstance().current_com_port = (String) ((JComboBox) event.getSource()).getSelectedItem();
			    Core.getInstance().reconnectToBalance();
			}
		});
		GridBagConstraints gbc_comPortSelect = new GridBagConstraints();
		gbc_comPortSelect.anchor = GridBagConstraints.WEST;
		gbc_comPortSelect.insets = new Insets(0, 0, 5, 0);
		gbc_comPortSelect.gridx = 0;
		gbc_comPortSelect.gridy = 6;
		settingsPanel.add(comPortSelect, gbc_comPortSelect);
		
		
		
		
		
		
		JLabel pickerModeLabel = new JLabel(Core.getInstance().labels.getString("settings_picker_mode"));
		pickerModeLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_pickerModeLabel = new GridBagConstraints();
		gbc_pickerModeLabel.anchor = GridBagConstraints.WEST;
		gbc_pickerModeLabel.insets = new Insets(0, 0, 5, 0);
		gbc_pickerModeLabel.gridx = 0;
		gbc_pickerModeLabel.gridy = 7;
		settingsPanel.add(pickerModeLabel, gbc_pickerModeLabel);
		
		pickerModeSelect = new JComboBox();
		pickerModeSelect.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// These two strings are the exact values that end up in picker_mode and, after okay, in
		// the stored picker_mode property.
		pickerModeSelect.addItem("off");
		pickerModeSelect.addItem("on");
		pickerModeSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
			    // Only the string goes into Core; nothing reconnects here, unlike the balance and
			    // port boxes.
			    Core.getInstance().picker_mode = (String) ((JComboBox) event.getSource()).getSelectedItem();
			    Core.getInstance().print(Core.getInstance().picker_mode);
			}
		});
		// The listener is already attached, so this call writes "on" or "off" into picker_mode at
		// construction: index 1 ("on") when is_picking() is true, else index 0 ("off").
		if (Core.getInstance().is_picking())
			pickerModeSelect.setSelectedIndex(1);
		else
			pickerModeSelect.setSelectedIndex(0);

		GridBagConstraints gbc_pickerModeSelect = new GridBagConstraints();
		// Column 1 and an east anchor put the box to the right of its label on row 7.
		gbc_pickerModeSelect.anchor = GridBagConstraints.EAST;
		gbc_pickerModeSelect.insets = new Insets(0, 0, 5, 0);
		gbc_pickerModeSelect.gridx = 1;
		gbc_pickerModeSelect.gridy = 7;
		settingsPanel.add(pickerModeSelect, gbc_pickerModeSelect);
		
		JLabel lastItemLabel = new JLabel();
		lastItemLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_lastItemLabel = new GridBagConstraints();
		gbc_lastItemLabel.anchor = GridBagConstraints.WEST;
		gbc_lastItemLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lastItemLabel.gridx = 0;
		gbc_lastItemLabel.gridy = 7;
		// A vertical weight of 1.0 gives row 7 all the extra height, which keeps the rows above
		// packed at the top of the panel.
		gbc_lastItemLabel.weighty = 1.0;
		settingsPanel.add(lastItemLabel, gbc_lastItemLabel);


		panel.add(settingsPanel, BorderLayout.CENTER);
		
		
		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		// Right alignment puts the close and okay buttons at the bottom right corner, with 5 pixel
		// gaps.
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		
		JButton cancelButton = new JButton(Core.getInstance().labels.getString("close"));
		cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Stores nothing and leaves httpRoot as it was, but any balance, port or picker mode
		// chosen earlier is already live in Core.
		cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(cancelButton);
		
		JButton saveStationButton = new JButton(Core.getInstance().labels.getString("okay"));
		saveStationButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		saveStationButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The endpoint reaches Core only here; edits in the text field have no effect
				// until okay is pressed.
				Core.getInstance().httpRoot = endpointField.getText();
				
				Core.getInstance().setProperty("api_endpoint", endpointField.getText());
				// Saves the balance by name, which is what the constructor matches on when it
				// preselects the box the next time the view is built.
				Core.getInstance().setProperty("balance_name", Core.getInstance().current_balance.name);
				// When no port was ever chosen, no current_com_port property is written, so any
				// earlier stored value is left alone.
				if (Core.getInstance().current_com_port != null)
					Core.getInstance().setProperty("current_com_port", Core.getInstance().current_com_port);
				Core.getInstance().setProperty("picker_mode", Core.getInstance().picker_mode);
				
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(saveStationButton);
		
		
	}

}
