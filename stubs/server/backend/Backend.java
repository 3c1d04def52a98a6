package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the app's backend, which can't be had: the PHP scripts the app calls (countries,
 * repeaters, QSO lists and requests to read; QSOs, requests, request flags and repeaters to push;
 * repeaters to delete), served on a loopback port with the JDK's own HTTP server, over data kept in
 * memory and loaded at start from a JSON data file (users, repeaters, qsos, requests). Every script
 * but the three readers of countries, repeaters and QSO lists wants the user and PIN of an account
 * of that file; a user changes and deletes only their own repeaters.
 */
public class Backend {
    public static final File DEFAULT_DATA = new File("stubs/server/data.json");
    static final List<String> REPEATER_KEYS = Arrays.asList("RepID", "DateInsert", "Submitter_Callsign",
            "Submitter_EMail", "Repeater_Callsign", "Freq_KHz", "Offset_Sign", "Offset_KHz", "Latitude", "Longitude",
            "PL_Tone", "DCS_Tone", "Echolink_Callsign", "Echolink_Num", "QTH", "Country", "Location", "Tags",
            "Range_km", "Note", "isActive", "dstarchar", "aprsdigit", "isduplex", "isdstar", "isecholink", "isdigi",
            "isaprs", "isbeacon", "isfusion", "QSOCnt", "lastdatechk");
    static final List<String> QSO_KEYS = Arrays.asList("qsooid", "repeaterid", "callsign", "dateinsert", "isheard",
            "istransmit", "readability", "audibility", "latitude", "longitude", "callsignto", "note");
    static final List<String> REQUEST_KEYS = Arrays.asList("requestid", "repeaterid", "callsign", "dateinsert",
            "reason", "additional", "contact", "isProcessed");

    private final HttpServer server;
    private final JSONObject data;

    private Backend(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apis/", this::handle);
        server.start();
    }

    public static Backend start() throws IOException, JSONException {
        return start(DEFAULT_DATA);
    }

