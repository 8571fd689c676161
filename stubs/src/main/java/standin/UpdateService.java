// Stand-in for the update service, which can't be reached here: an HTTP server on a loopback port
// that answers a request with the version registered for the resource id in its query.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class UpdateService {

	/** Usage: UpdateService PORT ID=VERSION... */
	public static void main(String[] args) throws IOException {
		Map<String, String> versions = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			versions.put(pair[0], pair[1]);
		}
		HttpServer http = start(Integer.parseInt(args[0]), versions);
		System.out.println("Update service on http://127.0.0.1:" + http.getAddress().getPort() + "/");
	}

	/** Starts the service on the port (0: a free one); the map can change while it runs. */
	public static HttpServer start(int port, Map<String, String> versions) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			String version = null;
			String query = exchange.getRequestURI().getQuery();
			for (String param : (query == null ? "" : query).split("&")) {
				if (param.startsWith("resource=")) {
					version = versions.get(param.substring("resource=".length()));
				}
			}
			byte[] body = (version == null ? "Unknown resource" : version).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		return http;
	}
}
