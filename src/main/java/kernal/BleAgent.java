/*
 * Drives a serial-attached BLE adapter: it opens the user-chosen port, sends HCI command bytes and
 * parses the event frames the adapter sends back. openSeriesPort() runs the port search on a new
 * thread. setUserSelectedPort must be called first, since only a port with that exact name is
 * opened. Once the port is open, initPort registers this object for serial events and the init
 * command is sent. Each DATA_AVAILABLE event appends the incoming bytes to any pending partial
 * frame. distinguishRespondType then splits the buffer into frames and hands each decoded result
 * to the slave manager or to broadcast listeners.
 */
package kernal;

import control.BroadcastAgent;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import main.Platform;

import model.BleClientGattCallback;
import model.BleSlaveManager;
import model.ConnHandleResult;
import model.DiscoverResult;

import storeroom.util.ByteUtil;

public class BleAgent implements Runnable, SerialPortEventListener {

    /**
     * The first two describe a link after a GAP connect or terminate event; the last two give the
     * outcome of ATT replies, via nowStatus(boolean).
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE__SUCESS = 2;
    public static final int STATE__ERROR = 3;

    /**
     * run() matches port names against this value exactly, so it must be set before openSeriesPort
     * is called.
     */
    private String UserSelectedPort = "";

    /**
     * Applied in initPort together with 8 data bits, 1 stop bit and no parity.
     */
    private int baud = 115200;

    public BroadcastAgent broadcast = new BroadcastAgent();

    private BleSlaveManager slaveManager = new BleSlaveManager();

    CommPortIdentifier portId;
    Enumeration portList;

    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readThread;

    private SerialPort serialPort;

    public void setUserSelectedPort(String port) {
        UserSelectedPort = port;
    }

