// Stand-in for gomobile's go.Seq (the Java side of the Go reference tracker that gomobile bind
// generates): the stand-in core keeps no Go objects, so tracking references does nothing.
package go;

public final class Seq {
    private Seq() {
    }

    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Object obj) {
    }

    public static void trackGoRef(int refnum, Object obj) {
    }
}
