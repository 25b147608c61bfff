/*
 * Ties device connections to the UI. It keeps two parallel lists of list items, one entry in each
 * per connected address, and the clientCall callback adds or removes those entries, the chart data
 * and the client as devices connect or disconnect. cWriteCmd sends key presses to a device as a
 * two-byte command. launchMainFrame must run before any callback that reaches the frame, or those
 * calls fail on a null frame.
 */
package control;

import frame.MainFrame;
import frame.view.MultiListItem;

import java.util.ArrayList;

import kernal.BleAgent;
import kernal.BleClient;

import model.BleClientGattCallback;
import model.BleSlaveManager;
import model.ConnHandleResult;

public class MainControl
{
  private ArrayList<MultiListItem> mits = new ArrayList<MultiListItem>();
  private ArrayList<MultiListItem> sits = new ArrayList<MultiListItem>();
  private MainFrame main;
  private ChartControl chartCtr;
  /**
   * Key function ids sent as the first command byte; longPress and pressOnce form the second byte.
   */
  public static final byte selectPress = 1;
  public static final byte rangePress = 2;
  public static final byte holdPress = 3;
  public static final byte relPress = 4;
  public static final byte hzPress = 5;
  public static final byte maxPress = 6;
  public static final byte allPress = 7;
  public static final byte longPress = 0;
  public static final byte pressOnce = 1;
  
  public MainControl()
  {
    this.chartCtr = new ChartControl();
  }
  
  public MainFrame launchMainFrame()
  {
    if (this.main == null) {
      this.main = new MainFrame();
    }
    return this.main;
  }
  
  public ChartControl getChartCtr()
  {
    return this.chartCtr;
  }
  
  /**
   * Marks as selected only the items whose addr equals selected.addr, in both lists, and clears
   * all others; selected must be non-null.
   */
  public void setSelectItem(MultiListItem selected)
  {
    for (MultiListItem it : this.mits)
    {
      boolean isone = it.addr.equals(selected.addr);
      it.setSelect(isone);
    }
    for (MultiListItem it : this.sits)
    {
      boolean isone = it.addr.equals(selected.addr);
      it.setSelect(isone);
    }
  }
  
  public void updateCmdBtnsPane()
  {
    BleClient mClient = BleSlaveManager.getSelectedClient();
    // When no client is selected, -1 is passed to the frame as the series id.
    int seriesId = -1;
    if (mClient != null) {
      seriesId = mClient.getBleSeries().getSeriesID();
    }
    this.main.initSouthPane(seriesId);
  }
  
  public boolean onCreateItem(String addr)
  {
    MultiListItem mit = new MultiListItem(this, addr);
    MultiListItem sit = new MultiListItem(this, addr);
    this.mits.add(mit);
    this.sits.add(sit);
    this.main.addItem(mit, sit);
    return true;
  }
  
  /**
   * Each loop removes only the first item with a matching address and then breaks, so the list is
   * never changed during further iteration. With no match, null is passed to removeItem.
   */
  public void onPopupItem(String addr)
  {
    MultiListItem mit = null;
    MultiListItem sit = null;
    for (MultiListItem it : this.mits) {
      if (it.addr.equals(addr))
      {
        this.mits.remove(it);
        mit = it;
        break;
      }
    }
    for (MultiListItem it : this.sits) {
      if (it.addr.equals(addr))
      {
        this.sits.remove(it);
        sit = it;
        break;
      }
    }
    this.main.removeItem(mit, sit);
  }
  
  public static void cWriteCmd(BleClient mClient, byte funcId, boolean isLongPress)
  {
    if (mClient != null)
    {
      // Example: holdPress pressed once gives {3, 1}; a long press gives {3, 0}.
      byte[] out = { funcId, isLongPress ? longPress : pressOnce };
      try
      {
        // Each command blocks the calling thread for 200 ms before the write. An interrupt skips
        // the write.
        Thread.sleep(200L);
        mClient.writeCharacteristic((byte) 43, out);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public BleClientGattCallback clientCall = new BleClientGattCallback()
  {
    public void onConnectionStateChange(String mAddress, int newState)
    {
      switch (newState)
      {
      case BleAgent.STATE_CONNECTED: 
        System.err.println("#######CONNECTED:  " + mAddress);
        MainControl.this.onCreateItem(mAddress);
        // The client is looked up by address after the item is created, so the chart model is
        // built for the newly connected device.
        MainControl.this.chartCtr.initClientDataModel(BleSlaveManager.getClient(mAddress));
        break;
      case BleAgent.STATE_DISCONNECTED: 
        System.err.println("#######DISCONNECTED:  " + mAddress);
        MainControl.this.onPopupItem(mAddress);
        // The client is fetched before onPopupClient removes it, and the chart series is dropped
        // last.
        BleSlaveManager.onPopupClient(BleSlaveManager.getClient(mAddress));
        MainControl.this.chartCtr.removeSeries(mAddress);
        break;
      }
    }
    
    public void onCharacteristicRead(int status, byte handle, byte[] value) {}
    
    public void onCharacteristicWrite(int status, byte handle) {}
    
    public void onCharacteristicChanged(ConnHandleResult tmpConnResult, int status, byte[] data)
    {
      switch (status)
      {
      // Only the error status is logged; all other statuses are ignored.
      case BleAgent.STATE__ERROR: 
        System.err.println("MainCtr.onCharacteristicChanged  STATE__ERROR");
        break;
      }
    }
    
    public void onDeviceSeriesRead(int serieid)
    {
      MainControl.this.updateCmdBtnsPane();
    }
  };
}
