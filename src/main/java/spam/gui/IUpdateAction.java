package spam.gui;

import spam.model.QueryComponent;

// Listener for query changes, registered through the QueryListHandler.
public interface IUpdateAction {
	public void queryGraphUpdated(QueryComponent query);

	/**
	 * allowDelay is always true when sent through QueryListHandler.queryUpdated.
	 */
	public void queryChanged(QueryComponent query, boolean allowDelay);
}
