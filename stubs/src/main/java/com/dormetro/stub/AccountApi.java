// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dormetro.stub.Db.*;

/** Account/ (registration by SMS, profile, devices, users) and Contact/. */
final class AccountApi {
    private static final String[][] COUNTRIES = {{"Singapore", "65", "SG"}, {"Malaysia", "60", "MY"},
            {"Hong Kong", "852", "HK"}, {"Taiwan", "886", "TW"}, {"China", "86", "CN"}, {"Indonesia", "62", "ID"},
            {"Philippines", "63", "PH"}, {"Thailand", "66", "TH"}, {"Japan", "81", "JP"}, {"India", "91", "IN"},
            {"Australia", "61", "AU"}, {"United Kingdom", "44", "GB"}, {"United States", "1", "US"}};

    static void register(Map<String, Stub.Api> m) {
        m.put("Account/GetCountryCode", q -> {
            JSONArray r = new JSONArray();
            for (String[] c : COUNTRIES) r.put(o("hm", c[0], "ho", c[1], "hp", c[2]));
            return r;
        });
        m.put("Account/Register", AccountApi::registerPhone);
        m.put("Account/Resend", q -> {
            JSONObject v = verifies.get(q.optString("bb"));
            if (v == null) throw new Err(15);
            sendCode(v);
            return new JSONObject();
        });
        m.put("Account/Verifycode", AccountApi::verify);
        m.put("Account/ChangeProfileImage", AccountApi::profile);
        m.put("Account/ChangeDeviceToken", q -> {
            JSONObject d = devices.get(q.optLong("gg"));
            if (d == null || !d.getString("_aw").equals(q.optString("aw"))) throw new Err(4);
            d.put("_fcm", q.optString("kj"));
            return new JSONObject();
        });
        m.put("Account/GetDeviceList", q -> {
            long uid = me(q);
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject d : devices.values()) if (d.getLong("_u") == uid) r.add(d);
            return o("hs", outAll(r));
        });
        m.put("Account/DeleteDevice", q -> {
            long uid = me(q), gg = q.optLong("gg");
            JSONObject d = devices.get(gg);
            if (d == null) throw new Err(8);
            if (d.getLong("_u") != uid) throw new Err(22);
            dropDevice(gg);
            return o("gg", gg);
        });
        m.put("Account/GetUserList", q -> {
            me(q);
            return usersOut(ids(q.optJSONArray("fz"), "m"));
        });
        m.put("Account/SetDeviceActive", q -> {
            me(q);
            devices.get(dev).put("gi", q.optInt("kh", 1));
            return new JSONObject();
        });
        m.put("Contact/GetRegisterUserByPhoneNum", q -> o("jd", outAll(usersByTyped(q.optString("y"), me(q)))));
    }

    static Object registerPhone(JSONObject q) {
        String cc = q.optString("ay").replaceAll("[^0-9]", "");
        String num = q.optString("az").replaceAll("[^0-9]", "").replaceFirst("^0", "");
        if (cc.isEmpty()) throw new Err(5);
        if (num.isEmpty()) throw new Err(6);
        if (num.length() < 6) throw new Err(13);
        String tok = token(32);
        JSONObject v = o("_cc", cc, "_num", num, "_code", rand("0123456789", 6));
        verifies.put(tok, v);
        sendCode(v);
        return o("bb", tok);
    }

    /** The SMS the server would send; its last 6 characters are the code, as the app's SMS receiver reads it. */
    static void sendCode(JSONObject v) {
        String to = v.getString("_cc") + v.getString("_num"), text = "Your verification code is " + v.getString("_code");
        sms.put(to, text);
        System.out.println("SMS to " + to + ": " + text);
    }

    static Object verify(JSONObject q) {
        String bb = q.optString("bb");
        JSONObject v = verifies.get(bb);
        if (v == null) throw new Err(15);
        if (!v.getString("_code").equals(q.optString("bc").trim())) throw new Err(16);
        verifies.remove(bb);
        String cc = v.getString("_cc"), phone = "+" + cc + v.getString("_num");
        JSONObject u = userByPhone(phone);
        if (u == null) {
            u = newUser(phone, cc);
            for (JSONObject inv : invites.values())
                if (inv.getLong("cy") == 0 && inv.getString("fv").equals(phone)) {
                    inv.put("cy", u.getLong("m"));
                    inv.put("w", rv());
                }
        }
        long uid = u.getLong("m");
        String hw = q.optString("ba");
        List<Long> old = new ArrayList<>();
        for (JSONObject d : devices.values())
            if (d.getLong("_u") == uid && !hw.isEmpty() && d.getString("_hw").equals(hw)) old.add(d.getLong("gg"));
        for (long gg : old) dropDevice(gg);
        JSONObject d = o("gg", id(), "bf", q.optString("bf"), "bn", q.optString("bn"), "gh", now(), "gi", 1,
                "ax", token(32), "_u", uid, "_aw", token(32), "_fcm", q.optString("ax"), "_hw", hw);
        devices.put(d.getLong("gg"), d);
        return o("aw", d.getString("_aw"), "ax", d.getString("ax"), "gg", d.getLong("gg"), "ac", a(out(u)));
    }

    static Object profile(JSONObject q) {
        long uid = me(q);
        JSONObject u = user(uid);
        String name = q.optString("hj").trim();
        if (!name.isEmpty()) u.put("x", name);
        List<Up> ups = ups(uid, q.optLong("ey"));
        attach(u, ups, 3, "r", "s", "t");
        attach(u, ups, 4, "gb", "gc", "gd");
        u.put("w", rv());
        return o("ac", a(out(u)));
    }
}
