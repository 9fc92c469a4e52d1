// Stand-in for the Islamic Library book server, which cannot be had here: serves the catalogue in stubs/data over HTTP on loopback.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookServer {
	private static final String[] CAT_FIELDS = { "cat_id", "cat_name", "image" };
	private static final String[] BOOK_FIELDS = { "name", "cat_id", "author", "bookurl", "image", "language" };

	private final HttpServer server;
	private final File dataDir;

	private BookServer(HttpServer server, File dataDir) {
		this.server = server;
		this.dataDir = dataDir;
	}

	public static BookServer start(File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		BookServer bs = new BookServer(server, dataDir.getCanonicalFile());
		server.createContext("/", bs::handle);
		server.start();
		return bs;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(dataDir, path).getCanonicalFile();
		String json = path.equals("/api.php") ? api(ex.getRequestURI().getRawQuery()) : null;
		if (json != null)
			send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/api.php") || path.contains("..") || !f.isFile()
				|| !f.getPath().startsWith(dataDir.getPath() + File.separator))
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf"
					: "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	// {"Quiz":[...]} for ?cat or ?books, built from data/catalogue.json; null for any other query.
	private String api(String query) throws IOException {
		boolean cat = "cat".equals(query);
		if (!cat && !"books".equals(query))
			return null;
		try {
			String text = new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8);
			JSONArray in = new JSONObject(text).getJSONArray(cat ? "categories" : "books");
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				JSONObject item = new JSONObject();
				for (String field : cat ? CAT_FIELDS : BOOK_FIELDS)
					item.put(field, in.getJSONObject(i).getString(field));
				if (!cat)
					item.put("bookurl", base() + item.getString("bookurl"));
				out.put(item);
			}
			return new JSONObject().put("Quiz", out).toString();
		} catch (JSONException e) {
			throw new IOException("bad catalogue.json", e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
