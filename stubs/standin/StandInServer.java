// Stand-in for the CRM service, written for running the app here: a small JSON-RPC server over HTTPS on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Usage: java -cp target/classes:&lt;android-all jar&gt; standin.StandInServer &lt;port&gt; &lt;seed.json&gt; &lt;keystore.p12&gt; &lt;password&gt;
 *
 * POST /v1/json        (login host)    getApiForUsername
 * POST /api/v1/iphone  (instance host) mobileLogin, getUser and every data method
 *
 * Answers are always HTTP 200 with {"id","result","error"}; the app reads error.code
 * (401 no or unknown token, 409 stale rev, 404 unknown id, 400 bad params, 403 bad login).
 */
public final class StandInServer {

	private final CrmStore store;
	private final int port;

	private StandInServer(CrmStore store, int port) {
		this.store = store;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: standin.StandInServer <port> <seed.json> <keystore.p12> <password>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String seedText = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		CrmStore store = new CrmStore(new JSONObject(seedText));
		char[] password = args[3].toCharArray();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		StandInServer app = new StandInServer(store, port);
		server.createContext("/v1/json", ex -> app.handle(ex, true));
		server.createContext("/api/v1/iphone", ex -> app.handle(ex, false));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("listening");
		System.out.flush();
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex, boolean loginHost) throws IOException {
		Object id = JSONObject.NULL;
		JSONObject answer;
		String method = "?";
		try {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new CrmStore.ApiError(-32600, "Only POST is supported");
			JSONObject request;
			try {
				Object parsed = new JSONTokener(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).nextValue();
				if (!(parsed instanceof JSONObject)) throw new JSONException("not an object");
				request = (JSONObject) parsed;
			} catch (JSONException e) {
				throw new CrmStore.ApiError(-32700, "Parse error: the request body is not a JSON object");
			}
			id = request.has("id") ? request.opt("id") : JSONObject.NULL;
			method = request.optString("method", "");
			Object params = request.opt("params");
			if (params == null || params == JSONObject.NULL) params = new JSONArray();
			Object result;
			synchronized (store) {
				result = dispatch(loginHost, method, params, ex);
			}
			answer = new JSONObject().put("id", id).put("result", result).put("error", JSONObject.NULL);
		} catch (CrmStore.ApiError e) {
			answer = error(id, e.code, e.getMessage());
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			answer = error(id, 500, "Internal error: " + e);
		}
		JSONObject err = answer.optJSONObject("error");
		System.err.println("[standin] " + method + " -> " + (err == null ? "ok" : err.optInt("code") + " " + err.optString("message")));
		byte[] bytes = asciiJson(answer.toString()).getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static JSONObject error(Object id, int code, String message) {
		try {
			return new JSONObject().put("id", id).put("result", JSONObject.NULL)
					.put("error", new JSONObject().put("code", code).put("message", message == null ? "" : message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Escapes non-ASCII characters so the body reads the same whatever charset the client assumes. */
	private static String asciiJson(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ JSON-RPC

	private Object dispatch(boolean loginHost, String method, Object params, HttpExchange ex) {
		if (loginHost) {
			if (!method.equals("getApiForUsername")) throw new CrmStore.ApiError(-32601, "Method not found on the login host: " + method);
			return store.apiForUsername(positional(params, 0), port);
		}
		if (method.equals("mobileLogin")) {
			return store.login(positional(params, 0), positional(params, 1));
		}
		int me = authenticate(ex);
		switch (method) {
			case "getUser": {
				boolean self = params instanceof JSONArray ? ((JSONArray) params).length() == 0
						: !(params instanceof JSONObject && ((JSONObject) params).has("userId"));
				return self ? store.user(me) : store.get(CrmStore.USERS, params, "userId");
			}
			case "getAccount": return store.get(CrmStore.ACCOUNTS, params, "accountId");
			case "getContact": return store.get(CrmStore.CONTACTS, params, "contactId");
			case "getLead": return store.get(CrmStore.LEADS, params, "leadId");
			case "getActivity": return store.get(CrmStore.ACTIVITIES, params, "activityId");
			case "getNote": return store.get(CrmStore.NOTES, params, "noteId");
			case "getEmail": return store.get(CrmStore.EMAILS, params, "emailId");
			case "getProduct": return store.get(CrmStore.PRODUCTS, params, "productId");

			case "findAccounts": return store.findAccounts(params);
			case "findContacts": return store.findContacts(params);
			case "findLeads": return store.findLeads(params, me);
			case "findActivities": return store.findActivities(params);
			case "findActivityTypes": return store.findActivityTypes(params);
			case "findTimeline": return store.findTimeline(params);
			case "findMarkets": return store.findAll(CrmStore.MARKETS);
			case "findLead_Outcomes": return store.findAll(CrmStore.OUTCOMES);

			case "searchAccounts": return store.search(CrmStore.ACCOUNTS, CrmStore.searchText(params));
			case "searchContacts": return store.search(CrmStore.CONTACTS, CrmStore.searchText(params));
			case "searchLeads": return store.search(CrmStore.LEADS, CrmStore.searchText(params));
			case "searchProducts": return store.search(CrmStore.PRODUCTS, CrmStore.searchText(params));
			case "searchCompetitors": return store.search(CrmStore.COMPETITORS, CrmStore.searchText(params));
			case "searchContactsAndUsers": return store.searchContactsAndUsers(CrmStore.searchText(params));

			case "newAccount": return store.newAccount(params, me);
			case "editAccount": return store.editAccount(params);
			case "newContact": return store.newContact(params, me);
			case "editContact": return store.editContact(params);
			case "newLead": return store.newLead(params, me);
			case "editLead": return store.editLead(params, me);
			case "newActivity": return store.newActivity(params, me);
			case "editActivity": return store.editActivity(params, me);
			default: throw new CrmStore.ApiError(-32601, "Method not found: " + method);
		}
	}

	/** "Authorization: token <t>" plus "X-username"; anything else is error 401. */
	private int authenticate(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String username = ex.getRequestHeaders().getFirst("X-username");
		if (auth == null || !auth.regionMatches(true, 0, "token ", 0, 6)) {
			throw new CrmStore.ApiError(401, "Authentication required");
		}
		Integer me = store.userForToken(auth.substring(6).trim(), username);
		if (me == null) throw new CrmStore.ApiError(401, "Your session has expired; please log in again");
		return me;
	}

	private static String positional(Object params, int i) {
		Object v = params instanceof JSONArray ? ((JSONArray) params).opt(i) : null;
		if (v == null || v == JSONObject.NULL) throw new CrmStore.ApiError(400, "Missing parameter " + (i + 1));
		return String.valueOf(v);
	}
}
