/*
 * Proxies a Go-side request holding a text string and an age decryption config, addressed through
 * go.Seq by an integer refnum. Both constructors register that refnum with Seq.trackGoRef, and
 * every accessor is native, so the field values live on the Go side; equals, hashCode and toString
 * read them through those getters.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class DecodeSubscriptionTextRequest implements Seq.Proxy {
    /**
     * Adds a Go-side reference via Seq.incGoRef and returns the same refnum.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    static {
        // Runs RenreNo's static setup before any native method in this class can be called.
        RenreNo.touch();
    }

    /**
     * Wraps a refnum the Go side already created instead of allocating a new object.
     */
    DecodeSubscriptionTextRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private final int refnum;

    public DecodeSubscriptionTextRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getText();
    public final native void setText(String v);

    public final native AgeDecryptConfig getAge();
    public final native void setAge(AgeDecryptConfig v);

    /**
     * Equal when both fields match, with null matching only null; the Age check delegates to
     * AgeDecryptConfig.equals.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextRequest)) {
            return false;
        }
        DecodeSubscriptionTextRequest that = (DecodeSubscriptionTextRequest)o;
        java.lang.String thisText = this.getText();
        java.lang.String thatText = that.getText();
        if (thisText == null) {
            if (thatText != null) {
                return false;
            }
        } else if (!thisText.equals(thatText)) {
            return false;
        }
        renreNo.AgeDecryptConfig thisAge = this.getAge();
        renreNo.AgeDecryptConfig thatAge = that.getAge();
        if (thisAge == null) {
            if (thatAge != null) {
                return false;
            }
        } else if (!thisAge.equals(thatAge)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getText(), getAge()});
    }

    /**
     * Yields, for example, DecodeSubscriptionTextRequest{Text:abc,Age:null,}, with a comma after
     * each field.
     */
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextRequest").append("{");
        b.append("Text:").append(getText()).append(",");
        b.append("Age:").append(getAge()).append(",");
        return b.append("}").toString();
    }
}
