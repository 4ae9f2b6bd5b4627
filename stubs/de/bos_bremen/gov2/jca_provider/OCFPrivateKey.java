package de.bos_bremen.gov2.jca_provider;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Stand-in for the private key of the smart-card provider, which can't be had: it stands for an RSA
 * key held on a card. The key itself never leaves the card, so it has no encoding.
 */
public class OCFPrivateKey implements PrivateKey
{

  private static final long serialVersionUID = 1L;

  /**
   * The key on the card, used by the card's cipher in {@link OCFProvider}
   */
  final RSAPrivateKey cardKey;

  /**
   * @param cardKey the RSA key that the card holds
   */
  public OCFPrivateKey(RSAPrivateKey cardKey)
  {
    this.cardKey = cardKey;
  }

  @Override
  public String getAlgorithm()
  {
    return "RSA";
  }

  @Override
  public String getFormat()
  {
    return null;
  }

  @Override
  public byte[] getEncoded()
  {
    return null;
  }
}
