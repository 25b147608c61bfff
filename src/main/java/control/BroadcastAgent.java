package control;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class BroadcastAgent
{
  private PropertyChangeSupport listernts = new PropertyChangeSupport(this);
  public static final String BROADCAST_DATA = "data.broadcast";
  public static final String BROADCAST_INTERACTION = "interaction.broadcast";
  public static final String BROADCAST_ENABLELINK = "enableLink.broadcast";
  public static final String BROADCAST_SCANDEVICEINFO = "scanDeviceInfo.broadcast";
  public static final String BROADCAST_OFFLINEDATASIZE = "offlineDataSize.broadcast";
  public static final String BROADCAST_OFFLINEPROGRESS = "offlineTransmitProgress.broadcast";
  public static final String BROADCAST_OFFLINETRANSMITEND = "offlineTransmitEnd.broadcast";
  public static final String STATUS_PORT_FOUND = "statusPortFound.broadcast";
  public static final String STATUS_PORT_UNFOUND = "statusPortUnFound.broadcast";
  public static final String STATUS_DEVICE_INIT_RESULT = "DeviceInitResult.broadcast";
  public static final String STATUS_Already_Performing_That_Task = "AlreadyPerformingTheTask.broadcast";
  
  public boolean addProperty(PropertyChangeListener listener)
  {
    if (listener == null) {
      return false;
    }
    this.listernts.addPropertyChangeListener(listener);
    return true;
  }
  
  public boolean removeProperty(PropertyChangeListener listener)
  {
    if (listener == null) {
      return false;
    }
    this.listernts.removePropertyChangeListener(listener);
    return true;
  }
  
  public void unRegisterListeners()
  {
    this.listernts = null;
  }
  
  public void sendBroadcast_PortFound(boolean isFound, Object newValue)
  {
    String mgsType = isFound ? "statusPortFound.broadcast" : "statusPortUnFound.broadcast";
    if (this.listernts != null) {
      this.listernts.firePropertyChange(mgsType, Integer.valueOf(0), newValue);
    }
  }
  
  public void sendBroadcast_DeviceInitResult(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("DeviceInitResult.broadcast", Integer.valueOf(0), newValue);
    }
  }
  
  public void sendBroadcast_AlreadyPerformingThatTask(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("AlreadyPerformingTheTask.broadcast", Integer.valueOf(0), newValue);
    }
  }
  
  public void sendRealDataBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("data.broadcast", oldValue, newValue);
    }
  }
  
  public void sendActionBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("interaction.broadcast", oldValue, newValue);
    }
  }
  
  public void sendEnableLinkBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("enableLink.broadcast", oldValue, newValue);
    }
  }
  
  public void sendScanDeviceInfoBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("scanDeviceInfo.broadcast", oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineDataSize(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("offlineDataSize.broadcast", oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineTransmitProgress(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("offlineTransmitProgress.broadcast", oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineTransmitEnd(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange("offlineTransmitEnd.broadcast", oldValue, newValue);
    }
  }
}
