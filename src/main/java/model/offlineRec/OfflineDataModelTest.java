/*
 * Scans incoming bytes for a run of 0xFF marker bytes, buffers the bytes between an opening and a
 * closing run, and dumps them as hex to standard error when the closing run ends. The counters and
 * flags are fields, so a frame can span several calls. Each 0xFF byte counts up until capture
 * starts, then counts down during capture. When capture goes from on to off, the transmit state is
 * set, the buffer is printed and dropped, and the rest of that call's data is skipped.
 */
package model.offlineRec;

import java.io.File;
import java.nio.ByteBuffer;

import model.MultimeterClient;

public class OfflineDataModelTest {

	String TAG = "OfflineDataModel";
	byte[] offlineBuffer ;
	private String savedFileName = "";

	private File savedFile;
	/**
	 * 0xFF bytes need not be adjacent to count: non-0xFF bytes outside capture are ignored, not
	 * reset.
	 */
	int markCount = 0;

	public void collectFlashData(MultimeterClient client,byte[] data, int datalength) {

		if (client == null || data == null || datalength <= 0) {
			return;
		}

		for (int i = 0; i< data.length; i++) {

			// Keeps the capture flag from before this byte so that the on-to-off transition can be
			// seen below.
			status = onGetting;

			// 0xFF bytes mark the start and the end of the flash data
			onMark = (data[i]&0xFF) == 0xFF ;
			// 如果onMark true ， 计数==1 ， 为连续FFFF字串。if onMark , count + 1	
			if( onMark &&  onGetting == false){
				markCount++;	
				// The 20th 0xFF byte turns capture on and is buffered itself; after that, each
				// 0xFF byte, including any inside the payload, moves one step back toward zero.
				onGetting = ( markCount >= 20 );				
			}else if (onGetting && onMark ){
				markCount--;	
				// The byte that brings the count to zero ends capture and is not buffered, so with
				// 20 closing 0xFF bytes only 19 of them are kept.
				onGetting = ( markCount > 0 );	
			}

			if (onGetting ) {

				String receivedBytes = String.format("%02X", 
						data[i]);
				readbytescount++;

				System.err.print("," +"("+readbytescount+")"+ receivedBytes);
				if((readbytescount%2) == 0){
					System.err.println(  );
				}

				// The buffer grows by one byte per captured byte: the old contents are copied into
				// a new array that is one byte longer.
				ByteBuffer newRawDataBuffer;
				int validlength = 1;

				if (offlineBuffer == null) {
					newRawDataBuffer = ByteBuffer.allocate(validlength);
				} else {
					newRawDataBuffer = ByteBuffer.allocate(offlineBuffer.length + validlength);
					newRawDataBuffer.put(offlineBuffer);
				}
				newRawDataBuffer.put(data, i, validlength );

				offlineBuffer = newRawDataBuffer.array();
			}

			if (status && onGetting == false) {
				System.err.println("111.Flash data transmit over ,send broadcast to saveData");
				// saveFlashReceivedData returns null, so savedFile ends up null after every frame.
				client.setTransmitState(1);
				savedFile = saveFlashReceivedData(savedFileName);

				handleFlashData(offlineBuffer );

				offlineBuffer = null;
				return ;
			}

		} 

	}
	
	void handleFlashData(byte[] data ){
		System.err.println("*************handleFlashData.size:"+data.length);
		for (int i = 0 ; i < data.length;i++) {
			String receivedBytes = String.format("%02X", 
					data[i]);
			System.err.print("," +"("+i+")"+ receivedBytes);
			// The break comes after even indexes, so the first line holds only byte 0 and each
			// later line holds two bytes.
			if((i%2) == 0){
				System.err.println(  );
			}
			
		}
	}

	int readbytescount = 0;
	boolean status = false;
	boolean onMark = false;
	boolean onGetting = false;
	public File saveFlashReceivedData(String fileName) {
		return null;
	}

	void MSG_INFO(String msg) {
		System.out.println("info:" + msg);
	}
}
