/*
 * Poses one quiz question in a dialog and scores the reply against its expected answers. ask
 * builds the inputs from the option list: a text field when there are none, otherwise check boxes
 * or radio buttons. It places them in a tab next to a read-only copy of the controller's visible
 * code, shows the dialog, and then reads the inputs to decide the result. A correct reply adds the
 * question's points to the owning exercise through addPoints and addQuestionPoints. ask sets the
 * asked flag, reset clears it, and isAsked reports it.
 */
package privalor.exercises;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import privalor.Controller;
import privalor.Utils;
import privalor.gui.visualizers.CodeVisualizer;

public class Question {
	private String text;
	private String noResult;
	private String title;
	private boolean checkboxes;
	private boolean atEnd;
	/**
	 * Expected answers. A text question compares only the first entry; a choice question needs
	 * every entry selected and nothing else.
	 */
	private ArrayList<String> answer;
	/**
	 * Choices shown to the user; an empty list means free text input.
	 */
	private ArrayList<String> options;
	private boolean asked;
	private int points;
	private Exercise exercise;
	/**
	 * Width in pixels of the text field; zero or less falls back to 300.
	 */
	private int width;

	public Question(String text, String title, String noResult, ArrayList<String> answer, ArrayList<String> options, boolean checkboxes, boolean atEnd, int points, int width, Exercise exercise) {
		this.text = text;
		this.noResult = noResult;
		this.title = title;
		this.checkboxes = checkboxes;
		this.answer = answer;
		this.options = options;
		asked = false;
		this.points = points;
		this.exercise = exercise;
		this.atEnd = atEnd;
		this.width = width;
	}
	
