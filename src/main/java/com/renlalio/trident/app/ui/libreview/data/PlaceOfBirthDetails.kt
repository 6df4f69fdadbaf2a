/*
 * Country and zip code, both nullable and null by default, each mapped to a JSON key of the same
 * name.
 */
package com.renlalio.trident.app.ui.libreview.data

import json.PropertyName

data class PlaceOfBirthDetails(
    @PropertyName("country")
    var country: String? = null,
    @PropertyName("zipCode")
    var zipCode: String? = null
)
