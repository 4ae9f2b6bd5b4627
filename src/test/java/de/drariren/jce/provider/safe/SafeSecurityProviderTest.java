/*
 * Checks that constructing SafeSecurityProvider puts OCF and then BC at the front of the provider
 * list, and that DSP offers RSA/ECB/PKCS1Padding. Providers passed to the constructor go ahead of
 * OCF, in argument order.
 */
package de.drariren.jce.provider.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * Job 5: the providers that SafeSecurityProvider puts in front, and its Cipher.RSA.
 */
class SafeSecurityProviderTest {

  @Test
  void insertsProvidersInFrontAndOffersRsa() throws Exception {
    Security.addProvider(new SafeSecurityProvider());
    assertEquals("OCF", Security.getProviders()[0].getName());
    assertEquals("BC", Security.getProviders()[1].getName());
    assertEquals("DSP", Cipher.getInstance("RSA/ECB/PKCS1Padding", "DSP").getProvider().getName());

    final Provider first = new Provider("FIRST", "1", "") {};
    final Provider second = new Provider("SECOND", "1", "") {};
    // The constructor alone reorders the provider list; the object itself is thrown away without
    // being passed to addProvider.
    new SafeSecurityProvider(first, second);
    assertSame(first, Security.getProviders()[0]);
    assertSame(second, Security.getProviders()[1]);
    // The two given providers take slots 0 and 1, which pushes OCF back to slot 2.
    assertEquals("OCF", Security.getProviders()[2].getName());
  }
}
