/*
 * Feeds KEY_PRESSED events straight into BarcodeReader.dispatchKeyEvent and records each
 * BarcodeListener method called, with its first argument, through a dynamic proxy. Characters
 * collect until Enter, which reports the code and then the Enter key. Function, space and arrow
 * keys call their own methods, and keys on a component inside a JDialog call nothing. The window
 * holding the text field decides which case applies.
 */
package taldelio.services;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The keyboard and the scanner: codes end with Enter, keys call their methods, dialogs keep theirs.
 */
public class BarcodeReaderTest {

	List<String> calls = new ArrayList<String>();
	BarcodeReader reader = new BarcodeReader();

	BarcodeReader.BarcodeListener recorder() {
		// equals is answered by identity instead of being recorded, so comparing listeners adds
		// nothing to calls and matches only the same proxy.
		return (BarcodeReader.BarcodeListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {BarcodeReader.BarcodeListener.class}, (proxy, method, args) -> {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			// Gives entries such as onBarcodeRead(B-12) for a call with an argument and
			// onEnterRead for a call without one.
			calls.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
			return null;
		});
	}

	void press(Component component, int key_code, char key) {
		reader.dispatchKeyEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key_code, key));
	}

	void type(Component component, String text) {
		for (char key : text.toCharArray()) {
			press(component, KeyEvent.getExtendedKeyCodeForChar(key), key);
		}
		press(component, KeyEvent.VK_ENTER, '\n');
	}

	@Test
	public void aScannedCodeAndEnterCallBarcodeReadThenEnterRead() {
		JTextField field = new JTextField();
		// The field sits in a frame, so its keys count for the reader; the last test puts the
		// field in a dialog instead.
		new JFrame().add(field);
		reader.addBarcodeListener(recorder());
		type(field, "B-12");
		press(field, KeyEvent.VK_ENTER, '\n');
		// The first Enter reports the code and then the key. The second Enter finds no collected
		// code and only calls onEnterRead.
		assertEquals(List.of("onBarcodeRead(B-12)", "onEnterRead", "onEnterRead"), calls);
	}

	@Test
	public void functionKeysCallTheirMethodsAndSpaceIsNoPartOfACode() {
		JTextField field = new JTextField();
		new JFrame().add(field);
		BarcodeReader.BarcodeListener listener = recorder();
		reader.addBarcodeListener(listener);
		press(field, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED);
		press(field, KeyEvent.VK_SPACE, ' ');
		press(field, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		// The space pressed earlier is not kept, so the code read here is 7 alone.
		type(field, "7");
		reader.removeBarcodeListener(listener);
		// The listener was removed, so Escape adds nothing to the list.
		press(field, KeyEvent.VK_ESCAPE, (char) 27);
		assertEquals(List.of("onF5Read", "onSpaceRead", "onRightRead", "onBarcodeRead(7)", "onEnterRead"), calls);
	}

	@Test
	public void keysTypedIntoADialogCallNothing() {
		JTextField field = new JTextField();
		new JDialog().add(field);
		reader.addBarcodeListener(recorder());
		type(field, "12");
		press(field, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
		assertEquals(List.of(), calls);
	}
}
