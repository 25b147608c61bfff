/*
 * A dialog that relays one connected meter over a serial port picked by the user. Start throws
 * away any running TransmitBleCmdHandler, then builds a new one for the selected meter address and
 * the dialog's InOutPanel, and starts it on the chosen port. Stop, Start and closing the window
 * all go through stop(), which flags the handler as closing, closes its port and forgets it. The
 * panel shows the traffic in two columns, and its updates are posted to the Swing event thread.
 */
package sollaLix;

import frame.MainFrame;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kernal.BleClient;

import model.BleSlaveManager;

// relays the chosen meter to a second serial port through TransmitBleCmdHandler
public class TransmitBleDialog
  extends JDialog
{
  private JComboBox<String> meterBox = new JComboBox<String>();
  /**
   * The port list is filled once, when the dialog is built.
   */
  private JComboBox<String> portBox = new JComboBox<String>(MainFrame.serialPortNames());
  private InOutPanel panel = new InOutPanel();
  private TransmitBleCmdHandler handler;
  
  public TransmitBleDialog(JFrame owner)
  {
    super(owner, "Relay");
    // Only meters already connected when the dialog is built are offered; a meter that connects
    // later needs a new dialog.
    for (BleClient c : BleSlaveManager.getClients()) {
      if (c.isConnected()) {
        this.meterBox.addItem(c.getAddress());
      }
    }
    JButton btnStart = new JButton("Start");
    JButton btnStop = new JButton("Stop");
    JPanel north = new JPanel();
    north.add(this.meterBox);
    north.add(this.portBox);
    north.add(btnStart);
    north.add(btnStop);
    add(north, BorderLayout.NORTH);
    add(this.panel, BorderLayout.CENTER);
    btnStart.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Stopping first means pressing Start twice leaves one handler with an open port, not two.
        TransmitBleDialog.this.stop();
        TransmitBleDialog.this.handler = new TransmitBleCmdHandler((String)TransmitBleDialog.this.meterBox.getSelectedItem(), TransmitBleDialog.this.panel);
        TransmitBleDialog.this.handler.startTransmit((String)TransmitBleDialog.this.portBox.getSelectedItem());
      }
    });
    btnStop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TransmitBleDialog.this.stop();
      }
    });
    // Closing the window releases the port just as Stop does.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        TransmitBleDialog.this.stop();
      }
    });
    setSize(600, 400);
  }
  
  private void stop()
  {
    // Clearing the handler afterwards makes further calls do nothing, so Stop, a second Start and
    // closing the window can each call this in any order.
    if (this.handler != null)
    {
      this.handler.onClose = true;
      if (this.handler.serialPort != null) {
        this.handler.serialPort.close();
      }
      this.handler = null;
    }
  }
  
  // what comes in from the second port, and what goes out to it
  public static class InOutPanel
    extends JPanel
  {
    private JTextArea input = new JTextArea();
    private JTextArea output = new JTextArea();
    
    public InOutPanel()
    {
      // One row and two columns: the incoming text on the left and the outgoing text on the right.
      super(new GridLayout(1, 2));
      add(new JScrollPane(this.input));
      add(new JScrollPane(this.output));
    }
    
    public void updateInput(String s)
    {
      append(this.input, s);
    }
    
    public void updateOutput(String s)
    {
      append(this.output, s);
    }
    
    private void append(final JTextArea area, final String s)
    {
      // Either update may be called from any thread, and the append itself always runs on the
      // event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // A line break is added only when the text lacks one, so "V=1" and "V=1\n" both become
          // one line.
          area.append(s.endsWith("\n") ? s : s + "\n");
        }
      });
    }
  }
}
