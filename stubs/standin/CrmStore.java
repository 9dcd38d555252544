// Stand-in for the CRM service, written for running the app here: the in-memory store and the work behind each JSON-RPC method.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entity lives here as a stored JSON record (relations by id). Answers are rendered from
 * the records on each call, so names, values and counts always follow the current store.
 * All public methods are called with the store's lock held (see StandInServer).
 */
final class CrmStore {

	/** A JSON-RPC error: code and message go to the client as error.code / error.message. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		ApiError(int code, String message) { super(message); this.code = code; }
	}

	static final int PAGE_LIMIT_MAX = 100, SEARCH_CAP = 25;

	// Canonical entity types, as the app expects them (it lowercases them into table names).
	static final String USERS = "Users", ACCOUNTS = "Accounts", CONTACTS = "Contacts", LEADS = "Leads",
			PRODUCTS = "Products", COMPETITORS = "Competitors", MARKETS = "Markets",
			OUTCOMES = "Lead_Outcomes", ACTIVITY_TYPES = "Activity_Types", ACTIVITIES = "Activities",
			NOTES = "Notes", EMAILS = "Emails";
	static final String[] TYPES = {USERS, ACCOUNTS, CONTACTS, LEADS, PRODUCTS, COMPETITORS, MARKETS,
			OUTCOMES, ACTIVITY_TYPES, ACTIVITIES, NOTES, EMAILS};
	// Seed-file key for each type, same order as TYPES.
	private static final String[] SEED_KEYS = {"users", "accounts", "contacts", "leads", "products",
			"competitors", "markets", "leadOutcomes", "activityTypes", "activities", "notes", "emails"};

	/**
	 * Everything is held in these in-memory maps and lasts only as long as this store object,
	 * whereas the real service keeps its records on its own servers.
	 */
	private final Map<String, TreeMap<Integer, JSONObject>> tables = new LinkedHashMap<>();
	private final Map<String, Integer> nextIds = new HashMap<>();
	/** Account-contact relations: {"accountId","contactId","relationship"}. */
	private List<JSONObject> links = new ArrayList<>();
	private final Map<String, Integer> tokens = new HashMap<>();

	// ------------------------------------------------------------------ loading

