// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dormetro.stub.Db.*;

/** Organization/: organisations, their member rows (with car plates) and visitor invites. */
final class OrgApi {
    /** Pending-notify types as DrawerActivity.DoNotification reads them. */
    static final int PUSH_INVITE = 6, PUSH_INVITE_CHANGED = 7, PUSH_ORG = 21, PUSH_ORG_GRPS = 22;
    static final long ADMIN = 0x1, OFFICER = 0x8, CAN_INVITE = 0x10;

    static void register(Map<String, Stub.Api> m) {
        m.put("Organization/OrgMainInfo", OrgApi::orgInfo);
        m.put("Organization/DelOrgMain", q -> {
            long uid = me(q);
            JSONObject org = org(q.optLong("cj"));
            if (!has(grp(org.getLong("cj"), uid), ADMIN)) throw new Err(22);
            org.put("fi", now()).put("w", rv());
            pushOrg(org.getLong("cj"), org, List.of(), 0);
            return o("jn", 1, "jo", a(out(org)));
        });
        m.put("Organization/AddOrgGrp", q -> {
            long uid = me(q);
            JSONObject org = org(q.optLong("cj"));
            long cj = org.getLong("cj");
            if (!has(grp(cj, uid), ADMIN | OFFICER)) throw new Err(22);
            JSONArray ee = q.optJSONArray("ee");
            if (ee == null || ee.isEmpty()) throw new Err(10);
            for (long u : ids(ee, "m")) {
                user(u);
                if (grp(cj, u) != null) throw new Err(21);
            }
            List<JSONObject> added = new ArrayList<>();
            for (int i = 0; i < ee.length(); i++)
                added.add(addGrp(org, ee.getJSONObject(i).optLong("m"), ee.getJSONObject(i).optLong("em")));
            org.put("fj", grps(cj).size()).put("w", rv());
            pushOrg(cj, org, added, 0);
            return o("hv", outAll(added));
        });
        m.put("Organization/DelOrgGrp", OrgApi::delGrp);
        m.put("Organization/OrgGrpInfo", OrgApi::grpInfo);
        m.put("Organization/UpdateOrgAccessLevel", q -> {
            long uid = me(q);
            JSONObject org = org(q.optLong("cj"));
            if (!has(grp(org.getLong("cj"), uid), ADMIN)) throw new Err(22);
            long ef = q.optLong("ef"), fd = org.getLong("fd");
            if ((fd & 1) == 0) ef &= ~0x1L;
            if ((fd & 2) == 0) ef &= ~0x4L;
            org.put("ef", ef);
            for (String k : new String[]{"eg", "eh", "ei", "ej"}) org.put(k, q.optInt(k, org.getInt(k)));
            org.put("w", rv());
            pushOrg(org.getLong("cj"), org, List.of(), 0);
            return o("hu", a(out(org)));
        });
        m.put("Organization/GetOrgMainByID", q -> {
            me(q);
            JSONArray r = new JSONArray();
            for (long cj : ids(q.optJSONArray("cb"), "cj")) if (orgs.containsKey(cj)) r.put(out(orgs.get(cj)));
            return r;
        });
        m.put("Organization/GetOrgGrpByOrgID", q -> {
            long uid = me(q);
            List<JSONObject> r = new ArrayList<>();
            for (long cj : ids(q.optJSONArray("cb"), "cj")) if (grp(cj, uid) != null) r.addAll(grps(cj));
            return outAll(r);
        });
        m.put("Organization/AddOrgInvite", OrgApi::addInvite);
        m.put("Organization/SendInvite", OrgApi::addInvite);
        m.put("Organization/GetInviteList", OrgApi::inviteList);
        m.put("Organization/DelOrgInv", q -> {
            long uid = me(q);
            JSONObject inv = invites.get(q.optLong("ci"));
            if (inv == null) throw new Err(8);
            if (inv.getLong("cx") != uid) throw new Err(22);
            inv.put("fi", now()).put("w", rv());
            pushInvite(inv);
            return o("iq", a(out(inv)));
        });
        m.put("Organization/UpdateRecvInvite", q -> {
            long uid = me(q);
            JSONObject inv = invites.get(q.optLong("ci"));
            if (inv == null || inv.getLong("cy") != uid) throw new Err(35);
            if (inv.getLong("fy") == 0) inv.put("fy", now());
            inv.put("w", rv());
            return o("ci", inv.getLong("ci"), "gj", inv.getLong("fy"), "w", inv.getLong("w"));
        });
    }

