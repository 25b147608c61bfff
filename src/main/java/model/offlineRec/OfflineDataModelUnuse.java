/*
 * Decodes a multimeter's offline flash dump, which arrives as two-byte words over repeated
 * handleData calls, into MultimeterReceivedData records, and writes them to a UTF-16 CSV file.
 * Runs of 0xFFFF words open and close a frame. handleData keeps any odd trailing byte for the next
 * call and passes each non-marker word inside a frame to parseStruct. parseStruct first reads a
 * four-byte length, then treats words with high byte 0xF0–0xF3 as range settings and all other
 * words as readings. When a frame closes, the list is saved and cleared.
 */
package model.offlineRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import model.MultimeterClient;
import model.MultimeterReceivedData;

import storeroom.util.ByteUtil;
import storeroom.util.FuncUnit;
import storeroom.util.RateUnit;
import storeroom.util.SPool;

public class OfflineDataModelUnuse {

	public List<MultimeterReceivedData> getFlashDataList() {
		return mFlashDataList;
	}

	public OfflineDataModelUnuse() {
		mFlashDataList = new ArrayList<MultimeterReceivedData>();
	}

	private List<MultimeterReceivedData> mFlashDataList;

	private File savedFile;
 
	private String savedFileName = "";
	/**
	 * Holds the odd byte from a chunk so that words stay aligned across calls.
	 */
	private byte[] mDataLeft_flash;
	private int mDataLeftLength_flash = 0;
	private static final int FLASH_ONE_DATA_LENGTH = 2;
	private static final int ERROR_NONE = 0; 
	/**
	 * The first two words of a frame fill these four bytes; LenPt then moves to 5 so that the
	 * length is read only once.
	 */
	private byte[] LenArr = new byte[]{0,0,0,0};
	private int LenPt = 0;
	private int markCount = 0;
	private boolean status = false;
	private boolean onGetting = false;
	private boolean onMark = false;
	/**
	 * The cast keeps the low 16 bits, 0xF000, so readings that come before any gear word use scale
	 * case 0 and stay whole numbers.
	 */
	private short gear = (short)0xFFFff000;
	private String ModeString ="FLM";
	private String FuncString= "FLF";
	private String unitString="FLU";
	private int readbytescount = 0;
	public void handleData(MultimeterClient client , byte[] data, int dataLength) {
		if (client == null || data == null || dataLength <= 0) {
			MSG_ERROR("handleReceivedData, Invalid argument");
			return; 
		}

		// 新的数据缓存＝ 接收数据长度＋剩余数据
		ByteBuffer newRawDataBuffer = ByteBuffer
				.allocate(mDataLeftLength_flash + dataLength);
		if (mDataLeftLength_flash > 0 && mDataLeft_flash != null) {
			newRawDataBuffer.put(mDataLeft_flash);
		}
		// The new chunk goes after the leftover byte, so a byte split across two chunks rejoins
		// its word.
		newRawDataBuffer.put(data, 0, dataLength);

		// 缓存区数组
		byte[] tmp = newRawDataBuffer.array();
		// 缓存区长度
		int leftLength = mDataLeftLength_flash + dataLength;

		int result = ERROR_NONE; 

		int i = 0;
		// data comes in two-byte words
		while (leftLength >= 2 ) {
			byte data1 = tmp[i++];
			byte data2 = tmp[i++];
			leftLength -= 2;

			// Holds the frame state from before this word so that the closing transition can be
			// detected.
			status = onGetting;
			onMark =  ((data1 &0xFF) == 0xFF) && ((data2 &0xFF) == 0xFF);
			// 如果onMark true ， 计数==1 ， 为连续FFFF字串。if onMark , count + 1	
			if( onMark &&  onGetting == false){
				MSG_INFO("nowMark:"+onMark +"\u951b\u5b91:"+markCount);
				markCount++;	
				readbytescount = 0;
			}else if (onMark && onGetting ){
				// closing marks count back down
				MSG_INFO("nowMark:"+onMark +"\u951b\u5b91:"+markCount);
				markCount--;	
			}

			// Between 1 and 9 the flag keeps its last value: 10 opening marks start a frame, and
			// the frame stays open until closing marks bring the count back to zero.
			if (markCount >= 10 ){
				onGetting = true  ;
			}else if (markCount <= 0 ){
				onGetting = false  ;
			}

			// The closing 0xFFFF word ends the frame and triggers the save; LenPt is reset so that
			// the next frame reads its length again.
			if (status && onGetting == false) {

				client.setTransmitState(1);
				LenPt = 0;
				MSG_INFO("Flash data transmit over ,send broadcast to saveData");
				saveFlashDatasAfterParsed(client);
			} 
			// Marker words are never parsed, including the 10th opening mark that turned capture
			// on.
			if (onGetting && (!onMark )) {
				// i already points past this word, which parseStruct uses to copy the raw bytes.
				parseStruct(client,tmp,data1,data2, i );
			} 
		}

		if (result != ERROR_NONE) {
			MSG_ERROR("handleReceivedData, Parse received data fail, result = "
					+ result);
		} else if (leftLength > 0) {
			MSG_DEBUG("handleReceivedData, " + leftLength + " bytes left");

			// leftLength can only be 0 or 1 here, because the loop consumes whole words.
			ByteBuffer leftBuffer = ByteBuffer.allocate(leftLength);
			leftBuffer.put(tmp, i, leftLength);
			mDataLeft_flash = leftBuffer.array();
			mDataLeftLength_flash = leftLength;
		} else {
			mDataLeft_flash = null;
			mDataLeftLength_flash = 0;
		} 
	}

