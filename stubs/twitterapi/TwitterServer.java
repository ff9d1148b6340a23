// Stand-in for Twitter's API, which can't be reached here: a small local replacement, on loopback only, of the
// endpoints that twitter4j calls to sign in with OAuth and to post. It checks no signatures.
package twitterapi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONObject;

public class TwitterServer {
	/** A posted status: its text and, from update_with_media, the image's bytes. */
	public static class Post {
		public final String text;
		public final byte[] media;

		Post(String text, byte[] media) {
			this.text = text;
			this.media = media;
		}
	}

	private static final Pattern QUOTED = Pattern.compile("([\\w\\[\\]]+)=\"([^\"]*)\"");

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>(); // request token -> callback
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>(); // request token -> verifier
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// OAuth parameters come in the Authorization header, the query or the form; multipart parts are the form too
		Map<String, String> params = new HashMap<String, String>();
		byte[] media = null;
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher header = QUOTED.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (header.find())
			params.put(header.group(1), URLDecoder.decode(header.group(2), UTF_8));
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		if (type.startsWith("multipart/form-data")) {
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					continue;
				Matcher name = QUOTED.matcher(part.substring(0, split));
				if (!name.find())
					continue;
				String value = part.substring(split + 4, part.length() - 2);
				if (name.group(2).equals("media[]"))
					media = value.getBytes(ISO_8859_1);
				else
					params.put(name.group(2), new String(value.getBytes(ISO_8859_1), UTF_8));
			}
		} else {
			parseForm(body, params);
		}

		String token = params.get("oauth_token");
		switch (exchange.getRequestURI().getPath()) {
		case "/oauth/request_token":
			token = UUID.randomUUID().toString();
			callbacks.put(token, params.get("oauth_callback"));
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
			return;
		case "/oauth/authorize": // approves the request token as a user who signs in would
			if (token == null || !callbacks.containsKey(token))
				break;
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(exchange, 302, "");
			return;
		case "/oauth/access_token":
			if (token == null || !verifiers.containsKey(token) || !verifiers.remove(token).equals(params.get("oauth_verifier")))
				break;
			callbacks.remove(token);
			String accessToken = "1-" + UUID.randomUUID();
			accessTokens.add(accessToken);
			reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=user");
			return;
		case "/1.1/statuses/update.json":
		case "/1.1/statuses/update_with_media.json":
			if (!accessTokens.contains(token))
				break;
			// Any length of status is stored and answered as posted, whereas Twitter's API refuses
			// a status over its character limit.
			posts.add(new Post(params.get("status"), media));
			Map<String, Object> status = new HashMap<String, Object>();
			// The id is the count of posts so far (1, 2, …), whereas Twitter's ids are large
			// values not tied to a count.
			status.put("id", posts.size());
			status.put("text", params.get("status"));
			status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
			status.put("user", new JSONObject().put("id", 1).put("screen_name", "user"));
			reply(exchange, 200, new JSONObject(status).toString());
			return;
		}
		// Every unknown path and every refused request gets this same 401 with code 89, whereas
		// Twitter's API answers an unknown path with 404.
		reply(exchange, 401, "{\"errors\":[{\"message\":\"Invalid or expired token.\",\"code\":89}]}");
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
			}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
