// Stand-in for the chart library's chart entry (the library can't be had): only what the app calls.
// data is what the app attached to the entry.
package com.github.mikephil.charting.data

class Entry(val data: Any?)
