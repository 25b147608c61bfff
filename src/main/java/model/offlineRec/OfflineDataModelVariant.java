/*
 * Reassembles the byte stream from a multimeter's offline memory, extracts the readings framed by
 * FF FF marker pairs, decodes them and writes them to a text file. handleData is the entry point:
 * it carries an odd leftover byte between calls, counts markers to enter and leave the framed
 * region, and buffers the pairs inside through acceptValidFlashDatas. When the region closes it
 * calls doEndJob, which runs parseFlashDatas and then saveFlashDatasAfterParsed. parseFlashDatas
 * decodes a header and two-byte units into sFlashDataList through parseOneUnit. Gear, function and
 * unit fields persist between units, so each reading takes the settings of the last gear word
 * before it.
 */
package model.offlineRec;

import frame.i18n.R;
import frame.i18n.StringRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kernal.BleAgent;
import kernal.BleClient;

import main.Platform;

import model.MultimeterClient;
import model.MultimeterReceivedData;

import storeroom.util.ByteUtil;
import storeroom.util.DateUtil;
import storeroom.util.EndianUtil;
import storeroom.util.FuncUnit;
import storeroom.util.RateUnit;
import storeroom.util.SPool;

public class OfflineDataModelVariant {

    /**
     * Bytes per stored unit, and the amount reported as transfer progress for each accepted pair.
     */
    private static final int FLASH_ONE_DATA_LENGTH = 2;

    private static final int ERROR_NONE = 0;

    /**
     * Decoded readings waiting to be saved; cleared only after a successful write.
     */
    private List<MultimeterReceivedData> sFlashDataList;
    /**
     * Raw bytes of the framed region; emptied by parseFlashDatas once they are decoded.
     */
    private ArrayList<Byte> mValidDataBuf;
    private BleAgent ag;

    public OfflineDataModelVariant(  MultimeterClient mClient) {
	sFlashDataList = new ArrayList<MultimeterReceivedData>();
	mValidDataBuf = new ArrayList<Byte>();
	ag = Platform.getBle();
    }

    private String sSavedFileName = "";
    /**
     * Holds at most one byte, the odd trailing byte of the previous call, which is prepended to
     * the next call's data.
     */
    private byte[] mDataLeft_flash;
    private int mDataLeftLength_flash = 0;
    /**
     * Rises to 10 to open the framed region and falls back to 0 to close it.
     */
    private int mMarkCount = 0;
    private boolean lastGetting = false;
    private boolean onGetting = false;
    private boolean onMark = false;

    /**
     * Last gear word seen. The default decodes to no decimal scaling and a positive sign in is55
     * mode.
     */
    private short mGear = (short) 0xF000;
    /**
     * Copied into each reading's Mode field; nothing in this class reassigns it. The func and unit
     * placeholders remain until the first gear word arrives.
     */
    private String modeString = "FLM";
    private String funcString = "FLF";
    private String unitString = "FLU";
    /**
     * Filled from the header when the device supports offline dates; otherwise they keep the
     * values from an earlier transfer.
     */
    private Date mStartOfflineRecTime;
    private int mOfflineRecInterval = 0;

