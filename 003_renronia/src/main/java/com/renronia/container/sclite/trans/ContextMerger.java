/*
 * Merges the variables of an embedded Context into a ScopeContext, choosing for each variable, by
 * its PropertyType, where its value lands. The value is written either under the variable's own
 * name at its recorded depth, or under the target name and type of every Rule whose source name
 * equals the variable's key. Rules are first grouped into sets by source name. The variable's
 * depth, compared with the scope's stack size, decides how global and constant values are placed.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.ScopeContext;
import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.Variable;
import com.renronia.container.core.sclite.trans.PropertyType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContextMerger {


    /**
     * A null context returns at once with the scope unchanged. Null or empty rules give an empty
     * map, so every rule lookup below misses.
     */
    public static void applyEmbeddedContext(ScopeContext scopeContext, Context varContext, List<Rule> rules) {
        if (varContext == null) return;

        Map<String, Set<Rule>> ruleMap = groupRulesBySource(rules);
        Map<String, Variable> vars = varContext.getBeans();

        for (String key : vars.keySet()) {
            Variable var = vars.get(key);

            switch (var.getType()) {
                case LOCALVAR:
                    break;
                case PARAMVAR:
                    break;
                case RETURNVAR:
                    // With matching rules, one value is copied to each rule's target, so a single
                    // key can fill several names. Without rules, the value is kept as a local
                    // under its own name.
                    Set<Rule> rs = ruleMap.get(key);
                    if (rs != null) {
                        for (Rule rule : rs) {
                            scopeContext.setVar(rule.getTargetName(), var.getValue(), rule.getTargetType());
                        }
                    } else {
                        scopeContext.setVar(var.getName(), var.getValue(), PropertyType.LOCALVAR);
                    }
                    break;
                case PGLOBALVAR:
                    // Example with stack size 3: depth 5 is written at depth 5, and depth 3 goes
                    // only to rule targets. Depth 2, or depth 3 with no rules, is not written at
                    // all.
                    if (var.getDepth() > scopeContext.getStackSize()) {
                        scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                    } else if (var.getDepth() == scopeContext.getStackSize()) {
                        rs = ruleMap.get(key);
                        if (rs != null) {
                            for (Rule rule : rs) {
                                scopeContext.setVar(rule.getTargetName(), var.getValue(), rule.getTargetType());
                            }
                        }
                    }
                    break;
                case CONSTANT:
                    // A constant whose key the scope already holds is skipped entirely, because
                    // break leaves the switch before the fall-through below.
                    Variable existing = scopeContext.getVariables().get(key);
                    if (existing != null) {
                        break;
                    }
                    scopeContext.setVarAtDepth(key, var.getValue(), var.getType(), var.getDepth());
                    // a constant new to the scope is then merged like a returned global
                case RGLOBALVAR:
                    // Example with stack size 3: depth 1 goes to rule targets, or to depth 1 if no
                    // rules match. Depth 3 or more is written at its own depth. A new constant may
                    // therefore be written twice at the same depth.
                    if (var.getDepth() < scopeContext.getStackSize()) {
                        rs = ruleMap.get(key);
                        if (rs != null) {
                            for (Rule rule : rs) {
                                scopeContext.setVar(rule.getTargetName(), var.getValue(), rule.getTargetType());
                            }
                        } else {
                            scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                        }
                    } else {
                        scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies constants and global variables into the scope; parameters become local variables.
     */
    private static void applyEmbeddedVars(ScopeContext scopeContext, Context embeddedContext) {
        Map<String, Variable> vars = embeddedContext.getBeans();

        for (String key : vars.keySet()) {
            Variable var = vars.get(key);

            switch (var.getType()) {
                case LOCALVAR:
                    break;
                case PARAMVAR:
                    // Parameters are stored as locals of the current scope, not at their recorded
                    // depth.
                    scopeContext.setVar(var.getName(), var.getValue(), PropertyType.LOCALVAR);
                    break;
                case RETURNVAR:
                    break;
                case PGLOBALVAR:
                    scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                    break;
                case RGLOBALVAR:
                    scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                    break;
                case CONSTANT:
                    scopeContext.setVarAtDepth(var.getName(), var.getValue(), var.getType(), var.getDepth());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The first rule for a source name creates its set. Because sets are HashSets, rules that are
     * equal by equals collapse into one entry.
     */
    private static void indexRule(Map<String, Set<Rule>> ruleMap, Rule rule) {
        Set<Rule> rs = ruleMap.get(rule.getSourceName());
        if (rs != null) {  //RuleSet已經存在
            rs.add(rule);
        } else {  //還沒有出現命名空間絕對一致的Rule
            rs = new HashSet<>();
            rs.add(rule);
            ruleMap.put(rule.getSourceName(), rs);
        }
    }


    private static Map<String, Set<Rule>> groupRulesBySource(
            List<Rule> rules
    ) {
        // This performs the same grouping as indexRule, inline. The returned map is never null, so
        // callers can use get without checking.
        Map<String, Set<Rule>> result = new HashMap<>();

        if (rules != null && rules.size() > 0) {
            for (Rule rule : rules) {
                Set<Rule> rs = result.get(rule.getSourceName());
                if (rs != null) {  //RuleSet已經存在
                    rs.add(rule);
                } else {  //還沒有出現命名空間絕對一致的Rule
                    rs = new HashSet<>();
                    rs.add(rule);
                    result.put(rule.getSourceName(), rs);
                }
            }
        }

        return result;
    }


}
