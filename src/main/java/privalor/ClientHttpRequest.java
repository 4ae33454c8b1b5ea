package privalor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Random;

/**
 * Sends a form as a multipart/form-data POST request over the given connection. The parts are
 * written in the order of the setParameter calls, and post() returns the answer of the server.
 */
public class ClientHttpRequest {

	private URLConnection connection;
	private OutputStream out = null;
	private String boundary;

	/**
	 * Prepares the connection for a multipart/form-data POST request.
	 * @param connection The connection, not yet connected.
	 * @throws IOException If the connection cannot be prepared.
	 */
	public ClientHttpRequest(URLConnection connection) throws IOException {
		this.connection = connection;
		// Masking with Long.MAX_VALUE keeps the number non-negative, so the hex has no minus sign.
		// A random boundary makes it unlikely to occur inside a part's contents.
		boundary = "----PrivaLor" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
		// These properties and the Content-Type header must be set before the output stream is
		// opened. Once the connection is made, they can no longer be changed.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Opens the body of the request on first use.
	 */
	private OutputStream getOutput() throws IOException {
		// The body is opened on the first write, so the constructor leaves the connection
		// unconnected.
		if (out == null)
			out = connection.getOutputStream();
		return out;
	}

	/**
	 * Writes text in ISO-8859-1 (the headers of the parts are plain ASCII).
	 */
	private void write(String text) throws IOException {
		// Characters outside ISO-8859-1 are replaced by '?'. This applies to field names and file
		// names written through here.
		getOutput().write(text.getBytes("ISO-8859-1"));
	}

	/**
	 * Adds a field; a null value is sent empty.
	 * @param name The name of the field.
	 * @param value The value, written in UTF-8.
	 * @throws IOException If writing fails.
	 */
	public void setParameter(String name, String value) throws IOException {
		if (value == null)
			value = "";
		write("--" + boundary + "\r\n");
		write("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		// Only the value is UTF-8. The part has no charset header, so the server must assume
		// UTF-8.
		getOutput().write(value.getBytes("UTF-8"));
		write("\r\n");
	}

	/**
	 * Adds a field whose value is the text of the object (a number, for example); null is sent
	 * empty.
	 * @param name The name of the field.
	 * @param value The value.
	 * @throws IOException If writing fails.
	 */
	public void setParameter(String name, Object value) throws IOException {
		setParameter(name, value == null ? "" : value.toString());
	}

	/**
	 * Adds a file: the whole stream is sent as it is.
	 * @param name The name of the field.
	 * @param filename The name of the file.
	 * @param data The contents of the file.
	 * @throws IOException If reading or writing fails.
	 */
	public void setParameter(String name, String filename, InputStream data) throws IOException {
		// The type is guessed from the file name's extension. When the extension is unknown, the
		// result is null.
		String type = URLConnection.guessContentTypeFromName(filename);
		if (type == null)
			type = "application/octet-stream";
		write("--" + boundary + "\r\n");
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n");
		write("Content-Type: " + type + "\r\n\r\n");
		byte[] buffer = new byte[4096];
		int count;
		// This reads until end of stream. The stream is not closed here, so the caller still owns
		// it.
		while ((count = data.read(buffer)) != -1)
			getOutput().write(buffer, 0, count);
		write("\r\n");
	}

	/**
	 * Ends the form, sends the request and returns the answer of the server.
	 * @return The body of the answer.
	 * @throws IOException If the request fails or the server answers with an error status.
	 */
	public InputStream post() throws IOException {
		// The final boundary ends with "--". If no parameter was set, the body holds only this
		// line.
		write("--" + boundary + "--\r\n");
		getOutput().flush();
		// The body must be closed before getInputStream(), which sends the request and reads the
		// answer.
		getOutput().close();
		return connection.getInputStream();
	}
}
