/*
 * Draws one line item per list row as a fixed-layout panel: a status icon, the name, and the
 * ordered and packed quantities. Each call colours the row by packing state. Packed rows go green,
 * orange or red depending on how far the packed amount strays from the order. Unpacked rows that a
 * later station will pack go light green, and the item Core marks as current goes light blue. The
 * same panel instance is reused for every row, so each call sets all colours and icon visibility
 * again before returning it.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.LineItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A cell renderer class.
 */
public class LineItemsRenderer extends JPanel implements ListCellRenderer {
	ImageIcon itemSortimentImage;
	ImageIcon itemPackLaterImage;
	JLabel itemName;
	JLabel itemQuantity;
	JLabel itemOrderedQuantity;
	JLabel itemIsSortiment;
	JLabel itemIsPackLater;
	JLabel itemIsPacked;
	ImageIcon itemPackedImage;
	Color whiteColor = new Color(255, 255, 255);
	Color greenColor = new Color(0, 150, 0);
	Color orangeColor = new Color(150, 150, 0);
	Color redColor = new Color(150, 0, 0);

	public LineItemsRenderer() {
		setOpaque(true);
		// With a null layout, each child needs the explicit bounds set below.
		setLayout(null);
		setPreferredSize(new Dimension(320, 24));
		// The three status icons share the same 20×20 spot at x 0; each call makes at most one of
		// them visible.
		itemSortimentImage = new  ImageIcon(getClass().getResource("/res/sortiment.png"));
		itemIsSortiment = new JLabel(itemSortimentImage);
		itemIsSortiment.setBounds(new  Rectangle(0,2,20,20));
		add(itemIsSortiment);

		itemPackLaterImage = new  ImageIcon(getClass().getResource("/res/pack_later.png"));
		itemIsPackLater = new JLabel(itemPackLaterImage);
		itemIsPackLater.setBounds(new  Rectangle(0,2,20,20));
		add(itemIsPackLater);

		itemPackedImage = new  ImageIcon(getClass().getResource("/res/packed.png"));
		itemIsPacked = new JLabel(itemPackedImage);
		itemIsPacked.setBounds(new  Rectangle(0,2,20,20));
		add(itemIsPacked);
		
		itemName = new JLabel();
		itemName.setBounds(new  Rectangle(22,2,210,20));
		add(itemName);

		itemOrderedQuantity = new JLabel();
		itemOrderedQuantity.setBounds(new  Rectangle(230,2,120,20));
		add(itemOrderedQuantity);

		itemQuantity = new JLabel();
		itemQuantity.setBounds(new  Rectangle(350,2,120,20));
		add(itemQuantity);
	}
	
	

