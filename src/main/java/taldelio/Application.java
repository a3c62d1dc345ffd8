/*
 * Holds the station's only window and swaps whole screens in it. main searches for serial ports
 * and connects the scale before building the window on the Swing event thread, and the window
 * opens on the login screen. Each open method builds a new panel, so a screen's state is lost when
 * another screen replaces it.
 */
package taldelio;

import taldelio.views.HomeView;
import taldelio.views.LoginView;
import taldelio.views.OrderNotesView;
import taldelio.views.PackingLinesView;
import taldelio.views.PackingView;
import taldelio.views.ReplacementView;
import taldelio.views.SettingsView;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The window of the packing station; the screens replace each other in it.
 */
public class Application extends JFrame {

	public static void main(String[] args) {
		Core.getInstance().balanceReader.searchForPorts();
		Core.getInstance().reconnectToBalance();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Application().setVisible(true);
			}
		});
	}

	public Application() {
		super("taldelio");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(Core.getInstance().appDimension);
		openView(new LoginView());
	}

	/**
	 * Clears the content pane first, so only one screen is ever shown; revalidate and repaint make
	 * Swing lay out and draw the new panel at once.
	 */
	void openView(JPanel view) {
		getContentPane().removeAll();
		getContentPane().add(view, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public void openHomeView() {
		openView(new HomeView());
	}

	public void openPackingLinesView() {
		openView(new PackingLinesView());
	}

	public void openPackingView(Boolean is_resume) {
		openView(new PackingView(is_resume));
	}

	public void openReplacementView() {
		openView(new ReplacementView());
	}

	public void openOrderNotesView() {
		openView(new OrderNotesView());
	}

	public void openSettingsView() {
		openView(new SettingsView());
	}
}
