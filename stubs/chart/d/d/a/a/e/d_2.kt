// Stand-in for the chart library's highlight of an entry (the library, under these obfuscated names,
// can't be had): where on the chart it lies.
package d.d.a.a.e

class d_2(val x: Float, val y: Float)
