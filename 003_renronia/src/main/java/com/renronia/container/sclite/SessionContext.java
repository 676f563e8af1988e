/*
 * Holds per-request state: a map of arbitrary attributes, a map of typed Variable entries with a
 * depth, and a stack of encoded snapshots of those variables and their rules. push encodes the
 * current variables and rules onto the stack, and pop decodes the top one back, then folds in any
 * pending context through ContextMerger under the restored rules. Values over 65535 characters are
 * stored as a part-count entry with a _toolongflag suffix plus numbered part entries, which the
 * getters reassemble. release clears all state and hands the object back to its pool.
 */
package com.renronia.container.sclite;

import com.renronia.container.core.sclite.ScopeContext;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.Variable;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.sclite.trans.ContextCodec;
import com.renronia.container.sclite.trans.ContextMerger;
import com.renronia.container.sclite.trans.MapContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 *         Context holding attributes, variables and the stack of pushed
 *         contexts of a request
 * 
 */
public final class SessionContext implements ScopeContext, Serializable {

	private ContextPool pool = null;

	private ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private ConcurrentHashMap<String, Variable> beans = new ConcurrentHashMap<String, Variable>();

	private String serial = null;

	private List<String> stack = new ArrayList<String>();

	private Context pendingContext = null;

	private List<Rule> rules = null;

	/**
	 * True while the top of the stack holds a snapshot of the current level, so push replaces it
	 * rather than adding, pop may restore it, and setVar uses stack size minus one as depth.
	 */
	private boolean pushed = false;

	private SessionContext(ContextPool pool) {
		this.pool = pool;
		// A random UUID with its dashes replaced by '0', giving a 36-character serial.
		serial = UUID.randomUUID().toString().replace('-', '0');
	}

	public SessionContext(ContextPool pool, String requestId) {
		this.pool = pool;
		this.serial = requestId;
	}

	private SessionContext(String requestId) {
		this.serial = requestId;
	}

	@Override
	public final String getSerial() {

		return serial;
	}

	@Override
	public final void setAttribute(String key, Object value) {
		// ConcurrentHashMap rejects null values, so a null value removes the key instead.
		if (value == null) {
			attributes.remove(key);
			return;
		}

		attributes.put(key, value);
	}

	@Override
	public final void addAttributes(Map<String, Object> map) {

		attributes.putAll(map);
	}

	@Override
	public final Object getAttribute(String key) {

		return attributes.get(key);
	}

	@Override
	public final Map<String, Object> getAttributes() {

		return attributes;
	}

	@Override
	public final Object removeAttribute(String key) {

		return attributes.remove(key);
	}

	@Override
	public final void setLocalVar(String varName, String varValue) {

		setVar(varName, varValue, PropertyType.LOCALVAR);
	}

	@Override
	public final void setGlobalVars(Map<String, String> varMap) {

		for (String key : varMap.keySet()) {
			setVar(key, varMap.get(key), PropertyType.PGLOBALVAR);
		}
	}

