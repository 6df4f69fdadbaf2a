/*
 * Gson adapter for nullable doubles. On read, negative values are treated as absent. On write, an
 * explicit JSON null is forced even when the writer is set to skip nulls.
 */
package com.renlalio.trident.app.upload.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

/**
 * Reads negative numbers as null and writes null or -1 as a JSON null
 */
class NullableDoubleTypeAdapter : TypeAdapter<Double?>() {
    override fun read(reader: JsonReader): Double? {
        val token = reader.peek()
        when (token) {
            JsonToken.NULL -> {
                reader.nextNull()
                return null
            }
            JsonToken.NUMBER -> {
                val value = reader.nextDouble()
                // Zero is kept as a real value; only strictly negative numbers become null.
                return if (value >= 0) {
                    value
                } else {
                    null
                }
            }
            // Non-numeric tokens are rejected rather than coerced, including strings that hold
            // digits.
            JsonToken.BEGIN_ARRAY,
            JsonToken.END_ARRAY,
            JsonToken.BEGIN_OBJECT,
            JsonToken.END_OBJECT,
            JsonToken.NAME,
            JsonToken.STRING,
            JsonToken.BOOLEAN,
            JsonToken.END_DOCUMENT,
            -> {
                throw MalformedJsonException("Unexpected token: $token")
            }
            else -> {
                throw AssertionError("must never happen")
            }
        }
    }

    override fun write(out: JsonWriter, value: Double?) {
        // Only exactly -1.0 is written as null. Other negatives, such as -2.5, are written as
        // numbers but would read back as null.
        val emitBackupValue = value == null || value == -1.0

        if (emitBackupValue) {
            // Cache the current serialization
            val previousNullSetting = out.serializeNulls
            // With serializeNulls off, JsonWriter drops a null together with its pending field
            // name, so the setting is switched on to keep the field present as null.
            out.serializeNulls = true
            try {
                out.nullValue()
            } finally {
                // Reset the serialization to what it was before
                out.serializeNulls = previousNullSetting
            }
        } else {
            out.value(value!!)
        }
    }
}
