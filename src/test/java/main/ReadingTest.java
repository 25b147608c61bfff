/*
 * Connects meter 35 and follows its live readings into the client's list and onto the chart. A
 * select key sent through MainControl must switch the meter from DC to AC, and dropping the meter
 * must remove its chart series.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import control.MainControl;

import java.util.List;
import java.util.concurrent.Callable;

import kernal.BleClient;

import model.MultimeterReceivedData;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// live readings into the client and the chart, and a key to the meter
public class ReadingTest {
    static Rig rig;

    @BeforeClass
    public static void setUp() throws Exception {
        rig = new Rig();
        rig.launch();
    }

    @AfterClass
    public static void tearDown() {
        rig.close();
    }

    /**
     * The client's own list is polled while the program fills it, and the wait ends once its
     * newest entry has the wanted function.
     */
    private static MultimeterReceivedData waitForReading(final BleClient client, final String func) throws Exception {
        final List<MultimeterReceivedData> data = client.getReceivedData();
        Rig.waitFor("a reading of " + func, new Callable<Boolean>() {
            public Boolean call() {
                return data.size() > 0 && data.get(data.size() - 1).Func.equals(func);
            }
        }, 10000);
        return data.get(data.size() - 1);
    }

    @Test
    public void readingsReachTheChartAndSelectChangesTheFunction() throws Exception {
        BleClient client = rig.connect(ConnectTest.METER_35);
        MultimeterReceivedData rd = waitForReading(client, "DC");
        assertEquals("V", rd.Unit);
        assertEquals("00.000", rd.Range);
        // This is the collection that ChartControl fills, taken from its panel.
        final XYSeriesCollection dataset = (XYSeriesCollection) Platform.getMainControl().getChartCtr()
                .getChartPanel().getChart().getXYPlot().getDataset();
        final XYSeries series = dataset.getSeries(ConnectTest.METER_35);
        // The chart holds one point per reading starting at index 0, so reading index 4 is on the
        // chart once there are 5 points.
        final int count = rd.Index + 1;
        Rig.waitFor("the reading on the chart", new Callable<Boolean>() {
            public Boolean call() {
                return series.getItemCount() >= count;
            }
        }, 10000);
        // The point at the reading's index must carry exactly the reading's value.
        assertEquals(rd.Value, series.getY(rd.Index).doubleValue(), 0);

        // Sends a single press of the select key; the meter's next readings should then be AC.
        MainControl.cWriteCmd(client, MainControl.selectPress, false);
        assertEquals("V", waitForReading(client, "AC").Unit);
        assertTrue(rig.dongleLog().contains("KEY SELECT once " + ConnectTest.METER_35));

        // Dropping the meter must also remove its series, which happens on the event thread and is
        // therefore waited for.
        rig.drop();
        Rig.waitFor("the chart series to go", new Callable<Boolean>() {
            public Boolean call() {
                return dataset.getSeriesIndex(ConnectTest.METER_35) < 0;
            }
        }, 10000);
    }
}
