/*
 * Holds a BLE connection handle and an optional six-byte device address. The handle is kept as two
 * raw bytes and as the ID that Event.toShort builds from them. The address is kept raw and as
 * ByteUtil's MAC string.
 */
package model;

import kernal.Event;

import storeroom.util.ByteUtil;

public class ConnHandleResult{
	public ConnHandleResult()
	{
		
	}
	
	private byte[] ConnHandleArr = new byte[2];
	public int ConnID;
	
	private byte[] AddressArr = new byte[6];
	public String Address;

	
	public void setResult(byte blow,byte bhight,byte[] devAddr)
	{
		ConnHandleArr[0] = blow;
		ConnHandleArr[1] = bhight;
		ConnID = Event.toShort(blow, bhight);
		if(devAddr != null)
		{
			// Keeps the caller's array, not a copy; a null address leaves the earlier address in
			// place.
			AddressArr = devAddr;
			Address = ByteUtil.toMacAddress(devAddr);
		}
	}
	
	public byte[] getConnArr()
	{
		return ConnHandleArr;
	}
	
	public byte[] getAddressArr()
	{
		return AddressArr;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(ConnID);sb.append("\n");
		sb.append(ConnHandleArr[0]+","+ConnHandleArr[1]);sb.append("\n");
		sb.append(this.Address);sb.append("\n");
		// Prints zeros for the address bytes if setResult never received an address.
		sb.append(AddressArr[0]+","+AddressArr[1]+","+AddressArr[2]+","+AddressArr[3]+","+AddressArr[4]+","+AddressArr[5]);sb.append("\n");
		return sb.toString();
	}
	
	public static void main(String[] args)
	{
		ConnHandleResult r = new ConnHandleResult();
		byte[] AddressArr = {1,1,1,1,1,1};
		r.setResult((byte)1, (byte)1, AddressArr);
		ConnHandleResult r2 = r;
		r = null;
		System.out.println(r2.toString());
	}
}
