/*
 * Turns a Context's variables and rules into one String and rebuilds a DefaultContext from such a
 * String. The encoder writes a two-char entry count, then one 32-bit token per entry split into
 * two chars, then every name and value (or source and target name) concatenated with no
 * separators. Variables always come before rules, in the same order in the token table and in the
 * string section. The decoder reads the count and the tokens, then slices the strings apart using
 * only the lengths packed into each token by TokenCodec. So the two methods depend on that shared
 * order and on the token layout.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.DefaultContext;
import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.Variable;
import com.renronia.container.core.sclite.trans.PropertyType;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContextCodec {

    /**
     * Walks vars.values() twice, once for tokens and once for strings, so the map must yield the
     * same order both times and must not change in between. Example: one variable "a"="bc" and
     * null rules gives a buffer estimate of 2*(1+1)+1+2 = 7, which is exactly the output length.
     */
    public static String encodeContext(Context varContext) throws EncodeException {
        Map<String, Variable> vars = varContext.getBeans();
        List<Rule> rules = varContext.getRules();
        // A null rule list counts as zero rules, so only variable tokens are written.
        int[] tokens = new int[vars.size() + (rules == null ? 0 : rules.size())];

        int i = 0;
        // Two chars for the count header plus two chars per token; the string lengths are added in
        // the loops below.
        int bufferSize = 2 * (tokens.length + 1);

        for (Variable var : vars.values()) {
            tokens[i++] = TokenCodec.encodeBean(var);
            bufferSize += var.getName().length() + var.getValue().length();
        }

        if (rules != null) {
            for (Rule rule : rules) {
                tokens[i++] = TokenCodec.encodeRule(rule);
                bufferSize += rule.getSourceName().length() + rule.getTargetName().length();
            }
        }

        StringBuilder sb = new StringBuilder(bufferSize);
        // The count is split into its upper and lower 16 bits, the same way as each token.
        sb.append(highChar(tokens.length));
        sb.append(lowChar(tokens.length));

        for (i = 0; i < tokens.length; i++) {
            sb.append(highChar(tokens[i]))
                    .append(lowChar(tokens[i]));
        }

        // No delimiters are written, so the decoder finds each boundary only through the lengths
        // in the matching token. These appends must keep the token order.
        for (Variable var : vars.values()) {
            sb.append(var.getName()).append(var.getValue());
        }

        if (rules != null) {
            for (Rule rule : rules) {
                sb.append(rule.getSourceName()).append(rule.getTargetName());
            }
        }

        return sb.toString();
    }

    /**
     * The input needs at least the two header chars; a shorter string makes charAt throw
     * StringIndexOutOfBoundsException. Lengths count UTF-16 chars, matching String.length() in the
     * encoder, so non-ASCII values come back intact.
     */
    public static Context decodeContext(String varString) throws DecodeException {
        int tokenLen = joinChars(varString.charAt(0), varString.charAt(1));
        Context varContext = new DefaultContext();
        int index = 2;

        int[] tokens = new int[tokenLen];
        for (int i = 0; i < tokenLen; i++) {
            // Each token is rebuilt from two consecutive chars, high half first.
            tokens[i] = joinChars(varString.charAt(index), varString.charAt(index + 1));
            index += 2;
        }

        // After the token table, index points at the first string. Each token then advances it by
        // exactly its two lengths, so one wrong length shifts every later entry.
        for (int token : tokens) {
            Variable bean = null;
            Rule rule = null;
            if (TokenCodec.isRule(token)) { //Rule
                // setRules is called only once a rule token is seen, and later rules join the same
                // list.
                List<Rule> rules = varContext.getRules() != null ? varContext.getRules() : new ArrayList<Rule>();
                varContext.setRules(rules);

                PropertyType targetType = TokenCodec.decodeTargetType(token);
                String srcName = varString.substring(index, index + TokenCodec.getSourceNameLength(token));
                index += TokenCodec.getSourceNameLength(token);
                String targetName = varString.substring(index, index + TokenCodec.getTargetNameLength(token));
                index += TokenCodec.getTargetNameLength(token);

                rule = new DefaultRule(srcName, targetName, targetType);
                rules.add(rule);
            } else { //Bean
                PropertyType type = TokenCodec.decodeVarType(token);
                int depth = TokenCodec.getDepth(token);
                String name = varString.substring(index, index + TokenCodec.getNameLength(token));
                index += TokenCodec.getNameLength(token);
                String value = varString.substring(index, index + TokenCodec.getValueLength(token));
                index += TokenCodec.getValueLength(token);

                bean = new Variable(name, value, type, depth);
                varContext.putBean(name, bean);
            }
        }

        return varContext;
    }

    /**
     * Puts high in bits 31..16 and low in bits 15..0. Because a char is unsigned, low stays within
     * 0..0xFFFF, so the addition acts as a bitwise OR. Example: high 0xE003, low 0x0003 gives
     * 0xE0030003.
     */
    private static int joinChars(char high, char low) {
        int _high = (high << 16) & 0xffff0000;
        int _low = low;

        return _high + _low;
    }

    /**
     * The unsigned shift keeps the top 16 bits intact for negative tokens, which any type code of
     * 4 or more produces. Example: 0xE0030003 gives 0xE003.
     */
    private static char highChar(int val) {
        return (char) (val >>> 16);
    }

    /**
     * The cast keeps only the low 16 bits, e.g. 0xE0030003 gives 0x0003.
     */
    private static char lowChar(int val) {
        return (char) val;
    }

    /**
     * Builds twelve variables and one rule, then times one million encode/decode round trips and
     * prints the elapsed milliseconds.
     */
    private static  void runBenchmark() throws FileNotFoundException {
        Map<String, Variable> map = new HashMap<>();

        Variable var = new Variable("local", "local_value", PropertyType.LOCALVAR, 1);
        map.put("local", var);
        var = new Variable("param", "param_value", PropertyType.PARAMVAR, 2);
        map.put("param", var);
        var = new Variable("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
        map.put("pglobal", var);
        var = new Variable("return", "中文", PropertyType.RETURNVAR, 4);
        map.put("return", var);
        var = new Variable("rglobal", "rglobal_value", PropertyType.RGLOBALVAR, 5);
        map.put("rglobal", var);
        var = new Variable("constant", "constant_value", PropertyType.CONSTANT, 6);
        map.put("constant", var);
        var = new Variable("local2", "local_value", PropertyType.LOCALVAR, 1);
        map.put("local2", var);
        var = new Variable("param2", "param_value", PropertyType.PARAMVAR, 2);
        map.put("param2", var);
        var = new Variable("pglobal2", "pglobal_value", PropertyType.PGLOBALVAR, 3);
        map.put("pglobal2", var);
        var = new Variable("return2", "return_value", PropertyType.RETURNVAR, 4);
        map.put("return2", var);
        var = new Variable("rglobal2", "rglobal_value", PropertyType.RGLOBALVAR, 5);
        map.put("rglobal2", var);
        var = new Variable("constant2", "constant_value", PropertyType.CONSTANT, 6);
        map.put("constant2", var);

        Context varContext = new DefaultContext();
        for (String name : map.keySet()) {
            varContext.putBean(name, map.get(name));
        }
        List<Rule> rules = new ArrayList<>();
        rules.add(new DefaultRule("aaa", "bbb", PropertyType.CONSTANT));
        varContext.setRules(rules);

        // One encode runs before startTime is taken, so it is not counted in the printed time.
        encodeContext(varContext);

        int loopCount = 1000000;
        long startTime = System.currentTimeMillis();
        while (loopCount-- > 0) {
            String str = encodeContext(varContext);
            decodeContext(str);
        }

        long endTime = System.currentTimeMillis();
        System.out.println("Time cost: " + (endTime - startTime) + " ms!");
    }

}
