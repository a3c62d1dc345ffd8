/*
 * Renders each Notice in a list row as three fixed-position labels for date, category and text,
 * following the list's selection colours.
 */
package taldelio.renderer;

import taldelio.model.Notice;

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
public class NoticesRenderer extends JPanel implements ListCellRenderer {
	JLabel itemDate;
	JLabel itemCategory;
	JLabel itemText;

	/**
	 * Null layout with absolute bounds: date at x 0, category at 130 and text at 320, each 30 px
	 * high to fill the 1100×30 row.
	 */
	public NoticesRenderer() {
		setOpaque(true);
		setLayout(null);
		setPreferredSize(new Dimension(1100, 30));
		itemDate = new JLabel();
		itemDate.setBounds(new  Rectangle(0,0,120,30));
		add(itemDate);
		
		itemCategory = new JLabel();
		itemCategory.setBounds(new  Rectangle(130,0,180,30));
		add(itemCategory);
		
		itemText = new JLabel();
		itemText.setBounds(new  Rectangle(320,0,780,30));
		add(itemText);
	}
	
	public Component getListCellRendererComponent(
			JList list, 
			Object value, // value to display
			int index,   // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus)  // the list and the cell have the focus
	{
		
		// The same panel serves every row, so colours are set on each call to keep a selected look
		// from carrying into the next row.
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		// Assumes every list value is a Notice; any other type fails the cast.
		itemDate.setText(((Notice)value).date);
		itemCategory.setText(((Notice)value).category);
		itemText.setText(((Notice)value).text);
		itemDate.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemCategory.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		itemText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		return this;

	}
}
