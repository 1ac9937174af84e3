// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dormetro.stub.Db.*;

/** Common/ (files, pending notifications, full sync, QR codes) and OfficialAccount/ with its portal page. */
final class CommonApi {
    /** Official-account menu cells as the app reads them: four keys each, columns 1..3 by rows 1..5. */
    private static final String CELLS = "nhnknqnr nsntnunv nwnxnynz papbpcpd pepfpgph pipjpkpl pmpnpopp pqprpspt pupvpwpx pypzqaqb"
            + " qcqdqeqf qgqhqiqj qkqlqmqn qoqpqqqr qsqtquqv";

    static void register(Map<String, Stub.Api> m) {
        m.put("Common/SaveFile", CommonApi::saveFile);
        m.put("Common/SaveLog", q -> {
            for (Stub.Part p : Stub.parts) if (!p.file().isEmpty() || !p.name().equals("JsonData")) lastLog = p.data();
            System.out.println("log received: " + q.optString("mf") + " (" + lastLog.length + " bytes)");
            return new JSONObject();
        });
        m.put("Common/GetFilePath", q -> {
            me(q);
            String tok = q.optString("bv");
            return o("js", files.containsKey(tok) ? "/files/" + tok : "");
        });
        m.put("Common/GetPendingNotify", CommonApi::pending);
        m.put("Common/RefreshDBTable", CommonApi::refresh);
        m.put("Common/ChangeUserQRCode", q -> {
            JSONObject u = user(me(q));
            u.put("_qr", QR + "YGN" + code(16));
            if (u.getString("_acc").isEmpty()) u.put("_acc", token(20));
            return o("co", u.getString("_qr"), "bp", u.getString("_acc"));
        });
        m.put("Common/ChangeInviteQRCode2", q -> {
            long uid = me(q);
            JSONObject inv = invites.get(q.optLong("ci"));
            if (inv == null || inv.getLong("cy") != uid) throw new Err(35);
            OrgApi.pushInvite(inv.put("fp", QR + "PKV" + code(16)).put("w", rv()));
            return o("co", inv.getString("fp"));
        });
        m.put("OfficialAccount/GetOAList", q -> {
            long uid = me(q);
            JSONArray r = new JSONArray();
            for (JSONObject oa : oas.values()) if (oa.getString("_code").isEmpty() || added(uid).contains(oa.getLong("nf"))) r.put(oaOut(oa));
            return o("nl", r);
        });
        m.put("OfficialAccount/AddOAHdr", q -> {
            long uid = me(q);
            String code = q.optString("cq").trim();
            for (JSONObject oa : oas.values())
                if (!code.isEmpty() && oa.getString("_code").equalsIgnoreCase(code))
                    return o("nl", added(uid).add(oa.getLong("nf")) ? a(oaOut(oa)) : a());
            throw new Err(8);
        });
        m.put("OfficialAccount/GetOAEncrypt", q -> {
            long uid = me(q);
            JSONObject oa = oas.get(q.optLong("nf"));
            if (oa == null) throw new Err(8);
            if (!oa.getString("nm").equals(q.optString("nm"))) throw new Err(22);
            String t = token(24);
            oaTickets.put(t, o("_u", uid, "_phone", q.optString("y"), "_lang", q.optString("no"), "_oa", oa.getLong("nf"), "_at", now()));
            return o("np", t);
        });
        seedOfficialAccounts();
    }

    static Object saveFile(JSONObject q) {
        long uid = me(q), ref = q.optLong("ey");
        List<Up> ups = new ArrayList<>();
        for (Stub.Part p : Stub.parts) {
            String n = p.name();
            int ft = 0, idx = 0;
            if (n.matches("(TN|FS|CS)_[0-9]+_[0-9]+")) {
                String[] s = n.split("_");
                ft = Integer.parseInt(s[1]);
                idx = Integer.parseInt(s[2]);
            } else if (!n.matches("(TN|FS|CS)FileSend")) {
                continue;
            }
            String ext = p.file().contains(".") ? p.file().substring(p.file().lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "") : "";
            String tok = token(20) + (ext.isEmpty() ? "" : "." + (ext.length() > 8 ? ext.substring(0, 8) : ext));
            files.put(tok, p.data());
            ups.add(new Up(n.substring(0, 2), ft, idx, tok, p.data().length));
        }
        uploads.put(uid + ":" + ref, ups);
        return o("ey", ref);
    }

