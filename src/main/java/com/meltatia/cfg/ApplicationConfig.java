/*
 * Holds config in three insertion-ordered maps and answers each read from the first of command
 * line, base and defaults that contains the key, so a key mapped to null in a higher layer hides
 * any lower value. All typed getters go through one helper that turns the stored value into text
 * and then parses it.
 */
package com.meltatia.cfg;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Layered key/value application config: command-line values over the base properties over the
 * defaults. Typed getters convert a value whether it is stored as that type or as text.
 */
public class ApplicationConfig {
	private final Map<String, Object> cmdLine = new LinkedHashMap<>();
	private final Map<String, Object> base = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();

	public ApplicationConfig(Map<String, ?> properties) {
		// The entries are copied, so later changes to the given map are not seen.
		base.putAll(properties);
	}
	public void setCmdLineParams(String key, Object value) {
		cmdLine.put(key, value);
	}
	public void setDefaultProperty(String key, Object value) {
		defaults.put(key, value);
	}
	public boolean containsKey(String key) {
		return cmdLine.containsKey(key) || base.containsKey(key) || defaults.containsKey(key);
	}
	public Iterator<String> getKeys() {
		// Command-line keys come first, then the base and default keys not yet seen; a key present
		// in several layers is listed once.
		Set<String> keys = new LinkedHashSet<>(cmdLine.keySet());
		keys.addAll(base.keySet());
		keys.addAll(defaults.keySet());
		return keys.iterator();
	}
	public Object getRawProperty(String key) {
		if (cmdLine.containsKey(key)) {
			return cmdLine.get(key);
		}
		return base.containsKey(key) ? base.get(key) : defaults.get(key);
	}
	public String getString(String key) {
		return get(key, Function.identity());
	}
	public Boolean getBoolean(String key) {
		// Boolean.valueOf never throws: any text other than true, in any letter case, gives false.
		return get(key, Boolean::valueOf);
	}
	public Byte getByte(String key) {
		return get(key, Byte::valueOf);
	}
	public Short getShort(String key) {
		return get(key, Short::valueOf);
	}
	public Double getDouble(String key) {
		return get(key, Double::valueOf);
	}
	public Float getFloat(String key) {
		return get(key, Float::valueOf);
	}
	public Integer getInteger(String key) {
		return get(key, Integer::valueOf);
	}
	public Long getLong(String key) {
		return get(key, Long::valueOf);
	}
	public void shutdown() {
		cmdLine.clear();
		base.clear();
		defaults.clear();
	}
	private <T> T get(String key, Function<String, T> parse) {
		Object v = getRawProperty(key);
		// A missing key yields null without parsing; text that does not parse, such as "3.5" for
		// getInteger, throws NumberFormatException.
		return v == null ? null : parse.apply(v.toString());
	}
}