	public Component getListCellRendererComponent(
			JList list,
			Object value, // value to display
			int index,  // cell index
			boolean isSelected, //  is the cell selected
			boolean cellHasFocus) { // the list and the cell have the focus
		
		// Starts from the list's colours; the branches below override the background.
		setBackground(list.getBackground());
		setForeground(list.getForeground());
		// Assumes every list value is a LineItem; any other type throws ClassCastException.
		LineItem this_item = (LineItem)value;
		// Packed Item -------------------------------------------------------
		if (this_item.packed_at != null) {
			setBackground(new Color(230, 230, 230));
			// Offer-Price-Check packed Items
			if ((this_item.unit.equalsIgnoreCase("g")) || (this_item.unit.equalsIgnoreCase("kg"))) {
				// Absolute gap between ordered and packed quantity in kilos; e.g. ordered 4,
				// packed 3.5 and a factor of 0.5 give 0.25.
				float delta = Math.abs((this_item.ordered_quantity - this_item.quantity) * this_item.offer_calculation_quantity_in_kilo);
				
				// Requires is_balancing and is_per_piece to be non-null, because both are unboxed
				// here.
				if ((this_item.is_balancing) && (!this_item.is_per_piece)) {
					// Offsets are divided by 1000 before the comparison; e.g. warn 50 and limit
					// 100 give orange for 0.05 ≤ delta < 0.1, red from 0.1, and green below 0.05,
					// so a delta of 0.25 is red.
					if ((delta >= this_item.packing_warn_offset_quantity/1000) && (delta < this_item.packing_limit_offset_quantity/1000)) {
						setBackground(orangeColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					} else if (delta >= this_item.packing_limit_offset_quantity/1000) {
						setBackground(redColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);						
					} else {
						setBackground(greenColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					}
				} else if ((this_item.is_balancing) && (this_item.is_per_piece)) {
					// Per-piece tolerances scale with the ordered piece count, e.g. warn 20 with 3
					// pieces gives a threshold of 20 × 3 / 1000 = 0.06.
					if ((delta >= this_item.per_piece_warn_offset_quantity*this_item.ordered_full_quantity/1000) && (delta < this_item.per_piece_limit_offset_quantity*this_item.ordered_full_quantity/1000)) {
						setBackground(orangeColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					} else if (delta >= this_item.per_piece_limit_offset_quantity*this_item.ordered_full_quantity/1000) {
						setBackground(redColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);						
					} else {
						setBackground(greenColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					}
				} else {
					// Weigt item is packed when quantity > 0
					if (this_item.full_quantity == 0) {
						setBackground(redColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					} else {
						setBackground(greenColor);
						itemName.setForeground(whiteColor);
						itemQuantity.setForeground(whiteColor);
						itemOrderedQuantity.setForeground(whiteColor);
					}
				}
			} else {
				// is packed when quantity > 0
				if (this_item.full_quantity == 0) {
					setBackground(redColor);
					itemName.setForeground(whiteColor);
					itemQuantity.setForeground(whiteColor);
					itemOrderedQuantity.setForeground(whiteColor);						
				} else {
					setBackground(greenColor);
					itemName.setForeground(whiteColor);
					itemQuantity.setForeground(whiteColor);
					itemOrderedQuantity.setForeground(whiteColor);

				}
			}
			
		// Skip Item ----------------------------------------------------------
		} else if (this_item.laterPackingStation() != null) {
			// Unpacked items that a later station lists go light green; laterPackingStation reads
			// Core's current station and line.
			setBackground(new Color(200, 250, 200));
			itemName.setForeground(getForeground());
			itemQuantity.setForeground(getForeground());
			itemOrderedQuantity.setForeground(getForeground());
		// New Item -----------------------------------------------------------
		} else {
			// Unpacked items for this station keep the list's background.
			setBackground(list.getBackground());
			itemName.setForeground(getForeground());
			itemQuantity.setForeground(getForeground());
			itemOrderedQuantity.setForeground(getForeground());
		}
		
		// Mark current Item
		if (Core.getInstance().current_delivery != null) {
			LineItem current_item = Core.getInstance().current_item;
			if (current_item != null) {
				// Matches by id, so any LineItem object with the same id as the current one is
				// highlighted.
				if (current_item.id.equalsIgnoreCase(this_item.id)) {
					setBackground(new Color(200, 200, 250));
				}
			}
		}

		// Items with is_packing false show the pack-later icon. Packed items show the packed icon,
		// unpacked items with a parent show the sortiment icon, and the rest show no icon.
		if (this_item.is_packing) {
			if (this_item.packed_at != null) {
				itemIsPacked.setVisible(true);
				itemIsSortiment.setVisible(false);
				itemIsPackLater.setVisible(false);
			} else {
				if (this_item.parent != null) {
					itemIsPacked.setVisible(false);
					itemIsSortiment.setVisible(true);
					itemIsPackLater.setVisible(false);
				} else {
					itemIsPacked.setVisible(false);
					itemIsSortiment.setVisible(false);
					itemIsPackLater.setVisible(false);
				}
			}
		} else {
			itemIsPacked.setVisible(false);
			itemIsPackLater.setVisible(true);
			itemIsSortiment.setVisible(false);
		}
		
		
		itemName.setText(this_item.name);
		itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
		// Balancing items not sold per piece are shown in kg whatever their unit; all others use
		// their own unit. Both labels show full_quantity values, not quantity.
		if (this_item.is_balancing) {
			if (this_item.is_per_piece) {
				itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
				itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " " + this_item.unit);
			} else {
				itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " kg");
				itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " kg");
			}
		} else {
			itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
			itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " " + this_item.unit);
		}
		itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
		itemOrderedQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
		
		return this;
	}
}
