package com.renlalio.trident.app.model.glucose.reading

/** Where a reading lies against a range; code is the stored classification value. */
enum class RangeStatus(val code: Int) {
    InRange(0),
    BelowRange(1),
    AboveRange(2);

    fun getValue() = code

    companion object {
        fun fromCode(code: Int) = values().firstOrNull { it.code == code }

        fun fromValue(value: Int) = fromCode(value)
    }
}
