/*
 * Copies values between an embedded context and a transferable context in two directions.
 * mergeForward pushes constants, globals and parameters into cx without using rules. mergeBackward
 * brings results back: it first groups the mapping rules by source name, so one returned value can
 * be written under several target names. Then, by the value's type and its depth compared with
 * cx's stack size, it decides whether the value keeps its own name, is renamed through rules or is
 * dropped.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.ITransferableContext;
import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextMerger {

	public static void mergeBackward(ITransferableContext cx,
			IEmbeddedContext embedded, List<IRule> rules) {
		if (embedded == null) {
			return;
		}

		// Rules are keyed by source name; with no rules the map is empty, so every lookup below
		// returns null.
		Map<String, Set<IRule>> formatedRules = formatRules(rules);

		Map<String, PropertyBean> values = embedded.getValues();
		for (String key : values.keySet()) {
			PropertyBean bean = values.get(key);
			PropertyType type = bean.getType();
			switch (type) {
			case CONSTANT:
				// A constant already present in cx is left untouched and also skips the r-global
				// handling; otherwise it is set here and then handled again below.
				if (cx.getDelocalizedValue(key) != null) {
					break;
				}
				cx.setDelocalizedValue(key, bean.getValue(), bean.getType(), bean
						.getDepth());
				// falls through to the r-global handling
			case RGLOBALVAR:
				// Values at the current depth or deeper keep their own name; shallower ones are
				// renamed through any rules for the key, for example stack size 3, depth 2 and
				// rule x to y writes y.
				if (bean.getDepth() >= cx.getStackSize()) {
					cx.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
				} else {
					Set<IRule> ruleSet_r = formatedRules.get(key);
					if (ruleSet_r != null) {
						for (IRule rule : ruleSet_r) {
							cx.setDelocalizedValue(rule.getTargetName(), bean.getValue(),
									rule.getTargetType());
						}
					} else {
						cx.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
					}
				}
				break;
			case RETURNVAR:
				Set<IRule> ruleSet = formatedRules.get(key);
				if (ruleSet != null) {
					for (IRule rule : ruleSet) {
						cx.setDelocalizedValue(rule.getTargetName(), bean.getValue(),
								rule.getTargetType());
					}
				} else
                    // return variable will be stored as the s-local temp variable 
                    cx.setDelocalizedValue(bean.getName(), bean.getValue(), PropertyType.LOCALVAR);
				break;
			case PGLOBALVAR:
				// Deeper p-globals keep their name; at exactly the stack size they are written
				// only through rules, so with no rule, or at a shallower depth, the value is
				// dropped.
				if (bean.getDepth() > cx.getStackSize()) {
					cx.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
				} else if (bean.getDepth() == cx.getStackSize()) {
					Set<IRule> ruleSet_p = formatedRules.get(key);
					if (ruleSet_p != null) {
						for (IRule rule : ruleSet_p) {
							cx.setDelocalizedValue(rule.getTargetName(), bean.getValue(),
									rule.getTargetType());
						}
					}
				}
				break;
			// Local and parameter variables, and any other type, are not carried back.
			default:
			}

		} // end for loop
	}

	public static void mergeForward(ITransferableContext cx,
			IEmbeddedContext embedded) {
		Map<String, PropertyBean> values = embedded.getValues();
		for (String key : values.keySet()) {
			PropertyBean bean = values.get(key);
			PropertyType type = bean.getType();
			switch (type) {
			// Constants and both global kinds keep their name, type and depth; locals and return
			// variables are not pushed forward.
			case CONSTANT:
			case RGLOBALVAR:
			case PGLOBALVAR:
				cx.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean
										.getDepth());
				break;
			case PARAMVAR:
                // param variable will be stored as the normal local variable
				// store it to local variable in the variable container
				cx.setDelocalizedValue(bean.getName(), bean.getValue(), PropertyType.LOCALVAR);
				break;
			default:
			}

		} // end for loop
	}

	private static void formatSingleRule(Map<String, Set<IRule>> formated,
			IRule rule) {
		Set<IRule> vRules = formated.get(rule.getSourceName());
		if (vRules != null) {
			vRules.add(rule);
		} else {
			// For MappingRule instances the set treats rules with equal source and target names as
			// one, so a duplicate with another target type is not added.
			vRules = new HashSet<IRule>();
			vRules.add(rule);
			formated.put(rule.getSourceName(), vRules);
		}
	}

	private static Map<String, Set<IRule>> formatRules(List<IRule> rules) {
		Map<String, Set<IRule>> ret = new HashMap<String, Set<IRule>>();

		if (rules == null || rules.size() <= 0) {
			return ret;
		}

		for (IRule rule : rules) {
			formatSingleRule(ret, rule);
		}

		return ret;
	}
}
