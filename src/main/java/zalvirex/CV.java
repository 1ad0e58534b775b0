/*
 * String-to-string map with short chained setters, used to build joined text: a key list, a list
 * of values quoted through DB.qStr, and key=value pairs. Keys and values are turned into strings
 * on entry, and null stays null.
 */
package zalvirex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CV {
    private HashMap<String, String> map;

    public CV() {
        map = new HashMap<>();
    }

    public CV(CV templateContentValues) {
        // The clone gives a separate map, so puts on the copy leave the template unchanged; the
        // String entries are shared, which is harmless because they are immutable.
        map = (HashMap<String, String>) templateContentValues.map.clone();
    }

    public void c() {
        map.clear();
    }

    public static String getString(Object o) {
        return o != null ? String.valueOf(o) : null;
    }

    /**
     * Both sides pass through getString, so p(1, 2) stores "1" mapped to "2", and a null value is
     * stored as null.
     */
    public CV p(Object k, Object v) {
        map.put(getString(k), getString(v));
        return this;
    }

    public CV p(CV cv) {
        if (cv != null) {
            for (String k : cv.map.keySet()) {
                String v = cv.map.get(k);
                p(k, v);
            }
        }
        return this;
    }

    public String g(Object o) {
        // The lookup uses toString, so a null argument throws NullPointerException.
        return map.get(o.toString());
    }

    public long gid(Object o) {
        // Throws NumberFormatException when the value is absent or is not a valid long.
        return Long.parseLong(g(o));
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public boolean containsKey(Object o) {
        return map.containsKey(o.toString());
    }

    public String getCoulumnNamesEnum() {
        return getCoulumnNamesEnum(", ");
    }

    public String getCoulumnNamesEnum(String separator) {
        if (map == null)
            return null;
        String r = "";
        // Keys come out in HashMap order; getValuesEnum walks the same order, so the two lists
        // line up as long as the map is unchanged between the calls.
        for (Iterator<String> iterator1 = map.keySet().iterator(); iterator1.hasNext(); ) {
            r += iterator1.next() + separator;
        }
        // Strips the trailing separator: keys a and b give "a, b, " and then "a, b"; an empty map
        // gives "".
        return r.length() > separator.length() ? r.substring(0, r.length() - separator.length()) : r;
    }

    public String getValuesEnum() {
        return getValuesEnum(", ");
    }

    public String getValuesEnum(String separator) {
        if (map == null)
            return null;
        String r = "";
        for (String k : map.keySet()) {
            r += DB.qStr(map.get(k)) + separator;
        }
        return r.length() > separator.length() ? r.substring(0, r.length() - separator.length()) : r;
    }

    public String getColumnWithValuesEnum() {
        return getColumnWithValuesEnum(", ");
    }

    public String getColumnWithValuesEnum(String separator) {
        return join(separator);
    }

    @Override
    public String toString() {
        String ret = null;
        try {
            ret = join(",");
        } catch (Throwable e) {
            D.w("### e=" + e);
            e.printStackTrace();
        }
        return ret;
    }

    private String join(String separator) {
        String s = "";
        for (String key : map.keySet()) {
            s += key + "=" + DB.qStr(map.get(key)) + separator;
        }
        return s.length() > separator.length() ? s.substring(0, s.length() - separator.length()) : s;
    }

    public static boolean isEmpty(CV values) {
        return values == null || values.map.size() == 0;
    }
}
