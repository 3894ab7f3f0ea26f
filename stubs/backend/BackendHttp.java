/*
 * Stand-in for the app's backend web service: the HTTP plumbing of BackendServer. It reads a
 * request (path segments, query, form-urlencoded or multipart body) into one Request, writes
 * responses, draws the plain placeholder PNG images and gives tests a tiny HTTP client.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

class BackendHttp {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

	/** A failure that becomes an HTTP error status (400 bad request, 404 unknown object). */
	static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** An uploaded file part of a multipart request. */
	static class FilePart {
		String fileName;
		byte[] data;
	}

	/** One request: decoded path segments below the prefix, and all its fields. */
	static class Request {
		String[] segments;
		/** Query and body fields; a bare form name without "=" has a null value. */
		Map<String, String> params = new HashMap<String, String>();
		Map<String, FilePart> files = new HashMap<String, FilePart>();

		String segment(int index) {
			return index < segments.length ? segments[index] : null;
		}

		/** The first non-null value among the given field names. */
		String param(String... names) {
			for (String name : names) {
				if (params.get(name) != null) {
					return params.get(name);
				}
			}
			return null;
		}

		String requiredParam(String... names) {
			String value = param(names);
			if (value == null || value.length() == 0) {
				throw new Failure(400, "missing field " + names[0]);
			}
			return value;
		}
	}

	/** A response to write: status, content type and body (null = no body). */
	static class Response {
		int status = 200;
		String contentType;
		byte[] body;

		static Response of(int status, String contentType, byte[] body) {
			Response response = new Response();
			response.status = status;
			response.contentType = contentType;
			response.body = body;
			return response;
		}

		static Response text(String text) {
			return of(200, "text/plain;charset=UTF-8", text.getBytes(UTF_8));
		}

		static Response json(String json) {
			return of(200, "application/json;charset=UTF-8", json.getBytes(UTF_8));
		}

		/** 200 with an empty body: the app's RestTemplate reads it as null. */
		static Response empty() {
			return of(200, null, null);
		}

		void send(HttpExchange exchange) throws IOException {
			if (contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			if (body == null || body.length == 0) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		}
	}

	/** Reads the request below the given path prefix. */
	static Request readRequest(HttpExchange exchange, String pathBelowPrefix) throws IOException {
		Request request = new Request();
		String[] rawSegments = pathBelowPrefix.split("/", -1);
		request.segments = new String[rawSegments.length];
		for (int i = 0; i < rawSegments.length; i++) {
			// In a path "+" is a plus sign, not a space.
			request.segments[i] = decode(rawSegments[i].replace("+", "%2B"));
		}
		readForm(exchange.getRequestURI().getRawQuery(), request.params);

		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			readMultipart(body, contentType, request);
		} else if (body.length > 0) {
			// Form bodies come without a charset in the header; the app encodes them as UTF-8.
			readForm(new String(body, UTF_8), request.params);
		}
		return request;
	}

	static void readForm(String form, Map<String, String> params) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			if (equals < 0) {
				params.put(decode(pair), null);
			} else {
				params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new Failure(400, "bad escape in " + text);
		}
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits a multipart/form-data body: text parts go to params (decoded with the charset their
	 * Content-Type names, else UTF-8), parts with a file name go to files.
	 */
	static void readMultipart(byte[] body, String contentType, Request request) {
		Matcher boundaryMatcher = BOUNDARY.matcher(contentType);
		if (!boundaryMatcher.find()) {
			throw new Failure(400, "multipart without boundary");
		}
		byte[] delimiter = ("--" + boundaryMatcher.group(1).trim()).getBytes(UTF_8);
		byte[] headerEnd = "\r\n\r\n".getBytes(UTF_8);
		int position = indexOf(body, delimiter, 0);
		while (position >= 0) {
			int partStart = position + delimiter.length;
			if (partStart + 2 > body.length || (body[partStart] == '-' && body[partStart + 1] == '-')) {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, headerEnd, partStart);
			if (headersEnd < 0) {
				break;
			}
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(body, partStart, headersEnd - partStart, UTF_8);
			// The content ends with the CRLF that precedes the next delimiter.
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			addPart(headers, content, request);
			position = next;
		}
	}

	private static void addPart(String headers, byte[] content, Request request) {
		String disposition = null;
		String partType = null;
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				disposition = line.substring(line.indexOf(':') + 1);
			} else if (lower.startsWith("content-type:")) {
				partType = line.substring(line.indexOf(':') + 1);
			}
		}
		if (disposition == null) {
			return;
		}
		Matcher nameMatcher = PART_NAME.matcher(disposition);
		if (!nameMatcher.find()) {
			return;
		}
		String name = nameMatcher.group(1);
		Matcher fileNameMatcher = PART_FILE_NAME.matcher(disposition);
		if (fileNameMatcher.find()) {
			FilePart file = new FilePart();
			file.fileName = fileNameMatcher.group(1);
			file.data = content;
			request.files.put(name, file);
		} else {
			Charset charset = UTF_8;
			Matcher charsetMatcher = partType == null ? null : CHARSET.matcher(partType);
			if (charsetMatcher != null && charsetMatcher.find() && Charset.isSupported(charsetMatcher.group(1))) {
				charset = Charset.forName(charsetMatcher.group(1));
			}
			request.params.put(name, new String(content, charset));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * A PNG of one solid colour (rgb as 0xRRGGBB), stored without compression: the app takes a
	 * static map of under 2000 bytes for an error reply, and a compressed plain image is smaller.
	 */
	static byte[] solidPng(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(1.0f);
			ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
			writer.setOutput(imageOut);
			writer.write(null, new IIOImage(image, null, null), param);
			imageOut.close();
			writer.dispose();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String contentTypeOfFile(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".3gp")) {
			return "audio/3gpp";
		}
		return "application/octet-stream";
	}

	/**
	 * Client for tests that play another user: sends a request and returns the body as UTF-8 text
	 * ("" for an empty body). A status other than 2xx throws an IOException.
	 */
	static String call(String url, String method, String formBody) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		if (formBody != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(formBody.getBytes(UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " from " + method + " " + url);
		}
		byte[] body = readAll(connection.getInputStream());
		connection.disconnect();
		return new String(body, UTF_8);
	}
}
