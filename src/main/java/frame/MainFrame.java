/*
 * Builds the main window: a port picker with open, scan and relay buttons, the meter list and
 * chart in the middle, a log on the right, and a row of meter keys with a status line below. It
 * registers with the BLE agent's broadcast and turns each broadcast into log or status text on the
 * Swing event thread. addItem and removeItem hook each connected meter's two list items to the
 * broadcast and to the pages. initSouthPane rebuilds the keys for the selected meter, and each key
 * click sends its command on its own thread.
 */
package frame;

import control.BroadcastAgent;
import control.DeviceInitResultListener;
import control.MainControl;

import frame.i18n.R;
import frame.i18n.StringRes;
import frame.view.MultiListItem;
import frame.view.MultiPage;
import frame.view.SinglePage;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kernal.BleAgent;

import main.Platform;

import model.BleSlaveManager;

import sollaLix.TransmitBleDialog;

public class MainFrame extends JFrame implements PropertyChangeListener {
    /**
     * Labels for the meter keys, matched by index with KEY_IDS; initSouthPane walks KEY_IDS and
     * reads the same index here, so both arrays must keep the same length.
     */
    private static final String[] KEY_NAMES = {"SELECT", "RANGE", "HOLD", "REL", "Hz", "MAX", "ALL"};
    private static final byte[] KEY_IDS = {MainControl.selectPress, MainControl.rangePress, MainControl.holdPress,
            MainControl.relPress, MainControl.hzPress, MainControl.maxPress, MainControl.allPress};

    private BleAgent ble = Platform.getBle();
    private MultiPage multiPage = new MultiPage();
    private SinglePage singlePage = new SinglePage();
    private JPanel southPane = new JPanel();
    private JLabel status = new JLabel(" ");
    private JTextArea log = new JTextArea(10, 40);
    /**
     * Filled once, when the frame is built, so ports that appear later are not offered; with no
     * serial port the box is empty and its selected item is null.
     */
    private JComboBox<String> portBox = new JComboBox<String>(serialPortNames());
    private DeviceInitResultListener initListener = new DeviceInitResultListener(this);
    private ScanDialog scanDialog = new ScanDialog(this);
    /**
     * Running byte count of an offline transfer, summed from progress broadcasts and reset to zero
     * at its end; it is only touched on the event thread.
     */
    private int progressBytes = 0;

