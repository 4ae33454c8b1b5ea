/*
 * Highlights one source row, or a range of rows, in a text pane: light blue normally and light red
 * for errors. It also moves the caret so the row scrolls into view. Row numbers are turned into
 * character offsets by counting newlines. The last row, end row and error flag are kept so
 * repaintHighlight can redraw the same highlight.
 */
package privalor.gui.visualizers;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Utilities;

class CurrentLineHighlighter {

	private Highlighter.HighlightPainter painter;
	private JTextPane textPane;
	private int currentPosition = -1;
	private int highlightedRow, highlightedEndRow;
	private boolean error;

	public CurrentLineHighlighter(JTextPane textPane) {
		// This green painter is only a default, because every highlightRow call replaces it.
		painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(220, 252, 220));
		this.textPane = textPane;
	}

	/**
	 * Gets position of given row.
	 * @param row - Row start.
	 * @param endRow - Row end.
	 * @return Position.
	 */
	private int[] getPosition(int row, int endRow) {
		int pos = 0;
		// The leading newline shifts indexes by one, so after row-1 searches pos equals the pane
		// offset where that 1-based row starts. For row 3 of "a\nb\nc", the searches find 2 and
		// then 4, and offset 4 is "c".
		String text = "\n" + textPane.getText().replace("\r", "");
		for (int i = 0; i < row - 1; i++) {
			pos = text.indexOf('\n', pos + 1);
			// A row past the last newline yields {0, 0}.
			if (pos == -1) {
				return new int[2];
			}
		}
		Element elem = Utilities.getParagraphElement(textPane, pos);
		int start = elem.getStartOffset();
		int end = 0;
		// A negative endRow means a single row, ending where that row's paragraph ends.
		if (endRow >= 0) {
			pos = 0;
			for (int i = 0; i < endRow - 1; i++) {
				pos = text.indexOf('\n', pos + 1);
				if (pos == -1) {
					return new int[2];
				}
			}
			elem = Utilities.getParagraphElement(textPane, pos);
			end = elem.getEndOffset();
		} else {
			end = elem.getEndOffset();
		}
		return new int[] {start, end};
	}

	/**
	 * Highlights row or several rows.
	 * @param row - Row start.
	 * @param endRow - Row end.
	 * @param error - Determines whether it's error.
	 */
	public void highlightRow(int row, int endRow, boolean error) {
		if (!error) {
			painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(220, 235, 250));
		} else {
			painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(250, 220, 220));
		}
		try {
			textPane.getHighlighter().removeAllHighlights();
			// A negative row only clears the highlight, and is kept so that repaintHighlight
			// clears it too.
			if (row < 0) {
				highlightedRow = row;
				return;
			}

			int[] position = getPosition(row, endRow);
			try {
				// Offsets three rows above and below the target. When the row changes, the caret
				// jumps to one of them instead of the row itself, so nearby rows come into view
				// too.
				int[] positionBefore = getPosition(Math.max(0, row - 3), endRow);
				// Counting newlines and adding one gives the number of rows, which caps row+3.
				int[] positionAfter = getPosition(Math.min(textPane.getText().replaceAll("[^\n]", "").length() + 1, row + 3),
										   endRow);
				if (currentPosition == -1) {
					textPane.setCaretPosition(position[0]);
				} else if (positionBefore[0] < currentPosition && currentPosition != position[0]) {
					textPane.setCaretPosition(positionBefore[0]);
				} else if (currentPosition != position[0]) {
					textPane.setCaretPosition(positionAfter[0]);
				}
			} catch (Exception e) {
				textPane.setCaretPosition(position[0]);
			}

			// The stored offset is what the next call compares against to decide where the caret
			// goes.
			currentPosition = position[0];

			textPane.getHighlighter().addHighlight(position[0], position[1], this.painter);
			highlightedRow = row;
			highlightedEndRow = endRow;
			this.error = error;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Highlights current row again.
	 */
	public void repaintHighlight() {
		highlightRow(highlightedRow, highlightedEndRow, error);
	}
}
