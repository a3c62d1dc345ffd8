/*
 * Shows the chosen line and station, a tab with two ride lists, a tab with the station's demand,
 * and buttons to attach or detach rides, start packing and open the settings. Waiting rides come
 * from the API through Core.rides, and line rides are read from the current packing line in Core.
 * Each list row index maps straight into the array the list was filled from, which is how
 * selections become ride ids. The demand is fetched again on every switch to its tab.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Ride;
import taldelio.renderer.DemandsRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Home screen of a station: the rides waiting for packing and the rides on this line, and the
 * station's whole demand.
 */
public class HomeView extends JPanel {

	final JPanel panel;
	JTabbedPane tabbedPane;
	JList waitingRidesList;
	JList lineRidesList;
	JList demandList;
	/**
	 * Kept beside the list so that selected indices can be mapped back to rides; it stays empty
	 * until the first refresh.
	 */
	Ride[] waiting_rides = new Ride[0];

	public HomeView() {

		panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height-100));
		add(panel, BorderLayout.CENTER);

		// Needs a line and a station already set in Core; PackingLinesView sets both before
		// opening this screen.
		JLabel headlineLabel = new JLabel(Core.getInstance().current_packing_line.name + " / " + Core.getInstance().current_packing_station.name);
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(headlineLabel, BorderLayout.NORTH);

		tabbedPane = new JTabbedPane();
		tabbedPane.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		panel.add(tabbedPane, BorderLayout.CENTER);

		JPanel ridesPanel = new JPanel(new GridLayout(1, 2, 20, 0));
		ridesPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		waitingRidesList = new JList();
		waitingRidesList.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		ridesPanel.add(ridesPane("home_waiting_rides", waitingRidesList));

		lineRidesList = new JList();
		lineRidesList.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		ridesPanel.add(ridesPane("home_line_rides", lineRidesList));

		tabbedPane.addTab(Core.getInstance().labels.getString("home_rides_card"), ridesPanel);

		demandList = new JList();
		demandList.setCellRenderer(new DemandsRenderer());
		tabbedPane.addTab(Core.getInstance().labels.getString("home_demand_card"), new JScrollPane(demandList));

		// Index 1 is the demand tab, the second one added. Its list is reloaded on each switch to
		// it and left unchanged when the call returns false.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabbedPane.getSelectedIndex() == 1 && ApiConnection.getFullStationDemand()) {
					demandList.setListData(Core.getInstance().current_packing_station_demands);
				}
			}
		});

		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton attachButton = new JButton(Core.getInstance().labels.getString("home_attach_rides"));
		attachButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		attachButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Attach and detach act on every selected row, so several rides can move at once;
				// with no row selected, only a warning appears.
				if (waitingRidesList.getSelectedIndices().length == 0) {
					showNeedRide();
				} else if (ApiConnection.attachRides(selectedIds(waitingRidesList, waiting_rides))) {
					refreshRides();
				}
			}
		});
		buttonPanel.add(attachButton);

		JButton detachButton = new JButton(Core.getInstance().labels.getString("home_detach_rides"));
		detachButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		detachButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (lineRidesList.getSelectedIndices().length == 0) {
					showNeedRide();
				} else if (ApiConnection.dettachRides(selectedIds(lineRidesList, Core.getInstance().current_packing_line.rides))) {
					refreshRides();
				}
			}
		});
		buttonPanel.add(detachButton);

		JButton packButton = new JButton(Core.getInstance().labels.getString("home_start_packing"));
		packButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Packing takes only the lowest selected ride and stores it in Core for
				// PackingView, which opens with is_resume set to false.
				if (lineRidesList.getSelectedIndex() == -1) {
					showNeedRide();
				} else {
					Core.getInstance().current_ride = Core.getInstance().current_packing_line.rides[lineRidesList.getSelectedIndex()];
					// The panel's window is the Application frame, because every screen is shown
					// in it.
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					application.openPackingView(false);
				}
			}
		});
		buttonPanel.add(packButton);

		JButton settingsButton = new JButton(Core.getInstance().labels.getString("home_settings"));
		settingsButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		settingsButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openSettingsView();
			}
		});
		buttonPanel.add(settingsButton);

		// Fills both ride lists while the screen is being built, so constructing it calls the API.
		refreshRides();
	}

	JPanel ridesPane(String headline, JList list) {
		JPanel ridesPane = new JPanel(new BorderLayout());
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString(headline));
		headlineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		ridesPane.add(headlineLabel, BorderLayout.NORTH);
		ridesPane.add(new JScrollPane(list), BorderLayout.CENTER);
		return ridesPane;
	}

	/**
	 * Fetches the waiting rides again and redraws both lists; setListData clears the current
	 * selections.
	 */
	public void refreshRides() {
		// An empty answer leaves the old rides in Core, so nothing waits when the call fails.
		waiting_rides = ApiConnection.getRidesToPack() ? Core.getInstance().rides : new Ride[0];
		waitingRidesList.setListData(rideNames(waiting_rides));
		lineRidesList.setListData(rideNames(Core.getInstance().current_packing_line.rides));
	}

	/**
	 * Labels each ride as its name with the delivery date in parentheses: name "North" and date
	 * "Monday" give "North (Monday)".
	 */
	static String[] rideNames(Ride[] rides) {
		String[] names = new String[rides.length];
		for (int i = 0; i < rides.length; i++) {
			names[i] = rides[i].name + " (" + rides[i].delivery_date + ")";
		}
		return names;
	}

	/**
	 * Maps each selected row index to the ride at the same position, so rides must be the array
	 * the list was filled from; an index past its end throws.
	 */
	static List<String> selectedIds(JList list, Ride[] rides) {
		List<String> ride_ids = new ArrayList<String>();
		for (int index : list.getSelectedIndices()) {
			ride_ids.add(rides[index].id);
		}
		return ride_ids;
	}

	void showNeedRide() {
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_ride"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
}
