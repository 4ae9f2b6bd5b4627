/*
 * Generates one 2048-bit RSA pair with Bouncy Castle and runs DSP ciphers against it. It checks a
 * PKCS#1 encryption round trip and an OAEP wrap of a fixed 16-byte AES key, unwrapped both with
 * the plain private key and with the same key held in an OCFPrivateKey under RSA/ECB/NoPadding. A
 * bad wrapped block makes unwrap return null instead of throwing, on both key paths. The card path
 * also returns null when the wrap used a non-empty OAEP label.
 */
package de.drariren.jce.provider.safe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 7: DSPCipher with a Bouncy Castle key and with an OCFPrivateKey.
 */
class DSPCipherTest {

  private static final String OAEP = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";

  /**
   * Fixed bytes, so an unwrapped key's encoding can be compared byte for byte.
   */
  private static final SecretKeySpec AES = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");

  private static KeyPair pair;

  @BeforeAll
  static void register() throws Exception {
    Security.addProvider(new SafeSecurityProvider());
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
    kpg.initialize(2048);
    pair = kpg.generateKeyPair();
  }

  /**
   * Always wraps with the public key and the OAEP defaults of the transformation; only the
   * labelled case sets parameters explicitly.
   */
  private static byte[] wrap() throws Exception {
    final Cipher cipher = Cipher.getInstance(OAEP, "DSP");
    cipher.init(Cipher.WRAP_MODE, pair.getPublic());
    return cipher.wrap(AES);
  }

  /**
   * Builds a fresh DSP cipher for each unwrap, so no state carries over between the checks.
   */
  private static Cipher unwrapper(final String transformation, final Key key) throws Exception {
    final Cipher cipher = Cipher.getInstance(transformation, "DSP");
    cipher.init(Cipher.UNWRAP_MODE, key);
    return cipher;
  }

  @Test
  void rsaWithBouncyCastleKey() throws Exception {
    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DSP");
    cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    final byte[] encrypted = cipher.doFinal("message".getBytes("UTF-8"));
    cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertArrayEquals("message".getBytes("UTF-8"), cipher.doFinal(encrypted));

    assertArrayEquals(AES.getEncoded(), unwrapper(OAEP, pair.getPrivate()).unwrap(wrap(), "AES", Cipher.SECRET_KEY).getEncoded());
    // 256 zero bytes have the length of a 2048-bit block, but they decrypt to zero, which is no
    // valid OAEP encoding, so unwrap gives null.
    assertNull(unwrapper(OAEP, pair.getPrivate()).unwrap(new byte[256], "AES", Cipher.SECRET_KEY));
  }

  @Test
  void unwrapWithCardKeyRemovesOaepPadding() throws Exception {
    final OCFPrivateKey cardKey = new OCFPrivateKey((RSAPrivateKey)pair.getPrivate());
    // The OCFPrivateKey carries the same RSA key, so the card's raw result still holds the OAEP
    // padding, and DSP must strip it to give back the 16 AES bytes.
    assertArrayEquals(AES.getEncoded(), unwrapper("RSA/ECB/NoPadding", cardKey).unwrap(wrap(), "AES", Cipher.SECRET_KEY).getEncoded());
    assertNull(unwrapper("RSA/ECB/NoPadding", cardKey).unwrap(new byte[256], "AES", Cipher.SECRET_KEY));

    // a key wrapped under a label doesn't carry the hash of the empty label
    final Cipher labelled = Cipher.getInstance(OAEP, "DSP");
    // With the one-byte label {1}, the padded block holds the SHA-1 hash of that label. It no
    // longer matches the hash of the empty label that the card path checks against.
    labelled.init(Cipher.WRAP_MODE, pair.getPublic(), new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(new byte[] {1})));
    assertNull(unwrapper("RSA/ECB/NoPadding", cardKey).unwrap(labelled.wrap(AES), "AES", Cipher.SECRET_KEY));
  }
}
