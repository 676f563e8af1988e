/*
 * Holds a context's named property beans in a hash map, plus an optional list of merge rules.
 * Entries can be read one at a time, all at once through the live map, or filtered by property
 * type into a fresh map. clone builds a new context from the factory and copies both the entries
 * and the rules into it. Keys are the names passed to setValue and need not match the bean's own
 * name.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.sclite.ScliteFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmbeddedContext implements IEmbeddedContext {

    private Map<String, PropertyBean> values = new HashMap<String, PropertyBean>();

    /**
     * This stays null until setMergeRules is called, and clone checks for that.
     */
    private List<IRule> mergeRules = null;

    public PropertyBean getValue(String name) {
        return values.get(name);
    }

    public Map<String, PropertyBean> getValues() {
        // Returns the backing map itself, so changes made through it alter this context. clone
        // depends on this when it fills the copy.
        return values;
    }

    public Map<String, PropertyBean> getValues(PropertyType type) {
        Map<String, PropertyBean> ret = new HashMap<String, PropertyBean>();
        for (String name : values.keySet()) {
            // A null bean stored under a key would throw here, as it would in toString.
            if (values.get(name).getType() == type) {
                ret.put(name, values.get(name));
            }
        }
        return ret;
    }

    public PropertyBean removeValue(String name) {
        return values.remove(name);
    }

    public void setValue(String name, String value, PropertyType type) {
        // Beans made this way get depth -1.
        PropertyBean bean = new PropertyBean(name, value, type, -1);
        values.put(name, bean);
    }

    public void setValue(String name, PropertyBean bean) {
        values.put(name, bean);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (String name : values.keySet()) {
            sb.append(name).append("=").append(values.get(name));
            sb.append(" (").append(values.get(name).getType());
            sb.append("); ");
        }
        sb.append("]");
        return sb.toString();
    }

    public List<IRule> getMergeRules() {
        return mergeRules;
    }

    public void setMergeRules(List<IRule> mr) {
        // Stores the caller's list itself, so later changes to that list show up here.
        mergeRules = mr;
    }

    public IEmbeddedContext clone() {
        IEmbeddedContext ret = ScliteFactory.newEmbeddedContext();
        // Only entry references are copied, so both contexts share the same PropertyBean objects.
        // The rules get a new ArrayList but keep the same rule objects.
        ret.getValues().putAll(getValues());
        if (getMergeRules() != null)
            ret.setMergeRules(new ArrayList<IRule>(getMergeRules()));

        return ret;
    }
}
