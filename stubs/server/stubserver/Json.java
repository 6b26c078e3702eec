/*
 * Part of the STAND-IN of the app's game server (not the real server): a tiny writer for flat
 * or nested JSON objects, so the stand-in needs no library.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /** Integer/Long are written as integers, Double as a decimal, Json nested, anything else as a string. */
    Json put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            quote(sb, e.getKey()).append(':');
            Object v = e.getValue();
            if (v instanceof Double) {
                double d = (Double) v;
                sb.append(Double.isFinite(d) ? Double.toString(d) : "0");
            } else if (v instanceof Integer || v instanceof Long || v instanceof Json) {
                sb.append(v);
            } else {
                quote(sb, String.valueOf(v));
            }
        }
        return sb.append('}').toString();
    }

    static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"');
    }
}
