/*
 * Warns the user when device initialization does not finish in time: startListenInitResult
 * schedules one check after the timeout, and unless setInitResult(true) has been called by then,
 * the check prints the error and shows a dialog.
 */
package control;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DeviceInitResultListener
{
  String errMsg = "GAP Device Initialization Timeout \n Device May Not Function Properly";
  boolean deviceInitDone = false;
  /**
   * Delay in milliseconds, so the check runs ten seconds after scheduling.
   */
  int timeout = 10000;
  JFrame window;
  
  public DeviceInitResultListener(JFrame window)
  {
    this.window = window;
  }
  
  public void startListenInitResult()
  {
    Timer timer = new Timer();
    TimerTask task = new TimerTask()
    {
      public void run()
      {
        if (DeviceInitResultListener.this.deviceInitDone)
        {
          cancel();
        }
        else
        {
          System.err.println(DeviceInitResultListener.this.errMsg);
          // A null parent shows the dialog without attaching it to window.
          JOptionPane.showMessageDialog(null, DeviceInitResultListener.this.errMsg);
        }
      }
    };
    timer.schedule(task, this.timeout);
  }
  
  public void setInitResult(boolean r)
  {
    this.deviceInitDone = r;
  }
  
  private void showProgressDlg() {}
}
