/*
 * Stand-in for the supplier's web service, which can't be had here. It answers the app's own
 * URLs over HTTPS on 127.0.0.1:443 (the JVM maps the app's host names there and trusts this
 * server's certificate): the REST resources of webservices.vendor.example, the update zips of
 * updates.example and the thumbnails of media.shop.example, as ../shared/SERVICE.md describes.
 * Its state (users, tokens, mobilistes, orders) lives in memory, loaded from the plain data
 * files in stubs/data; every answer is computed from the request and that state.
 */
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a single instance per JVM: start builds it on first call, and the constructor loads the
 * data files, then binds an HttpsServer whose TLS key comes from the JKS keystore named by
 * stubs.keystore, so that file must exist before start. Each request reaches handle, which holds
 * the instance lock while it dispatches on the path prefix; REST calls go through rest, which
 * switches on the method and resource name. Refusals are thrown as Answer exceptions carrying a
 * status and JSON body, which handle catches and sends. Login issues a random UUID token mapped to
 * the chosen account, and account resolves that token for the item, order and priced article
 * calls.
 */
public final class WebService {

	/** The app's page size (Operation.DEFAULT_PER_PAGE). */
	static final int PER_PAGE = 10;

	private static WebService running;

	private final File dataDir;
	private final HttpsServer server;
	private final JSONArray users;
	private final JSONArray articles;
	private final JSONArray agencies;
	/** idClient to its mobiliste: codeArticle to item. */
	private final Map<String, Map<String, JSONObject>> mobilistes = new HashMap<>();
	/** newest first */
	private final List<JSONObject> orders = new ArrayList<>();
	/** token to the account it was given to */
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private int lastOrderNumber = 9000100;

	/**
	 * Starts the stand-in once for this JVM and returns it.
	 */
	public static synchronized WebService start() {
		if (running == null) {
			running = new WebService(new File(System.getProperty("stubs.data", "stubs/data")));
		}
		return running;
	}

	/** Stops the stand-in: the app finds no network until it starts again. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	/**
	 * Stops the stand-in and starts it again from its data files: tokens, orders and
	 * mobilistes made since are gone.
	 */
	public static synchronized WebService restart() {
		stop();
		return start();
	}

