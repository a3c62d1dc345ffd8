/*
 * Reads weight values from a balance attached to a serial port through the RXTX library and
 * publishes them through Core. The calls run in order: searchForPorts fills portMap and Core's
 * port list, connect opens the port named by Core.current_com_port, initIOStream opens the streams
 * and sends the start bytes, and initListener makes serialEvent receive incoming data. serialEvent
 * gathers bytes in buffer until there are more than the balance's buffer_length, parses the last
 * complete line as a weight, stores it in Core and notifies listeners. disconnect sends the zero
 * frame and then closes the port and streams.
 */
package taldelio.services;

import taldelio.Core;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

public class BalanceReader implements SerialPortEventListener {
	
	/**
	 * Enumeration from the most recent searchForPorts call; it is only walked inside that method.
	 */
	private Enumeration ports = null;
    /**
     * Maps a port name to its CommPortIdentifier; connect looks up Core.current_com_port here, so
     * searchForPorts has to run before connect.
     */
    private HashMap portMap = new HashMap();
    private CommPortIdentifier selectedPortIdentifier = null;
    private SerialPort serialPort = null;
    private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Set to true by connect after a successful open and to false at the end of disconnect.
	 */
	private boolean bConnected = false;
    
    /**
     * Milliseconds that CommPortIdentifier.open waits for the port to become free.
     */
    final static int TIMEOUT = 2000;
    final static int SPACE_ASCII = 32;
    final static int DASH_ASCII = 45;
    final static int NEW_LINE_ASCII = 10;
    
    String current_input = "";
    /**
     * Collects the bytes of the last complete line in reverse order while serialEvent scans the
     * buffer backwards.
     */
    String tmp_input = "";
    String old_input = "";
    
    Boolean wait = false;
    
    String selectedPort = "";
    
    /**
     * Bytes received since the last parse; each serialEvent appends to it, and a parse empties it.
     */
    byte[] buffer = new byte[0];
    
    DecimalFormat decimalFormat = new DecimalFormat("#.###");
    
    String logText = "";
    
