package de.bos_bremen.ci;

/**
 * Stand-in for the hex helper of the outside library, which can't be had: only the members that
 * DSPCipher calls in its log lines. The encoding is left to Bouncy Castle.
 */
public final class Hex
{

  private Hex()
  {}

  /**
   * @param data the bytes, may be null
   * @return the bytes as lower case hex digits, or "null"
   */
  public static String hexify(byte[] data)
  {
    return hexify(data, false, false);
  }

  /**
   * @param data the bytes, may be null
   * @param spaced whether the bytes are separated by a space
   * @param upperCase whether the digits are upper case
   * @return the bytes as hex digits, or "null"
   */
  public static String hexify(byte[] data, boolean spaced, boolean upperCase)
  {
    if (data == null)
    {
      return "null";
    }
    String hex = org.bouncycastle.util.encoders.Hex.toHexString(data);
    if (spaced)
    {
      hex = hex.replaceAll("(..)(?!$)", "$1 ");
    }
    return upperCase ? hex.toUpperCase() : hex;
  }
}
