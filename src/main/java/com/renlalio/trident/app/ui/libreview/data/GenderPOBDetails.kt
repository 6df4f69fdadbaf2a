/*
 * Gender and place-of-birth details, mapped by PropertyName to JSON keys of the same names; both
 * may be null.
 */
package com.renlalio.trident.app.ui.libreview.data

import json.PropertyName

data class GenderPOBDetails(
    @PropertyName("gender")
    var gender: String? = null,

    @PropertyName("placeOfBirth")
    var placeOfBirth: PlaceOfBirthDetails? = null,
)
