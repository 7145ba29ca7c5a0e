// Stand-in for the app's web service: a small HTTP server on 127.0.0.1 answering DrtServiceProxy's calls
// from the records, tune data and ad units in stubs/service-data.json, and keeping the purchases it is told of.
package com.melmelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrtServiceStandIn {

	public int dataVersion;
	private final JSONArray records;
	private final JSONArray adUnits;
	private final Map<String, String> purchases = new HashMap<>(); // orderId -> record key
	private final HttpServer server;

	public DrtServiceStandIn(int port) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service-data.json")), StandardCharsets.UTF_8));
		dataVersion = data.getInt("data_version");
		records = data.getJSONArray("records");
		adUnits = data.getJSONArray("ad_units");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring(1), params);
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e.getMessage());
		}
		if (answer == null) {
			status = 404;
			answer = "no such call";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, Map<String, String> params) throws JSONException {
		switch (method) {
			case "VersionDataGet":
				return new JSONObject().put("data_version", dataVersion).toString();
			case "RecordListGet":
				return list(null);
			case "RecordListHiddenGet":
				return list(Arrays.asList(params.get("keys").split(",")));
			case "RecordDataGet": // a record's data by its key, for free records only
				JSONObject record = find(params.get("record_key"));
				return record != null && record.getInt("record_payment_type") == 0 ? record.getJSONObject("data").toString() : "";
			case "PurchaseAdd":
				JSONObject order = new JSONObject(params.get("order_json"));
				purchases.put(order.getString("orderId"), order.getString("developerPayload"));
				return "{}";
			case "PurchaseDataGet": // a bought record's data by the purchase's orderId
				JSONObject bought = find(purchases.get(params.get("purchase_id")));
				return bought == null ? "" : bought.getJSONObject("data").toString();
			case "RecordGetAdUnits":
				return adUnits.toString();
			default:
				return null;
		}
	}

	// the records that are not hidden, or those of the given keys, without their data
	private String list(List<String> keys) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = new JSONObject(records.getJSONObject(i).toString());
			if (keys == null ? !record.getBoolean("hidden") : keys.contains(record.getString("record_key"))) {
				record.remove("data");
				record.remove("hidden");
				list.put(record);
			}
		}
		return list.toString();
	}

	private JSONObject find(String recordKey) throws JSONException {
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).getString("record_key").equals(recordKey)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}
}
