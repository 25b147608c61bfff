/*
 * Bridges a serial port to a connected BLE client. startTransmit finds and opens the named serial
 * port at 9600 baud 8N1, then runs run on a background thread. That thread polls about once a
 * second, reading what arrives on the port. A query containing "?" is answered over the port from
 * the client's latest measurement. Any other text, or a single raw byte, becomes a key function
 * written to the client whose address this handler holds. Setting onClose ends the loop.
 */
package sollaLix;

import control.MainControl;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;

import kernal.BleClient;
import kernal.Event;

import model.BleSlaveManager;
import model.MultimeterReceivedData;

import storeroom.util.ByteUtil;

public class TransmitBleCmdHandler
  implements Runnable
{
  /**
   * Static, so every handler instance shares it and overwrites it during each port search.
   */
  private static CommPortIdentifier portId;
  private OutputStream outputStream;
  private InputStream inputStream;
  public SerialPort serialPort;
  private Thread handler;
  public boolean onClose;
  public String address;
  TransmitBleDialog.InOutPanel panel;
  
  public TransmitBleCmdHandler(String destination, TransmitBleDialog.InOutPanel panel)
  {
    this.address = destination;
    this.panel = panel;
  }
  
  public void startTransmit(String comName)
  {
    // The first serial port whose name equals comName is opened with owner name "My" plus comName
    // and a 2000 ms timeout.
    Enumeration portList = CommPortIdentifier.getPortIdentifiers();
    while (portList.hasMoreElements())
    {
      portId = (CommPortIdentifier)portList.nextElement();
      if ((portId.getPortType() == CommPortIdentifier.PORT_SERIAL) && 
        (portId.getName().equals(comName)))
      {
        try
        {
          this.serialPort = ((SerialPort)portId.open("My" + comName, 2000));
        }
        catch (PortInUseException e)
        {
          System.err.println("MyComm101 portId.open PortInUseException ");
          // Leaving the loop with serialPort still null makes the check below log and return
          // without starting the thread.
          break;
        }
        try
        {
          this.outputStream = this.serialPort.getOutputStream();
          this.inputStream = this.serialPort.getInputStream();
        }
        catch (IOException e)
        {
          System.err.println("getOutputStream outputStream ");
          return;
        }
        break;
      }
    }
    if (this.serialPort == null)
    {
      System.err.println("\u93c3\u72b3\u7876\u93b5\u60e7\u57cc\u935a\u5825\ufffd\u509c\ue06c\u9359\ufffd");
      return;
    }
    System.err.println(this.serialPort.getName() + "\u6d93\u63d2\u5f5b\u5bb8\u832c\u7ca1\u93b5\u64b3\u7d11,");
    try
    {
      // A failure here is only logged; the thread still starts with whatever settings the port
      // already has.
      this.serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    }
    catch (UnsupportedCommOperationException e)
    {
      System.err.println("Set UnsupportedCommOperationException ");
    }
    try
    {
      this.handler = new Thread(this);
      this.handler.start();
    }
    catch (Exception e) {}
  }
  
  public void run()
  {
    // onClose is checked once per pass, so stopping takes effect only after the current read and
    // sleep finish.
    while (!this.onClose)
    {
      try
      {
        // The client is looked up on every pass, so a device that connects later is picked up
        // without a restart.
        BleClient mClient = BleSlaveManager.getClient(this.address);
        if ((mClient != null) && (mClient.isConnected()))
        {
          byte[] buf = ByteUtil.readInputStreamToBuf(this.inputStream);
          String center_cmd = new String(buf);
          int size = buf.length;
          // More than one byte is handled as a text command, exactly one byte as a raw function
          // id, and zero bytes as nothing.
          if (size > 1)
          {
            if (center_cmd.contains("?"))
            {
              List<MultimeterReceivedData> list = mClient.getReceivedData();
              // Before any data has been received, nothing is sent back and the loop restarts at
              // once, without the one-second sleep.
              if (list.isEmpty()) {
                continue;
              }
              MultimeterReceivedData rd = list.get(list.size() - 1);
              // Any other query containing "?" is answered with the bare value and no newline. The
              // three named queries must match exactly, ignoring case, so one that arrives with a
              // line terminator falls through to this default.
              String rsp = rd.ValueString;
              if (center_cmd.equalsIgnoreCase("meas?"))
              {
                rsp = rd.ValueString + rd.Unit + "\n";
              }
              else if (center_cmd.equalsIgnoreCase("func?"))
              {
                rsp = rd.Func + "_" + rd.Range + "\n";
              }
              else if (center_cmd.equalsIgnoreCase("data?"))
              {
                rsp = Event.get2xLink(rd.SourceData) + "\n";
                System.out.println(rsp);
              }
              this.outputStream.write(rsp.getBytes());
              this.outputStream.flush();
              this.panel.updateOutput("value:  " + rsp);
              System.out.println(rsp);
            }
            else
            {
              // map a text command to its key function id
              byte funId = -1;
              // Matching is exact and case-sensitive. For example, "hold" gives 3 and writes {3,
              // 1}, while unknown text leaves funId at -1 and that id is still written.
              switch (center_cmd)
              {
              case "select": 
                funId = MainControl.selectPress;
                break;
              case "max": 
                funId = MainControl.maxPress;
                break;
              case "hold": 
                funId = MainControl.holdPress;
                break;
              case "range": 
                funId = MainControl.rangePress;
                break;
              case "rel": 
                funId = MainControl.relPress;
                break;
              case "hz": 
                funId = MainControl.hzPress;
                break;
              }
              MainControl.cWriteCmd(mClient, funId, false);
              this.panel.updateInput("cmd: " + center_cmd + " ");
              System.out.println("cmd:" + center_cmd + " ");
            }
          }
          else if (size == 1)
          {
            // The byte itself is the function id; for example, 0x05 sends the hz key.
            byte funId = buf[0];
            MainControl.cWriteCmd(mClient, funId, false);
            this.panel.updateInput("send: " + funId + " ");
            System.out.println("send:" + funId + " ");
          }
        }
        else
        {
          // While the client is missing or disconnected, a message is logged and shown in the
          // panel on every pass.
          System.out.println(this.serialPort.getName() + "\u5a0c\u2103\u6e41\u9483\u6fc8\u58ae\u741b\u3128\u7e5b\u93ba\ufffd");
          this.panel.updateOutput(this.serialPort.getName() + "\u5a0c\u2103\u6e41\u9483\u6fc8\u58ae\u741b\u3128\u7e5b\u93ba\ufffd");
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        System.err.println("write(data) IOException ");
      }
      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}
