/*
 * Drives GOVSecureRandomUserInput through a RecordingController, which keeps the key listener it
 * is given and logs every progress value. The test can then feed nibbles either by calling addData
 * directly or by sending synthetic key presses, and check how they pair into seed bytes. The
 * Windows seeding tests reuse this controller, and one of them subclasses it so that show() itself
 * types the input.
 */
package de.drariren.jce.provider.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the rules by which GOVSecureRandomUserInput turns user input into seed bytes.
 */
class GOVSecureRandomUserInputTest
{

  /**
   * A controller that records the listeners and the progress it hears.
   */
  static class RecordingController implements GOVSecureRandomController
  {
    /**
     * Every value passed to setProgress, in call order, so a test can check both the single steps
     * and the final value.
     */
    final List<Integer> progress = new ArrayList<>();

    /**
     * Made first, so that AWT is loaded before a test changes os.name
     */
    final Canvas source = new Canvas();

    KeyListener keys;

    /**
     * Mouse listeners are dropped, so in these tests only key presses and direct addData calls
     * reach the input.
     */
    @Override
    public void addMouseMotionListener(MouseMotionListener mouseListener)
    {}

    @Override
    public void addKeyListener(KeyListener keyListener)
    {
      keys = keyListener;
    }

    @Override
    public void show()
    {}

    @Override
    public void setProgress(int value)
    {
      progress.add(value);
    }

    void press(int keyCode)
    {
      // The Canvas serves as the event source because an AWT event needs a non-null source
      // component.
      keys.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }
  }

  @Test
  void collectsNibblesIntoBytes()
  {
    final RecordingController controller = new RecordingController();
    final GOVSecureRandomUserInput input = new GOVSecureRandomUserInput(controller);
    input.addData(0xA);
    input.addData(0x3);
    assertEquals(List.of(1), controller.progress);
    // With only one byte collected, asking for the data throws IllegalStateException rather than
    // returning a short array.
    assertThrows(IllegalStateException.class, input::getInputData);

    // Two key presses complete one more byte, just as two addData calls do, so progress moves to
    // 2.
    controller.press(KeyEvent.VK_Q);
    controller.press(KeyEvent.VK_Q);
    assertEquals(List.of(1, 2), controller.progress);

    // Adds each still-missing byte as two zero nibbles. The progress list must then end in 63, 64
    // and finally 100, the last value the Windows user-input test also waits for.
    for (int i = 2; i < GOVSecureRandom.BUFFER_LENGTH; i++)
    {
      input.addData(0);
      input.addData(0);
    }
    assertEquals(List.of(63, 64, 100), controller.progress.subList(controller.progress.size() - 3, controller.progress.size()));
    // The first nibble becomes the high half and the second the low half: 0xA << 4 | 0x3 = 0xA3.
    assertEquals((byte)0xA3, input.getInputData()[0]);
    assertEquals(GOVSecureRandom.BUFFER_LENGTH, input.getInputData().length);
  }
}
