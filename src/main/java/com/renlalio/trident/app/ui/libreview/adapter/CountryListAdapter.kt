package com.renlalio.trident.app.ui.libreview.adapter

import com.renlalio.trident.app.ui.libreview.data.StringItem

/** The country list: a StringListAdapter that reports the chosen country. */
class CountryListAdapter(items: List<StringItem>, onCountrySetListener: OnCountrySetListener) :
    StringListAdapter(items, OnStringSetListener { onCountrySetListener.onCountrySet(it) }) {

    fun interface OnCountrySetListener {
        fun onCountrySet(country: StringItem)
    }
}
