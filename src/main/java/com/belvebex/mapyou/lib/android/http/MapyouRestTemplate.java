/*
 * Builds a Spring RestTemplate preset for the Mapyou server: the constructor installs an
 * HttpURLConnection-based request factory with both timeouts and replaces the default converters
 * with three of its own. createStringConverter is used twice, once for plain bodies and once for
 * the string parts of multipart forms. createGson plugs UtcDateAdapter into the JSON converter, so
 * every Date field goes through it. getHttpEntity helps post form maps with an explicit content
 * type. Callers such as PollTheOtherSideLocationThread build a new template for each request.
 */
package com.belvebex.mapyou.lib.android.http;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * RestTemplate used for every call to the Mapyou server.
 * 
 * The given timeout is the read timeout (SHORT_/LONG_TIME_OUT_FOR_SERVER_READ_DATA); connecting
 * may take up to TIME_OUT_FOR_SERVER_CONNECTION. The converter list holds, in this order: String
 * (UTF-8), form (url-encoded and multipart, with String/byte[]/Resource parts) and JSON through
 * Gson. Gson reads numbers of a raw Map as Double, and dates as ISO-8601 UTC strings
 * ("2014-05-01T08:30:00Z"). The list stays mutable, so callers may add further converters.
 */
public class MapyouRestTemplate extends RestTemplate {

	/**
	 * The quoted 'Z' is a literal and not a zone field, so the pattern itself carries no time
	 * zone; createFormat sets UTC so the text is read and written as UTC.
	 */
	private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public MapyouRestTemplate(int timeoutMs) {
		super();
		// SimpleClientHttpRequestFactory opens a java.net.HttpURLConnection for each request; both
		// timeouts are in milliseconds, and a timeout of 0 waits forever.
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(MapyouAndroidConstants.TIME_OUT_FOR_SERVER_CONNECTION);
		requestFactory.setReadTimeout(timeoutMs);
		setRequestFactory(requestFactory);

		// Replacing the list drops RestTemplate's default converters. RestTemplate tries
		// converters in list order and uses the first that supports the type and media type, so a
		// String response is read raw by the String converter even when it holds JSON.
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(createStringConverter());
		messageConverters.add(createFormConverter());
		messageConverters.add(new GsonHttpMessageConverter(createGson()));
		setMessageConverters(messageConverters);
	}

	/**
	 * Wraps a form body into an entity whose Content-Type is the given type, e.g.
	 * APPLICATION_FORM_URLENCODED.
	 */
	public HttpEntity<MultiValueMap<String, String>> getHttpEntity(MultiValueMap<String, String> body, MediaType mediaType) {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(mediaType);
		// The same body with another mediaType, such as MULTIPART_FORM_DATA, makes the form
		// converter write it as multipart instead of as name=value pairs.
		return new HttpEntity<MultiValueMap<String, String>>(body, requestHeaders);
	}

	private static StringHttpMessageConverter createStringConverter() {
		// Strings are read and written as UTF-8 unless the Content-Type names another charset.
		StringHttpMessageConverter stringConverter = new StringHttpMessageConverter(UTF_8);
		// otherwise every JVM charset is listed in an Accept-Charset header
		stringConverter.setWriteAcceptCharset(false);
		return stringConverter;
	}

	private static FormHttpMessageConverter createFormConverter() {
		FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
		formConverter.setCharset(UTF_8);
		// These turn each multipart part into bytes: byte[] parts as they are, String parts as
		// UTF-8 text, and Resource parts such as files.
		List<HttpMessageConverter<?>> partConverters = new ArrayList<HttpMessageConverter<?>>();
		partConverters.add(new ByteArrayHttpMessageConverter());
		partConverters.add(createStringConverter());
		partConverters.add(new ResourceHttpMessageConverter());
		formConverter.setPartConverters(partConverters);
		return formConverter;
	}

	private static Gson createGson() {
		// Only Date gets a custom adapter; all other types use Gson's defaults.
		return new GsonBuilder().registerTypeAdapter(Date.class, new UtcDateAdapter()).create();
	}

	/**
	 * Dates travel as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; a number is read as milliseconds since
	 * the epoch.
	 */
	private static class UtcDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

		/**
		 * A new SimpleDateFormat is made for each call because SimpleDateFormat is not thread-safe
		 * and one adapter may serve concurrent requests. Locale.US keeps the digits ASCII whatever
		 * the device locale is.
		 */
		private SimpleDateFormat createFormat() {
			SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format;
		}

		@Override
		public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
			// Example: new Date(0) is written as "1970-01-01T00:00:00Z".
			return new JsonPrimitive(createFormat().format(date));
		}

		@Override
		public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			// A JSON null gives null, so the Date field stays null.
			if (json == null || json.isJsonNull()) {
				return null;
			}
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			// A number is taken as epoch milliseconds; for example, 1000 becomes a Date one second
			// after the epoch.
			if (primitive.isNumber()) {
				return new Date(primitive.getAsLong());
			}
			String text = primitive.getAsString();
			// An empty string means no date rather than a parse failure.
			if (text.length() == 0) {
				return null;
			}
			try {
				return createFormat().parse(text);
			} catch (ParseException e) {
				// Text in any other shape fails here, for example with fractional seconds as in
				// "2014-05-01T08:30:00.123Z". Gson passes the JsonParseException on, so converting
				// the response fails.
				throw new JsonParseException("Unparseable date: " + text, e);
			}
		}
	}
}