	CrmStore(JSONObject seed) throws JSONException {
		for (int t = 0; t < TYPES.length; t++) {
			TreeMap<Integer, JSONObject> table = new TreeMap<>();
			JSONArray rows = seed.optJSONArray(SEED_KEYS[t]);
			int max = 0;
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				int id = row.getInt("id");
				row.put("rev", "1");
				for (String k : new String[]{"startTime", "endTime", "dueTime", "createdTime", "closedTime", "date", "sentTime"}) {
					if (row.has(k)) row.put(k, normDate(row.get(k)));
				}
				JSONObject logNote = row.optJSONObject("logNote");
				if (logNote != null && logNote.has("date")) logNote.put("date", normDate(logNote.get("date")));
				table.put(id, row);
				max = Math.max(max, id);
			}
			tables.put(TYPES[t], table);
			nextIds.put(TYPES[t], max + 1);
		}
		JSONArray seedLinks = seed.optJSONArray("accountContacts");
		for (int i = 0; seedLinks != null && i < seedLinks.length(); i++) links.add(seedLinks.getJSONObject(i));
		for (JSONObject a : tables.get(ACCOUNTS).values()) normalizeKeyed(a);
		for (JSONObject c : tables.get(CONTACTS).values()) {
			normalizeKeyed(c);
			if (!(c.opt("name") instanceof JSONObject)) {
				JSONObject name = new JSONObject();
				splitName(name, c.optString("name", ""));
				c.put("name", name);
			}
		}
	}

	// ------------------------------------------------------------------ dates

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)d(?:\\s+(\\d{1,2}):(\\d{2}))?");

	static String fmt(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(UTC);
		return f.format(new Date(ms));
	}

	static String now() { return fmt(System.currentTimeMillis()); }

	/** Accepts the app's format with any numeric offset (also +HH:MM, Z, millis, a bare date) and
	 *  the seed's relative form "+3d 14:00" / "-2d" (days from today, UTC). */
	static long parseDate(String s) {
		s = s.trim();
		Matcher m = RELATIVE.matcher(s);
		if (m.matches()) {
			long day = 86_400_000L, days = Long.parseLong(m.group(1).replace("+", ""));
			long now = System.currentTimeMillis();
			if (m.group(2) == null) return now + days * day;
			long midnight = now - Math.floorMod(now, day);
			return midnight + days * day + (Integer.parseInt(m.group(2)) * 60L + Integer.parseInt(m.group(3))) * 60_000L;
		}
		if (s.equals("now")) return System.currentTimeMillis();
		for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
				"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"}) {
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
			f.setTimeZone(UTC);
			f.setLenient(false);
			try {
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) return d.getTime();
			} catch (RuntimeException ignored) { }
		}
		throw new ApiError(400, "Invalid date: " + s);
	}

	static String normDate(Object v) {
		if (v instanceof Number) return fmt(((Number) v).longValue() * 1000L); // epoch seconds
		return fmt(parseDate(String.valueOf(v)));
	}

	// ------------------------------------------------------------------ basics

	private TreeMap<Integer, JSONObject> table(String type) { return tables.get(type); }

	/** Canonical type for a type name in any case ("contacts" -> "Contacts"), or null. */
	static String canonicalType(String type) {
		if (type == null) return null;
		for (String t : TYPES) if (t.equalsIgnoreCase(type)) return t;
		return null;
	}

	private JSONObject require(String type, int id) {
		JSONObject o = table(type).get(id);
		if (o == null) throw new ApiError(404, singular(type) + " " + id + " not found");
		return o;
	}

	private static String singular(String type) {
		switch (type) {
			case ACTIVITIES: return "Activity";
			case OUTCOMES: return "Lead outcome";
			case ACTIVITY_TYPES: return "Activity type";
			default: return type.substring(0, type.length() - 1);
		}
	}

	private int newId(String type) {
		int id = nextIds.get(type);
		nextIds.put(type, id + 1);
		return id;
	}

	private static JSONObject copy(JSONObject o) {
		try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
	}

	private static void put(JSONObject o, String k, Object v) {
		try { o.put(k, v); } catch (JSONException e) { throw new ApiError(400, "Bad value for " + k); }
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	private static int toInt(Object v, String what) {
		if (v instanceof Number) return ((Number) v).intValue();
		try { return Integer.parseInt(String.valueOf(v).trim()); }
		catch (NumberFormatException e) { throw new ApiError(400, "Invalid " + what + ": " + v); }
	}

	private static boolean isNull(Object v) { return v == null || v == JSONObject.NULL; }

	/** Ids from an int, a numeric string or an array of them. */
	private static Set<Integer> idSet(Object v, String what) {
		Set<Integer> s = new HashSet<>();
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) s.add(toInt(a.opt(i), what));
		} else if (!isNull(v)) s.add(toInt(v, what));
		return s;
	}

	// ------------------------------------------------------------------ auth

	/** getApiForUsername: the instance host for a known username. */
	JSONObject apiForUsername(String username, int port) {
		if (userByEmail(username) == null) throw new ApiError(404, "No account was found for " + username);
		return obj("iphone", "app.crm-service.example" + (port == 443 ? "" : ":" + port));
	}

	String login(String username, String password) {
		JSONObject u = userByEmail(username);
		if (u == null || !u.optString("password").equals(password == null ? "" : password)) {
			throw new ApiError(403, "Invalid username or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.optInt("id"));
		return token;
	}

	/** The user id for a token, or null if the token was never issued or the username does not match. */
	Integer userForToken(String token, String username) {
		Integer id = tokens.get(token);
		if (id == null) return null;
		JSONObject u = table(USERS).get(id);
		if (u == null || username == null || !u.optString("email").equalsIgnoreCase(username.trim())) return null;
		return id;
	}

	private JSONObject userByEmail(String username) {
		if (username == null) return null;
		for (JSONObject u : table(USERS).values()) {
			if (u.optString("email").equalsIgnoreCase(username.trim())) return u;
		}
		return null;
	}

	// ------------------------------------------------------------------ rendering: stubs

	JSONObject userStub(int id) {
		JSONObject u = require(USERS, id);
		return obj("stub", true, "id", id, "entityType", USERS, "rev", u.optString("rev"),
				"name", u.optString("name"), "email", u.optString("email"));
	}

	JSONObject accountStub(int id, String relationship) {
		JSONObject a = require(ACCOUNTS, id);
		return obj("stub", true, "id", id, "entityType", ACCOUNTS, "rev", a.optString("rev"),
				"name", a.optString("name"), "relationship", relationship);
	}

	JSONObject contactStub(int id, String relationship) {
		JSONObject c = require(CONTACTS, id);
		return obj("stub", true, "id", id, "entityType", CONTACTS, "rev", c.optString("rev"),
				"name", displayName(c), "relationship", relationship);
	}

	JSONObject leadStub(int id) {
		JSONObject l = require(LEADS, id);
		JSONObject s = obj("stub", true, "id", id, "entityType", LEADS, "rev", l.optString("rev"),
				"name", l.optString("name"), "status", l.optInt("status"), "completion", l.optInt("completion"),
				"value", leadValue(l), "dueTime", l.opt("dueTime"), "closedTime", l.opt("closedTime"),
				"nextStepDueTime", nextStepDueTime(id));
		if (l.has("primaryAccountId")) {
			put(s, "primaryAccountName", require(ACCOUNTS, l.optInt("primaryAccountId")).optString("name"));
		}
		return s;
	}

	private JSONObject productStub(JSONObject lp) {
		JSONObject p = require(PRODUCTS, lp.optInt("id"));
		return obj("stub", true, "id", lp.optInt("id"), "entityType", PRODUCTS, "rev", p.optString("rev"),
				"name", p.optString("name"), "relationship", lp.opt("relationship"),
				"quantity", lp.optInt("quantity", 1), "price", lp.opt("price"));
	}

	private JSONObject competitorStub(JSONObject lc) {
		JSONObject c = require(COMPETITORS, lc.optInt("id"));
		return obj("stub", true, "id", lc.optInt("id"), "entityType", COMPETITORS, "rev", c.optString("rev"),
				"name", c.optString("name"), "relationship", lc.opt("relationship"), "status", lc.optInt("status", 0));
	}

	private JSONObject plain(String type, int id, String... keys) {
		JSONObject src = require(type, id);
		JSONObject o = obj("id", id, "entityType", type, "rev", src.optString("rev"));
		for (String k : keys) if (src.has(k)) put(o, k, src.opt(k));
		return o;
	}

	JSONObject market(int id) { return plain(MARKETS, id, "name", "currency"); }
	JSONObject outcome(int id) { return plain(OUTCOMES, id, "description", "type"); }
	JSONObject activityType(int id) { return plain(ACTIVITY_TYPES, id, "name"); }
	JSONObject competitor(int id) { return plain(COMPETITORS, id, "name"); }

	// ------------------------------------------------------------------ rendering: full entities

	JSONObject render(String type, int id) {
		switch (type) {
			case USERS: return user(id);
			case ACCOUNTS: return account(id);
			case CONTACTS: return contact(id);
			case LEADS: return lead(id);
			case ACTIVITIES: return activity(id);
			case NOTES: return note(id);
			case EMAILS: return email(id);
			case PRODUCTS: return product(id);
			case COMPETITORS: return competitor(id);
			case MARKETS: return market(id);
			case OUTCOMES: return outcome(id);
			case ACTIVITY_TYPES: return activityType(id);
			default: throw new ApiError(400, "Unknown entity type " + type);
		}
	}

	JSONObject user(int id) {
		JSONObject o = plain(USERS, id, "name", "email", "team");
		JSONArray teammates = new JSONArray();
		for (int mate : teamOf(id)) if (mate != id) teammates.put(userStub(mate));
		put(o, "teammates", teammates);
		return o;
	}

	JSONObject account(int id) {
		JSONObject a = require(ACCOUNTS, id);
		JSONObject o = plain(ACCOUNTS, id, "name", "createdTime");
		if (a.has("industry")) put(o, "industry", obj("name", a.optString("industry")));
		if (a.has("accountType")) put(o, "accountType", obj("name", a.optString("accountType")));
		putKeyed(o, a);
		JSONArray contacts = new JSONArray();
		for (JSONObject l : links) if (l.optInt("accountId") == id) contacts.put(contactStub(l.optInt("contactId"), l.optString("relationship", null)));
		put(o, "contacts", contacts);
		JSONArray leads = new JSONArray();
		for (JSONObject l : table(LEADS).values()) if (leadHasAccount(l, id)) leads.put(leadStub(l.optInt("id")));
		put(o, "leads", leads);
		return o;
	}

	JSONObject contact(int id) {
		JSONObject c = require(CONTACTS, id);
		JSONObject o = plain(CONTACTS, id, "createdTime");
		JSONObject n = c.optJSONObject("name");
		put(o, "name", obj("givenName", n.optString("givenName", ""), "familyName", n.optString("familyName", ""),
				"displayName", displayName(c)));
		putKeyed(o, c);
		JSONArray accounts = new JSONArray();
		for (JSONObject l : links) if (l.optInt("contactId") == id) accounts.put(accountStub(l.optInt("accountId"), l.optString("relationship", null)));
		put(o, "accounts", accounts);
		JSONArray leads = new JSONArray();
		for (JSONObject l : table(LEADS).values()) if (refIndex(l.optJSONArray("contacts"), id) >= 0) leads.put(leadStub(l.optInt("id")));
		put(o, "leads", leads);
		return o;
	}

	JSONObject lead(int id) {
		JSONObject l = require(LEADS, id);
		JSONObject o = plain(LEADS, id, "name", "status", "completion", "confidence", "createdTime", "dueTime", "closedTime");
		put(o, "value", leadValue(l));
		put(o, "nextStepDueTime", nextStepDueTime(id));
		int[] counts = activityCounts(id);
		put(o, "activitiesCount", obj("0", counts[0], "-1", counts[1]));
		if (l.has("assigneeId")) put(o, "assignee", userStub(l.optInt("assigneeId")));
		if (l.has("creatorId")) put(o, "creator", userStub(l.optInt("creatorId")));
		if (l.has("milestone")) put(o, "milestone", obj("name", l.optString("milestone")));
		if (l.has("marketId")) put(o, "market", market(l.optInt("marketId")));
		if (l.has("outcomeId")) put(o, "outcome", outcome(l.optInt("outcomeId")));
		if (l.has("primaryAccountId")) {
			JSONObject pa = accountStub(l.optInt("primaryAccountId"), l.optString("primaryAccountRelationship", null));
			put(o, "primaryAccount", pa);
			put(o, "primaryAccountName", pa.optString("name"));
		}
		JSONArray accounts = new JSONArray(), contacts = new JSONArray(), products = new JSONArray(), competitors = new JSONArray();
		for (JSONObject r : refs(l, "accounts")) accounts.put(accountStub(r.optInt("id"), r.optString("relationship", null)));
		for (JSONObject r : refs(l, "contacts")) contacts.put(contactStub(r.optInt("id"), r.optString("relationship", null)));
		for (JSONObject r : refs(l, "products")) products.put(productStub(r));
		for (JSONObject r : refs(l, "competitors")) competitors.put(competitorStub(r));
		put(o, "accounts", accounts);
		put(o, "contacts", contacts);
		put(o, "products", products);
		put(o, "competitors", competitors);
		return o;
	}

	JSONObject activity(int id) {
		JSONObject a = require(ACTIVITIES, id);
		JSONObject o = plain(ACTIVITIES, id, "name", "description", "startTime", "endTime", "isAllDay", "status", "location", "createdTime");
		put(o, "activityType", activityType(a.optInt("activityTypeId")));
		JSONArray participants = new JSONArray();
		for (JSONObject p : refs(a, "participants")) {
			participants.put(USERS.equals(p.optString("entityType")) ? userStub(p.optInt("id")) : contactStub(p.optInt("id"), null));
		}
		put(o, "participants", participants);
		if (a.has("leadId")) put(o, "lead", leadStub(a.optInt("leadId")));
		JSONObject log = a.optJSONObject("logNote");
		if (log != null) {
			put(o, "logNote", obj("note", log.optString("note"), "date", log.opt("date"),
					"user", log.has("userId") ? userStub(log.optInt("userId")) : null));
		}
		return o;
	}

	JSONObject note(int id) {
		JSONObject n = require(NOTES, id);
		JSONObject o = plain(NOTES, id, "note", "date");
		put(o, "createdTime", n.opt("date"));
		if (n.has("userId")) put(o, "user", userStub(n.optInt("userId")));
		return o;
	}

	JSONObject email(int id) {
		JSONObject e = require(EMAILS, id);
		JSONObject o = plain(EMAILS, id, "subject", "body", "from", "to", "sentTime");
		String body = e.optString("body");
		put(o, "bodyExcerpt", body.length() > 120 ? body.substring(0, 117) + "..." : body);
		put(o, "createdTime", e.opt("sentTime"));
		return o;
	}

	JSONObject product(int id) { return plain(PRODUCTS, id, "name", "prices"); }

	// ------------------------------------------------------------------ derived values

	static String displayName(JSONObject contact) {
		JSONObject n = contact.optJSONObject("name");
		if (n == null) return "";
		return (n.optString("givenName", "") + " " + n.optString("familyName", "")).trim();
	}

	private static List<JSONObject> refs(JSONObject o, String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
		return list;
	}

	private static int refIndex(JSONArray a, int id) {
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject r = a.optJSONObject(i);
			if (r != null && r.optInt("id") == id) return i;
		}
		return -1;
	}

	private static boolean leadHasAccount(JSONObject lead, int accountId) {
		return (lead.has("primaryAccountId") && lead.optInt("primaryAccountId") == accountId)
				|| refIndex(lead.optJSONArray("accounts"), accountId) >= 0;
	}

	/** A lead's value is the sum of quantity * price over its products. */
	private JSONObject leadValue(JSONObject lead) {
		double sum = 0;
		String currency = null;
		for (JSONObject lp : refs(lead, "products")) {
			JSONObject price = lp.optJSONObject("price");
			if (price == null) continue;
			sum += price.optDouble("amount", 0) * lp.optInt("quantity", 1);
			if (currency == null && price.optString("currency", "").length() > 0) currency = price.optString("currency");
		}
		if (lead.has("marketId") && table(MARKETS).containsKey(lead.optInt("marketId"))) {
			currency = table(MARKETS).get(lead.optInt("marketId")).optString("currency", currency);
		}
		return obj("amount", Math.round(sum * 100) / 100.0, "currency", currency == null ? "USD" : currency);
	}

	private List<JSONObject> scheduledActivitiesOfLead(int leadId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject a : table(ACTIVITIES).values()) {
			if (a.has("leadId") && a.optInt("leadId") == leadId && a.optInt("status") == 0) list.add(a);
		}
		return list;
	}

	/** Earliest start of the lead's scheduled activities, or null. */
	private String nextStepDueTime(int leadId) {
		String min = null;
		for (JSONObject a : scheduledActivitiesOfLead(leadId)) {
			String s = a.optString("startTime");
			if (min == null || s.compareTo(min) < 0) min = s;
		}
		return min;
	}

	/** {scheduled and not yet over, scheduled but past their end}. */
	private int[] activityCounts(int leadId) {
		String now = now();
		int[] c = new int[2];
		for (JSONObject a : scheduledActivitiesOfLead(leadId)) c[a.optString("endTime").compareTo(now) < 0 ? 1 : 0]++;
		return c;
	}

	/** Users sharing the user's team (the user alone if it has no team). */
	private Set<Integer> teamOf(int userId) {
		Set<Integer> team = new LinkedHashSet<>();
		String t = require(USERS, userId).optString("team", "");
		for (JSONObject u : table(USERS).values()) {
			if (u.optInt("id") == userId || (!t.isEmpty() && t.equals(u.optString("team")))) team.add(u.optInt("id"));
		}
		return team;
	}

	// ------------------------------------------------------------------ get

	JSONObject get(String type, Object params, String idKey) {
		Object v = params instanceof JSONObject ? ((JSONObject) params).opt(idKey)
				: params instanceof JSONArray ? ((JSONArray) params).opt(0) : null;
		if (isNull(v)) throw new ApiError(400, "Missing parameter " + idKey);
		return render(type, toInt(v, idKey));
	}

	// ------------------------------------------------------------------ find (paged)

	private static JSONObject findParams(Object params) {
		if (params instanceof JSONObject) return (JSONObject) params;
		if (params instanceof JSONArray && ((JSONArray) params).optJSONObject(0) != null) return ((JSONArray) params).optJSONObject(0);
		return new JSONObject();
	}

	private static JSONObject query(JSONObject p) {
		JSONObject q = p.optJSONObject("query");
		return q == null ? new JSONObject() : q;
	}

	/** Sorts rendered entities by orderBy/orderDirection (ties by id) and cuts out page/limit (page 1-based). */
	private static JSONArray page(List<JSONObject> items, JSONObject p, String defaultOrder, Map<String, String> aliases) {
		String orderBy = p.optString("orderBy", defaultOrder);
		if (aliases != null && aliases.containsKey(orderBy)) orderBy = aliases.get(orderBy);
		boolean desc = p.optString("orderDirection", "ASC").equalsIgnoreCase("DESC");
		final String key = orderBy;
		Comparator<JSONObject> cmp = (a, b) -> {
			int c = compareValues(sortValue(a, key), sortValue(b, key));
			return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
		};
		items.sort(desc ? cmp.reversed() : cmp);
		int limit = Math.max(1, Math.min(PAGE_LIMIT_MAX, p.optInt("limit", 20)));
		int pageNum = Math.max(1, p.optInt("page", 1));
		JSONArray out = new JSONArray();
		for (int i = (pageNum - 1) * limit; i < items.size() && i < pageNum * limit; i++) out.put(items.get(i));
		return out;
	}

	private static Object sortValue(JSONObject o, String key) {
		if (key.equals("displayName")) {
			JSONObject n = o.optJSONObject("name");
			return n == null ? o.optString("name", null) : n.optString("displayName", null);
		}
		if (key.equals("givenName") || key.equals("familyName")) {
			JSONObject n = o.optJSONObject("name");
			return n == null ? null : n.optString(key, null);
		}
		Object v = o.opt(key);
		if (v instanceof JSONObject) {
			JSONObject j = (JSONObject) v;
			v = j.has("amount") ? j.opt("amount") : j.opt("name");
		}
		return isNull(v) ? null : v;
	}

	/** Like SQLite: nulls first, numbers numerically, text by code unit (binary collation). */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Number) return -1;
		if (b instanceof Number) return 1;
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private List<JSONObject> renderAll(String type) {
		List<JSONObject> list = new ArrayList<>();
		for (int id : table(type).keySet()) list.add(render(type, id));
		return list;
	}

	JSONArray findAccounts(Object params) {
		JSONObject p = findParams(params);
		return page(renderAll(ACCOUNTS), p, "name", null);
	}

	JSONArray findContacts(Object params) {
		JSONObject p = findParams(params);
		// The app's cache sorts contacts on the display name; givenName/name pages follow it.
		return page(renderAll(CONTACTS), p, "displayName", Map.of("givenName", "displayName", "name", "displayName"));
	}

	/** query: status (0 = open, i.e. below 10; else exact; or an array), filter (0 mine, 1 my team, 2 all). */
	JSONArray findLeads(Object params, int me) {
		JSONObject p = findParams(params), q = query(p);
		Set<Integer> statuses = q.has("status") ? idSet(q.opt("status"), "status") : null;
		int filter = q.has("filter") ? toInt(q.opt("filter"), "filter") : 2;
		if (filter < 0 || filter > 2) throw new ApiError(400, "Invalid filter: " + filter);
		Set<Integer> owners = filter == 0 ? Set.of(me) : filter == 1 ? teamOf(me) : null;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject l : table(LEADS).values()) {
			int status = l.optInt("status");
			if (statuses != null && !statuses.contains(status) && !(statuses.contains(0) && status < 10)) continue;
			if (owners != null && !owners.contains(l.optInt("assigneeId", -1))) continue;
			out.add(lead(l.optInt("id")));
		}
		return page(out, p, "id", null);
	}

	/** query: userId (participant; int or array), leadId, contactId, status (int or array). */
	JSONArray findActivities(Object params) {
		JSONObject p = findParams(params), q = query(p);
		Set<Integer> users = q.has("userId") ? idSet(q.opt("userId"), "userId") : null;
		Set<Integer> leadIds = q.has("leadId") ? idSet(q.opt("leadId"), "leadId") : null;
		Set<Integer> contactIds = q.has("contactId") ? idSet(q.opt("contactId"), "contactId") : null;
		Set<Integer> statuses = q.has("status") ? idSet(q.opt("status"), "status") : null;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : table(ACTIVITIES).values()) {
			if (statuses != null && !statuses.contains(a.optInt("status"))) continue;
			if (leadIds != null && !(a.has("leadId") && leadIds.contains(a.optInt("leadId")))) continue;
			if (users != null && !hasParticipant(a, USERS, users)) continue;
			if (contactIds != null && !hasParticipant(a, CONTACTS, contactIds)) continue;
			out.add(activity(a.optInt("id")));
		}
		return page(out, p, "startTime", null);
	}

	private static boolean hasParticipant(JSONObject activity, String type, Set<Integer> ids) {
		for (JSONObject r : refs(activity, "participants")) {
			if (type.equals(r.optString("entityType")) && ids.contains(r.optInt("id"))) return true;
		}
		return false;
	}

	JSONArray findActivityTypes(Object params) {
		return page(renderAll(ACTIVITY_TYPES), findParams(params), "id", null);
	}

	JSONArray findAll(String type) {
		JSONArray out = new JSONArray();
		for (int id : table(type).keySet()) out.put(render(type, id));
		return out;
	}

	/** query: entityType Leads/Accounts/Contacts and id. Notes, e-mails and activities, newest first by default. */
	JSONArray findTimeline(Object params) {
		JSONObject p = findParams(params), q = query(p);
		String type = canonicalType(q.optString("entityType", null));
		if (!LEADS.equals(type) && !ACCOUNTS.equals(type) && !CONTACTS.equals(type)) {
			throw new ApiError(400, "Timeline entityType must be Leads, Accounts or Contacts");
		}
		if (!q.has("id")) throw new ApiError(400, "Missing timeline id");
		int id = toInt(q.opt("id"), "id");
		require(type, id);
		List<JSONObject> items = new ArrayList<>();
		for (String t : new String[]{NOTES, EMAILS}) {
			for (JSONObject n : table(t).values()) {
				for (JSONObject on : refs(n, "on")) {
					if (type.equals(canonicalType(on.optString("entityType"))) && on.optInt("id") == id) {
						items.add(timelineItem(t, n.optInt("id")));
						break;
					}
				}
			}
		}
		for (JSONObject a : table(ACTIVITIES).values()) {
			if (activityOnTimeline(a, type, id)) items.add(timelineItem(ACTIVITIES, a.optInt("id")));
		}
		String orderBy = p.optString("orderBy", "time");
		JSONObject sort = obj("orderBy", orderBy.equals("id") ? "id" : "time", "orderDirection", p.optString("orderDirection", "DESC"),
				"limit", p.optInt("limit", 20), "page", p.optInt("page", 1));
		JSONArray out = page(items, sort, "time", null);
		for (int i = 0; i < out.length(); i++) out.optJSONObject(i).remove("time");
		return out;
	}

	private JSONObject timelineItem(String type, int id) {
		JSONObject o = render(type, id);
		// The app's timeline_sort: endTime for activities, date for notes, createdTime for e-mails.
		put(o, "time", type.equals(ACTIVITIES) ? o.optString("endTime") : type.equals(NOTES) ? o.optString("date") : o.optString("createdTime"));
		return o;
	}

	private boolean activityOnTimeline(JSONObject a, String type, int id) {
		Integer leadId = a.has("leadId") ? a.optInt("leadId") : null;
		switch (type) {
			case LEADS: return leadId != null && leadId == id;
			case CONTACTS: return hasParticipant(a, CONTACTS, Set.of(id));
			default: // an account: activities on its leads, or with its contacts
				if (leadId != null && table(LEADS).containsKey(leadId) && leadHasAccount(table(LEADS).get(leadId), id)) return true;
				for (JSONObject l : links) {
					if (l.optInt("accountId") == id && hasParticipant(a, CONTACTS, Set.of(l.optInt("contactId")))) return true;
				}
				return false;
		}
	}

	// ------------------------------------------------------------------ search

	static String searchText(Object params) {
		Object v = params instanceof JSONArray ? ((JSONArray) params).opt(0)
				: params instanceof JSONObject ? ((JSONObject) params).opt("string") : null;
		return isNull(v) ? "" : String.valueOf(v).trim().toLowerCase(Locale.ROOT);
	}

	JSONArray search(String type, String text) {
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject e : table(type).values()) {
			int id = e.optInt("id");
			String name = type.equals(CONTACTS) ? displayName(e) : e.optString("name");
			String extra = type.equals(USERS) ? e.optString("email")
					: type.equals(CONTACTS) ? joinValues(e.optJSONObject("email"))
					: type.equals(LEADS) && e.has("primaryAccountId") ? require(ACCOUNTS, e.optInt("primaryAccountId")).optString("name") : "";
			if (!name.toLowerCase(Locale.ROOT).contains(text) && !extra.toLowerCase(Locale.ROOT).contains(text)) continue;
			switch (type) {
				case ACCOUNTS: hits.add(accountStub(id, null)); break;
				case CONTACTS: hits.add(contactStub(id, null)); break;
				case USERS: hits.add(userStub(id)); break;
				case LEADS: hits.add(leadStub(id)); break;
				default: hits.add(obj("stub", true, "id", id, "entityType", type, "rev", e.optString("rev"), "name", name));
			}
		}
		hits.sort(Comparator.comparing((JSONObject o) -> o.optString("name").toLowerCase(Locale.ROOT)).thenComparing(o -> o.optInt("id")));
		JSONArray out = new JSONArray();
		for (int i = 0; i < hits.size() && i < SEARCH_CAP; i++) out.put(hits.get(i));
		return out;
	}

	private static String joinValues(JSONObject o) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) sb.append(o.optString(it.next())).append(' ');
		return sb.toString();
	}

	JSONArray searchContactsAndUsers(String text) {
		JSONArray out = new JSONArray();
		for (JSONArray part : new JSONArray[]{search(CONTACTS, text), search(USERS, text)}) {
			for (int i = 0; i < part.length() && out.length() < SEARCH_CAP; i++) out.put(part.opt(i));
		}
		return out;
	}

	// ------------------------------------------------------------------ new / edit

	/** Runs a create or edit: applies it, bumps the revs, renders the answer. */
	interface Change { int apply(); }

	/**
	 * Every write goes through here: the written entity gets a new rev. (Account-contact links are
	 * the one relation both sides edit, so commitLinks also bumps the other side of a changed link;
	 * derived values such as a lead's activity counts or the stubs of related entities do not.)
	 */
	JSONObject write(String type, Change change) {
		int id = change.apply();
		bump(table(type).get(id));
		return render(type, id);
	}

	private static void bump(JSONObject rec) {
		put(rec, "rev", String.valueOf(rec.optInt("rev", 0) + 1));
	}

	private static JSONObject body(Object params, String key) {
		JSONObject p = params instanceof JSONObject ? (JSONObject) params
				: params instanceof JSONArray ? ((JSONArray) params).optJSONObject(0) : null;
		JSONObject b = p == null ? null : p.optJSONObject(key);
		if (b == null) throw new ApiError(400, "Missing parameter " + key);
		return b;
	}

	/** editX: {"<x>Id":int, "rev":str (optional), "<x>":{changes}} -> the stored record, after the rev check. */
	private JSONObject editTarget(String type, Object params, String idKey) {
		if (!(params instanceof JSONObject) || isNull(((JSONObject) params).opt(idKey))) throw new ApiError(400, "Missing parameter " + idKey);
		JSONObject p = (JSONObject) params;
		JSONObject rec = require(type, toInt(p.opt(idKey), idKey));
		String rev = isNull(p.opt("rev")) ? "" : p.optString("rev");
		if (!rev.isEmpty() && !rev.equals(rec.optString("rev"))) {
			throw new ApiError(409, singular(type) + " " + rec.optInt("id") + " was changed by someone else (your rev " + rev
					+ ", current rev " + rec.optString("rev") + "); reload and try again");
		}
		return rec;
	}

	/** Resolves a list of references ({"id","entityType"?,"relationship"?,...}) to existing entities of one type. */
	private List<JSONObject> resolveRefs(Object v, String type, String what) {
		List<JSONObject> out = new ArrayList<>();
		if (isNull(v)) return out;
		if (!(v instanceof JSONArray)) throw new ApiError(400, what + " must be an array");
		JSONArray a = (JSONArray) v;
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject r = a.optJSONObject(i);
			if (r == null || isNull(r.opt("id"))) throw new ApiError(400, what + "[" + i + "] has no id");
			String t = r.has("entityType") ? canonicalType(r.optString("entityType")) : type;
			if (!type.equals(t)) throw new ApiError(400, what + "[" + i + "] is not of type " + type);
			int id = toInt(r.opt("id"), "id");
			require(type, id);
			if (seen.add(id)) out.add(r);
		}
		return out;
	}

	private static String relationship(JSONObject ref) {
		Object r = ref.opt("relationship");
		return isNull(r) || String.valueOf(r).isEmpty() ? null : String.valueOf(r);
	}

	// ---- accounts

	JSONObject newAccount(Object params, int me) {
		return newLinked(ACCOUNTS, "accountId", body(params, "account"), this::applyAccount);
	}

	JSONObject editAccount(Object params) {
		return editLinked(ACCOUNTS, "accountId", params, body(params, "account"), this::applyAccount);
	}

	/** Applies an account's or contact's fields to rec; returns its new links if given, else null. */
	private interface LinkedFields {
		List<JSONObject> apply(JSONObject rec, JSONObject b, boolean isNew, int id);
	}

	private JSONObject newLinked(String table, String side, JSONObject b, LinkedFields fields) {
		return write(table, () -> {
			JSONObject rec = obj("createdTime", now());
			List<JSONObject> newLinks = fields.apply(rec, b, true, -1);
			int id = newId(table);
			put(rec, "id", id);
			put(rec, "rev", "0");
			table(table).put(id, rec);
			commitLinks(side, id, newLinks);
			return id;
		});
	}

	private JSONObject editLinked(String table, String side, Object params, JSONObject b, LinkedFields fields) {
		JSONObject rec = editTarget(table, params, side);
		int id = rec.optInt("id");
		return write(table, () -> {
			JSONObject next = copy(rec);
			List<JSONObject> newLinks = fields.apply(next, b, false, id);
			table(table).put(id, next);
			commitLinks(side, id, newLinks);
			return id;
		});
	}

	/** Applies account fields to rec; returns the new contact links if "contacts" was given, else null. */
	private List<JSONObject> applyAccount(JSONObject rec, JSONObject b, boolean isNew, int id) {
		if (b.has("name") || isNew) {
			String name = isNull(b.opt("name")) ? "" : b.optString("name").trim();
			if (name.isEmpty()) throw new ApiError(400, "An account needs a name");
			put(rec, "name", name);
		}
		for (String k : new String[]{"industry", "accountType"}) {
			if (b.has(k)) {
				Object v = b.opt(k);
				String s = v instanceof JSONObject ? ((JSONObject) v).optString("name", "") : isNull(v) ? "" : String.valueOf(v);
				if (s.isEmpty()) rec.remove(k); else put(rec, k, s);
			}
		}
		applyKeyed(rec, b);
		if (!b.has("contacts")) return null;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : resolveRefs(b.opt("contacts"), CONTACTS, "contacts")) {
			out.add(obj("accountId", id, "contactId", r.optInt("id"), "relationship", relationship(r)));
		}
		return out;
	}

	/** Replaces the links on one side (accountId or contactId = id) with newLinks (null: keep). */
	private void commitLinks(String side, int id, List<JSONObject> newLinks) {
		if (newLinks == null) return;
		String other = side.equals("accountId") ? "contactId" : "accountId";
		Map<Integer, String> before = new HashMap<>(), after = new HashMap<>();
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject l : links) {
			if (l.optInt(side) != id) kept.add(l);
			else before.put(l.optInt(other), l.optString("relationship", ""));
		}
		for (JSONObject l : newLinks) {
			put(l, side, id);
			kept.add(l);
			after.put(l.optInt(other), l.optString("relationship", ""));
		}
		links = kept;
		Set<Integer> touched = new HashSet<>(before.keySet());
		touched.addAll(after.keySet());
		for (int o : touched) {
			if (!String.valueOf(before.get(o)).equals(String.valueOf(after.get(o)))) {
				bump(table(other.equals("contactId") ? CONTACTS : ACCOUNTS).get(o));
			}
		}
	}

	// ---- contacts

	JSONObject newContact(Object params, int me) {
		return newLinked(CONTACTS, "contactId", body(params, "contact"), this::applyContact);
	}

	JSONObject editContact(Object params) {
		return editLinked(CONTACTS, "contactId", params, body(params, "contact"), this::applyContact);
	}

	private List<JSONObject> applyContact(JSONObject rec, JSONObject b, boolean isNew, int id) {
		JSONObject name = rec.optJSONObject("name") == null ? new JSONObject() : copy(rec.optJSONObject("name"));
		Object n = b.opt("name");
		if (n instanceof JSONObject) {
			JSONObject nameObject = (JSONObject) n;
			if (nameObject.has("givenName") || nameObject.has("familyName")) {
				put(name, "givenName", nameObject.optString("givenName", "").trim());
				put(name, "familyName", nameObject.optString("familyName", "").trim());
			} else if (nameObject.has("displayName")) {
				splitName(name, nameObject.optString("displayName"));
			}
		} else if (!isNull(n)) {
			splitName(name, String.valueOf(n));
		}
		if (b.has("givenName")) put(name, "givenName", b.optString("givenName", "").trim());
		if (b.has("familyName")) put(name, "familyName", b.optString("familyName", "").trim());
		put(rec, "name", name);
		if ((isNew || b.has("name") || b.has("givenName") || b.has("familyName")) && displayName(rec).isEmpty()) {
			throw new ApiError(400, "A contact needs a name");
		}
		applyKeyed(rec, b);
		if (!b.has("accounts")) return null;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : resolveRefs(b.opt("accounts"), ACCOUNTS, "accounts")) {
			out.add(obj("contactId", id, "accountId", r.optInt("id"), "relationship", relationship(r)));
		}
		return out;
	}

	private static void splitName(JSONObject name, String full) {
		String s = full.trim().replaceAll("\\s+", " ");
		int sp = s.lastIndexOf(' ');
		put(name, "givenName", sp < 0 ? s : s.substring(0, sp));
		put(name, "familyName", sp < 0 ? "" : s.substring(sp + 1));
	}

	// ---- keyed data (url, email, phone, address): {"<label>": value}; "--primary" is added on output

	private static final String[] KEYED = {"url", "email", "phone", "address"};

	private static void applyKeyed(JSONObject rec, JSONObject b) {
		for (String k : KEYED) {
			if (!b.has(k)) continue;
			Object v = b.opt(k);
			if (isNull(v)) { rec.remove(k); continue; }
			if (!(v instanceof JSONObject)) throw new ApiError(400, k + " must be an object keyed by label");
			put(rec, k, v);
		}
		normalizeKeyed(rec);
	}

	private static void normalizeKeyed(JSONObject rec) {
		for (String k : KEYED) {
			JSONObject src = rec.optJSONObject(k);
			if (src == null) { rec.remove(k); continue; }
			JSONObject out = new JSONObject();
			for (Iterator<String> it = src.keys(); it.hasNext(); ) {
				String label = it.next();
				Object v = src.opt(label);
				if (label.equals("--primary") || isNull(v)) continue;
				if (k.equals("phone")) {
					JSONObject ph = v instanceof JSONObject ? copy((JSONObject) v) : obj("number", String.valueOf(v));
					if (ph.optString("number", "").trim().isEmpty()) continue;
					v = ph;
				} else if (k.equals("address")) {
					if (!(v instanceof JSONObject)) continue;
					JSONObject ad = new JSONObject();
					JSONObject in = (JSONObject) v;
					for (Iterator<String> f = in.keys(); f.hasNext(); ) {
						String fk = f.next();
						if (!isNull(in.opt(fk))) put(ad, fk, in.opt(fk));
					}
					v = ad;
				} else {
					v = String.valueOf(v).trim();
					if (((String) v).isEmpty()) continue;
				}
				put(out, label, v);
			}
			put(rec, k, out);
		}
	}

	private static void putKeyed(JSONObject out, JSONObject rec) {
		for (String k : KEYED) {
			JSONObject src = rec.optJSONObject(k);
			JSONObject o = src == null ? new JSONObject() : copy(src);
			Iterator<String> it = o.keys();
			if (it.hasNext()) put(o, "--primary", o.opt(it.next()));
			put(out, k, o);
		}
	}

	// ---- leads

	JSONObject newLead(Object params, int me) {
		JSONObject b = body(params, "lead");
		return write(LEADS, () -> {
			JSONObject rec = obj("status", 0, "completion", 0, "confidence", 0, "createdTime", now(),
					"assigneeId", me, "creatorId", me, "milestone", "Qualify");
			if (!table(MARKETS).isEmpty()) put(rec, "marketId", table(MARKETS).firstKey());
			int id = nextIds.get(LEADS);
			applyLead(rec, b, me);
			newId(LEADS);
			put(rec, "id", id);
			put(rec, "rev", "0");
			if (!rec.has("name")) {
				String acct = rec.has("primaryAccountId") ? table(ACCOUNTS).get(rec.optInt("primaryAccountId")).optString("name") : null;
				put(rec, "name", acct == null ? "Lead #" + id : acct + " #" + id);
			}
			table(LEADS).put(id, rec);
			return id;
		});
	}

	JSONObject editLead(Object params, int me) {
		JSONObject rec = editTarget(LEADS, params, "leadId");
		JSONObject b = body(params, "lead");
		int id = rec.optInt("id");
		return write(LEADS, () -> {
			JSONObject next = copy(rec);
			applyLead(next, b, me);
			table(LEADS).put(id, next);
			return id;
		});
	}

	private void applyLead(JSONObject rec, JSONObject b, int me) {
		if (b.has("name") && !b.optString("name", "").trim().isEmpty()) put(rec, "name", b.optString("name").trim());
		if (b.has("confidence") && !isNull(b.opt("confidence"))) {
			int c = toInt(b.opt("confidence"), "confidence");
			if (c < 0 || c > 100) throw new ApiError(400, "Confidence must be between 0 and 100");
			put(rec, "confidence", c);
		}
		if (b.has("completion") && !isNull(b.opt("completion"))) put(rec, "completion", Math.max(0, Math.min(100, toInt(b.opt("completion"), "completion"))));
		if (b.has("dueTime")) {
			if (isNull(b.opt("dueTime")) || b.optString("dueTime").isEmpty()) rec.remove("dueTime");
			else put(rec, "dueTime", normDate(b.opt("dueTime")));
		}
		if (b.has("market") || b.has("marketId")) {
			Object m = b.has("marketId") ? b.opt("marketId") : b.optJSONObject("market") == null ? null : b.optJSONObject("market").opt("id");
			if (isNull(m)) throw new ApiError(400, "market needs an id");
			put(rec, "marketId", require(MARKETS, toInt(m, "market id")).optInt("id"));
		}
		if (b.has("assignee") && b.optJSONObject("assignee") != null && b.optJSONObject("assignee").has("id")) {
			put(rec, "assigneeId", require(USERS, toInt(b.optJSONObject("assignee").opt("id"), "assignee id")).optInt("id"));
		}
		if (b.has("primaryAccount")) {
			JSONObject pa = b.optJSONObject("primaryAccount");
			if (pa == null || isNull(pa.opt("id"))) rec.remove("primaryAccountId");
			else put(rec, "primaryAccountId", require(ACCOUNTS, toInt(pa.opt("id"), "primaryAccount id")).optInt("id"));
			put(rec, "primaryAccountRelationship", pa == null ? null : relationship(pa));
		}
		if (b.has("accounts")) {
			JSONArray accounts = new JSONArray();
			for (JSONObject r : resolveRefs(b.opt("accounts"), ACCOUNTS, "accounts")) accounts.put(obj("id", r.optInt("id"), "relationship", relationship(r)));
			put(rec, "accounts", accounts);
		}
		// The primary account is listed on its own, never also among the other accounts.
		if (!rec.has("primaryAccountId") && rec.optJSONArray("accounts") != null && rec.optJSONArray("accounts").length() > 0) {
			put(rec, "primaryAccountId", rec.optJSONArray("accounts").optJSONObject(0).optInt("id"));
			put(rec, "primaryAccountRelationship", relationship(rec.optJSONArray("accounts").optJSONObject(0)));
		}
		if (rec.has("primaryAccountId")) {
			int i = refIndex(rec.optJSONArray("accounts"), rec.optInt("primaryAccountId"));
			if (i >= 0) rec.optJSONArray("accounts").remove(i);
		}
		if (b.has("contacts")) {
			JSONArray contacts = new JSONArray();
			for (JSONObject r : resolveRefs(b.opt("contacts"), CONTACTS, "contacts")) contacts.put(obj("id", r.optInt("id"), "relationship", relationship(r)));
			put(rec, "contacts", contacts);
		}
		if (b.has("products")) {
			JSONArray products = new JSONArray();
			for (JSONObject r : resolveRefs(b.opt("products"), PRODUCTS, "products")) {
				int q = isNull(r.opt("quantity")) ? 1 : toInt(r.opt("quantity"), "quantity");
				if (q < 0) throw new ApiError(400, "Quantity cannot be negative");
				JSONObject price = r.optJSONObject("price");
				if (price == null || isNull(price.opt("amount"))) price = listPrice(r.optInt("id"), rec.optInt("marketId", -1));
				else price = obj("amount", price.optDouble("amount", 0), "currency", price.optString("currency", "").isEmpty() ? null : price.optString("currency"));
				products.put(obj("id", r.optInt("id"), "quantity", q, "price", price, "relationship", relationship(r)));
			}
			put(rec, "products", products);
		}
		if (b.has("competitors")) {
			JSONArray competitors = new JSONArray();
			for (JSONObject r : resolveRefs(b.opt("competitors"), COMPETITORS, "competitors")) {
				int s = isNull(r.opt("status")) ? 0 : toInt(r.opt("status"), "competitor status");
				if (s < 0 || s > 2) throw new ApiError(400, "Competitor status must be 0, 1 or 2");
				competitors.put(obj("id", r.optInt("id"), "status", s, "relationship", relationship(r)));
			}
			put(rec, "competitors", competitors);
		}
		// Closing (outcome) and reopening (status 0). The app may re-send an earlier key with a
		// later save, so each only acts when it changes the state: an outcome closes an open
		// lead, status 0 reopens a closed one.
		boolean closed = rec.optInt("status") >= 10;
		JSONObject oc = b.optJSONObject("outcome");
		Integer newStatus = b.has("status") && !isNull(b.opt("status")) ? toInt(b.opt("status"), "status") : null;
		if (oc != null && (!closed || newStatus == null || newStatus != 0)) {
			JSONObject outcome = resolveOutcome(oc);
			if (!closed || rec.optInt("outcomeId") != outcome.optInt("id")) close(rec, outcome, b.has("dueTime"));
		} else if (newStatus != null && newStatus >= 10) {
			if (newStatus > 12) throw new ApiError(400, "Invalid lead status " + newStatus);
			if (rec.optInt("status") != newStatus) close(rec, firstOutcomeOfType(newStatus), b.has("dueTime"));
		} else if (newStatus != null) {
			if (newStatus != 0 && newStatus != 1) throw new ApiError(400, "Invalid lead status " + newStatus);
			if (closed) {
				rec.remove("outcomeId");
				rec.remove("closedTime");
			}
			put(rec, "status", newStatus);
		}
	}

	private void close(JSONObject rec, JSONObject outcome, boolean dueTimeGiven) {
		int type = outcome.optInt("type");
		put(rec, "status", type);
		put(rec, "outcomeId", outcome.optInt("id"));
		String now = now();
		put(rec, "closedTime", now);
		if (!dueTimeGiven) put(rec, "dueTime", now);
		if (type == 10) put(rec, "completion", 100);
	}

	private JSONObject resolveOutcome(JSONObject oc) {
		if (!isNull(oc.opt("id")) && table(OUTCOMES).containsKey(toInt(oc.opt("id"), "outcome id"))) {
			JSONObject o = table(OUTCOMES).get(toInt(oc.opt("id"), "outcome id"));
			if (!oc.has("type") || oc.optInt("type") == o.optInt("type")) return o;
		}
		if (oc.has("type")) return firstOutcomeOfType(oc.optInt("type"));
		throw new ApiError(400, "Unknown lead outcome " + oc.opt("id"));
	}

	private JSONObject firstOutcomeOfType(int type) {
		for (JSONObject o : table(OUTCOMES).values()) if (o.optInt("type") == type) return o;
		throw new ApiError(400, "No lead outcome of type " + type);
	}

	/** A product's price in the given market (or its first price). */
	private JSONObject listPrice(int productId, int marketId) {
		JSONArray prices = require(PRODUCTS, productId).optJSONArray("prices");
		JSONObject first = null;
		for (int i = 0; prices != null && i < prices.length(); i++) {
			JSONObject p = prices.optJSONObject(i);
			if (p == null) continue;
			if (first == null) first = p;
			if (p.optInt("marketId") == marketId) return copy(p.optJSONObject("price"));
		}
		return first == null ? obj("amount", 0, "currency", "USD") : copy(first.optJSONObject("price"));
	}

	// ---- activities

	JSONObject newActivity(Object params, int me) {
		JSONObject b = body(params, "activity");
		return write(ACTIVITIES, () -> {
			long start = (System.currentTimeMillis() / 3_600_000L + 1) * 3_600_000L;
			JSONObject rec = obj("status", 0, "isAllDay", false, "createdTime", now(), "creatorId", me,
					"startTime", fmt(start), "endTime", fmt(start + 3_600_000L),
					"participants", new JSONArray().put(obj("entityType", USERS, "id", me)));
			if (!table(ACTIVITY_TYPES).isEmpty()) put(rec, "activityTypeId", table(ACTIVITY_TYPES).firstKey());
			if (b.has("startTime") && !b.has("endTime")) {
				put(b, "endTime", fmt(parseDate(String.valueOf(b.opt("startTime"))) + 3_600_000L));
			}
			applyActivity(rec, b, me);
			if (rec.optString("name", "").isEmpty()) {
				put(rec, "name", rec.has("activityTypeId") ? table(ACTIVITY_TYPES).get(rec.optInt("activityTypeId")).optString("name") : "Activity");
			}
			int id = newId(ACTIVITIES);
			put(rec, "id", id);
			put(rec, "rev", "0");
			table(ACTIVITIES).put(id, rec);
			return id;
		});
	}

	JSONObject editActivity(Object params, int me) {
		JSONObject rec = editTarget(ACTIVITIES, params, "activityId");
		JSONObject b = body(params, "activity");
		int id = rec.optInt("id");
		return write(ACTIVITIES, () -> {
			JSONObject next = copy(rec);
			applyActivity(next, b, me);
			table(ACTIVITIES).put(id, next);
			return id;
		});
	}

	private void applyActivity(JSONObject rec, JSONObject b, int me) {
		if (!b.optString("name", "").trim().isEmpty()) put(rec, "name", b.optString("name").trim());
		if (b.has("description")) put(rec, "description", b.optString("description", ""));
		Object typeId = b.has("activityTypeId") ? b.opt("activityTypeId")
				: b.optJSONObject("activityType") != null ? b.optJSONObject("activityType").opt("id") : null;
		if (!isNull(typeId)) put(rec, "activityTypeId", require(ACTIVITY_TYPES, toInt(typeId, "activityTypeId")).optInt("id"));
		if (b.has("startTime")) put(rec, "startTime", normDate(b.opt("startTime")));
		if (b.has("endTime")) put(rec, "endTime", normDate(b.opt("endTime")));
		if (rec.optString("endTime").compareTo(rec.optString("startTime")) < 0) put(rec, "endTime", rec.optString("startTime"));
		if (b.has("isAllDay")) put(rec, "isAllDay", b.optBoolean("isAllDay", false));
		if (b.has("location")) {
			JSONObject loc = b.optJSONObject("location");
			if (loc == null) rec.remove("location");
			else {
				JSONObject clean = new JSONObject();
				for (Iterator<String> it = loc.keys(); it.hasNext(); ) {
					String k = it.next();
					if (!isNull(loc.opt(k)) && !"".equals(loc.opt(k))) put(clean, k, loc.opt(k));
				}
				if (clean.length() == 0) rec.remove("location"); else put(rec, "location", clean);
			}
		}
		if (b.has("participants")) {
			JSONArray in = b.optJSONArray("participants");
			if (in == null && !isNull(b.opt("participants"))) throw new ApiError(400, "participants must be an array");
			JSONArray out = new JSONArray();
			Set<String> seen = new HashSet<>();
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject r = in.optJSONObject(i);
				String t = r == null ? null : canonicalType(r.optString("entityType"));
				if (r == null || isNull(r.opt("id")) || !(USERS.equals(t) || CONTACTS.equals(t))) {
					throw new ApiError(400, "participants[" + i + "] must be a user or a contact with an id");
				}
				int pid = toInt(r.opt("id"), "participant id");
				require(t, pid);
				if (seen.add(t + ":" + pid)) out.put(obj("entityType", t, "id", pid));
			}
			put(rec, "participants", out);
		}
		if (b.has("lead")) {
			JSONObject l = b.optJSONObject("lead");
			if (l == null || isNull(l.opt("id"))) rec.remove("leadId");
			else put(rec, "leadId", require(LEADS, toInt(l.opt("id"), "lead id")).optInt("id"));
		}
		JSONObject logNote = b.optJSONObject("logNote");
		Integer status = b.has("status") && !isNull(b.opt("status")) ? toInt(b.opt("status"), "status") : null;
		if (status == null && logNote != null) status = 1;
		if (status != null) {
			if (status < -1 || status > 2) throw new ApiError(400, "Invalid activity status " + status);
			put(rec, "status", status == -1 ? 0 : status);
			if (status == 1) {
				JSONObject prev = rec.optJSONObject("logNote");
				String text = logNote != null ? logNote.optString("note", "") : prev != null ? prev.optString("note", "") : "";
				put(rec, "logNote", obj("note", text, "userId", me, "date", now()));
			} else {
				rec.remove("logNote");
			}
		}
	}
}
