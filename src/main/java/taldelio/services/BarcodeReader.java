package taldelio.services;

import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Reads the keyboard and the barcode scanner, which types its code and Enter like a keyboard, and
 * tells the registered listeners. Events are never consumed, so text fields still get their
 * typing; keys typed into a dialog belong to that dialog.
 */
public class BarcodeReader implements KeyEventDispatcher {

	String code = "";

	/**
	 * Registers itself in the constructor, so every instance receives all key events of the
	 * application.
	 */
	public BarcodeReader() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only KEY_PRESSED is handled, so each keystroke counts once. Keys go to no listener while
		// a dialog or one of its children has the focus.
		if (e.getID() != KeyEvent.KEY_PRESSED || e.getComponent() instanceof Dialog || SwingUtilities.getAncestorOfClass(Dialog.class, e.getComponent()) != null) {
			return false;
		}
		// Every listener gets every key. On Enter, a collected code is delivered before
		// onEnterRead, and the buffer is cleared only after all listeners have seen it.
		for (BarcodeListener listener : listeners) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_ESCAPE: listener.onEscRead(); break;
				case KeyEvent.VK_F1: listener.onF1Read(); break;
				case KeyEvent.VK_F2: listener.onF2Read(); break;
				case KeyEvent.VK_F3: listener.onF3Read(); break;
				case KeyEvent.VK_F4: listener.onF4Read(); break;
				case KeyEvent.VK_F5: listener.onF5Read(); break;
				case KeyEvent.VK_F6: listener.onF6Read(); break;
				case KeyEvent.VK_F7: listener.onF7Read(); break;
				case KeyEvent.VK_F8: listener.onF8Read(); break;
				case KeyEvent.VK_F10: listener.onF10Read(); break;
				case KeyEvent.VK_F12: listener.onF12Read(); break;
				case KeyEvent.VK_DELETE: listener.onDeleteRead(); break;
				case KeyEvent.VK_RIGHT: listener.onRightRead(); break;
				case KeyEvent.VK_SPACE: listener.onSpaceRead(); break;
				case KeyEvent.VK_ENTER:
					if (!code.isEmpty()) {
						listener.onBarcodeRead(code);
					}
					listener.onEnterRead();
					break;
				default:
			}
		}
		// Printable characters other than space collect into the code, while F-keys, arrows,
		// Escape and Delete add nothing. Text typed into a field collects too, so Enter there also
		// reports that text as a code. Example: typing 12345 and Enter calls
		// onBarcodeRead("12345").
		char key = e.getKeyChar();
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			code = "";
		} else if (key != KeyEvent.CHAR_UNDEFINED && key != ' ' && !Character.isISOControl(key)) {
			code += key;
		}
		// Returning false lets normal dispatch go on, so focused fields still receive the key.
		return false;
	}

	/**
	 * Copy-on-write lets a listener remove itself while it is being called.
	 */
	private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<BarcodeListener>();

	/**
	 * Duplicates are not checked: a listener added twice is called twice, and each remove takes
	 * away one occurrence.
	 */
	public void addBarcodeListener(BarcodeListener listener) {
		listeners.add(listener);
	}

	public void removeBarcodeListener(BarcodeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * This listener interface gets notified of each scanned code and each key the views act on.
	 */
	public static interface BarcodeListener {
		void onBarcodeRead(String barcode);
		void onEnterRead();
		void onEscRead();
		void onF1Read();
		void onF2Read();
		void onF3Read();
		void onF4Read();
		void onF5Read();
		void onF6Read();
		void onF7Read();
		void onF8Read();
		void onF10Read();
		void onF12Read();
		void onDeleteRead();
		void onRightRead();
		void onSpaceRead();
	}
}
