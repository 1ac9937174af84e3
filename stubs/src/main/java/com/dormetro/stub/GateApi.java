// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dormetro.stub.Db.*;

/** Gate/: visits (check-in, verify, check-out) of an organisation's gate, looked up by codes, and their reports. */
final class GateApi {
    /** Pending-notify type 27 ("visiting"): the visitor's invite after a check-in with it. */
    static final int PUSH_VISITING = 27;
    static final long GUARD = 0x4 | 0x20, REPORTS = 0x80 | 0x100;

    static void register(Map<String, Stub.Api> m) {
        m.put("Gate/CheckIn", GateApi::checkIn);
        m.put("Gate/CheckOut", GateApi::checkOut);
        m.put("Gate/CheckVerify", q -> {
            long uid = me(q);
            JSONObject g = visit(q, uid);
            g.put("mg", q.optString("mg")).put("w", rv());
            JSONObject mine = pendingRow(g, uid);
            if (mine != null) mine.put("me", now());
            addImages(g, ups(uid, q.optLong("ey")));
            return reply(List.of(g), false);
        });
        m.put("Gate/GetGateList", q -> {
            long uid = me(q), cj = q.optLong("cj"), ct = q.optLong("ct");
            guard(cj, uid);
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject g : gates.values())
                if (g.getLong("cj") == cj && g.getLong("fi") == 0 && (ct <= 0 || g.getLong("du") < ct)) r.add(g);
            return page(r, q.optInt("bj", 200));
        });
        m.put("Gate/GetGateListQuery", q -> {
            long uid = me(q);
            Predicate<JSONObject> where = new Query(q.optString("kc")).parse();
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject g : gates.values()) if (g.getLong("fi") == 0 && canSee(g, uid) && where.test(g)) r.add(g);
            return page(r, q.optInt("bj", 200));
        });
        m.put("Gate/GetCheckInByCode", q -> {
            long uid = me(q), cj = q.optLong("cj");
            guard(cj, uid);
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject g : gates.values()) if (g.getLong("cj") == cj && open(g) && matches(g, q.optInt("cp"), q.optString("cq"), uid)) r.add(g);
            return reply(r, true);
        });
        m.put("Gate/GetCheckInCount", q -> {
            long uid = me(q), cj = q.optLong("cj");
            guard(cj, uid);
            JSONObject u = userByTyped(q.optString("cq"), uid);
            if (u == null) return o("jb", "User not found");
            return o("jd", a(out(u)), "je", openCount(cj, u.getLong("m"), ""));
        });
        m.put("Gate/GetInvListNow", GateApi::invitesNow);
        m.put("Gate/GetGateUserByQRCode", q -> {
            long uid = me(q), cj = q.optLong("cj");
            guard(cj, uid);
            JSONObject u = userByQr(q.optString("co"));
            if (u == null) throw new Err(25);
            return o("je", openCount(cj, u.getLong("m"), ""), "jd", a(out(u)));
        });
        m.put("Gate/IsGateMemberCheckIn", q -> {
            long uid = me(q), cj = q.optLong("cj");
            guard(cj, uid);
            JSONObject u = q.optInt("cp") == 4 ? userByQr(q.optString("cq")) : userByTyped(q.optString("cq"), uid);
            if (u == null) throw new Err(39);
            return o("jc", OrgApi.grp(cj, u.getLong("m")) != null ? 1 : 0, "je", openCount(cj, u.getLong("m"), ""), "jd", a(out(u)));
        });
        m.put("Gate/RefNumCheckInList", q -> {
            long uid = me(q), cj = q.optLong("cj");
            guard(cj, uid);
            String cu = q.optString("cu").trim();
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject g : gates.values())
                if (!cu.isEmpty() && g.getLong("cj") == cj && open(g) && g.getString("cu").equalsIgnoreCase(cu)) r.add(g);
            return o("jg", outAll(r));
        });
        m.put("Gate/GetInvitorVerifyPendingList", q -> {
            long uid = me(q), cj = q.optLong("cj");
            String dv = q.optString("dv").trim().toLowerCase();
            JSONArray r = new JSONArray();
            for (JSONObject g : gates.values()) {
                int cw = g.getInt("cw");
                if (g.getLong("cj") != cj || g.getLong("fi") != 0 || (cw != 3 && cw != 6) || pendingRow(g, uid) == null) continue;
                if (!dv.isEmpty() && !(g.getString("da") + " " + g.getString("cz") + " " + g.getString("cu")).toLowerCase().contains(dv)) continue;
                r.put(o("du", g.getLong("du"), "da", g.getString("da"), "cu", g.getString("cu"), "gk", g.getLong("gk"),
                        "dd", g.getString("dd"), "de", g.getString("de"), "cj", cj, "cz", g.getString("cz")));
            }
            return o("ji", r);
        });
        m.put("Gate/VerifyVisitor", q -> {
            long uid = me(q);
            JSONObject g = gates.get(q.optLong("du"));
            JSONObject row = g == null || g.getLong("cj") != q.optLong("cj") ? null : pendingRow(g, uid);
            if (row == null) throw new Err(36);
            row.put("me", now());
            g.put("w", rv());
            return reply(List.of(g), false);
        });
    }

    // ---- records

    static void guard(long cj, long uid) {
        OrgApi.org(cj);
        if (!OrgApi.has(OrgApi.grp(cj, uid), GUARD)) throw new Err(22);
    }

    static boolean open(JSONObject g) {
        return g.getLong("fi") == 0 && !g.getBoolean("dq");
    }

    static int openCount(long cj, long uid, String phone) {
        int n = 0;
        for (JSONObject g : gates.values())
            if (g.getLong("cj") == cj && open(g) && (uid != 0 ? g.getLong("cy") == uid : g.getString("cz").equals(phone))) n++;
        return n;
    }

    static List<JSONObject> rows(List<JSONObject> all, JSONObject g) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject x : all) if (x.getLong("du") == g.getLong("du")) r.add(x);
        return r;
    }

    static JSONObject pendingRow(JSONObject g, long uid) {
        for (JSONObject r : rows(gateInvitors, g)) if (r.getLong("cx") == uid && r.getLong("me") == 0) return r;
        return null;
    }

    static boolean canSee(JSONObject g, long uid) {
        if (g.getLong("cy") == uid || OrgApi.has(OrgApi.grp(g.getLong("cj"), uid), GUARD | REPORTS)) return true;
        for (JSONObject r : rows(gateInvitors, g)) if (r.getLong("cx") == uid) return true;
        return false;
    }

    /** Shape G: the visits with their invitor rows and images; lists also carry users and the load-end flag. */
    static JSONObject reply(List<JSONObject> gs, boolean list) {
        List<JSONObject> inv = new ArrayList<>(), img = new ArrayList<>();
        for (JSONObject g : gs) {
            inv.addAll(rows(gateInvitors, g));
            img.addAll(rows(gateImgs, g));
        }
        return o(list ? "jf" : "jk", outAll(gs), "jg", outAll(inv), "jh", outAll(img));
    }

    static JSONObject page(List<JSONObject> r, int n) {
        r.sort(Comparator.comparingLong((JSONObject g) -> g.getLong("du")).reversed());
        List<JSONObject> p = r.subList(0, Math.min(Math.max(n, 1), r.size()));
        JSONObject out = reply(p, true);
        List<Long> us = new ArrayList<>();
        for (JSONObject g : p) for (String k : new String[]{"cy", "di", "dl"}) if (g.getLong(k) != 0) us.add(g.getLong(k));
        for (int i = 0; i < out.getJSONArray("jg").length(); i++) us.add(out.getJSONArray("jg").getJSONObject(i).getLong("cx"));
        return out.put("ac", usersOut(us)).put("ib", r.size() <= p.size());
    }

    static void addImages(JSONObject g, List<Up> ups) {
        for (Up u : ups) {
            if (u.ft() != 6 && u.ft() != 7 && u.ft() != 9) continue;
            JSONObject row = null;
            for (JSONObject x : rows(gateImgs, g)) if (x.getInt("gm") == u.ft() && x.getInt("fk") == u.idx()) row = x;
            if (row == null) {
                row = o("du", g.getLong("du"), "fk", u.idx(), "gm", u.ft(), "r", "", "s", "", "t", "");
                gateImgs.add(row);
            }
            attach(row, List.of(u), u.ft(), "r", "s", "t");
        }
    }

    /** The visit a check-out or verify names, in an organisation where the caller guards. */
    static JSONObject visit(JSONObject q, long uid) {
        long cj = q.optLong("cj");
        guard(cj, uid);
        JSONObject g = gates.get(q.optLong("du"));
        if (g == null || g.getLong("cj") != cj || g.getLong("fi") != 0) throw new Err(33);
        return g;
    }

    static boolean phoneMatch(String stored, String typed, long caller) {
        if (stored.isEmpty()) return false;
        String cc = user(caller).getString("ga");
        return typedForms(typed, cc).contains(full(stored, cc));
    }

    static boolean codeMatch(JSONObject inv, int cp, String code, long caller) {
        return switch (cp) {
            case 2 -> inv.getString("fo").equalsIgnoreCase(code) || inv.getString("fo").equalsIgnoreCase(QR + "ZHL" + code.trim());
            case 3 -> inv.getString("fp").equals(code);
            case 4 -> {
                JSONObject u = userByQr(code);
                yield inv.getString("fo").equals(code) || (u != null && inv.getLong("cy") == u.getLong("m"));
            }
            default -> phoneMatch(inv.getString("fv"), code, caller);
        };
    }

    static boolean matches(JSONObject g, int cp, String code, long caller) {
        if (cp == 7) return !code.isBlank() && g.getString("cu").equalsIgnoreCase(code.trim());
        if (cp == 2 || cp == 3 || (cp == 4 && userByQr(code) == null)) {
            for (JSONObject r : rows(gateInvitors, g)) {
                JSONObject inv = invites.get(r.optLong("_ci"));
                if (inv != null && codeMatch(inv, cp, code, caller)) return true;
            }
            return false;
        }
        if (cp == 4) {
            JSONObject u = userByQr(code);
            return u != null && g.getLong("cy") == u.getLong("m");
        }
        JSONObject v = users.get(g.getLong("cy"));
        return phoneMatch(g.getString("cz"), code, caller) || (v != null && phoneMatch(v.getString("y"), code, caller));
    }

    // ---- calls

    static Object checkIn(JSONObject q) {
        long uid = me(q), ref = q.optLong("ey"), cj = q.optLong("cj");
        String key = "gate:" + uid + ":" + ref;
        if (ref != 0 && sent.containsKey(key)) return reply(List.of(gates.get(sent.get(key))), false);
        guard(cj, uid);
        JSONObject org = OrgApi.org(cj);
        long cy = q.optLong("cy"), dk = q.optLong("dk"), t = now();
        if (cy != 0 && openCount(cj, cy, "") > 0) throw new Err(29);
        JSONObject g = o("du", id(), "w", rv(), "ey", ref, "cj", cj, "ez", org.getString("ez"), "cw", q.optInt("cw"), "di", uid,
                "dl", dk != 0 ? (q.optLong("dl") != 0 ? q.optLong("dl") : uid) : 0, "cy", cy, "gk", t, "gl", dk != 0 ? t : 0,
                "dq", dk != 0 || q.optBoolean("dq"), "fi", 0, "mg", "");
        for (String k : new String[]{"da", "cz", "db", "cu", "cv", "dm", "dn", "dd", "de", "df"}) g.put(k, q.optString(k));
        for (String k : new String[]{"dg", "dj"}) g.put(k, q.optInt(k));
        for (String k : new String[]{"dh", "dk"}) g.put(k, q.optLong(k));
        for (String k : new String[]{"do", "dp", "dr", "ds"}) g.put(k, q.optDouble(k, 0));
        g.put("dc", q.optLong("dc") != 0 ? q.optLong("dc") : t);
        JSONObject visitor = users.get(cy);
        if (visitor != null && g.getString("dd").isEmpty())
            g.put("dd", visitor.getString("gb")).put("de", visitor.getString("gc")).put("df", visitor.getString("gd"));
        gates.put(g.getLong("du"), g);
        JSONArray dt = q.optJSONArray("dt") == null ? new JSONArray() : q.optJSONArray("dt");
        int index = 1;
        for (int i = 0; i < dt.length(); i++) {
            JSONObject x = dt.getJSONObject(i), inv = invites.get(x.optLong("ci"));
            if (inv == null || inv.getLong("cj") != cj || inv.getLong("fi") != 0) throw new Err(35);
            gateInvitors.add(o("du", g.getLong("du"), "fk", index++, "cx", inv.getLong("cx"), "gn", x.optString("gn"),
                    "go", x.optString("go"), "gp", x.optString("gp"), "gq", x.optString("gq"), "me", 0, "_ci", inv.getLong("ci")));
            if (inv.getLong("fw") == 0) inv.put("fw", t);
            if (dk != 0) inv.put("fx", t);
            inv.put("_used", inv.getInt("_used") + 1).put("w", rv());
            if (inv.getLong("cy") != 0) push(inv.getLong("cy"), PUSH_VISITING, out(inv));
        }
        JSONObject host = dt.isEmpty() ? users.get(q.optLong("cx")) : null;
        if (host != null)
            gateInvitors.add(o("du", g.getLong("du"), "fk", index, "cx", host.getLong("m"), "gn", host.getString("x"),
                    "go", host.getString("gb"), "gp", host.getString("gc"), "gq", host.getString("gd"), "me", 0, "_ci", 0));
        addImages(g, ups(uid, ref));
        sent.put(key, g.getLong("du"));
        return reply(List.of(g), false);
    }

    static Object checkOut(JSONObject q) {
        long uid = me(q), ref = q.optLong("ey");
        String key = "gateout:" + uid + ":" + ref;
        if (ref != 0 && sent.containsKey(key)) return reply(List.of(gates.get(sent.get(key))), false);
        JSONObject g = visit(q, uid);
        if (g.getLong("gl") != 0) throw new Err(27);
        long t = now();
        g.put("dl", uid).put("dj", q.optInt("dj")).put("dn", q.optString("dn")).put("dk", q.optLong("dk") != 0 ? q.optLong("dk") : t)
                .put("gl", t).put("dr", q.optDouble("dr", 0)).put("ds", q.optDouble("ds", 0)).put("dq", true).put("w", rv());
        for (JSONObject r : rows(gateInvitors, g)) {
            JSONObject inv = invites.get(r.optLong("_ci"));
            if (inv != null) inv.put("fx", t).put("w", rv());
        }
        addImages(g, ups(uid, ref));
        sent.put(key, g.getLong("du"));
        return reply(List.of(g), false);
    }

    static Object invitesNow(JSONObject q) {
        long uid = me(q), cj = q.optLong("cj"), t = now();
        int cp = q.optInt("cp");
        String code = q.optString("cq");
        guard(cj, uid);
        JSONObject visitor = cp == 4 ? userByQr(code) : (cp == 6 || cp == 0) ? userByTyped(code, uid) : null;
        JSONArray jt = new JSONArray();
        List<Long> hosts = new ArrayList<>();
        String phone = "";
        for (JSONObject inv : invites.values()) {
            if (inv.getLong("cj") != cj || inv.getLong("fi") != 0 || inv.getLong("fr") > t || inv.getLong("fs") < t) continue;
            if (inv.getInt("ex") != 0 && inv.getInt("_used") >= inv.getInt("ex")) continue;
            boolean hit = codeMatch(inv, cp, code, uid) || (visitor != null && inv.getLong("cy") == visitor.getLong("m"));
            if (!hit) continue;
            jt.put(o("ci", inv.getLong("ci"), "cx", inv.getLong("cx"), "cy", inv.getLong("cy"), "cv", inv.getString("cv"), "dy", inv.getString("dy")));
            hosts.add(inv.getLong("cx"));
            if (visitor == null && inv.getLong("cy") != 0) visitor = users.get(inv.getLong("cy"));
            phone = inv.getString("fv");
        }
        List<Long> us = new ArrayList<>();
        if (visitor != null) {
            us.add(visitor.getLong("m"));
            us.addAll(hosts);
        }
        long vid = visitor == null ? 0 : visitor.getLong("m");
        return o("je", openCount(cj, vid, phone), "jc", vid != 0 && OrgApi.grp(cj, vid) != null ? 1 : 0, "jt", jt,
                "jd", usersOut(us), "gj", t);
    }

    /**
     * The report and list filter the app sends: col op value, col LIKE 'x%', col BETWEEN a AND b,
     * AND/OR and parentheses, over the visit's columns (lists of values where a visit has several invitors).
     */
    static final class Query {
        private final List<String> tok = new ArrayList<>();
        private int pos;

        Query(String s) {
            Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|-?[0-9]+(?:\\.[0-9]+)?|<=|>=|<>|!=|[=<>(),])").matcher(s);
            int at = 0;
            while (at < s.length() && m.find(at) && m.start() == at) {
                tok.add(m.group(1));
                at = m.end();
            }
            if (!s.substring(at).isBlank()) throw new Err(3);
        }

        Predicate<JSONObject> parse() {
            if (tok.isEmpty()) return g -> true;
            Predicate<JSONObject> p = or();
            if (pos != tok.size()) throw new Err(3);
            return p;
        }

        private String peek() { return pos < tok.size() ? tok.get(pos) : ""; }

        private String next() {
            if (pos >= tok.size()) throw new Err(3);
            return tok.get(pos++);
        }

        private boolean accept(String word) {
            if (!peek().equalsIgnoreCase(word)) return false;
            pos++;
            return true;
        }

        private Predicate<JSONObject> or() {
            Predicate<JSONObject> p = and();
            while (accept("OR")) p = p.or(and());
            return p;
        }

        private Predicate<JSONObject> and() {
            Predicate<JSONObject> p = atom();
            while (accept("AND")) p = p.and(atom());
            return p;
        }

        private Predicate<JSONObject> atom() {
            if (accept("(")) {
                Predicate<JSONObject> p = or();
                if (!accept(")")) throw new Err(3);
                return p;
            }
            String col = next().toLowerCase();
            column(col, null);
            if (accept("LIKE")) {
                Pattern re = Pattern.compile(like(value()), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                return g -> column(col, g).stream().anyMatch(v -> re.matcher(v).matches());
            }
            if (accept("BETWEEN")) {
                String lo = value();
                if (!accept("AND")) throw new Err(3);
                String hi = value();
                return g -> column(col, g).stream().anyMatch(v -> cmp(v, lo) >= 0 && cmp(v, hi) <= 0);
            }
            String op = next();
            String val = value();
            return g -> column(col, g).stream().anyMatch(v -> {
                int c = cmp(v, val);
                return switch (op) {
                    case "=" -> c == 0;
                    case "<" -> c < 0;
                    case ">" -> c > 0;
                    case "<=" -> c <= 0;
                    case ">=" -> c >= 0;
                    case "<>", "!=" -> c != 0;
                    default -> throw new Err(3);
                };
            });
        }

        /** A literal, or a function of one (the date conversion): its value as text. */
        private String value() {
            String t = next();
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            if (accept("(")) {
                String v = value();
                if (!accept(")")) throw new Err(3);
                return v;
            }
            return t;
        }

        private static String like(String pattern) {
            StringBuilder b = new StringBuilder();
            for (char ch : pattern.toCharArray())
                b.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            return b.toString();
        }

        private static int cmp(String a, String b) {
            try {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e) {
                return a.compareToIgnoreCase(b);
            }
        }

        /** Values of a column for a visit; with g == null only checks that the column exists. */
        private static List<String> column(String col, JSONObject g) {
            List<String> r = new ArrayList<>();
            String[] src;
            switch (col) {
                case "gatehdrid" -> src = new String[]{"du"};
                case "orgmainid" -> src = new String[]{"cj"};
                case "gatehdrvisitorid" -> src = new String[]{"cy"};
                case "gatehdrvisitorname" -> src = new String[]{"da"};
                case "gatehdrvisitorhpno" -> src = new String[]{"cz"};
                case "gatehdrsvrcheckindate" -> src = new String[]{"gk"};
                case "gatehdrsvrcheckoutdate" -> src = new String[]{"gl"};
                case "userfullmobilenumvisitor" -> src = new String[]{"cy", "y"};
                case "userdisplaynameguardcheckin" -> src = new String[]{"di", "x"};
                case "userfullmobilenumguardcheckin" -> src = new String[]{"di", "y"};
                case "userdisplaynameguardcheckout" -> src = new String[]{"dl", "x"};
                case "userfullmobilenumguardcheckout" -> src = new String[]{"dl", "y"};
                case "gateinvitoruserid", "gateinvitorname", "userfullmobilenuminvitor" -> {
                    if (g == null) return r;
                    for (JSONObject row : rows(gateInvitors, g)) {
                        if (col.equals("gateinvitoruserid")) r.add(String.valueOf(row.getLong("cx")));
                        else if (col.equals("gateinvitorname")) r.add(row.getString("gn"));
                        else if (users.containsKey(row.getLong("cx"))) r.add(users.get(row.getLong("cx")).getString("y"));
                    }
                    return r;
                }
                default -> throw new Err(3);
            }
            if (g == null) return r;
            if (src.length == 1) r.add(String.valueOf(g.get(src[0])));
            else if (users.containsKey(g.getLong(src[0]))) r.add(users.get(g.getLong(src[0])).getString(src[1]));
            return r;
        }
    }
}
