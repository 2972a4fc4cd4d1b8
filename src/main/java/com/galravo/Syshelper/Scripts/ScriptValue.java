/*
 * Holds one typed script parameter (id, editable flag, declared type and value), loaded from JSON
 * through mTypeAdapter or from a binary stream through parse. All constructors end in the private
 * one, which runs validateType to check the value's class against aType and to set length. The
 * JSON adapter reads a value generically, turns it back into a tree, then rereads it with the
 * generic type picked by pType so the value gets its proper Java class. Builder wraps a single
 * instance for setting length and editability after validation.
 */
package com.galravo.Syshelper.Scripts;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.galravo.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class ScriptValue<T> implements Serializable {
    /**
     * This Gson has no custom adapters registered, so fromJson inside read() uses plain reflection
     * and does not call read() again.
     */
    private static final Gson gson = new Gson();

    public static final TypeAdapter<ScriptValue> mTypeAdapter = new TypeAdapter<ScriptValue>() {
        @Override
        public void write(JsonWriter out, ScriptValue value) throws IOException {
            // Only reading is supported; every write throws.
            throw new IOException("This writer is not supported");
        }

        @Override
        public ScriptValue read(JsonReader in) throws IOException {
            // The first pass only yields pType; its value may still be a generic Gson type, such
            // as a Double for a number.
            ScriptValue tmp = gson.fromJson(in, ScriptValue.class);
            JsonElement e = gson.toJsonTree(tmp);

            switch (tmp.aType) {
                case STRING:
                    return gson.fromJson(e, new TypeToken<ScriptValue<String>>(){}.getType());

                case INTEGER:
                    return gson.fromJson(e, new TypeToken<ScriptValue<Integer>>(){}.getType());

                case BOOLEAN:
                    return gson.fromJson(e, new TypeToken<ScriptValue<Boolean>>(){}.getType());

                case ENUMERATOR:
                    return gson.fromJson(e, new TypeToken<EnumScriptValue>(){}.getType());

                // VCALENDAR and any type not listed keep the first-pass object as it is.
                case VCALENDAR:
                default:
                    return tmp;
            }
        }
    };

    @Expose
    @SerializedName("id")
    public final String keyToken = null;

    @Expose
    @SerializedName("isEditable")
    protected boolean isEditable = false;

    @Expose
    @SerializedName("pType")
    public final ParamType aType;

    @Expose
    @SerializedName("value")
    private T value;

    protected int length;

    private ScriptValue(final ParamType evaluateType, final int length, final T value) {
        aType = evaluateType;
        this.value = value;
        this.length = length;
        validateType();
    }

    ScriptValue(T val) {
        this(ParamType.evaluateType(val), val);
    }

    ScriptValue(ParamType paramType, T val) {
        this(paramType, -1, val);
    }

    protected void validateType() {
       	 if (aType == null)
        		 throw new RuntimeException("Param type cannot be NULL");
       	 // A type not listed here, ENUMERATOR included, makes the constructor throw unless a
       	 // subclass overrides this method.
       	 switch (aType) {
       	 case INTEGER:
       		 length = 4;

       		 if (value != null && !(value instanceof Integer))
       			 throw new RuntimeException("Declared type is not consistent with the generic type");
       		 break;
       	 case BOOLEAN:
       		 length = 4;

       		 if (value != null && !(value instanceof Boolean))
       			 throw new RuntimeException("Declared type is not consistent with the generic type");
       		 break;
       	 case STRING:
       		 if (value != null && !(value instanceof String))
       			 throw new RuntimeException("Declared type is not consistent with the generic type");

       		 // Replaces a byte length from parse with the char count: "é" read as 2 UTF-8 bytes
       		 // ends with length 1.
       		 length = value == null ? 0 : ((String) value).length();
       		 break;
       	 case VCALENDAR:
       		 break;
       	 default:
       		 throw new RuntimeException("Unsupported type: " + aType + " or override validateType");
       	 }
    }

    public static ScriptValue parse(DataInputStream data) throws Exception {
        final ParamType[] types = ParamType.values();
        // Each header int goes through Utils.swapIntEndian before use; the type is an index into
        // ParamType.values(), so the numbering follows the enum's declaration order.
        int typeIndex = Utils.swapIntEndian(data.readInt());
        if (typeIndex < 0 || typeIndex >= types.length)
            throw new IOException("Unknown param type: " + typeIndex);
        ParamType type = types[typeIndex];
        int length = Utils.swapIntEndian(data.readInt());
        if (length < 0)
            throw new IOException("Invalid value length: " + length);

        switch (type) {
            case STRING:
                byte[] b = readBytes(data, length);
                return new ScriptValue(type, length, new String(b, "UTF-8"));
            case INTEGER:
                if (length == 4)
                    return new ScriptValue(type, length, Utils.swapIntEndian(data.readInt()));
                // A numeric type whose length is not 4 breaks out here and is read below as a
                // STRING of that many bytes.
                break;
            case BOOLEAN:
                if (length == 4)
                    return new ScriptValue(type, length,  Utils.swapIntEndian(data.readInt()) == 0 ? Boolean.FALSE : Boolean.TRUE);
                break;
            case ENUMERATOR:
                if (length == 4)
                    return new EnumScriptValue( Utils.swapIntEndian(data.readInt()));
                break;
            case VCALENDAR:
            default: {
                // The raw bytes go to the constructor, where validateType accepts only VCALENDAR
                // among the types that reach this branch.
                byte[] raw = readBytes(data, length);
                return new ScriptValue(type , length, raw);
            }
        }

        // Numeric types with an unexpected length are read as a string
        byte[] b = readBytes(data, length);
        return new ScriptValue(ParamType.STRING, length, new String(b, "UTF-8"));
    }

    private static byte[] readBytes(DataInputStream data, int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid value length: " + length);
        // The starting capacity is capped at 8192, so a huge declared length does not allocate up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = data.read(buffer, 0, Math.min(buffer.length, remaining));
            // The stream ended early: the shorter array is returned with no error.
            if (n < 0)
                break;
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
	/*****************************************************************************
	 * 									Class Methods
	 ****************************************************************************/

	public String toString() {
        // A null value gives the string "null".
        return String.valueOf(value);
    }

	/*****************************************************************************
	 * 									Getters/Setters
	 ****************************************************************************/

	public T getValue() {
		return value;
	}

	public ParamType getType() {
		return aType;
	}
	
	
	public boolean isEditable() {
		return isEditable;
	}
	
	/*****************************************************************************
	 * 									ScriptValueBuilder
	 ****************************************************************************/
	interface IScriptValueBuilder<T> {
		IScriptValueBuilder<T> setLength(int length);
		
		IScriptValueBuilder<T> setEditable(boolean isEditable);
		
		<K extends ScriptValue<T>> K build();
	}

	/**
	 * Setters change the single wrapped instance, so each build() returns that same object and
	 * later setter calls alter values already built.
	 */
	static class  Builder<T> implements IScriptValueBuilder<T> {
		private ScriptValue<T> tmpScriptValue = null;

		public Builder(ParamType type, T value) {
			tmpScriptValue = new ScriptValue<>(type, value);
		}
		
		public Builder(T value) {
			tmpScriptValue = new ScriptValue<>(value);
		}

		@Override
		public Builder<T> setLength(int length) {
			tmpScriptValue.length = length;
			return this;
		}

		@Override
		public Builder<T> setEditable(boolean isEditable) {
			tmpScriptValue.isEditable = isEditable;
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public ScriptValue<T> build() {
			return tmpScriptValue;
		}
	}
}
