/*
 * Implements XPath translate. Each character of the first string that appears in the map string is
 * replaced by the character at the same position in the translation string, or deleted when the
 * translation string is too short. An empty input or an empty map returns the input unchanged. The
 * result keeps the input literal's language tag or datatype.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Provides implementation of XPath-style translate</p>
 */
public final class Translate extends AbstractFunction implements StringFunction {

    public Translate() {
        super(XPathFunctions.ontology().translate.stringValue(),
              3);
    }

    @Override public String toString() {
        return "TRANSLATE";
    }

    @Override protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Literal aStr = assertStringLiteral(theArgs[0]);
        String aVal = aStr.getLabel();
        String aMap = assertStringLiteral(theArgs[1]).getLabel();
        String aTran = assertStringLiteral(theArgs[2]).getLabel();

        StringBuilder buf = new StringBuilder();
        if (aVal.equals("") || aMap.equals("")) {
            buf.append(aVal);
        }
        else {
            Map<Character, Character> aMapping = Maps.newHashMap();
            for (int i = 0; i < aMap.length(); i++) {
                // Only the first occurrence of a map character counts, so translate("aa", "aa",
                // "xy") gives "xx".
                if (!aMapping.containsKey(aMap.charAt(i))) {
                    if (i < aTran.length()) {
                        aMapping.put(aMap.charAt(i), aTran.charAt(i));
                    }
                    else {
                        // A null value marks deletion; containsKey, not get, is what later tells a
                        // deleted character from an unmapped one.
                        aMapping.put(aMap.charAt(i), null);
                    }
                }
            }

            for (int i = 0; i < aVal.length(); i++) {
                Character aChar = aVal.charAt(i);

                // Example: translate("abcab", "abc", "AB") maps a to A and b to B and drops c,
                // giving "ABAB".
                if (aMapping.containsKey(aChar)) {
                    //delete it if there is no mapping
                    if (aMapping.get(aChar) != null) {
                        buf.append(aMapping.get(aChar));
                    }
                }
                else {
                    buf.append(aChar);
                }
            }
        }

        if (aStr.getLanguage() != null) {
            return Values.literal(buf.toString(), aStr.getLanguage());
        }
        else if (aStr.getDatatype() != null) {
            return Values.literal(buf.toString(), aStr.getDatatype());
        }
        else {
            return Values.literal(buf.toString());
        }
    }
}
