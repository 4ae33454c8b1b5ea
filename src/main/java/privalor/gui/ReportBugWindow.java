package privalor.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import privalor.Utils;
import privalor.exercises.Exercise;

/**
 * The form of Feedback → Send feedback and Feedback → Report bug. The user's message is sent
 * through Utils.submitFeedback (a bug report goes to the developers only) together with the
 * exercise, the code and the events of the run; feedback on an exercise is also sent through
 * Utils.submitExerciseFeedback. The window then tells whether the text was sent.
 */
@SuppressWarnings("serial")
public class ReportBugWindow extends JDialog implements ActionListener {

	private Exercise exercise;
	private boolean feedback;
	private String events;
	private String code;
	private boolean interactiveMode;

	private JTextArea message = new JTextArea(10, 40);

	private JButton
		sendButton   = new JButton(Utils.getTranslatedString("report.send")),
		cancelButton = new JButton(Utils.getTranslatedString("general.cancel"));

	/**
	 * Builds the form.
	 * @param exercise The current exercise, or null.
	 * @param feedback True for feedback, false for a bug report.
	 * @param events The events of the run, one per line.
	 * @param code The code in the editor.
	 * @param interactiveMode True when the program is in interactive mode.
	 */
	public ReportBugWindow(Exercise exercise, boolean feedback, String events, String code, boolean interactiveMode) {
		this.exercise = exercise;
		this.feedback = feedback;
		this.events = events;
		this.code = code;
		this.interactiveMode = interactiveMode;

		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Utils.removeMnemonic(Utils.getTranslatedString(feedback ? "main.send_feedback" : "main.report_bug")));
		setLayout(new GridBagLayout());

		// One label explains either feedback or a bug report, chosen by the mode.
		JLabel info = new JLabel(Utils.getTranslatedString(feedback ? "report.feedback_info" : "report.bug_info"));
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 5, 10), 0, 0);
		add(info, gbc);

		// Long lines wrap at word boundaries, so there is no horizontal scrolling.
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(message);
		// Keeps the message area usable when the dialog gives it less than its preferred size.
		scroll.setMinimumSize(new Dimension(300, 150));
		gbc = new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 10, 5, 10), 0, 0);
		add(scroll, gbc);

		// Filler with weightx 1 pushes Send and Cancel to the right edge.
		gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0);
		add(new JPanel(), gbc);
		gbc = new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		add(sendButton, gbc);
		sendButton.addActionListener(this);
		gbc = new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 10), 0, 0);
		add(cancelButton, gbc);
		cancelButton.addActionListener(this);

		// ESC takes the same path as Cancel.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// ESC takes the Cancel path even while sending, because only the source is
				// checked, not whether the button is enabled.
				ReportBugWindow.this.actionPerformed(new ActionEvent(cancelButton, 0, ""));
			}
		});

		pack();
		Utils.setCenterToScreen(this);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				message.requestFocus();
			}
		});
	}

	/**
	 * Sends the message (Send) or closes the window (Cancel).
	 * @param event The event.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == cancelButton) {
			dispose();
		}
		else if (event.getSource() == sendButton) {
			// A message of only whitespace counts as empty; the form stays open for the user to
			// write it.
			if (message.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, Utils.getTranslatedString("report.empty"),
						Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
				return;
			}
			send();
		}
	}

	/**
	 * Builds the text to send: the message, the exercise, and for a bug report the mode, the
	 * code and the events.
	 */
	private String buildText() {
		// The message comes first; each further part follows after a blank line.
		StringBuilder text = new StringBuilder(message.getText());
		if (exercise != null)
			text.append("\n\nExercise: " + exercise.getExerciseId() + " (" + exercise.getName() + ")");
		// Only a bug report carries the mode, the code and the events.
		if (!feedback) {
			text.append("\n\nInteractive mode: " + interactiveMode);
			text.append("\n\nCode:\n" + code);
			text.append("\n\nEvents:\n" + events);
		}
		return text.toString();
	}

	/**
	 * Sends the text off the event thread, then tells the result and closes the window.
	 */
	private void send() {
		// The text and the message are read here on the event thread, before the worker starts,
		// because Swing components are not to be read from the background thread.
		final String text = buildText();
		final String userMessage = message.getText();
		// Send and Cancel are disabled while the text goes out, so Send cannot be pressed twice.
		sendButton.setEnabled(false);
		cancelButton.setEnabled(false);
		message.setEditable(false);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		new SwingWorker<Boolean, Object>() {
			@Override
			protected Boolean doInBackground() {
				// !feedback marks a bug report, which goes to the developers only.
				boolean sent = Utils.submitFeedback(text, !feedback);
				// Feedback on an exercise also goes to the exercise feedback form, as the submit
				// dialog of an exercise does; its answer does not change the result shown.
				if (feedback && exercise != null)
					Utils.submitExerciseFeedback(userMessage, exercise.getExerciseId() + " (" + exercise.getName() + ")");
				return sent;
			}

			@Override
			protected void done() {
				// An exception from the background task counts as not sent.
				boolean sent = false;
				try {
					sent = get();
				} catch (Exception e) {
					sent = false;
				}
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				if (sent)
					JOptionPane.showMessageDialog(ReportBugWindow.this, Utils.getTranslatedString("report.sent"),
							Utils.getTranslatedString("info.title"), JOptionPane.INFORMATION_MESSAGE, null);
				else
					JOptionPane.showMessageDialog(ReportBugWindow.this, Utils.getTranslatedString("report.not_sent"),
							Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
				// The window closes after the result has been shown, whether the text was sent or
				// not.
				dispose();
			}
		}.execute();
	}
}