    public void handleData(MultimeterClient client,
	    byte[] data, int datalength, boolean is55) {
	// Parameter check
	if (client == null || data == null || datalength <= 0) {
	    MSG_ERROR("handleReceivedData, Invalid argument");
	    return;
	}

	// Check if the last received data left any data not handled
	int leftlength = datalength + mDataLeftLength_flash;
	ByteBuffer buffer = ByteBuffer.allocate(leftlength);

	if (mDataLeftLength_flash > 0 && mDataLeft_flash != null) {
	    buffer.put(mDataLeft_flash);
	}
	buffer.put(data, 0, datalength);
	byte[] tmp = buffer.array();

	int i = 0;
	int result = ERROR_NONE;

	// Handle the data
	while (leftlength >= 2) {
	    byte low = tmp[i++];
	    byte high = tmp[i++];
	    leftlength -= 2;
	    
	    lastGetting = onGetting;
	    // Any FF FF pair counts as a marker, even one that appears inside the data.
	    onMark = (low & 0xFF) == 0xFF && (high & 0xFF) == 0xFF;
	    // Non-marker pairs do not reset the count, so the ten opening markers need not be
	    // adjacent.
	    if (onMark && !onGetting) {
		mMarkCount++;
		onGetting = mMarkCount == 10;
		MSG_DEBUG("enter.nowMark:"+onMark+",c:"+mMarkCount);
	    } else if (onMark && onGetting) {
		// Once the region is open, each marker counts down, so ten more markers close it.
		mMarkCount--;
		onGetting = 0 < mMarkCount;
		MSG_DEBUG("leave.nowMark:"+onMark+",c:"+mMarkCount); 
	    }
	    
	    // Marker pairs are never buffered; only the pairs between them are.
	    if (onGetting && !onMark) {
		acceptValidFlashDatas(low,high);
	    }

	    // This fires on the pair that brings the count to 0. Later pairs in the same call are then
	    // scanned again from a count of 0.
	    if (lastGetting && !onGetting) {
		doEndJob(is55);
	    }
	}

	// Check if error occur
	if (result != ERROR_NONE) {
	    MSG_ERROR("handleReceivedData, Parse received data fail, result = "
		    + result);
	    return;
	}

	// Save the left data
	if (leftlength > 0) {
	    ByteBuffer temp = ByteBuffer.allocate(leftlength);
	    temp.put(tmp, i, leftlength);
	    mDataLeft_flash = temp.array();
	    mDataLeftLength_flash = leftlength;
	} else {
	    mDataLeft_flash = null;
	    mDataLeftLength_flash = 0;
	}
    }
    
    int readbytescount = 0;
    
    void acceptValidFlashDatas(byte low,byte high) {
	
	mValidDataBuf.add(Byte.valueOf(low));
	mValidDataBuf.add(Byte.valueOf(high));
	Platform.getBle().broadcast.sendBroadcast_OfflineTransmitProgress(null,
		FLASH_ONE_DATA_LENGTH);
    }
    
    /**
     * Parsing must fill sFlashDataList before the save reads it. The end broadcast carries the
     * file path, or null when nothing was written.
     */
    void doEndJob(boolean is55) {
	LenPt = 0;
	BleClient mClient = ag.getClient();
	mClient.setTransmitState(1);
	parseFlashDatas(is55);
	File f = saveFlashDatasAfterParsed(mClient);
	// 在儀表端數據傳輸完畢
	MSG_INFO("@Flash data transmit over ,send broadcast to saveData");
	ag.broadcast.sendBroadcast_OfflineTransmitEnd(
		false,
		f == null ? null : f.getAbsolutePath());
	readbytescount = 0;
	mMarkCount = 0;
    }
    
    /**
     * Parse the buffered flash datas: an optional start date and interval
     * header, the data length, then two-byte units.
     * */
    void parseFlashDatas(boolean is55) {
	// With nothing buffered, it returns before touching the date and interval fields.
	if(null==mValidDataBuf||mValidDataBuf.size()==0){
	    return;
	}
	MSG_INFO("@ParseFlashDatas");
	int p = 0;
	int size = mValidDataBuf.size();
	byte[] arr = new byte[size];
	for(; p < size;p ++){
	    arr[p] = mValidDataBuf.get(p);
	}
	p = 0;
	BleClient mClient = ag.getClient();
	boolean onDate = mClient.getBleSeries().isSurportOfflineDate();
	if(onDate){ 
	    // The header takes 8 bytes even though parseDate reads only 7 of them. A 4-byte interval
	    // follows.
	    mStartOfflineRecTime = parseDate(arr, p);p += 8;
	    mOfflineRecInterval = parseInterval(arr, p);p += 4;
	}
	// The length is only logged; the loop below is bounded by the buffer size.
	int len = EndianUtil.nextIntL(arr, p);p += 4;
	
	MSG_DEBUG("###OfflineReceivedDataLen:"+len);
	
	int idx_Date = 0;	    
	// Reads whole pairs until fewer than 2 bytes remain; a trailing odd byte is dropped.
	while(p + 1 < size){
	    byte low = arr[p++];
	    byte high = arr[p++];
	    // The index counts every pair, gear words included, so a gear word also advances the
	    // timestamp offset.
	    parseOneUnit(low, high,idx_Date++,is55);
	}
	
	mValidDataBuf.clear();
	MSG_DEBUG("###After parse mValidDataBuf size is:"+mValidDataBuf.size());
	return;
    }
    
