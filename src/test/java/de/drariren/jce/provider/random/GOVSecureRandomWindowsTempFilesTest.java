package de.drariren.jce.provider.random;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: on Windows the seed comes from .gov.rnd, the time and the temporary files, and is written back.
 */
class GOVSecureRandomWindowsTempFilesTest
{

  @Test
  void seedsFromTemporaryFiles(@TempDir Path home, @TempDir Path tmp) throws Exception
  {
    final SecureRandom data = new SecureRandom();
    for (int i = 0; i < 10; i++)
    {
      // Ten files of 12000 random bytes give the temporary folder enough data, so the user is
      // never asked.
      Files.write(tmp.resolve("file" + i), data.generateSeed(12000));
    }
    // a controller that gives no input: asking the user would fail the test
    GOVSecureRandom.setController(new GOVSecureRandomUserInputTest.RecordingController());
    System.setProperty("user.home", home.toString());
    System.setProperty("java.io.tmpdir", tmp.toString());
    // The controller was made before os.name changed, so AWT has already loaded. The Windows path
    // runs only for calls made after this line.
    System.setProperty("os.name", "Windows 10");
    Security.addProvider(new GovSecureRandomProvider());

    SecureRandom.getInstance("SHA1PRNG", "GOVCP").nextBytes(new byte[32]);
    // The seed file is written back with 20 bytes.
    assertEquals(20, Files.size(home.resolve(".gov.rnd")));
  }
}
