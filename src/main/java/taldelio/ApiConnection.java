/*
 * Wraps the packing service's REST API. Each public method builds a URL under Core's httpRoot and
 * a body from the Core singleton's session state, sends them through the private http helper,
 * parses the JSON reply with Gson, and on success copies the result back into Core fields. Login
 * must succeed first, because every later call reads current_user.spree_api_key as its token. Most
 * calls also need the packing line, station and ride that earlier calls selected. Each method
 * returns true only when the reply has no errors and carries the expected payload.
 */
package taldelio;

import com.google.gson.Gson;

import dr_schmidt_alibi.model.AlibiEntry;

import taldelio.model.Adjustment;
import taldelio.model.Delivery;
import taldelio.model.LineItem;
import taldelio.model.OrderNote;
import taldelio.responses.BoxResponse;
import taldelio.responses.DemandsResponse;
import taldelio.responses.LineItemResponse;
import taldelio.responses.LoginResponse;
import taldelio.responses.PackingLineResponse;
import taldelio.responses.PackingLinesResponse;
import taldelio.responses.RideResponse;
import taldelio.responses.RidesResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Holds no state of its own: every method is static, and all session data lives in the Core
 * singleton that the methods read and overwrite.
 */
public class ApiConnection {
	// ///////////////////////// General HTTP Methods for Communication with
	// Server ////////////////////

	private static String http(final String url, final String body, final String mode) {
		// The Basic credential is the user:password pair Base64-encoded, and it is sent on every
		// request in all three modes, alongside the token each caller puts into the body or query.
		final String header = "API_USER" + ":" + "API_PASSWORD";
		final String encoding = Base64.getEncoder().encodeToString(header.getBytes());
		try {
			// A new client is built and closed for every call by try-with-resources, so no
			// connection is reused. The reply body must be read at the return inside this block,
			// before the client closes.
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
				HttpResponse response;
				// Creates the request for the given mode and adds http headers
				if (mode == "post") {
					// POST and PUT send the body as a UTF-8 JSON entity. Any mode other than these
					// two falls through to GET.
					HttpPost post = new HttpPost(url);
					StringEntity params = new StringEntity(body, StandardCharsets.UTF_8);
					post.addHeader("Authorization", "Basic " + encoding);
					post.addHeader("content-type", "application/json");
					post.setEntity(params);
					response = httpClient.execute(post);
				} else if (mode == "put") {
					HttpPut put = new HttpPut(url);
					StringEntity params = new StringEntity(body, StandardCharsets.UTF_8);
					put.addHeader("Authorization", "Basic " + encoding);
					put.addHeader("content-type", "application/json");
					put.setEntity(params);
					response = httpClient.execute(put);
				} else {
					// For GET the body is appended to the URL, so callers pass a query string that
					// starts with "?", for example "?token=..." giving
					// ".../api/packing_lines?token=...".
					HttpGet get = new HttpGet(url + body);
					System.out.println(url);
					get.addHeader("Authorization", "Basic " + encoding);
					get.addHeader("content-type", "application/json");
					response = httpClient.execute(get);
				}
				// The body is returned whatever the HTTP status, so callers decide success only
				// from the "errors" field and the payload inside the JSON, never from the status
				// code.
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException ex) {
			// This catch also covers failures while reading the reply. The failure dialog is shown
			// here, so callers only see the synthetic error JSON below.
			System.out.println(ex.getMessage());
			Core.getInstance().showConnectionFailure();
		}
		// A failed connection is answered like an error of the shop, so every caller returns false.
		return "{\"errors\":\"connection_failure\"}";
	}

