/*
 * Panel that lines up its children left to right inside its own scroll pane, which getContent
 * returns for placing in a layout.
 */
package frame.view;

import java.awt.LayoutManager;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SinglePage extends JPanel {
    JScrollPane scrollPane;

    public SinglePage() {
        scrollPane = new JScrollPane(this);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);

        // Only the vertical scroll bar policy is set, so the horizontal scroll bar keeps the
        // scroll pane's default policy.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }

    public JScrollPane getContent() {
        return scrollPane;
    }

    /**
     * No scroll pane is created here or in the two constructors below, so getContent returns null
     * for these panels.
     */
    public SinglePage(LayoutManager layout) {
        super(layout);
    }

    public SinglePage(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public SinglePage(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }
}
