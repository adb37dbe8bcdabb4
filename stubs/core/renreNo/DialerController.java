// Stand-in for the gomobile-bound renreNo.DialerController interface of the proxy core: the core
// hands each socket it dials (or listens on) to this callback before use.
package renreNo;

public interface DialerController {
    boolean protectFd(long fd);
}
