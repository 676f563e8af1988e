/*
 * Serializes an embedded context's property beans and merge rules into one string, and rebuilds a
 * context from such a string. encode writes a two-char entry count, then one two-char token per
 * bean and per rule, then each bean's name and value and each rule's source and target names, all
 * in the same order. ContextToken packs each entry's type and text lengths into its token, so
 * decode reads all tokens first and then slices the text section by those lengths. Every number is
 * split into a high and a low 16-bit char by highChar and lowChar, and decodeNum joins them again.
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

public class ContextCoderDecoder {

    public static String encode(IEmbeddedContext context)
            throws ContextEncodeException {
        Map<String, PropertyBean> values = context.getValues();
        List<IRule> rules = context.getMergeRules();

        StringBuilder sb = null;

        // The count covers beans plus rules; a null rule list adds nothing and produces no rule
        // tokens.
        int size = values.size() + (rules == null ? 0 : rules.size());
        int[] tokens = new int[size];

        int tokenIndex = 0;
        // Presizes the buffer with two chars for the count plus two per token, and text lengths
        // are added below; with 12 beans and 1 rule this starts at 2 * 14 = 28.
        int totalSize = 2 * (tokens.length + 1); // the first one is the count
        for (PropertyBean bean : values.values()) {
            tokens[tokenIndex++] = ContextToken.property2Token(bean);
            totalSize += bean.getName().length() + bean.getValue().length();
        }
        if (rules != null) {
            for (IRule rule : rules) {
                tokens[tokenIndex++] = ContextToken.rule2Token(rule);
                totalSize += rule.getSourceName().length()
                        + rule.getTargetName().length();
            }
        }

        sb = new StringBuilder(totalSize);

        // For 13 entries highChar gives 0 and lowChar gives 13, and decodeNum turns that pair back
        // into 13.
        sb.append(highChar(size)).append(lowChar(size));
        for (int i = 0; i < tokens.length; i++) {
            sb.append(highChar(tokens[i])).append(lowChar(tokens[i]));
        }
        // Text is written in the same iteration order as the tokens above, so the nth token's
        // lengths describe the nth text chunk; the map must not change between the two passes.
        for (PropertyBean bean : values.values()) {
            sb.append(bean.getName()).append(bean.getValue());
        }
        if (rules != null) {
            for (IRule rule : rules) {
                sb.append(rule.getSourceName()).append(rule.getTargetName());
            }
        }

        return sb.toString();
    }

    public static IEmbeddedContext decode(String encoded)
            throws ContextDecodeException {
        // Reads the entry count from the first two chars; input shorter than two chars throws
        // StringIndexOutOfBoundsException from charAt.
        int tokenLen = decodeNum(encoded.charAt(0), encoded.charAt(1));

        IEmbeddedContext context = new com.renronia.container.core.sclite.EmbeddedContext();
        // The text section begins after the header and 2 * tokenLen token chars, and offset walks
        // forward through it.
        int offset = 2;
        int[] tokens = new int[tokenLen];
        for (int i = 0; i < tokenLen; i++) {
            tokens[i] = decodeNum(encoded.charAt(offset), encoded
                    .charAt(offset + 1));
            offset += 2;
        }

        // The rule list is created and attached only when the first rule token appears, so a
        // string without rules never sets merge rules on the context.
        List<IRule> rules = null;
        for (int token : tokens) {
            PropertyType type;
            int len;
            String name;
            String value;
            // A rule token gives the target type and two lengths, consumed as source name and then
            // target name, mirroring encode's output order.
            if (ContextToken.isRule(token)) {
                if (rules == null) {
                    rules = new ArrayList<IRule>();
                    context.setMergeRules(rules);
                }
                type = ContextToken.getTargetType(token);
                len = ContextToken.getSourceNameLen(token);
                name = encoded.substring(offset, offset + len);
                offset += len;
                len = ContextToken.getTargetNameLen(token);
                value = encoded.substring(offset, offset + len);
                offset += len;
                IRule rule = new com.renronia.container.sclite.trans.MappingRule(name,
                        value, type);
                rules.add(rule);
            } else {
                // A property token gives type, depth, name length and value length; the bean is
                // stored under its decoded name, so a later entry with the same name replaces an
                // earlier one.
                type = ContextToken.getType(token);
                int depth = ContextToken.getDepth(token);
                len = ContextToken.getNameLen(token);
                name = encoded.substring(offset, offset + len);
                offset += len;
                len = ContextToken.getValueLen(token);
                value = encoded.substring(offset, offset + len);
                offset += len;
                context.setValue(name, new PropertyBean(name, value, type, depth));
            }
        }

        return context;
    }

    private static int decodeNum(char c1, char c2) {
        // Shift binds tighter than &, so c1 fills bits 16 to 31 and c2 is added as the low 16
        // bits, undoing highChar and lowChar.
        return (c1 << 16 & 0xFFFF0000) + c2;
    }

    private static char highChar(int i) {
        // Keeps the upper 16 bits of the int as one char.
        return (char) (i >> 16);
    }

    private static char lowChar(int i) {
        // The cast keeps only the lower 16 bits.
        return (char) i;
    }

    /**
     * Benchmark that builds twelve beans, two for each of six property types and one with a
     * non-ASCII value, plus one constant mapping rule, then runs a million encode and decode round
     * trips and prints the elapsed milliseconds.
     */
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
        bean = new PropertyBean("return", "中文", PropertyType.RETURNVAR, 4);
        values.put("return", bean);
        bean = new PropertyBean("rglobal", "rglobal_value",
                PropertyType.RGLOBALVAR, 5);
        values.put("rglobal", bean);
        bean = new PropertyBean("constant", "constant_value",
                PropertyType.CONSTANT, 6);
        values.put("constant", bean);

        PropertyBean bean2 = new PropertyBean("local2", "local_value",
                PropertyType.LOCALVAR, 1);
        values.put("local2", bean2);
        bean2 = new PropertyBean("param2", "param_value", PropertyType.PARAMVAR, 2);
        values.put("param2", bean2);
        bean2 = new PropertyBean("pglobal2", "pglobal_value",
                PropertyType.PGLOBALVAR, 3);
        values.put("pglobal2", bean2);
        bean2 = new PropertyBean("return2", "return_value", PropertyType.RETURNVAR,
                4);
        values.put("return2", bean2);
        bean2 = new PropertyBean("rglobal2", "rglobal_value",
                PropertyType.RGLOBALVAR, 5);
        values.put("rglobal2", bean2);
        bean2 = new PropertyBean("constant2", "constant_value",
                PropertyType.CONSTANT, 6);
        values.put("constant2", bean2);

        IEmbeddedContext context = new com.renronia.container.core.sclite.EmbeddedContext();
        for (String name : values.keySet()) {
            context.setValue(name, values.get(name));
        }
        List<IRule> rules = new ArrayList<IRule>();
        rules.add(new com.renronia.container.sclite.trans.MappingRule("aaa", "bbb", PropertyType.CONSTANT));
        context.setMergeRules(rules);

        String encoded = encode(context);
        int count = 1000000;
        long start = System.currentTimeMillis();
        while (count-- > 0) {
            encoded = encode(context);
            decode(encoded);
        }
        long end = System.currentTimeMillis();
        System.out.println("Time cost: " + (end - start) + " ms!");
    }
}
