/*
 * Registers one GovSecureRandomProvider for all tests and checks three things. It answers Bouncy
 * Castle algorithms under its own name while addAlgorithm writes into the BC provider instead of
 * itself. Its SHA1PRNG service is GOVSecureRandom, and separate instances give differing output
 * even when eight are first used at the same moment. Thousands of fresh instances survive a
 * setSeed before their first use.
 */
package de.drariren.jce.provider.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: GOVCP serves Bouncy Castle and its SHA1PRNG runs GOVSecureRandom (seeded from /dev/random here).
 */
class GovSecureRandomProviderTest
{

  private static GovSecureRandomProvider provider;

  @BeforeAll
  static void register()
  {
    provider = new GovSecureRandomProvider();
    Security.addProvider(provider);
  }

  @Test
  void servesBouncyCastleAndForwardsItsConfiguration() throws Exception
  {
    final Provider bc = Security.getProvider("BC");
    assertNotNull(bc);
    // RIPEMD160 comes from Bouncy Castle, yet the returned digest names GOVCP as its provider, so
    // GOVCP serves it under its own name.
    assertEquals("GOVCP", MessageDigest.getInstance("RIPEMD160", "GOVCP").getProvider().getName());
    // The class name is never loaded; only the map entry is checked, and it must land in BC rather
    // than in GOVCP's own table.
    provider.addAlgorithm("MessageDigest.GOVCP-TEST", "de.example.Digest");
    assertTrue(bc.containsKey("MessageDigest.GOVCP-TEST"));
    assertFalse(provider.containsKey("MessageDigest.GOVCP-TEST"));
  }

  @Test
  void sha1prngRunsGovSecureRandom() throws Exception
  {
    final SecureRandom first = SecureRandom.getInstance("SHA1PRNG", "GOVCP");
    final SecureRandom second = SecureRandom.getInstance("SHA1PRNG", "GOVCP");
    assertEquals(GOVSecureRandom.class.getName(), provider.getService("SecureRandom", "SHA1PRNG").getClassName());
    final byte[] a = new byte[45];
    final byte[] b = new byte[45];
    first.nextBytes(a);
    second.nextBytes(b);
    assertFalse(Arrays.equals(a, b));
    // generateSeed returns exactly the requested length, here 33 bytes.
    assertEquals(33, first.generateSeed(33).length);
  }

  @Test
  void instancesFirstUsedTogetherDifferInOutput() throws Exception
  {
    final Set<String> outputs = new HashSet<>();
    // The barrier releases all eight threads together, so their first nextBytes calls overlap. It
    // trips once per round, so the same barrier serves all 50 rounds.
    final CyclicBarrier start = new CyclicBarrier(8);
    final Thread[] threads = new Thread[8];
    for (int round = 0; round < 50; round++)
    {
      for (int t = 0; t < threads.length; t++)
      {
        threads[t] = new Thread(() ->
        {
          try
          {
            final SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "GOVCP");
            final byte[] bytes = new byte[20];
            start.await();
            random.nextBytes(bytes);
            // HashSet is not thread-safe, so the threads add under its lock.
            synchronized (outputs)
            {
              outputs.add(Arrays.toString(bytes));
            }
          }
          catch (Exception e)
          {
            // An exception here only ends this thread. Its missing output, or the broken barrier
            // it leaves for the others, makes the final count fall short.
            throw new IllegalStateException(e);
          }
        });
        threads[t].start();
      }
      for (Thread thread : threads)
      {
        thread.join();
      }
    }
    // The set is shared across rounds, so 400 entries means no two of the 50 × 8 twenty-byte
    // outputs were equal.
    assertEquals(50 * 8, outputs.size());
  }

  @Test
  void setSeedKeepsTheStateWhole() throws Exception
  {
    final SecureRandom seeds = new SecureRandom();
    for (int i = 0; i < 5000; i++)
    {
      final SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "GOVCP");
      random.setSeed(seeds.generateSeed(20));
      // There is no assertion. The test fails only if an exception escapes from any of the 5000
      // instances, each reseeded with 20 bytes before first use.
      random.nextBytes(new byte[40]);
    }
  }
}
