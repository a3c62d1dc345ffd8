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
 * A cell renderer class for replacement products: each row shows what the ordered total buys of
 * it.
 */
public class ReplacementRenderer extends JPanel implements ListCellRenderer {
	float ordered_total;
	JLabel itemName;
	JLabel itemSku;
	JLabel itemPrice;
	JLabel itemQuantity;

	/**
	 * Each offer_price divides ordered_total, so it is in the same money unit. It is fixed for the
	 * renderer's lifetime.
	 */
	public ReplacementRenderer(float ordered_total) {
		this.ordered_total = ordered_total;
		setOpaque(true);
		setLayout(null);
		setPreferredSize(new Dimension(1100, 30));
		itemName = new JLabel();
		itemName.setBounds(new  Rectangle(10,0,600,30));
		add(itemName);

		itemSku = new JLabel();
		itemSku.setBounds(new  Rectangle(620,0,160,30));
		add(itemSku);

		itemPrice = new JLabel();
		itemPrice.setBounds(new  Rectangle(790,0,140,30));
		add(itemPrice);

		itemQuantity = new JLabel();
		itemQuantity.setBounds(new  Rectangle(940,0,160,30));
		add(itemQuantity);
	}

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
		// The same quantity that ReplacementView gives the item when this product is chosen.
		float quantity = ordered_total / demand.offer_price;
		// Example: ordered_total 6.00 at offer_price 2.40 buys 2.5 units; with offer_value 500
		// that is 1250.
		float full_quantity = quantity * demand.offer_value;
		// Any unit other than g or kg is rounded to a whole number, so 2.5 becomes 3. The
		// comparison ignores case, and unit must not be null.
		if (!demand.unit.equalsIgnoreCase("g") && !demand.unit.equalsIgnoreCase("kg")) {
			full_quantity = Math.round(full_quantity);
		}
		itemName.setText(demand.name);
		itemSku.setText(demand.sku);
		// Two decimals and a euro sign: 2.4 shows "2.40 €".
		itemPrice.setText(Core.getInstance().moneyFormater.format(demand.offer_price) + " €");
		itemQuantity.setText(Core.getInstance().weightFormater.format(full_quantity) + " " + demand.unit);
		itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemSku.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemPrice.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		return this;
	}
}
