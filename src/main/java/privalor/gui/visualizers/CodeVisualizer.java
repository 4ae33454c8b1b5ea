package privalor.gui.visualizers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import privalor.State;
import privalor.Utils;

/**
 * The code area of the main view. It shows the program with the current line highlighted and
 * pointed by the arrow. Besides the code that is executed it keeps the visible code of an
 * exercise (shown instead of the executed code) and the hidden code (executed after it but not
 * shown). In interactive mode it is the log of the executed commands, and commands typed while
 * the program is busy wait in a buffer.
 */
@SuppressWarnings("serial")
public class CodeVisualizer extends SimpleCodeVisualizer {

	/** What the pane shows: the default view, the executed code, or the executed and hidden code. */
	private static final int VIEW_DEFAULT = 0, VIEW_EXECUTED = 1, VIEW_HIDDEN = 2;

	/** Set while the dragged arrow is above or below the visible lines; the code then scrolls. */
	public boolean scrollUp, scrollDown;

	/** The visible code of an exercise, or null. */
	private String visibleCode;

	/** The hidden code of an exercise, or null. */
	private String hiddenCode;

	/** What the pane shows. */
	private int view = VIEW_DEFAULT;

	/** Interactive commands waiting to be added to the code. */
	private final StringBuilder buffer = new StringBuilder();

	/** Do the arrow keys move the caret (true) or step the program (false). */
	private boolean arrowKeysEnabled = true;

	/** Timer that scrolls the code while the arrow is dragged outside the visible lines. */
	private final Timer scrollTimer;

