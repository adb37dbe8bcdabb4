// Stand-in for the gomobile-bound renreNo.AgeDecryptConfig of the proxy core (the age decryption
// settings of a subscription text); only referenced by the generated request class.
package renreNo;

public final class AgeDecryptConfig {
}
