/*
 * Renders each OrderNote as a list row showing its text and a delete label taken from Core's
 * labels, following the list's selection colours.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.OrderNote;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A cell renderer class.
 */
public class OrderNotesRenderer extends JPanel implements ListCellRenderer {
	JLabel itemText;
	JLabel removeText;

	public OrderNotesRenderer() {
		setOpaque(true);
		setLayout(null);
		// Absolute layout: the text spans x 10 to 910, and the delete label sits at the right,
		// from x 990 to 1090, within the 1100 px row.
		setPreferredSize(new Dimension(1100, 30));
		itemText = new JLabel();
		itemText.setBounds(new  Rectangle(10,0,900,30));
		add(itemText);
		
		removeText = new JLabel();
		removeText.setBounds(new  Rectangle(990,0,100,30));
		add(removeText);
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
		// Assumes every list value is an OrderNote.
		itemText.setText(((OrderNote)value).text);
		itemText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// The label is looked up on every call under the key order_notes_delete; the renderer only
		// draws this text.
		removeText.setText(Core.getInstance().labels.getString("order_notes_delete"));
		removeText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		return this;
	}
}
