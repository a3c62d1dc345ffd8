/*
 * Lets the user choose a replacement product (a Demand) for Core's current_item. When
 * replacement_mode is "search", name and SKU fields feed ApiConnection.searchForReplacement on
 * Enter. In any other mode, a full station list is fetched once while the view is built. Both
 * lists show Core.current_packing_station_demands. Choosing a demand recalculates the quantity
 * that the ordered total buys at the demand's offer price; when that quantity is positive, the
 * demand's data is copied into current_item and the packing view opens. Esc and Close return to
 * the packing view without changes.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.renderer.ReplacementRenderer;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReplacementView extends JPanel implements ListSelectionListener {
	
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
	
	/**
	 * Created only in search mode or after a successful full-station fetch; the two text fields
	 * exist only in search mode.
	 */
	JList demandList;
	final JPanel panel;
	JTextField searchSkuField;
	JTextField searchNameField;

	
	public ReplacementView(){
		
		barcodeReader.addBarcodeListener(barcodeListener);
	    
		panel = new JPanel();
	    
		add(panel, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,Core.getInstance().appDimension.height - 100));
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel headlinePanel = new JPanel(null);
		panel.add(headlinePanel, BorderLayout.NORTH);
		headlinePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("replacement_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlinePanel.add(headlineLabel);
		
		// Matched without regard to case; any other value takes the full-station branch.
		if(Core.getInstance().current_packing_line.replacement_mode.equalsIgnoreCase("search")){
		
			JPanel mainPanel = new JPanel(null);
	
			// Null layout: the search row sits at y 0 to 50, and the list covers y 50 to 550.
			JPanel searchPanel = new JPanel(null);
			searchPanel.setBounds(new Rectangle(0,0,1200,50));
			
			JLabel searchNameLabel = new JLabel(Core.getInstance().labels.getString("replacement_search_name"));
			searchNameLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
			searchNameLabel.setBounds(new Rectangle(0,0,80,50));
			
			searchPanel.add(searchNameLabel);
			
			// Requests focus when the field becomes displayable, so typing starts in the name
			// field.
			searchNameField = new JTextField(){
			    @Override public void addNotify() {
			        super.addNotify();
			        requestFocus();
			    }
			};
			searchNameField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			searchNameField.setBounds(new Rectangle(70,5,200,40));
			
			searchPanel.add(searchNameField);
			
			JLabel searchLabel = new JLabel(Core.getInstance().labels.getString("replacement_search_sku"));
			searchLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
			searchLabel.setBounds(new Rectangle(300,0,300,50));
			
			searchPanel.add(searchLabel);
			
			searchSkuField = new JTextField();
			searchSkuField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			searchSkuField.setBounds(new Rectangle(450,5,200,40));
			
			searchPanel.add(searchSkuField);
			
			mainPanel.add(searchPanel);
			
			JScrollPane listScrollPane = new JScrollPane();
			demandList       = new JList(Core.getInstance().current_packing_station_demands);
			
			// The renderer gets the ordered total once, when it is constructed.
			ReplacementRenderer renderer = new ReplacementRenderer(Core.getInstance().current_item.ordered_total());
			demandList.addListSelectionListener(ReplacementView.this);
			demandList.setCellRenderer(renderer);
			
			listScrollPane.setViewportView(demandList);
			listScrollPane.setBounds(new Rectangle(0,50,1200,500));
					
			mainPanel.add(listScrollPane);
			
			panel.add(mainPanel, BorderLayout.CENTER);
		}else{
			// A list is added only on success; on failure the view shows only the headline and the
			// Close button.
			boolean successful = ApiConnection.getFullStationReplacement();
			
			if(successful){
				JScrollPane listScrollPane = new JScrollPane();
				demandList       = new JList(Core.getInstance().current_packing_station_demands);
				
				ReplacementRenderer renderer = new ReplacementRenderer(Core.getInstance().current_item.ordered_total());
				demandList.addListSelectionListener(ReplacementView.this);
				demandList.setCellRenderer(renderer);
				
				listScrollPane.setViewportView(demandList);
						
				panel.add(listScrollPane, BorderLayout.CENTER);
			}
		}
		
		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				barcodeReader.removeBarcodeListener(barcodeListener);
				Application w = (Application)SwingUtilities.getWindowAncestor(panel);
				
				w.openPackingView(true);
			}
		});
		buttonPanel.add(closeBtn);
    }

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() == false) {
			if (demandList.getSelectedIndex() == -1) {
	        }
	        else{
		        if (demandList.getSelectedIndices().length > 1){
		        	
		        }else{
		        	Demand demand = (Demand)demandList.getSelectedValue();
		        	
		        	LineItem item_to_pack = Core.getInstance().current_item;
		
		        	// Example: an ordered total of 6.00 at offer price 1.50 gives quantity 4, and
		        	// an offer_value of 0.5 gives full_quantity 2.0.
		        	item_to_pack.quantity = (item_to_pack.ordered_total() / demand.offer_price);
					item_to_pack.full_quantity = (item_to_pack.quantity*demand.offer_value);
					
					// Only units other than g and kg are rounded to whole numbers, and
					// full_quantity uses the unrounded quantity. For example, 5.00 at 1.50 gives
					// 3.333, which rounds to 3, while 3.333 times 0.5 gives 1.667, which rounds to
					// 2.
					if(!demand.unit.equalsIgnoreCase("g") && !demand.unit.equalsIgnoreCase("kg")){
						item_to_pack.quantity = Math.round(item_to_pack.quantity);
						item_to_pack.full_quantity = Math.round(item_to_pack.full_quantity);
					}
					
		        	// The view closes only when a positive quantity results. Otherwise only the
		        	// packed quantities are changed, and the user can pick another demand.
		        	if(item_to_pack.quantity > 0f){
		        		// The ordered values are overwritten as well, so the packing view treats
		        		// the replacement as the ordered item.
		        		item_to_pack.name = demand.name;
		        		item_to_pack.unit = demand.unit;
		        		
		        		item_to_pack.ordered_full_quantity = item_to_pack.full_quantity;
		        		
		        		item_to_pack.ordered_quantity = item_to_pack.quantity;
		        		item_to_pack.ordered_price = demand.offer_price;
		        		item_to_pack.offer_calculation_quantity_in_kilo = demand.offer_value;
		        		
		        		item_to_pack.sku = demand.sku;
		        		
		        		item_to_pack.is_balancing = demand.is_balancing;
		        		
		        		// The listener is removed before switching views, so this panel no longer
		        		// reacts to keys.
		        		barcodeReader.removeBarcodeListener(barcodeListener);
		        		Application w = (Application)SwingUtilities.getWindowAncestor(panel);
		        		
		        		w.openPackingView(true);
		        	} else {
		        		// Reached when the quantity is zero or less, for example a total of 1.00
		        		// at price 3.00 in a unit other than g or kg, which gives 0.333 and rounds
		        		// to 0.
		        		JOptionPane.showMessageDialog(null, 
		            			Core.getInstance().labels.getString("error_no_replacement_quantity"),
		            			Core.getInstance().labels.getString("error"),
	            			JOptionPane.WARNING_MESSAGE 	 
	            		);
		        	}
		        }
		        
	        }
			
		}
	}

	/**
	 * Both fields are sent as typed. On success, the list is refilled from Core's demands;
	 * otherwise it keeps its current entries.
	 */
	public void hitEnter(){
		String skuToSearch = searchSkuField.getText();
		String nameToSearch = searchNameField.getText();
		
		boolean successful = ApiConnection.searchForReplacement(skuToSearch, nameToSearch);
		
		if(successful){
			demandList.setListData(Core.getInstance().current_packing_station_demands);
		}
	}
	
	/**
	 * Leaves without changing current_item.
	 */
	public void hitEsc(){
		barcodeReader.removeBarcodeListener(barcodeListener);
		Application w = (Application)SwingUtilities.getWindowAncestor(panel);
		
		w.openPackingView(true);
	}
}
