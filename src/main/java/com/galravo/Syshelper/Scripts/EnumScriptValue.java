/*
 * Carries an ENUMERATOR value as its Integer index; validateType sets the length to 4 whatever the
 * value is.
 */
package com.galravo.Syshelper.Scripts;

/**
 * An ENUMERATOR value: the index of the chosen item, stored in 4 bytes like an INTEGER.
 */
public class EnumScriptValue extends ScriptValue<Integer> {

    EnumScriptValue(int value) {
        super(ParamType.ENUMERATOR, value);
    }

    @Override
    protected void validateType() {
        length = 4;
    }
}
