/*
 * Stand-in for the shop's packing API, which can't be had here: a small working server that keeps
 * its state in memory, starting from seed.json beside it, and computes every answer from that
 * state. Started by tests in-process, or by the README's command on a port of this machine.
 */
package shopstub;

import taldelio.model.Adjustment;
import taldelio.model.Box;
import taldelio.model.Delivery;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.model.Order;
import taldelio.model.OrderNote;
import taldelio.model.PackingLine;
import taldelio.model.Ride;
import taldelio.model.User;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopServer {

	/** The state: seed.json's shape. */
	static class Seed {
		String email;
		String password;
		User user;
		PackingLine[] packing_lines;
		Ride[] rides;
		Demand[] catalog;
	}

	final Gson gson = new GsonBuilder().serializeNulls().create();
	final Seed state;
	final HttpServer server;
	/** ride id to the id of the packing line it is attached to */
	final Map<String, String> ride_lines = new HashMap<String, String>();
	/** line item id to the stations that packed it, with the time */
	final Map<String, Map<String, String>> packed_at_stations = new HashMap<String, Map<String, String>>();
	final Map<String, Box> boxes = new HashMap<String, Box>();
	int next_id = 90000;

	public static void main(String[] args) throws IOException {
		ShopServer shop = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
		System.out.println("Shop stand-in at http://localhost:" + shop.port());
	}

	public ShopServer(int port) throws IOException {
		state = gson.fromJson(new InputStreamReader(ShopServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8), Seed.class);
		for (Ride ride : state.rides) {
			for (Delivery delivery : ride.deliveries) {
				delivery.boxes = new Box[0];
				delivery.customer.notices = delivery.customer.notices == null ? new taldelio.model.Notice[0] : delivery.customer.notices;
				for (LineItem item : delivery.order.line_items) {
					// The starting state: every item is in packing and nothing is packed yet.
					item.is_packing = true;
					item.packed_at = null;
					item.total = item.current_total = item.ordered_total();
					item.notices = item.notices == null ? new taldelio.model.Notice[0] : item.notices;
					item.preferences = item.preferences == null ? new taldelio.model.Notice[0] : item.preferences;
					item.order_notes = new OrderNote[0];
					item.adjustments = new Adjustment[0];
					item.is_balancing = Boolean.TRUE.equals(item.is_balancing);
					item.has_enter_price_option = Boolean.TRUE.equals(item.has_enter_price_option);
					item.has_enter_quantity_option = Boolean.TRUE.equals(item.has_enter_quantity_option);
				}
				sumTotals(delivery.order);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw_query = exchange.getRequestURI().getRawQuery();
		if (raw_query != null) {
			for (String pair : raw_query.split("&")) {
				String[] key_value = pair.split("=", 2);
				query.put(URLDecoder.decode(key_value[0], StandardCharsets.UTF_8), key_value.length > 1 ? URLDecoder.decode(key_value[1], StandardCharsets.UTF_8) : "");
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject params = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		for (Map.Entry<String, String> entry : query.entrySet()) {
			params.addProperty(entry.getKey(), entry.getValue());
		}
		Map<String, Object> answer;
		try {
			answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), params);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = error("error_not_found");
		}
		byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	Map<String, Object> answer(String method, String[] path, JsonObject params) {
		// path: "", "api", resource, ...
		String resource = path[2];
		if (resource.equals("users")) {
			if (state.email.equalsIgnoreCase(text(params, "email")) && state.password.equals(text(params, "password"))) {
				return result("user", state.user);
			}
			return error("error_login");
		}
		if (!state.user.spree_api_key.equals(text(params, "token"))) {
			return error("error_token");
		}
		String station = text(params, "packing_station_id");
		boolean show_packed = "1".equals(text(params, "show_packed"));
		if (resource.equals("packing_lines") && path.length == 3) {
			List<PackingLine> lines = new ArrayList<PackingLine>();
			for (PackingLine line : state.packing_lines) {
				lines.add(lineWithRides(line, show_packed));
			}
			return result("packing_lines", lines);
		}
		if (resource.equals("packing_lines")) {
			PackingLine line = find(state.packing_lines, path[3]);
			if (path[4].equals("attach_rides") || path[4].equals("detach_rides")) {
				for (JsonElement ride_id : params.getAsJsonArray("ride_ids")) {
					Ride ride = find(state.rides, ride_id.getAsString());
					if (path[4].equals("attach_rides")) {
						ride_lines.put(ride.id, line.id);
						ride.state = ride.state.equals("waiting_for_packing") ? "packing" : ride.state;
					} else {
						ride_lines.remove(ride.id);
						ride.state = ride.state.equals("packing") ? "waiting_for_packing" : ride.state;
					}
				}
				return result("packing_line", lineWithRides(line, true));
			}
			// packing_stations/{sid}/demand, replacement or search_replacement
			if (path[6].equals("demand")) {
				return result("demands", demand(line, path[5], text(params, "ride_id")));
			}
			List<Demand> products = new ArrayList<Demand>();
			String sku = text(params, "q[master_sku_eq]");
			String name = text(params, "q[name_cont]");
			for (Demand product : state.catalog) {
				if ((sku == null || sku.isBlank() || product.sku.equals(sku)) && (name == null || product.name.toLowerCase().contains(name.toLowerCase()))) {
					products.add(product);
				}
			}
			return result("demands", products);
		}
		if (resource.equals("rides") && path.length == 3) {
			List<Ride> rides = new ArrayList<Ride>();
			for (Ride ride : state.rides) {
				if (ride.state.equals(text(params, "state")) || (show_packed && ride.state.equals("packed"))) {
					rides.add(ride);
				}
			}
			return result("rides", rides);
		}
		if (resource.equals("rides")) {
			return result("ride", rideFor(find(state.rides, path[3]), station));
		}
		if (resource.equals("boxes")) {
			return box(path[3], path.length > 4, params, station);
		}
		if (path[3].equals("skip_multiple_items")) {
			Delivery delivery = deliveryOf(text(params, "delivery_id"));
			for (JsonElement item_id : params.getAsJsonArray("line_items_to_skip")) {
				findItem(delivery, item_id.getAsString()).last_packing_station_id = station;
			}
			return result("delivery", deliveryFor(delivery, station));
		}
		return lineItem(path[3], path.length > 4 ? path[4] : "update", params, station);
	}

	Map<String, Object> box(String barcode, boolean release, JsonObject params, String station) {
		Box box = boxes.computeIfAbsent(barcode, ean -> {
			Box made = new Box();
			made.id = Integer.toString(next_id++);
			made.ean = ean;
			made.name = "Box " + ean;
			return made;
		});
		Delivery holder = boxHolder(barcode);
		String delivery_id = text(params, "delivery_id");
		Delivery delivery;
		if (release) {
			delivery = deliveryOf(delivery_id);
			List<Box> kept = new ArrayList<Box>(Arrays.asList(delivery.boxes));
			kept.removeIf(kept_box -> kept_box.ean.equals(barcode));
			delivery.boxes = kept.toArray(new Box[0]);
			// the answer names the box that the delivery keeps, its last one
			box = delivery.boxes[delivery.boxes.length - 1];
		} else if (!"0".equals(delivery_id)) {
			delivery = deliveryOf(delivery_id);
			if (holder != null && holder != delivery) {
				return error("error_box_in_use");
			}
			if (holder == null) {
				delivery.boxes = Arrays.copyOf(delivery.boxes, delivery.boxes.length + 1);
				delivery.boxes[delivery.boxes.length - 1] = box;
			}
		} else {
			// A later station: the ride's delivery that holds the box.
			Ride ride = find(state.rides, text(params, "ride_id"));
			if (holder == null || !Arrays.asList(ride.deliveries).contains(holder)) {
				return error("error_box_unknown");
			}
			delivery = holder;
		}
		Map<String, Object> answer = result("delivery", deliveryFor(delivery, station));
		answer.put("box", box);
		return answer;
	}

	Map<String, Object> lineItem(String item_id, String action, JsonObject params, String station) {
		Delivery delivery = null;
		LineItem item = null;
		for (Ride ride : state.rides) {
			for (Delivery each : ride.deliveries) {
				if (findItem(each, item_id) != null) {
					delivery = each;
					item = findItem(each, item_id);
				}
			}
		}
		List<LineItem> items = new ArrayList<LineItem>(Arrays.asList(delivery.order.line_items));
		switch (action) {
			case "create_adjustment":
				Adjustment adjustment = new Adjustment();
				adjustment.id = Integer.toString(next_id++);
				adjustment.label = text(params, "adjustment_label");
				item.adjustments = Arrays.copyOf(item.adjustments, item.adjustments.length + 1);
				item.adjustments[item.adjustments.length - 1] = adjustment;
				break;
			case "remove_adjustment":
				List<Adjustment> adjustments = new ArrayList<Adjustment>(Arrays.asList(item.adjustments));
				adjustments.removeIf(each -> each.id.equals(text(params, "adjustment_id")));
				item.adjustments = adjustments.toArray(new Adjustment[0]);
				break;
			case "create_order_note":
				if (text(params, "order_note_text").isBlank()) {
					return error("error_order_note_blank");
				}
				OrderNote order_note = new OrderNote();
				order_note.id = Integer.toString(next_id++);
				order_note.text = text(params, "order_note_text");
				item.order_notes = Arrays.copyOf(item.order_notes, item.order_notes.length + 1);
				item.order_notes[item.order_notes.length - 1] = order_note;
				break;
			case "remove_order_note":
				List<OrderNote> order_notes = new ArrayList<OrderNote>(Arrays.asList(item.order_notes));
				order_notes.removeIf(each -> each.id.equals(text(params, "order_note_id")));
				item.order_notes = order_notes.toArray(new OrderNote[0]);
				break;
			case "split":
			case "split_and_skip":
				// The quantity is in the item's unit; the offer count follows in proportion.
				boolean pack_now = action.equals("split");
				float quantity = Float.parseFloat(text(params, pack_now ? "pack_now_quantity" : "pack_later_quantity").replace(",", "."));
				LineItem rest = gson.fromJson(gson.toJson(item), LineItem.class);
				rest.id = Integer.toString(next_id++);
				float kept_share = (pack_now ? quantity : item.ordered_full_quantity - quantity) / item.ordered_full_quantity;
				share(rest, 1 - kept_share);
				share(item, kept_share);
				if (!pack_now) {
					rest.last_packing_station_id = station;
				}
				items.add(items.indexOf(item) + 1, rest);
				delivery.order.line_items = items.toArray(new LineItem[0]);
				break;
			default:
				update(item, params, station);
		}
		sumTotals(delivery.order);
		return result("delivery", deliveryFor(delivery, station));
	}

	void update(LineItem item, JsonObject params, String station) {
		item.discount = params.get("discount").getAsInt();
		if (params.get("skip_item").getAsBoolean()) {
			item.last_packing_station_id = station;
			return;
		}
		if (params.get("remove_from_packing").getAsBoolean()) {
			item.is_packing = false;
			return;
		}
		String sku = text(params, "sku");
		if (!item.sku.equals(sku)) {
			Demand product = null;
			for (Demand each : state.catalog) {
				product = each.sku.equals(sku) ? each : product;
			}
			Demand replaced = new Demand();
			replaced.name = item.name;
			replaced.sku = item.sku;
			replaced.unit = item.unit;
			replaced.quantity = item.ordered_full_quantity;
			replaced.offer_price = item.ordered_price;
			replaced.is_balancing = item.is_balancing;
			item.replaced_component = replaced;
			float ordered_total = item.ordered_total();
			item.name = product.name;
			item.sku = product.sku;
			item.unit = product.unit;
			item.is_balancing = product.is_balancing;
			// the catalog's weighed products are offered in kg
			item.offer_calculation_quantity_in_kilo = product.offer_value;
			item.offer_price = item.ordered_price = product.offer_price;
			item.ordered_quantity = ordered_total / product.offer_price;
			item.ordered_full_quantity = item.ordered_quantity * product.offer_value;
			if (!product.unit.equalsIgnoreCase("g") && !product.unit.equalsIgnoreCase("kg")) {
				item.ordered_quantity = Math.round(item.ordered_quantity);
				item.ordered_full_quantity = Math.round(item.ordered_full_quantity);
			}
		}
		float kilos = params.get("weight_in_gramms").getAsFloat() / 1000;
		if (item.is_balancing && !params.get("is_manual").getAsBoolean()) {
			item.full_quantity = kilos;
			item.quantity = kilos / item.offer_calculation_quantity_in_kilo;
		} else if (params.get("is_manual").getAsBoolean()) {
			// the entered quantity, in the item's unit
			item.full_quantity = kilos;
			item.quantity = item.ordered_full_quantity == 0 ? kilos : kilos * item.ordered_quantity / item.ordered_full_quantity;
		} else {
			item.full_quantity = kilos == 0 ? 0 : item.ordered_full_quantity;
			item.quantity = kilos == 0 ? 0 : item.ordered_quantity;
		}
		item.total = item.current_total = item.quantity * item.ordered_price * (100 - item.discount) / 100;
		item.packed_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		item.last_packing_station_id = station;
		packed_at_stations.computeIfAbsent(item.id, id -> new HashMap<String, String>()).put(station, item.packed_at);
		for (Ride ride : state.rides) {
			if (ride.state.equals("packing") && isPacked(ride)) {
				ride.state = "packed";
			}
		}
	}

	/** A ride is packed when each item in packing was packed at the last station it lists. */
	boolean isPacked(Ride ride) {
		for (Delivery delivery : ride.deliveries) {
			for (LineItem item : delivery.order.line_items) {
				String last_station = item.packing_station_ids[item.packing_station_ids.length - 1];
				if (item.is_packing && item.ordered_quantity > 0 && !packed_at_stations.getOrDefault(item.id, Map.of()).containsKey(last_station)) {
					return false;
				}
			}
		}
		return true;
	}

	static void share(LineItem item, float share) {
		item.ordered_quantity *= share;
		item.ordered_full_quantity *= share;
		item.total = item.current_total = item.ordered_total();
	}

	static void sumTotals(Order order) {
		order.item_total = 0;
		order.item_ordered_total = 0;
		for (LineItem item : order.line_items) {
			order.item_total += item.is_packing ? item.total : 0;
			order.item_ordered_total += item.ordered_total();
		}
		order.total = order.current_item_total = order.item_total;
		order.ordered_total = order.item_ordered_total;
	}

	/** Per sku, the ordered quantity of the items that list the station and were not packed there. */
	List<Demand> demand(PackingLine line, String station, String ride_id) {
		Map<String, Demand> demands = new LinkedHashMap<String, Demand>();
		for (Ride ride : state.rides) {
			if ((ride_id == null && line.id.equals(ride_lines.get(ride.id))) || ride.id.equals(ride_id)) {
				for (Delivery delivery : ride.deliveries) {
					for (LineItem item : delivery.order.line_items) {
						if (Arrays.asList(item.packing_station_ids).contains(station) && item.is_packing && !packed_at_stations.getOrDefault(item.id, Map.of()).containsKey(station)) {
							Demand demand = demands.computeIfAbsent(item.sku, sku -> new Demand());
							demand.name = item.name;
							demand.sku = item.sku;
							demand.unit = item.unit;
							demand.quantity += item.ordered_full_quantity;
						}
					}
				}
			}
		}
		return new ArrayList<Demand>(demands.values());
	}

	PackingLine lineWithRides(PackingLine line, boolean show_packed) {
		PackingLine copy = gson.fromJson(gson.toJson(line), PackingLine.class);
		List<Ride> rides = new ArrayList<Ride>();
		for (Ride ride : state.rides) {
			if (line.id.equals(ride_lines.get(ride.id)) && (show_packed || !ride.state.equals("packed"))) {
				rides.add(ride);
			}
		}
		copy.rides = rides.toArray(new Ride[0]);
		return copy;
	}

	/** A control station sees as unpacked the items not yet packed at that station. */
	boolean isControl(String station) {
		for (PackingLine line : state.packing_lines) {
			for (taldelio.model.PackingStation packing_station : line.packing_stations) {
				if (packing_station.id.equals(station) && packing_station.is_control) {
					return true;
				}
			}
		}
		return false;
	}

	Delivery deliveryFor(Delivery delivery, String station) {
		Delivery copy = gson.fromJson(gson.toJson(delivery), Delivery.class);
		if (isControl(station)) {
			for (LineItem item : copy.order.line_items) {
				item.packed_at = packed_at_stations.getOrDefault(item.id, Map.of()).get(station);
			}
		}
		return copy;
	}

	Ride rideFor(Ride ride, String station) {
		Ride copy = gson.fromJson(gson.toJson(ride), Ride.class);
		for (int i = 0; i < copy.deliveries.length; i++) {
			copy.deliveries[i] = deliveryFor(ride.deliveries[i], station);
		}
		return copy;
	}

	Delivery deliveryOf(String delivery_id) {
		for (Ride ride : state.rides) {
			for (Delivery delivery : ride.deliveries) {
				if (delivery.id.equals(delivery_id)) {
					return delivery;
				}
			}
		}
		return null;
	}

	Delivery boxHolder(String barcode) {
		for (Ride ride : state.rides) {
			for (Delivery delivery : ride.deliveries) {
				for (Box box : delivery.boxes) {
					if (box.ean.equals(barcode)) {
						return delivery;
					}
				}
			}
		}
		return null;
	}

	static LineItem findItem(Delivery delivery, String item_id) {
		for (LineItem item : delivery.order.line_items) {
			if (item.id.equals(item_id)) {
				return item;
			}
		}
		return null;
	}

	static <T extends taldelio.model.ApiModel> T find(T[] models, String id) {
		for (T model : models) {
			if (model.id.equals(id)) {
				return model;
			}
		}
		return null;
	}

	static String text(JsonObject params, String key) {
		return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : null;
	}

	static Map<String, Object> result(String key, Object value) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("errors", null);
		answer.put(key, value);
		return answer;
	}

	static Map<String, Object> error(String word) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("errors", word);
		return answer;
	}
}
