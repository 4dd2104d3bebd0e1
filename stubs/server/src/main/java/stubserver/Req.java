// The local stand-in for the app's backend: one parsed request (path, token, query, form and multipart parts).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {
    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    String method, token;
    String[] seg;
    /** Every text parameter (query, form, multipart text parts), values in the order received. */
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final List<Part> files = new ArrayList<>();

    /** First value of a parameter, or "" when absent. */
    String s(String key) {
        List<String> v = params.get(key);
        return v == null ? "" : v.get(0);
    }

    List<String> all(String key) {
        return params.getOrDefault(key, List.of());
    }

    int num(String key, int def) {
        String v = s(key).trim();
        return v.isEmpty() ? def : Integer.parseInt(v);
    }

    String seg(int i) {
        return i < seg.length ? seg[i] : "";
    }

    private void add(String k, String v) {
        params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    static Req parse(HttpExchange x) throws IOException {
        Req r = new Req();
        r.method = x.getRequestMethod().toUpperCase();
        r.seg = Arrays.stream(x.getRequestURI().getPath().split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        r.token = x.getRequestHeaders().getFirst("X-Access-Token");
        r.form(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        String lower = ct == null ? "" : ct.toLowerCase();
        if (lower.startsWith("multipart/")) {
            r.multipart(body, boundary(ct));
        } else if (body.length > 0 && (ct == null || lower.contains("x-www-form-urlencoded"))) {
            r.form(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private void form(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            add(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String ct) {
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    /** Splits a multipart/form-data body on its boundary; parts with a filename are files, the others text. */
    private void multipart(byte[] b, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, delim, 0);
        while (i >= 0) {
            int s = i + delim.length;
            if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break; // closing delimiter
            int lineEnd = indexOf(b, "\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            int headEnd = lineEnd < 0 ? -1 : indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (headEnd < 0) break;
            int end = indexOf(b, next, headEnd + 4);
            if (end < 0) break;
            Part p = new Part();
            String headers = new String(b, lineEnd + 2, headEnd - lineEnd - 2, StandardCharsets.UTF_8);
            for (String h : headers.split("\r\n")) {
                String lh = h.toLowerCase();
                if (lh.startsWith("content-disposition:")) {
                    Matcher m = NAME.matcher(h);
                    if (m.find()) p.name = m.group(1);
                    m = FILENAME.matcher(h);
                    if (m.find()) p.filename = m.group(1);
                } else if (lh.startsWith("content-type:")) {
                    p.type = h.substring(13).trim();
                }
            }
            p.data = Arrays.copyOfRange(b, headEnd + 4, end);
            if (p.name != null) {
                if (p.filename != null) files.add(p);
                else add(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            i = end + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
