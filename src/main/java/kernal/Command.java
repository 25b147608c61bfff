/*
 * Builds the command packets sent to the dongle. Each packet is a 0x01 type byte, a two-byte
 * opcode with the low byte first, a one-byte parameter length and the parameters. println prints
 * only when sDebug is set.
 */
package kernal;

public class Command {
	
	public static boolean sDebug = false;
	
	public static byte[] initcmd(){
		// 38 parameter bytes, all zero except the three set below, give a 42-byte packet.
		byte[] params = new byte[0x26];
		params[0] = 0x08;	// profileRole: central
		params[1] = 0x05;	// maxScanRsps
		params[34] = 0x01;	// signCounter, after IRK and CSRK
		return packet(0xFE00, params);
	}
	
	public static byte[] discoveryRequest(){
		return packet(0xFE04, new byte[]{0x03, 0x01, 0x00});
	}
	
	// addr in wire order, as DiscoverResult.addr holds it
	public static byte[] linkRequest(byte[] addr){
		// The first three parameter bytes stay zero, and the address follows them.
		byte[] params = new byte[3+addr.length];
		System.arraycopy(addr, 0, params, 3, addr.length);
		return packet(Event.GAP_EstablishLinkRequest, params);
	}
	
	public static byte[] terminateLinkRequest(byte[] connHandle){
		return packet(0xFE0A, new byte[]{connHandle[0], connHandle[1], 0x13});
	}
	
	public static byte[] readRequest(byte[] connHandle, int handle){
		// The connection handle bytes come as given, then the attribute handle with the low byte
		// first.
		return packet(0xFD8A, new byte[]{connHandle[0], connHandle[1], (byte)handle, (byte)(handle>>8)});
	}
	
	public static byte[] writeRequest(byte[] connHandle, int handle, byte[] value){
		byte[] params = new byte[4+value.length];
		params[0] = connHandle[0];
		params[1] = connHandle[1];
		params[2] = (byte)handle;
		params[3] = (byte)(handle>>8);
		System.arraycopy(value, 0, params, 4, value.length);
		return packet(0xFD92, params);
	}
	
	// |Type=0x01|OpCode|Parameters Length|Parameters...|
	private static byte[] packet(int opCode, byte[] params){
		// For example, opcode 0xFE04 with 03 01 00 gives 01 04 FE 03 03 01 00; the length byte
		// holds at most 255.
		byte[] cmd = new byte[4+params.length];
		cmd[0] = 0x01;
		cmd[1] = (byte)opCode;
		cmd[2] = (byte)(opCode>>8);
		cmd[3] = (byte)params.length;
		System.arraycopy(params, 0, cmd, 4, params.length);
		return cmd;
	}
	
	public static void println(String s){
		if(Command.sDebug){
			System.out.println(s);
		}
	}
}
