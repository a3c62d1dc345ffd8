/*
 * Keeps, in one lazily built instance, the settings from a properties file in the home directory,
 * the label bundle, number formats, tolerance offsets, the scale configurations from a bundled
 * JSON resource, and the session state that screens pass to each other through public fields. The
 * constructor loads the settings with defaults as fallbacks and picks the configured balance by
 * name. reconnectToBalance drops any open scale connection and, when connect succeeds, starts the
 * stream and the listener.
 */
package taldelio;

import dr_schmidt_alibi.AlibiStorage;

import taldelio.model.Balance;
import taldelio.model.Box;
import taldelio.model.Delivery;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;
import taldelio.model.Ride;
import taldelio.model.User;
import taldelio.services.BalanceReader;

import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * The singleton every screen reads: settings, texts, formats, the scale and the state of the
 * current packing session.
 */
public class Core {
	private static Core instance;

	/**
	 * Synchronized so that two threads calling this for the first time at once cannot build two
	 * instances; the first call reads the settings file and the balances resource.
	 */
	public static synchronized Core getInstance() {
		if (instance == null) {
			instance = new Core();
		}
		return instance;
	}

	// Settings, kept in a properties file in the user's home directory
	File settingsFile = new File(System.getProperty("user.home"), ".taldelio.properties");
	Properties settings = new Properties();
	public String httpRoot;
	public String balance_name;
	public String current_com_port;
	public String picker_mode;

	public ResourceBundle labels = ResourceBundle.getBundle("labels");
	public Dimension appDimension = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Keeps up to three decimals and drops trailing zeros, using the default locale's separator:
	 * 1.5 prints as 1.5, 0.25 as 0.25 and 2.0 as 2.
	 */
	public DecimalFormat weightFormater = new DecimalFormat("0.###");
	public DecimalFormat moneyFormater = new DecimalFormat("0.00");
	public float orderWarnOffset = 0.05f;
	public float orderLimitOffset = 0.1f;
	public float sortimentWarnOffset = 0.05f;
	public float sortimentLimitOffset = 0.1f;

	// Session state
	public User current_user;
	public PackingLine[] packing_lines = new PackingLine[0];
	public PackingLine current_packing_line;
	public PackingStation current_packing_station;
	public Demand[] current_packing_station_demands = new Demand[0];
	public Ride[] rides = new Ride[0];
	public Ride current_ride;
	public Delivery current_delivery;
	public Box current_box = new Box();
	public LineItem current_item;
	public String current_item_parent_id;
	public String last_error;

	// The scale
	public List<Balance> balances = Arrays.asList(new Gson().fromJson(new InputStreamReader(Core.class.getResourceAsStream("/balances.json"), StandardCharsets.UTF_8), Balance[].class));
	public Balance current_balance;
	public List<String> com_ports = new ArrayList<String>();
	public BalanceReader balanceReader = new BalanceReader();
	/**
	 * Volatile, so a write from one thread is seen by screens reading on another.
	 */
	public volatile float current_weight = 0.0f;
	public volatile boolean current_is_stable = false;

	public AlibiStorage alibiStorage = new AlibiStorage(new File(System.getProperty("user.home"), ".taldelio_alibi.log"));

	private Core() {
		try (FileReader reader = new FileReader(settingsFile)) {
			settings.load(reader);
		} catch (IOException e) {
			print("No settings yet: " + settingsFile);
		}
		httpRoot = settings.getProperty("api_endpoint", "http://localhost:3000");
		balance_name = settings.getProperty("balance_name", balances.get(0).name);
		current_com_port = settings.getProperty("current_com_port");
		picker_mode = settings.getProperty("picker_mode", "off");
		current_balance = balances.get(0);
		// The comparison ignores case, so a stored value "SCALE B" picks an entry named "Scale B".
		// With no match the first balance stays, and with duplicate names the last match wins.
		for (Balance balance : balances) {
			if (balance.name.equalsIgnoreCase(balance_name)) {
				current_balance = balance;
			}
		}
	}

	/**
	 * Stores all settings, not only the changed key, and rewrites the file on every call. A failed
	 * write is only printed, so the value still holds in memory for this run.
	 */
	public void setProperty(String key, String value) {
		settings.setProperty(key, value);
		try (FileWriter writer = new FileWriter(settingsFile)) {
			settings.store(writer, "taldelio");
		} catch (IOException e) {
			print("Settings not saved: " + e.getMessage());
		}
		// the alibi record names the balance that was saved last
		balance_name = settings.getProperty("balance_name", balance_name);
	}

	public boolean is_picking() {
		return "on".equalsIgnoreCase(picker_mode);
	}

	public void print(String text) {
		System.out.println(text);
	}

	public void showConnectionFailure() {
		JOptionPane.showMessageDialog(null, labels.getString("connection_failure"), labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Disconnects first so that a connection is never opened twice; the stream and listener are
	 * set up only when connect reports success.
	 */
	public void reconnectToBalance() {
		if (balanceReader.getConnected()) {
			balanceReader.disconnect();
		}
		balanceReader.connect();
		if (balanceReader.getConnected()) {
			balanceReader.initIOStream();
			balanceReader.initListener();
		}
	}
}