    /**
     * Every identifier the library reports is printed, added to Core's port list by name and
     * stored in portMap under that name.
     */
    public void searchForPorts(){
        ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier curPort = (CommPortIdentifier)ports.nextElement();

            Core.getInstance().com_ports.add(curPort.getName());
            Core.getInstance().print(curPort.getName());
            portMap.put(curPort.getName(), curPort);
        }
    }
    
    /**
     * If the name is not in portMap, selectedPortIdentifier is null, and the resulting exception
     * is logged by the generic catch.
     */
    public void connect () {
        selectedPortIdentifier = (CommPortIdentifier)portMap.get(Core.getInstance().current_com_port);
        CommPort commPort = null;

        try {
			commPort = selectedPortIdentifier.open("TigerControlPanel",TIMEOUT);
			serialPort = (SerialPort) commPort;
			// Marked as connected only after both the open and the cast to SerialPort succeed.
			setConnected(true);
			logText = selectedPort + " opened successfully.";
		
		}
		catch (PortInUseException e) {
		    logText = selectedPort + " is in use. (" + e.toString() + ")";
		    Core.getInstance().print(logText);
		}
		catch (Exception e) {
		    logText = "Failed to open " + selectedPort + "(" + e.toString() + ")";
		    Core.getInstance().print(logText);
		}
    }
    
    /**
     * Needs serialPort from a successful connect. Returns true only when both streams open and the
     * activator write succeeds; an IOException gives false. writeData handles its own failures, so
     * a failed zero frame does not make this return false.
     */
    public boolean initIOStream()
	{
	    boolean successful = false;

		try {
		    input = serialPort.getInputStream();
		    output = serialPort.getOutputStream();
		    
		    writeData(0,0);

		    // The activator string is sent as raw bytes only when the current balance defines one.
		    if(Core.getInstance().current_balance.activator != null){
			    output.write(Core.getInstance().current_balance.activator.getBytes());
		    }
		    successful = true;
		    return successful;
		}
		catch (IOException e) {
		    logText = "I/O Streams failed to open. (" + e.toString() + ")";
		    Core.getInstance().print(logText);
		    return successful;
		}
	}
    
    /**
     * RXTX accepts one event listener per port, so a second registration raises
     * TooManyListenersException, which is only logged. Data-available notification has to be
     * turned on, or serialEvent is never called.
     */
    public void initListener(){
        try {
	        serialPort.addEventListener(this);
	        serialPort.notifyOnDataAvailable(true);
		} catch (TooManyListenersException e) {
		    logText = "Too many listeners. (" + e.toString() + ")";
		    Core.getInstance().print(logText);
		}
    }

    /**
     * The zero frame is sent while output is still open. If any step throws, the remaining steps
     * are skipped without notice, including setConnected(false).
     */
    public void disconnect(){
        try {
            writeData(0, 0);

	        serialPort.removeEventListener();
		    serialPort.close();
		    input.close();
		    output.close();
		    setConnected(false);
			
		    logText = "Disconnected.";
		    Core.getInstance().print(logText);
		}
		catch (final Exception e) {
		    //Do nothing
		}
    }
    
    final public boolean getConnected()
	{ return bConnected; }

    public void setConnected(boolean bConnected)
	{ this.bConnected = bConnected; }
    
    /**
	 * Handles the input coming from the serial port. Once enough bytes are
	 * buffered, the last complete line (between two new line characters)
	 * is parsed as the current weight.
	 */
	public void serialEvent(SerialPortEvent evt) {
	    byte[] flush = null;
        try {
			// The array is sized to the byte count available now; the read then asks available()
			// again.
			flush = new byte[input.available()];
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    int bytesRead = 0;
		try {
			bytesRead = input.read(flush, 0, input.available());
		} catch (IOException e) {
			e.printStackTrace();
		}
	      // Appends the new bytes to buffer by copying both arrays into a new one.
	      byte[] tmp_buffer = new byte[buffer.length + flush.length];
	      System.arraycopy(buffer, 0, tmp_buffer, 0, buffer.length);
	      System.arraycopy(flush, 0, tmp_buffer, buffer.length, flush.length);
	      buffer = tmp_buffer;

	      if(buffer.length > Core.getInstance().current_balance.buffer_length){

			  Boolean firstNewline = false;
			  Boolean lastNewline = false;

			  tmp_input = "";
		
		      // Scans from the end: the first newline found marks the end of the last complete
		      // line. The bytes before it are collected until the preceding newline, which is also
		      // collected and ends the loop. For bytes "\n+1.25\n7", the 7 is skipped, and
		      // "52.1+\n" is collected.
		      for (int i = buffer.length - 1; i >= 0; i--) {
		    	  if(firstNewline) {
		    		  tmp_input += new String(new byte[]{ buffer[i]});
			  
					  if(buffer[i] == NEW_LINE_ASCII){
			              lastNewline = true;
			              break;
					  }
		          }
		    	  
		    	  if(buffer[i] == NEW_LINE_ASCII && !firstNewline){
                        tmp_input = "";
		        	    firstNewline = true;
		          }
			  }
		         
		      // Reversing restores the byte order, so "52.1+\n" becomes "\n+1.25". Index 0 is the
		      // leading newline whenever a preceding one was found, and start_byte, end_byte and
		      // the checks below count from it.
		      String current_input = new StringBuffer(tmp_input).reverse().toString();

	    	  // The characters from start_byte to end_byte are parsed with a comma treated as a
	    	  // decimal point and rounded to three places. For example, "0,7506" gives 750.6 after
	    	  // multiplying, 751 after rounding and 0.751 at the end. A slice that is not numeric
	    	  // throws NumberFormatException out of the method before buffer is cleared.
	    	  float weight = (float)(Math.round(Float.parseFloat(current_input.substring(Core.getInstance().current_balance.start_byte,Core.getInstance().current_balance.end_byte).replace(",","."))* 1000) / 1000.0);

	    	  // The stored weight changes only when it moves by more than 0.009 or the line starts
	    	  // with stable_check. For example, with 1.250 stored, a reading of 1.255 differs by
	    	  // 0.005 and is ignored unless that prefix is present.
	    	  if(Math.abs(Core.getInstance().current_weight - weight) > 0.009 || current_input.startsWith(Core.getInstance().current_balance.stable_check)){
		    	    
		    	Core.getInstance().current_weight = weight;
		    	    
		    	// The stable flag compares only the first character of the line with start_check,
		    	// ignoring case.
		    	Core.getInstance().current_is_stable = current_input.substring(0, 1).equalsIgnoreCase(Core.getInstance().current_balance.start_check);
		    	     
		    	// Listeners run on the thread that called serialEvent. The copy-on-write list lets
		    	// them add or remove listeners during this loop.
		    	for (BalanceReaderListener listener: listeners) {
	    			listener.onBalanceRead();
		    	}
	    	  }
	    	  // Cleared after every parse that gets this far, whether or not the weight changed,
	    	  // so bytes after the last newline are dropped.
	    	  buffer = new byte[0];
		      return;
	      }
	   }

	/**
	 Writes the two values to the serial port, separated by a dash and followed by a space.
	 */
	public void writeData(int leftThrottle, int rightThrottle)
	{
		try	{
			// OutputStream.write(int) sends only the low 8 bits, so a value of 300 goes out as 44.
			// Every exception, including one from a null output stream, is caught and logged.
			output.write(leftThrottle);
			output.flush();
	    	//this is a delimiter for the data
	    	output.write(DASH_ASCII);    
	    	output.flush();
	    	output.write(rightThrottle);
	    	output.flush();
	    	//will be read as a byte so it will appear as a space
	    	output.write(SPACE_ASCII);   
	    	output.flush();
			
		} catch (Exception e) {
		    logText = "Failed to write data. (" + e.toString() + ")";
		    Core.getInstance().print(logText);
		}
	}

	
	/**
	 * A copy-on-write list allows duplicates, so a listener added twice is notified twice, and
	 * remove drops only one entry.
	 */
	private final List<BalanceReaderListener> listeners = new CopyOnWriteArrayList<BalanceReaderListener>();

	public void addBalanceReaderListener(BalanceReaderListener listener) {
		listeners.add(listener);
	}

	public void removeBalanceReaderListener(BalanceReaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * This listener interface gets notified if the balance_reader has read a new value from the balance. The listener must be added to
	 * each instance on which an event should be received.
	 */
	public static interface BalanceReaderListener {
		/**
		 * The event carries no data; receivers read Core's current_weight and current_is_stable.
		 */
		void onBalanceRead();
	}
}
