/*
 * Stand-in for the dr_schmidt_alibi library, which no registry serves: a small working replacement
 * written from its callers in taldelio. One alibi (legal-for-trade) record of a weighing.
 */
package dr_schmidt_alibi.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class AlibiEntry {
	final String[] fields;

	/**
	 * entry number, delivery id, order id, box ean, line item id, item name, time, balance name,
	 * station id, station name, scale weight, tare, item weight in kg, in g, total, quantity,
	 * is_balancing, offer price, signature
	 */
	public AlibiEntry(String entry_number, String delivery_id, String order_id, String box_ean, String line_item_id, String item_name, String time, String balance_name, String station_id, String station_name, String scale_weight, String tare_weight, String item_weight_kg, String item_weight_g, String total, String quantity, String is_balancing, String offer_price, String signature) {
		fields = new String[] {entry_number, delivery_id, order_id, box_ean, line_item_id, item_name, time, balance_name, station_id, station_name, scale_weight, tare_weight, item_weight_kg, item_weight_g, total, quantity, is_balancing, offer_price, signature};
	}

	/**
	 * The fields before the signature, separated by tabs.
	 */
	String content() {
		return String.join("\t", java.util.Arrays.copyOf(fields, fields.length - 1));
	}

	/**
	 * The signature becomes the SHA-256 of the other fields.
	 */
	public void updateSignature() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(content().getBytes(StandardCharsets.UTF_8));
			fields[fields.length - 1] = HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One line: every field and the signature.
	 */
	public String toLine() {
		return content() + "\t" + fields[fields.length - 1];
	}
}
