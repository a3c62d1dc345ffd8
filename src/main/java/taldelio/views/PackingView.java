/*
 * Runs a packing station screen, in which scans from a BarcodeReader and readings from the shared
 * balance reader drive a string state machine. The flow goes from scanning a box, to taring it, to
 * weighing each line item of the current delivery and reporting it through ApiConnection. The view
 * keeps its own state, tare (last_box_weight) and delivery, while the current item, delivery, ride
 * and latest weight live in the Core singleton and are replaced by the server calls. After each
 * successful call the code reads Core.current_delivery back, picks the next item with itemToPack,
 * and redraws through refreshDelivery and updatePrices. Before another view is opened, both
 * listeners are removed.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Delivery;
import taldelio.model.LineItem;
import taldelio.model.Notice;
import taldelio.model.PackingStation;
import taldelio.renderer.CustomersRenderer;
import taldelio.renderer.DemandsRenderer;
import taldelio.renderer.LineItemsRenderer;
import taldelio.renderer.NoticesRenderer;
import taldelio.services.BalanceReader;
import taldelio.services.BarcodeReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel listens to selections on its own lists, the line items and the customers, and tells
 * them apart in valueChanged by component name.
 */
public class PackingView extends JPanel implements ListSelectionListener{
	
	/**
	 * First tab, with a null layout: every widget in it is placed by setBounds on a fixed grid
	 * sized from Core.appDimension.
	 */
	JPanel packingPanel;
	JPanel demandPanel;
	
	JLabel rideLabel;
	JLabel dateLabel;
	JLabel customerLabel;
	JLabel boxLabel;
	
	JPanel boxLabelContainer;
	
	JTextArea infosLabel;
	
	/**
	 * Named "line_items_list" so that valueChanged can route its events apart from customerList,
	 * which shares the same listener.
	 */
	JList lineItemsList;
	JList noticesList;
	private JScrollPane listScrollPane;
	private JScrollPane listInfosScrollPane;
	
	JTextArea itemNameLabel;
	JTextArea packed_forLabel;
	JPanel packedPanel;
	JPanel parentPackedPanel;
	JTextArea replaced_component_forLabel;
	JLabel orderedValueLabel;
	JLabel packedValueLabel;
	JLabel orderedPriceLabel;
	JLabel packedPriceLabel;
	JLabel orderNameLabel;
	JLabel packedLabel;
	JLabel packedOrderValueLabel;
	JLabel orderedOrderValueLabel;
	JPanel packedOrderPanel;
	JTabbedPane tabbedPane;
	
	
	JLabel parentValueLabel;
	JLabel parentNewPriceValueLabel;
	JPanel parentNewPricePanel;
	JLabel parentPriceLabel;
	JLabel parentNewPriceLabel;
	JLabel packedOrderLabel;
	JTextArea todosLabel;
	
	/**
	 * Delivers barcodes and the function, arrow, space, delete and escape keys as callbacks, and
	 * the constructor forwards each one to a hit method.
	 */
	BarcodeReader barcodeReader;
	
	/**
	 * Gates barCodeFromScanner. It is cleared while a box is being attached. It is set again on a
	 * failed attach, on an attach that finds an item to pack, and whenever hitSpace starts packing
	 * or moves on to the next delivery.
	 */
	Boolean can_read_barcode = true;
	Boolean can_submit_weight = false;
	
	/**
	 * Shared palette: green marks success, orange marks warn, red marks limit or alarm, and white
	 * is the text colour drawn on those backgrounds.
	 */
	Color whiteColor = new Color(255, 255, 255);
	Color greenColor = new Color(0, 150,0);
	Color orangeColor = new Color(150, 150,0);
	Color redColor = new Color(150, 0, 0);
	
	/**
	 * Scale reading used as tare: each item's weight is current_weight minus this value, e.g. a
	 * box read at 1.20 kg and a later reading of 1.65 kg give 0.45 kg. It is reset to the live
	 * reading when hitSpace starts packing, after every accepted line update, and by hitDelete
	 * outside picking mode.
	 */
	Float last_box_weight = 0.0f;
	/**
	 * Besides the listed values, the code also sets waiting_for_box_weight,
	 * waiting_for_item_weight and waiting_for_nothing_to_pack. Every check compares with
	 * equalsIgnoreCase.
	 */
	String state = "init"; //waiting_for_box, balancing, waiting_for_dialog_answer
	/**
	 * hitSpace copies this back into state when the state is waiting_for_dialog.
	 */
	String old_state = "";
	
	KeyEventDispatcher keyboard_listener;
	
	Delivery delivery;
	/**
	 * Snapshot taken by submitLineItem and by hitDelete in picking mode, just before the server
	 * call. hitEsc in balancing copies it back into the current item, delivery and tare. hitSpace
	 * clears undo_item when packing starts, which disables that undo.
	 */
	LineItem undo_item;
	Float undo_balance;
	Delivery undo_delivery;
	
	/**
	 * Start of the timer for the current item. submitLineItem and hitDelete send the elapsed
	 * milliseconds to the server, and the timer restarts when packing starts and after each
	 * accepted update.
	 */
	long startTime;
	JList demandList;
	JList customerList;
	
	BarcodeReader.BarcodeListener barcodeListener;
	BalanceReader.BalanceReaderListener balanceListener;
	
	JTextField debugBalanceField;
	
