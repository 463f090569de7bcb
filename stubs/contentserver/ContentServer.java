// Stand-in for the app's content server, which is not here: a small HTTP server from the JDK that
// computes its answers from the files of one folder. The app reaches it through Java's proxy settings
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>). Start: java stubs/contentserver/ContentServer.java <folder> <port>
//   getAppVersion.php?appId=<id>  the version kept for that id in <folder>/appversions.properties
//   updaterequest.php?regionid=N  the Unix time in seconds of <folder>/updatearchive_N.zip
//   any other path                that file from the folder, 404 when it is missing
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ContentServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(folder, exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("content server on 127.0.0.1:" + server.getAddress().getPort() + ", folder " + args[0]);
	}

	static void answer(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}

		String type = "application/octet-stream";
		byte[] body = null;
		if (path.endsWith("/appsync/getAppVersion.php")) {
			Properties versions = new Properties();
			File versionsFile = new File(folder, "appversions.properties");
			if (versionsFile.isFile()) {
				try (Reader reader = new FileReader(versionsFile, StandardCharsets.UTF_8)) {
					versions.load(reader);
				}
			}
			String version = versions.getProperty(String.valueOf(query.get("appId")));
			body = version == null ? null : version.getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		} else if (path.endsWith("/appsync/updaterequest.php")) {
			File archive = new File(folder, "updatearchive_" + query.get("regionid") + ".zip");
			body = archive.isFile() ? String.valueOf(archive.lastModified() / 1000L).getBytes(StandardCharsets.UTF_8) : null;
			type = "text/html; charset=UTF-8";
		} else {
			File file = new File(folder, path);
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
