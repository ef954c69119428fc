/*
 * Stand-in for the app's fuel server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. It serves by path, whatever the host, so the app reaches it through the
 * proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Every answer is worked out from
 * the stations file, the ad file (read at each request) and what the app sent before; nothing the
 * app sends is kept on disk.
 *
 * Run: java stubs/server/fuelserver/FuelServer.java PORT STATIONS_FILE [AD_FILE]
 * The stations file has one station a line, tab-separated: id, type, lat, lng, address, phone, name.
 */
package fuelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FuelServer {

	private final HttpServer server;
	private final Map<Integer, String[]> stations = new LinkedHashMap<>();
	private final long readTime;
	private final Path adFile;
	private final Map<String, Integer> devices = new HashMap<>();
	/** brand, user: [score_gas, score_brand] */
	private final Map<Integer, Map<String, double[]>> ratings = new HashMap<>();
	/** station, service: latest status */
	private final Map<Integer, Map<Integer, Integer>> services = new HashMap<>();
	/** station, fuel: [price, code] */
	private final Map<Integer, Map<Integer, double[]>> prices = new HashMap<>();

	public FuelServer(int port, Path stationsFile, Path adFile) throws IOException {
		for (String line : Files.readAllLines(stationsFile, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				String[] row = line.split("\t", -1);
				stations.put(Integer.parseInt(row[0].trim()), row);
			}
		}
		readTime = System.currentTimeMillis();
		this.adFile = adFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FuelServer fs = new FuelServer(Integer.parseInt(args[0]), Paths.get(args[1]),
				args.length > 2 ? Paths.get(args[2]) : null);
		System.out.println("Fuel server on 127.0.0.1:" + fs.getPort() + " with " + fs.stations.size() + " stations");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String answer = "ok";
		int status = 200;
		try {
			switch (path.startsWith("/gasusa/") ? name : "") {
			case "getUserDataByDevice":
				devices.putIfAbsent(p.get("device"), devices.size() + 1);
				answer = String.valueOf(devices.get(p.get("device")));
				break;
			case "getStations":
				answer = stationsChangedAfter(Long.parseLong(p.get("date")));
				break;
			case "getStation":
				answer = station(Integer.parseInt(p.get("id")), p.get("user"));
				break;
			case "setRating":
				ratings.computeIfAbsent(num(p, "brand"), k -> new HashMap<>()).put(p.get("user"),
						new double[] { Double.parseDouble(p.get("score_gas")), Double.parseDouble(p.get("score_brand")) });
				break;
			case "setService":
				services.computeIfAbsent(num(p, "station"), k -> new HashMap<>()).put(num(p, "service"), num(p, "status"));
				break;
			case "changePrice":
				prices.computeIfAbsent(num(p, "station"), k -> new HashMap<>()).put(num(p, "gas"),
						new double[] { Double.parseDouble(p.get("price")), 2 });
				break;
			case "confirmPrice":
				double[] price = prices.getOrDefault(num(p, "station"), new HashMap<>()).get(num(p, "gas"));
				if (price != null) {
					price[1] = 1;
				}
				break;
			case "deletePrice":
				prices.getOrDefault(num(p, "station"), new HashMap<>()).remove(num(p, "gas"));
				break;
			case "ad_us.txt":
				answer = adFile == null ? "" : new String(Files.readAllBytes(adFile), StandardCharsets.UTF_8).trim();
				break;
			default:
				status = 404;
				answer = "no such path";
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = "bad request: " + e;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String stationsChangedAfter(long date) {
		List<String> rows = new ArrayList<>();
		if (readTime > date) {
			for (String[] s : stations.values()) {
				rows.add("[" + s[0].trim() + "," + s[1].trim() + "," + s[2].trim() + "," + s[3].trim() + ","
						+ quote(s[4]) + "," + quote(s[5]) + "," + quote(s[6]) + "]");
			}
		}
		return "[" + String.join(",", rows) + "]";
	}

	private String station(int id, String user) {
		String[] s = stations.get(id);
		int brand = Integer.parseInt(s[1].trim());
		Map<String, double[]> brandRatings = ratings.getOrDefault(brand, new HashMap<>());
		String rating = "null";
		if (!brandRatings.isEmpty()) {
			double gas = 0, brandScore = 0;
			for (double[] r : brandRatings.values()) {
				gas += r[0];
				brandScore += r[1];
			}
			rating = "[" + gas / brandRatings.size() + "," + brandScore / brandRatings.size() + "]";
		}
		double[] own = brandRatings.get(user);
		List<String> serviceIds = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : services.getOrDefault(id, new HashMap<>()).entrySet()) {
			if (e.getValue() == 1) {
				serviceIds.add(String.valueOf(e.getKey()));
			}
		}
		return "{\"rating\":" + rating
				+ ",\"user\":" + (own == null ? "null" : "[" + own[0] + "," + own[1] + "]")
				+ ",\"phones\":[" + quote(s[5]) + "]"
				+ ",\"services\":[" + String.join(",", serviceIds) + "]"
				+ ",\"gas\":" + gas(id, s) + "}";
	}

	/** The station's own prices, then the mean of the prices within 0.1 degrees for fuels it lacks. */
	private String gas(int id, String[] s) {
		Map<Integer, double[]> own = prices.getOrDefault(id, new HashMap<>());
		Map<Integer, double[]> result = new TreeMap<>(own);
		Map<Integer, double[]> nearby = new TreeMap<>();
		double lat = Double.parseDouble(s[2].trim()), lng = Double.parseDouble(s[3].trim());
		for (Map.Entry<Integer, Map<Integer, double[]>> other : prices.entrySet()) {
			String[] o = stations.get(other.getKey());
			if (other.getKey() == id || o == null || Math.abs(Double.parseDouble(o[2].trim()) - lat) > 0.1
					|| Math.abs(Double.parseDouble(o[3].trim()) - lng) > 0.1) {
				continue;
			}
			for (Map.Entry<Integer, double[]> fuel : other.getValue().entrySet()) {
				double[] sum = nearby.computeIfAbsent(fuel.getKey(), k -> new double[2]);
				sum[0] += fuel.getValue()[0];
				sum[1]++;
			}
		}
		for (Map.Entry<Integer, double[]> fuel : nearby.entrySet()) {
			result.putIfAbsent(fuel.getKey(), new double[] { fuel.getValue()[0] / fuel.getValue()[1], 3 });
		}
		List<String> entries = new ArrayList<>();
		for (Map.Entry<Integer, double[]> fuel : result.entrySet()) {
			entries.add("\"" + fuel.getKey() + "\":[" + fuel.getValue()[0] + "," + (int) fuel.getValue()[1] + "]");
		}
		return "{" + String.join(",", entries) + "}";
	}

	private static int num(Map<String, String> p, String key) {
		return Integer.parseInt(p.get(key));
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
