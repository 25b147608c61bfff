/*
 * Decodes received event packets from a byte buffer into Java values, using one static handler per
 * event kind. Each handler starts at offset p and reads the fields in a fixed order, advancing p
 * after each byte. Handlers that carry a connection handle pass its two bytes to the caller's
 * ConnHandleResult through setResult and then read ConnID back from it. Each handler prints a
 * field dump through the print helpers, which only print when the static debug flags are set. Each
 * handler returns either a success flag or a payload, and a few also send scan or status
 * broadcasts through Platform.getBle().broadcast.
 */
package kernal;

import main.Platform;

import model.ConnHandleResult;
import model.DiscoverResult;

public class Event {
	
	/**
	 * Event codes; handlers echo them in their dump labels, and ATT_ExecuteWriteRsp also picks the
	 * label in ATT_ExecuteWriteRsp_handle.
	 */
	public static final int GAP_EstablishLink = 0x0605;
	public static final int GAP_DeviceInitDone = 0x0600;
	public static final int GAP_DeviceInformation = 0x060D;
	public static final int ATT_ReadRsp = 0x050B;
	public static final int ATT_WriteRsp = 0x0513;
	public static final int GAP_TerminateLink = 0x0606;
	public static final int ATT_ExecuteWriteRsp = 0x0519;
	public static final int ATT_HandleValueNotification = 0x051B;
	public static final int ATT_ReadByTypeRsp = 0x0509;
	public static final int GAP_DeviceDiscoveryDone = 0x0601;
	public static final int GAP_HCI_ExtentionCommandStatus = 0x067F;
	
	public static final int EventType_Connectable_Undirect_Advertisement = 0x0;
	public static final int EventType_Scan_Response = 0x4;
	
	/**
	 * Status values compared against the first byte of each event body.
	 */
	public static final int Success = 0x0;
	public static final int Status_Already_Performing_That_Task = 0x11;
	
	/**
	 * Master switch: every print helper except printlnDump checks it, so it also silences the
	 * dumps enabled by onDebugNotification.
	 */
	public static boolean sDebug = false;
	public static boolean onDebugHead = false;
	public static boolean onDebugDump = false;
	public static boolean onDebugNotification = false;
	
	public static final int GAP_EstablishLinkRequest=0xFE09;
	/**
	 * Builds a 16-bit code from a low byte and a high byte through toShort.
	 */
	public static int name(byte l,byte h){
		return toShort(l,h);
	}
	
	// little-endian: first byte is the low byte
	public static int toShort(byte a,byte b){
		return a& 0xff | (b << 8) & 0xffff;
	}
	
	// number of bytes that can be taken from buf at p, at most len
	private static int available(byte[] buf,int p,int len){
		return Math.max(0, Math.min(len, buf.length-p));
	}
	
