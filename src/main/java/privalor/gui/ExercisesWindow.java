package privalor.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import privalor.Utils;
import privalor.exercises.Exercise;
import privalor.exercises.ExerciseInformation;
import privalor.exercises.Exercises;
import privalor.exercises.SubmittableExercise;

/**
 * The list of the courses, rounds and exercises of the exercise file, with the description of
 * the selected exercise. In open mode (File → Open exercise) the user picks an exercise and it is
 * loaded; in help mode (Help → Exercise help) the exercises are only shown. The window is modal.
 */
@SuppressWarnings("serial")
public class ExercisesWindow extends JDialog implements ActionListener {

	/**
	 * True when the exercise list could not be loaded.
	 */
	public boolean errorOccurred = false;

	private boolean helpMode;
	/**
	 * Set to false only by openSelected after an exercise loads; any other way of closing, or a
	 * failed list load, leaves it true.
	 */
	private boolean cancelled = true;
	private Exercise exercise = null;

	/**
	 * Course, round, exercise name and id of each row of the table.
	 */
	private ArrayList<String[]> rows = new ArrayList<String[]>();

	private JTable table;
	private JEditorPane description = new JEditorPane();

	/**
	 * The Open button is only placed in open mode; closeButton is made in the constructor, where
	 * its caption depends on the mode.
	 */
	private JButton
		openButton  = new JButton(Utils.getTranslatedString("exercises.open")),
		closeButton;

	/**
	 * Loads the exercise list and builds the window. When the list cannot be loaded, an error is
	 * shown and errorOccurred is set.
	 * @param helpMode True to only show the exercises, false to pick one and load it.
	 */
	public ExercisesWindow(boolean helpMode) {
		this.helpMode = helpMode;
		// One button and one handler serve as Close in help mode and as Cancel in open mode.
		closeButton = new JButton(Utils.getTranslatedString(helpMode ? "general.close" : "general.cancel"));

		// An exercise file of the wrong kind or version throws an Error after Exercises has
		// already told the user.
		boolean errorShown = false;
		try {
			Exercises.loadXML(SubmittableExercise.courseID);
		} catch (UnsupportedClassVersionError e) {
			errorShown = true;
		}
		// A null document means the list could not be loaded; the window is left unbuilt, table
		// stays null, and setVisible will not show it.
		if (Exercises.getXMLDocument() == null) {
			errorOccurred = true;
			// Skip a second message when Exercises has already told the user.
			if (!errorShown)
				JOptionPane.showMessageDialog(MainWindow.mainFrame,
						MessageFormat.format(Utils.getTranslatedString("exercises.load_error"), Exercises.getAddress()),
						Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
			return;
		}

		// Modal, so setVisible(true) returns only after dispose, and the caller then reads
		// isCancelled and getExercise.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Utils.removeMnemonic(Utils.getTranslatedString(helpMode ? "main.exercise_help" : "main.open_exercise")));
		setLayout(new GridBagLayout());

		// The table must exist before the layout below uses it and before setKeyboardShortcuts
		// binds Enter to it.
		createTable();

		String source = Exercises.builtInExercisesInUse ? Utils.getTranslatedString("exercises.built_in")
				: MessageFormat.format(Utils.getTranslatedString("exercises.source"), Exercises.getAddress());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0);
		add(new JLabel(source), gbc);

		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setPreferredSize(new Dimension(450, 350));
		gbc = new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0);
		add(tableScroll, gbc);

		description.setContentType("text/html");
		description.setEditable(false);
		JScrollPane descriptionScroll = new JScrollPane(description);
		descriptionScroll.setPreferredSize(new Dimension(350, 350));
		gbc = new GridBagConstraints(2, 1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0);
		add(descriptionScroll, gbc);

		createButtons();
		setKeyboardShortcuts();

		// Selecting the first row fires showDescription; with no exercises nothing is selected and
		// Open stays disabled.
		if (rows.size() > 0)
			table.setRowSelectionInterval(0, 0);
		openButton.setEnabled(table.getSelectedRow() >= 0);

