package de.drariren.jce.provider.random;

import java.awt.event.KeyListener;
import java.awt.event.MouseMotionListener;

/**
 * Interface for a controller to get user input.
 * 
 */
public interface GOVSecureRandomController
{

  /**
   * Add a {@link MouseMotionListener}
   * 
   * @param mouseListener the {@link MouseMotionListener}
   */
  void addMouseMotionListener(MouseMotionListener mouseListener);

  /**
   * Add a {@link KeyListener}
   * 
   * @param keyListener the {@link KeyListener}
   */
  void addKeyListener(KeyListener keyListener);

  /**
   * Displays the Controller
   */
  void show();

  /**
   * Use this method to give feedback to the user how much data was collected
   * 
   * @param value the number of collected bytes, or 100 when enough data was collected
   */
  void setProgress(int value);
}
