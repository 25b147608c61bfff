/*
 * Shows one meter as a row with its address and latest reading. It listens to broadcasts and
 * ignores everything but data events for its own address. For those, it writes the newest
 * reading's value, unit and function into its label on the event thread. A click makes its meter
 * the focused slave and the selected item, then refreshes the command keys.
 */
package frame.view;

import control.BroadcastAgent;
import control.MainControl;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kernal.BleClient;

import model.BleSlaveManager;
import model.MultimeterReceivedData;

// one connected meter: its address and latest reading; a click selects it
public class MultiListItem extends JPanel implements PropertyChangeListener {
    public String addr;
    JLabel reading = new JLabel("--");

    public MultiListItem(final MainControl control, String addr) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.addr = addr;
        add(new JLabel(addr));
        add(reading);
        setSelect(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BleSlaveManager.setUserForcusSlave(MultiListItem.this.addr);
                control.setSelectItem(MultiListItem.this);
                control.updateCmdBtnsPane();
            }
        });
    }

    public void setSelect(boolean select) {
        // A 2-pixel border, blue when selected and light gray otherwise.
        setBorder(BorderFactory.createLineBorder(select ? Color.BLUE : Color.LIGHT_GRAY, 2));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value of every data broadcast must be a BleClient; events with other names
        // return before any cast.
        if (!BroadcastAgent.BROADCAST_DATA.equals(evt.getPropertyName())
                || !((BleClient) evt.getNewValue()).getAddress().equals(addr)) {
            return;
        }
        List<MultimeterReceivedData> list = ((BleClient) evt.getNewValue()).getReceivedData();
        // Only the last reading is shown, so the list must hold at least one entry.
        final MultimeterReceivedData rd = list.get(list.size() - 1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reading.setText(rd.ValueString + " " + rd.Unit + " " + rd.Func);
            }
        });
    }
}
