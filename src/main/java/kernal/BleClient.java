/*
 * Tracks one meter reached through the dongle: its link handle, connection state, series and
 * received readings. Once connected, readDeviceInfo reads the series handle. The read result
 * builds the series, turns on readings and reports the series id. Incoming notifications are
 * parsed as live readings or passed to the offline model, depending on the transmit state, and
 * every event is also relayed to the callback. readHandle and writeHandle remember the last
 * request, because the result methods are given no handle.
 */
package kernal;

import frame.i18n.R;
import frame.i18n.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.Platform;

import model.BleClientGattCallback;
import model.BleSeries;
import model.ConnHandleResult;
import model.MultimeterClient;
import model.MultimeterReceivedData;
import model.offlineRec.OfflineDataModelVariant;

import storeroom.util.FuncUnit;
import storeroom.util.RateUnit;

// one meter behind the dongle
public class BleClient extends MultimeterClient {

    public static final byte SERIES_HANDLE = 0x28;
    public static final byte READING_CCCD_HANDLE = 0x2F;

    // the tables of OfflineDataModelVariant.parseOneUnit, by the gear's bits
    private static final RateUnit[] RATES = {RateUnit.p, RateUnit.n, RateUnit.u, RateUnit.m,
            RateUnit.None, RateUnit.K, RateUnit.M, RateUnit.G};
    private static final FuncUnit[] FUNCS = {FuncUnit.DC, FuncUnit.AC, FuncUnit.DC, FuncUnit.AC,
            FuncUnit.OHM, FuncUnit.F, FuncUnit.Hz, FuncUnit.Percent, FuncUnit.Centigrade,
            FuncUnit.Fahrenheit, FuncUnit.Diode, FuncUnit.Continuity, FuncUnit.HFEC, FuncUnit.ADP};
    private static final String[] UNITS = {R.unit_volt, R.unit_volt, R.unit_ampere, R.unit_ampere,
            R.unit_ohm, R.unit_farad, R.unit_Hz, R.unit_percent, R.unit_centigrade,
            R.unit_fahrenheit, R.unit_volt, R.unit_ohm, null, null};
    private static final String[] RANGES = {"00000", "0000.0", "000.00", "00.000", "0.0000", "?", "UL", "OL"};

    private String address;
    private BleClientGattCallback callback;
    private ConnHandleResult connHandle;
    /**
     * Changed only by onConnectionStateChange; the requests below are sent only while it equals
     * STATE_CONNECTED.
     */
    private int state = BleAgent.STATE_DISCONNECTED;
    private BleSeries bleSeries = new BleSeries();
    private byte readHandle;
    private byte writeHandle;
    /**
     * A synchronized list; code that iterates it still has to hold the list's lock.
     */
    private List<MultimeterReceivedData> receivedData = Collections.synchronizedList(new ArrayList<MultimeterReceivedData>());
    private OfflineDataModelVariant offlineModel = new OfflineDataModelVariant(this);

    public BleClient(String address, BleClientGattCallback callback) {
        this.address = address;
        this.callback = callback;
    }

    public String getAddress() {
        return address;
    }

    public ConnHandleResult getConnHandle() {
        return connHandle;
    }

    public void setConnHandle(ConnHandleResult connHandle) {
        this.connHandle = connHandle;
    }

    // -1 until the link is up, so that no event of another link matches
    public int getConnID() {
        return connHandle == null ? -1 : connHandle.ConnID;
    }

    public boolean isConnected() {
        return state == BleAgent.STATE_CONNECTED;
    }

    public BleSeries getBleSeries() {
        return bleSeries;
    }

    public List<MultimeterReceivedData> getReceivedData() {
        return receivedData;
    }

    public void onConnectionStateChange(int newState) {
        // The state is stored before the callback runs, so the callback sees isConnected up to
        // date.
        state = newState;
        callback.onConnectionStateChange(address, newState);
    }

