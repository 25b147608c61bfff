/*
 * Panel that stacks its children top to bottom and is wrapped in its own scroll pane. Callers
 * place the scroll pane returned by getContent in their layout.
 */
package frame.view;

import java.awt.LayoutManager;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//多页视图
public class MultiPage extends JPanel {
    JScrollPane scrollPane;

    public MultiPage() {
        // The scroll pane shows this panel as its view, so a tall stack of children scrolls
        // vertically.
        scrollPane = new JScrollPane(this);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public JScrollPane getContent() {
        return scrollPane;
    }

    /**
     * These constructors create no scroll pane, so getContent returns null for panels built this
     * way.
     */
    public MultiPage(LayoutManager layout) {
        super(layout);
    }

    public MultiPage(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public MultiPage(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }
}