    private void parseOneUnit(byte low,byte high,int idx,boolean is55){
	double DATA = 0.0;
	 // A gear word has a high byte of 0xF0–0xF3, or 0xF0–0xF7 when is55 is set. Any pair that
	 // matches is taken as a gear word, not as a value.
	 boolean isGears = !is55 && (high & 0xFC) == 0xF0 || is55 && (high & 0xF8) == 0xF0;
	 if(isGears){
	 	mGear = ByteUtil.twoBytesToShort(high,low);
		String rate = "?";
		// Bits 3–5 select the prefix. Example: for gear 0xF122, (0x122 & 0x38) >> 3 = 4, which
		// gives no prefix.
		switch ((mGear & 0x0038) >> 3) {
		case 0:
		    rate = RateUnit.p.toString();
		    break;
		case 1:
		    rate = RateUnit.n.toString();
		    break;
		case 2:
		    rate = RateUnit.u.toString();
		    break;
		case 3:
		    rate = RateUnit.m.toString();
		    break;
		case 4:
		    rate = RateUnit.None.toString();
		    break;
		case 5:
		    rate = RateUnit.K.toString();
		    break;
		case 6:
		    rate = RateUnit.M.toString();
		    break;
		case 7:
		    rate = RateUnit.G.toString();
		    break;
		    
		}
		// Bits 6–9 select the function. For 0xF122, (0x122 & 0x3C0) >> 6 = 4, which selects OHM.
		switch ((mGear & 0x03C0) >> 6) {
		case 0:
		    funcString = FuncUnit.DC.toString();
		    unitString = rate + StringRes.getString(R.unit_volt);
		    break;
		case 1:
		    funcString = FuncUnit.AC.toString();
		    unitString = rate + StringRes.getString(R.unit_volt);
		    
		    break;
		case 2:
		    funcString = FuncUnit.DC.toString();
		    unitString = rate + StringRes.getString(R.unit_ampere);
		    
		    break;
		case 3:
		    funcString = FuncUnit.AC.toString();
		    unitString = rate +StringRes.getString(R.unit_ampere);
		    break;
		case 4:
		    funcString = FuncUnit.OHM.toString();
		    unitString = rate +StringRes.getString(R.unit_ohm);
		    
		    break;
		case 5:
		    funcString = FuncUnit.F.toString();
		    unitString = rate +StringRes.getString(R.unit_farad);
		    break;
		case 6:
		    funcString = FuncUnit.Hz.toString();
		    unitString = rate +StringRes.getString(R.unit_Hz);
		    break;
		case  7:
		    // Percent ignores the prefix.
		    funcString = FuncUnit.Percent.toString();
		    unitString = StringRes.getString(R.unit_percent);
		    break;
		case 8:
		    funcString = FuncUnit.Centigrade.toString();
		    unitString = rate +StringRes.getString(R.unit_centigrade);
		    break;
		case 9:
		    funcString = FuncUnit.Fahrenheit.toString();
		    unitString = rate +StringRes.getString(R.unit_fahrenheit);
		    break;
		case 10:
		    funcString = FuncUnit.Diode.toString();
		    unitString = rate +StringRes.getString(R.unit_volt);
		    break;
		case 11:
		    funcString = FuncUnit.Continuity.toString();
		    unitString = rate +StringRes.getString(R.unit_ohm);
		    break;
		case 12:
		    // These two functions use the function name as the unit.
		    funcString = unitString = FuncUnit.HFEC.toString();
		    break;
		case 13:
		    funcString = unitString = FuncUnit.ADP.toString();
		    break;
		default:
		     unitString = funcString = "?";
		}
		
	    } else {
		String point = "?";
		// When is55 is not set, bit 7 of the high byte is the sign and the low 15 bits are the
		// magnitude. When is55 is set, the sign is bit 10 of the gear word and the word is used as
		// a signed short.
		short oneData = ByteUtil.twoBytesToShort(high,low);
		boolean negative; 
		if(!is55){
		    negative = (high >> 7) != 0;
		    DATA = oneData & (0x7FFF);
		}else{
		    negative = ((mGear >> 10) & 0x01) != 0;
		    DATA = oneData;
		}
		// Bits 0–2 of the gear word place the decimal point. Example: gear 0xF122 has bits 0–2
		// equal to 2, so data 0x3039 (12345) becomes 123.45.
		switch((mGear & 7)){
		case 0://00000
		    point = "00000";
		    break;
		case 1://0000.0
		    DATA /= 10d;
		    point = "0000.0";
		    break;
		case 2://000.00
		    DATA /= 100d;
		    point = "000.00";
		    break;
		case 3://00.000
		    DATA /= 1000d;
		    point = "00.000";
		    break;
		case 4://0.0000
		    DATA /= 10000d;
		    point = "0.0000";
		    break;
		// For UL and OL the value string is the flag, while Value keeps the unscaled number. Code
		// 5 falls to the default case with no scaling.
		case 6://UL
		    point = "UL";
		    break;
		case 7://OL
		    point = "OL";
		    break;
		default:
		    point = "?";
	    	}
		boolean isU_O = point.equals("UL") || point.equals("OL");
		if(negative){
		    DATA = -DATA;
		}
		String DataString = isU_O ? point : String.valueOf(DATA);
		
		MultimeterReceivedData receivedData = new MultimeterReceivedData();
		//Init some data
		receivedData.SourceDataLength = 2;
		// Index is zero-based among the readings; gear words are not counted.
		receivedData.Index = sFlashDataList.size();

		receivedData.Mode = modeString;
		receivedData.Func = funcString;
		receivedData.Unit = unitString;
		receivedData.ValueString = DataString;
		receivedData.Value = DATA;
		// The time is the start time plus interval × idx, where idx is this pair's position after
		// the header.
		Date nextdate = DateUtil.nextDate(mStartOfflineRecTime, mOfflineRecInterval * idx);
		receivedData.initTime_Date(nextdate);

		// Add Data to List
		sFlashDataList.add(receivedData);
	    }
    }

