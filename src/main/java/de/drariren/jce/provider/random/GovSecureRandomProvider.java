/*
 * Registers a JCA provider that starts as a copy of the Bouncy Castle provider's service entries
 * and then points SecureRandom.SHA1PRNG at GOVSecureRandom. The constructor must run
 * initBouncyCastle before changeSecureRandom, because the copy would otherwise overwrite the
 * replacement entry. ConfigurableProvider calls are forwarded to the Bouncy Castle instance, so
 * they change that provider and not these copied entries.
 */
package de.drariren.jce.provider.random;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JCA Provider offering the Bouncy Castle algorithms with SHA1PRNG replaced by {@link GOVSecureRandom}.
 * 
 */
public class GovSecureRandomProvider extends Provider implements ConfigurableProvider
{

  /**
   * Serial
   */
  private static final long serialVersionUID = 7302873618012736720L;

  /**
   * Name of the Provider
   */
  public static final String PROVIDER_NAME = "GOVCP";

  private static String INFO = "Drariren SecureRandom Provider";

  private static double VERSION = 2.0;

  private ConfigurableProvider configProvider;

  /**
   * Creates a new Provider setting it name, version and info.
   */
  public GovSecureRandomProvider()
  {
    super(PROVIDER_NAME, VERSION, INFO);
    initBouncyCastle();
    changeSecureRandom();
  }

  private void initBouncyCastle()
  {
    // An already registered "BC" provider is reused, so forwarded configuration reaches the
    // instance other callers use; otherwise a new one is created and registered.
    Provider bc = Security.getProvider("BC");

    if (bc == null)
    {
      bc = new BouncyCastleProvider();
      Security.addProvider(bc);
    }

    // Copies every service entry of the Bouncy Castle provider, including its own SHA1PRNG entry,
    // which changeSecureRandom then replaces.
    this.putAll(bc);
    configProvider = (ConfigurableProvider)bc;
  }

  private void changeSecureRandom()
  {
    // Put replaces the value stored under an existing key.
    this.put("SecureRandom.SHA1PRNG", "de.drariren.jce.provider.random.GOVSecureRandom");
  }

  @Override
  public void setParameter(String parameterName, Object parameter)
  {
    configProvider.setParameter(parameterName, parameter);
  }

  @Override
  public void addAlgorithm(String key, String value)
  {
    configProvider.addAlgorithm(key, value);
  }

  @Override
  public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className)
  {
    configProvider.addAlgorithm(type, oid, className);
  }

  @Override
  public boolean hasAlgorithm(String type, String name)
  {
    return configProvider.hasAlgorithm(type, name);
  }

  @Override
  public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter)
  {
    configProvider.addKeyInfoConverter(oid, keyInfoConverter);
  }

  public void addAttributes(String key, Map<String, String> attributeMap)
  {}
}
