/*
 * Opens a small AWT window that writes the text typed in its text area to one fixed serial port
 * once per second, until the close button is pressed. The open button copies the text-area bytes
 * into a shared buffer. If no port is held yet, it then runs start(), which finds the serial port
 * named COM101, opens it at 9600 baud 8N1 and launches run() on a new thread. run() loops on the
 * onClose flag. The close button sets that flag, closes the port and clears serialPort, so the
 * next open press goes through start() again. Status messages go to the bottom text field.
 */
package frame;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class S_Frame extends Frame implements Runnable, ActionListener {
    private static CommPortIdentifier portId;
    private OutputStream outputStream;
    private SerialPort serialPort;
    private Thread readThread;

    Panel btnPane = new Panel();
    TextField in_message = new TextField("");
    TextArea out_message = new TextArea();

    Button btnOpen = new Button("OpenComm SendData");
    Button btnClose = new Button("CloseComm");

    /**
     * Starts as 10240 zero bytes, but actionPerformed replaces it with the text-area bytes before
     * start() can run, so that initial content is never what gets sent.
     */
    private byte[] data = new byte[1024 * 10];
    /**
     * Stop condition of the run() loop: the close button sets it to true and the open button sets
     * it back to false.
     */
    boolean onClose = false;

    S_Frame() {
        super("\u6d93\u63d2\u5f5b\u9359\u6226\ufffd\u4f79\u669f\u93b9\ufffd");
        setSize(200, 200);
        setVisible(true);
        add(out_message, BorderLayout.CENTER);
        add(btnPane, BorderLayout.NORTH);
        add(in_message, BorderLayout.SOUTH);
        btnPane.add(btnOpen);
        btnPane.add(btnClose);
        btnOpen.addActionListener(this);
        btnClose.addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == btnClose) {
            onClose = true;
            in_message.setText(serialPort + "\u6d93\u63d2\u5f5b\u934f\u62bd\u68f4,\u934b\u6ec4\ue11b\u9359\u6226\ufffd\u4f79\u669f\u93b9\ufffd.");
            // The null check covers a close press before any port was opened; clearing the field
            // afterwards is what lets a later open press call start() again.
            if (serialPort != null)
                serialPort.close();
            serialPort = null;
        } else {
            onClose = false;
            // Replaced on every open press. While a port is already open, a press only changes
            // what the loop reads on its next pass and opens no second port.
            data = out_message.getText().getBytes();
            if (serialPort == null)
                start();
        }
    }

    public void start() {

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                // Only a serial port named exactly COM101 is opened; the names of the other serial
                // ports are printed, which shows what is available.
                if (portId.getName().equals("COM101")) {
                    try {
                        // Waits up to 2000 ms for another owner to release the port.
                        serialPort = (SerialPort) portId.open("MyWriteComm", 2000);
                    } catch (PortInUseException e) {
                        System.err.println("portId.open PortInUseException ");
                        // On a busy port the search stops with serialPort still null, so the check
                        // below reports failure.
                        break;
                    }
                    try {
                        outputStream = serialPort.getOutputStream();
                    } catch (IOException e) {
                        System.err.println("getOutputStream outputStream ");
                    }
                    break;
                } else
                    System.out.println(portId.getName());
            }
        }

        // Reached when no COM101 port exists or it could not be opened; no sending thread is
        // started then.
        if (serialPort == null) {
            in_message.setText("\u93c3\u72b3\u7876\u93b5\u60e7\u57cc\u935a\u5825\ufffd\u509c\ue06c\u9359\ufffd");
            return;
        }
        in_message.setText(serialPort.getName() + "\u6d93\u63d2\u5f5b\u5bb8\u832c\u7ca1\u93b5\u64b3\u7d11,\u59dd\uff45\u6e6a\u59e3\ufffd1\u7ec9\u6397\u6313\u9359\u6226\ufffd\u4f77\u7af4\u5a06\u2103\u669f\u93b9\ufffd.....");
        try {
            // 9600 baud, 8 data bits, 1 stop bit, no parity. A failure here is only logged, and
            // sending still starts.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            System.err.println("Set UnsupportedCommOperationException ");
        }
        try {
            readThread = new Thread(this);
            readThread.start();
        } catch (Exception e) {

        }

    }

    public void run() {
        // Each pass writes the whole buffer, echoes it to standard output as text and waits one
        // second; for example, the text "ping" goes out as 4 bytes once per second.
        while (!onClose) {
            try {
                outputStream.write(data);
                outputStream.flush();
                System.out.println(new String(data));
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("write(data) IOException ");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        S_Frame S_win = new S_Frame();
        // Closing the window ends the whole process, including the sending thread.
        S_win.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        // Resizes the window to its components' preferred size, replacing the 200 by 200 set in
        // the constructor.
        S_win.pack();
    }
}
