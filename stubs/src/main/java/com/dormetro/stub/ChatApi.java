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

/** Chat/: headers (1 chat, 2 group, 3 post chat and its per-member children), members, own settings, messages. */
final class ChatApi {
    /** Pending-notify types as DrawerActivity.DoNotification reads them. */
    static final int PUSH_MSG = 14, PUSH_ACTION = 15, PUSH_MSG_DELETED = 16, PUSH_VOICE_READ = 17, PUSH_CLEARED = 18;
    /** Per message: users who deleted it for themselves; users who have played a voice message. */
    static final Map<Long, Set<Long>> hidden = new HashMap<>(), heard = new HashMap<>();

    static void register(Map<String, Stub.Api> m) {
        m.put("Chat/SendChatMsg", ChatApi::send);
        m.put("Chat/GetChatMsgList", ChatApi::msgList);
        m.put("Chat/ChatMsgAction", q -> action(me(q), q.optLong("z"), q.optLong("ad"), q.optLong("bk")));
        m.put("Chat/ChatMsgActionList", q -> {
            long uid = me(q);
            List<Long> zs = csv(q.optString("ka")), bks = csv(q.optString("kb"));
            for (int i = 0; i < zs.size() && i < bks.size(); i++)
                if (dtl(zs.get(i), uid) != null) action(uid, zs.get(i), 0, bks.get(i));
            return new JSONObject();
        });
        m.put("Chat/DeleteChatMsg", ChatApi::deleteMsg);
        m.put("Chat/ClearChatMsg", q -> {
            long uid = me(q), z = q.optLong("z");
            JSONObject me = chatMe(z, uid);
            long last = 0;
            for (JSONObject x : msgs.values()) if (x.getLong("z") == z) last = Math.max(last, x.getLong("l"));
            me.put("hc", last).put("w", rv());
            push(uid, PUSH_CLEARED, o("l", last, "z", z));
            return o("l", last, "z", z);
        });
        m.put("Chat/DeleteVoiceReadRec", ChatApi::voiceRead);
        m.put("Chat/BlockUser", q -> {
            long uid = me(q), z = q.optLong("z");
            JSONObject h = hdr(z), d = dtls.get(q.optLong("ao"));
            member(z, uid);
            if (h.getInt("aa") != 1 || d == null || d.getLong("z") != z || d.getLong("m") == uid) throw new Err(22);
            d.put("gu", q.optInt("ap") == 1 ? uid : 0).put("w", rv());
            return o("hv", a(out(d)));
        });
        m.put("Chat/ChatAccMuteNotification", q -> {
            JSONObject me = chatMe(q.optLong("z"), me(q));
            me.put("hd", q.optBoolean("hd")).put("w", rv());
            return o("hx", a(out(me)));
        });
        m.put("Chat/ChatAccHideHdr", q -> {
            JSONObject me = chatMe(q.optLong("z"), me(q));
            me.put("nd", q.optBoolean("nd")).put("w", rv());
            return o("hx", a(out(me)));
        });
        m.put("Chat/ChatAccDtlChangeGroupDispName", q -> {
            long z = q.optLong("z");
            JSONObject d = member(z, me(q));
            d.put("os", q.optString("os")).put("w", rv());
            return o("hv", a(out(d)));
        });
        m.put("Chat/ChatAccDtlChangeLevel", q -> {
            long uid = me(q), z = q.optLong("z");
            if (!admin(hdr(z), member(z, uid))) throw new Err(22);
            JSONObject d = member(z, q.optLong("m"));
            d.put("gs", q.optLong("aq")).put("w", rv());
            return o("hv", a(out(d)));
        });
        m.put("Chat/GetChatAccDtlByHdrID", q -> dtlsOf(me(q), List.of(q.optLong("z")), q.optString("as"), true));
        m.put("Chat/GetChatAccDtlByHdrIDList", q -> dtlsOf(me(q), csv(q.optString("at")), q.optString("as"), false));
        m.put("Chat/AddChatAccDtlInfo", ChatApi::addMembers);
        m.put("Chat/DeleteChatAccDtlList", ChatApi::removeMember);
        m.put("Chat/ChatAccHdrInfo", ChatApi::hdrInfo);
        m.put("Chat/ChatAccPrivateInfo", q -> {
            long uid = me(q);
            JSONObject me = chatMe(q.optLong("z"), uid);
            me.put("ae", q.optString("ae"));
            if (q.has("af")) me.put("af", q.optString("af"));
            attach(me, ups(uid, q.optLong("ey")), 2, "r", "s", "t");
            me.put("w", rv());
            return o("hx", a(out(me)));
        });
        m.put("Chat/GetChatInviteCode", q -> {
            long z = q.optLong("z");
            member(z, me(q));
            JSONObject h = hdr(z);
            if (h.getString("_code").isEmpty() || q.optBoolean("af")) h.put("_code", code(10));
            return o("ar", h.getString("_code"));
        });
        m.put("Chat/AddChatAccDtlByInviteCode", ChatApi::joinByCode);
        m.put("Chat/AddChatAccDtlForPostChatMember", q -> {
            long uid = me(q);
            JSONObject parent = hdr(q.optLong("ad"));
            if ((member(parent.getLong("z"), uid).getLong("gs") & 1) == 0) throw new Err(22);
            long b = q.optLong("b");
            member(parent.getLong("z"), b);
            JSONObject child = child(parent, b);
            if (child != null) return o("z", child.getLong("z"));
            child = newChild(parent, b);
            JSONArray hz = a(out(addMsg(child.getLong("z"), uid, 0, 0, 22, "")));
            pushMsgs(child, hz);
            return body(child, uid, hz);
        });
        m.put("Chat/GetChatAccHdrToken", q -> {
            long z = q.optLong("z");
            member(z, me(q));
            JSONObject h = hdr(z);
            if (h.getString("_api").isEmpty() || q.optBoolean("af")) h.put("_api", token(40));
            return o("jx", h.getString("_api"), "jy", "Chat " + z + " token " + h.getString("_api"));
        });
    }

