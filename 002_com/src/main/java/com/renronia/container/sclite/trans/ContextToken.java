/*
 * Packs a property or a merge rule into one 32-bit int that records its kind and the lengths of
 * its two strings, and unpacks each field again. property2Token and rule2Token encode. getType,
 * getDepth, getNameLen and getValueLen read property tokens, while isRule, getTargetType,
 * getSourceNameLen and getTargetNameLen read rule tokens from the same bit positions. Callers must
 * test isRule first, since a rule token passed to getType decodes as RETURNVAR. main builds a
 * sample context and prints one decoded token of each kind.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContextToken {

    // total 32 bits
    // bit 29 ~ 31: type (3), 7 marks a rule
    // bit 24 ~ 28: depth (5), or the target type for rules
    // bit 16 ~ 23: name length (8), so the max length is 255
    // bit 0 ~ 15: value length (16), so the max length is 65535(64K)
    static int property2Token(PropertyBean bean) {
        int token = 0;
        // Any type not listed in the switch keeps code 0, which decodes as CONSTANT.
        int type = 0;
        switch (bean.getType()) {
        case CONSTANT:
            type = 0;
            break;
        case LOCALVAR:
            type = 1;
            break;
        case PARAMVAR:
            type = 2;
            break;
        case RETURNVAR:
            type = 3;
            break;
        case PGLOBALVAR:
            type = 4;
            break;
        case RGLOBALVAR:
            type = 5;
            break;
        }
        type = type << 29;
        // The mask keeps just the 3 type bits. For codes 4 and 5 the sign bit is set, so the token
        // becomes a negative int.
        type = type & 0xE0000000;

        int depth = bean.getDepth();
        depth = depth << 24;
        // Only the low 5 bits of depth survive, so depths above 31 wrap. A depth of -1, as
        // EmbeddedContext.setValue assigns, becomes 0x1F000000 and decodes as 31.
        depth = depth & 0x1F000000;

        int nameLen = bean.getName().length();
        nameLen = nameLen << 16;
        // The name length is masked to 8 bits here, and checkLengths below also rejects anything
        // over 255 before the token is built.
        nameLen = nameLen & 0xFF0000;

        // The value length is added unmasked, so the range check on the next call is what keeps it
        // out of the name bits.
        int valueLen = bean.getValue().length();
        checkLengths(bean.getName().length(), valueLen);
        // The four fields occupy disjoint bits, so adding them gives the same result as OR. For
        // the bean ("return", "return_value", RETURNVAR, 4) in main this is 0x60000000 +
        // 0x04000000 + 0x060000 + 12 = 0x6406000C.
        token = token + type + depth + nameLen + valueLen;
        return token;
    }

    static int rule2Token(IRule rule) {
        int token = 0;
        // Code 7 lies outside the property codes 0..5, which is how isRule tells a rule token
        // apart. Shifted, it is 0xE0000000, a negative int.
        int type = 7;
        type = type << 29;
        type = type & 0xE0000000;

        // A rule reuses the depth bits to hold its target type, with the same codes as
        // property2Token.
        int targetType = 0;
        switch (rule.getTargetType()) {
        case CONSTANT:
            targetType = 0;
            break;
        case LOCALVAR:
            targetType = 1;
            break;
        case PARAMVAR:
            targetType = 2;
            break;
        case RETURNVAR:
            targetType = 3;
            break;
        case PGLOBALVAR:
            targetType = 4;
            break;
        case RGLOBALVAR:
            targetType = 5;
            break;
        }
        targetType = targetType << 24;
        targetType = targetType & 0x1F000000;

        int sourceLen = rule.getSourceName().length();
        sourceLen = sourceLen << 16;
        sourceLen = sourceLen & 0xFF0000;

        int targetLen = rule.getTargetName().length();
        checkLengths(rule.getSourceName().length(), targetLen);
        // For the rule built in main, with two 3-character names and CONSTANT, this gives
        // 0xE0000000 + 0 + 0x030000 + 3 = 0xE0030003.
        token = token + type + targetType + sourceLen + targetLen;
        return token;
    }

    // a longer name or value would not fit its bits, and decode would split the string wrongly
    private static void checkLengths(int nameLen, int valueLen) {
        // The counts are String.length() values, that is UTF-16 chars, compared against the 8-bit
        // and 16-bit field widths.
        if (nameLen > 0xFF || valueLen > 0xFFFF) {
            throw new ContextEncodeException("name length " + nameLen + " or value length " + valueLen
                    + " exceeds 255 / 65535");
        }
    }

    static PropertyType getType(int token) {
        // The shift is signed, so tokens with code 4, 5 or 7 bring copies of the sign bit along.
        // The mask drops them and leaves 0..7.
        int val = token >> 29;
        val = val & 0x7;
        switch (val) {
        case 0:
            return PropertyType.CONSTANT;
        case 1:
            return PropertyType.LOCALVAR;
        case 2:
            return PropertyType.PARAMVAR;
        case 3:
            return PropertyType.RETURNVAR;
        case 4:
            return PropertyType.PGLOBALVAR;
        case 5:
            return PropertyType.RGLOBALVAR;
        default:
            break;
        }
        // Codes 6 and 7 fall through to RETURNVAR, so a rule token read here looks like a return
        // variable.
        return PropertyType.RETURNVAR;
    }

    static int getDepth(int token) {
        int val = token >> 24;
        // For example, getDepth(0x6406000C) is 4.
        return val & 0x1F;
    }

    static int getNameLen(int token) {
        int val = token >> 16;
        return val & 0xFF;
    }

    static int getValueLen(int token) {
        // No shift is needed because the value length sits in the lowest 16 bits.
        return token & 0xFFFF;
    }

    static boolean isRule(int token) {
        int val = token >> 29;
        val = val & 0x7;
        if (val == 7) {
            return true;
        }
        return false;
    }

    static PropertyType getTargetType(int token) {
        // The target type is read from the depth bits and mapped with the same table as getType,
        // so unknown codes also give RETURNVAR.
        int val = getDepth(token);
        switch (val) {
        case 0:
            return PropertyType.CONSTANT;
        case 1:
            return PropertyType.LOCALVAR;
        case 2:
            return PropertyType.PARAMVAR;
        case 3:
            return PropertyType.RETURNVAR;
        case 4:
            return PropertyType.PGLOBALVAR;
        case 5:
            return PropertyType.RGLOBALVAR;
        default:
            break;
        }
        return PropertyType.RETURNVAR;
    }

    static int getSourceNameLen(int token) {
        // Source and target name lengths sit in the same slots as a property's name and value
        // lengths.
        return getNameLen(token);
    }

    static int getTargetNameLen(int token) {
        return getValueLen(token);
    }

    public static void main(String args[]) throws FileNotFoundException {
        Map<String, PropertyBean> values = new HashMap<String, PropertyBean>();
        PropertyBean bean = new PropertyBean("local", "local_value",
                PropertyType.LOCALVAR, 1);
        values.put("local", bean);
        bean = new PropertyBean("param", "param_value", PropertyType.PARAMVAR, 2);
        values.put("param", bean);
        bean = new PropertyBean("pglobal", "pglobal_value",
                PropertyType.PGLOBALVAR, 3);
        values.put("pglobal", bean);
        bean = new PropertyBean("return", "return_value", PropertyType.RETURNVAR,
                4);
        values.put("return", bean);
        bean = new PropertyBean("rglobal", "rglobal_value",
                PropertyType.RGLOBALVAR, 5);
        values.put("rglobal", bean);
        bean = new PropertyBean("constant", "constant_value",
                PropertyType.CONSTANT, 6);
        values.put("constant", bean);

        PropertyBean bean2 = new PropertyBean("local", "local_value",
                PropertyType.LOCALVAR, 1);
        values.put("local2", bean2);
        bean2 = new PropertyBean("param", "param_value", PropertyType.PARAMVAR, 2);
        values.put("param2", bean2);
        bean2 = new PropertyBean("pglobal", "pglobal_value",
                PropertyType.PGLOBALVAR, 3);
        values.put("pglobal2", bean2);
        bean2 = new PropertyBean("return", "return_value", PropertyType.RETURNVAR,
                4);
        values.put("return2", bean2);

        // The map keys, not the bean names, become context keys, so "local" and "local2" both hold
        // a bean named local.
        IEmbeddedContext context = new EmbeddedContext();
        for (String name : values.keySet()) {
            context.setValue(name, values.get(name));
        }
        List<IRule> rules = new ArrayList<IRule>();
        rules.add(new MappingRule("aaa", "bbb", PropertyType.CONSTANT));
        context.setMergeRules(rules);

        // bean2 is the last bean assigned here, the RETURNVAR bean with depth 4.
        int token = property2Token(bean2);
        int token2 = rule2Token(rules.get(0));
        // The int is widened to long with sign extension, so the negative rule token prints as 64
        // digits with leading ones.
        System.out.println(Long.toBinaryString(token));
        System.out.println(Long.toBinaryString(token2));
        System.out.println("Type: " + getType(token));
        System.out.println("Depth: " + getDepth(token));
        System.out.println("NameLen: " + getNameLen(token));
        System.out.println("ValueLen: " + getValueLen(token));

        System.out.println("isRule: " + isRule(token2));
        System.out.println("TargetType: " + getTargetType(token2));
        System.out.println("SourceNameLen: " + getSourceNameLen(token2));
        System.out.println("TargetNameLen: " + getTargetNameLen(token2));
    }
}
