// Stand-in for the chart library's chart entry (the library, under these obfuscated names, can't be
// had): only what the app calls. a() is the data the app attached to the entry.
package d.d.a.a.c

class o(private val data: Any?) {
    fun a(): Any? = data
}