    public File saveFlashDatasAfterParsed(MultimeterClient client) {
	if(sFlashDataList == null || sFlashDataList.size()<=0){
	    return null;
	}
	MSG_INFO("@SaveFlashDatasAfterParsed");
	 
	String clientString = sSavedFileName;
	// A null prefix is treated as empty.
	if (sSavedFileName == null||sSavedFileName.equals("")) {
	    clientString = "";
	}
	
	clientString = clientString + "_" + DateUtil.sf2.format(Calendar.getInstance().getTime());
	File file = null;
	try {
	    File dir = new File(System.getProperty("user.dir"), SPool.DirPath);

	    if (!dir.exists()) {
		dir.mkdirs();
	    }

	    // For example, prefix "meter1" gives "[Offline]_meter1_<timestamp>.xls"; with no prefix
	    // the name has two underscores in a row.
	    String str = "[Offline]_" + clientString + ".xls";
	    file = new File(dir, str);
	    MSG_DEBUG("file.isExists?:" + file.exists() + ",can write?"
		    + file.canWrite() + "\n" + file.getAbsolutePath());
	    FileOutputStream output = new FileOutputStream(file);
	    // Writes UTF-16 text with one line per reading: index, function, value string and unit,
	    // separated by comma-tab and ended by CRLF.
	    OutputStreamWriter doutput = new OutputStreamWriter(output, "UTF-16");
	    for (int i = 0; i < sFlashDataList.size(); i++) {
		MultimeterReceivedData data = sFlashDataList.get(i);
		String dataString = new String(i 
				+ ",\t"
			+ data.Func 
			+ ",\t" + data.ValueString
			+ ",\t" + data.Unit
			+ "\r\n");
		doutput.write(dataString);
	    }
	    doutput.close();
	    output.close();
	} catch (FileNotFoundException e) {
	    MSG_ERROR("Create [Offline] file fail: " + clientString + ".xls ");
	    return null;
	} catch (IOException e) {
	    MSG_ERROR("Write [Offline] file fail: " + clientString + ".xls ");
	    return null;
	}

	// Clear the data list buffer
	clearDataList();

	sSavedFile = file;

	return file;
    }
    
