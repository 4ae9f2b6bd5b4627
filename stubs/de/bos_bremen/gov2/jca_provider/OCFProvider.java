/*
 * init refuses any key that is not an OCFPrivateKey and ignores parameter specs and the random
 * source. update only buffers the input, and doFinal raises the buffered value to the private
 * exponent, rejecting any value not below the modulus.
 */
package de.bos_bremen.gov2.jca_provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the smart-card provider "OCF", a device that can't be had here. Its Cipher.RSA does raw
 * RSA with the key of an {@link OCFPrivateKey}, in mode ECB or NONE with NoPadding, and answers a block
 * as long as the modulus, leading zero bytes kept, as a card does.
 */
public class OCFProvider extends Provider
{

  private static final long serialVersionUID = 1L;

  public OCFProvider()
  {
    super("OCF", "2.0", "Stand-in for the smart-card provider");
    put("Cipher.RSA", RSACipher.class.getName());
  }

  /**
   * Raw RSA with the card's key.
   */
  public static class RSACipher extends CipherSpi
  {

    private RSAPrivateKey cardKey;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
      if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode))
      {
        throw new NoSuchAlgorithmException("mode not supported by the card: " + mode);
      }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
      if (!"NoPadding".equalsIgnoreCase(padding))
      {
        throw new NoSuchPaddingException("padding not supported by the card: " + padding);
      }
    }

    @Override
    protected int engineGetBlockSize()
    {
      return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
      return (cardKey.getModulus().bitLength() + 7) / 8;
    }

    @Override
    protected byte[] engineGetIV()
    {
      return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
      return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
      if (!(key instanceof OCFPrivateKey))
      {
        throw new InvalidKeyException("no key of the card");
      }
      cardKey = ((OCFPrivateKey)key).cardKey;
      input.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException
    {
      engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException
    {
      engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOffset, int inLen)
    {
      input.write(in, inOffset, inLen);
      return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
    {
      input.write(in, inOffset, inLen);
      return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) throws IllegalBlockSizeException
    {
      engineUpdate(in, inOffset, inLen);
      final BigInteger value = new BigInteger(1, input.toByteArray());
      input.reset();
      if (value.compareTo(cardKey.getModulus()) >= 0)
      {
        throw new IllegalBlockSizeException("input too large for the key");
      }
      return BigIntegers.asUnsignedByteArray(engineGetOutputSize(inLen),
                                             value.modPow(cardKey.getPrivateExponent(), cardKey.getModulus()));
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
      final byte[] result = engineDoFinal(in, inOffset, inLen);
      System.arraycopy(result, 0, out, outOffset, result.length);
      return result.length;
    }
  }
}
