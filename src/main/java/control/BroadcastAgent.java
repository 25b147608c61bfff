/*
 * Publishes named events to registered listeners through one shared PropertyChangeSupport. Each
 * send method fires its own fixed property name, so listeners tell events apart by the property
 * name. Once unRegisterListeners has cleared the support, every send method does nothing.
 * addProperty and removeProperty must not be called after that, because they use the support
 * without a null check.
 */
package control;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class BroadcastAgent
{
  /**
   * Dispatcher with this agent as the event source; it becomes null after unRegisterListeners,
   * which is why each send method tests it first.
   */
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
  
  /**
   * Returns false and registers nothing for a null listener. PropertyChangeSupport keeps
   * duplicates, so adding the same listener twice makes it receive each event twice.
   */
  public boolean addProperty(PropertyChangeListener listener)
  {
    if (listener == null) {
      return false;
    }
    this.listernts.addPropertyChangeListener(listener);
    return true;
  }
  
  /**
   * Returns true for any non-null listener, even one that was never registered; each call removes
   * only one registration.
   */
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
    String mgsType = isFound ? STATUS_PORT_FOUND : STATUS_PORT_UNFOUND;
    if (this.listernts != null) {
      // The old value is always Integer 0. PropertyChangeSupport skips firing when old and new
      // values are equal and non-null, so a newValue of Integer 0 reaches no listener.
      this.listernts.firePropertyChange(mgsType, 0, newValue);
    }
  }
  
  public void sendBroadcast_DeviceInitResult(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      // Listeners receive Integer 0 as the old value here, whatever oldValue the caller passed.
      this.listernts.firePropertyChange(STATUS_DEVICE_INIT_RESULT, 0, newValue);
    }
  }
  
  public void sendBroadcast_AlreadyPerformingThatTask(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(STATUS_Already_Performing_That_Task, 0, newValue);
    }
  }
  
  public void sendRealDataBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      // If oldValue equals newValue and both are non-null, no event is delivered.
      this.listernts.firePropertyChange(BROADCAST_DATA, oldValue, newValue);
    }
  }
  
  public void sendActionBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_INTERACTION, oldValue, newValue);
    }
  }
  
  public void sendEnableLinkBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_ENABLELINK, oldValue, newValue);
    }
  }
  
  public void sendScanDeviceInfoBroadcast(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_SCANDEVICEINFO, oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineDataSize(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_OFFLINEDATASIZE, oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineTransmitProgress(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_OFFLINEPROGRESS, oldValue, newValue);
    }
  }
  
  public void sendBroadcast_OfflineTransmitEnd(Object oldValue, Object newValue)
  {
    if (this.listernts != null) {
      this.listernts.firePropertyChange(BROADCAST_OFFLINETRANSMITEND, oldValue, newValue);
    }
  }
}