		pack();
		Utils.setCenterToScreen(this);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				table.requestFocus();
			}
		});
	}

	/**
	 * Fills the table from the exercise document: one row per exercise, with the extra columns
	 * of the current submit type.
	 */
	private void createTable() {
		ExerciseInformation information = SubmittableExercise.getExerciseInformation();
		String[] infoColumns = information.getColumnNames();
		// Three fixed columns, then the extra ones; for Trakla that is 4 columns: course, round,
		// exercise and deadline.
		String[] columns = new String[3 + infoColumns.length];
		columns[0] = Utils.getTranslatedString("exercises.course");
		columns[1] = Utils.getTranslatedString("exercises.round");
		columns[2] = Utils.getTranslatedString("exercises.exercise");
		System.arraycopy(infoColumns, 0, columns, 3, infoColumns.length);

		// Read-only cells, so a double-click opens the exercise instead of starting an edit.
		DefaultTableModel model = new DefaultTableModel(columns, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		// Courses are found at any depth, but rounds and exercises only as direct children.
		NodeList courses = Exercises.getXMLDocument().getElementsByTagName("Course");
		for (int i = 0; i < courses.getLength(); i++) {
			Element course = (Element) courses.item(i);
			for (Element round : getChildren(course, "Round")) {
				for (Element ex : getChildren(round, "Exercise")) {
					String[] row = {course.getAttribute("name"), round.getAttribute("name"),
							ex.getAttribute("name"), ex.getAttribute("id")};
					// rows also keeps the id, which is not shown. Its indices match the model
					// rows, and view rows are used as indices into it, which holds while the table
					// has no sorter or filter.
					rows.add(row);
					String[] info = information.getInformation(row[3]);
					Object[] cells = new Object[columns.length];
					cells[0] = row[0];
					cells[1] = row[1];
					cells[2] = row[2];
					// Values beyond the column count are dropped and missing ones leave null
					// cells; 2 values for 1 extra column copy only the first.
					System.arraycopy(info, 0, cells, 3, Math.min(info.length, infoColumns.length));
					model.addRow(cells);
				}
			}
		}

		table = new JTable(model);
		// Single selection, so getSelectedRow names the one chosen exercise.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change loads a description, not each step
				// while the selection is still moving.
				if (!e.getValueIsAdjusting())
					showDescription();
			}
		});
		// Double-click opens the exercise, as the Open button does.
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// In help mode a double-click does nothing.
				if (e.getClickCount() == 2 && !ExercisesWindow.this.helpMode)
					openSelected();
			}
		});
	}

	/**
	 * Returns the child elements of the element with the given name.
	 */
	private static ArrayList<Element> getChildren(Element element, String name) {
		ArrayList<Element> children = new ArrayList<Element>();
		// Only direct children are walked, so elements of that name deeper in the tree are not
		// included.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && node.getNodeName().equals(name))
				children.add((Element) node);
		return children;
	}

	/**
	 * Shows the description of the selected exercise.
	 */
	private void showDescription() {
		int row = table.getSelectedRow();
		// The Open state follows the selection every time it changes.
		openButton.setEnabled(row >= 0);
		if (row < 0) {
			description.setText("");
			return;
		}
		String[] data = rows.get(row);
		// Each selection loads the exercise again, only for its description; the arguments are
		// name, round, course, id.
		Exercise ex = Exercises.loadExercise(data[2], data[1], data[0], data[3]);
		if (ex == null)
			description.setText("<HTML><HEAD></HEAD><BODY><FONT color=\"red\">" + Utils.getTranslatedString("trakla.not_found") + "</FONT></BODY></HTML>");
		else
			description.setText(ex.getDescription());
		// Scrolls the new description back to its start.
		description.setCaretPosition(0);
	}

	private void createButtons() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		// Filler with weightx 1 pushes the buttons to the right edge.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		buttonPanel.add(new JPanel(), gbc);

		if (!helpMode) {
			gbc = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
					new Insets(0, 5, 0, 0), 0, 0);
			buttonPanel.add(openButton, gbc);
			openButton.addActionListener(this);
		}

		// Column 2 even in help mode; the empty column 1 then takes no width.
		gbc = new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0);
		buttonPanel.add(closeButton, gbc);
		closeButton.addActionListener(this);

		// Row 2 of the window, spanning the four columns used by the table and the description.
		gbc = new GridBagConstraints(0, 2, 4, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 5, 5), 0, 0);
		add(buttonPanel, gbc);
	}

	private void setKeyboardShortcuts() {
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// ESC acts like Close or Cancel.
				ExercisesWindow.this.actionPerformed(new ActionEvent(closeButton, 0, ""));
			}
		});
		// Enter in the table opens the selected exercise instead of moving to the next row.
		if (!helpMode) {
			table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
			table.getActionMap().put("open", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					openSelected();
				}
			});
			// Enter outside the table also presses Open; help mode has no default button.
			getRootPane().setDefaultButton(openButton);
		}
	}

	/**
	 * Opens the selected exercise (Open) or closes the window (Cancel / Close).
	 * @param event The event.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == closeButton)
			dispose();
		else if (event.getSource() == openButton)
			openSelected();
	}

	/**
	 * Loads the selected exercise and closes the window; a malformed exercise is reported and the
	 * window stays open.
	 */
	private void openSelected() {
		int row = table.getSelectedRow();
		// Without a selection there is nothing to open, and the window stays.
		if (row < 0)
			return;
		String[] data = rows.get(row);
		Exercise ex = Exercises.loadExercise(data[2], data[1], data[0], data[3]);
		if (ex == null) {
			JOptionPane.showMessageDialog(this, Utils.getTranslatedString("trakla.not_found"),
					Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		// Set before dispose, so the caller, released when the modal window closes, sees the
		// result.
		exercise = ex;
		cancelled = false;
		dispose();
	}

	/**
	 * Selects the row of the exercise with the given id; an unknown id is ignored.
	 * @param exerciseId The id of the exercise.
	 */
	public void selectRow(String exerciseId) {
		// table is null when the list could not be loaded.
		if (table == null)
			return;
		for (int i = 0; i < rows.size(); i++) {
			// The first row with the id wins.
			if (rows.get(i)[3].equals(exerciseId)) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				return;
			}
		}
	}

	/**
	 * Shows the window and waits until it is closed. Nothing is shown when the list could not be
	 * loaded.
	 * @param visible True to show the window.
	 */
	@Override
	public void setVisible(boolean visible) {
		// Hiding still goes through; only showing a window whose list failed is refused.
		if (visible && errorOccurred)
			return;
		super.setVisible(visible);
	}

	/**
	 * Tells whether no exercise was loaded: the window was cancelled or the list could not be
	 * loaded.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Returns the loaded exercise (null when cancelled).
	 */
	public Exercise getExercise() {
		return exercise;
	}
}