	// ///////////////////////// User Actions
	// ////////////////////////////////
	public static Boolean login(final String email, final String password) {
		final String url = Core.getInstance().httpRoot + "/api/users/login";
		// Email and password go through jsonString, so quotes or backslashes in them are escaped
		// instead of breaking the JSON.
		final String body = "{\"email\":" + jsonString(email) + ", \"password\":" + jsonString(password) + "}";
		final String json = ApiConnection.http(url, body, "post");
		final Gson gson = new Gson();
		final LoginResponse response = gson.fromJson(json, LoginResponse.class);
		// Login is the only call that also checks for a null response, which an empty answer gives.
		if (response != null) {
			// Success needs both no errors and a non-empty API key, because that key becomes the
			// token of every later request. On failure, current_user keeps whatever it held
			// before.
			if (response.errors == null && !response.user.spree_api_key.isEmpty()) {
				Core.getInstance().current_user = response.user;
				return true;
			}
			return false;
		}
		return false;
	}

	// ///////////////////////// General Actions
	// //////////////////////////////////
	public static Boolean getPackingStations() {
		final String url = Core.getInstance().httpRoot + "/api/packing_lines";
		String body = "?token=" + Core.getInstance().current_user.spree_api_key;

		// Control stations also ask for already packed lines with show_packed=1. The null check
		// lets this run before any station has been chosen, in which case the plain token query is
		// sent.
		if (Core.getInstance().current_packing_station != null && Core.getInstance().current_packing_station.is_control) {
			body = "?show_packed=1" + "&token=" + Core.getInstance().current_user.spree_api_key;
		}

		final String json = ApiConnection.http(url, body, "get");
		System.out.println(json);
		final Gson gson = new Gson();
		final PackingLinesResponse response = gson.fromJson(json, PackingLinesResponse.class);
		// An empty packing_lines array counts as failure, and Core.packing_lines then keeps its
		// previous value.
		if (response.errors == null && response.packing_lines.length > 0) {
			Core.getInstance().packing_lines = response.packing_lines;
			return true;
		}
		return false;
	}

	public static Boolean getRidesToPack() {
		final String url = Core.getInstance().httpRoot + "/api/rides";
		String body = "?state=" + "waiting_for_packing" + "&token=" + Core.getInstance().current_user.spree_api_key;

		// Unlike getPackingStations there is no null check here, so current_packing_station must
		// already be set before this is called.
		if (Core.getInstance().current_packing_station.is_control) {
			body = "?show_packed=1" + "&state=" + "waiting_for_packing" + "&token=" + Core.getInstance().current_user.spree_api_key;
		}

		final String json = ApiConnection.http(url, body, "get");
		final Gson gson = new Gson();
		final RidesResponse response = gson.fromJson(json, RidesResponse.class);
		// Only a non-empty ride list replaces Core.rides; an empty result leaves the old list in
		// place and returns false.
		if (response.errors == null && response.rides.length > 0) {
			Core.getInstance().rides = response.rides;
			return true;
		}
		return false;
	}
	
	public static Boolean attachRides(List<String> ride_ids) {
		// Needs current_packing_line to be selected, since its id forms the path.
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/attach_rides";
		// The id list is written with List.toString, so ids "12" and "15" appear in the body as
		// [12, 15], unquoted.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +"\", \"ride_ids\":" + ride_ids + "}";
		final String json = ApiConnection.http(url, body, "post");
		System.out.println(json);
		
		final Gson gson = new Gson();
		final PackingLineResponse response = gson.fromJson(json, PackingLineResponse.class);
		if (response.errors == null && response.packing_line != null) {
			// On attach the whole packing line from the reply replaces current_packing_line,
			// including its rides.
			Core.getInstance().current_packing_line = response.packing_line;
			Core.getInstance().current_packing_line.rides = response.packing_line.rides;
			return true;
		}
		return false;
	}
	
	public static Boolean dettachRides(List<String> ride_ids) {
		// Detach uses the same body shape as attach but posts to the detach path.
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/detach_rides";
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +"\", \"ride_ids\":" + ride_ids + "}";
		final String json = ApiConnection.http(url, body, "post");
		System.out.println(json);
		
		final Gson gson = new Gson();
		final PackingLineResponse response = gson.fromJson(json, PackingLineResponse.class);
		if (response.errors == null && response.packing_line != null) {
			// Unlike attach, detach keeps the existing packing line object and swaps in only its
			// rides list.
			Core.getInstance().current_packing_line.rides = response.packing_line.rides;
			return true;
		}
		return false;
	}
	
