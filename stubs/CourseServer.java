package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not part of the program: a small local replacement for the course server and the
 * feedback form server that privalor talks to, which cannot be had here.
 * <p>
 * It listens on 127.0.0.1 and answers:
 * <ul>
 * <li>exercise submissions (multipart/form-data POST to any path): the POST type gets one line,
 * {@code OK} or {@code ERROR|reason}; the TRAKLA type (recognised by its {@code formids} field)
 * gets an XML answer with {@code param name="status"}, {@code message} and {@code feedback};</li>
 * <li>the feedback forms {@code /cgi-bin/FormMail.pl} and {@code /cgi-bin/kurssipalaute.pl}
 * (form-urlencoded; the program reaches their fixed addresses through the JVM's own proxy
 * settings pointing here), answered with a page that holds the marker the program looks for,
 * or an error page when the required text is empty;</li>
 * <li>GET of a file from the optional exercise folder, so that an exercise file can be loaded
 * over HTTP.</li>
 * </ul>
 * Every posted form is recorded to the log file. Usage:
 * {@code java -cp target/test-classes stubs.CourseServer <port> <log file> [exercise folder]}
 */
public class CourseServer {

	private final HttpServer server;
	private final File log;
	private final File folder;

	/**
	 * Starts the server.
	 * @param port Port on 127.0.0.1 (0 picks a free one).
	 * @param log File that every received form is appended to.
	 * @param folder Folder whose files are served to GET requests, or null.
	 */
	public CourseServer(int port, File log, File folder) throws IOException {
		this.log = log;
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** @return The port the server listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod())) {
				File file = folder == null ? null : new File(folder, new File(path).getName());
				if (file == null || !file.isFile()) {
					answer(exchange, 404, "text/plain", "Not found\n");
				} else {
					answer(exchange, 200, "text/xml", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				}
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = type != null && type.startsWith("multipart/form-data")
					? readMultipart(body, type.substring(type.indexOf("boundary=") + 9))
					: readUrlEncoded(new String(body, StandardCharsets.ISO_8859_1));
			record(path, form);
			if (path.endsWith("FormMail.pl") || path.endsWith("kurssipalaute.pl")) {
				answerFeedbackForm(exchange, path, form);
			} else if (form.containsKey("formids")) {
				answerTrakla(exchange, form);
			} else {
				String missing = missing(form, "user_id", "exercise_id", "points");
				answer(exchange, 200, "text/plain", missing == null ? "OK\n" : "ERROR|Missing field: " + missing + "\n");
			}
		} catch (RuntimeException e) {
			answer(exchange, 500, "text/plain", e + "\n");
		}
	}

	private void answerTrakla(HttpExchange exchange, Map<String, String> form) throws IOException {
		String missing = missing(form, "user_id", "exercise_id", "points");
		String status = missing == null ? "OK" : "ERROR";
		String message = missing == null
				? "Saved " + form.get("points") + "/" + form.get("maximum_points")
				: "Missing field: " + missing;
		answer(exchange, 200, "text/xml", "<response><param name=\"status\" value=\"" + status + "\"/><message>"
				+ message + "</message><feedback>Exercise " + form.get("exercise_id") + " received</feedback></response>\n");
	}

	private void answerFeedbackForm(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String required = path.endsWith("FormMail.pl") ? "AX_1" : "A_1";
		String text = form.get(required);
		if (text == null || text.trim().isEmpty()) {
			answer(exchange, 200, "text/html", "<html><body>Error: the field " + required + " is empty.</body></html>\n");
		} else if (path.endsWith("FormMail.pl")) {
			answer(exchange, 200, "text/html", "<html><body>Filling in the form succeeded.</body></html>\n");
		} else {
			answer(exchange, 200, "text/html", "<html><body>Kiitos palautteesta.</body></html>\n");
		}
	}

	private static String missing(Map<String, String> form, String... names) {
		for (String name : names) {
			if (form.get(name) == null || form.get(name).trim().isEmpty()) {
				return name;
			}
		}
		return null;
	}

	private synchronized void record(String path, Map<String, String> form) throws IOException {
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8))) {
			out.println("=== " + new Date() + " POST " + path);
			for (Map.Entry<String, String> field : form.entrySet()) {
				out.println(field.getKey() + ": " + field.getValue());
			}
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> readUrlEncoded(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return form;
	}

	/** Reads the parts of a multipart/form-data body: each part's name and its text. */
	private static Map<String, String> readMultipart(byte[] body, String boundary) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary.replace("\"", ""))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/**
	 * Starts the stand-in from the command line.
	 * @param args Port, log file and optionally the folder of exercise files to serve.
	 */
	public static void main(String[] args) throws IOException {
		CourseServer server = new CourseServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("Course and feedback server stand-in listening on 127.0.0.1:" + server.getPort());
	}
}