	private WebService(File dataDir) {
		this.dataDir = dataDir;
		try {
			users = new JSONArray(read("users.json"));
			articles = new JSONArray(read("articles.json"));
			agencies = new JSONArray(read("agencies.json"));
			JSONObject lists = new JSONObject(read("mobilistes.json"));
			for (Iterator<String> it = lists.keys(); it.hasNext();) {
				String clientId = it.next();
				Map<String, JSONObject> items = new LinkedHashMap<>();
				JSONArray array = lists.getJSONArray(clientId);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					item.put("idClient", clientId);
					items.put(item.getString("codeArticle"), item);
				}
				mobilistes.put(clientId, items);
			}
			JSONArray pastOrders = new JSONArray(read("orders.json"));
			for (int i = 0; i < pastOrders.length(); i++) {
				orders.add(pastOrders.getJSONObject(i));
			}
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext("/", this::handle);
			server.start();
		} catch (IOException | JSONException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("web service stand-in can't start", e);
		}
	}

	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		char[] password = System.getProperty("stubs.storepass", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs-key.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- HTTP

	/** An answer: status and body. */
	private static final class Answer extends Exception {
		final int status;
		final JSONObject body;

		Answer(int status, JSONObject body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	private static Answer error(int status, String code, String message) throws JSONException {
		return new Answer(status, new JSONObject().put("code", code).put("message", message));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			synchronized (this) {
				if (path.startsWith("/rest/")) {
					Map<String, String> params = params(exchange);
					String token = exchange.getRequestHeaders().getFirst("Token");
					JSONObject body = rest(exchange.getRequestMethod(), path.substring(6), params, token);
					send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", 0);
				} else if (path.startsWith("/updates/")) {
					update(exchange, path.substring(9));
				} else if (path.startsWith("/images/")) {
					File image = new File(new File(dataDir, "images"), path.substring(path.lastIndexOf('/') + 1));
					if (!image.isFile()) {
						throw error(404, "NOT_FOUND", path);
					}
					send(exchange, 200, Files.readAllBytes(image.toPath()), "image/png", 0);
				} else {
					throw error(404, "NOT_FOUND", path);
				}
			}
		} catch (Answer answer) {
			send(exchange, answer.status, answer.body.toString().getBytes(StandardCharsets.UTF_8), "application/json", 0);
		} catch (JSONException e) {
			send(exchange, 500, ("{\"code\":\"ERROR\",\"message\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8),
					"application/json", 0);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type, long lastModified)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (lastModified != 0) {
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query string parameters, or the form body's for POST. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String text = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			text = body.toString(StandardCharsets.UTF_8);
		}
		Map<String, String> params = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	// ---------------------------------------------------------------- REST

	private JSONObject rest(String method, String resource, Map<String, String> params, String token)
			throws Answer, JSONException {
		switch (method + " " + resource) {
		case "GET user":
			return login(params);
		case "GET lostpassword":
			return lostPassword(params);
		case "GET article":
			return new JSONObject().put("data", article(params.get("codeArticle"), params.get("codeDepot"), account(token, false)));
		case "GET repository":
			return new JSONObject().put("data", agencies);
		case "GET shippingcost":
			return new JSONObject().put("data", new JSONObject().put("shippingcost", shippingCost(params)));
		case "GET item":
			return page(new ArrayList<>(mobiliste(account(token, true)).values()), params);
		case "POST item":
			return new JSONObject().put("data", saveItem(account(token, true), params));
		case "DELETE item":
			return deleteItem(account(token, true), params);
		case "GET order":
			return page(ordersOf(account(token, true)), params);
		case "POST order":
			return new JSONObject().put("data", order(account(token, true), params));
		default:
			throw error(404, "NOT_FOUND", method + " " + resource);
		}
	}

	private JSONObject userByLogin(String login) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("login").equalsIgnoreCase(login)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject login(Map<String, String> params) throws Answer, JSONException {
		JSONObject user = userByLogin(params.get("login"));
		if (user == null || !user.getString("password").equals(params.get("password"))) {
			throw error(404, "ERROR_INVALID_USER", "Identifiant ou mot de passe incorrect");
		}
		JSONArray accounts = user.getJSONArray("accounts");
		JSONObject account = null;
		String codeClient = params.get("codeClient");
		if (codeClient == null && accounts.length() > 1) {
			JSONObject choices = new JSONObject();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject choice = accounts.getJSONObject(i);
				choices.put(choice.getString("codeClient"), choice.getString("codeClient") + " - " + choice.getString("nomSociete"));
			}
			Answer answer = error(409, "ERROR_MULTIPLE_ACCOUNT", "Plusieurs comptes pour cet identifiant");
			answer.body.put("data", choices);
			throw answer;
		}
		for (int i = 0; i < accounts.length(); i++) {
			if (codeClient == null || accounts.getJSONObject(i).getString("codeClient").equals(codeClient)) {
				account = accounts.getJSONObject(i);
			}
		}
		if (account == null) {
			throw error(404, "ERROR_INVALID_USER", "Compte client inconnu : " + codeClient);
		}
		if (account.optBoolean("suspended")) {
			throw error(401, "ERROR_SUSPENDED_ACCOUNT", "Ce compte est suspendu. Contactez votre agence.");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		JSONObject data = new JSONObject();
		for (String key : new String[] { "codeClient", "idClient", "prenom", "nom", "nomSociete", "codeDepot", "allowOrder", "adresses" }) {
			data.put(key, account.get(key));
		}
		return new JSONObject().put("data", data.put("token", token));
	}

	private JSONObject lostPassword(Map<String, String> params) throws Answer, JSONException {
		JSONObject user = userByLogin(params.get("login"));
		if (user == null) {
			throw error(404, "ERROR_INVALID_USER", "Identifiant inconnu : " + params.get("login"));
		}
		return new JSONObject().put("message", "Un nouveau mot de passe a été envoyé à " + user.getString("login"));
	}

	/** The token's account; without a known token, null or (when required) 401. */
	private JSONObject account(String token, boolean required) throws Answer, JSONException {
		JSONObject account = token == null ? null : tokens.get(token);
		if (account == null && required) {
			throw error(401, "ERROR_INVALID_TOKEN", "Jeton inconnu ou expiré");
		}
		return account;
	}

	private JSONObject findArticle(String code) throws JSONException {
		try {
			int wanted = Integer.parseInt(code.trim());
			for (int i = 0; i < articles.length(); i++) {
				if (Integer.parseInt(articles.getJSONObject(i).getString("codeArticle")) == wanted) {
					return articles.getJSONObject(i);
				}
			}
		} catch (NumberFormatException e) {
			// not an article code
		}
		return null;
	}

	private JSONObject article(String code, String codeDepot, JSONObject account) throws Answer, JSONException {
		JSONObject article = code == null ? null : findArticle(code);
		if (article == null) {
			throw error(404, "ERROR_UNKNOWN_ARTICLE", "Article inconnu : " + code);
		}
		JSONObject data = new JSONObject(article.toString());
		JSONObject stocks = (JSONObject) data.remove("stocksAgences");
		if (codeDepot != null && stocks != null) {
			data.put("stockAgence", stocks.optInt(codeDepot));
		}
		if (account != null) {
			double price = article.getDouble("prixPublic") * (100 - account.getDouble("remise")) / 100;
			data.put("prixNet", Math.round(price * 100) / 100.0);
		}
		return data;
	}

	/** Quantities of the request's article parameters (every key that is an article code). */
	private Map<JSONObject, Integer> articleQuantities(Map<String, String> params) throws JSONException {
		Map<JSONObject, Integer> quantities = new LinkedHashMap<>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			JSONObject article = param.getKey().matches("\\d+") ? findArticle(param.getKey()) : null;
			if (article != null) {
				quantities.put(article, Integer.parseInt(param.getValue()));
			}
		}
		return quantities;
	}

	/** Free from 300 EUR of goods at public price; 15 EUR below, 25 EUR for 50 units or more. */
	private double shippingCost(Map<String, String> params) throws JSONException {
		double amount = 0;
		int units = 0;
		for (Map.Entry<JSONObject, Integer> line : articleQuantities(params).entrySet()) {
			amount += line.getKey().getDouble("prixPublic") * line.getValue();
			units += line.getValue();
		}
		if (amount == 0 || amount >= 300) {
			return 0;
		}
		return units >= 50 ? 25 : 15;
	}

	private JSONObject page(List<JSONObject> all, Map<String, String> params) throws JSONException {
		int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 0;
		JSONArray items = new JSONArray();
		for (int i = page * PER_PAGE; i < Math.min(all.size(), (page + 1) * PER_PAGE); i++) {
			items.put(all.get(i));
		}
		return new JSONObject().put("data", new JSONObject().put("count", all.size()).put("page", page)
				.put("perPage", PER_PAGE).put("items", items));
	}

	private Map<String, JSONObject> mobiliste(JSONObject account) throws JSONException {
		return mobilistes.computeIfAbsent(account.getString("idClient"), k -> new LinkedHashMap<>());
	}

	private static String dateFromSeconds(String seconds) {
		long time = seconds == null ? System.currentTimeMillis() : Long.parseLong(seconds) * 1000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date(time));
	}

	private JSONObject saveItem(JSONObject account, Map<String, String> params) throws Answer, JSONException {
		Map<JSONObject, Integer> quantities = articleQuantities(params);
		if (quantities.isEmpty()) {
			throw error(400, "ITEM_NOT_FOUND", "Aucun article connu dans la requête");
		}
		JSONObject item = null;
		for (Map.Entry<JSONObject, Integer> line : quantities.entrySet()) {
			String code = line.getKey().getString("codeArticle");
			item = new JSONObject().put("codeArticle", code).put("quantite", line.getValue())
					.put("idClient", account.getString("idClient")).put("dateModification", dateFromSeconds(params.get("date")));
			mobiliste(account).put(code, item);
		}
		return item;
	}

	private JSONObject deleteItem(JSONObject account, Map<String, String> params) throws JSONException {
		JSONObject article = params.get("codeArticle") == null ? null : findArticle(params.get("codeArticle"));
		if (article == null || mobiliste(account).remove(article.getString("codeArticle")) == null) {
			return new JSONObject().put("code", "ITEM_NOT_FOUND").put("message", "Article absent de la mobiliste");
		}
		return new JSONObject().put("code", "ITEM_DELETED").put("message", "Article retiré de la mobiliste");
	}

	private List<JSONObject> ordersOf(JSONObject account) throws JSONException {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject order : orders) {
			if (order.getString("idClient").equals(account.getString("idClient"))) {
				mine.add(order);
			}
		}
		return mine;
	}

	private JSONObject order(JSONObject account, Map<String, String> params) throws Answer, JSONException {
		String reference = params.getOrDefault("referenceInterne", "");
		for (JSONObject past : ordersOf(account)) {
			if (!reference.isEmpty() && reference.equals(past.optString("referenceInterne"))) {
				throw error(409, "ERROR_DUPLICATE_REFERENCE",
						"Référence interne déjà utilisée par la commande " + past.getString("orderNumber"));
			}
		}
		boolean toAddress = params.containsKey("adresse1") || params.containsKey("codeAdresse");
		if (!toAddress && params.get("codeDepot") == null) {
			throw error(400, "ERROR_NO_DESTINATION", "Ni adresse ni agence de retrait");
		}
		JSONObject data = new JSONObject();
		JSONArray lines = new JSONArray();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().matches("\\d+")) {
				continue;
			}
			JSONObject article = findArticle(param.getKey());
			if (article == null || article.getInt("statut") == 80) {
				data.put(param.getKey(), "Article non commandable");
			} else {
				lines.put(new JSONObject().put("codeArticle", article.getString("codeArticle"))
						.put("libelle", article.getString("libelleArticle")).put("quantite", Integer.parseInt(param.getValue()))
						.put("status", "EN COURS DE PREPARATION").put("tracking", ""));
			}
		}
		if (lines.length() == 0) {
			throw error(400, "ERROR_EMPTY_ORDER", "Aucun article commandable");
		}
		String number = "000" + (++lastOrderNumber);
		JSONObject order = new JSONObject().put("orderNumber", number)
				.put("orderDate", new SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(new Date()))
				.put("idClient", account.getString("idClient")).put("referenceInterne", reference).put("items", lines);
		for (String key : new String[] { "codeDepot", "destinataire", "adresse1", "adresse2", "adresse3", "codePostal", "ville", "codeInsee", "codeAdresse" }) {
			if (params.get(key) != null) {
				order.put(key, params.get(key));
			}
		}
		orders.add(0, order);
		return data.put("orderNumber", number);
	}

	// ---------------------------------------------------------------- update files

	/** A zip of the data file's CSV, dated by that file. */
	private void update(HttpExchange exchange, String name) throws IOException, JSONException, Answer {
		File csv = new File(dataDir, name.equals("Articles-Appli.zip") ? "articles-update.csv"
				: name.equals("insee.zip") ? "insee-update.csv" : "-");
		if (!csv.isFile()) {
			throw error(404, "NOT_FOUND", name);
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(name.replace(".zip", ".csv")));
			out.write(Files.readAllBytes(csv.toPath()));
			out.closeEntry();
		}
		send(exchange, 200, zip.toByteArray(), "application/zip", csv.lastModified());
	}
}
