/*
 * Builds a multi-line description: the constructor writes a "[name]:" header and each added item
 * starts on a new line. For example, new SFToStringBuilder("Cfg").add("port", 80) yields
 * "[Cfg]:\nport=80". The methods return this, so calls can be chained.
 */
package com.evvador.spfab.system;

import java.util.Map;

/**
 * Provides a way to produce readable toString() of console-oriented objects.
 */
public class SFToStringBuilder {

	private final StringBuilder sb = new StringBuilder();
	
	/**
	 * Uses the simple class name, without package or enclosing class.
	 */
	public SFToStringBuilder(Class<?> clazz) {
		this(clazz.getSimpleName());
	}

	public SFToStringBuilder(String name) {
		sb.append("[").append(name).append("]:");
	}
	
	public SFToStringBuilder add(Object obj) {
		newLine();
		sb.append(obj);
		return this;
	}

	public SFToStringBuilder add(String key, Object value) {
		newLine();
		sb.append(key).append("=").append(value);
		return this;
	}
	
	/**
	 * With multipleLinesPerEntry each key and each value gets its own line; otherwise each entry
	 * is one key=value line. A null map appends "null" directly after the name line, or after the
	 * previous content when mapName is null.
	 */
	public SFToStringBuilder addMap(String mapName, Map<?, ?> map, boolean multipleLinesPerEntry) {
		if(mapName != null) {
			newLine();
			sb.append(mapName).append(":");
		}
		if(map != null) {
			for(Map.Entry<?, ?> entry: map.entrySet()) {
				Object key = entry.getKey();
				Object value = entry.getValue();
				if(multipleLinesPerEntry) {
					newLine();
					sb.append(key).append(":");
					newLine();
					sb.append(value);
				} else {
					newLine();
					sb.append(key).append("=").append(value);
				}
			}
		} else {
			sb.append(map);
		}
		return this;
	}

	public SFToStringBuilder newLine() {
		sb.append("\n");
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
