/*
 * Draws each demand as one 30-pixel row of three fixed-position labels: name, SKU, and quantity
 * with unit. One panel is reused for every cell, so each call sets all the texts and colours
 * again.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Demand;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A cell renderer class for the demand of a station or a ride.
 */
public class DemandsRenderer extends JPanel implements ListCellRenderer {
	JLabel itemName;
	JLabel itemSku;
	JLabel itemQuantity;

	public DemandsRenderer() {
		setOpaque(true);
		setLayout(null);
		setPreferredSize(new Dimension(1100, 30));
		itemName = new JLabel();
		itemName.setBounds(new  Rectangle(10,0,700,30));
		add(itemName);

		itemSku = new JLabel();
		itemSku.setBounds(new  Rectangle(720,0,180,30));
		add(itemSku);

		itemQuantity = new JLabel();
		itemQuantity.setBounds(new  Rectangle(910,0,190,30));
		add(itemQuantity);
	}

	/**
	 * Swing calls this for each visible row and paints the returned panel, so skipping a label
	 * would leave the previous row's text on it. The quantity goes through the shared weight
	 * format: 2.5 with unit kg prints as "2.5 kg", and 3.0 with unit pcs prints as "3 pcs".
	 */
	public Component getListCellRendererComponent(
			JList list,
			Object value, // value to display
			int index,   // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus)  // the list and the cell have the focus
	{
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		Demand demand = (Demand)value;
		itemName.setText(demand.name);
		itemSku.setText(demand.sku);
		itemQuantity.setText(Core.getInstance().weightFormater.format(demand.quantity) + " " + demand.unit);
		itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemSku.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		return this;
	}
}
