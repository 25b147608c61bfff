/*
 * Keeps one process-wide list of BLE clients, unique by case-insensitive address, and the index of
 * the client the user selected. Static methods add, remove, find and select clients. The instance
 * callbacks route link and attribute events to matching clients. A link-established event is
 * matched by address and stores its connection ID on the client; later events are matched by that
 * ID.
 */
package model;

import java.util.ArrayList;

import kernal.BleClient;

public class BleSlaveManager {
	
	

	/**
	 * Shared by every instance, since the callbacks are instance methods but read this static
	 * list.
	 */
	private static ArrayList<BleClient> slaves = new ArrayList<BleClient>();
	
	
	/**
	 * Can fall out of range after removals or clearing; getSelectedClient clamps it before use.
	 */
	private static int USER_FOCUSE_SLAVE = 0;	//selected list index, updated when the user selects a slave
	
	/**
	 * Returns false and creates nothing if the address is already listed, so "ab:cd" and "AB:CD"
	 * count as one device.
	 */
	public static boolean onCreateClient(String addr,BleClientGattCallback bleCallback)
	{
		
		for(BleClient c:slaves)
		{
			if(c.getAddress().equalsIgnoreCase(addr))
			{
				return false;
			}
		}
		
		BleClient mClient = new BleClient(addr,bleCallback);
		
		slaves.add(mClient);
		return true;
	}
	
	public static boolean onPopupClient(BleClient c)
	{
		if(slaves.contains(c))
		{
			// Keeps the selection on the same client: with selection 3, removing index 1 shifts it
			// to 2.
			if(slaves.indexOf(c) < USER_FOCUSE_SLAVE) USER_FOCUSE_SLAVE--;
			slaves.remove(c);
			return true;
		}
		return false;
	}
	
	public static void onPopupAll()
	{
		// Loops over a copy, so changes to the list during disconnect cannot break the iteration.
		for(BleClient c:new ArrayList<BleClient>(slaves))
		{
			System.err.println("BleSlaveManager.onPupupAll.slaves.size:"+slaves.size());
			c.disconnect();
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// An interrupted sleep is only printed, so the list is cleared either way.
		slaves.clear();
	}
	
	public static ArrayList<BleClient> getClients()
	{
		return slaves;
	}
	
	public static BleClient getClient(String addr)
	{
		for(BleClient c:slaves)
		{
			if(c.getAddress().equalsIgnoreCase(addr))
			{
				return c;
			}
		}
		return null;
	}
	
	/**
	 * On no match returns -1 and leaves the selection unchanged.
	 */
	public static int setUserForcusSlave(String addr)
	{
		int i = 0;
		
		for(BleClient c:slaves)
		{
			if(c.getAddress().equalsIgnoreCase(addr))
			{
				USER_FOCUSE_SLAVE = i;
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static BleClient getClient(int idx)
	{
		if(idx<0 || idx >= slaves.size())
		{
			return null;
		}
		return slaves.get(idx);
	}
	
	public static BleClient getSelectedClient()
	{
		if(slaves != null && slaves.size()>0)
		{
			int sel = USER_FOCUSE_SLAVE;
			if(USER_FOCUSE_SLAVE < 0) sel = 0;
			// With three clients, a stored selection of 5 yields index 2.
			if(sel >= slaves.size()) { sel = slaves.size()-1; }
			return slaves.get(sel);
		}
		
		return null;
	}
	
	/**
	 * call back method
	 * @param nowStatus
	 * @param tmpConnResult
	 */
	public void on_GAP_EstablishLink(int nowStatus,ConnHandleResult tmpConnResult)
	{
		for(BleClient mClient:new ArrayList<BleClient>(slaves))
		{
			
			// Matched by address because this event supplies the connection ID that the later
			// events match on.
			if(mClient.getAddress().equalsIgnoreCase(tmpConnResult.Address))
			{
				mClient.onConnectionStateChange(nowStatus);
				mClient.setConnHandle(tmpConnResult);
				mClient.readDeviceInfo();
			}
		}
	};
	
	public void on_GAP_TerminateLink(int nowStatus,ConnHandleResult tmpConnResult)
	{
		if(slaves != null && slaves.size() != 0)
		{
			System.err.println("on_GAP_TerminateLink.ConcurrentModificationException slave.size:"+slaves.size());
			for(BleClient mClient:new ArrayList<BleClient>(slaves))
			{
				if(mClient.getConnID() == tmpConnResult.ConnID)
				{
					mClient.onConnectionStateChange(nowStatus);
				}
			}
			return;
		}
	}
	
	public void on_ATT_HandleValueNotification(ConnHandleResult tmpConnResult,int nowStatus,byte[] data)
	{
		for(BleClient mClient:slaves)
		{
			
			if(mClient.getConnID() == tmpConnResult.ConnID)
			{
				mClient.onCharacteristicChanged(tmpConnResult,nowStatus,data);
			}
		}
	};
	
	public void on_ATT_ExecuteWriteRsp(int nowStatus,ConnHandleResult tmpConnResult)
	{
		for(BleClient mClient:slaves)
		{
			
			if(mClient.getConnID() == tmpConnResult.ConnID)
			{
				mClient.onCharacteristicWrite(nowStatus);
			}
		}
	};
	
	public void on_ATT_ReadRsp(int nowStatus,byte[] readArr,ConnHandleResult tmpConnResult)
	{
		for(BleClient mClient:slaves)
		{
			
			if(mClient.getConnID() == tmpConnResult.ConnID)
			{
				mClient.onCharacteristicRead(nowStatus,readArr);
			}
		}
	};
	
	public void on_ATT_ReadByTypeRsp(int nowStatus,byte[] readArr,ConnHandleResult tmpConnResult)
	{
		on_ATT_ReadRsp(nowStatus,readArr,tmpConnResult);
	};
}
