package de.drariren.jce.provider.safe;

import de.bos_bremen.ci.Hex;
import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RSA cipher that splits the calls between the OCF and the BouncyCastle provider.
 * <br/><br/>The Splitter works this way:<ul>
 * <li/>If the key is an {@link OCFPrivateKey} -> all calls are forwarded to an RSA cipher of OCF.
 * <li/>Otherwise -> all calls are forwarded to an RSA cipher of BouncyCastle.
 * <li/>If mode is UNWRAP -> decrypt with the delegate, remove OAEP padding from long results, on failure return null.
 * </ul>
 */
public class DSPCipher extends CipherSpi {

  private static final Logger LOG = LogManager.getLogger(DSPCipher.class);

  /**
   * Set by the JCA before init and joined into the delegate's transformation as
   * "RSA/mode/padding".
   */
  private String mode;

  private String       padding;

  /**
   * Kept so engineUnwrap can re-init the delegate for decryption with the same key.
   */
  private Key          key;

  /**
   * Replaced on every init, so the chosen provider always follows the key of the latest init.
   */
  private Cipher delegate;

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
   */
  @Override
  protected void engineInit(final int opmode,
                            final Key inKey,
                            final SecureRandom random) throws InvalidKeyException {
    LOG.debug("mode="+mode2String(opmode)+", key="+inKey.getClass().getName());
    // Must be assigned before createDelegate, which picks the provider from this.key.
    this.key = inKey;
    this.delegate = createDelegate();
    this.delegate.init(opmode, inKey, random);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  @Override
  protected void engineInit(final int opmode,
                            final Key inKey,
                            final AlgorithmParameterSpec params,
                            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    LOG.debug("mode="+mode2String(opmode)+", key="+inKey.getClass().getName()+", param="+params);
    this.key = inKey;
    this.delegate = createDelegate();
    this.delegate.init(opmode, inKey, params, random);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  @Override
  protected void engineInit(final int opmode,
                            final Key inKey,
                            final AlgorithmParameters params,
                            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    LOG.debug("mode="+mode2String(opmode)+", key="+inKey.getClass().getName()+", param="+params);
    this.key = inKey;
    this.delegate = createDelegate();
    this.delegate.init(opmode, inKey, params, random);
  }

  /**
   * Creates the RSA cipher of OCF for OCF private keys, otherwise the one of BouncyCastle.
   */
  private Cipher createDelegate() throws InvalidKeyException {
    String provider = "BC";
    if(this.key instanceof OCFPrivateKey) {
      provider = "OCF";
    }
    try {
      // The provider is looked up by name, so providers named "BC" and "OCF" must be installed.
      return Cipher.getInstance("RSA/"+this.mode+"/"+this.padding,provider);
    } catch (NoSuchAlgorithmException e) {
      // Every lookup failure becomes an InvalidKeyException, the checked exception that all three
      // engineInit variants declare.
      LOG.error("",e);
      throw new InvalidKeyException(e);
    } catch (NoSuchProviderException e) {
      LOG.error("",e);
      throw new InvalidKeyException(e);
    } catch (NoSuchPaddingException e) {
      LOG.error("",e);
      throw new InvalidKeyException(e);
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  @Override
  protected byte[] engineUpdate(final byte[] input,
                                final int inputOffset,
                                final int inputLen) {
    LOG.debug("");
    return this.delegate.update(input, inputOffset, inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  @Override
  protected int engineUpdate(final byte[] input,
                             final int inputOffset,
                             final int inputLen,
                             final byte[] output,
                             final int outputOffset) throws ShortBufferException {
    LOG.debug("");
    return this.delegate.update(input, inputOffset, inputLen, output, outputOffset);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  @Override
  protected byte[] engineDoFinal(final byte[] input,
                                 final int inputOffset,
                                 final int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    LOG.debug("");
    return this.delegate.doFinal(input, inputOffset, inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  @Override
  protected int engineDoFinal(final byte[] input,
                              final int inputOffset,
                              final int inputLen,
                              final byte[] output,
                              final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    LOG.debug("");
    return this.delegate.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  @Override
  protected Key engineUnwrap(final byte[] wrappedKey,
                             final String wrappedKeyAlgorithm,
                             final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    LOG.debug("alg="+wrappedKeyAlgorithm+", type="+keyType2String(wrappedKeyType));
    LOG.debug("wrappedKey: "+Hex.hexify(wrappedKey, false, true));
    try {
      // The caller initialised the delegate for UNWRAP_MODE, and re-initialising it for
      // DECRYPT_MODE yields the raw key bytes. The delegate stays in decrypt mode afterwards.
      this.delegate.init(Cipher.DECRYPT_MODE, this.key);
      byte[] unwrappedKey = this.delegate.doFinal(wrappedKey);
      LOG.debug("unwrappedKey length: "+unwrappedKey.length);
      // A result of 256 bytes or more, as from a 2048-bit modulus, is treated as a still-encoded
      // OAEP message. A shorter result is taken as the bare key.
      byte[] unpaddedKey = unwrappedKey.length < 256 ? unwrappedKey : DSPCipher.unpaddingOAEP(unwrappedKey);
      LOG.debug("unpaddedKey length: "+unpaddedKey.length);
      return new SecretKeySpec(unpaddedKey, wrappedKeyAlgorithm);
    } catch (Exception e) {
      // Any failure, including bad padding, is logged and returns null instead of throwing.
      LOG.error("",e);
      return null;
    }
  }

  /**
   * These three zero bytes, followed by the one-byte counter, form the 4-byte big-endian counter
   * that MGF1 hashes after the seed.
   */
  private final static byte[] NULLEN = new byte[] {0x00, 0x00, 0x00};

  /**
   * Removes the OAEP padding from the decrypted data.
   * @param data decrypted data including the OAEP padding
   * @return the data without padding
   * @throws Exception if the padding is incorrect
   */
  private final static byte[] unpaddingOAEP(final byte[] data) throws Exception {
    // Expects EM = 0x00 | maskedSeed(20) | maskedDB, using SHA-1 with 20-byte hashes. For example,
    // a 256-byte EM gives a 235-byte DB. Input shorter than 21 bytes gives a negative array size,
    // but the only caller passes at least 256 bytes.
    final byte[] db = new byte[data.length-21];
    final byte[] seed = new byte[20];
    // 1st step: extract maskedDB from EM and unmask the seed
    System.arraycopy(data, 21, db, 0, data.length-21);
    final byte[] seedMask = DSPCipher.mgf(db,20);
    for (int i = 0; i < 20; i++) {
      seed[i] = (byte)(seedMask[i] ^ data[i+1]);
    }
    // 2nd step: extract DB from maskedDB using the seed
    final byte[] dbMask = DSPCipher.mgf(seed,db.length);
    for (int i = 0; i < db.length; i++) {
      db[i] = (byte)(dbMask[i] ^ db[i]);
    }
    // 3rd step: EM starts with a zero byte and DB with the hash of the empty label
    if ((data[0] != 0) || !Arrays.equals(db, 0, 20, MessageDigest.getInstance("SHA1").digest(), 0, 20)) {
      throw new Exception("Incorrect OAEP padding!");
    }
    int i;
    // After the 20-byte label hash, only zero bytes may come before the 0x01 separator, and any
    // other byte is rejected.
    for (i = 20; i < db.length; i++) {
      if ((db[i] != 0) && (db[i] != 1)) {
        throw new Exception("Incorrect OAEP padding!");
      }
      if (db[i] == 1) {
        break;
      }
    }
    // If no separator is found, the whole DB was padding.
    if (i == db.length) {
      throw new Exception("Incorrect OAEP padding!");
    }
    // Everything after 0x01 is the key. It is empty when 0x01 is the last byte.
    final byte[] eff = new byte[db.length - (i+1)];
    System.arraycopy(db,i+1,eff,0,eff.length);
    return eff;
  }

  /**
   * MGF1 with SHA-1 concatenates SHA-1(seed | counter) blocks and truncates the result to maskLen.
   * For example, maskLen 235 gives 11 full blocks (220 bytes) plus the first 15 bytes of the block
   * with counter 11.
   */
  private final static byte[] mgf(final byte[] seed,
                                  final int maskLen) throws Exception {
    final int count = maskLen/20;
    // The counter is hashed as its raw byte, so it matches MGF1 only for up to 256 blocks (5120
    // bytes).
    byte counter = 0;
    final byte[] mask = new byte[maskLen];
    final MessageDigest dig = MessageDigest.getInstance("SHA1");
    for (int i = 0; i < count; i++) {
      dig.update(seed);
      dig.update(DSPCipher.NULLEN);
      dig.update(counter);
      System.arraycopy(dig.digest(),0,mask,i*20,20);
      counter ++;
    }
    // This input is fed even when there is no remainder to fill. dig is local, so the unfinished
    // digest is simply dropped.
    dig.update(seed);
    dig.update(DSPCipher.NULLEN);
    dig.update(counter);
    if ((maskLen - (count*20)) > 0) {
      System.arraycopy(dig.digest(),0,mask,count*20,maskLen - (count*20));
    }
    return mask;
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  @Override
  protected byte[] engineWrap(final Key inKey) throws IllegalBlockSizeException, InvalidKeyException {
    LOG.debug("key="+inKey.getClass().getName());
    return this.delegate.wrap(inKey);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetBlockSize()
   */
  @Override
  protected int engineGetBlockSize() {
    LOG.debug(" ("+this.delegate.getBlockSize()+")");
    return this.delegate.getBlockSize();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetIV()
   */
  @Override
  protected byte[] engineGetIV() {
    LOG.debug(" ("+Hex.hexify(this.delegate.getIV())+")");
    return this.delegate.getIV();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
   */
  @Override
  protected int engineGetOutputSize(final int inputLen) {
    LOG.debug(" ("+this.delegate.getOutputSize(inputLen)+")");
    return this.delegate.getOutputSize(inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetParameters()
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {
    LOG.debug(" ("+this.delegate.getParameters()+")");
    return this.delegate.getParameters();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
   */
  @Override
  protected void engineSetMode(final String inMode) throws NoSuchAlgorithmException {
    LOG.debug("mode="+inMode);
    this.mode = inMode;
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
   */
  @Override
  protected void engineSetPadding(final String inPadding) throws NoSuchPaddingException {
    LOG.debug("padding="+inPadding);
    this.padding = inPadding;
  }

  /**
   * These helpers are for logging only. Unknown values print as their number.
   */
  private final static String mode2String(final int opmode) {
    switch (opmode) {
    case Cipher.ENCRYPT_MODE:
      return "ENCRYPT_MODE";
    case Cipher.DECRYPT_MODE:
      return "DECRYPT_MODE";
    case Cipher.UNWRAP_MODE:
      return "UNWRAP_MODE";
    case Cipher.WRAP_MODE:
      return "WRAP_MODE";
    default:
      return Integer.toString(opmode);
    }
  }

  private final static String keyType2String(final int kt) {
    switch (kt) {
    case Cipher.PUBLIC_KEY:
      return "PUBLIC_KEY";
    case Cipher.PRIVATE_KEY:
      return "PRIVATE_KEY";
    case Cipher.SECRET_KEY:
      return "SECRET_KEY";
    default:
      return Integer.toString(kt);
    }
  }
}
