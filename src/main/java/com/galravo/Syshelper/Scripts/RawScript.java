package com.galravo.Syshelper.Scripts;

import java.util.HashMap;

/**
 * A script's values, keyed by their id.
 */
public class RawScript extends HashMap<String, ScriptValue> {
}
