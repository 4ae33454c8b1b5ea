package privalor.exercises;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import privalor.Utils;

/**
 * Information on Trakla exercises: the deadline of each exercise, read from the optional
 * attribute deadline="yyyy-mm-dd hh:mm" of its Exercise element in the exercise file, and shown
 * in the date format of the translation (trakla.date_format).
 */
public class TraklaExerciseInformation extends ExerciseInformation {

	/**
	 * Creates the Trakla information.
	 */
	public TraklaExerciseInformation() {
	}

	/**
	 * Returns the caption of the deadline column.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {Utils.getTranslatedString("trakla.deadline")};
	}

	/**
	 * Returns the deadline of the exercise, or "" when it has none.
	 * @param exerciseId The id of the exercise.
	 */
	@Override
	public String[] getInformation(String exerciseId) {
		String deadline = "";
		if (Exercises.getXMLDocument() != null) {
			try {
				XPath xpath = XPathFactory.newInstance().newXPath();
				// When several Exercise elements share the id, only the first in document order is
				// read.
				Node node = (Node) xpath.evaluate("//Exercise[@id='" + exerciseId + "']/@deadline",
						Exercises.getXMLDocument(), XPathConstants.NODE);
				if (node != null) {
					deadline = node.getNodeValue();
					// A date in another form is shown as it is written.
					try {
						deadline = Utils.convertDateToString(Utils.convertDate(deadline.trim()));
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				// Any failure of the lookup leaves the cell empty, so the exercise still gets its
				// row in the list.
				deadline = "";
			}
		}
		// Always one value, to match the single column given by getColumnNames.
		return new String[] {deadline};
	}
}
