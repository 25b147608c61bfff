/*
 * Holds one discovered device's address bytes, names and signal strength, and treats two results
 * as the same device when their address bytes match.
 */
package model;

public class DiscoverResult{
	public String addrName = "";
	public String devName = "";
	public int rssi = 0;
	public byte[] addr = new byte[6];
	
	@Override
	public String toString()
	{
		return addrName+"       rssi:"+rssi;
	}
	
	/**
	 * Ignores names and rssi, so a rediscovered device with a new signal reading still counts as
	 * the same.
	 */
	public boolean samewith(DiscoverResult r)
	{
		if(this.addr.length != r.addr.length) return false;
		for(int i=0;i<this.addr.length;i++)
		{
			if(this.addr[i] != r.addr[i])
			{
				return false;
			}
		}
		
		return true;
	}
}