    static Object pending(JSONObject q) {
        me(q);
        long d = dev, ck = q.optLong("ck");
        if (devices.get(d).getInt("gi") == 0) return a(o("ix", o("gm", 0, "iy", 0, "iz", 2), "ja", new JSONObject(), "gg", d));
        notify.removeIf(n -> n.getLong("gg") == d && n.getLong("iy") <= ck);
        JSONArray r = new JSONArray();
        for (JSONObject n : notify)
            if (n.getLong("gg") == d && r.length() < 50)
                r.put(o("ix", o("gm", n.getInt("gm"), "iy", n.getLong("iy"), "iz", 0), "ja", n.getJSONObject("ja"), "gg", d));
        if (r.isEmpty()) r.put(o("ix", o("gm", 0, "iy", 0, "iz", 1), "ja", new JSONObject(), "gg", d));
        return r;
    }

    /** Everything the caller can see: their chats with members, own settings and recent messages, orgs, invites. */
    static Object refresh(JSONObject q) {
        long uid = me(q);
        List<JSONObject> hs = new ArrayList<>(), ds = new ArrayList<>(), ms = new ArrayList<>(), me = new ArrayList<>();
        JSONArray stops = new JSONArray();
        Set<Long> us = set(List.of(uid)), zs = set(List.of());
        for (JSONObject d : dtls.values())
            if (d.getLong("m") == uid && d.getLong("fi") == 0 && hdrs.get(d.getLong("z")).getLong("fi") == 0) {
                zs.add(d.getLong("z"));
                long p = hdrs.get(d.getLong("z")).getLong("gw");
                if (p != 0 && hdrs.get(p).getLong("fi") == 0) zs.add(p);
            }
        for (long z : zs) {
            hs.add(hdrs.get(z));
            for (JSONObject d : ChatApi.members(z)) {
                ds.add(d);
                us.add(d.getLong("m"));
            }
            if (mes.containsKey(z + ":" + uid) && ChatApi.dtl(z, uid) != null) me.add(mes.get(z + ":" + uid));
            List<JSONObject> hm = new ArrayList<>();
            for (JSONObject m : msgs.values()) if (m.getLong("z") == z && ChatApi.visible(m, uid)) hm.add(m);
            hm.sort(Comparator.comparingLong(m -> m.getLong("l")));
            if (hm.size() <= 100) stops.put(o("z", z));
            for (JSONObject m : hm.subList(Math.max(0, hm.size() - 100), hm.size())) {
                ms.add(m);
                us.add(m.getLong("a"));
                if (m.getLong("e") != 0) us.add(m.getLong("e"));
            }
        }
        List<JSONObject> os = new ArrayList<>(), gs = new ArrayList<>(), is = new ArrayList<>();
        JSONArray plates = new JSONArray();
        Set<Long> cjs = set(List.of());
        for (JSONObject g : grps.values())
            if (g.getLong("m") == uid && g.getLong("fi") == 0 && orgs.get(g.getLong("cj")).getLong("fi") == 0) cjs.add(g.getLong("cj"));
        for (long cj : cjs)
            for (JSONObject g : OrgApi.grps(cj)) {
                gs.add(g);
                us.add(g.getLong("m"));
                for (Object p : OrgApi.plates(g)) plates.put(p);
            }
        for (JSONObject inv : invites.values())
            if (inv.getLong("fi") == 0 && (inv.getLong("cx") == uid || inv.getLong("cy") == uid)) {
                is.add(inv);
                us.add(inv.getLong("cx"));
                if (inv.getLong("cy") != 0) us.add(inv.getLong("cy"));
                cjs.add(inv.getLong("cj"));
            }
        for (long cj : cjs) os.add(orgs.get(cj));
        return o("ac", usersOut(us), "il", outAll(me), "ik", outAll(ds), "ij", outAll(hs), "hw", outAll(ms), "jw", stops,
                "in", outAll(os), "ip", plates, "io", outAll(gs), "iq", outAll(is), "gj", now());
    }

