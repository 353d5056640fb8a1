package spam.gui;

import java.util.List;

import javax.swing.DefaultListModel;

import spam.model.QueryComponent;
import spam.transformationRules.R4Application;
import spam.transformationRules.RuleApplication;
import spam.transformationRules.TransformationUtilities;

public class RuleApplicationList {
	private final QueryComponent queryComponent;
	private DefaultListModel<RuleApplication> model = new DefaultListModel<RuleApplication>();
	
	List<RuleApplication> rules;
	
	public DefaultListModel<RuleApplication> getModel() { return model; }
	
	/**
	 * The model starts with every applicable rule, unfiltered.
	 */
	public RuleApplicationList(QueryComponent q) {
		this.queryComponent = q;
		// Find all rules which can possibly be applied
		rules = TransformationUtilities.getApplicableRules(q.getTreePattern());
		for(RuleApplication r: rules)
			model.addElement(r);
	}
	
	public void checkAllApplications() {
		int i = 0;
		for(RuleApplication r: rules) {
			// The index is the position in the full rule list, not in any filtered model.
			r.setListIndex(i);
			r.checkResultIsWellDesigned(queryComponent);
			i++;
		}
	}
	
	// Returns a list model without the R4 applications whose result is not well-designed
	public DefaultListModel<RuleApplication> getFilteredModel() {
		DefaultListModel<RuleApplication> filteredModel = new DefaultListModel<RuleApplication>(); 
		checkAllApplications();
		for(RuleApplication r: rules) {
			if (r.getResultIsWellDesigned())
				filteredModel.addElement(r);
			// Do not include wildcard applications (R4)
			else if (r instanceof R4Application) {}
			// Let non well-designed applications by
			else
				filteredModel.addElement(r);

		}

		// Replaces the model, so later getModel calls return the filtered list; rules is left
		// unchanged.
		this.model = filteredModel;
		return model;
	}
}
