package de.drariren.jce.provider.random;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: on Windows, with too little data in the temporary files, the seed is asked from the user through the
 * controller.
 */
class GOVSecureRandomWindowsUserInputTest
{

  @Test
  void asksTheControllerForUserInput(@TempDir Path home, @TempDir Path tmp) throws Exception
  {
    // show() stands in for the user: it presses the keys at once instead of waiting.
    final GOVSecureRandomUserInputTest.RecordingController controller = new GOVSecureRandomUserInputTest.RecordingController()
    {
      @Override
      public void show()
      {
        for (int i = 0; i < GOVSecureRandom.BUFFER_LENGTH; i++)
        {
          press(KeyEvent.VK_A + i % 2);
        }
      }
    };
    // Set before the provider is registered and the instance is made.
    GOVSecureRandom.setController(controller);
    System.setProperty("user.home", home.toString());
    // a temporary folder that can't be listed holds no data
    System.setProperty("java.io.tmpdir", tmp.resolve("missing").toString());
    System.setProperty("os.name", "Windows 10");
    Security.addProvider(new GovSecureRandomProvider());

    SecureRandom.getInstance("SHA1PRNG", "GOVCP").nextBytes(new byte[32]);
    // A final report of 100 means the controller's keys filled the seed.
    assertEquals(100, controller.progress.get(controller.progress.size() - 1));
  }
}