	/**
	 * Builds the absolute layout, registers both listeners, then either resumes or loads the ride.
	 * When resuming, the tare is taken from Core.current_weight and the delivery from
	 * Core.current_delivery, and the view goes straight to balancing. Otherwise the ride is
	 * fetched from the server and the first delivery still to pack is shown, waiting for a box
	 * scan; with no such delivery the tour is shown as finished.
	 */
	public PackingView(Boolean is_resume) {
		this.setPreferredSize(Core.getInstance().appDimension);
		Font font = new Font("Lucida Grande", Font.PLAIN, 24);

		// These UIManager entries are global, so every option pane and text field created
		// afterwards in the application uses the 24 point font, not just this view's dialogs.
		UIManager.put("OptionPane.messageFont", font);
		UIManager.put("OptionPane.font", font);
		UIManager.put("OptionPane.buttonFont", font);
		UIManager.put("TextField.font", font);
		
		barcodeReader = new BarcodeReader();
		// Maps each scanner event to one handler. Enter is deliberately a no-op here, and space
		// submits or confirms through hitSpace.
		barcodeListener = new BarcodeReader.BarcodeListener() {
			public void onBarcodeRead(String barcode) {
				barCodeFromScanner(barcode);
			}
			public void onEnterRead() {}

			public void onEscRead() {
				hitEsc();
			}

			public void onF1Read() {
				hitF1();
			}

			public void onF2Read() {
				hitF2();
			}

			public void onF3Read() {
				hitF3();
			}

			public void onF4Read() {
				hitF4();
			}

			public void onF5Read() {
				hitF5();
			}

			public void onF8Read() {
				hitF8();
			}

			public void onF10Read() {
				hitF10();
			}

			public void onF12Read() {
				hitF12();
			}

			public void onDeleteRead() {
				hitDelete();
			}

			public void onRightRead() {
				hitRight();
			}

			public void onSpaceRead() {
				hitSpace();
			}

			public void onF6Read() {
				hitF6();
			}

			public void onF7Read() {
				hitF7();
			}
		};
		barcodeReader.addBarcodeListener(barcodeListener);
		
		// Every new reading from the balance reader shared through Core recomputes the weight,
		// price and colours for the current item in balanceRead.
		balanceListener = new BalanceReader.BalanceReaderListener(){
			public void onBalanceRead() {
				balanceRead();
			} 	    		
		};
		Core.getInstance().balanceReader.addBalanceReaderListener(balanceListener);
		
		JPanel topMenuPanel = new JPanel();
		topMenuPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, 50));
		topMenuPanel.setLayout(null);
		
		// This panel keeps JPanel's default FlowLayout, which ignores the BorderLayout constraint,
		// so the top menu and the tabs are laid out in order at their preferred sizes.
		this.add(topMenuPanel, BorderLayout.NORTH);
		
		JLabel dateLabel = new JLabel("New label");
		dateLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		dateLabel.setBounds(new Rectangle(10, 0, 200, 30));
		topMenuPanel.add(dateLabel);
		
		JLabel rideLabel = new JLabel("New label");
		rideLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		rideLabel.setBounds(new Rectangle(400, 0, 400, 30));
		rideLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topMenuPanel.add(rideLabel);
		
		topMenuPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Space is taken from the button's key map so that a space press, which the scanner
		// listener turns into hitSpace, cannot also trigger the close button while it has focus.
		closeBtn.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "none");
		closeBtn.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
		    	// Both listeners are detached before the home view opens; otherwise this view
		    	// would go on reacting to scans and scale readings after it has been replaced.
		    	barcodeReader.removeBarcodeListener(barcodeListener);
		    	Core.getInstance().balanceReader.removeBalanceReaderListener(balanceListener);
		    	Application w = (Application)SwingUtilities.getWindowAncestor(topMenuPanel);
				w.openHomeView();
		    }
		});
		closeBtn.setBounds(new Rectangle(1110, 0, 200, 40));
		topMenuPanel.add(closeBtn);
		
		// tabbedPane
		tabbedPane = new JTabbedPane();
		tabbedPane.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		tabbedPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		this.add(tabbedPane, BorderLayout.CENTER);
		
		// Placeholder state while the tabs are built; the resume or load branch at the end of the
		// constructor sets the real one.
		state = "waiting_for_box";
		
		packingPanel = new JPanel(null);
		
		packingPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JPanel customerPanel = new JPanel(null);
		customerPanel.setBounds(new Rectangle(10, 10, Core.getInstance().appDimension.width - 40, 60));
		packingPanel.add(customerPanel);
		
		customerLabel = new JLabel(Core.getInstance().labels.getString("packing_view_customer_name_empty"));
		customerLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		customerLabel.setBounds(new Rectangle(0, 0, Core.getInstance().appDimension.width - 40, 30));
		customerPanel.add(customerLabel);
		
		boxLabelContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		boxLabelContainer.setBounds(new Rectangle(-13, 30, Core.getInstance().appDimension.width - 40, 40));
		customerPanel.add(boxLabelContainer);
		
		listInfosScrollPane = new JScrollPane();
		
		noticesList = new JList();
		NoticesRenderer noticesRenderer = new NoticesRenderer();
		noticesList.setCellRenderer(noticesRenderer);
		noticesList.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		listInfosScrollPane.setViewportView(noticesList);
		listInfosScrollPane.setBounds(new Rectangle(10, 100, Core.getInstance().appDimension.width - 40, 80));
		packingPanel.add(listInfosScrollPane);
		
		
		listScrollPane = new JScrollPane();
		
		lineItemsList = new JList();
		lineItemsList.setName("line_items_list");
		LineItemsRenderer renderer = new LineItemsRenderer();
		// Selecting a row lets the packer choose a different item to weigh; see valueChanged.
		lineItemsList.addListSelectionListener(this);
		lineItemsList.setCellRenderer(renderer);
		lineItemsList.setBorder(new EmptyBorder(10, 10, 10, 10));
		// The space action is taken out of the list's key map as well, so space pressed while the
		// list has focus is left to the scanner listener.
		lineItemsList.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "none");
		
		listScrollPane.setViewportView(lineItemsList);
		listScrollPane.setBounds(new Rectangle(10, 200, 500, 580));
		packingPanel.add(listScrollPane);
		
		itemNameLabel = new JTextArea();
		itemNameLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
		itemNameLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		itemNameLabel.setBounds(new Rectangle(520, 200, 800, 110));
		itemNameLabel.setLineWrap(true);
		itemNameLabel.setWrapStyleWord(true);
		// The text area takes the panel's background so that it reads as a heading; nextDelivery
		// and refreshDelivery later swap its colours between box prompt and item name.
		itemNameLabel.setBackground(getBackground());
		packingPanel.add(itemNameLabel);
		
		JPanel orderedPanel = new JPanel(null);
		orderedPanel.setBounds(new Rectangle(520, 320, 400, 130));
		
		JLabel orderedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered"));
		orderedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		orderedLabel.setBounds(new Rectangle(5, 5, 400, 30));
		orderedPanel.add(orderedLabel);
		
		orderedValueLabel = new JLabel();
		orderedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		orderedValueLabel.setBounds(new Rectangle(5, 35, 400, 60));
		orderedPanel.add(orderedValueLabel);
		
		orderedPriceLabel = new JLabel();
		orderedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedPriceLabel.setBounds(new Rectangle(5, 100, 400, 30));
		orderedPanel.add(orderedPriceLabel);
		
		packingPanel.add(orderedPanel);
		
		packedPanel = new JPanel(null);
		packedPanel.setBounds(new Rectangle(930, 320, 388, 130));
		
		packedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box"));
		packedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedLabel.setBounds(new Rectangle(5, 5, 400, 30));
		packedPanel.add(packedLabel);
		
		packedValueLabel = new JLabel("0kg", JLabel.LEFT);
		packedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		packedValueLabel.setBounds(new Rectangle(5, 35, 400, 60));
		packedPanel.add(packedValueLabel);
		
		packedPriceLabel = new JLabel("0.00€", JLabel.LEFT);
		packedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedPriceLabel.setBounds(new Rectangle(5, 100, 400, 30));
		packedPanel.add(packedPriceLabel);
		
		packingPanel.add(packedPanel);
		
		// Shows the next instruction to the packer; setTodo changes both its text and its colour
		// scheme.
		todosLabel = new JTextArea();
		todosLabel.setBackground(getBackground());
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		todosLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		todosLabel.setBounds(new Rectangle(520, 455, 798, 110));
		todosLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		todosLabel.setEditable(false);
		todosLabel.setLineWrap(true);
		todosLabel.setWrapStyleWord(true);
		packingPanel.add(todosLabel);
		
		JPanel parentOrderedPanel = new JPanel(null);
		parentOrderedPanel.setBounds(new Rectangle(520, 595, 400, 65));
		
		parentPriceLabel = new JLabel();
		parentPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentPriceLabel.setBounds(new Rectangle(5, 0, 400, 30));
		parentOrderedPanel.add(parentPriceLabel);
		
		parentValueLabel = new JLabel();
		parentValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		parentOrderedPanel.add(parentValueLabel);
		
		packingPanel.add(parentOrderedPanel);
		
		parentPackedPanel = new JPanel(null);
		parentPackedPanel.setBounds(new Rectangle(930, 595, 388, 65));
		
		parentNewPriceLabel = new JLabel();
		parentNewPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentNewPriceLabel.setBounds(new Rectangle(5, 0, 400, 30));
		parentPackedPanel.add(parentNewPriceLabel);
		
		parentNewPriceValueLabel = new JLabel();
		parentNewPriceValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentNewPriceValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		parentPackedPanel.add(parentNewPriceValueLabel);
		
		packingPanel.add(parentPackedPanel);
		
		JPanel orderedOrderPanel = new JPanel(null);
		orderedOrderPanel.setBounds(new Rectangle(520, 670, 400, 65));
		
		JLabel orderedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered_total"));
		orderedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedOrderLabel.setBounds(new Rectangle(5, 0, 400, 30));
		orderedOrderPanel.add(orderedOrderLabel);
		
		orderedOrderValueLabel = new JLabel("0.00 €");
		orderedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		orderedOrderValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		orderedOrderPanel.add(orderedOrderValueLabel);
		
		packingPanel.add(orderedOrderPanel);
		
		packedOrderPanel = new JPanel(null);
		packedOrderPanel.setBounds(new Rectangle(930, 670, 388, 65));
		
		packedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box_total"));
		packedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedOrderLabel.setBounds(new Rectangle(5, 0, 400, 30));
		packedOrderPanel.add(packedOrderLabel);
		
		packedOrderValueLabel = new JLabel("0.00 €");
		packedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		packedOrderValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		packedOrderPanel.add(packedOrderValueLabel);
		
		packingPanel.add(packedOrderPanel);
		
		// Tab index 0 is the packing tab; the change listener below relies on the demand tab being
		// added second, at index 1.
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_packing_card"), packingPanel);
		tabbedPane.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		
		// The demand list stays empty until the demand tab is first selected, at which point the
		// change listener fetches it.
		demandPanel = new JPanel();
		
		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.setBorder(new EmptyBorder(0, 20, 0, 20));
		listScrollPane.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, 700));
		
		demandList = new JList();
		DemandsRenderer demands_renderer = new DemandsRenderer();
		demandList.setCellRenderer(demands_renderer);
		
		listScrollPane.setViewportView(demandList);
		
		demandPanel.add(listScrollPane, BorderLayout.CENTER);
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_demand_card"), demandPanel);

		
		// The variable is reused for the customer tab; the earlier customer panel is already
		// attached to packingPanel, so reassigning it does not remove it.
		customerPanel = new JPanel();
		
		JScrollPane customerlistScrollPane = new JScrollPane();
		customerlistScrollPane.setBorder(new EmptyBorder(0, 20, 0, 20));
		customerlistScrollPane.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, 700));
		
		customerList = new JList();
		CustomersRenderer customers_renderer = new CustomersRenderer();
		customerList.setCellRenderer(customers_renderer);
		// Choosing a customer here switches the delivery being packed; see valueChanged.
		customerList.addListSelectionListener(this);
		customerList.setName("customers_list");
		
		customerlistScrollPane.setViewportView(customerList);
		
		customerPanel.add(customerlistScrollPane, BorderLayout.CENTER);
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_customer_card"), customerPanel);
		
		this.startTime = System.currentTimeMillis();
		
		// Resume path: no server call is made, and refreshDelivery redraws from the delivery and
		// item already held in Core.
		if(is_resume){
			rideLabel.setText(Core.getInstance().current_ride.name);
			dateLabel.setText(Core.getInstance().current_ride.delivery_date);
			
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			last_box_weight = Core.getInstance().current_weight;
			delivery = Core.getInstance().current_delivery;
			refreshDelivery();
			state = "balancing";
		} else {
			// getRide reports success as a boolean, and on success the ride is read from
			// Core.current_ride.
			if(ApiConnection.getRide()){
				rideLabel.setText(Core.getInstance().current_ride.name);
				dateLabel.setText(Core.getInstance().current_ride.delivery_date);
				
				// getDeliveryToPack can return null when nothing is left on the ride, which leads
				// to tourFinished instead of the box prompt.
				delivery = Core.getInstance().current_ride.getDeliveryToPack();
				state = "waiting_for_box";
				
				customerList.setListData(Core.getInstance().current_ride.deliveries);
				
				if(delivery != null){
					refreshDelivery();
					// The next item is chosen before nextDelivery, which overwrites the item name
					// with the scan-a-box prompt, so the item only shows once a box is attached.
					Core.getInstance().current_item = delivery.order.itemToPack();
					nextDelivery();
				} else {
					tourFinished();
				}
				
			} else {
				Core.getInstance().showConnectionFailure();
			}
		}
		
		// Each time the demand tab (index 1) is selected, demand is fetched again. A failed fetch
		// or null demands leaves the previous list on screen.
		tabbedPane.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		    	Core.getInstance().print("Tab: " + tabbedPane.getSelectedIndex());
		    	if(tabbedPane.getSelectedIndex() == 1){
		    		if(ApiConnection.getCurrentRideDemand()){
		    			if(Core.getInstance().current_ride.demands != null){
		    				demandList.setListData(Core.getInstance().current_ride.demands);
		    			}
		    		}
		    	}
		    }
		});
		
		if(Core.getInstance().is_picking()){
			Core.getInstance().print("iISSS PICKING");
		}
	}
	
	/**
	 * Chooses which delivery the scanned box is attached to. While balancing or waiting for the
	 * box weight, the current delivery's id is sent, so the box is added to the delivery in
	 * progress. In waiting_for_box, only a station flagged is_first sends the current id. A
	 * successful attach moves the state away from waiting_for_box, and a failed one leaves
	 * balancing unchanged, so at most one attach happens per scan.
	 */
	public void barCodeFromScanner(String barcode){
		// The flag blocks further scans until the attach call finishes. It is reset on failure,
		// and on success only when there is something to pack. A scan in another state is ignored
		// and leaves the flag alone.
		if(can_read_barcode && (state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_box_weight") || state.equalsIgnoreCase("waiting_for_box"))){
			can_read_barcode = false;
			// Sent as the delivery id when neither branch below picks the current delivery.
			String delivery_id = "0";
			
			System.out.println(barcode);
			
			if(state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_box_weight")){
				
				if(delivery != null){
					delivery_id = delivery.id;
				}
				
				this.attachNewBox(barcode, delivery_id);
				
			}
			
			if(state.equalsIgnoreCase("waiting_for_box")){
				if(Core.getInstance().current_packing_station.is_first && delivery != null){
					delivery_id = delivery.id;
				}
				
				this.attachNewBox(barcode, delivery_id);
				
			}
		}
	}
	
	/**
	 * On success, the delivery is read back from Core.current_delivery and its next item is
	 * chosen. With nothing to pack, the state becomes waiting_for_nothing_to_pack and scans stay
	 * blocked until hitSpace. Otherwise the view waits for the empty box on the scale, and in
	 * picking mode hitSpace runs at once, skipping that tare step.
	 */
	public void attachNewBox(String barcode, String delivery_id){
		if(ApiConnection.attachBoxToDelivery(barcode, delivery_id)){
			delivery = Core.getInstance().current_delivery;
			Core.getInstance().current_item = delivery.order.itemToPack();
			// The box is scanned for the collection of the item to pack, if any.
			if(Core.getInstance().current_item != null && Core.getInstance().current_item.parent != null){
				Core.getInstance().current_item_parent_id = Core.getInstance().current_item.parent.id;
			}
			
			if(Core.getInstance().current_item == null){
				refreshDelivery();
				updatePrices();
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
				state = "waiting_for_nothing_to_pack";
			} else {
				refreshDelivery();
				updatePrices();
				// Scanning stays possible while the box is weighed, so a further box can still be
				// attached to the same delivery.
				can_read_barcode = true;
				state = "waiting_for_box_weight";
				setTodo(Core.getInstance().labels.getString("packing_view_put_on_blance"), "normal");
				
				if(Core.getInstance().is_picking()){
					hitSpace();
				}
			}
		} else {
			// Core.last_error is used as a key into the label bundle, so the message shown is the
			// localised text for that error key.
			JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString(Core.getInstance().last_error), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			can_read_barcode = true;
		}
	}
	
	/**
	 * Recomputes the display from the latest reading, only while an item is current. In
	 * waiting_for_box_weight it just resets the item panel colours and shows the raw weight. In
	 * balancing it also sets the colour, the packed price and the order and parent totals,
	 * choosing one of three cases: weighed by weight, weighed per piece, or fixed price. In other
	 * states only the weight text changes.
	 */
	public void balanceRead(){
		float item_weight = 0.0f;
		if(Core.getInstance().current_item != null){
			item_weight = Core.getInstance().current_weight - last_box_weight;
			
			String packedValueText = Core.getInstance().weightFormater.format(item_weight) + " kg ";
			
			if(state.equalsIgnoreCase("waiting_for_box_weight")){
				packedPanel.setBackground(getBackground());
				packedPanel.setForeground(getForeground());
			} else if(state.equalsIgnoreCase("balancing")){
					if(Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece){
						// Price of what is on the scale: weight over the offer's quantity in
						// kilograms times the ordered price, e.g. 0.45 kg at 4.00 per 1 kg gives
						// 1.80.
						Core.getInstance().current_item.current_total = (item_weight / Core.getInstance().current_item.offer_calculation_quantity_in_kilo * (Core.getInstance().current_item.ordered_price));
						// Signed deviation in kilograms, positive when more than ordered was
						// packed.
						float difference = (item_weight - Core.getInstance().current_item.ordered_kilo());
						// Positive when the packed amount costs less than ordered; it is
						// subtracted from the order and parent totals below.
						float money_difference = Core.getInstance().current_item.ordered_total() - Core.getInstance().current_item.current_total;
						
						if(Core.getInstance().current_item.is_school()){
							// School items use a ratio instead of an offset: anything below 85% or
							// above 100% of the ordered quantity is a limit, e.g. 0.80 kg packed
							// for 1.00 kg ordered gives 0.8 and turns red.
							float percentage_weight = item_weight / Core.getInstance().current_item.ordered_full_quantity;
							if(percentage_weight < 0.85 || percentage_weight > 1.0f){
								setWeightColors("packed_limit");
							} else {
								setWeightColors("packed_success");
							}
						} else {
							// Both offsets are divided by 1000 before being compared with the
							// kilogram deviation. With thresholds of 0.02 and 0.05 after division,
							// a deviation of 0.03 shows warn, 0.06 shows limit and 0.01 shows
							// success.
							if(
									(
								Math.abs(difference)) >= (Core.getInstance().current_item.packing_warn_offset_quantity/1000) && Math.abs(difference) < Core.getInstance().current_item.packing_limit_offset_quantity/1000){
								setWeightColors("packed_warn");
							} else if(Math.abs(difference) >= Core.getInstance().current_item.packing_limit_offset_quantity/1000) {
								setWeightColors("packed_limit");
							} else {
								setWeightColors("packed_success");
							}
						}
						
						
						packedValueText += "(" + Core.getInstance().weightFormater.format(difference) + ")";
					
						// The order's packed total is the ordered item total minus this item's
						// shortfall. The parent's current total is lowered the same way, so a
						// surplus raises both.
						delivery.order.current_item_total = delivery.order.item_total - money_difference;
						if(Core.getInstance().current_item.parent != null){
							Core.getInstance().current_item.parent.current_total = Core.getInstance().current_item.parent.total - money_difference;
						}
						packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total) + " €");
						updatePrices();
					} else if (Core.getInstance().current_item.is_balancing && Core.getInstance().current_item.is_per_piece && Core.getInstance().current_item.per_piece_quantity_in_kilo > 0){
						Core.getInstance().current_item.current_total = (item_weight / Core.getInstance().current_item.offer_calculation_quantity_in_kilo * (Core.getInstance().current_item.ordered_price));
						float difference = (item_weight - Core.getInstance().current_item.ordered_per_piece_kilo());
						float money_difference = Core.getInstance().current_item.ordered_total() - Core.getInstance().current_item.current_total;
						
						if(Core.getInstance().current_item.is_school()){
							// The school ratio is taken against the expected weight of the ordered
							// pieces rather than the ordered quantity.
							float percentage_weight = item_weight / Core.getInstance().current_item.ordered_per_piece_kilo();
							if(percentage_weight < 0.85 || percentage_weight > 1.0f){
								setWeightColors("packed_limit");
							} else {
								setWeightColors("packed_success");
							}
						} else {
							// The per-piece offsets are multiplied by the number of ordered pieces
							// before the division by 1000, so the tolerance grows with the piece
							// count, e.g. three pieces allow three times the single-piece offset.
							if(Math.abs(difference) >= (Core.getInstance().current_item.per_piece_warn_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000 && Math.abs(difference) < (Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000){
								setWeightColors("packed_warn");
							} else if(Math.abs(difference) >= (Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000) {
								setWeightColors("packed_limit");
							} else {
								setWeightColors("packed_success");
							}
						}
						
						
						packedValueText += "(" + Core.getInstance().weightFormater.format(difference) + ")";
						
						// As in the weight-only branch, a cheaper packed amount lowers the totals.
						delivery.order.current_item_total = delivery.order.item_total - money_difference;
						if(Core.getInstance().current_item.parent != null){
							Core.getInstance().current_item.parent.current_total = Core.getInstance().current_item.parent.total - money_difference;
						}
						packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total) + " €");
						updatePrices();
					} else {
						
						if(Core.getInstance().current_item.per_piece_quantity_in_kilo > 0 ){
							float difference = (item_weight - Core.getInstance().current_item.ordered_per_piece_kilo());
							float money_difference = Core.getInstance().current_item.ordered_total() - Core.getInstance().current_item.current_total;
							
							// A warn keeps the full item price in the order total; only a
							// deviation past the limit takes the whole item out of the order and
							// parent totals and shows a price of 0.
							if(Math.abs(difference) >= (Core.getInstance().current_item.per_piece_warn_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000 && Math.abs(difference) < (Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000){
								setWeightColors("packed_warn");
								delivery.order.current_item_total = delivery.order.item_total;
								Core.getInstance().current_item.current_total = Core.getInstance().current_item.total;
								packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total) + " €");
							} else if(Math.abs(difference) >= (Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_full_quantity)/1000) {
								setWeightColors("packed_limit");
								delivery.order.current_item_total = delivery.order.item_total - Core.getInstance().current_item.total;
								if(Core.getInstance().current_item.parent != null){
									Core.getInstance().current_item.parent.current_total = Core.getInstance().current_item.parent.total - Core.getInstance().current_item.total;
								}
								Core.getInstance().current_item.current_total = 0;
								packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0) + " €");
							} else {
								setWeightColors("packed_success");
								delivery.order.current_item_total = delivery.order.item_total;
								Core.getInstance().current_item.current_total = Core.getInstance().current_item.total;
								packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total) + " €");
							}
						} else {
							// Without a per-piece weight, any reading above 0.05 kg counts as
							// packed at full price, and anything lighter removes the item's price
							// and shows warn.
							if(item_weight > 0.05){
								delivery.order.current_item_total = delivery.order.item_total;
								Core.getInstance().current_item.current_total = Core.getInstance().current_item.total;
								packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total) + " €");
								setWeightColors("packed_success");
								if(Core.getInstance().current_item.parent != null){
									Core.getInstance().current_item.parent.current_total = Core.getInstance().current_item.parent.total;
								}
							} else {
								delivery.order.current_item_total = delivery.order.item_total - Core.getInstance().current_item.total;
								if(Core.getInstance().current_item.parent != null){
									Core.getInstance().current_item.parent.current_total = Core.getInstance().current_item.parent.total - Core.getInstance().current_item.total;
								}
								Core.getInstance().current_item.current_total = 0;
								packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0) + " €");
								setWeightColors("packed_warn");
							}
						}
						
						updatePrices();
					}
			}
			// The text always carries the weight. In the two weighed cases a signed difference in
			// parentheses is appended, e.g. "0.45 kg (-0.05)".
			packedValueLabel.setText(packedValueText);
		}
	}
	
	/**
	 * Colours one of three panels by key prefix: packed for the current item, order for the order
	 * totals and sortiment for the parent price. The suffixes are warn (orange), limit (red),
	 * success (green) and reset (panel defaults). A key matching none of them changes nothing.
	 */
	public void setWeightColors(String packedState){
		if(packedState.equalsIgnoreCase("packed_warn")){
			packedPanel.setBackground(orangeColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("packed_limit")){
			packedPanel.setBackground(redColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("packed_success")){
			packedPanel.setBackground(greenColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("packed_reset")){
			packedPanel.setBackground(getBackground());
			packedLabel.setForeground(getForeground());
			packedValueLabel.setForeground(getForeground());
			packedPriceLabel.setForeground(getForeground());
		}
		
		if(packedState.equalsIgnoreCase("order_warn")){
			packedOrderPanel.setBackground(orangeColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("order_limit")){
			packedOrderPanel.setBackground(redColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("order_success")){
			packedOrderPanel.setBackground(greenColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("order_reset")){
			packedOrderPanel.setBackground(getBackground());
			packedOrderLabel.setForeground(getForeground());
			packedOrderValueLabel.setForeground(getForeground());
		}
		
		if(packedState.equalsIgnoreCase("sortiment_warn")){
			parentPackedPanel.setBackground(orangeColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("sortiment_limit")){
			parentPackedPanel.setBackground(redColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("sortiment_success")){
			parentPackedPanel.setBackground(greenColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if(packedState.equalsIgnoreCase("sortiment_reset")){
			parentPackedPanel.setBackground(getBackground());
			parentNewPriceLabel.setForeground(getForeground());
			parentNewPriceValueLabel.setForeground(getForeground());
		}
	}
	
	/**
	 * Space confirms the current step, chosen by state. From a box or item weight wait, it tares
	 * the scale and starts balancing. From nothing to pack, it moves to the next delivery. While
	 * balancing, it submits the item if it is within tolerance and otherwise asks for
	 * confirmation. In waiting_for_dialog_answer, a second press submits regardless.
	 */
	public void hitSpace() {
		// Computed from the reading at the moment of the press; the loops below refresh it until
		// the scale reports a stable value.
		float item_weight = Core.getInstance().current_weight - last_box_weight;
		
		if(state.equalsIgnoreCase("waiting_for_box_weight") || state.equalsIgnoreCase("waiting_for_item_weight")){
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			// Whatever is on the scale now, the empty box or box plus earlier items, becomes the
			// tare for the next item.
			last_box_weight = Core.getInstance().current_weight;
			can_read_barcode = true;
			state = "balancing";
			refreshDelivery();
			undo_item = null;
			startTime = System.currentTimeMillis();
			// Items that require typed input open the quantity or price dialog right away.
			checkIfEnterPriceOrQuantityOption();
		} else if(state.equalsIgnoreCase("waiting_for_nothing_to_pack")){
			// The state is written twice in this branch; nextDelivery and refreshDelivery read no
			// state, so both writes leave waiting_for_box.
			delivery = Core.getInstance().current_ride.getDeliveryToPack();
			state = "waiting_for_box";
			nextDelivery();
			refreshDelivery();
			can_read_barcode = true;
			state = "waiting_for_box";
			undo_item = null;
		} else if(state.equalsIgnoreCase("balancing")){
			if(!Core.getInstance().is_picking()){
				// Spins on the calling thread, recomputing item_weight and the display, until
				// Core.current_is_stable turns true; nothing else in this view runs during the
				// wait.
				while (!Core.getInstance().current_is_stable) {
					item_weight = Core.getInstance().current_weight - last_box_weight;
					balanceRead();
				}
				if(Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece){
					// Deviation from the ordered quantity in kilograms. Here the limit is divided
					// by 1000.0, a floating division: e.g. 0.50 ordered, 0.48 weighed and a limit
					// of 50 give 0.02 < 0.05, so the item is submitted.
					float delta = Math.abs(Core.getInstance().current_item.ordered_full_quantity - item_weight); 
					
					if(Core.getInstance().current_item.is_school()){
						float percentage_weight = item_weight / Core.getInstance().current_item.ordered_full_quantity;
						if(percentage_weight < 0.85 || percentage_weight > 1.0f){
							// Out of the school range: the alarm text asks for confirmation, a
							// further space submits anyway, and Esc returns to balancing.
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_school_offset_warning"), "alarm");
							return;
						} else {
							submitLineItem(item_weight, false, false, false);
							return;
						}
					} else {
						if(item_weight > 0 && delta < Core.getInstance().current_item.packing_limit_offset_quantity / 1000.0){
							submitLineItem(item_weight, false, false, false);
							return;
						} else {
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_offset_warning"), "alarm");
							return;
						}
					}

				} else if (Core.getInstance().current_item.is_balancing && Core.getInstance().current_item.is_per_piece){

					float difference = (item_weight - Core.getInstance().current_item.ordered_per_piece_kilo());

					// Only the limit threshold matters here; a deviation in the warn range is
					// submitted without asking.
					if(Math.abs(difference) >= Core.getInstance().current_item.per_piece_limit_offset_quantity*Core.getInstance().current_item.ordered_full_quantity/1000){
						state = "waiting_for_dialog_answer";
						setTodo(Core.getInstance().labels.getString("packing_view_no_weight_per_piece_warning"), "alarm");
						return;
					} else {
						submitLineItem(item_weight, false, false, false);
						return;
					}

				} else {
					if(Core.getInstance().current_item.per_piece_quantity_in_kilo > 0 ){
						float difference = (item_weight - Core.getInstance().current_item.ordered_per_piece_kilo());
						
						if(Math.abs(difference) >= Core.getInstance().current_item.per_piece_limit_offset_quantity*Core.getInstance().current_item.ordered_full_quantity/1000){
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_no_weight_per_piece_warning"), "alarm");
							return;
								
							
						} else {
							
							submitLineItem(item_weight, false, false, false);
							return;
							
						}
					} else {
						// Without a per-piece weight, anything over 0.005 kg submits, while
						// balanceRead needs 0.05 kg for its success colour, so a reading between
						// the two submits while still shown as warn.
						if(item_weight > 0.005){
							submitLineItem(item_weight, false, false, false);
							return;
						} else {
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_no_weight_warning"), "alarm");
							return;
						}
					}
				}
			} else {
				// Picking mode does not weigh: a fixed 1.0 is submitted as the weight.
				submitLineItem(1.0f, false, false, false);
				return;
			}

		} else if(state.equalsIgnoreCase("waiting_for_dialog_answer")){
			while (!Core.getInstance().current_is_stable) {
				item_weight = Core.getInstance().current_weight - last_box_weight;
				balanceRead();
			}
			
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			submitLineItem(item_weight, false, false, false);
			return;
		} else if(state.equalsIgnoreCase("waiting_for_dialog")){
			state = old_state;
		}
	}
	
	/**
	 * Snapshots the undo state, sets the item's quantity and reports the line to the server. For
	 * weighed items the quantity is weight over the offer quantity, e.g. 0.75 kg at 0.25 kg per
	 * unit gives 3. For other items it is 0 for exactly zero weight and the ordered quantity
	 * otherwise, and picking mode leaves it as it is. The flags mark a skip to a later station
	 * (F4), removal from packing (F12) or a typed quantity (F6).
	 */
	public void submitLineItem(float item_weight, boolean skip_item, boolean remove_from_packing, boolean is_manual){
		undo_delivery = delivery;
		undo_item = Core.getInstance().current_item;
		undo_balance = last_box_weight;
		long timePassed = System.currentTimeMillis() - this.startTime;
		
		if(Core.getInstance().current_item.is_balancing){
			if(!Core.getInstance().is_picking()){
				Core.getInstance().current_item.quantity = item_weight / Core.getInstance().current_item.offer_calculation_quantity_in_kilo;
			}
		} else {
			if(!Core.getInstance().is_picking()){
				if(item_weight == 0.0f){
					Core.getInstance().current_item.quantity = 0;
				} else {
					Core.getInstance().current_item.quantity = Core.getInstance().current_item.ordered_quantity;
				}
			}
		}
		
		// The weight goes out in grams, along with the elapsed time, the raw reading and the tare.
		// Only a successful call advances; on failure the state stays as it was, while the undo
		// snapshot has already been replaced.
		if(ApiConnection.updateLineItem(Core.getInstance().current_item, item_weight * 1000, timePassed, skip_item, Core.getInstance().current_weight, last_box_weight, item_weight, remove_from_packing, is_manual)){
			line_update_result();
		}
	}
	
	/**
	 * Continuation after any accepted update: the tare moves to the current reading so the next
	 * item is weighed on top, and the next item comes from the delivery the server left in Core.
	 * With no item left, a control station stays on this delivery and only finishes the tour on
	 * its last one, while other stations move on to the next delivery to pack. With items left,
	 * packing continues unless the next item opens a new collection.
	 */
	public void line_update_result(){
		startTime = System.currentTimeMillis();
		last_box_weight = Core.getInstance().current_weight;
		delivery = Core.getInstance().current_delivery;
		Core.getInstance().current_item = delivery.order.itemToPack();
		
		state = "balancing";
		
		if(Core.getInstance().current_item == null){
			
			if(Core.getInstance().current_packing_station.is_control){
				checkNextDelivery();
				refreshDelivery();
				if(Core.getInstance().current_delivery.is_last()){
					tourFinished();
				} else {
					setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack_scan_new"), "red");
					state = "waiting_for_box";
				}
			} else {
				checkNextDelivery();
				delivery = Core.getInstance().current_ride.getDeliveryToPack();
				
				if(delivery != null){
					state = "waiting_for_box";
					refreshDelivery();
					nextDelivery();
				} else {
					tourFinished();
				}
			
			}
		} else {
			if(!checkIfNewCollection()){
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				refreshDelivery();
				checkIfEnterPriceOrQuantityOption();
			}
		}
	}
	
	/**
	 * When an item offers both, the quantity dialog wins and the price dialog is not shown.
	 */
	public void checkIfEnterPriceOrQuantityOption(){
		if(Core.getInstance().current_item.has_enter_quantity_option){
			showEnterQuantity();
		} else if(Core.getInstance().current_item.has_enter_price_option){
			showEnterPrice();
		}
	}
	
	/**
	 * Returns true when a new box has to be scanned before the current item can be packed.
	 * attachNewBox records the parent id when a box is scanned, which lets the check pass
	 * afterwards.
	 */
	public boolean checkIfNewCollection(){
		if(Core.getInstance().current_item.parent != null){
			// When the item belongs to a different collection than the one recorded, packing
			// pauses in waiting_for_box so a fresh box is scanned. No record counts as another
			// collection.
			if(Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection") && !Core.getInstance().current_item.parent.id.equalsIgnoreCase(Core.getInstance().current_item_parent_id)){
				state = "waiting_for_box";
				setTodo(Core.getInstance().labels.getString("packing_view_new_collection"), "red");
				return true;
			}
		} else {
			// Clearing the record means the next item of any collection will ask for a new box.
			Core.getInstance().current_item_parent_id = null;
		}
		
		return false;
	}
	
	/**
	 * Esc steps back, and at most one of the three branches runs per press: none of them sets a
	 * state that a later branch tests. In balancing, it restores the snapshot taken before the
	 * last submit, without any server call. From a hand-picked item, it returns to the server's
	 * next item. From a warning, it resumes balancing.
	 */
	public void hitEsc() {
		if(state.equalsIgnoreCase("balancing") && undo_item != null){
			last_box_weight = undo_balance;
			Core.getInstance().current_item = undo_item;
			delivery = undo_delivery;
			refreshDelivery();
			balanceRead();
		}

		if(state.equalsIgnoreCase("waiting_for_item_weight")){
			Core.getInstance().current_item = delivery.order.itemToPack();
			if(Core.getInstance().current_item == null){
				state = "waiting_for_nothing_to_pack";
				refreshDelivery();
				
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
			} else {
				state = "balancing";
				refreshDelivery();
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				balanceRead();
			}
		}

		if(state.equalsIgnoreCase("waiting_for_dialog_answer")){
			state = "balancing";
			setTodo(Core.getInstance().labels.getString("packing_view_continue_packing"), "normal");
			balanceRead();
		}
	}
	
	/**
	 * Moves to the next delivery still to pack on the ride, or shows the finished tour when none
	 * is left.
	 */
	public void checkNextDelivery(){
		delivery = Core.getInstance().current_ride.getDeliveryToPack();
		
		if(delivery != null){
			state = "waiting_for_box";
			refreshDelivery();
			nextDelivery();
		} else {
			tourFinished();
		}
	}
	
	/**
	 * Switches the display into box-scanning mode: a green box prompt replaces the item name, and
	 * all three coloured panels go back to their defaults.
	 */
	public void nextDelivery(){
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_box"));
		itemNameLabel.setForeground(whiteColor);
		itemNameLabel.setBackground(greenColor);
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		orderedValueLabel.setText(Core.getInstance().labels.getString("packing_view_box_value"));
		
		setWeightColors("packed_reset");
		setWeightColors("order_reset");
		setWeightColors("sortiment_reset");
	}
	
	/**
	 * Redraws everything for the current delivery and item. With a delivery, it rebuilds the box
	 * labels, the customer line, the notices and line item lists, and resets the order's packed
	 * total. With a current item, it shows the item's name, ordered values and notices and
	 * recomputes prices. Each part is skipped when its object is null.
	 */
	public void refreshDelivery(){
		
		Notice[] customer_notices = null;
		Notice[] line_item_notices = null;
		Notice[] line_item_preferences = null;
		
		setWeightColors("packed_reset");
		if(delivery != null){
			
			// The box row is rebuilt from scratch on every refresh, so labels and release buttons
			// never accumulate.
			boxLabelContainer.removeAll();
			boxLabelContainer.repaint();
			
			JLabel emptyboxlabel = new JLabel();
			if(delivery.has_returning_box){
				emptyboxlabel.setText(" " + Core.getInstance().labels.getString("packing_view_returning_boxes"));
			} else {
				emptyboxlabel.setText("<html><font color='red'>&nbsp;" + Core.getInstance().labels.getString("packing_view_once_boxes") + "</font></html>");
			}
			
			emptyboxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			boxLabelContainer.add(emptyboxlabel);
			
			for (int i = 0; i < delivery.boxes.length; i++){
				JLabel boxlabel = new JLabel();
				
				String boxes_eans = "";
				// Copied into a final local so that the release button's listener sends the ean of
				// its own box.
				final String ean = delivery.boxes[i].ean;
				
				// The box that is currently scanned is shown in green, the others in the default
				// colour.
				if(delivery.boxes[i].id.equalsIgnoreCase(Core.getInstance().current_box.id)){
					boxes_eans += "<html><font color='green'>" + delivery.boxes[i].name + "</font></html>";
				} else {
					boxes_eans += "<html>" + delivery.boxes[i].name + "</html>";
				}
				
				boxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
				boxlabel.setText(boxes_eans);
				
				boxLabelContainer.add(boxlabel);
				
				JButton releaseBoxButton = new JButton();
				releaseBoxButton.setText("x");
				
				// The release button is added only when the delivery has more than one box, so its
				// last box cannot be released from here.
				if(delivery.boxes.length > 1){
					releaseBoxButton.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
					releaseBoxButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// On success, the delivery the server left in Core is redrawn and the
							// packer is asked to scan a box; the state is not changed.
							if(ApiConnection.releaseBox(ean, delivery.id)){
								delivery = Core.getInstance().current_delivery;
								refreshDelivery();
								setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
							}
						}
					});
				
				
					boxLabelContainer.add(releaseBoxButton);
				}
				
			}
			
			int[] positionArray = Core.getInstance().current_ride.getPositions(delivery.id);
			// The customer line shows four numbers from getPositions as "(a/b | c/d)".
			customerLabel.setText(delivery.customer.displayName() + " (" + positionArray[0] + "/" + positionArray[1] + " | " + positionArray[2] + "/" + positionArray[3] + ")");
			
			customer_notices = delivery.customer.notices;
			noticesList.setListData(customer_notices);
			
			lineItemsList.setListData(delivery.order.line_items);
			
			// Resets the packed order total to the full ordered total, so any earlier adjustment
			// is dropped until balanceRead recomputes it while balancing.
			delivery.order.current_item_total = delivery.order.item_total;
			
			updatePrices();
		}
		
		if(Core.getInstance().current_item != null){
			
			if(Core.getInstance().current_item.parent != null){
				Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection");
			}
			
			itemNameLabel.setText("(" + Core.getInstance().current_item.sku + ") " + Core.getInstance().current_item.name);
			itemNameLabel.setForeground(getForeground());
			itemNameLabel.setBackground(getBackground());
			
			packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0) + " €");
			
			
			if(Core.getInstance().current_item.discount > 0){
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.ordered_total()) + "€" + "(-" + Core.getInstance().current_item.discount + "%)");
			} else {
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.ordered_total()) + "€");
			}
			
			orderedValueLabel.setText(Core.getInstance().weightFormater.format(Core.getInstance().current_item.ordered_full_quantity) + " " + Core.getInstance().current_item.unit);
			packedValueLabel.setText("0 kg");
			
			// The ordered value turns red for per-piece items whose ordered quantity is not
			// exactly 1, e.g. 2 pieces.
			if(Core.getInstance().current_item.is_per_piece && Core.getInstance().current_item.ordered_full_quantity != 1){
				orderedValueLabel.setForeground(redColor);
			} else {
				orderedValueLabel.setForeground(getForeground());
			}
			
			line_item_notices = Core.getInstance().current_item.notices;
			line_item_preferences = Core.getInstance().current_item.preferences;
			
			PackingStation laterStation = Core.getInstance().current_item.laterPackingStation();
			
			if(laterStation != null){
				setTodo(Core.getInstance().labels.getString("packing_view_at_other_stations") + ": " + laterStation.name, "green");
			}
			
			setWeightColors("sortiment_reset");
			
			updatePrices();
			
			// Notices are shown as preferences first, then customer notices, then item notices.
			// concat reads each array's length, so all three must be non-null here, which also
			// requires a delivery.
			Notice[] noticesArray = concat(concat(line_item_preferences, customer_notices), line_item_notices);
			
			noticesList.setListData(noticesArray);
		}
	}
	
	/**
	 * Needs a non-null delivery. It writes the order totals, colours them by relative deviation,
	 * and fills or clears the parent and item price labels.
	 */
	public void updatePrices(){
		orderedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.item_ordered_total) + "€");
		packedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.current_item_total) + "€");
				
		// Relative deviation of the packed total, e.g. 50.00 ordered and 47.00 packed give 0.06.
		// With a zero ordered total, float division yields NaN when both totals are zero (neither
		// comparison holds, so success) and Infinity otherwise (limit).
		float orderOffset = Math.abs((delivery.order.item_ordered_total - delivery.order.current_item_total) / delivery.order.item_ordered_total);
		if(orderOffset >= Core.getInstance().orderWarnOffset && orderOffset < Core.getInstance().orderLimitOffset){
			setWeightColors("order_warn");
		} else if(orderOffset >= Core.getInstance().orderLimitOffset) {
			setWeightColors("order_limit");
		} else {
			setWeightColors("order_success");
		}

		if(Core.getInstance().current_item != null){
			if(Core.getInstance().current_item.discount > 0){
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.ordered_total()) + " € " + "(-" + Core.getInstance().current_item.discount + "%)");
			} else {
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.ordered_total()) + " €");
			}
			
			if(Core.getInstance().current_item.parent != null){
		
				parentValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.ordered_price) + "€");
				parentPriceLabel.setText(Core.getInstance().current_item.parent.name);
				
				// Collections show no new parent price. Any other parent shows its current total,
				// coloured by its relative deviation from the parent's ordered price in the same
				// way as the order total.
				if(Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection")){
					parentNewPriceValueLabel.setText("");
					parentNewPriceLabel.setText("");
				} else {
					parentNewPriceValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.current_total) + "€");
					parentNewPriceLabel.setText(Core.getInstance().labels.getString("packing_view_current_parent_price"));
					
					float sortimentOffset = Math.abs((Core.getInstance().current_item.parent.ordered_price - Core.getInstance().current_item.parent.current_total) / Core.getInstance().current_item.parent.ordered_price);
					if(sortimentOffset >= Core.getInstance().sortimentWarnOffset && sortimentOffset < Core.getInstance().sortimentLimitOffset){
						setWeightColors("sortiment_warn");
					} else if(sortimentOffset >= Core.getInstance().sortimentLimitOffset) {
						setWeightColors("sortiment_limit");
					} else {
						setWeightColors("sortiment_success");
					}
				}
			} else {
				parentPriceLabel.setText("");
				parentValueLabel.setText("");
				parentNewPriceValueLabel.setText("");
				parentNewPriceLabel.setText("");
				parentPriceLabel.setText("");
			}
		} else {
			parentPriceLabel.setText("");
			parentValueLabel.setText("");
			parentNewPriceValueLabel.setText("");
			parentNewPriceLabel.setText("");
			parentPriceLabel.setText("");
			orderedPriceLabel.setText("");
		}
		
	}
	
	/**
	 * The parameter named state shadows the field, so this never changes the view's state. A value
	 * other than green, red, alarm or normal sets the text but keeps the previous colours.
	 */
	public void setTodo(String text, String state){
		
		todosLabel.setText(text);
		
		if(state.equalsIgnoreCase("green")){
			todosLabel.setBackground(whiteColor);
			todosLabel.setForeground(greenColor);
		}
		
		if(state.equalsIgnoreCase("red")){
			todosLabel.setBackground(whiteColor);
			todosLabel.setForeground(redColor);
		}
		
		if(state.equalsIgnoreCase("alarm")){
			todosLabel.setBackground(redColor);
			todosLabel.setForeground(whiteColor);
		}
		
		if(state.equalsIgnoreCase("normal")){
			todosLabel.setBackground(getBackground());
			todosLabel.setForeground(getForeground());
		}
		
	}
	
	/**
	 * Leaves the view in waiting_for_nothing_to_pack, so a later space press asks the ride for a
	 * delivery again. It clears both lists and shows the finish text.
	 */
	public void tourFinished() {
		state = "waiting_for_nothing_to_pack";
		noticesList.setListData(new Notice[0]);
		lineItemsList.setListData(new LineItem[0]);
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_finished"));
		setTodo(Core.getInstance().labels.getString("packing_view_finish_close_tour"), "green");
	}
	
	/**
	 * In picking mode, it reports the current item with zero weight, after taking the same undo
	 * snapshot as submitLineItem, and continues as after any accepted update. On a scale, it only
	 * re-tares, so whatever is on the scale now is left out of the next item's weight.
	 */
	public void hitDelete(){
		
		if(Core.getInstance().is_picking()){
			undo_delivery = delivery;
			undo_item = Core.getInstance().current_item;
			undo_balance = last_box_weight;
			
			long timePassed = System.currentTimeMillis() - this.startTime;
			
			if(ApiConnection.updateLineItem(Core.getInstance().current_item, 0, timePassed, false, Core.getInstance().current_weight, last_box_weight, 0.0f, false, false)){
				line_update_result();
			}
		} else {
			last_box_weight = Core.getInstance().current_weight;
			balanceRead();
		}
	}
	
	// Taste: Kiste manuell eingeben
	public void hitF1(){
		// The typed box name goes through barCodeFromScanner, so it is subject to the same state
		// and flag checks as a scan; cancelling returns null and nothing happens.
		JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_box"));
		frame.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		String box_name = JOptionPane.showInputDialog(frame, Core.getInstance().labels.getString("packing_view_enter_box_description"));
		frame.dispose();
		if(box_name != null){
			this.barCodeFromScanner(box_name);
		}
	}
	
	/**
	 * Sends the typed text unparsed to splitItem. On success the updated delivery is redrawn and
	 * its next item becomes current.
	 */
	public void hitF2(){
		if(state.equalsIgnoreCase("balancing")){
			JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_pack_later"));
			String pack_later_qunatity = JOptionPane.showInputDialog(frame, Core.getInstance().labels.getString("packing_view_enter_pack_later_description"));
			frame.dispose();
			if(pack_later_qunatity != null){
				if(ApiConnection.splitItem(Core.getInstance().current_item, pack_later_qunatity)){
					delivery = Core.getInstance().current_delivery;
					Core.getInstance().current_item = delivery.order.itemToPack();
					lineItemsList.setListData(delivery.order.line_items);
					refreshDelivery();
				}
			}
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void hitF3(){
		if(state.equalsIgnoreCase("balancing")){
			JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_discount"));
			frame.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			String discount = JOptionPane.showInputDialog(frame, Core.getInstance().labels.getString("packing_view_enter_discount_description"));
			frame.dispose();
			if(discount != null){
				// Integer.parseInt throws NumberFormatException on anything that is not a whole
				// number. The discount is set only on the local item, and refreshDelivery then
				// shows it as "(-n%)".
				Core.getInstance().current_item.discount = Integer.parseInt(discount);
				refreshDelivery();
			}
		} else {
			showNeedBalancingItem();
		}
	}
	
	/**
	 * Skips the item to a later station by submitting zero weight with the skip flag. Without a
	 * later station an error is shown, and with one but outside balancing nothing happens.
	 */
	public void hitF4(){
		PackingStation later_station = Core.getInstance().current_item != null ? Core.getInstance().current_item.laterPackingStation() : null;
		
		if(later_station != null){
			if(state.equalsIgnoreCase("balancing")){
				submitLineItem(0, true, false, false);
			}
		} else {
			showNeedLaterStation();
		}
	}
	
	/**
	 * Only items with a parent can be replaced. Both listeners are detached before the replacement
	 * view opens.
	 */
	public void hitF5(){
		if(state.equalsIgnoreCase("balancing")){
			if(Core.getInstance().current_item.parent != null){
				barcodeReader.removeBarcodeListener(barcodeListener);
				Core.getInstance().balanceReader.removeBalanceReaderListener(balanceListener);
				Application w = (Application)SwingUtilities.getWindowAncestor(demandPanel);
				w.openReplacementView();
			} else {
				showNeedReplaceableItem();
			}
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void hitF6(){
		// The state and option checks happen inside showEnterQuantity, so F6 and F7 show the same
		// errors as the automatic dialogs.
		showEnterQuantity();
	}
	
	public void hitF7(){
		showEnterPrice();
	}
	
	public void hitF8(){
		if(state.equalsIgnoreCase("balancing")){
			// Skips the items the order reports as skippable in one call; on success it continues
			// like any accepted line update.
			if(ApiConnection.skipItems(delivery.order.itemsToSkip(), delivery)){
				line_update_result();
			}
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void hitF10(){
		if(state.equalsIgnoreCase("balancing")){
			// Submits the ordered quantity in place of a scale weight. For weighed items the
			// quantity sent becomes that value divided by the offer quantity in kilograms.
			submitLineItem(Core.getInstance().current_item.ordered_full_quantity, false, false, false);
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void hitF12(){
		if(state.equalsIgnoreCase("balancing")){
			// Zero weight with the remove flag set, so the line is reported as taken out of
			// packing.
			submitLineItem(0, false, true, false);
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void hitRight(){
		if(state.equalsIgnoreCase("balancing")){
			barcodeReader.removeBarcodeListener(barcodeListener);
			Core.getInstance().balanceReader.removeBalanceReaderListener(balanceListener);
			Application w = (Application)SwingUtilities.getWindowAncestor(demandPanel);
			w.openOrderNotesView();
		} else {
			showNeedBalancingItem();
		}
	}

	

	/**
	 * Converts a typed price into a weight: the price over the offer price times the offer
	 * quantity, e.g. "3,00" at 6.00 per 1 kg gives 0.5. Commas are turned into points before
	 * parsing, and non-numeric text throws NumberFormatException. The result is submitted without
	 * the manual flag.
	 */
	public void showEnterPrice(){
		if(state.equalsIgnoreCase("balancing")){
			if(Core.getInstance().current_item.has_enter_price_option){
				JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_price"));
				String enter_price = JOptionPane.showInputDialog(frame, Core.getInstance().labels.getString("packing_view_enter_price_description"));
				frame.dispose();
				if(enter_price != null){
					float entered_price = Float.parseFloat(enter_price.replace(",", "."));
					float quantity_to_submit = entered_price / Core.getInstance().current_item.offer_price * Core.getInstance().current_item.offer_calculation_quantity_in_kilo;
					submitLineItem(quantity_to_submit, false, false, false);
				}
			} else {
				JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_allowed"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			}
		} else {
			showNeedBalancingItem();
		}
		
	}
	
	/**
	 * The typed value replaces the scale weight and is submitted with the manual flag. Commas are
	 * accepted as decimal separators, and non-numeric text throws NumberFormatException.
	 */
	public void showEnterQuantity(){
		if(state.equalsIgnoreCase("balancing")){
			JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_quantity"));
			String enter_quantity = JOptionPane.showInputDialog(frame, Core.getInstance().labels.getString("packing_view_enter_quantity_description"));
			frame.dispose();
			if(enter_quantity != null){
				
				float quantity_to_submit = Float.parseFloat(enter_quantity.replace(",", "."));
				
				submitLineItem(quantity_to_submit, false, false, true);
			}
		} else {
			showNeedBalancingItem();
		}
	}
	
	public void showNeedBalancingItem(){
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_balancing_item"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
	
	public void showNeedLaterStation(){
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_later_station"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
	
	public void showNeedReplaceableItem(){
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_replaceable_item"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
	
	
	
	/**
	 * Joins two non-null arrays into a new one typed by a's component type, a's elements first,
	 * e.g. 2 and 3 elements give 5. An element of b that does not fit that type throws
	 * ArrayStoreException.
	 */
	static <T> T[] concat(T[] a, T[] b) {
	    int alen = a.length;
	    int blen = b.length;
	    T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), alen+blen);
	    System.arraycopy(a, 0, result, 0, alen);
	    System.arraycopy(b, 0, result, alen, blen);

	    return result;
	}

	/**
	 * Line items list: a single selection while balancing or with nothing to pack makes that row
	 * the current item and waits for it on the scale; hitSpace then tares and balances it, and Esc
	 * returns to the server's choice. Customer list: a single selection switches to that delivery,
	 * takes its first line item if any, returns to the packing tab and waits for a box.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if(((JList)e.getSource()).getName().equalsIgnoreCase("line_items_list")){
			if (!e.getValueIsAdjusting()){
				// setListData clears the selection, and the resulting event with index -1 is
				// dropped here, so redraws never change the item.
				if(lineItemsList.getSelectedIndex() != -1 && lineItemsList.getSelectedIndices().length <= 1 && (state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_nothing_to_pack"))){
					
					state = "waiting_for_item_weight";
					Core.getInstance().current_item = (LineItem) lineItemsList.getSelectedValue();
					
					refreshDelivery();
					
					
					balanceRead();
					
					setTodo(Core.getInstance().labels.getString("packing_view_wait_for_item_null"), "red");
				}
			}
		} else {
			if (!e.getValueIsAdjusting()){
				if(customerList.getSelectedIndex() != -1 && customerList.getSelectedIndices().length <= 1){
		
					state = "waiting_for_box";
					Core.getInstance().current_delivery = (Delivery) customerList.getSelectedValue();
					delivery = Core.getInstance().current_delivery;
					// A delivery with no line items keeps the previous current item.
					if(Core.getInstance().current_delivery.order.line_items.length > 0){
						Core.getInstance().current_item = Core.getInstance().current_delivery.order.line_items[0];
					}
					refreshDelivery();
					tabbedPane.setSelectedIndex(0);
					setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
					
				}
			}
		}
		
	}

}