	/**
	 * Creates the code area.
	 * @param area The drawing area.
	 */
	public CodeVisualizer(DrawingArea area) {
		super(area);
		// The code area keeps its title in interactive mode too; the command input has its own.
		setBorder(Utils.getBorder("main.code_area"));
		scrollTimer = new Timer(60, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scrollByArrow();
			}
		});
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The timer ticks only while the area is displayed; removeNotify stops it.
		scrollTimer.start();
	}

	@Override
	public void removeNotify() {
		scrollTimer.stop();
		super.removeNotify();
	}

	/**
	 * Scrolls the code one step up or down while the arrow is dragged beyond the visible lines.
	 * The flags are cleared when the end is reached.
	 */
	private void scrollByArrow() {
		if (!scrollUp && !scrollDown) {
			return;
		}
		JScrollBar bar = scroll.getVerticalScrollBar();
		int value = bar.getValue() + (scrollDown ? 1 : -1) * bar.getUnitIncrement();
		// Clamped to [minimum, maximum - visibleAmount]. For example, with maximum 500 and visible
		// amount 200, the value never goes above 300.
		value = Math.max(bar.getMinimum(), Math.min(value, bar.getMaximum() - bar.getVisibleAmount()));
		// An unchanged value means the end is reached; clearing the flags makes the following
		// timer ticks return at once.
		if (value == bar.getValue()) {
			scrollUp = false;
			scrollDown = false;
		} else {
			bar.setValue(value);
		}
	}

	/**
	 * Follows the line changes of the program: the arrow and the highlight move to the current
	 * line.
	 * @param e The event of the State.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("line".equals(e.getActionCommand()) && e.getSource() instanceof State) {
			// The line is read now on the calling thread, and the posted task uses this copy even
			// if the state moves on.
			final int line = ((State) e.getSource()).getLine();
			scrollUp = false;
			scrollDown = false;
			Runnable r = new Runnable() {
				public void run() {
					// The program may have been reset before a posted task runs; then the line is
					// not set.
					if (area.getController() != null && area.getController().isParsed) {
						setCurrentLine(line);
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		}
	}

	/**
	 * While a program runs, the left and right arrow keys step back and forward. The other keys
	 * edit the code as usual: the command handling of Enter and Up/Down belongs to the
	 * interactive input area only.
	 * @param e The key event.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (!arrowKeysEnabled && (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT)) {
			// Consumed so that the text pane does not also move its caret.
			e.consume();
			if (e.getKeyCode() == KeyEvent.VK_LEFT && area.isUndoEnabled()) {
				area.actionPerformed(new ActionEvent(area.getBackButton(), 0, ""));
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && area.isPlayEnabled()) {
				area.actionPerformed(new ActionEvent(area.getPlayButton(), 0, ""));
			}
		}
	}

	/**
	 * Gives the arrow keys back their normal use in the code.
	 */
	public void enableArrowKeys() {
		arrowKeysEnabled = true;
	}

	/**
	 * Makes the left and right arrow keys step the program.
	 */
	void disableArrowKeys() {
		arrowKeysEnabled = false;
	}

	/**
	 * Returns the executed code. It is the text of the pane when the pane shows the code itself.
	 * @return The code.
	 */
	@Override
	public String getCode() {
		if (isPaneTheCode()) {
			return super.getCode();
		}
		// When the pane shows something else, the code is the copy stored by captureCode or
		// setCode.
		return code == null ? "" : code;
	}

	/**
	 * Is the text of the pane the code (and not the visible or hidden code of an exercise shown
	 * with it or instead). Without an exercise every view shows the code itself.
	 * @return True if the pane holds the code.
	 */
	private boolean isPaneTheCode() {
		// In the hidden view with no hidden code the pane shows code + "", which is the code
		// itself, so the pane still holds it.
		return visibleCode == null && (view != VIEW_HIDDEN || getHiddenCode().isEmpty());
	}

	/**
	 * Sets the executed code and shows it according to the current view.
	 * @param code The code.
	 */
	@Override
	public void setCode(String code) {
		this.code = code;
		refreshView();
	}

	/**
	 * Takes the text of the pane as the code before the pane starts to show something else.
	 */
	private void captureCode() {
		// Must run before the view or the visible code changes; otherwise edits made in the pane
		// are lost when refreshView replaces its text.
		if (isPaneTheCode()) {
			code = super.getCode();
		}
	}

	/**
	 * Puts the text of the current view into the pane.
	 */
	private void refreshView() {
		String text = code == null ? "" : code;
		if (view == VIEW_HIDDEN) {
			text = text + getHiddenCode();
		} else if (view == VIEW_DEFAULT && visibleCode != null) {
			text = visibleCode;
		}
		codeArea.setText(text);
	}

	/**
	 * Shows the executed code (true, the developer view) or the default view (false): the
	 * visible code of an exercise, otherwise the code itself.
	 * @param executed True to show the executed code.
	 */
	public void showCode(boolean executed) {
		captureCode();
		view = executed ? VIEW_EXECUTED : VIEW_DEFAULT;
		refreshView();
	}

	/**
	 * Shows the executed code followed by the hidden code (true, the developer view) or the
	 * default view (false).
	 * @param hidden True to show the hidden code.
	 */
	public void showHiddenCode(boolean hidden) {
		captureCode();
		view = hidden ? VIEW_HIDDEN : VIEW_DEFAULT;
		refreshView();
	}

	/**
	 * Shows the visible code. If it is editable, it becomes the code itself; otherwise it is only
	 * shown and the executed code is kept apart.
	 * @param editable True if the visible code is the code to edit and execute.
	 */
	public void showVisibleCode(boolean editable) {
		captureCode();
		if (editable && visibleCode != null) {
			// The visible code becomes the executed code and is cleared, so afterwards the pane
			// holds the code itself and getCode reads the pane.
			code = visibleCode;
			visibleCode = null;
		}
		view = VIEW_DEFAULT;
		refreshView();
	}

	/**
	 * Sets the visible code of an exercise; null for a plain program.
	 * @param visibleCode The visible code.
	 */
	public void setVisibleCode(String visibleCode) {
		captureCode();
		this.visibleCode = visibleCode;
		// Only the default view shows the visible code, so the other views keep their text.
		if (view == VIEW_DEFAULT) {
			refreshView();
		}
	}

	/**
	 * Returns the visible code: the visible code of an exercise, otherwise the code.
	 * @return The visible code.
	 */
	public String getVisibleCode() {
		return visibleCode != null ? visibleCode : getCode();
	}

	/**
	 * Sets the hidden code of an exercise; null for a plain program.
	 * @param hiddenCode The hidden code.
	 */
	public void setHiddenCode(String hiddenCode) {
		this.hiddenCode = hiddenCode;
		if (view == VIEW_HIDDEN) {
			refreshView();
		}
	}

	/**
	 * Returns the hidden code.
	 * @return The hidden code, or "" if there is none.
	 */
	public String getHiddenCode() {
		return hiddenCode == null ? "" : hiddenCode;
	}

	/**
	 * Shows or hides the arrow of the current line, and with it the highlight of the line.
	 * @param visible True to show the arrow.
	 */
	public void setArrowVisible(boolean visible) {
		arrowIsVisible = visible;
		lnv.setArrowVisible(visible);
		if (!visible) {
			resetHighlight();
		}
	}

	/**
	 * Moves the arrow and the highlight to a line.
	 * @param line The 1-based line.
	 */
	public void setCurrentLine(int line) {
		lnv.moveArrowToLine(line);
	}

	/**
	 * Interactive mode: keeps a command typed while the program is busy, to be added to the code
	 * later.
	 * @param command The command, ending in a line break.
	 */
	public void addCodeToBuffer(String command) {
		buffer.append(command);
	}

	/**
	 * Discards the commands waiting in the buffer.
	 */
	public void clearBuffer() {
		buffer.setLength(0);
	}

	/**
	 * Adds the commands waiting in the buffer to the code.
	 */
	void flushBuffer() {
		if (buffer.length() == 0) {
			return;
		}
		String current = getCode();
		// A newline is added so the first buffered command starts on its own line: "x = 1" plus
		// "print(x)\n" gives "x = 1\nprint(x)\n".
		if (current.length() > 0 && !current.endsWith("\n")) {
			current = current + "\n";
		}
		String commands = buffer.toString();
		// Cleared before setCode, so the same commands are never appended twice.
		buffer.setLength(0);
		setCode(current + commands);
	}
}
