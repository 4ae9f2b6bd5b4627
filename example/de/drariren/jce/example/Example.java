/*
 * Registers the GOVCP and DSP providers, then runs three steps in turn. First it draws 16 bytes
 * from GOVCP's SHA1PRNG. Then it does a PKCS#1 RSA round trip through DSP with a fresh 2048-bit
 * Bouncy Castle key pair. Last, it wraps an AES key with DSP's OAEP cipher and unwraps it through
 * an OCFPrivateKey that holds the same private key. Each step prints hex or text, so the AES key
 * printed before wrapping can be set beside the one printed after unwrapping.
 */
package de.drariren.jce.example;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.drariren.jce.provider.random.GovSecureRandomProvider;
import de.drariren.jce.provider.safe.SafeSecurityProvider;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Hex;

/**
 * Example of a caller: registers both providers and uses GOVCP's SHA1PRNG and DSP's RSA cipher.
 */
public class Example {

  public static void main(final String[] args) throws Exception {
    Security.addProvider(new GovSecureRandomProvider());
    Security.addProvider(new SafeSecurityProvider());

    final byte[] random = new byte[16];
    SecureRandom.getInstance("SHA1PRNG", "GOVCP").nextBytes(random);
    System.out.println("random bytes: " + Hex.toHexString(random));

    // BC can be asked for by name because constructing SafeSecurityProvider puts Bouncy Castle
    // into the provider list, as SafeSecurityProviderTest checks.
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
    kpg.initialize(2048);
    final KeyPair pair = kpg.generateKeyPair();

    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DSP");
    cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    final byte[] encrypted = cipher.doFinal("Hello, DSP".getBytes("UTF-8"));
    // The same Cipher object is reused: calling init again switches it to decryption with the
    // private key and drops whatever state encryption left behind.
    cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    System.out.println("decrypted: " + new String(cipher.doFinal(encrypted), "UTF-8"));

    final SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
    System.out.println("AES key:   " + Hex.toHexString(aes.getEncoded()));
    final Cipher wrapper = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "DSP");
    wrapper.init(Cipher.WRAP_MODE, pair.getPublic());
    final byte[] wrapped = wrapper.wrap(aes);
    final Cipher unwrapper = Cipher.getInstance("RSA/ECB/NoPadding", "DSP");
    // With an OCFPrivateKey the transformation is NoPadding, although the key was wrapped with
    // OAEP. DSP removes the OAEP padding from the raw RSA result itself, as DSPCipherTest checks.
    unwrapper.init(Cipher.UNWRAP_MODE, new OCFPrivateKey((RSAPrivateKey)pair.getPrivate()));
    final Key unwrapped = unwrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    System.out.println("unwrapped: " + Hex.toHexString(unwrapped.getEncoded()));
  }
}
