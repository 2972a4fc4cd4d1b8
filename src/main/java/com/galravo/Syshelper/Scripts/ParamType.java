/*
 * Lists the kinds of script value; evaluateType infers only STRING, INTEGER or BOOLEAN, by
 * instanceof, so ENUMERATOR and VCALENDAR are never inferred from a value.
 */
package com.galravo.Syshelper.Scripts;

/**
 * Type of a ScriptValue. Binary records store the ordinal, so the order must not change.
 */
public enum ParamType {
    STRING,
    INTEGER,
    BOOLEAN,
    ENUMERATOR,
    VCALENDAR;

    /**
     * @return the type of a String, Integer or Boolean value; null for anything else
     */
    public static ParamType evaluateType(Object value) {
        if (value instanceof String)
            return STRING;
        if (value instanceof Integer)
            return INTEGER;
        if (value instanceof Boolean)
            return BOOLEAN;
        return null;
    }
}
