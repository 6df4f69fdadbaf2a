/*
 * Sends labeling debug text to Logger under the "Labeling" tag; the lambda always runs first.
 */
package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.frameworks.utils.Logger

internal fun logd(message: () -> String) = Logger.debug("Labeling", message())
