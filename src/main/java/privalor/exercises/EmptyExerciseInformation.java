package privalor.exercises;

/**
 * No extra information: used for exercises that are not submitted and for the POST type.
 */
public class EmptyExerciseInformation extends ExerciseInformation {

	/**
	 * Creates the empty information.
	 */
	public EmptyExerciseInformation() {
	}

	/**
	 * Returns no columns.
	 */
	@Override
	public String[] getColumnNames() {
		// An empty array rather than null, so callers can iterate or take the length without a
		// null check.
		return new String[0];
	}

	/**
	 * Returns no values.
	 * @param exerciseId The id of the exercise.
	 */
	@Override
	public String[] getInformation(String exerciseId) {
		return new String[0];
	}
}
