package com.pelrara.sync.TSS.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A node of a parsed device filter (see FilterParser for the tree). Besides the tree, a node keeps
 * the state of the evaluation of one item: FilterCacheEngine marks a node evaluated and caches its
 * answer, and callers clean the tree before evaluating the next item.
 */
public class FilterNode {

	/** Node name: "start", "filterString", "field", "operator" or "value". */
	private final String name;
	/** Text of a field, operator or value leaf; null for the other nodes. */
	private final String value;
	/**
	 * Room for three children, as a field, operator and value leaf.
	 */
	private final List<FilterNode> children = new ArrayList<FilterNode>(3);
	private boolean relative = false;
	private boolean compoundAnd = false;
	private boolean compoundOr = false;
	private boolean evaluated = false;
	private EvaluateVal cacheResp = null;
	/** The filter text the tree was parsed from, in its original case (set on the top node). */
	private String filterString = null;

	public FilterNode(String name) {
		this(name, null);
	}

	public FilterNode(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void jjtAddChild(FilterNode child) {
		children.add(child);
	}

	public FilterNode jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return children.size();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Makes this a compound node from its operator text, "and" or "or" (the parser sees the filter
	 * lowercased).
	 */
	void setCompound(String operator) {
		// English locale, so lowercasing does not depend on the default locale's letter rules.
		final String op = operator.toLowerCase(Locale.ENGLISH);
		compoundAnd = "and".equals(op);
		// Any other text clears both flags, so a node set twice keeps only the last operator.
		compoundOr = "or".equals(op);
	}

	public boolean isCompoundAnd() {
		return compoundAnd;
	}

	public boolean isCompoundOr() {
		return compoundOr;
	}

	void setRelative(boolean relative) {
		this.relative = relative;
	}

	/**
	 * True for a value relative to the current date, a "next" or "last" expression.
	 */
	public boolean isRelative() {
		return relative;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	public boolean isEvaluated() {
		return evaluated;
	}

	public void setEvaluated(boolean evaluated) {
		this.evaluated = evaluated;
	}

	/**
	 * Holds the object itself; a later andWith or orWith on it changes this cached answer too.
	 */
	public void cacheResp(EvaluateVal resp) {
		cacheResp = resp;
	}

	public EvaluateVal getCacheResp() {
		return cacheResp;
	}

	/**
	 * Clears the evaluation state of this node and all below it, so the tree can evaluate another
	 * item.
	 */
	public void clean() {
		// Clears the whole subtree; getFilterNode calls it on every get.
		evaluated = false;
		cacheResp = null;
		for (FilterNode child : children) {
			child.clean();
		}
	}

	/**
	 * Writes the tree as nested tags, one node per line, indented by two blanks per level, e.g.
	 * &lt;filterString&gt; around &lt;field&gt;receiveddate&lt;/field&gt;.
	 */
	public void dump(StringBuilder sb, String prefix) {
		sb.append(prefix).append('<').append(name);
		if (compoundAnd || compoundOr) {
			sb.append(compoundAnd ? " op=\"and\"" : " op=\"or\"");
		}
		if (relative) {
			sb.append(" relative=\"true\"");
		}
		sb.append('>');
		if (children.isEmpty()) {
			// A leaf without value prints as an empty tag pair.
			if (null != value) {
				sb.append(value);
			}
		} else {
			sb.append('\n');
			for (FilterNode child : children) {
				child.dump(sb, prefix + "  ");
			}
			// With children, the closing tag goes on its own line at this node's indent.
			sb.append(prefix);
		}
		sb.append("</").append(name).append(">\n");
	}

	/**
	 * The node name; the top node adds the filter text it was parsed from.
	 */
	@Override
	public String toString() {
		// Nodes without filterString print their name alone.
		return null == filterString ? name : name + "(" + filterString + ")";
	}
}
