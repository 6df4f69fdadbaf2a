// Stand-in for the chart library's highlight of an entry (the library can't be had): where on the
// chart it lies.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float)