	/** Saves the parsed flash data list to a CSV file named after the preset file name, then clears the list.
	 * @param client 
	 * @return the saved file, or null when nothing was saved
	 */

	public File  saveFlashDatasAfterParsed(MultimeterClient client)   {
		// An empty list writes no file and leaves savedFile unchanged.
		if ( mFlashDataList == null || mFlashDataList.size() <= 0) {
			return null;
		}
		

		String fName = savedFileName;
		String nowTime = "";
		if (fName != null && fName.equals("")) {
			nowTime = "";
		}
		
		MSG_DEBUG("saveOfflineData, DataSize: " + mFlashDataList.size());
		
		File logfile = null;
		FileOutputStream outputStream = null;
		OutputStreamWriter dos = null;
		try {
			// The output directory is resolved against the process working directory and created
			// when it is missing.
			File dir = new File(System.getProperty("user.dir"), SPool.DirPath);

			MSG_ERROR("sdCard.isExists?:"+dir.exists()+",canWrite:"+dir.canWrite());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			// An empty preset name yields "[Offline]_.csv", and a file of the same name is
			// overwritten.
			logfile = new File(dir, "[Offline]"+ "_"  + fName   + ".csv" );
			MSG_INFO("file.isExists?:"+logfile.exists()+",can write?"+logfile.canWrite());
			// Create
			outputStream = new FileOutputStream(logfile);
			dos = new OutputStreamWriter(outputStream, "utf-16");
			String dataStr ;
			for (int i = 0; i < mFlashDataList.size(); i++)
			{
				MultimeterReceivedData currentData = mFlashDataList.get(i);
 
					// Each line holds the list position, function, value text and unit, separated
					// by comma and tab and ended with CRLF.
					dataStr = new String(i  +",\t"+
						 currentData.Func +",\t"+
						 currentData.ValueString +",\t"+
						 currentData.Unit+"\r\n");
				 
				dos.write(dataStr);  
			} 

			dos.close();
			outputStream.close();
		}  catch (FileNotFoundException e)
		{
			MSG_ERROR("Create [Offline] file fail: " + fName + ".csv ");
			// On a failure the list is kept, so a later save can write the same records again.
			return null;
		} catch (IOException e)
		{
			MSG_ERROR("Write [Offline] file fail: " + fName + ".csv ");
			return null;
		}  
		// The list is cleared and the file recorded only after both streams have closed without
		// error.
		clearDataList() ;
		savedFile = logfile;
		return logfile;
	} 
	
	/**
	 * Clear offline data list flash, the list when getting log data from multimeter 
	 */
	@Deprecated
	public void clearDataList() {
		mFlashDataList.clear();
	}
	 
	/**	 Set FileName for Offline data flash when no specific file name*/
	public void preSetFileName(String filename) {
		savedFileName = filename;
	}

	public File getFlashDataFile() {
		return savedFile;
	}

	protected String TAG = "OfflineDataModel";
	protected static final boolean Debug = false;
	protected static final boolean Info = true;

	protected void MSG_DEBUG(String msg) {
	}


	protected void MSG_ERROR(String msg) {
		System.err.println(msg);
	}