    public MainFrame() {
        super(StringRes.getString(R.title_mainFrame));
        JButton btnOpen = new JButton(StringRes.getString(R.btn_ok));
        JButton btnScan = new JButton(StringRes.getString(R.scanDlg_title));
        JButton btnRelay = new JButton("Relay");
        JPanel north = new JPanel();
        north.add(new JLabel(StringRes.getString(R.portSettingDlg_port)));
        north.add(portBox);
        north.add(btnOpen);
        north.add(btnScan);
        north.add(btnRelay);
        btnOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The port is chosen before it is opened, and listening for the init result starts
                // only after the open request has gone out.
                ble.setUserSelectedPort((String) portBox.getSelectedItem());
                ble.openSeriesPort();
                initListener.startListenInitResult();
            }
        });
        btnScan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scanDialog.scan();
            }
        });
        btnRelay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new TransmitBleDialog(MainFrame.this).setVisible(true);
            }
        });

        JPanel center = new JPanel(new BorderLayout());
        center.add(singlePage.getContent(), BorderLayout.NORTH);
        center.add(multiPage.getContent(), BorderLayout.WEST);
        // Platform.getMainControl() is null until Platform.launch assigns it, so the frame can
        // only be built after that.
        center.add(Platform.getMainControl().getChartCtr().getChartPanel(), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(southPane, BorderLayout.NORTH);
        south.add(status, BorderLayout.SOUTH);
        log.setEditable(false);

        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(new JScrollPane(log), BorderLayout.EAST);
        add(south, BorderLayout.SOUTH);
        // With EXIT_ON_CLOSE, JFrame hands the closing event to the window listeners before it
        // exits, so the release below still runs.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ble.release();
            }
        });
        // Registered last, once every component the handler touches exists.
        ble.broadcast.addProperty(this);
        setSize(1000, 600);
        setVisible(true);
    }

    /**
     * Lists only RXTX ports of serial type, by name, in the order the library enumerates them, and
     * returns an empty vector when there are none.
     */
    public static Vector<String> serialPortNames() {
        Vector<String> names = new Vector<String>();
        Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier) ports.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                names.add(id.getName());
            }
        }
        return names;
    }

    /**
     * Both items get broadcasts at once, on the caller's thread, but are added to the pages later
     * on the event thread, so an item may receive data before it is shown.
     */
    public void addItem(final MultiListItem multi, final MultiListItem single) {
        ble.broadcast.addProperty(multi);
        ble.broadcast.addProperty(single);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                multiPage.add(multi);
                singlePage.add(single);
                multiPage.revalidate();
                singlePage.revalidate();
            }
        });
    }

    // the items are null when the link never came up
    public void removeItem(final MultiListItem multi, final MultiListItem single) {
        ble.broadcast.removeProperty(multi);
        ble.broadcast.removeProperty(single);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Null items are skipped, but the pages are still revalidated and repainted, since
                // revalidate alone can leave the area of a removed item painted.
                if (multi != null) {
                    multiPage.remove(multi);
                }
                if (single != null) {
                    singlePage.remove(single);
                }
                multiPage.revalidate();
                singlePage.revalidate();
                multiPage.repaint();
                singlePage.repaint();
            }
        });
    }

    // the keys of the selected meter; none before its series is known
    public void initSouthPane(final int seriesId) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                southPane.removeAll();
                // A negative seriesId ends the loop at once and leaves the pane empty; otherwise
                // one button is added for each entry of KEY_IDS.
                for (int i = 0; seriesId >= 0 && i < KEY_IDS.length; i++) {
                    final byte funcId = KEY_IDS[i];
                    JButton key = new JButton(KEY_NAMES[i]);
                    key.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(final MouseEvent e) {
                            // The command goes out on a new thread so the event thread is not held
                            // by the write; the selected client is looked up at click time, and a
                            // right click sets the last argument.
                            new Thread(new Runnable() {
                                public void run() {
                                    MainControl.cWriteCmd(BleSlaveManager.getSelectedClient(), funcId,
                                            SwingUtilities.isRightMouseButton(e));
                                }
                            }).start();
                        }
                    });
                    southPane.add(key);
                }
                southPane.revalidate();
                southPane.repaint();
            }
        });
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        final String name = evt.getPropertyName();
        final Object value = evt.getNewValue();
        // The init result is handed over here, on the broadcasting thread, without waiting for the
        // event queue; the value must be a Boolean.
        if (BroadcastAgent.STATUS_DEVICE_INIT_RESULT.equals(name)) {
            initListener.setInitResult((Boolean) value);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (BroadcastAgent.BROADCAST_INTERACTION.equals(name)) {
                    log.append(String.valueOf(value));
                } else if (BroadcastAgent.STATUS_PORT_FOUND.equals(name) || BroadcastAgent.STATUS_PORT_UNFOUND.equals(name)) {
                    status.setText(String.valueOf(value));
                } else if (BroadcastAgent.STATUS_DEVICE_INIT_RESULT.equals(name)) {
                    // Appended to the text already on the status line rather than replacing it.
                    status.setText(status.getText() + ", GAP_DeviceInitDone: " + value);
                } else if (BroadcastAgent.STATUS_Already_Performing_That_Task.equals(name)) {
                    status.setText("Already performing that task");
                } else if (BroadcastAgent.BROADCAST_OFFLINEPROGRESS.equals(name)) {
                    // Each progress value is a byte count added to the total, so chunks of 20 and
                    // 30 show 50.
                    progressBytes += (Integer) value;
                    status.setText(StringRes.getString(R.recordReadDlg_progressBytes) + progressBytes);
                } else if (BroadcastAgent.BROADCAST_OFFLINETRANSMITEND.equals(name)) {
                    // Reset before the file name is shown, so the next transfer counts from zero.
                    progressBytes = 0;
                    status.setText(StringRes.getString(R.recordReadDlg_fileName) + value);
                }
            }
        });
    }
}
