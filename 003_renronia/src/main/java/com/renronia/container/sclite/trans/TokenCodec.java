/*
 * Packs one variable or one rule descriptor into a single int and reads each field back out,
 * following the layout in the comment above encodeBean. ContextCodec calls encodeBean and
 * encodeRule while writing. While reading, it calls isRule to choose the branch and then the
 * length getters to slice names and values. The type code alone tells the two token kinds apart: 7
 * means a rule, and 0 to 5 a variable type. The decode switches map any code they do not list to
 * RETURNVAR.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.Variable;
import com.renronia.container.core.sclite.trans.PropertyType;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TokenCodec {

    /**
     * Token layout (32 bits, high to low):
     *
     *      variable: type (3 bits) | depth (5 bits) | name length (8 bits) | value length (16 bits)
     *      rule:     7 (3 bits) | target type (5 bits) | source name length (8 bits) | target name length (16 bits)
     *
     *      type: 0 -> constant
     *            1 -> local
     *            2 -> param
     *            3 -> return
     *            4 -> pglobal
     *            5 -> rglobal
     *            6 -> unused
     *            7 -> rule
     */
    static int encodeBean(Variable var) {
        // Any enum value not listed keeps code 0, the same as CONSTANT.
        int typeBit = 0;
        switch (var.getType()) {
            case PARAMVAR:
                typeBit = 2;
                break;
            case RETURNVAR:
                typeBit = 3;
                break;
            case LOCALVAR:
                typeBit = 1;
                break;
            case RGLOBALVAR:
                typeBit = 5;
                break;
            case PGLOBALVAR:
                typeBit = 4;
                break;
            case CONSTANT:
                typeBit = 0;
                break;
            default:
                break;
        }
        // Moves the code into bits 31..29. Example: PGLOBALVAR (4) becomes 0x80000000, which makes
        // the token negative.
        typeBit = (typeBit << 29) & 0xe0000000;

        int depthBit = var.getDepth();
        // Only 5 bits are kept, so depths 0..31 survive. A depth of 33, for example, decodes as 1.
        depthBit = (depthBit << 24) & 0x1f000000;

        int nameLenBit = var.getName().length();
        // Only 8 bits are kept, so a name must be at most 255 chars for its length to round-trip.
        nameLenBit = (nameLenBit << 16) & 0x00ff0000;

        // Not masked, so a value must stay below 65536 chars to leave the higher fields unchanged.
        int valueLenBit = var.getValue().length();

        // The fields do not overlap within these ranges, so the sum equals their OR. Example:
        // "local"="local_value", LOCALVAR, depth 1 gives 0x20000000 + 0x01000000 + 0x00050000 +
        // 0x000B = 0x2105000B.
        return typeBit + depthBit + nameLenBit + valueLenBit;
    }

    static int encodeRule(Rule rule) {
        int targetTypeBit = 0;
        switch (rule.getTargetType()) {
            case LOCALVAR:
                targetTypeBit = 1;
                break;
            case PARAMVAR:
                targetTypeBit = 2;
                break;
            case RETURNVAR:
                targetTypeBit = 3;
                break;
            case PGLOBALVAR:
                targetTypeBit = 4;
                break;
            case RGLOBALVAR:
                targetTypeBit = 5;
                break;
            case CONSTANT:
                targetTypeBit = 0;
                break;
            default:
                break;
        }
        // The target type goes in the 5-bit field that variables use for depth.
        targetTypeBit = (targetTypeBit << 24) & 0x1f000000;

        // This equals 0xE0000000, which sets all three type bits to code 7 and marks the token as
        // a rule. Example: rule "aaa" to "bbb" with CONSTANT gives 0xE0030003.
        int typeBit = -0x20000000;

        int srcNameLenBit = rule.getSourceName().length();
        srcNameLenBit = (srcNameLenBit << 16) & 0x00ff0000;

        int targetLenBit = rule.getTargetName().length();

        return targetTypeBit + typeBit + srcNameLenBit + targetLenBit;
    }

    static PropertyType decodeVarType(int token) {
        // The arithmetic shift sign-extends negative tokens, and masking with 0x7 keeps just the
        // three type bits.
        int val = (token >> 29) & 0x7;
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
            case 6:
            default:
                return PropertyType.RETURNVAR;
        }
    }

    static int getDepth(int token) {
        return (token >> 24) & 0x1f;
    }

    static int getNameLength(int token) {
        return (token >> 16) & 0xff;
    }

    static int getValueLength(int token) {
        return token & 0xffff;
    }

    static boolean isRule(int token) {
        return ((token >> 29) & 0x7) == 7;
    }

    /**
     * Reads the whole 5-bit field, so values from 6 to 31 all decode as RETURNVAR.
     */
    static PropertyType decodeTargetType(int token) {
        int val = (token >> 24) & 0x1f;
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
            case 6:
            default:
                return PropertyType.RETURNVAR;
        }
    }

    /**
     * Source-name length shares the 8-bit name field, so a source name must be at most 255 chars.
     */
    static int getSourceNameLength(int token) {
        return getNameLength(token);
    }

    static int getTargetNameLength(int token) {
        return token & 0xffff;
    }

    /**
     * Encodes one variable and one rule, then prints their bits and each decoded field, so the
     * packing can be checked by eye.
     */
    private static void runSample() throws FileNotFoundException {
        Map<String, Variable> map = new HashMap<>();

        Variable var = new Variable("local", "local_value", PropertyType.LOCALVAR, 1);
        map.put("local", var);
        var = new Variable("param", "param_value", PropertyType.PARAMVAR, 2);
        map.put("param", var);
        var = new Variable("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
        map.put("pglobal", var);
        var = new Variable("return", "return_value", PropertyType.RETURNVAR, 4);
        map.put("return", var);
        var = new Variable("rglobal", "rglobal_value", PropertyType.RGLOBALVAR, 5);
        map.put("rglobal", var);
        var = new Variable("constant", "constant_value", PropertyType.CONSTANT, 6);
        map.put("constant", var);
        var = new Variable("local", "local_value", PropertyType.LOCALVAR, 1);
        map.put("local2", var);
        var = new Variable("param", "param_value", PropertyType.PARAMVAR, 2);
        map.put("param2", var);
        var = new Variable("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
        map.put("pglobal2", var);
        var = new Variable("return", "return_value", PropertyType.RETURNVAR, 4);
        map.put("return2", var);

        Context varContext = new MapContext();
        for (String name : map.keySet()) {
            varContext.putBean(name, map.get(name));
        }
        List<Rule> rules = new ArrayList<>();
        rules.add(new DefaultRule("aaa", "bbb", PropertyType.CONSTANT));
        varContext.setRules(rules);

        // var now holds the last Variable created ("return", depth 4), so t is 0x60000000 +
        // 0x04000000 + 0x00060000 + 12 = 0x6406000C.
        int t = encodeBean(var);
        int r = encodeRule(rules.get(0));

        // The int is widened to long first. r is negative and sign-extends, so it prints 64
        // digits, while t prints without leading zeros.
        System.out.println(Long.toBinaryString(t));
        System.out.println(Long.toBinaryString(r));

        System.out.println("Type: " + decodeVarType(t));
        System.out.println("Depth: " + ((t >> 24) & 0x1f));
        System.out.println("NameLen: " + getNameLength(t));
        System.out.println("ValueLen: " + (t & 0xffff));

        System.out.println("isRule: " + isRule(r));
        System.out.println("TargetType: " + decodeTargetType(r));
        System.out.println("SourceNameLen: " + getNameLength(r));
        System.out.println("TargetNameLen: " + (r & 0xffff));

    }


}
