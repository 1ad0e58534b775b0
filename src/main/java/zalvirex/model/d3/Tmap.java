/*
 * An insertion-ordered map with String keys whose add returns the map, so insertions chain.
 */
package zalvirex.model.d3;

import java.util.LinkedHashMap;

public class Tmap<T> extends LinkedHashMap<String, T> {
	private static final long serialVersionUID = 624400946539778050L;
	public Tmap<T> add(String key, T value) {
		put(key, value);return this;}}
