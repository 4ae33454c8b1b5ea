/*
 * Shows a Python error as a dark-red-on-pink box labelled with its error type. A left click while
 * simulation is allowed asks the controller to show the error. showError opens a modal dialog with
 * the message and draws the box in a stronger pink until the dialog closes.
 */
package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import privalor.Utils;
import privalor.gui.MainWindow;

/**
 * Visualizes different Python errors.
 */
public class ErrorVisualizer extends ValueVisualizer {

	private privalor.Error error;

	public ErrorVisualizer(privalor.Error v, DrawingArea area) {
		super(v, area);
		backColor = new Color(255, 205, 205);
		borderColor = new Color(127, 0, 0);
		textColor = new Color(127, 0, 0);

		this.text = v.getErrorType();
		this.error = v;
	}

	@Override
	public InteractiveContainer createMovingContainer() {
		// The dragged copy is a fresh ErrorVisualizer for the same error, sized to its preferred
		// size at the origin.
		InteractiveContainer moving = new ErrorVisualizer(this.getError(), this.area);
		Dimension size = moving.getPreferredSize();
		moving.setBounds(0, 0, size.width, size.height);
		return moving;
	}

	public privalor.Error getError() {
		return error;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// With simulation disabled, left clicks are swallowed; any other button goes to the
		// superclass handler.
		if (!area.isSimulationAllowed() && e.getButton() == MouseEvent.BUTTON1) {
			return;
		}
		if (area.isSimulationAllowed() && e.getButton() == MouseEvent.BUTTON1) {
			area.getController().showError();
		} else {
			super.mouseClicked(e);
		}
	}

	/**
	 * Shows exception message in new window.
	 */
	public void showError() {
		backColor = new Color(255, 140, 170);
		repaint();
		String message = ((privalor.Error) value).toRawString();
		// A raw message shorter than two characters is replaced by the error type.
		if (message.length() < 2) {
			message = ((privalor.Error) value).getErrorType();
		}
		// The dialog is modal, so this call returns only after the user closes it, and only then
		// is the normal background restored below.
		JOptionPane.showMessageDialog(MainWindow.mainFrame,
									  Utils.getTranslatedString("info.exec_error") + "\n\n" + message,
									  Utils.getTranslatedString("info.error_title"),
									  JOptionPane.ERROR_MESSAGE,
									  null);
		backColor = new Color(255, 205, 205);
		repaint();
	}

}
