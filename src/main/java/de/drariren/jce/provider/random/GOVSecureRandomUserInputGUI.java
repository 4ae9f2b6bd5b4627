package de.drariren.jce.provider.random;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Swing implementation of a {@link GOVSecureRandomController}.
 * 
 */
public class GOVSecureRandomUserInputGUI implements GOVSecureRandomController
{

  /**
   * The bundle must provide dialog.title, dialog.progress and dialog.text. If it is missing,
   * loading this class fails.
   */
  private static final ResourceBundle resources =
      ResourceBundle.getBundle(GOVSecureRandomUserInputGUI.class.getName());

  /**
   * The dialog is modal, so show() blocks the calling thread until the dialog is disposed.
   */
  private JDialog dialog = new JDialog((JFrame)null, true);

  private JLabel input;

  private JProgressBar progressBar;

  /**
   * Builds the modal dialog that displays information to the user and collects input.
   * The dialog cannot be closed by the user; it is closed once enough random data was collected.
   */
  public GOVSecureRandomUserInputGUI()
  {
    dialog.setLayout(new BorderLayout());
    dialog.setTitle(resources.getString("dialog.title"));
    dialog.getContentPane().setBackground(Color.WHITE);

    // The maximum is BUFFER_LENGTH, matching the byte counts passed to setProgress.
    progressBar = new JProgressBar(0, GOVSecureRandom.BUFFER_LENGTH);
    progressBar.setBorder(BorderFactory.createTitledBorder(resources.getString("dialog.progress")));
    progressBar.setForeground(Color.GRAY);
    dialog.getContentPane().add(progressBar, BorderLayout.NORTH);

    input = new JLabel();
    input.setFocusable(true);
    input.setText("<html>" + resources.getString("dialog.text") + "</html>");
    input.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                                                       BorderFactory.createEmptyBorder(10, 10, 10, 10)));

    dialog.getContentPane().add(input, BorderLayout.CENTER);

    dialog.setPreferredSize(new Dimension(610, 455));
    // The user cannot close the dialog. It closes only when setProgress receives 100.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
  }

  @Override
  public void addKeyListener(KeyListener keyListener)
  {
    // Listeners are attached to the label, which is focusable so that key events reach it.
    input.addKeyListener(keyListener);
  }

  @Override
  public void addMouseMotionListener(MouseMotionListener mouseListener)
  {
    input.addMouseMotionListener(mouseListener);
  }

  @Override
  public void setProgress(int value)
  {
    progressBar.setValue(value);
    // 100 is the completion signal from GOVSecureRandomUserInput, not a percentage.
    if (value == 100)
    {
      dialog.setVisible(false);
      dialog.dispose();
    }
  }

  @Override
  public void show()
  {
    dialog.setVisible(true);
  }

}
