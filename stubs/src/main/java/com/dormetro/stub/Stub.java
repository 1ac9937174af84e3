// Replacement for the app's server, used in tests and runs; written from the app's callers.
package com.dormetro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/** HTTP front: POST /api/Controller/Action (JSON or multipart), GET /files/token and GET /stub/... */
public final class Stub {
    interface Api { Object call(JSONObject q) throws Exception; }
    record Part(String name, String file, byte[] data) {}

    static final Map<String, Api> API = new HashMap<>();
    /** Calls whose errors carry the request's SendRefID, so the app's queued sender can drop or retry the row. */
    static final Set<String> KEYED = Set.of("Chat/SendChatMsg", "Gate/CheckIn", "Gate/CheckOut", "Gate/CheckVerify",
            "Organization/AddOrgInvite", "Organization/SendInvite");
    static List<Part> parts = List.of();
    /** Address the app used to reach us, for URLs we hand out (portal pages). */
    static String base = "";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AccountApi.register(API);
        ChatApi.register(API);
        CommonApi.register(API);
        GateApi.register(API);
        OrgApi.register(API);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", Stub::handle);
        s.start();
        System.out.println("stub server listening on http://127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null ? "127.0.0.1" : host);
            byte[] body = x.getRequestBody().readAllBytes();
            if (x.getRequestMethod().equals("POST") && path.startsWith("/api/")) api(x, path.substring(5), body);
            else if (x.getRequestMethod().equals("GET")) get(x, path, query(x.getRequestURI().getRawQuery()));
            else send(x, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    static void api(HttpExchange x, String name, byte[] body) throws IOException {
        Api api = API.get(name);
        if (api == null) {
            System.out.println("POST " + name + " -> 404");
            send(x, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject q = new JSONObject();
        String out;
        try {
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) {
                parts = multipart(body, ct);
                Part json = parts.stream().filter(p -> p.name().equals("JsonData")).findFirst().orElse(null);
                q = new JSONObject(json == null ? "{}" : new String(json.data(), StandardCharsets.UTF_8));
            } else {
                parts = List.of();
                q = new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
            out = api.call(q).toString();
            System.out.println("POST " + name);
        } catch (Db.Err e) {
            long ref = KEYED.contains(name) && e.code != 4 ? q.optLong("ey") : 0;
            out = "\"@#=#@@=$#" + e.code + "@=$#" + e.getMessage() + "@=$#" + ref + "\"";
            System.out.println("POST " + name + " -> error " + e.code);
        } catch (JSONException e) {
            out = "\"@#=#@@=$#3@=$#Invalid parameters@=$#0\"";
            System.out.println("POST " + name + " -> bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            out = "\"@#=#@@=$#1@=$#Internal error@=$#0\"";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        if (name.equals("Common/GetPendingNotify")) send(x, 200, "application/octet-stream", gzip(b));
        else send(x, 200, "application/json; charset=utf-8", b);
    }

    static void get(HttpExchange x, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/files/")) {
            byte[] f = Db.files.get(path.substring(7));
            if (f == null) send(x, 404, "text/plain", new byte[0]);
            else send(x, 200, mime(path), f);
        } else if (path.equals("/stub/sms")) {
            String t = Db.sms.get(q.getOrDefault("phone", "").replaceAll("[^0-9]", ""));
            if (t == null) send(x, 404, "text/plain", "no SMS to that number".getBytes(StandardCharsets.UTF_8));
            else send(x, 200, "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stub/clock")) {
            Db.shift = Long.parseLong(q.getOrDefault("shift", "0"));
            send(x, 200, "text/plain", String.valueOf(Db.now()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stub/log")) {
            send(x, 200, "text/plain; charset=utf-8", Db.lastLog);
        } else if (path.startsWith("/stub/oa/")) {
            String page = CommonApi.portal(path.substring(9), q.getOrDefault("v", ""));
            if (page == null) send(x, 404, "text/plain", new byte[0]);
            else send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 404, "text/plain", new byte[0]);
        }
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(o)) {
            z.write(b);
        }
        return o.toByteArray();
    }

    static String mime(String name) {
        String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (e) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "m4a" -> "audio/mp4";
            case "mp4" -> "video/mp4";
            case "pdf" -> "application/pdf";
            case "txt" -> "text/plain";
            default -> "application/octet-stream";
        };
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static List<Part> multipart(byte[] b, String ct) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        List<Part> r = new ArrayList<>();
        if (!bm.find()) return r;
        byte[] d = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, d, 0);
        while (i >= 0) {
            int start = i + d.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int h = indexOf(b, crlf2, start);
            int next = h < 0 ? -1 : indexOf(b, d, h + 4);
            if (next < 0) break;
            String head = new String(b, start, h - start, StandardCharsets.UTF_8);
            int end = next >= h + 6 && b[next - 2] == '\r' && b[next - 1] == '\n' ? next - 2 : next;
            r.add(new Part(attr(head, "name"), attr(head, "filename"), Arrays.copyOfRange(b, h + 4, end)));
            i = next;
        }
        return r;
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
