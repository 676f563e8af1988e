/*
 * Maps a source variable name to a target name and type for ContextMerger; null names become empty
 * strings, and identity depends only on the two names.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyType;

public class MappingRule implements IRule {

    private static final char JOINT = '~';
    
    private String sourceName;

    private String targetName;
    
    private PropertyType targetType;
    
    public MappingRule(String source, String target, PropertyType type) {
        this.sourceName = source == null ? "" : source;
        this.targetName = target == null ? "" : target;
        this.targetType = type;
    }

    /**
     * @return Returns the source name.
     */
    public String getSourceName() {
        return sourceName;
    }
    
    public String getTargetName() {
        return targetName;
    }
    
    public PropertyType getTargetType() {
        return this.targetType;
    }
    
    /**
     * Hashes source and target joined by the tilde, so "a" and "b" give the hash of "a~b"; like
     * equals, it ignores the target type.
     */
    public int hashCode() {
        StringBuffer sb = new StringBuffer(sourceName).append(JOINT).append(
                targetName);
        return sb.toString().hashCode();
    }

    /**
     * Attention: refer to the hashCode method.
     */
    public boolean equals(Object obj) {
        // Accepts any IRule, not only MappingRule, and compares the two names only.
        if (obj == null || !(obj instanceof IRule)) {
            return false;
        }
        IRule other = (IRule) obj;
        if (!other.getSourceName().equals(sourceName)
                || !other.getTargetName().equals(targetName)) {
            return false;
        }
        return true;
    }
}