    @Override
    public void run() {

        // Opens the first serial port with the selected name, waiting up to 2000 ms for another
        // owner to release it, and reports success through sendBroadcast_PortFound. A busy port is
        // only logged; if serialPort is then null, the failure broadcast after the loop is sent.
        portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            // Non-serial ports fall through this empty branch, and the search moves on.
            if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
            }
            else if (portId.getName().equals(UserSelectedPort)) {
                try {
                    serialPort = (SerialPort) portId.open("MyCommCC2540", 2000);
                    String result = "OPEND PORT " + portId.getName();
                    broadcast.sendBroadcast_PortFound(true, result);
                    System.err.println("BleAgent." + result);
                }
                catch (PortInUseException e) {
                    e.printStackTrace();
                }
                //初始化
                if (serialPort != null) {
                    initPort();
                    initBleHciRequest();
                }
                // The search stops at the first name match, whether or not the open succeeded.
                break;
            }
        }
        if (serialPort == null) {
            String result = "Can not open port " + UserSelectedPort;
            broadcast.sendBroadcast_PortFound(false, result);
            System.err.println(result);
            return;
        }
    }

    /**
     * The streams are fetched before events are enabled because dealAvailableData reads from
     * inputStream. notifyOnDataAvailable is what makes the port deliver DATA_AVAILABLE events to
     * serialEvent. Each step's failure is only printed, so the later steps still run.
     */
    private void initPort() {
        try {
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            serialPort.addEventListener(this);
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        }
        try {
            serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        }
        serialPort.notifyOnDataAvailable(true);
    }

    //发送指令
    private boolean sendCommand(byte[] command, String event) {
        // Without an open port the command is dropped and false is returned.
        if (outputStream == null) {
            System.err.println("outputStream null");
            return false;
        }
        try {
            outputStream.write(command);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Logs each byte as two uppercase hex digits and a space, so the bytes 0x01 and 0xFE
        // appear as 01 FE.
        StringBuilder sb = new StringBuilder();
        for (byte b : command) {
            sb.append(String.format("%02X ", b));
        }
        broadcast.sendActionBroadcast(null, "Wr:" + event + "\t" + sb.toString() + "\n\n");
        Command.println("Wr:" + event + "\t" + sb.toString() + "\n");
        // The 100 ms pause spaces out consecutive commands. True is returned once the write and
        // flush succeed, even if the pause is interrupted.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void initBleHciRequest() {
        // Sent from run() right after the port is opened and configured.
        sendCommand(Command.initcmd(), "initcmd");
    }

    @SuppressWarnings("unused")
    private void initHandleServices() {
        return;
    }

    //开启串口
    public void openSeriesPort() {
        // Each call starts a new thread, so the caller is not blocked by the port search or the
        // open timeout.
        readThread = new Thread(this);
        readThread.start();
    }

    // ========================Request Handler========================

    //请求扫描
    public void discoveryRequest() {
        sendCommand(Command.discoveryRequest(), "discoveryRequest");
    }

    //蓝牙连接中,通过特定蓝牙连接控制蓝牙消息
    public boolean linkRequest(DiscoverResult slave, BleClientGattCallback bleCallback) {
        // The manager registers the callback under the slave's addrName. A false result means a
        // client for it already exists, and then no link command is sent. The returned flag
        // reflects only that registration, not whether the command was written.
        boolean success = BleSlaveManager.onCreateClient(slave.addrName, bleCallback);
        if (success) {
            sendCommand(Command.linkRequest(slave.addr), "linkRequest");
        } else {
            System.err.println("it had this connection already");
        }
        return success;
    }

    //停止蓝牙连接
    @Deprecated
    public void terminateLinkRequest(BleClient client) {
        // The client is removed from the manager before its connection handle is used for the
        // terminate command.
        BleSlaveManager.onPopupClient(client);
        if (client != null) {
            byte[] connHandle = client.getConnHandle().getConnArr();
            if (connHandle != null)
                sendCommand(Command.terminateLinkRequest(connHandle), "Terminate");
            else
                System.err.println("connHandle is null");
        } else {
            System.err.println("can`t find the slave,cannot stop");
        }
    }
    public void terminateLinkRequest(byte[] connHandle) {
        if (connHandle != null)
            sendCommand(Command.terminateLinkRequest(connHandle), "Terminate");
        else
            System.err.println("connHandle is null");
    }

    // 发写请求
    public void writeRequest(byte[] cmds) {
        // The bytes are sent as given, with no framing added here; the label only tags them in the
        // log.
        sendCommand(cmds, "writeRequest");

    }

    // 发读请求
    public void readRequest(byte[] cmds) {
        sendCommand(cmds, "readRequest");
    }

    // ========================Write ======Response========================
    //监听串口回复
    public void serialEvent(SerialPortEvent event) {
        // Line-status events are only printed; only DATA_AVAILABLE leads to parsing.
        switch (event.getEventType()) {
            case SerialPortEvent.BI:
                System.out.println("BI");
                break;
            case SerialPortEvent.OE:
                System.out.println("OE");
                break;
            case SerialPortEvent.FE:
                System.out.println("FE");
                break;
            case SerialPortEvent.PE:
                System.out.println("PE");
                break;
            case SerialPortEvent.CD:
                System.out.println("CD");
                break;
            case SerialPortEvent.CTS:
                System.out.println("CTS");
                break;
            case SerialPortEvent.DSR:
                System.out.println("DSR");
                break;
            case SerialPortEvent.RI:
                System.out.println("RI");
                break;
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                System.out.println("OUTPUT_BUFFER_EMPTY");
                break;
            case SerialPortEvent.DATA_AVAILABLE:
                dealAvailableData();
                break;
        }
    }

    // the start of a reply whose rest is still to come
    private byte[] pendingBuf = new byte[0];

    //处理串口回复
    private void dealAvailableData() {
        byte[] buf;
        try {
            byte[] read = ByteUtil.readInputStreamToBuf(inputStream);
            // New bytes go after any held-back partial frame. For example, 2 pending bytes plus 6
            // read give an 8-byte buffer with the pending bytes first.
            buf = Arrays.copyOf(pendingBuf, pendingBuf.length + read.length);
            System.arraycopy(read, 0, buf, pendingBuf.length, read.length);
            distinguishRespondType(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 解析指令回复
    private void distinguishRespondType(byte[] buf) {
        // a reply cut between two reads waits for its rest
        if (buf.length < 5 || buf.length < 3 + (buf[2] & 0xFF)) {
            // A frame needs its 3 header bytes plus the count in the length byte, and at least 5
            // bytes so the two event-name bytes can be read. For example, buf[2] = 0x06 needs 9
            // bytes, so a 7-byte buffer is kept whole until the next read.
            pendingBuf = buf;
            return;
        }
        // A complete frame is present, so the held-back bytes have now been used.
        pendingBuf = new byte[0];
        String hexStr = ByteUtil.getBytesHexStr(buf);
        broadcast.sendActionBroadcast(null, "Rn:(" + buf.length + ")\n" + hexStr + "\n\n");
        Event.printlnDump(buf.length, hexStr);
        ConnHandleResult tmpConnResult = new ConnHandleResult();
        /*
         * |Type=0x04|Event|Parameters Length|Parameters...|
         * |1Byte|1Byte|1Byte|<256Byte|
         */
        int p = 0;
        byte type = buf[p++];
        byte eventCode = buf[p++];
        // Masked so that lengths 128 to 255 are not read as negative.
        int dataLength = buf[p++] & 0xFF;
        if (Event.onDebugHead) {
            Event.println2x("-Type\t:", type);
            Event.println2x("-EventCode\t:", eventCode);
            Event.println2x("-Data Length\t:", dataLength);
        }
        // Used only by the GAP link cases; the ATT cases get their status from nowStatus(boolean).
        int nowStatus = -1;
        // The two bytes after the header name the event. p ends at 5, the offset each handler
        // receives.
        int event = Event.name(buf[p++], buf[p++]);
        switch (event) {
            case Event.GAP_EstablishLink:// 连断当前指向的蓝牙
                boolean result = Event.GAP_EstablishLink_handle(buf, p, dataLength, tmpConnResult);
                nowStatus = result ? STATE_CONNECTED : STATE_DISCONNECTED;
                slaveManager.on_GAP_EstablishLink(nowStatus, tmpConnResult);
                break;
            case Event.GAP_TerminateLink:// 断开当前指向的蓝牙
                result = Event.GAP_TerminateLink_handle(buf, p, dataLength, tmpConnResult);
                // For a terminate event a successful parse means the link is now down, the reverse
                // of the mapping for EstablishLink.
                nowStatus = result ? STATE_DISCONNECTED : STATE_CONNECTED;
                slaveManager.on_GAP_TerminateLink(nowStatus, tmpConnResult);
                break;
            case Event.GAP_HCI_ExtentionCommandStatus:// 底部返回，添加好蓝牙
                Event.GAP_HCI_ExtentionCommandStatus_handle(buf, p, dataLength);
                break;
            case Event.GAP_DeviceInformation:
                Event.GAP_DeviceInformation_handle(buf, p, dataLength);
                break;
            case Event.GAP_DeviceDiscoveryDone:// 创建蓝牙，并添加
                DiscoverResult[] slaveDevs = Event.GAP_DeviceDiscoveryDone_handle(buf, p, dataLength);
                result = slaveDevs != null ? true : false;
                // The discovered list is broadcast only when it is non-empty; a null or empty
                // result sends nothing.
                if (slaveDevs != null && slaveDevs.length > 0) {
                    Platform.getBle().broadcast.sendEnableLinkBroadcast(null, slaveDevs);
                }
                break;
            case Event.GAP_DeviceInitDone:
                result = Event.GAP_DeviceInitDone_handle(buf, p, dataLength);
                broadcast.sendBroadcast_DeviceInitResult(null, result);
                break;
            case Event.ATT_HandleValueNotification:// 得通知，得进行特征标识匹配
                byte[] data = Event.ATT_HandleValueNotification_handle(buf, p, dataLength, tmpConnResult);
                result = data != null ? true : false;
                slaveManager.on_ATT_HandleValueNotification(tmpConnResult,
                        nowStatus(result), data);
                break;
            case Event.ATT_WriteRsp:
            case Event.ATT_ExecuteWriteRsp:// 回复写状态
                // Both write replies share one handler, which receives the event code in place of
                // the data length.
                result = Event.ATT_ExecuteWriteRsp_handle(buf, p, event, tmpConnResult);
                slaveManager.on_ATT_ExecuteWriteRsp(nowStatus(result), tmpConnResult);
                break;
            case Event.ATT_ReadByTypeRsp:// 回复读类型
                byte[] readByTypeArr = Event.ATT_ReadByTypeRsp(buf, p, dataLength, tmpConnResult);
                result = readByTypeArr != null ? true : false;
                slaveManager.on_ATT_ReadByTypeRsp(nowStatus(result), readByTypeArr, tmpConnResult);
                break;
            case Event.ATT_ReadRsp:
                byte[] readArr = Event.ATT_ReadRsp_handle(buf, p, dataLength, tmpConnResult);
                result = readArr != null ? true : false;
                slaveManager.on_ATT_ReadRsp(nowStatus(result), readArr, tmpConnResult);
                break;
        }
        // 还剩余数据，再反馈分解出来
        int exhaustLen = 3 + dataLength;
        // A frame covers 3 + dataLength bytes, and anything after it is parsed as a new frame. For
        // example, a 12-byte buffer with length 6 leaves a 3-byte tail; that tail is under 5 bytes
        // and so becomes pendingBuf. Events not listed in the switch are still logged and skipped
        // this way.
        if (buf.length > exhaustLen) {
            int remainingLen = buf.length - exhaustLen;
            byte[] tailArr = new byte[remainingLen];
            System.arraycopy(buf, exhaustLen, tailArr, 0, remainingLen);
            distinguishRespondType(tailArr);
        }
    }

    private int nowStatus(boolean result) {
        return result ? STATE__SUCESS : STATE__ERROR;
    };

    public BleClient getClient() {
        return BleSlaveManager.getSelectedClient();
    }

    public void release() {
        // Listeners and clients are dropped first, then the streams are closed. The port is closed
        // in finally, so a failing stream close still reaches it, but only while portId reports
        // the port as owned.
        broadcast.unRegisterListeners();
        BleSlaveManager.onPopupAll();
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (serialPort != null && portId != null && portId.isCurrentlyOwned()) {
                serialPort.close();
            }
        }
    }
}
