// Stand-in for the ad server (an ad service is not rebuilt): answers /sv1/apimps.php on 127.0.0.1 for tests.
package jp.syrodex.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AdServer {
	private final HttpServer server;
	private final Map<String, JSONObject> ads = new ConcurrentHashMap<String, JSONObject>();
	public final List<Map<String, String>> queries = new CopyOnWriteArrayList<Map<String, String>>();

	public AdServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sv1/apimps.php", exchange -> {
			Map<String, String> query = new ConcurrentHashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			queries.add(query);
			JSONObject ad = ads.get(query.get("sak") + "/" + query.get("asid"));
			byte[] body = (ad == null ? "{}" : ad.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void put(String sak, String asid, String creative, String landing, int rotationInterval, int width) throws Exception {
		ads.put(sak + "/" + asid, new JSONObject().put("creative_url", creative).put("landing_url", landing)
				.put("rotation_interval", rotationInterval).put("width", width));
	}

	public void stop() {
		server.stop(0);
	}
}