	protected void MSG_INFO(String msg) {
	}

	
	/**
	 * Reads one non-marker word within a frame; data1 is the low byte and data2 the high byte, and
	 * i is the index just past them in tmp.
	 */
	void parseStruct(MultimeterClient client,byte[] tmp,byte data1 ,byte data2 ,int i){

		// the first four bytes hold the data length
		if (LenPt < LenArr.length) {
			LenArr[LenPt++] = data1;
			LenArr[LenPt++] = data2;
		}else {  

			if (LenPt == LenArr.length) {
				// The bytes combine low byte first, so LenArr {0x10,0,0,0} gives 16.
				int  len  = ((LenArr[3] <<24)   | (LenArr[2] <<16) | (LenArr[1] <<8)  | (LenArr[0]));
				LenPt ++;
				MSG_INFO("$$$$$$$$$$$$$$#####"+" LenPt:"+ len );
			}
			// a high byte of 0xF0-0xF3 marks a gear word
			if ((data2 & 0xFC) == 0xF0 ) {
				MSG_INFO("$$$$$$$$$$$$$$#####"+" In Gear:"  );
				// For example, data1=0x5A and data2=0xF1 give gear 0xF15A: bits 3–5 equal 3 (m),
				// bits 6–9 equal 5 (F), so the unit becomes "mF", and bits 0–2 equal 2, which sets
				// two decimals.
				gear = ByteUtil.twoBytesToShort(data2, data1);
 
 				String rateUnit;
				// Bits 3–5 of the gear select the metric prefix for the unit.
				switch ((gear & 0x038)>>3){
				case 0:rateUnit = RateUnit.p.toString();break;
				case 1:rateUnit = RateUnit.n.toString();break;
				case 2:rateUnit = RateUnit.u.toString();break;
				case 3:rateUnit = RateUnit.m.toString();break;
				case 4:rateUnit = RateUnit.None.toString();break;
				case 5:rateUnit = RateUnit.K.toString();break;
				case 6:rateUnit = RateUnit.M.toString();break;
				case 7:rateUnit = RateUnit.G.toString();break;
				default:rateUnit = "?";
				}
								
				// Bits 6–9 select the function; cases 0–3 change only FuncString and keep the
				// previous unit, case 4 rebuilds the unit with the previous function, and cases
				// 7–9 change neither.
				switch ((gear & 0x3c0)>>6){
				case 0:FuncString = FuncUnit.DC.toString();break;
				case 1:FuncString = FuncUnit.AC.toString();break;
				case 2:FuncString = FuncUnit.DC.toString();break;
				case 3:FuncString = FuncUnit.AC.toString();break;
				case 4:unitString =rateUnit +  FuncString;break;
				case 5:FuncString = FuncUnit.F.toString();unitString =rateUnit +  FuncString;break;
				case 6:FuncString = FuncUnit.Hz.toString();unitString =rateUnit +  FuncString;break;
				case 7:break;
				case 8:break;
				case 9:break;
				case 10:FuncString = FuncUnit.Diode.toString();unitString =rateUnit +  FuncString;break;
				case 11:FuncString = FuncUnit.Continuity.toString();unitString = FuncString;break;
				case 12:FuncString = FuncUnit.HFEC.toString();unitString = FuncString;break;
				case 13:FuncString = FuncUnit.ADP.toString();unitString = FuncString;break;
				default:unitString = "?";FuncString = "?";

				}// switch

			}else {
				String strchrFlag="?";
				short oneData = ByteUtil.twoBytesToShort(data2, data1); 
				// A set top bit in the high byte marks a negative value, and the low 15 bits hold
				// the magnitude.
				boolean bNegative = data2 >>7 != 0;// sign bit
				double DATA = oneData & 0x7FFF;

				// With data1=0x39 and data2=0x30, the raw value 0x3039 (12345) becomes 123.45
				// under gear case 2; with data2=0xB0 it becomes -123.45.
				switch (gear & 7) {
				case 0: strchrFlag = "00000";
				break;
				case 1: strchrFlag = "0000.0"; 
				DATA = DATA / 10.0;
				break;
				case 2: strchrFlag = "000.00";
				DATA = DATA / 100.0;
				break;
				case 3: strchrFlag = "00.000";
				DATA = DATA / 1000.0;
				break;
				case 4: strchrFlag = "0.0000";
				DATA = DATA / 10000.0;
				break;
				case 6:strchrFlag = "UL"; 
				break;
				case 7: strchrFlag = "OL"; 
				break;
				// Case 5 and other unlisted codes leave the value unscaled and show it as a
				// number.
				default: strchrFlag = "?";
				}

				boolean bOverLoadOrUnderLoad = strchrFlag
						.equals("UL")
						|| strchrFlag.equals("OL");

				boolean isUnderLoad = strchrFlag.equals("UL");

				if (bNegative)
				{
					DATA = -DATA;
				}

				String DataString = "";
				// For UL and OL the text shows the flag, while Value still holds the raw signed
				// magnitude.
				DataString = bOverLoadOrUnderLoad ?
						(isUnderLoad ? "UL" : "OL")
						: String.valueOf(DATA);
				
				MultimeterReceivedData receivedData_flash =
						new MultimeterReceivedData();
						 
				ByteBuffer calBuf = ByteBuffer.allocate(2);
				// Copies the two bytes of this word, which are the two just before i.
				calBuf.put(tmp, i-2,2 );
				 
				receivedData_flash.SourceData = calBuf.array() ;				
				receivedData_flash.SourceDataLength = 2  ; 
				// The index equals the record's position in the list before it is added, counting
				// from zero within each saved batch.
				receivedData_flash.Index = mFlashDataList.size();
				receivedData_flash.Mode =ModeString; 
				receivedData_flash.Func =FuncString ;
				receivedData_flash.Unit = unitString ;				
				receivedData_flash.ValueString = DataString ;
				receivedData_flash.Value = DATA;

				MSG_INFO("In number,id:"+receivedData_flash.Index
						+",Mode:"+ModeString+
						",Func:"+FuncString+
						",Unit:"+unitString+
						",Vs:"+DataString+",v:"+DATA );

				mFlashDataList.add(receivedData_flash );
			}
		}
	}


}