    // ---- official accounts

    /** Accounts each user has added by code (accounts without a code are listed to everyone). */
    private static final Map<Long, Set<Long>> oaAdded = new HashMap<>();

    static Set<Long> added(long uid) {
        return oaAdded.computeIfAbsent(uid, k -> new HashSet<>());
    }

    static void seedOfficialAccounts() {
        JSONObject community = ChatApi.newHdr(2, "Residents' community", "Open to all residents", 0);
        community.put("_code", code(10));
        oas.put(1L, o("nf", 1L, "ni", "Residents' Portal", "nn", "Notices and contacts of the residents' office", "nm", "residents",
                "qw", "Portal", "qx", "Help", "qy", "Community", "_code", "", "_chat", community.getString("_code")));
        oas.put(2L, o("nf", 2L, "ni", "Visitor Guide", "nn", "How visiting works", "nm", "", "qw", "Guide", "qx", "", "qy", "",
                "_code", "", "_chat", ""));
        oas.put(3L, o("nf", 3L, "ni", "Gate Office", "nn", "Opening hours and parcels", "nm", "", "qw", "Office", "qx", "", "qy", "",
                "_code", "GATEOFFICE", "_chat", ""));
    }

    static JSONObject oaOut(JSONObject oa) {
        String url = Stub.base + "/stub/oa/" + oa.getLong("nf") + "?v=";
        JSONObject r = out(oa).put("ng", url).put("oq", Stub.base + "/stub/oa/" + oa.getLong("nf") + "?error=1")
                .put("r", "").put("s", "");
        String[] cells = CELLS.split(" ");
        for (String c : cells) for (int i = 0; i < 8; i += 2) r.put(c.substring(i, i + 2), i == 2 ? 0 : "");
        cell(r, cells[0], "Home", 1, url);
        if (!oa.getString("qx").isEmpty()) cell(r, cells[5], oa.getString("qx"), 1, url + "&page=help");
        if (!oa.getString("_chat").isEmpty()) cell(r, cells[10], oa.getString("qy"), 2, oa.getString("_chat"));
        return r;
    }

    static void cell(JSONObject r, String keys, String name, int type, String data) {
        r.put(keys.substring(0, 2), name).put(keys.substring(2, 4), type).put(keys.substring(4, 6), data).put(keys.substring(6, 8), "");
    }

    /** The portal page an official account's URL points at; it talks to the app through OAWebAppInterface. */
    static String portal(String id, String ticket) {
        JSONObject oa = id.matches("[0-9]+") ? oas.get(Long.parseLong(id)) : null;
        if (oa == null) return null;
        JSONObject t = oaTickets.get(ticket);
        if (t != null && t.getLong("_oa") != oa.getLong("nf")) t = null;
        String who = t == null ? "guest" : esc(users.containsKey(t.getLong("_u")) ? user(t.getLong("_u")).getString("x") : "") + " (" + esc(t.getString("_phone")) + ")";
        String other = "";
        for (JSONObject u : users.values()) if (t == null || u.getLong("m") != t.getLong("_u")) other = u.getString("y");
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(oa.getString("ni"))
                + "</title></head><body><h3>" + esc(oa.getString("ni")) + "</h3><p>" + esc(oa.getString("nn")) + "</p>"
                + "<p>Signed in as " + who + "</p>"
                + "<p>Chat with <input id=\"p\" value=\"" + esc(other) + "\"> <button onclick=\"chat()\">Start chat</button></p>"
                + "<p><button onclick=\"menu()\">Show menu</button></p>"
                + "<script>function chat(){var j={PhoneNo:document.getElementById('p').value,Type:1,"
                + "Content:'<html><b>Hello from " + esc(oa.getString("ni")).replace("'", "") + "</b></html>'};"
                + "if(window.OAWebAppInterface)OAWebAppInterface.gotoPersonalChat(JSON.stringify(j));}"
                + "function menu(){if(window.OAWebAppInterface)OAWebAppInterface.showActiveMenu();}menu();</script></body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