    public void readDeviceInfo() {
        if (isConnected()) {
            readHandle = SERIES_HANDLE;
            Platform.getBle().readRequest(Command.readRequest(connHandle.getConnArr(), readHandle));
        }
    }

    public void writeCharacteristic(byte handle, byte[] value) {
        if (isConnected()) {
            writeHandle = handle;
            Platform.getBle().writeRequest(Command.writeRequest(connHandle.getConnArr(), handle, value));
        }
    }

    public void disconnect() {
        if (isConnected()) {
            Platform.getBle().terminateLinkRequest(connHandle.getConnArr());
        }
    }

    public void onCharacteristicRead(int status, byte[] value) {
        callback.onCharacteristicRead(status, readHandle, value);
        // The callback sees the read before the series is replaced. A successful series read of at
        // least 2 bytes then writes 01 00, the BLE value that turns on notifications, and reports
        // the new id.
        if (status == BleAgent.STATE__SUCESS && readHandle == SERIES_HANDLE && value.length >= 2) {
            bleSeries = new BleSeries(value);
            writeCharacteristic(READING_CCCD_HANDLE, new byte[]{1, 0});
            callback.onDeviceSeriesRead(bleSeries.getSeriesID());
        }
    }

    public void onCharacteristicWrite(int status) {
        callback.onCharacteristicWrite(status, writeHandle);
    }

    public void onCharacteristicChanged(ConnHandleResult tmpConnResult, int status, byte[] data) {
        // Two leading 0xFF bytes switch the client to offline mode, and it stays there until
        // setTransmitState is called again.
        if (data != null && data.length >= 2 && (data[0] & data[1]) == (byte) 0xFF) {
            setTransmitState(0);
        }
        if (transmitState == 0) {
            offlineModel.handleData(this, data, data == null ? 0 : data.length, bleSeries.getSeriesID() == 55);
        } else if (data != null && data.length >= 6) {
            // Live readings need at least 6 bytes; each gets the current list size as its index, 0
            // for the first.
            receivedData.add(parseReading(data, receivedData.size()));
            Platform.getBle().broadcast.sendRealDataBroadcast(null, this);
        }
        callback.onCharacteristicChanged(tmpConnResult, status, data);
    }

    // words: gear (decimal point, rate, function), flags, value (sign, magnitude)
    static MultimeterReceivedData parseReading(byte[] data, int index) {
        int gear = Event.toShort(data[0], data[1]);
        int value = Event.toShort(data[4], data[5]);
        int point = gear & 7;
        int func = (gear >> 6) & 0xF;
        MultimeterReceivedData rd = new MultimeterReceivedData();
        rd.SourceData = data;
        rd.SourceDataLength = data.length;
        rd.Index = index;
        rd.Range = RANGES[point];
        // Example: point 2 and value word 0x84D2 give magnitude 1234, divided by 100 to 12.34, and
        // the set top bit makes it -12.34; points 5 to 7 are not scaled.
        rd.Value = (value & 0x7FFF) / (point < 5 ? Math.pow(10, point) : 1);
        if ((value & 0x8000) != 0) {
            rd.Value = -rd.Value;
        }
        // Points 6 and 7 show UL or OL instead of a number.
        rd.ValueString = point >= 6 ? rd.Range : String.valueOf(rd.Value);
        if (func < FUNCS.length) {
            rd.Func = FUNCS[func].toString();
            // Function 7, Percent, gets no rate prefix; otherwise bits 3 to 5 of the gear index
            // RATES, so 5 picks K, giving K ohm for function 4.
            String rate = func == 7 ? "" : RATES[(gear >> 3) & 7].toString();
            // Functions 12 and 13 have no unit string, so they use the function text as the unit.
            rd.Unit = UNITS[func] == null ? rd.Func : rate + StringRes.getString(UNITS[func]);
        } else {
            // Function codes 14 and 15 fall outside the tables and read as ?.
            rd.Func = rd.Unit = "?";
        }
        return rd;
    }
}
