package taldelio.renderer;

import taldelio.model.Delivery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A cell renderer class for the deliveries of a ride.
 */
public class CustomersRenderer extends JPanel implements ListCellRenderer {
	JLabel itemName;

	public CustomersRenderer() {
		setOpaque(true);
		// With no layout manager, the label is placed by absolute bounds inside the 1100 by 30
		// row.
		setLayout(null);
		setPreferredSize(new Dimension(1100, 30));
		itemName = new JLabel();
		itemName.setBounds(new  Rectangle(10,0,1090,30));
		add(itemName);
	}

	/**
	 * One panel is reused for every row, so the colors are reset on each call. The value must be a
	 * Delivery with a customer.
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
		itemName.setText(((Delivery)value).customer.displayName());
		itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		return this;
	}
}
