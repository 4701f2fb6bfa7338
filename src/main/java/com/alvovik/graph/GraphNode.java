package com.alvovik.graph;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One node on the canvas.
 *
 * Its behaviour lives in the {@link NodeType} it names, looked up at runtime,
 * so this class has no idea what any node does; an unknown type yields null.
 * Unset properties fall back to the type's declared defaults.
 */
public final class GraphNode {
	public String id;
	public String type;
	public int x;
	public int y;
	/**
	 * Insertion order is kept, so properties come back in the order they were set.
	 */
	public final Map<String, String> props = new LinkedHashMap<>();

	public GraphNode(String id, String type, int x, int y) {
		this.id = id;
		this.type = type;
		this.x = x;
		this.y = y;
	}

	/** @return the node's type, or null if it is not installed */
	@Nullable
	public NodeType nodeType() {
		return NodeTypes.get(type);
	}

	/** An unset property takes the type's declared default. */
	public String prop(String key) {
		String v = props.get(key);
		if (v != null) return v;
		NodeType t = nodeType();
		Prop p = t == null ? null : t.prop(key);
		return p == null ? "" : p.def();
	}

	public int intProp(String key, int fallback) {
		try {
			// Parsed as a double and rounded, so "2.5" gives 3 and "1e2" gives 100; an empty or
			// non-number value falls to the fallback.
			return (int) Math.round(Double.parseDouble(prop(key).trim()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public double numberProp(String key, double fallback) {
		try {
			return Double.parseDouble(prop(key).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public boolean boolProp(String key) {
		// Anything but "true" in any case, including an unset value with no default, reads as
		// false.
		return Boolean.parseBoolean(prop(key).trim());
	}

	public GraphNode copy() {
		// The props map is copied, so editing the copy leaves the source unchanged.
		GraphNode n = new GraphNode(id, type, x, y);
		n.props.putAll(props);
		return n;
	}
}