	@Override
	public final String getVar(String varName) {
		Variable result = null;
		if ((result = beans.get(varName)) == null) {
			// values too long for one variable are stored as numbered parts
			String toolongExt = varName + "_toolongflag";
			Variable toolongVar = null;
			if ((toolongVar = beans.get(toolongExt)) != null) {
				// The flag entry's value is the part count; parts are named flag name plus _0, _1
				// and so on, and are joined in that order.
				int group = Integer.parseInt(toolongVar.getValue());
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < group; i++) {
					sb.append(beans.get(toolongExt + "_" + i).getValue());
				}
				return sb.toString();
			}
		}
		return result == null ? null : result.getValue();
	}

	@Override
	public final Map<String, String> getVarValues() {
		// Copies raw entries, so a split value appears as its flag and part entries rather than
		// reassembled.
		Map<String, String> result = new HashMap<String, String>();
		for (String key : beans.keySet()) {
			result.put(key, beans.get(key).getValue());
		}
		return result;
	}

	@Override
	public final String removeVar(String varName) {

		Variable result = null;
		result = beans.remove(varName);
		String toolongExt = varName + "_toolongflag";
		Variable toolongVar = null;
		// A split value has no plain entry; its flag and every part are removed and the joined
		// parts returned.
		if ((toolongVar = beans.get(toolongExt)) != null) {
			int group = Integer.parseInt(toolongVar.getValue());
			beans.remove(toolongExt);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < group; i++) {
				sb.append(beans.remove(toolongExt + "_" + i).getValue());
			}
			return sb.toString();
		}
		return result == null ? null : result.getValue();
	}

	@Override
	public final void release() {
		// Clears under the object's lock, then returns it to the pool, if one was given, outside
		// that lock.
		synchronized (this) {
			pushed = false;
			attributes.clear();
			beans.clear();
			stack.clear();
			pendingContext = null;
			rules = null;
		}
		com.renronia.container.FlowNoContext.setFlowNo("");
		if (pool != null) {
			pool.release(this);
		}
	}

	private static String formatValue(Object value, String charset) {
		StringBuffer sb = new StringBuffer();
		// Renders as (SimpleClassName) [content], e.g. Integer 5 gives "(Integer) [5]"; byte
		// arrays are decoded with the charset, and object arrays list each element followed by ",
		// " inside an extra pair of brackets.
		if (value == null) {
			sb.append("null");
		} else {
			sb.append("(").append(value.getClass().getSimpleName()).append(") [");
			if (value instanceof byte[]) {
				try {
					sb.append(new String((byte[]) value, charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (value instanceof Object[]) {
				sb.append("[");
				for (Object o : (Object[]) value) {
					sb.append(o).append(", ");
				}
				sb.append("]");
			} else {
				sb.append(String.valueOf(value));
			}
			sb.append("]");
		}
		return sb.toString();
	}

	@Override
	public final String toString() {
		// Prints serial, stack size and pushed flag, then every variable with depth and type, then
		// every attribute through formatValue with UTF-8, into an in-memory buffer.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);
		String divided = "-----------------------------------";
		writer.println();
		writer.println(divided);
		writer.printf("%20s\n", "CONTEXT");
		writer.printf("%15s = %-15s\n", "SERIAL", serial);
		writer.printf("%15s = %-15s\n", "CURRSTACKSIZE", stack.size());
		writer.printf("%15s = %-15s\n", "ISPUSHED", pushed);
		writer.println(divided);
		writer.printf("%s\n", "<DELOCALIZED>");
		Set<String> keys = beans.keySet();
		Variable var = null;
		for (String key : keys) {
			if ((var = beans.get(key)) != null) {
				writer.printf("%15s = (%d : %s) %-15s\n", key, var.getDepth(), var.getType(), var.getValue());
			}
		}
		keys = attributes.keySet();
		writer.println();
		writer.printf("%s\n", "<LOCALIZED>");
		Object value = null;
		for (Object name : keys) {
			value = attributes.get(name);
			writer.printf("%15s = %-15s\n", name, formatValue(value, "UTF-8"));
		}
		writer.println(divided);
		writer.close();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toString();
	}

	@Override
	public final Map<String, String> getVarsByType(PropertyType varType) {

		Map<String, String> vars = new HashMap<String, String>();
		Variable var = null;
		for (String key : beans.keySet()) {
			// Split values match through their flag and part entries, which carry the type under
			// their own names.
			if ((var = beans.get(key)).getType() == varType) {
				vars.put(key, var.getValue());
			}
		}
		return vars;
	}

	@Override
	public final Context getPendingContext() {

		return pendingContext;
	}

	@Override
	public final PropertyType getVarType(String varName) {
		Variable result = null;
		if ((result = beans.get(varName)) == null) {
			String toolongExt = varName + "_toolongflag";
			Variable toolongVar = null;
			if ((toolongVar = beans.get(toolongExt)) != null) {
				return toolongVar.getType();
			}
		}
		return result == null ? null : result.getType();
	}

	@Override
	public final int getStackSize() {

		return stack.size();
	}

	@Override
	public final List<String> getStacks() {

		// Returns the live list, and setStacks installs the given list itself, so callers share
		// the stack with this object.
		return stack;
	}

	@Override
	public final void setStacks(List<String> stacks) {
		stack = stacks;
	}

	@Override
	public final RequestContext pop() {
		// Nothing to restore unless a snapshot was pushed and the stack holds one.
		if (!pushed) {
			return this;
		}
		if (getStackSize() == 0) {
			return this;
		}
		pushed = false;
		String topElement = null;
		Context currContext = null;
		// The top snapshot is removed and its variables and rules replace the current ones
		// wholesale; pushed then stays false until the next push.
		topElement = stack.remove(getStackSize() - 1);
		// decode current top context
		currContext = ContextCodec.decodeContext(topElement);
		beans.clear();
		beans.putAll(currContext.getBeans());
		rules = currContext.getRules();
		// The pending context is applied only after the rules are restored, so it merges under the
		// popped level's rules, and it is consumed once.
		if (pendingContext != null) {
			ContextMerger.applyEmbeddedContext(this, pendingContext, rules);
			pendingContext = null;
		}

		return this;
	}

	@Override
	public final RequestContext push() {
		String topElement = null;
		Context topContext = null;
		// Snapshots every variable and the current rules into a fresh MapContext before encoding
		// it.
		topContext = new MapContext();
		Variable var = null;
		for (String key : beans.keySet()) {
			var = beans.get(key);
			topContext.putBean(key, var);
		}
		topContext.setRules(rules);
		topElement = ContextCodec.encodeContext(topContext);
		// an already pushed context is replaced by the new top element
		if (pushed) {
			// E.g. with two stack entries and pushed true, another push leaves the size at two,
			// with the new snapshot on top.
			stack.remove(getStackSize() - 1);
		}
		stack.add(topElement);
		pushed = true;
		return this;
	}

	@Override
	public final boolean isPushed() {

		return pushed;
	}

	@Override
	public final void setPushed(boolean pushed) {

		this.pushed = pushed;
	}

	@Override
	public final Context getPendingSubContext() {
		// Hands the pending context out once; a later call or pop no longer sees it.
		Context result = pendingContext;
		pendingContext = null;
		return result;
	}

	@Override
	public final void setVar(String varName, String value, PropertyType varType) {
		// Depth is the index of the current level: with three stack entries it is 2 when pushed
		// and 3 when not.
		int depth = pushed ? getStackSize() - 1 : getStackSize();
		setVarAtDepth(varName, value, varType, depth);
	}

	@Override
	public final void setVarAtDepth(String varName, String value, PropertyType varType, int depth) {
		// Null or empty values are ignored and leave any existing entry unchanged.
		if (value == null || value.equals(""))
			return;

		Variable var = beans.get(varName);
		// Precedence: RETURNVAR, LOCALVAR and PARAMVAR may only replace an absent entry or one of
		// those three types; PGLOBALVAR cannot replace CONSTANT or RGLOBALVAR; RGLOBALVAR cannot
		// replace CONSTANT; an existing CONSTANT blocks every type listed here; any other type is
		// stored without checks.
		switch (varType) {

		case RETURNVAR:
			if (var != null && var.getType() != PropertyType.LOCALVAR && var.getType() != PropertyType.RETURNVAR && var.getType() != PropertyType.PARAMVAR)
				return;
			break;
		case LOCALVAR:
			if (var != null && var.getType() != PropertyType.LOCALVAR && var.getType() != PropertyType.RETURNVAR && var.getType() != PropertyType.PARAMVAR)
				return;
			break;
		case PARAMVAR:
			if (var != null && var.getType() != PropertyType.LOCALVAR && var.getType() != PropertyType.RETURNVAR && var.getType() != PropertyType.PARAMVAR)
				return;
			break;
		case PGLOBALVAR:
			if (var != null && (var.getType() == PropertyType.CONSTANT || var.getType() == PropertyType.RGLOBALVAR))
				return;
			break;
		case RGLOBALVAR:
			if (var != null && var.getType() == PropertyType.CONSTANT)
				return;
			break;
		case CONSTANT:
			if (var != null && var.getType() == PropertyType.CONSTANT)
				return;
			break;
		default:
			break;
		}
		// values longer than 65535 chars are split into a part count and numbered parts
		int count = 0;
		if ((count = value.length()) <= 65535) {
			// A short value adds or replaces the plain entry, and getVar finds it first, ahead of
			// any part entries left from an earlier long value.
			beans.put(varName, new Variable(varName, value, varType, depth));
		} else {
			beans.remove(varName);
			String toolongExt = varName + "_toolongflag";
			// Ceiling division: 140000 characters give 140000/65535 = 2 remainder 8930, so 3 parts
			// covering [0,65535), [65535,131070) and [131070,140000); the last substring end is
			// clamped to count.
			int group = (count % 65535 == 0) ? (count / 65535) : (count / 65535 + 1);
			beans.put(toolongExt, new Variable(toolongExt, String.valueOf(group), varType, depth));
			String varNameExt = null;
			for (int i = 0; i < group; i++) {
				varNameExt = toolongExt + "_" + i;
				beans.put(varNameExt, new Variable(varNameExt, value.substring(i * 65535, count < 65535 * (i + 1) ? count
						: 65535 * (i + 1)), varType, depth));
			}
		}
	}

	@Override
	public final void setPendingContext(Context context) {

		pendingContext = context;
	}

	@Override
	public final List<Rule> getRules() {

		return rules;
	}

	@Override
	public final void setRules(List<Rule> rules) {
		// Stores a copy, so later changes to the caller's list do not reach this context; null
		// clears the rules.
		if (rules != null) {
			this.rules = new ArrayList<Rule>();
			this.rules.addAll(rules);
		} else {
			this.rules = rules;
		}
	}

	@Override
	public final Map<String, Variable> getVariables() {

		return beans;
	}

	@Override
	public final void setVariables(Map<String, Variable> beans) {
		// Null counts as empty; the existing map is cleared and refilled in place, so maps
		// obtained from getVariables stay current.
		if (beans == null) {
			beans = Collections.emptyMap();
		}
		this.beans.clear();
		this.beans.putAll(beans);
	}

}