    // ---- records

    static JSONObject org(long cj) {
        JSONObject org = orgs.get(cj);
        if (org == null || org.getLong("fi") != 0) throw new Err(17);
        return org;
    }

    static JSONObject grp(long cj, long uid) {
        for (JSONObject g : grps.values())
            if (g.getLong("cj") == cj && g.getLong("m") == uid && g.getLong("fi") == 0) return g;
        return null;
    }

    static List<JSONObject> grps(long cj) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject g : grps.values()) if (g.getLong("cj") == cj && g.getLong("fi") == 0) r.add(g);
        return r;
    }

    static boolean has(JSONObject g, long bits) {
        return g != null && (g.getLong("em") & bits) != 0;
    }

    static JSONArray plates(JSONObject g) {
        JSONArray r = new JSONArray(), ep = g.getJSONArray("ep");
        for (int i = 0; i < ep.length(); i++)
            r.put(o("fk", ep.getJSONObject(i).getInt("fk"), "el", g.getLong("el"), "fm", ep.getJSONObject(i).getString("fm")));
        return r;
    }

    static JSONObject addGrp(JSONObject org, long uid, long em) {
        long cj = org.getLong("cj");
        int index = 1;
        for (JSONObject g : grps.values()) if (g.getLong("cj") == cj) index++;
        JSONObject g = o("el", id(), "w", rv(), "cj", cj, "m", uid, "fk", index, "fl", "", "en", "", "dy", "", "em", em,
                "fi", 0, "ep", new JSONArray());
        grps.put(g.getLong("el"), g);
        return g;
    }

    /** Tells every member (and a removed one): 21 the organisation when given, 22 {io} the changed member rows when any. */
    static void pushOrg(long cj, JSONObject org, List<JSONObject> rows, long removed) {
        Set<Long> to = set(List.of());
        for (JSONObject g : grps(cj)) to.add(g.getLong("m"));
        if (removed != 0) to.add(removed);
        JSONObject io = o("io", outAll(rows));
        for (long u : to) {
            if (org != null) push(u, PUSH_ORG, out(org));
            if (!rows.isEmpty()) push(u, PUSH_ORG_GRPS, io);
        }
    }

    /** Type 7, an invite changed or deleted: to its visitor and to the inviter's other devices. */
    static void pushInvite(JSONObject inv) {
        for (long u : set(List.of(inv.getLong("cx"), inv.getLong("cy")))) if (u != 0) push(u, PUSH_INVITE_CHANGED, out(inv));
    }

    // ---- calls

    static Object orgInfo(JSONObject q) {
        long uid = me(q), cj = q.optLong("cj");
        JSONObject org;
        List<JSONObject> added = new ArrayList<>();
        JSONArray ee = q.optJSONArray("ee") == null ? new JSONArray() : q.optJSONArray("ee");
        for (long u : ids(ee, "m")) user(u);
        if (cj == 0) {
            String name = q.optString("ez").trim();
            if (name.isEmpty()) throw new Err(3);
            org = o("cj", id(), "w", rv(), "ez", name, "dy", q.optString("dy"), "dz", q.optString("dz"), "r", "", "s", "", "t", "",
                    "fi", 0, "fb", 1, "fc", 0, "fd", 3, "ef", q.optLong("ef"), "eg", 7, "eh", 24, "ei", 30, "ej", 12, "fj", 0);
            orgs.put(org.getLong("cj"), org);
            cj = org.getLong("cj");
            if (!ids(ee, "m").contains(uid)) added.add(addGrp(org, uid, ADMIN));
        } else {
            org = org(cj);
            if (!has(grp(cj, uid), ADMIN)) throw new Err(22);
            if (!q.optString("ez").trim().isEmpty()) org.put("ez", q.optString("ez").trim());
            if (q.has("dy")) org.put("dy", q.optString("dy"));
            if (q.has("dz")) org.put("dz", q.optString("dz"));
        }
        for (int i = 0; i < ee.length(); i++) {
            long u = ee.getJSONObject(i).optLong("m"), em = ee.getJSONObject(i).optLong("em");
            if (grp(cj, u) == null) added.add(addGrp(org, u, u == uid ? em | ADMIN : em));
        }
        attach(org, ups(uid, q.optLong("ey")), 5, "r", "s", "t");
        org.put("fj", grps(cj).size()).put("w", rv());
        pushOrg(cj, org, added, 0);
        List<Long> us = new ArrayList<>();
        for (JSONObject g : grps(cj)) us.add(g.getLong("m"));
        return o("hu", a(out(org)), "hv", outAll(grps(cj)), "ac", usersOut(us));
    }

    static Object delGrp(JSONObject q) {
        long uid = me(q);
        JSONObject g = grps.get(q.optLong("el"));
        if (g == null || g.getLong("fi") != 0) throw new Err(19);
        long cj = g.getLong("cj");
        JSONObject org = org(cj);
        if (g.getLong("m") != uid && !has(grp(cj, uid), ADMIN)) throw new Err(22);
        if (has(g, ADMIN) && grps(cj).stream().noneMatch(x -> x != g && has(x, ADMIN))) throw new Err(23);
        long t = now(), w = rv();
        g.put("fi", t).put("w", w);
        for (JSONObject inv : invites.values())
            if (inv.getLong("el") == g.getLong("el") && inv.getLong("fi") == 0) pushInvite(inv.put("fi", t).put("w", w));
        org.put("fj", grps(cj).size()).put("w", rv());
        pushOrg(cj, org, List.of(g), g.getLong("m"));
        return o("in", a(out(org)), "jp", a(out(g)), "jq", g.getLong("el"), "jr", w, "fi", t);
    }

    static Object grpInfo(JSONObject q) {
        long uid = me(q), cj = q.optLong("cj");
        JSONObject org = org(cj), g = grps.get(q.optLong("el")), mine = grp(cj, uid);
        if (g == null || g.getLong("cj") != cj || g.getLong("fi") != 0 || mine == null) throw new Err(19);
        boolean manager = has(mine, ADMIN | OFFICER), self = g.getLong("m") == uid;
        if (q.has("em")) {
            if (!has(mine, ADMIN)) throw new Err(22);
            if (has(g, ADMIN) && (q.optLong("em") & ADMIN) == 0 && grps(cj).stream().noneMatch(x -> x != g && has(x, ADMIN)))
                throw new Err(23);
            g.put("em", q.optLong("em"));
        }
        if (q.has("hj") || q.has("ep")) {
            if (!manager && !self) throw new Err(22);
            long lv = manager ? ~0L : org.getLong("ef");
            if ((lv & 0x8) != 0 && q.has("hj")) g.put("fl", q.optString("hj"));
            if ((lv & 0x10) != 0 && q.has("en")) g.put("en", q.optString("en"));
            if ((lv & 0x20) != 0 && q.has("dy")) g.put("dy", q.optString("dy"));
            if ((lv & 0x2) != 0) {
                JSONArray ep = new JSONArray(), in = q.optJSONArray("ep");
                if (!q.optBoolean("jz") && in != null)
                    for (int i = 0; i < in.length(); i++) {
                        String plate = in.getJSONObject(i).optString("fm").trim().toUpperCase();
                        if (!plate.isEmpty()) ep.put(o("fk", ep.length() + 1, "fm", plate));
                    }
                if (q.optBoolean("jz") || in != null) g.put("ep", ep);
            }
        }
        g.put("w", rv());
        pushOrg(cj, null, List.of(g), 0);
        return o("io", a(out(g)), "ip", plates(g), "jz", q.optBoolean("jz"));
    }

    static Object addInvite(JSONObject q) {
        long uid = me(q), ref = q.optLong("ey");
        String key = "inv:" + uid + ":" + ref;
        if (ref != 0 && sent.containsKey(key)) {
            List<JSONObject> done = new ArrayList<>();
            for (JSONObject inv : invites.values()) if (inv.getLong("fn") == sent.get(key)) done.add(inv);
            JSONArray r = outAll(done);
            if (!r.isEmpty()) r.getJSONObject(0).put("ey", ref);
            return o("iq", r);
        }
        long cj = q.optLong("cj");
        JSONObject org = org(cj), mine = grp(cj, uid);
        if (!has(mine, CAN_INVITE)) throw new Err(22);
        JSONArray ac = q.optJSONArray("ac");
        if (ac == null || ac.isEmpty()) throw new Err(10);
        long from = q.optLong("et"), to = q.optLong("eu");
        if (to < from) throw new Err(3);
        String cc = user(uid).getString("ga");
        List<String> phones = new ArrayList<>();
        List<JSONObject> visitors = new ArrayList<>();
        boolean nonApp = false;
        for (int i = 0; i < ac.length(); i++) {
            String fu = ac.getJSONObject(i).optString("fu");
            JSONObject u = userByPhone(full(fu, cc));
            if (u != null && grp(cj, u.getLong("m")) != null) throw new Err(28);
            phones.add(fu);
            visitors.add(u);
            nonApp |= u == null;
        }
        long days = (from - now()) / 86400000L, hours = (to - from) / 3600000L;
        if (days > org.getInt(nonApp ? "eg" : "ei") || hours > org.getInt(nonApp ? "eh" : "ej")) throw new Err(3);
        long fn = id(), t = now();
        JSONArray r = new JSONArray();
        for (int i = 0; i < phones.size(); i++) {
            JSONObject u = visitors.get(i);
            JSONObject inv = o("ci", id(), "fn", fn, "cj", cj, "el", mine.getLong("el"), "cx", uid, "cy", u == null ? 0 : u.getLong("m"),
                    "fu", phones.get(i), "fv", full(phones.get(i), cc), "cv", q.optString("cv"), "dy", q.optString("dy"),
                    "ew", q.optInt("ew", 1), "fo", QR + "ZHL" + accessCode(), "fp", QR + "PKV" + code(16),
                    "fq", t, "fr", from, "fs", to, "ft", q.optLong("ev"), "ea", q.optDouble("ea", 0), "eb", q.optDouble("eb", 0),
                    "w", rv(), "ex", q.optInt("ex"), "fi", 0, "fw", 0, "fx", 0, "fy", 0, "_used", 0);
            invites.put(inv.getLong("ci"), inv);
            if (u != null) push(u.getLong("m"), PUSH_INVITE, out(inv));
            r.put(out(inv));
        }
        sent.put(key, fn);
        r.getJSONObject(0).put("ey", ref);
        return o("iq", r);
    }

    /** The typed access code: the text after the QRCode1 prefix; it always holds a letter, so the gate tells it from a phone number. */
    static String accessCode() {
        while (true) {
            String c = rand("ABCDEFGHJKLMNPQRSTUVWXYZ", 2) + rand("23456789", 4);
            if (invites.values().stream().noneMatch(i -> i.getString("fo").endsWith("ZHL" + c))) return c;
        }
    }

    static Object inviteList(JSONObject q) {
        long uid = me(q), ci = q.optLong("ci"), cj = q.optLong("cj");
        boolean sentList = q.optLong("er") != 0, recvList = q.optLong("es") != 0;
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject inv : invites.values()) {
            if (inv.getLong("fi") != 0 || (ci > 0 && inv.getLong("ci") >= ci)) continue;
            if ((sentList && inv.getLong("cx") == uid && (cj == 0 || inv.getLong("cj") == cj)) || (recvList && inv.getLong("cy") == uid))
                r.add(inv);
        }
        r.sort(Comparator.comparingLong((JSONObject i) -> i.getLong("ci")).reversed());
        List<JSONObject> page = r.subList(0, Math.min(100, r.size()));
        List<Long> us = new ArrayList<>();
        for (JSONObject inv : page) {
            us.add(inv.getLong("cx"));
            us.add(inv.getLong("cy"));
        }
        return o("iq", outAll(page), "ac", usersOut(us), "ib", r.size() <= 100);
    }
}
