/*
 * Shows one line per meter in an XY line chart, keyed by the meter's address. The panel's chart
 * draws the same dataset this class changes, so each change appears on screen. initClientDataModel
 * and removeSeries add and drop a series, and the constructor subscribes to the Ble broadcast so
 * each BROADCAST_DATA event adds a point. Every dataset change is posted to the Swing event thread
 * and runs there in the order posted.
 */
package control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;

import kernal.BleClient;

import main.Platform;

import model.MultimeterReceivedData;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

// the readings of each connected meter, one series a meter, keyed by its address
public class ChartControl
  implements PropertyChangeListener
{
  private XYSeriesCollection dataset = new XYSeriesCollection();
  private ChartPanel chartPanel = new ChartPanel(ChartFactory.createXYLineChart(null, null, null, this.dataset));
  
  public ChartControl()
  {
    Platform.getBle().broadcast.addProperty(this);
  }
  
  public ChartPanel getChartPanel()
  {
    return this.chartPanel;
  }
  
  public void initClientDataModel(final BleClient client)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The check keeps a client that is initialised twice to a single series under its address.
        if (ChartControl.this.dataset.getSeriesIndex(client.getAddress()) < 0) {
          ChartControl.this.dataset.addSeries(new XYSeries(client.getAddress()));
        }
      }
    });
  }
  
  public void removeSeries(final String addr)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        int idx = ChartControl.this.dataset.getSeriesIndex(addr);
        if (idx >= 0) {
          ChartControl.this.dataset.removeSeries(idx);
        }
      }
    });
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (!BroadcastAgent.BROADCAST_DATA.equals(evt.getPropertyName())) {
      return;
    }
    final BleClient client = (BleClient)evt.getNewValue();
    List<MultimeterReceivedData> list = client.getReceivedData();
    // The newest reading is taken now, on the broadcasting thread, so the point posted later is
    // this reading even if more arrive in between; the event expects the list to hold at least one
    // reading.
    final MultimeterReceivedData rd = list.get(list.size() - 1);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        int idx = ChartControl.this.dataset.getSeriesIndex(client.getAddress());
        // A reading whose address has no series, because it was never added or was already
        // removed, is dropped without a point.
        if (idx >= 0) {
          ChartControl.this.dataset.getSeries(idx).add(rd.Index, rd.Value);
        }
      }
    });
  }
}