    // ---- records

    static JSONObject hdr(long z) {
        JSONObject h = hdrs.get(z);
        if (h == null || h.getLong("fi") != 0) throw new Err(24);
        return h;
    }

    static JSONObject dtl(long z, long uid) {
        for (JSONObject d : dtls.values())
            if (d.getLong("z") == z && d.getLong("m") == uid && d.getLong("fi") == 0) return d;
        return null;
    }

    static JSONObject member(long z, long uid) {
        JSONObject d = dtl(z, uid);
        if (d == null) throw new Err(19);
        return d;
    }

    static List<JSONObject> members(long z) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject d : dtls.values()) if (d.getLong("z") == z && d.getLong("fi") == 0) r.add(d);
        return r;
    }

    static List<Long> memberIds(long z) {
        List<Long> r = new ArrayList<>();
        for (JSONObject d : members(z)) r.add(d.getLong("m"));
        return r;
    }

    static JSONObject chatMe(long z, long uid) {
        JSONObject me = mes.get(z + ":" + uid);
        if (me == null || dtl(z, uid) == null) throw new Err(19);
        return me;
    }

    static boolean admin(JSONObject h, JSONObject d) {
        return (d.getLong("gs") & (h.getInt("aa") == 3 ? 1 : 8)) != 0;
    }

    static JSONObject newHdr(int aa, String name, String notice, long parent) {
        JSONObject h = o("z", id(), "w", rv(), "aa", aa, "fi", 0, "gw", parent, "gx", name, "r", "", "s", "", "t", "",
                "gy", 1, "fc", 0, "ha", 0, "ab", notice, "fj", 0, "gj", now(), "_code", "", "_api", "");
        hdrs.put(h.getLong("z"), h);
        return h;
    }

    static JSONObject addMember(JSONObject h, long uid, long level) {
        long z = h.getLong("z");
        int index = 1;
        for (JSONObject d : dtls.values()) if (d.getLong("z") == z) index++;
        JSONObject d = o("gr", id(), "z", z, "w", rv(), "fi", 0, "fk", index, "m", uid, "gs", level, "gt", 0, "fy", 0,
                "gu", 0, "gv", false, "os", "");
        dtls.put(d.getLong("gr"), d);
        JSONObject me = mes.get(z + ":" + uid);
        if (me == null) {
            me = o("z", z, "m", uid, "hc", 0, "hd", false, "hf", "", "nd", false, "ae", "", "af", "", "he", "",
                    "r", "", "s", "", "t", "");
            mes.put(z + ":" + uid, me);
        }
        me.put("gr", d.getLong("gr")).put("nd", false).put("w", rv());
        h.put("fj", members(z).size()).put("w", rv());
        return d;
    }

    static JSONObject addMsg(long z, long from, long to, int flow, int type, String text) {
        long t = now();
        JSONObject m = o("l", id(), "z", z, "a", from, "b", to, "c", flow, "n", t, "v", 0, "d", type, "g", text,
                "r", "", "s", "", "t", "", "o", 0, "p", 0, "q", 0, "km", "", "kn", "", "h", 0, "i", 0, "bl", 0.0,
                "bm", 0.0, "j", 0, "e", 0, "w", rv(), "k", 0, "u", 0);
        msgs.put(m.getLong("l"), m);
        hdrs.get(z).put("gj", t).put("w", rv());
        for (JSONObject d : members(z)) {
            JSONObject me = mes.get(z + ":" + d.getLong("m"));
            if (me.getBoolean("nd")) me.put("nd", false).put("w", rv());
        }
        return m;
    }

    static boolean visible(JSONObject m, long uid) {
        JSONObject me = mes.get(m.getLong("z") + ":" + uid);
        if (me != null && m.getLong("l") <= me.getLong("hc")) return false;
        return !hidden.getOrDefault(m.getLong("l"), Set.of()).contains(uid);
    }

    /** The child of a post chat that holds one member's private talk with the post chat's admins. */
    static JSONObject child(JSONObject parent, long member) {
        for (JSONObject h : hdrs.values())
            if (h.getLong("gw") == parent.getLong("z") && h.getLong("fi") == 0) {
                JSONObject d = dtl(h.getLong("z"), member);
                if (d != null && (d.getLong("gs") & 4) != 0) return h;
            }
        return null;
    }

    static JSONObject newChild(JSONObject parent, long member) {
        JSONObject h = newHdr(3, "", "", parent.getLong("z"));
        for (JSONObject d : members(parent.getLong("z")))
            if ((d.getLong("gs") & 1) != 0 && d.getLong("m") != member) addMember(h, d.getLong("m"), 1);
        addMember(h, member, 4);
        return h;
    }

    /** Header, its members, the user's own settings and the members' users, plus the given messages. */
    static JSONObject body(JSONObject h, long uid, JSONArray hz) {
        long z = h.getLong("z");
        JSONObject me = mes.get(z + ":" + uid);
        return o("hu", a(out(h)), "hv", outAll(members(z)), "hx", me == null ? a() : a(out(me)),
                "ac", usersOut(memberIds(z)), "hz", hz);
    }

    /** Type 14 (the app reads hz[0]) to the members, and to a removed member with the deleted row in hv. */
    static void pushMsgs(JSONObject h, JSONArray hz, JSONObject... gone) {
        Set<Long> to = set(memberIds(h.getLong("z")));
        for (JSONObject d : gone) to.add(d.getLong("m"));
        for (long m : to) {
            JSONObject b = body(h, m, hz);
            for (JSONObject d : gone) b.getJSONArray("hv").put(out(d));
            push(m, PUSH_MSG, b);
        }
    }

    // ---- calls

    static Object send(JSONObject q) {
        long uid = me(q), ref = q.optLong("ey"), z = q.optLong("z"), b = q.optLong("b");
        int c = q.optInt("c"), type = q.optInt("d");
        String key = "msg:" + uid + ":" + ref;
        if (ref != 0 && sent.containsKey(key)) {
            JSONObject m = msgs.get(sent.get(key));
            JSONArray hz = a(out(m).put("ey", ref));
            return m.getLong("z") == z ? o("hu", a(), "hv", a(), "hx", a(), "ac", a(), "hz", hz) : body(hdr(m.getLong("z")), uid, hz);
        }
        JSONArray hz = new JSONArray();
        JSONObject h;
        if (z == 0) {
            if (b == 0 || b == uid) throw new Err(3);
            user(b);
            h = null;
            for (JSONObject x : hdrs.values())
                if (x.getInt("aa") == 1 && x.getLong("fi") == 0 && dtl(x.getLong("z"), uid) != null && dtl(x.getLong("z"), b) != null) h = x;
            if (h == null) {
                h = newHdr(1, "", "", 0);
                addMember(h, uid, 0);
                addMember(h, b, 0);
                hz.put(out(addMsg(h.getLong("z"), uid, 0, 0, 22, "")));
            }
        } else {
            h = hdr(z);
            if ((c == 2 || c == 3) && h.getInt("aa") == 3 && h.getLong("gw") == 0) {
                JSONObject mine = member(z, uid);
                long who = c == 3 ? uid : b;
                if (c == 2 && (mine.getLong("gs") & 1) == 0) throw new Err(22);
                member(z, who);
                JSONObject ch = child(h, who);
                if (ch == null) {
                    ch = newChild(h, who);
                    hz.put(out(addMsg(ch.getLong("z"), uid, 0, 0, 22, "")));
                }
                h = ch;
            }
        }
        long hz0 = h.getLong("z");
        JSONObject mine = member(hz0, uid);
        if (mine.getBoolean("gv") || mine.getLong("gu") != 0) throw new Err(22);
        if (h.getInt("aa") == 3 && h.getLong("gw") == 0 && (mine.getLong("gs") & 1) == 0) throw new Err(22);
        List<Up> ups = ups(uid, ref);
        JSONObject orig = msgs.get(q.optLong("bg"));
        if (type >= 2 && type <= 6 && ups.isEmpty() && (orig == null || !visible(orig, uid))) throw new Err(11);
        JSONObject m = addMsg(hz0, uid, b, c, type, q.optString("g"));
        for (String k : new String[]{"h", "i", "j", "k", "e"}) m.put(k, q.optLong(k));
        for (String k : new String[]{"bl", "bm"}) m.put(k, q.optDouble(k, 0));
        for (String k : new String[]{"km", "kn"}) m.put(k, q.optString(k));
        if (ups.isEmpty() && orig != null && type >= 2)
            for (String k : new String[]{"r", "s", "t", "o", "p", "q", "km", "kn", "h", "i", "j"}) m.put(k, orig.get(k));
        attach(m, ups, 1, "r", "s", "t", "o", "p", "q");
        long t = m.getLong("n");
        mine.put("gt", t).put("fy", t).put("w", rv());
        sent.put(key, m.getLong("l"));
        hz.put(out(m));
        pushMsgs(h, hz);
        JSONArray mineHz = new JSONArray(hz.toString());
        mineHz.getJSONObject(mineHz.length() - 1).put("ey", ref);
        if (hz.length() > 1 || hz0 != z) return body(h, uid, mineHz);
        return o("hu", a(), "hv", a(), "hx", a(), "ac", a(), "hz", mineHz);
    }

    static Object msgList(JSONObject q) {
        long uid = me(q), z = q.optLong("z"), bh = q.optLong("bh"), l = q.optLong("l");
        int n = Math.max(1, q.optInt("bj", 200));
        if (dtl(z, uid) == null && (bh == 0 || dtl(bh, uid) == null)) throw new Err(19);
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject m : msgs.values()) {
            long mz = m.getLong("z");
            if ((mz == z || (bh != 0 && mz == bh)) && (l <= 0 || m.getLong("l") < l) && visible(m, uid)) r.add(m);
        }
        r.sort(Comparator.comparingLong((JSONObject m) -> m.getLong("l")).reversed());
        boolean end = r.size() <= n;
        return o("ia", outAll(r.subList(0, Math.min(n, r.size()))), "jw", a(), "ib", end);
    }

    static JSONObject action(long uid, long z, long ad, long bk) {
        long t = now();
        JSONObject d = member(z, uid), p = ad != 0 ? dtl(ad, uid) : null;
        for (JSONObject x : p == null ? List.of(d) : List.of(d, p)) {
            if ((bk & 1) != 0) x.put("fy", t);
            if ((bk & 2) != 0) x.put("gt", t).put("fy", Math.max(t, x.getLong("fy")));
            x.put("w", rv());
        }
        JSONObject r = o("z", z, "bk", bk, "gj", t, "gr", d.getLong("gr"), "ie", d.getLong("w"),
                "na", p == null ? 0 : p.getLong("gr"), "nc", p == null ? 0 : p.getLong("w"));
        for (long m : memberIds(z)) if (m != uid) push(m, PUSH_ACTION, new JSONObject(r.toString()));
        return r;
    }

    static Object deleteMsg(JSONObject q) {
        long uid = me(q);
        String l = q.optString("l");
        boolean all = q.optInt("bo") == 1;
        Set<Long> hdrIds = set(List.of());
        for (long id : csv(l)) {
            JSONObject m = msgs.get(id);
            if (m == null) throw new Err(14);
            JSONObject d = member(m.getLong("z"), uid);
            if (all) {
                if (m.getLong("a") != uid && !admin(hdr(m.getLong("z")), d)) throw new Err(22);
                m.put("v", uid).put("w", rv());
                hdrIds.add(m.getLong("z"));
            } else {
                hidden.computeIfAbsent(id, k -> new HashSet<>()).add(uid);
            }
        }
        Set<Long> to = set(List.of());
        for (long z : hdrIds) to.addAll(memberIds(z));
        for (long m : to) push(m, PUSH_MSG_DELETED, o("l", l, "ig", uid));
        return o("l", l, "ig", uid);
    }

    static Object voiceRead(JSONObject q) {
        long uid = me(q);
        String l = q.optString("l");
        boolean all = true;
        for (long id : csv(l)) {
            JSONObject m = msgs.get(id);
            if (m == null) throw new Err(14);
            member(m.getLong("z"), uid);
            Set<Long> h = heard.computeIfAbsent(id, k -> new HashSet<>());
            if (m.getLong("a") != uid) h.add(uid);
            boolean everyone = true;
            for (long r : memberIds(m.getLong("z"))) if (r != m.getLong("a") && !h.contains(r)) everyone = false;
            if (everyone && m.getInt("u") == 0) {
                m.put("u", 1).put("w", rv());
                push(m.getLong("a"), PUSH_VOICE_READ, o("l", String.valueOf(id), "if", 1));
            }
            all &= m.getInt("u") == 1;
        }
        return o("l", l, "if", all ? 1 : 0);
    }

    static Object dtlsOf(long uid, List<Long> zs, String rowVers, boolean strict) {
        Set<Long> known = set(csv(rowVers));
        List<JSONObject> r = new ArrayList<>();
        List<Long> us = new ArrayList<>();
        for (long z : zs) {
            if (dtl(z, uid) == null) {
                if (strict) throw new Err(19);
                continue;
            }
            for (JSONObject d : dtls.values())
                if (d.getLong("z") == z && !known.contains(d.getLong("w"))) {
                    r.add(d);
                    us.add(d.getLong("m"));
                }
        }
        return o("hv", outAll(r), "ac", usersOut(us));
    }

    static Object addMembers(JSONObject q) {
        long uid = me(q), z = q.optLong("z");
        JSONObject h = hdr(z), mine = member(z, uid);
        if (h.getInt("aa") == 1 || (h.getInt("aa") == 3 && (mine.getLong("gs") & 1) == 0)) throw new Err(22);
        JSONArray ac = q.optJSONArray("ac");
        if (ac == null || ac.isEmpty()) throw new Err(10);
        for (int i = 0; i < ac.length(); i++) {
            long m = ac.getJSONObject(i).optLong("m");
            user(m);
            if (dtl(z, m) != null) throw new Err(34);
        }
        JSONArray hz = new JSONArray();
        for (int i = 0; i < ac.length(); i++) {
            JSONObject x = ac.getJSONObject(i);
            addMember(h, x.optLong("m"), x.optLong("gs", h.getInt("aa") == 3 ? 4 : 16));
            hz.put(out(addMsg(z, uid, 0, 0, 26, "I" + user(x.optLong("m")).getString("y"))));
        }
        pushMsgs(h, hz);
        return body(h, uid, hz);
    }

    static Object removeMember(JSONObject q) {
        long uid = me(q), z = q.optLong("z"), m = q.optLong("m");
        JSONObject h = hdr(z), mine = member(z, uid), d = member(z, m);
        if (m != uid && !admin(h, mine)) throw new Err(22);
        if (m == uid && admin(h, mine) && members(z).size() > 1) {
            boolean other = false;
            for (JSONObject x : members(z)) if (x != mine && admin(h, x)) other = true;
            if (!other) throw new Err(45);
        }
        d.put("fi", now()).put("w", rv());
        h.put("fj", members(z).size()).put("w", rv());
        pushMsgs(h, a(out(addMsg(z, uid, 0, 0, 24, "I" + user(m).getString("y")))), d);
        return o("hu", a(out(h)), "hv", a(out(d)), "ne", m);
    }

    static Object hdrInfo(JSONObject q) {
        long uid = me(q), z = q.optLong("z");
        List<Up> ups = ups(uid, q.optLong("ey"));
        JSONObject h;
        JSONArray hw = new JSONArray();
        if (z == 0) {
            int aa = q.optInt("aa");
            if (aa < 1 || aa > 3) throw new Err(3);
            JSONArray ac = q.optJSONArray("ac") == null ? new JSONArray() : q.optJSONArray("ac");
            for (int i = 0; i < ac.length(); i++) user(ac.getJSONObject(i).optLong("m"));
            h = newHdr(aa, q.optString("ez"), q.optString("ab"), 0);
            if (!ids(ac, "m").contains(uid)) addMember(h, uid, aa == 2 ? 8 : aa == 3 ? 1 : 0);
            for (int i = 0; i < ac.length(); i++) {
                JSONObject x = ac.getJSONObject(i);
                if (dtl(h.getLong("z"), x.optLong("m")) == null) addMember(h, x.optLong("m"), x.optLong("gs"));
            }
            attach(h, ups, 2, "r", "s", "t");
            hw.put(out(addMsg(h.getLong("z"), uid, 0, 0, aa == 1 ? 22 : 21, aa == 1 ? "" : "I" + q.optString("ez"))));
            pushMsgs(h, hw);
        } else {
            h = hdr(z);
            JSONObject mine = member(z, uid);
            if (h.getInt("aa") != 1 && !admin(h, mine)) throw new Err(22);
            if (q.has("ez")) h.put("gx", q.optString("ez"));
            if (q.has("ab")) h.put("ab", q.optString("ab"));
            attach(h, ups, 2, "r", "s", "t");
            h.put("w", rv());
        }
        JSONObject r = body(h, uid, hw);
        r.put("hw", r.remove("hz"));
        return r;
    }

    static Object joinByCode(JSONObject q) {
        long uid = me(q);
        String code = q.optString("ar").trim();
        JSONObject h = null;
        for (JSONObject x : hdrs.values())
            if (x.getLong("fi") == 0 && !code.isEmpty() && x.getString("_code").equalsIgnoreCase(code)) h = x;
        if (h == null) throw new Err(40);
        long z = h.getLong("z");
        if (dtl(z, uid) != null) return o("z", z);
        addMember(h, uid, h.getInt("aa") == 3 ? 4 : 16);
        JSONArray hz = a(out(addMsg(z, uid, 0, 0, 26, "I" + user(uid).getString("y"))));
        pushMsgs(h, hz);
        return body(h, uid, hz);
    }
}
