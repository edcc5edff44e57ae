// Stand-in for a media library's CryptoConfig marker interface.
package crypto;

public interface CryptoConfig {
}
