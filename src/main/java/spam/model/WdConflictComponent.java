package spam.model;

/**
 * This object is used as Data Value in displays allowing the selection of WD and QWD conflicts
 * 
 * 
 */
public class WdConflictComponent {
	private final TreePattern.WdConflict conflict;
	/**
	 * Static, so one WD and one QWD selection is shared by all displays.
	 */
	private static WdConflictComponent wdSelected = null;
	private static WdConflictComponent qwdSelected = null;

	public WdConflictComponent(TreePattern.WdConflict conflict) {
		super();
		this.conflict = conflict;
	}

	/**
	 * Returns the conflict object
	 */
	public TreePattern.WdConflict getConflict() {
		return conflict;
	}

	@Override
	public String toString() {
		return "?" + conflict.getVarname();
	}

	/**
	 * Notifies WdConflictComponent that the selected Conflict has changed
	 * Returns the selection that actually changed
	 */
	public static WdConflictComponent wdSelectionChanged(WdConflictComponent newC) {
		// Same object again returns null, so callers can skip updates; passing null clears the
		// selection and also returns null.
		if (wdSelected == newC)
			return null;
		wdSelected = newC;
		return newC;
	}

	/**
	 * Notifies WdConflictComponent that the selected Conflict has changed
	 * Returns the selection that actually changed
	 */
	public static WdConflictComponent qwdSelectionChanged(WdConflictComponent newC) {
		if (qwdSelected == newC)
			return null;
		qwdSelected = newC;
		return newC;
	}
}
