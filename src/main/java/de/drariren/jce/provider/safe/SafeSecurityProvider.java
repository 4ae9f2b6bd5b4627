package de.drariren.jce.provider.safe;

import de.bos_bremen.gov2.jca_provider.OCFProvider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Security Provider that registers {@link DSPCipher} for "Cipher.RSA"; that cipher forwards the calls to OCF
 * for OCF private keys and to BouncyCastle otherwise.<br/>
 * The given providers (or OCF and BouncyCastle if none are given) are inserted in front of the installed providers,
 * keeping their order.
 */
public class SafeSecurityProvider extends Provider {

  private static final long serialVersionUID = 1L;


  public SafeSecurityProvider(final Provider ... providers) {
    super("DSP",2.0,"Distinkts BC from OCF");
    if( providers.length == 0 ) {
      Security.insertProviderAt(new BouncyCastleProvider(), 1);
      Security.insertProviderAt(new OCFProvider(), 1);
    } else {
      // Iterating backwards and inserting each provider at position 1 leaves them at the front in
      // the given order. By default OCF ends up first and BC second.
      for(int ix = providers.length;--ix >= 0;) {
        Security.insertProviderAt(providers[ix], 1);
      }
    }
    // DSPCipher looks up its delegates by the names "BC" and "OCF".
    put("Cipher.RSA", DSPCipher.class.getName());
  }
}