    private File sSavedFile;

    public void clearDataList() {
	sFlashDataList.clear();
    }

    /**
     * Returns the live list, which is empty after a successful save.
     */
    public List<MultimeterReceivedData> getFlashDataList() {
	return sFlashDataList;
    }

    public void preSetFileName(String filename) {
	sSavedFileName = filename;
    }

    /**
     * Returns the last file written successfully, or null if none has been.
     */
    public File getFlashDataFile() {
	return sSavedFile;
    }
    
    /**
     * Turns 7 bytes into a digit string, writing each byte in decimal and padding values below 10
     * with a zero (7 becomes "07"). Returns null if DateUtil cannot parse the result.
     */
    private Date parseDate(byte[] arr,int p){
	String y1,y2,MM,dd,kk,mm,ss;
	y1 = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	y2 = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	MM = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	dd = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	kk = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	mm = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	ss = arr[p] < 10 ? "0" + arr[p]:String.valueOf(arr[p]);p++;
	String dateStr = y1+y2+MM+dd+kk+mm+ss;
	try {
	    return DateUtil.StrToDate(dateStr);
	} catch (ParseException e) {
	    return null;
	}
    }
    private int parseInterval(byte[] arr,int p){
	return EndianUtil.nextIntL(arr, p);
    }

    @Deprecated
    private byte[]	LenArr = new byte[4];
    @Deprecated
    private int LenPt = 0;
    
    @Deprecated
    private void acceptNParseFlashDatas(byte low,byte high,boolean is55){
	if(LenPt < LenArr.length){
	    LenArr[LenPt++] = low;
	    LenArr[LenPt++] = high;
	}else{
	    if(LenPt == LenArr.length){
		// The length is assembled with byte 0 as the lowest byte.
		int len = LenArr[3] << 24 | LenArr[2] << 16 | LenArr[1] << 8 | LenArr[0];
		// Moving LenPt past 4 makes the length log only once per transfer; doEndJob sets it back
		// to 0.
		LenPt ++;
		MSG_DEBUG("$$$$$$$$$$$$$$##### LenPt:" + len);
	    }
	    parseOneUnit(low, high,0, is55);
	}
    }

    private String TAG = "OfflineDataModelVariant";
    private static final boolean DEBUG = true;
    private static final boolean INFO = true;

    private void MSG_DEBUG(String msg) {
	if (DEBUG)
	    System.out.println("dbg:" + msg);
    }

    /**
     * Error output is also controlled by the DEBUG switch and goes to stderr.
     */
    private void MSG_ERROR(String msg) {
	if (DEBUG)
	    System.err.println(msg);
    }

    private void MSG_INFO(String msg) {
	if (INFO) {
	    System.out.println("info:" + msg);
	}
    }
}
