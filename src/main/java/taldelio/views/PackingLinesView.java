/*
 * Loads the packing lines from the API while being built and lists their names. Selecting a line
 * fills the second list with its stations; selecting a station stores the line and station in Core
 * and opens the home screen. The packing_line field links the two choices, and row indices map
 * straight into the arrays the lists were filled from.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.PackingLine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Choice of the packing line, then of one of its stations; the home screen opens next.
 */
public class PackingLinesView extends JPanel implements ListSelectionListener {

	final JPanel panel;
	JList packingLinesList;
	JList packingStationsList;
	/**
	 * The line chosen in the first list; it is always set before any station row exists, because
	 * the station list stays empty until a line is picked.
	 */
	PackingLine packing_line;

	public PackingLinesView() {

		panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height-100));
		add(panel, BorderLayout.CENTER);

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("packing_lines_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(headlineLabel, BorderLayout.NORTH);

		// Names are read from Core.packing_lines after this call. That array starts empty, so the
		// list shows nothing when no lines were loaded.
		ApiConnection.getPackingStations();
		String[] packing_line_names = new String[Core.getInstance().packing_lines.length];
		for (int i = 0; i < packing_line_names.length; i++) {
			packing_line_names[i] = Core.getInstance().packing_lines[i].name;
		}

		JPanel listsPanel = new JPanel(new GridLayout(1, 2, 20, 0));
		listsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		packingLinesList = new JList(packing_line_names);
		packingLinesList.setName("packing_lines_list");
		packingLinesList.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packingLinesList.addListSelectionListener(this);
		listsPanel.add(new JScrollPane(packingLinesList));

		packingStationsList = new JList();
		packingStationsList.setName("packing_stations_list");
		packingStationsList.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packingStationsList.addListSelectionListener(this);
		listsPanel.add(new JScrollPane(packingStationsList));

		panel.add(listsPanel, BorderLayout.CENTER);
	}

	public void valueChanged(ListSelectionEvent e) {
		// Ignores the intermediate events of a mouse drag and acts only on the final selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (e.getSource() == packingLinesList && packingLinesList.getSelectedIndex() != -1) {
			// The index maps into the Core array the names came from; picking another line
			// replaces the station rows and clears their selection.
			packing_line = Core.getInstance().packing_lines[packingLinesList.getSelectedIndex()];
			String[] packing_station_names = new String[packing_line.packing_stations.length];
			for (int i = 0; i < packing_station_names.length; i++) {
				packing_station_names[i] = packing_line.packing_stations[i].name;
			}
			packingStationsList.setListData(packing_station_names);
		} else if (e.getSource() == packingStationsList && packingStationsList.getSelectedIndex() != -1) {
			// Both are set together just before HomeView opens, because its constructor reads
			// them.
			Core.getInstance().current_packing_line = packing_line;
			Core.getInstance().current_packing_station = packing_line.packing_stations[packingStationsList.getSelectedIndex()];
			Application application = (Application) SwingUtilities.getWindowAncestor(panel);
			application.openHomeView();
		}
	}
}
