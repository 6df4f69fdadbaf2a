package com.renlalio.trident.app.ui.libreview.data

/** One choice of a picker list. */
data class StringItem(val name: String)