	public static Boolean getFullStationDemand() {
		// Without a ride_id this asks for the station's whole demand on the line.
		// getCurrentRideDemand hits the same path with a ride_id and stores the result on the ride
		// instead.
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/packing_stations/" + Core.getInstance().current_packing_station.id + "/demand";
		final String body = "?token=" + Core.getInstance().current_user.spree_api_key;
		final String json = ApiConnection.http(url, body, "get");
		System.out.println(json);
		final Gson gson = new Gson();
		final DemandsResponse response = gson.fromJson(json, DemandsResponse.class);
		if (response.errors == null && response.demands.length > 0) {
			Core.getInstance().current_packing_station_demands = response.demands;
			return true;
		}
		return false;
	}
	
	public static Boolean getFullStationReplacement() {
		// The replacement list is stored in the same field as the station demand, so whichever of
		// the two calls last succeeded decides what current_packing_station_demands holds.
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/packing_stations/" + Core.getInstance().current_packing_station.id + "/replacement";
		final String body = "?token=" + Core.getInstance().current_user.spree_api_key;
		final String json = ApiConnection.http(url, body, "get");
		System.out.println(json);
		final Gson gson = new Gson();
		final DemandsResponse response = gson.fromJson(json, DemandsResponse.class);
		if (response.errors == null && response.demands.length > 0) {
			Core.getInstance().current_packing_station_demands = response.demands;
			return true;
		}
		return false;
	}

	public static Boolean searchForReplacement(String sku, String name) {
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/packing_stations/" + Core.getInstance().current_packing_station.id + "/search_replacement";
		// sku and name are URL-encoded, so spaces or "&" in them stay in their values. The
		// "%5B"/"%5D" pairs are encoded square brackets in the filter parameter names.
		final String body = "?token=" + Core.getInstance().current_user.spree_api_key + "&q%5Bmaster_sku_eq%5D=" + URLEncoder.encode(sku, StandardCharsets.UTF_8) + "&q%5Bname_cont%5D=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
		final String json = ApiConnection.http(url, body, "get");
		System.out.println(json);
		final Gson gson = new Gson();
		final DemandsResponse response = gson.fromJson(json, DemandsResponse.class);
		// Search results overwrite current_packing_station_demands too. A search with no hits
		// returns false and leaves the previous list shown.
		if (response.errors == null && response.demands.length > 0) {
			Core.getInstance().current_packing_station_demands = response.demands;
			return true;
		}
		return false;
	}

	public static Boolean getRide() {
		final String url = Core.getInstance().httpRoot + "/api/rides/" + Core.getInstance().current_ride.id;
		// The packing station id is sent so the server can answer for this station; the ride id
		// comes from the current_ride chosen before the call.
		final String body = "?" + "token=" + Core.getInstance().current_user.spree_api_key + "&packing_station_id=" + Core.getInstance().current_packing_station.id;
		final String json = ApiConnection.http(url, body, "get");
		System.out.println(json);
		final Gson gson = new Gson();
		final RideResponse response = gson.fromJson(json, RideResponse.class);
		if (response.errors == null && response.ride != null) {
			// The ride object is replaced as a whole, so getCurrentRideDemand should run after
			// getRide; otherwise the demands it stores sit on an object that this line discards.
			Core.getInstance().current_ride = response.ride;
			return true;
		}
		return false;
	}

	public static Boolean getCurrentRideDemand() {
		final String url = Core.getInstance().httpRoot + "/api/packing_lines/" + Core.getInstance().current_packing_line.id + "/packing_stations/" + Core.getInstance().current_packing_station.id + "/demand";
		// Same demand path as getFullStationDemand, narrowed to one ride by ride_id.
		final String body = "?" + "token=" + Core.getInstance().current_user.spree_api_key + "&ride_id=" + Core.getInstance().current_ride.id;
		final String json = ApiConnection.http(url, body, "get");
		System.out.println(url);
		final Gson gson = new Gson();
		final DemandsResponse response = gson.fromJson(json, DemandsResponse.class);
		if (response.errors == null && response.demands.length > 0) {
			// if any results
			Core.getInstance().current_ride.demands = response.demands;
			return true;
		}
		return false;
	}