	// Ask a question, remember that it has been asked
	public boolean ask(final Controller controller) {
		asked = true;
		final JTextField answerField = new JTextField();
		answerField.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent event) {
				// Enter hides the nearest enclosing JDialog, found by walking up the parent chain;
				// the field's text is then scored as the reply.
				if(event.getKeyCode() == KeyEvent.VK_ENTER) {
					Component c = answerField;
					while(c != null) {
						if(c instanceof JDialog) {
							((JDialog)c).setVisible(false);
							return;
						}
						c = c.getParent();
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent event) {
				
			}

			@Override
			public void keyTyped(KeyEvent event) {
				
			}
		});
		if(width > 0) {
			answerField.setPreferredSize(new Dimension(width, answerField.getPreferredSize().height));
			answerField.setMaximumSize(new Dimension(width, answerField.getPreferredSize().height));
			answerField.setSize(new Dimension(width, answerField.getPreferredSize().height));
		}
		else {
			answerField.setPreferredSize(new Dimension(300, answerField.getPreferredSize().height));
			answerField.setMaximumSize(new Dimension(300, answerField.getPreferredSize().height));
			answerField.setSize(new Dimension(300, answerField.getPreferredSize().height));
		}
		JComponent[] inputs = {};
		if(options.size() == 0) {
			// The text is split on the two-character sequence backslash-n, not on a real newline.
			// For example, "One\nTwo" with a literal backslash gives two labels, plus one extra
			// slot for the field panel.
			inputs = new JComponent[text.split("\\\\n").length + 1];
			String[] parts = text.split("\\\\n");
			for(int i = 0; i < parts.length; i++) {
				
				inputs[i] = new JLabel(parts[i]);
			}
			JPanel strPanel = new JPanel();
			strPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
			strPanel.add(answerField);
			inputs[inputs.length - 1] = strPanel;
		}
		else if(options.size() > 1 && checkboxes) {
			ArrayList<JComponent> boxes = new ArrayList<JComponent>();
			String[] parts = text.split("\\\\n");
			for(String part : parts) {
				boxes.add(new JLabel(part));
			}
			for(String option : options) {
				boxes.add(new JCheckBox(option));
			}
			inputs = boxes.toArray(inputs);
		}
		else if(options.size() > 1 && !checkboxes) {
			ArrayList<JComponent> boxes = new ArrayList<JComponent>();
			String[] parts = text.split("\\\\n");
			for(String part : parts) {
				boxes.add(new JLabel(part));
			}
			// The buttons share a group, so at most one can be selected.
			ButtonGroup group = new ButtonGroup();
			for(String option : options) {
				JRadioButton button = new JRadioButton(option);
				group.add(button);
				boxes.add(button);
			}
			inputs = boxes.toArray(inputs);
		}
		final JTabbedPane tabs = new JTabbedPane();
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridBagLayout());
		int row = 0;
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0);
		for(JComponent comp : inputs) {
			gbc = new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0);
		    panel1.add(comp, gbc);
		    row++;
		}
		// A last empty panel with weight 1.0 takes up all spare space, which keeps the inputs
		// packed at the top left.
		gbc = new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0);
		panel1.add(new JPanel(), gbc);
		tabs.addTab(Utils.getTranslatedString("info.question"), panel1);
		final JPanel panel2 = new JPanel();
		final CodeVisualizer cv = new CodeVisualizer(controller.getArea());
		// The code view starts at 10 by 10 so it does not widen the dialog while the question tab
		// is showing.
		cv.setPreferredSize(new Dimension(10, 10));
		cv.setSize(new Dimension(10, 10));
		cv.setCodeReadonly(true);
		cv.getLineNumberVisualizer().disableLineNumbers();
		cv.setArrowVisible(true);
		cv.setCode(controller.getArea().getCodeVisualizer().getVisibleCode());
		panel2.add(cv);
		tabs.addTab(Utils.getTranslatedString("main.code_area"), panel2);
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				// Index 1 is the code tab. Its view gets the controller's current line and a size
				// of 500 high by at least 450 wide, or the question panel's width when that is
				// wider. Going back to the question tab shrinks it again.
				if(tabs.getSelectedIndex() == 1) {
					cv.setCurrentLine(controller.getState().getLine());
					cv.setSize(new Dimension(Math.max(450, panel1.getWidth()), 500));
					cv.setPreferredSize(new Dimension(Math.max(450, panel1.getWidth()), 500));
				}
				else {
					cv.setSize(new Dimension(10, 10));
					cv.setPreferredSize(new Dimension(10, 10));
				}
				// Each ancestor up to the dialog is resized to its preferred size. The dialog is
				// then fixed at that size, has its OK button disabled while the code tab is open,
				// and is positioned again.
				Component c = cv;
				while(c != null) {
					c.setSize(c.getPreferredSize());
					c.validate();
					if(c instanceof JDialog) {
						c.setMinimumSize(c.getPreferredSize());
						c.setSize(c.getPreferredSize());
						c.validate();
						setButtonState(tabs.getSelectedIndex() != 1, ((JDialog)c).getContentPane());
						Utils.setDialogPosition((JDialog)c);
						break;
					}
					c = c.getParent();
				}
			}
		});
		tabs.setFocusable(false);
		JComponent[] comps = {tabs};
		Utils.showDialog(comps, title, JOptionPane.QUESTION_MESSAGE, true);
		if(options.size() == 0) {
			String s = answerField.getText();
			// Free text must match the first answer exactly, with case and spaces counted.
			if(s.equals(answer.get(0))) {
				exercise.addPoints(points);
				exercise.addQuestionPoints(points);
			}
			return s.equals(answer.get(0));
		}
		else {
			// Each selected correct option is struck off a copy of the answers, and a selected
			// option not in the list fails at once. For example, with answers [A, C], selecting A
			// and C empties the copy and scores; A alone leaves [C]; A and B returns false at B.
			ArrayList<String> answers = new ArrayList<String>(answer);
			for(Object comp : inputs) {
				if(comp instanceof JToggleButton) {
					JToggleButton button = (JToggleButton) comp;
					if(button.isSelected() && answers.contains(button.getText())) {
						answers.remove(button.getText());
					}
					else if(button.isSelected() && !answers.contains(button.getText())) {
						return false;
					}
				}
			}
			if(answers.size() == 0) {
				exercise.addPoints(points);
				exercise.addQuestionPoints(points);
			}
			return answers.size() == 0;
		}
	}

	public int getPoints() {
		return points;
	}

	public String getResultText() {
		return noResult;
	}

	public boolean isAsked() {
		return asked;
	}

	public void reset() {
		asked = false;
	}

	private void setButtonState(boolean enabled, Container c) {
		// Finds OK buttons by their translated label, searching the whole component tree
		// recursively.
		if(c instanceof JButton && ((JButton)c).getText().equals(Utils.getTranslatedString("general.OK"))) {
			c.setEnabled(enabled);
		}
		for(Component comp : c.getComponents()) {
			if(comp instanceof Container) {
				setButtonState(enabled, (Container)comp);
			}
		}
	}

	public boolean showAtEnd() {
		return atEnd;
	}
}
