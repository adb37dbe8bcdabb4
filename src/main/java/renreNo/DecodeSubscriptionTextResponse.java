/*
 * Proxies a Go-side response that carries one text string, addressed through go.Seq by an integer
 * refnum. Both constructors register the refnum with Seq.trackGoRef, and the text getter and
 * setter are native, so the value lives on the Go side and equals, hashCode and toString each read
 * it afresh.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class DecodeSubscriptionTextResponse implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    static {
        // Runs RenreNo's static setup before any native method here is used.
        RenreNo.touch();
    }

    /**
     * Wraps an existing Go-side refnum, while the public constructor below allocates a new one
     * through __New instead.
     */
    DecodeSubscriptionTextResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private final int refnum;

    public DecodeSubscriptionTextResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getText();
    public final native void setText(String v);

    /**
     * Equal when both texts are null or are equal strings.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextResponse)) {
            return false;
        }
        DecodeSubscriptionTextResponse that = (DecodeSubscriptionTextResponse)o;
        java.lang.String thisText = this.getText();
        java.lang.String thatText = that.getText();
        if (thisText == null) {
            if (thatText != null) {
                return false;
            }
        } else if (!thisText.equals(thatText)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getText()});
    }

    /**
     * Yields, for example, DecodeSubscriptionTextResponse{Text:abc,}.
     */
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextResponse").append("{");
        b.append("Text:").append(getText()).append(",");
        return b.append("}").toString();
    }
}
