package spam.gui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab header for the query editor: shows the tab's title and a small button that closes the tab.
 */
public class ButtonTabComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTabbedPane pane;

	public ButtonTabComponent(JTabbedPane pane) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.pane = pane;
		setOpaque(false);

		// The title is read from the pane each time, so it follows the tab this component sits on.
		JLabel label = new JLabel() {
			private static final long serialVersionUID = 1L;

			public String getText() {
				int i = pane.indexOfTabComponent(ButtonTabComponent.this);
				return i < 0 ? null : pane.getTitleAt(i);
			}
		};
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		add(label);

		JButton close = new JButton("x");
		close.setToolTipText("Close this tab");
		close.setMargin(new Insets(0, 2, 0, 2));
		close.setFocusable(false);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int i = pane.indexOfTabComponent(ButtonTabComponent.this);
				if (i >= 0)
					pane.remove(i);
			}
		});
		add(close);
	}
}
