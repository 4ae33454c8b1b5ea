/*
 * Builds a modal, non-resizable dialog from four GridBagLayout rows: the bold program name, a
 * panel with three formatted info lines, a read-only text area of system information, and a
 * right-aligned Close button. The Close button, the ESC key and the window's close box all end in
 * dispose(), and showDialog() returns only after that because the dialog is modal. Focus goes to
 * the Close button once the window opens.
 */
package privalor.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import privalor.Utils;
import privalor.languages.ProgrammingLanguage;

/**
 * The Help → About dialog: the name and version of the program, the programming language, the
 * exercise file versions it reads and the system information.
 */
@SuppressWarnings("serial")
public class AboutDialog extends JDialog implements ActionListener {

	/**
	 * Created with the dialog; actionPerformed compares event sources against this exact instance,
	 * so the ESC action must pass it too.
	 */
	private JButton closeButton = new JButton(Utils.getTranslatedString("general.close"));

	/**
	 * Builds the dialog.
	 */
	public AboutDialog() {
		setModal(true);
		setResizable(false);
		setTitle(Utils.removeMnemonic(Utils.getTranslatedString("main.about")));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLayout(new GridBagLayout());

		JLabel name = new JLabel("PrivaLor");
		// The bold name is 1.5 times the default label size, e.g. a 12-point font becomes 18
		// points.
		name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() * 1.5f));
		// Gridwidth 2 spans both columns of row 3, so the name sits above the filler and the Close
		// button alike.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(10, 10, 5, 10), 0, 0);
		add(name, gbc);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());
		String[] lines = {
				MessageFormat.format(Utils.getTranslatedString("about.version"), Utils.version, Utils.versionString),
				MessageFormat.format(Utils.getTranslatedString("about.language"), ProgrammingLanguage.getLanguageName()),
				MessageFormat.format(Utils.getTranslatedString("about.xml_versions"), String.join(", ", Utils.compatibleXMLVersions))
		};
		// Each info line gets its own row i (0 to 2) in the single column of the inner panel.
		for (int i = 0; i < lines.length; i++) {
			gbc = new GridBagConstraints(0, i, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(0, 0, 5, 0), 0, 0);
			infoPanel.add(new JLabel(lines[i]), gbc);
		}
		gbc = new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 0, 10), 0, 0);
		add(infoPanel, gbc);

		// The system information can be selected and copied into a bug report.
		JTextArea system = new JTextArea(Utils.getSystemInformation());
		system.setEditable(false);
		system.setOpaque(false);
		// Uses the label font and no background so the text area reads like the labels above it.
		system.setFont(UIManager.getFont("Label.font"));
		JPanel systemPanel = new JPanel();
		systemPanel.setLayout(new GridBagLayout());
		systemPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("about.system")));
		gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 5), 0, 0);
		systemPanel.add(system, gbc);
		gbc = new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 10, 5, 10), 0, 0);
		add(systemPanel, gbc);

		// Filler with weightx 1 pushes the Close button to the right edge.
		gbc = new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0);
		add(new JPanel(), gbc);
		gbc = new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		add(closeButton, gbc);
		closeButton.addActionListener(this);

		// ESC closes the dialog like the Close button.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Routes ESC through actionPerformed with closeButton as the source; any other
				// source would be ignored there.
				AboutDialog.this.actionPerformed(new ActionEvent(closeButton, 0, ""));
			}
		});
		// Enter anywhere in the dialog also presses Close.
		getRootPane().setDefaultButton(closeButton);

		// Packs first because centering needs the final size.
		pack();
		Utils.setCenterToScreen(this);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Requested on windowOpened, since focus can only move to a component that is
				// already showing.
				closeButton.requestFocus();
			}
		});
	}

	/**
	 * Closes the dialog when the Close button is pressed.
	 * @param event The event.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Events from any source other than closeButton are ignored.
		if (event.getSource() == closeButton)
			dispose();
	}

	/**
	 * Shows the dialog and returns when it is closed.
	 */
	public void showDialog() {
		// Blocks until dispose() is called, because the dialog is modal.
		setVisible(true);
	}
}