	public static Boolean attachBoxToDelivery(final String boxBarcode, final String delivery_id) {
		// The scanned barcode is appended to the path as it is, without URL encoding.
		final String url = Core.getInstance().httpRoot + "/api/boxes/" + boxBarcode;
		// delivery_id and the line, station and ride ids are placed without quotes, so a
		// delivery_id of "42" is sent as the JSON number 42. This needs current_packing_line,
		// current_packing_station and current_ride to be set.
		String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"delivery_id\":" + delivery_id + ", \"packing_line_id\":" + Core.getInstance().current_packing_line.id + ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id + ", \"ride_id\":" + Core.getInstance().current_ride.id + "}";
		final String json = ApiConnection.http(url, body, "put");
		final Gson gson = new Gson();
		final BoxResponse response = gson.fromJson(json, BoxResponse.class);
		System.out.println(json);
		// Success is judged by the delivery alone. box is stored even when the reply leaves it
		// null.
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			Core.getInstance().current_box = response.box;
			
			// Finds the returned delivery in the current ride by case-insensitive id and swaps it
			// in, so the ride's list matches current_delivery. If no id matches, the ride stays
			// unchanged; if several match, all are replaced.
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		} else {
			// Only this call records the server's errors for display, "connection_failure" on a
			// failed connection.
			Core.getInstance().last_error = response.errors;
		}
		return false;
	}

	public static Boolean releaseBox(final String boxBarcode, final String delivery_id) {
		// Release sends exactly the same body as attach, only to the /release path, and updates
		// the same Core fields on success.
		final String url = Core.getInstance().httpRoot + "/api/boxes/" + boxBarcode + "/release";
		String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"delivery_id\":" + delivery_id + ", \"packing_line_id\":" + Core.getInstance().current_packing_line.id + ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id + ", \"ride_id\":" + Core.getInstance().current_ride.id + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final BoxResponse response = gson.fromJson(json, BoxResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			Core.getInstance().current_box = response.box;

			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean updateLineItem(final LineItem item, final float item_weight_in_gramms, final long time_to_pack, final boolean skip_item, float real_balance_weight, final float tara_weight, final float item_weight_in_kilos, final boolean remove_from_packing, final boolean is_manual) {
		
		
		// Before anything is sent, a local record of the weighing is built from Core's current
		// delivery, order, box and item plus the formatted weights, so current_delivery,
		// current_box and current_item must all be set. The record reads current_item, while the
		// request below uses the item argument.
		final AlibiEntry alibiEntry = new AlibiEntry("0", Core.getInstance().current_delivery.id, Core.getInstance().current_delivery.order.id, Core.getInstance().current_box.ean, Core.getInstance().current_item.id, Core.getInstance().current_item.name, getCurrentTimeStamp(), Core.getInstance().balance_name, Core.getInstance().current_packing_station.id, Core.getInstance().current_packing_station.name, Core.getInstance().weightFormater.format(real_balance_weight), Core.getInstance().weightFormater.format(tara_weight), Core.getInstance().weightFormater.format(item_weight_in_kilos), Core.getInstance().weightFormater.format(item_weight_in_gramms), Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total), Core.getInstance().weightFormater.format(Core.getInstance().current_item.quantity), Boolean.toString(Core.getInstance().current_item.is_balancing), Core.getInstance().moneyFormater.format(Core.getInstance().current_item.offer_price), "");
		// The signature is computed after every field is filled and before storing, so it covers
		// the final values.
		alibiEntry.updateSignature();
		// If the local record cannot be stored, the method returns false without contacting the
		// server. If the server call later fails, the stored record stays in place.
		if(!Core.getInstance().alibiStorage.storeEntry(alibiEntry)) {
			return false;
		}

		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id;
		// Numbers and booleans are concatenated straight into the JSON, for example a time_to_pack
		// of 3500 gives "time_to_pack":3500 and skip_item gives true or false; discount and sku
		// are placed without quotes.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"time_to_pack\":" + time_to_pack + ", \"weight_in_gramms\":" + item_weight_in_gramms + ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id + ", \"skip_item\":" + skip_item + ", \"remove_from_packing\":" + remove_from_packing + ", \"is_manual\":" + is_manual + ", \"discount\":" + item.discount + ", \"sku\":" + item.sku + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		// As with the box calls, a reply with a delivery replaces current_delivery and its copy in
		// current_ride.deliveries.
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean addAdjustment(final LineItem item, final String label) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/create_adjustment";
		// Here the station id is quoted as a JSON string, unlike in the box calls, and the label
		// goes through jsonString for escaping.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"adjustment_label\":" + jsonString(label) + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean removeAdjustment(final LineItem item, final Adjustment adjustment) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/remove_adjustment";
		// The adjustment is named only by its id, sent as a quoted string. The reply's delivery is
		// then merged back into the ride the same way as after adding one.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"adjustment_id\":" + "\"" + adjustment.id + "\"}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean addOrderNote(final LineItem item, final String text) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/create_order_note";
		// Free note text goes through jsonString, so line breaks and quotes in it are escaped.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"order_note_text\":" + jsonString(text) + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean removeOrderNote(final LineItem item, final OrderNote order_note) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/remove_order_note";
		// Removing a note sends only its id, quoted, and the updated delivery from the reply
		// replaces the one held in current_ride.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"order_note_id\":" + "\"" + order_note.id + "\"}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean splitItem(final LineItem item, final String pack_now_quantity) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/split";
		// The quantity is sent as a JSON string, so an entry of 2 arrives as "2"; no numeric check
		// is made here.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"pack_now_quantity\":" + jsonString(pack_now_quantity) + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			// apply deliveries to current ride
			
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			
			return true;
		}
		return false;
	}

	public static Boolean splitAndSkipItem(final LineItem item, final String pack_later_quantity) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/" + item.id + "/split_and_skip";
		// Mirrors splitItem, but the quantity given is the part to pack later rather than the part
		// to pack now.
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"pack_later_quantity\":" + jsonString(pack_later_quantity) + "}";
		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			// apply deliveries to current ride
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}

	public static Boolean skipItems(final String[] items_to_skip, final Delivery delivery) {
		final String url = Core.getInstance().httpRoot + "/api/line_items/skip_multiple_items";
		// Arrays.toString writes the ids without quotes, so items "7" and "9" appear as [7, 9]. An
		// empty array gives [].
		final String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"packing_station_id\":" + "\"" + Core.getInstance().current_packing_station.id + "\", \"delivery_id\":" + "\"" + delivery.id + "\", \"line_items_to_skip\":" + Arrays.toString(items_to_skip) + "}";

		final String json = ApiConnection.http(url, body, "put");
		System.out.println(json);
		final Gson gson = new Gson();
		final LineItemResponse response = gson.fromJson(json, LineItemResponse.class);
		if (response.errors == null && response.delivery != null) {
			// if any results
			Core.getInstance().current_delivery = response.delivery;
			// apply deliveries to current ride
			for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = response.delivery;
				}
			}
			return true;
		}
		return false;
	}


	// encode a text value as a quoted JSON string
	private static String jsonString(final String value) {
		// Gson quotes and escapes the value, so a"b becomes "a\"b". String.valueOf turns a null
		// argument into the text null, which is then sent as the quoted string "null".
		return new Gson().toJson(String.valueOf(value));
	}

	// get current time and date for the alibi entry
	private static String getCurrentTimeStamp() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. It uses the local time zone at second precision, as in 2024-01-31 14:05:09.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdfDate.format(new Date());
	}
}
