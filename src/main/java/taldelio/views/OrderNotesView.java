/*
 * Shows the order notes of Core's current_item and lets the user add or delete them. Keys come
 * through a BarcodeReader listener: Enter sends the text field as a new note through
 * ApiConnection, and Esc or the Close button returns to the packing view. Selecting a single note
 * deletes it on the server. After each successful call, current_item is reloaded from
 * current_delivery.order.itemToPack() and the list is refilled from its order_notes. The listener
 * is removed on both ways out, so key events stop reaching this view once it has been left.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Delivery;
import taldelio.model.OrderNote;
import taldelio.renderer.OrderNotesRenderer;
import taldelio.services.BarcodeReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrderNotesView extends JPanel implements ListSelectionListener {
	
	/**
	 * Each view has its own reader, and key events come in through the listener below.
	 */
	BarcodeReader barcodeReader = new BarcodeReader();
	
	/**
	 * Acts only on Enter and Esc; scanned barcodes and all other keys are ignored.
	 */
	BarcodeReader.BarcodeListener barcodeListener = new BarcodeReader.BarcodeListener() {
	
	    @Override
		public void onBarcodeRead(String str) {
		}
	
		@Override
		public void onEnterRead() {
			hitEnter();
		}
		
		@Override
		public void onEscRead() {
			hitEsc();
		}
		
		@Override
		public void onF1Read() {}
		
		@Override
		public void onF2Read() {}

		@Override
		public void onF3Read() {}

		@Override
		public void onF4Read() {}

		@Override
		public void onF5Read() {}

		@Override
		public void onF8Read() {}

		@Override
		public void onF10Read() {}

		@Override
		public void onF12Read() {}
		
		@Override
		public void onDeleteRead() {}
		
		@Override
		public void onRightRead() {}

		@Override
		public void onSpaceRead() {}

		@Override
		public void onF6Read() {}

		@Override
		public void onF7Read() {}
		
	};
	
	JList order_notesList;
	final JPanel panel;
	JTextField order_noteLabelField;
	
	
	public OrderNotesView(){
		
		// Registered here and removed only by Close and hitEsc.
		barcodeReader.addBarcodeListener(barcodeListener);
	    
		panel = new JPanel();
	    
		add(panel, BorderLayout.CENTER);
		// The panel takes the full application width and the height minus 100 pixels.
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,Core.getInstance().appDimension.height - 100));
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel headlinePanel = new JPanel(null);
		panel.add(headlinePanel, BorderLayout.NORTH);
		headlinePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("order_notes_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlinePanel.add(headlineLabel);
		
		// Null layout, so each child needs explicit bounds: the input row covers y 0 to 50 and the
		// list covers y 50 to 550.
		JPanel mainPanel = new JPanel(null);

		JPanel searchPanel = new JPanel(null);
		searchPanel.setBounds(new Rectangle(0,0,1200,50));
		
		JLabel searchLabel = new JLabel(Core.getInstance().labels.getString("order_notes_label"));
		searchLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
		searchLabel.setBounds(new Rectangle(0,0,800,50));
		
		searchPanel.add(searchLabel);
		
		// Requests focus as soon as the field joins a displayable hierarchy, so typing goes into
		// it when the view appears.
		order_noteLabelField = new JTextField(){
		    @Override public void addNotify() {
		        super.addNotify();
		        requestFocus();
		    }
		};
		order_noteLabelField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		order_noteLabelField.setBounds(new Rectangle(300,5,800,40));
		
		searchPanel.add(order_noteLabelField);
		
		mainPanel.add(searchPanel);
		
		JScrollPane listScrollPane = new JScrollPane();
		order_notesList       = new JList(Core.getInstance().current_item.order_notes);
		
		OrderNotesRenderer renderer = new OrderNotesRenderer();
		order_notesList.addListSelectionListener(OrderNotesView.this);
		order_notesList.setCellRenderer(renderer);
		
		listScrollPane.setViewportView(order_notesList);
		listScrollPane.setBounds(new Rectangle(0,50,1200,500));
				
		mainPanel.add(listScrollPane);
		
		panel.add(mainPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Does the same as hitEsc.
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				barcodeReader.removeBarcodeListener(barcodeListener);
				// The cast requires the top-level window of this panel to be an Application.
				Application w = (Application)SwingUtilities.getWindowAncestor(panel);
				
				w.openPackingView(true);
			}
		});
		buttonPanel.add(closeBtn);
		
		order_noteLabelField.grabFocus();	
    }

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() == false) {
			if (order_notesList.getSelectedIndex() == -1) {
	        }
	        else{
		        if (order_notesList.getSelectedIndices().length > 1){
		        	
		        }else{
		        	OrderNote order_note = (OrderNote)order_notesList.getSelectedValue();
		        	
		        	// If the call fails, the list keeps its current contents.
		        	boolean successful = ApiConnection.removeOrderNote(Core.getInstance().current_item, order_note);
		        	
		        	if(successful){
		        		
		        		Delivery delivery = Core.getInstance().current_delivery;
						
						// The item is fetched again from the delivery's order instead of being
						// edited locally, so the list shows what itemToPack returns after the
						// change.
						Core.getInstance().current_item = delivery.order.itemToPack();
						
						order_notesList.setListData(Core.getInstance().current_item.order_notes);
		        	}
		        }
	        }
			
		}
	}

	/**
	 * The field text is sent unchanged, including an empty string, and it stays in the field after
	 * a successful add.
	 */
	public void hitEnter(){
		String order_noteLabel = order_noteLabelField.getText();
		
		boolean successful = ApiConnection.addOrderNote(Core.getInstance().current_item, order_noteLabel);
		
		if(successful){
			Delivery delivery = Core.getInstance().current_delivery;
			
			Core.getInstance().current_item = delivery.order.itemToPack();
			
			order_notesList.setListData(Core.getInstance().current_item.order_notes);
		}
	}
	
	/**
	 * Removes the key listener before switching views, so this panel no longer reacts to keys.
	 */
	public void hitEsc(){
		barcodeReader.removeBarcodeListener(barcodeListener);
		Application w = (Application)SwingUtilities.getWindowAncestor(panel);
		
		w.openPackingView(true);
	}
}
