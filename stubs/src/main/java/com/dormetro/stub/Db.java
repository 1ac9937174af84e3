// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's data, in memory. Records are kept in the wire form the app reads; keys starting with "_"
 * are the server's own and never leave it (see out).
 */
final class Db {
    static final class Err extends RuntimeException {
        final int code;

        Err(int code) {
            super(MSG[code]);
            this.code = code;
        }
    }

    private static final String[] MSG = {"None", "Internal error", "SQL connection error", "Invalid parameters",
            "Access token not match", "Country code empty", "Mobile number empty", "Image not found", "Record not found",
            "Version not match", "No user in list", "Temp file not found", "Country code not found", "Invalid phone number",
            "Chat message not found", "Verify token not match", "Verify code not match", "Organization not found",
            "Name already in use", "Group user not found", "User not found", "User already in group", "No permission",
            "Assign a new group admin before delete", "Group chat not found", "Invalid QR code", "Invalid file token",
            "Already checked out", "Cannot invite the same organization", "Not yet checked out", "Insert error",
            "Set error", "Delete error", "Gate no check in", "Chat member exists", "No invitation",
            "Record not found or already verified", "Gate no check out", "Gate cannot use invitation code",
            "Gate cannot find user", "Invalid chat invite code", "User deleted", "Error", "Error", "Error",
            "Last admin cannot leave the group"};

    record Up(String slot, int ft, int idx, String tok, long size) {}

    static final String QR = "https://pct.is?ic=";
    static final Map<Long, JSONObject> users = new LinkedHashMap<>(), devices = new LinkedHashMap<>(),
            hdrs = new LinkedHashMap<>(), dtls = new LinkedHashMap<>(), msgs = new LinkedHashMap<>(),
            orgs = new LinkedHashMap<>(), grps = new LinkedHashMap<>(), invites = new LinkedHashMap<>(),
            gates = new LinkedHashMap<>(), oas = new LinkedHashMap<>();
    /** Each user's own settings per chat, by "chat:user". */
    static final Map<String, JSONObject> mes = new HashMap<>();
    static final List<JSONObject> gateInvitors = new ArrayList<>(), gateImgs = new ArrayList<>(), notify = new ArrayList<>();
    static final Map<String, JSONObject> verifies = new HashMap<>(), oaTickets = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, List<Up>> uploads = new HashMap<>();
    /** Already handled SendRefIDs, "kind:user:ref" -> record id. */
    static final Map<String, Long> sent = new HashMap<>();
    /** SMS outbox: phone digits -> last text. */
    static final Map<String, String> sms = new HashMap<>();
    static byte[] lastLog = new byte[0];
    /** Device of the current request. */
    static long dev;
    private static long seq = 1000, rowVer, notifySeq;
    private static final SecureRandom rnd = new SecureRandom();

    static long id() { return ++seq; }

    static long rv() { return ++rowVer; }

    /** Offset of the server's clock, set by GET /stub/clock?shift=ms (records made "earlier" by tests). */
    static long shift;

    static long now() { return System.currentTimeMillis() + shift; }

    static String rand(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        return b.toString();
    }

    static String token(int n) { return rand("0123456789abcdef", n); }

    static String code(int n) { return rand("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", n); }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONArray a(Object... v) {
        JSONArray r = new JSONArray();
        for (Object x : v) r.put(x);
        return r;
    }

    static JSONObject out(JSONObject r) {
        JSONObject c = new JSONObject();
        for (String k : r.keySet()) if (!k.startsWith("_")) c.put(k, r.get(k));
        return c;
    }

    static JSONArray outAll(Collection<JSONObject> rs) {
        JSONArray r = new JSONArray();
        for (JSONObject x : rs) r.put(out(x));
        return r;
    }

    static JSONArray usersOut(Collection<Long> ids) {
        JSONArray r = new JSONArray();
        for (long id : new LinkedHashSet<>(ids)) if (users.containsKey(id)) r.put(out(users.get(id)));
        return r;
    }

