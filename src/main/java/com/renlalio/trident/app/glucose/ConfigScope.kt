/*
 * Scope tag stored alongside persisted config values; settings writes pass RUNTIME.
 */
package com.renlalio.trident.app.glucose

enum class ConfigScope(val rawValue: Int) {
    BUILD(1),
    RUNTIME(2);
}
