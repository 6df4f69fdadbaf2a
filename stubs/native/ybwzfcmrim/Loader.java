// Stand-in for the loader of the native library "ybwzfcmrim", which can't be had here. The real one unpacks
// what the app's classes hide; this one decodes nothing: l() only takes the number it is given.
package ybwzfcmrim;

public final class Loader {
    private Loader() {
    }

    public static void l(int index) {
    }
}