    static List<Long> ids(JSONArray a, String key) {
        List<Long> r = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            if (x != null) r.add(x.optLong(key));
        }
        return r;
    }

    static List<Long> csv(String s) {
        List<Long> r = new ArrayList<>();
        for (String p : s.split(",")) if (p.trim().matches("-?[0-9]+")) r.add(Long.parseLong(p.trim()));
        return r;
    }

    /** Standard auth: the device token names the device, and the access token must be the one issued to it. */
    static long me(JSONObject q) {
        String ax = q.optString("ax");
        for (JSONObject d : devices.values()) {
            if (!d.getString("ax").equals(ax)) continue;
            if (!d.getString("_aw").equals(q.optString("aw")) || !users.containsKey(d.getLong("_u"))) break;
            d.put("gh", now());
            dev = d.getLong("gg");
            return d.getLong("_u");
        }
        throw new Err(4);
    }

    static JSONObject user(long id) {
        JSONObject u = users.get(id);
        if (u == null) throw new Err(20);
        return u;
    }

    static JSONObject newUser(String phone, String cc) {
        JSONObject u = o("m", id(), "w", rv(), "x", "", "y", phone, "ga", cc, "r", "", "s", "", "t", "",
                "gb", "", "gc", "", "gd", "", "ge", false, "gf", false, "_qr", "", "_acc", "");
        users.put(u.getLong("m"), u);
        return u;
    }

    /** Full phone form "+<cc><number>" of what a user typed or a contact holds, with the caller's country code. */
    static String full(String s, String cc) {
        String dg = s.replaceAll("[^0-9]", "");
        if (s.trim().startsWith("+")) return "+" + dg;
        if (dg.startsWith("00")) return "+" + dg.substring(2);
        return "+" + cc + dg.replaceFirst("^0+", "");
    }

    static JSONObject userByPhone(String fullPhone) {
        for (JSONObject u : users.values()) if (u.getString("y").equals(fullPhone)) return u;
        return null;
    }

    /** A typed number in full form: local with the caller's country code cc, or already in full form. */
    static List<String> typedForms(String typed, String cc) {
        return List.of(full(typed, cc), "+" + typed.replaceAll("[^0-9]", ""));
    }

    /** Registered users a typed number may mean: local form with the caller's code, or already in full form. */
    static List<JSONObject> usersByTyped(String typed, long caller) {
        List<JSONObject> r = new ArrayList<>();
        String cc = users.containsKey(caller) ? users.get(caller).getString("ga") : "";
        for (String p : typedForms(typed, cc)) {
            JSONObject u = userByPhone(p);
            if (u != null && !r.contains(u)) r.add(u);
        }
        return r;
    }

    static JSONObject userByTyped(String typed, long caller) {
        List<JSONObject> r = usersByTyped(typed, caller);
        return r.size() == 1 ? r.get(0) : null;
    }

    static JSONObject userByQr(String code) {
        if (code.isEmpty()) return null;
        for (JSONObject u : users.values()) {
            String qr = u.getString("_qr");
            if (!qr.isEmpty() && (qr.equals(code) || qr.equals(QR + code))) return u;
        }
        return null;
    }

    /** Pending items a device may hold; past that its queue is dropped and it must resync (End 2, then SetDeviceActive). */
    static final int QUEUE_MAX = 100;

    /** Queues a pending-notify item for every active device of the user but the one making this request. */
    static void push(long uid, int type, JSONObject body) {
        for (JSONObject d : devices.values()) {
            long gg = d.getLong("gg");
            if (d.getLong("_u") != uid || gg == dev || d.getInt("gi") == 0) continue;
            if (notify.stream().filter(n -> n.getLong("gg") == gg).count() >= QUEUE_MAX) {
                notify.removeIf(n -> n.getLong("gg") == gg);
                d.put("gi", 0);
            } else
                notify.add(o("iy", ++notifySeq, "gg", gg, "gm", type, "ja", body));
        }
    }

    static void dropDevice(long gg) {
        devices.remove(gg);
        notify.removeIf(n -> n.getLong("gg") == gg);
    }

    static List<Up> ups(long uid, long ref) {
        return ref == 0 ? List.of() : uploads.getOrDefault(uid + ":" + ref, List.of());
    }

    /** Puts the tokens (and sizes, when given) of files uploaded for function type ft into a record. */
    static void attach(JSONObject r, List<Up> ups, int ft, String... keys) {
        for (Up u : ups) {
            if (u.ft() != ft && u.ft() != 0) continue;
            int i = List.of("TN", "FS", "CS").indexOf(u.slot());
            r.put(keys[i], u.tok());
            if (keys.length > 3) r.put(keys[i + 3], u.size());
        }
    }

    static Set<Long> set(Collection<Long> c) { return new LinkedHashSet<>(c); }
}
