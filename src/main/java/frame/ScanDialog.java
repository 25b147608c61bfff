/*
 * Shows the devices found by a discovery and links the one the user picks. scan opens the dialog
 * and asks the BLE agent to discover. Each scan-info broadcast adds its result unless an equal one
 * is already listed. Connect stays disabled until an enable-link broadcast arrives.
 */
package frame;

import control.BroadcastAgent;

import frame.i18n.R;
import frame.i18n.StringRes;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import main.Platform;

import model.DiscoverResult;

// the meters a discovery finds; Connect links the chosen one
public class ScanDialog extends JDialog implements PropertyChangeListener {
    private DefaultListModel<DiscoverResult> results = new DefaultListModel<DiscoverResult>();
    private JList<DiscoverResult> list = new JList<DiscoverResult>(results);
    private JButton btnConnect = new JButton(StringRes.getString(R.scanDlg_connect));

    public ScanDialog(JFrame owner) {
        super(owner, StringRes.getString(R.scanDlg_title));
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(btnConnect, BorderLayout.SOUTH);
        // Kept off until BROADCAST_ENABLELINK arrives, so no link request is made before the agent
        // signals that linking is enabled.
        btnConnect.setEnabled(false);
        btnConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DiscoverResult r = list.getSelectedValue();
                // Nothing happens with no selection; a false result from linkRequest shows the
                // already-connected message.
                if (r != null && !Platform.getBle().linkRequest(r, Platform.getMainControl().clientCall)) {
                    JOptionPane.showMessageDialog(ScanDialog.this, StringRes.getString(R.scanDlg_hadConnected));
                }
            }
        });
        Platform.getBle().broadcast.addProperty(this);
        setSize(320, 240);
    }

    public void scan() {
        // The dialog is shown before discovery starts; results of earlier scans stay in the list.
        setVisible(true);
        Platform.getBle().discoveryRequest();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // All list and button changes are made on the event thread, whichever thread delivers the
        // broadcast.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (BroadcastAgent.BROADCAST_SCANDEVICEINFO.equals(evt.getPropertyName())) {
                    DiscoverResult r = (DiscoverResult) evt.getNewValue();
                    for (int i = 0; i < results.size(); i++) {
                        // samewith decides duplicates; the return leaves only this Runnable and
                        // drops the repeated result.
                        if (results.get(i).samewith(r)) {
                            return;
                        }
                    }
                    results.addElement(r);
                } else if (BroadcastAgent.BROADCAST_ENABLELINK.equals(evt.getPropertyName())) {
                    btnConnect.setEnabled(true);
                }
            }
        });
    }
}
