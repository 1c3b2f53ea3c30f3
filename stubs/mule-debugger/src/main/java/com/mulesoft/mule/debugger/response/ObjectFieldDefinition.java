/*
 * Stand-in for the Mule debugger's field of a stopped message: a name, its Java class, the value
 * as text, the DataWeave accessor that reaches it (also its path for loadInnerFields), and its
 * children, loaded to a given depth; a field whose children are not loaded says so.
 */
package com.mulesoft.mule.debugger.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ObjectFieldDefinition {

	private final String name;
	private final String className;
	private final String value;
	private final String dwAccessor;
	private final List<ObjectFieldDefinition> innerElements = new ArrayList<>();
	private boolean hasUnloadedChildren;

	public ObjectFieldDefinition(String name, String className, String value, String dwAccessor) {
		this.name = name;
		this.className = className;
		this.value = value;
		this.dwAccessor = dwAccessor;
	}

	/** A value of the event with its children loaded {@code depth} levels down. */
	public static ObjectFieldDefinition of(String name, String accessor, Object value, int depth) {
		int size = value instanceof Map<?, ?> m ? m.size() : value instanceof List<?> l ? l.size() : -1;
		ObjectFieldDefinition field = new ObjectFieldDefinition(name, value == null ? "null" : value.getClass().getName(),
				size >= 0 ? "size = " + size : String.valueOf(value), accessor);
		if (size <= 0) return field;
		if (depth <= 0) {
			field.hasUnloadedChildren = true;
			return field;
		}
		if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				String key = String.valueOf(e.getKey());
				String child = accessor + (key.matches("[A-Za-z_]\\w*") ? "." + key : ".\"" + key + "\"");
				field.innerElements.add(of(key, child, e.getValue(), depth - 1));
			}
		} else {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) field.innerElements.add(of("[" + i + "]", accessor + "[" + i + "]", list.get(i), depth - 1));
		}
		return field;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getValue() {
		return value;
	}

	public String getDwAccessor() {
		return dwAccessor;
	}

	/** The path loadInnerFields takes: the accessor. */
	public String getPath() {
		return dwAccessor;
	}

	public int getModifiers() {
		return 0;
	}

	public List<ObjectFieldDefinition> getInnerElements() {
		return innerElements;
	}

	public boolean isHasUnloadedChildren() {
		return hasUnloadedChildren;
	}

	public boolean isError() {
		return false;
	}
}