	/**
	 * The buffer is expected to be the struct plus 3 bytes; a mismatch is only logged and parsing
	 * goes on.
	 */
	public static boolean GAP_HCI_ExtentionCommandStatus_handle(byte buf[],int p,int structLen){
		int bufLen = buf.length;
		if(bufLen != structLen+3)
			System.err.println("Event.GAP_HCI_ExtentionCommandStatus_handle.bufLen Error"+"\nbufLen:"+bufLen+",structLen:"+structLen);
		
		int Status = buf[p++];
		int OpCode = toShort(buf[p++],buf[p++]);
		int DataLen = buf[p++];
		
		// A busy status is broadcast before the dump, whatever the rest of the packet holds.
		if(Status==Status_Already_Performing_That_Task){
			Platform.getBle().broadcast.sendBroadcast_AlreadyPerformingThatTask(null, Status);
		}
		
		Event.println(" Event\t\t: 0x067F (1663) (GAP_HCI_ExtentionCommandStatus)");
		Event.println2x(" Status\t\t: ",Status);
		Event.println4x(" OpCode\t\t: ",OpCode);
		Event.println2x(" DataLength\t: ",DataLen);
		
		// Any nonzero DataLength makes it read exactly two bytes as one 16-bit parameter.
		if(DataLen>0){
			int val = toShort(buf[p++],buf[p++]);
			Event.println4x(" ParamValue\t: ",val);
		}
		
		if(Status==Event.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the attribute value bytes on success, else null; ConnHandleResult receives the
	 * handle with no address.
	 */
	public static byte[] ATT_HandleValueNotification_handle(byte []buf,int p,int structLen,ConnHandleResult tmpResult){
		int Status = buf[p++];
		
		tmpResult.setResult(buf[p++], buf[p++], null);
		int ConnHandle = tmpResult.ConnID;
		
		// Masked so lengths above 127 stay positive.
		int PduLen = buf[p++] & 0xff;
		
		int Handle = toShort(buf[p++],buf[p++]);
		// PduLen includes the 2-byte handle
		int ValueLen = available(buf, p, PduLen-2);
		byte[] Value = new byte[ValueLen];
		System.arraycopy(buf, p, Value, 0, Value.length);
		
		// The dump needs both onDebugNotification and sDebug, since println checks sDebug again.
		if(onDebugNotification){
			Event.println(" Event\t: 0x051B (1307) (ATT_HandleValueNotification)");
			Event.println2x(" Status\t\t:",Status);
			Event.println4x(" ConnHandle\t:",ConnHandle);
			Event.println2x(" PduLen\t\t:",PduLen);
			Event.println4x(" Handle\t\t:",Handle);
			Event.println2xLink(" Value\t\t:  ",Value);
		}
		
		if(Status!=Success)
			return null;
		else
			return Value;
		
	}
	
	public static boolean GAP_DeviceInitDone_handle(byte[] buf, int p, int structLen){
		int Status = buf[p++];
		
		byte[] DevAddr = new byte[6];
		// Filled from the last index down, so the first received byte ends up in DevAddr[5].
		for (int i=DevAddr.length-1;i>=0;i--)
			DevAddr[i] = buf[p++];
		
		int DataPktLen = Event.toShort(buf[p++],buf[p++]);
		byte NumDataPkts = buf[p++];
		byte[] IRK = new byte[16];
		byte[] CSRK = new byte[16];
		System.arraycopy(buf, p, IRK, 0, IRK.length);
		p += IRK.length;
		// The CSRK copy is limited both by structLen-p-1 and by the buffer end; bytes that are not
		// copied stay zero.
		System.arraycopy(buf, p, CSRK, 0, available(buf, p, Math.min(CSRK.length, structLen-p-1)));
		
		Event.println(" Event\t\t:  0x0600 (1536) (GAP_DeviceInitDone)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println2xLink(" DevAddr\t:  ",DevAddr);
		
		Event.println4x(" DataPktLen\t:  ",DataPktLen);
		Event.println2x(" NumDataPkts\t:  ",NumDataPkts);
		Event.println2xLink(" IRK\t\t:  ",IRK);
		Event.println2xLink(" CSRK\t\t:  ",CSRK);
		
		if(Status==Event.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * Sends a scan broadcast with the address and RSSI only on success; the advertising data is
	 * read only for the dump.
	 */
	public static boolean GAP_DeviceInformation_handle(byte buf[],int p,int structLen){
		int Status = buf[p++];
		
		int EventType = buf[p++];
		int AddrType = buf[p++];
		byte[] Addr = new byte[6];
		// Unlike the link events, the address is kept in received order.
		for (int i=0;i<Addr.length;i++){
			Addr[i] = buf[p++];
		}
		byte Rssi = buf[p++];
		int DataLength = buf[p++] & 0xff;
		byte[] Data = new byte[DataLength];
		// Copying stops once p reaches structLen+3 or the buffer end, leaving the remaining Data
		// entries zero.
		for(int i=0;i<Data.length;i++){
			if(p<(structLen+3) && p<buf.length)
				Data[i] = buf[p++];
		}
		
		DiscoverResult r = new DiscoverResult();
		if(Status==Event.Success){
			r.addr = Addr;
			// The display name is built from the last byte to the first: received bytes 01..06
			// become "06:05:04:03:02:01".
			for (int i=Addr.length-1;i>=0;i--){
				r.addrName += String.format("%02X", Addr[i]);
				if(i!=0)
					r.addrName += ":";
			}
			r.rssi = Rssi;
			r.devName = "";
			Platform.getBle().broadcast.sendScanDeviceInfoBroadcast(null, r);
		}
		
		Event.println(" Event\t\t: 0x060D (1549) (GAP_DeviceInformation)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println2x(" EventType\t:  ",EventType);
		Event.println2x(" AddrType\t:  ",AddrType);
		Event.println2xLink(" Addr\t\t:  ",Addr);
		Event.println2x(" Rssi\t\t:  ",Rssi);
		Event.println2x(" DataLength\t:  ",DataLength);
		Event.println2xLink(" Data\t\t:  ",Data);
		
		if(Status!=Event.Success)
			return false;
		else
			return true;
	}
	
	/**
	 * Parses the device list even on failure, but returns it only when Status is Success;
	 * otherwise it returns null.
	 */
	public static DiscoverResult[] GAP_DeviceDiscoveryDone_handle(byte buf[],int p,int structLen){
		int Status = buf[p++];
		
		int NumDevs = buf[p++] & 0xff;
		Event.println(" Event\t\t: 0x0601 (1537) (GAP_DeviceDiscoveryDone)");
		Event.println2x(" Status\t\t: ",Status);
		Event.println2x(" NumDevs\t: ",NumDevs);
		
		// each device entry is EventType, AddrType and a 6-byte address
		int devCount = available(buf, p, NumDevs*8)/8;
		DiscoverResult[] slaveAddrs = new DiscoverResult[devCount];
		for(int i=0;i<devCount;i++){
			Event.println(" Device #"+i);
			int EventType = buf[p++];
			int AddrType = buf[p++];
			byte[] Addr = new byte[6];
			for (int j=0;j<Addr.length;j++){
				Addr[j] = buf[p++];
			}
			
			Event.println2x(" EventType\t: ",EventType);
			Event.println2x(" AddrType\t: ",AddrType);
			Event.println2xLink(" Addr\t: ",Addr);
			
			slaveAddrs[i] = new DiscoverResult();
			
			slaveAddrs[i].addr = Addr;
			for (int j=Addr.length-1;j>=0;j--){
				slaveAddrs[i].addrName += String.format("%02X", Addr[j]);
				if(j!=0)
					slaveAddrs[i].addrName += ":";
			}
		}
		
		if(Status==Event.Success)
			return slaveAddrs;
		else
			return null;
	}
	
	/**
	 * Stores the connection handle and the reversed device address in tmpResult, then returns
	 * whether the link was made.
	 */
	public static boolean GAP_EstablishLink_handle(byte buf[],int p,int structLen,ConnHandleResult tmpResult){
		int Status = buf[p++];
		int DevAddrType = buf[p++];
		byte[] DevAddr = new byte[6];
		// Same reversed order as GAP_DeviceInitDone_handle: the first received address byte lands
		// in DevAddr[5].
		for (int i=DevAddr.length-1;i>=0;i--)
			DevAddr[i] = buf[p++];
		
		tmpResult.setResult(buf[p++], buf[p++], DevAddr);
		int ConnHandle = tmpResult.ConnID;
		int ConnRole = buf[p++];
		int ConnInterval = Event.toShort(buf[p++],buf[p++]);
		int ConnLatency = Event.toShort(buf[p++],buf[p++]);
		int ConnTimeout = Event.toShort(buf[p++],buf[p++]);
						
		Event.println(" Event\t\t: 0x0605 (1541) (GAP_EstablishLink)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println2x(" DevAddrType\t:  ",DevAddrType);
		Event.println2xLink(" DevAddr\t\t: ",DevAddr);
		Event.println4x(" ConnHandle\t:",ConnHandle);
		Event.println2x(" ConnRole\t:  ",ConnRole);
		Event.println4x(" ConnInterval\t:",ConnInterval);
		Event.println4x(" ConnLatency\t:",ConnLatency);
		Event.println4x(" ConnTimeout\t:",ConnTimeout);
		// Clock accuracy is an optional trailing byte, printed only if the buffer still has it.
		if(p<buf.length){
			int clockAccuracy = buf[p];
			Event.println2x(" ClockAccuracy\t\t:  ",clockAccuracy);
		}
		
		if(Status==Event.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * Fills tmpResult with the handle of the dropped link; the reason byte is only dumped.
	 */
	public static boolean GAP_TerminateLink_handle(byte[] buf, int p, int structLen,ConnHandleResult tmpResult){
		int Status = buf[p++];
		tmpResult.setResult(buf[p++], buf[p++], null);
		int ConnHandle = tmpResult.ConnID;
		int Reason = buf[p++];
		
		Event.println(" Event\t\t: 0x0606 (1542) (GAP_TerminateLink)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println4x(" ConnHandle\t:",ConnHandle);
		Event.println2x(" Reason\t\t:  ",Reason);
		
		if(Status==Event.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * The third argument is an event code, not a length; one layout serves both write responses,
	 * and the code only chooses the dump label.
	 */
	public static boolean ATT_ExecuteWriteRsp_handle(byte[] buf, int p, int event,ConnHandleResult tmpResult){
		int Status = buf[p++];
		tmpResult.setResult(buf[p++], buf[p++], null);
		int ConnHandle = tmpResult.ConnID;
		
		int PduLen = buf[p++];
		String num = event==ATT_ExecuteWriteRsp?"0x0519 (1305) (":" 0x0513 (1299) (";
		String name = event==ATT_ExecuteWriteRsp?"ATT_ExecuteWriteRsp":"ATT_WriteRsp";
		
		Event.println(" Event\t\t:"+num+name+")");
		Event.println2x(" Status\t\t:",Status);
		Event.println4x(" ConnHandle\t:",ConnHandle);
		Event.println2x(" PduLen\t\t:",PduLen);
		
		if(Status==Event.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns up to PduLen value bytes, clamped to what the buffer holds, or null on a non-success
	 * status.
	 */
	public static byte[] ATT_ReadRsp_handle(byte buf[],int p,int structLen,ConnHandleResult tmpResult){
		int Status = buf[p++];
		tmpResult.setResult(buf[p++], buf[p++], null);
		int ConnHandle = tmpResult.ConnID;
		int PduLen = buf[p++] & 0xff;
		byte[] Value = new byte[available(buf, p, PduLen)];
		System.arraycopy(buf, p, Value, 0, Value.length);
		p += Value.length;
		
		Event.println("Event\t\t: 0x050B (1291) (ATT_ReadRsp)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println4x(" ConnHandle\t:",ConnHandle);
		Event.println2x(" PduLen\t\t:  ",PduLen);
		Event.println2xLink(" Value\t\t",Value);
		
		if(Status!=Event.Success)
			return null;
		else
			return Value;
	}
	
	/**
	 * Parses a single handle/value pair: Length counts the 2-byte handle plus its data, so Length
	 * 7 yields 5 data bytes.
	 */
	public static byte[] ATT_ReadByTypeRsp(byte buf[],int p,int structLen,ConnHandleResult tmpResult){
		int Status = buf[p++];
		tmpResult.setResult(buf[p++], buf[p++], null);
		int ConnHandle = tmpResult.ConnID;
		int PduLen = buf[p++];
		int Length = buf[p++] & 0xff;
		int Handle = Event.toShort(buf[p++],buf[p++]);
		byte[] Data = new byte[available(buf, p, Length-2)];
		System.arraycopy(buf, p, Data, 0, Data.length);
		p += Data.length;
		
		//dump
		Event.println("Event\t\t: 0x0509 (1289) (ATT_ReadByTypeRsp)");
		Event.println2x(" Status\t\t:  ",Status);
		Event.println4x(" ConnHandle\t:",ConnHandle);
		Event.println2x(" PduLen\t\t:  ",PduLen);
		Event.println2x(" Length\t\t:  ",Length);
		Event.println4x(" Handle\t\t:",Handle);
		Event.println2xLink(" Value\t\t",Data);
		
		if(Status!=Event.Success)
			return null;
		else
			return Data;
	}
	
	public static void println(String s){
		if(Event.sDebug){
			System.out.println(s);
		}
	}
	/**
	 * Formats param with at least two uppercase hex digits; println4x below pads to four.
	 */
	public static void println2x(String s,Object param){
		if(Event.sDebug){
			System.out.println(s+String.format("0x%02X",param));
		}
	}
	public static void println4x(String s,Object param){
		if(Event.sDebug){
			System.out.println(s+String.format("0x%04X",param));
		}
	}
	/**
	 * Prints bytes as colon-separated hex followed by a blank line; an empty array prints only the
	 * prefix.
	 */
	public static void println2xLink(String s,byte[] param){
		if(Event.sDebug){
			System.out.print(s);
			int len = param.length;
			for(int i=0;i<len;i++){
				if(i<len-1)
					System.out.print(String.format("%02X", param[i])+":");
				else
					System.out.print(String.format("%02X", param[i])+"\n\n");
			}
		}
	}
	/**
	 * Same text as println2xLink, but always built and returned; an empty array gives an empty
	 * string.
	 */
	public static String get2xLink(byte[] param){
		StringBuilder sb = new StringBuilder();
		int len = param.length;
		for(int i=0;i<len;i++){
			if(i<len-1)
				sb.append(String.format("%02X", param[i])+":");
			else
				sb.append(String.format("%02X", param[i])+"\n\n");
		}
		return sb.toString();
	}
	/**
	 * Gated only by onDebugDump, not by sDebug.
	 */
	public static void printlnDump(int readlen,String data){
		if(onDebugDump){
			System.out.println("Dump(Rn):("+readlen+")"+"\n"+data+"\n\n");
		}
	}
}
