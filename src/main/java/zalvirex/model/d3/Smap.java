/*
 * An insertion-ordered map keyed by WorldObject.State whose add returns the map, so calls chain; a
 * repeated key replaces the value and keeps its first position.
 */
package zalvirex.model.d3;

import java.util.LinkedHashMap;

import zalvirex.model.WorldObject;

public class Smap<T> extends LinkedHashMap<WorldObject.State, T> {
	private static final long serialVersionUID = 624400946539778051L;
	public Smap<T> add(WorldObject.State key, T value) {
		put(key, value);return this;}}