    public static Backend start(File dataFile) throws IOException, JSONException {
        return new Backend(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    /** The base URL that SG.sDomain takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apis/";
    }

    public void stop() {
        server.stop(0);
    }

    /** One of the tables users, repeaters, qsos and requests, as it stands now. */
    public synchronized JSONArray table(String name) throws JSONException {
        return new JSONArray(data.getJSONArray(name).toString());
    }

    /** Adds a record to a table, as another user of the real server would. */
    public synchronized void add(String table, JSONObject record) throws JSONException {
        data.getJSONArray(table).put(record);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String script = exchange.getRequestURI().getPath().substring("/apis/".length());
            String form = exchange.getRequestMethod().equals("POST") ? read(exchange.getRequestBody())
                    : exchange.getRequestURI().getRawQuery();
            reply = answer(script, parse(form)).toString();
        } catch (Exception e) {
            reply = "{\"success\":0,\"message\":\"Server error: " + e + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields in order; a pair with no '=' has a null value, and a repeated key keeps its last value. */
    static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static String decoded(Map<String, String> fields, String name) throws IOException {
        String value = fields.get(name);
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private synchronized JSONObject answer(String script, Map<String, String> f) throws Exception {
        String user = decoded(f, "user");
        boolean needsUser = !Arrays.asList("get_all_countries.php", "get_all_repeaters.php",
                "get_qsolists_foreach_repid_v1.php").contains(script);
        if (needsUser && !isAccount(user, decoded(f, "pin"))) {
            return reply(0, "Wrong callsign or PIN");
        }
        JSONArray repeaters = data.getJSONArray("repeaters");
        switch (script) {
            case "get_all_countries.php": {
                TreeSet<String> names = new TreeSet<>();
                for (JSONObject r : records(repeaters)) {
                    if (!r.optString("Country").isEmpty() && !r.isNull("Country")) names.add(r.getString("Country"));
                }
                JSONArray countries = new JSONArray();
                for (String name : names) countries.put(new JSONObject().put("Country", name));
                return reply(1, "Countries found").put("countries", countries);
            }
            case "get_all_repeaters.php": {
                String countries = decoded(f, "countries");
                List<String> wanted = countries == null ? null : Arrays.asList(countries.replace("'", "").split(","));
                JSONArray list = new JSONArray();
                for (JSONObject r : records(repeaters)) {
                    if (wanted != null && !wanted.contains(r.optString("Country"))) continue;
                    JSONObject out = full(r, REPEATER_KEYS);
                    int count = 0;
                    String newest = null;
                    for (JSONObject q : records(data.getJSONArray("qsos"))) {
                        if (same(q.opt("repeaterid"), r.opt("RepID"))) {
                            count++;
                            String date = q.optString("dateinsert");
                            if (newest == null || date.compareTo(newest) > 0) newest = date;
                        }
                    }
                    list.put(out.put("QSOCnt", count).put("lastdatechk", newest == null ? JSONObject.NULL : newest));
                }
                return reply(1, "Repeaters found").put("repeaters", list);
            }
            case "get_qsolists_foreach_repid_v1.php": {
                String ids = decoded(f, "repeatersid");
                List<String> wanted = Arrays.asList(ids == null ? new String[0] : ids.split(","));
                JSONArray list = new JSONArray();
                for (JSONObject q : records(data.getJSONArray("qsos"))) {
                    if (wanted.contains(String.valueOf(q.opt("repeaterid")))) list.put(full(q, QSO_KEYS));
                }
                return reply(1, "QSOs found").put("qsos", list);
            }
            case "get_requests_foreach_repid.php": {
                JSONArray list = new JSONArray();
                for (JSONObject q : records(data.getJSONArray("requests"))) {
                    JSONObject r = find(repeaters, "RepID", q.opt("repeaterid"));
                    if (r != null && user.equals(r.optString("Submitter_Callsign"))) list.put(full(q, REQUEST_KEYS));
                }
                return reply(1, "Requests found").put("requests", list);
            }
            case "push_all_requestlist.php": {
                JSONObject q = find(data.getJSONArray("requests"), "requestid", f.get("requestid"));
                JSONObject r = q == null ? null : find(repeaters, "RepID", q.opt("repeaterid"));
                if (r == null) {
                    return reply(1, "Nothing left to update");
                }
                if (!user.equals(r.optString("Submitter_Callsign"))) {
                    return reply(0, "No such request on your repeaters");
                }
                q.put("isProcessed", f.get("isProcessed"));
                return reply(1, "Request updated");
            }
            case "push_all_qsos.php": {
                JSONArray qsos = data.getJSONArray("qsos");
                JSONObject q = new JSONObject().put("qsooid", nextId(qsos, "qsooid"));
                for (String key : QSO_KEYS.subList(1, QSO_KEYS.size())) q.put(key, value(f.get(key)));
                qsos.put(q.put("dateinsert", date(f.get("dateinsert"))));
                return reply(1, "QSO stored");
            }
            case "push_all_requests.php": {
                JSONArray requests = data.getJSONArray("requests");
                JSONObject q = new JSONObject().put("requestid", nextId(requests, "requestid"));
                for (String key : Arrays.asList("repeaterid", "callsign")) q.put(key, value(f.get(key)));
                for (String key : Arrays.asList("reason", "additional", "contact")) q.put(key, value(decoded(f, key)));
                requests.put(q.put("dateinsert", date(f.get("dateinsert"))).put("isProcessed", 0));
                return reply(1, "Request stored");
            }
            case "push_repeater.php": {
                JSONObject r = find(repeaters, "RepID", f.get("repeaterid"));
                if (r == null) {
                    r = new JSONObject().put("RepID", nextId(repeaters, "RepID"));
                    repeaters.put(r);
                } else if (!user.equals(r.optString("Submitter_Callsign"))) {
                    return reply(0, "Not your repeater");
                }
                for (String key : REPEATER_KEYS.subList(1, REPEATER_KEYS.size() - 2)) {
                    String name = key.toLowerCase();
                    if (!f.containsKey(name)) continue;
                    String v = name.equals("dateinsert") ? date(f.get(name))
                            : name.equals("freq_khz") ? f.get(name) : decoded(f, name);
                    r.put(key, value(v));
                }
                return reply(1, "Repeater stored");
            }
            case "delete_repeater.php": {
                JSONObject r = find(repeaters, "RepID", f.get("repeaterid"));
                if (r == null || !user.equals(r.optString("Submitter_Callsign"))) {
                    return reply(0, "Not your repeater");
                }
                List<JSONObject> kept = records(repeaters);
                kept.remove(r);
                data.put("repeaters", new JSONArray(kept));
                return reply(1, "Repeater deleted");
            }
            default:
                return reply(0, "No such script: " + script);
        }
    }

    private boolean isAccount(String user, String pin) throws JSONException {
        for (JSONObject u : records(data.getJSONArray("users"))) {
            if (u.optString("callsign").equals(user) && u.optString("pin").equals(pin)) return true;
        }
        return false;
    }

    private static JSONObject reply(int success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private static List<JSONObject> records(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject full(JSONObject record, List<String> keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) out.put(key, record.has(key) ? record.get(key) : JSONObject.NULL);
        return out;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static JSONObject find(JSONArray array, String key, Object id) throws JSONException {
        for (JSONObject record : records(array)) {
            if (same(record.opt(key), id)) return record;
        }
        return null;
    }

    private static int nextId(JSONArray array, String key) throws JSONException {
        int max = 0;
        for (JSONObject record : records(array)) max = Math.max(max, record.optInt(key));
        return max + 1;
    }

    private static Object value(String v) {
        return v == null ? JSONObject.NULL : v;
    }

    /** The app's "dd-MM-yy H:mm:ss" (hour space-padded) in the server's "yyyy-MM-dd HH:mm:ss". */
    static String date(String appDate) {
        if (appDate == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new SimpleDateFormat("dd-MM-yy H:mm:ss").parse(appDate.trim().replaceAll("\\s+", " ")));
        } catch (ParseException e) {
            return appDate;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
