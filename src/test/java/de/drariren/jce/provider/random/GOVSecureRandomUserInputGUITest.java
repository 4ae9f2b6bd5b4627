package de.drariren.jce.provider.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the Swing dialog fills from mouse moves and key presses, as a user makes them, and closes itself.
 */
class GOVSecureRandomUserInputGUITest
{

  @Test
  void dialogFillsFromMouseAndKeys() throws Exception
  {
    // A one-slot array lets the lambda hand back the object it builds.
    final GOVSecureRandomUserInput[] input = new GOVSecureRandomUserInput[1];
    // With a null controller the constructor shows its own dialog and returns only when the input
    // is complete, so it runs on a thread of its own.
    final Thread user = new Thread(() -> input[0] = new GOVSecureRandomUserInput(null));
    user.start();
    showingDialog();
    // the dialog is centred on the screen; its own location can stay 0,0 under Xvfb, which has no window manager
    final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // made once the dialog shows: a Robot made before left the focus on the dialog, not the label, under Xvfb
    final Robot robot = new Robot();
    // 20 mouse moves give at most 20 bytes: the rest must come from the keys
    for (int i = 0; i < 20; i++)
    {
      // Alternates between two points 100 pixels apart around the centre, so every step is a real
      // move.
      robot.mouseMove(screen.width / 2 - 50 + i % 2 * 100, screen.height / 2 - 50 + i % 2 * 100);
      robot.delay(150);
    }
    // Stops as soon as the dialog has closed and the constructor has returned.
    for (int i = 0; i < 62 && user.isAlive(); i++)
    {
      robot.keyPress(KeyEvent.VK_A + i % 2);
      robot.keyRelease(KeyEvent.VK_A + i % 2);
      robot.delay(50);
    }
    user.join(2000);
    assertFalse(user.isAlive());
    assertEquals(GOVSecureRandom.BUFFER_LENGTH, input[0].getInputData().length);
  }

  private static JDialog showingDialog() throws InterruptedException
  {
    while (true)
    {
      for (final Window window : Window.getWindows())
      {
        if (window instanceof JDialog && window.isShowing())
        {
          return (JDialog)window;
        }
      }
      Thread.sleep(50);
    }
  }
}
