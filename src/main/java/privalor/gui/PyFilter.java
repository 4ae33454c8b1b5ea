package privalor.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import privalor.Utils;

/**
 * File chooser filter that shows folders and Python files (.py, in any letter case).
 */
public class PyFilter extends FileFilter {

	/**
	 * Creates the filter.
	 */
	public PyFilter() {
	}

	/**
	 * Accepts folders and files whose name ends with ".py".
	 * @param f The file.
	 */
	@Override
	public boolean accept(File f) {
		// Folders always pass, so the user can move through them; case is ignored, so "A.PY"
		// matches too.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".py");
	}

	/**
	 * Returns the description of the filter shown in the file chooser.
	 */
	@Override
	public String getDescription() {
		return Utils.getTranslatedString("main.python_files");
	}
}
