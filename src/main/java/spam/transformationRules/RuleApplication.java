package spam.transformationRules;

import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.TreePatternNode;

/**
 * Base class for all rule applications. This is used during finding
 * of all the rules applications that can be applied at certain step,
 * and later, during the application of the chosen rule.
 */
public abstract class RuleApplication {
	TreePatternNode node;
	/**
	 * Defaults to true, so apply() performs the change unless a check has said otherwise.
	 */
	boolean resultIsWellDesignedFlag = true;
	/**
	 * Must equal this rule's position in getApplicableRules for the same tree, because
	 * checkResultIsWellDesigned looks up the clone's rule by it.
	 */
	int listIndex; // index in the list, which contains all rule application nodes

	/**
	 * @return The name of the rule
	 */
	public abstract String type();
	
	/**
	 * Apply the rule corresponding to this object.
	 */
	public abstract void apply();
	
	public String toString() {
		return type();
	}

	public TreePatternNode getNode() {
		return node;
	}
	
	/**
	 * Check if the tree resulting from applying this rule is well designed
	 * 
	 * @param qc component holding the current tree pattern
	 * @return true if new tree is well designed
	 */
	
	public boolean checkResultIsWellDesigned(QueryComponent qc) {
		// Applying to a clone leaves the shown tree untouched. The clone's rules are found afresh,
		// so getApplicableRules must list them in the same order for the clone.
		TreePattern clone = qc.getTreePattern().clone();
		RuleApplication clonerule = TransformationUtilities.getApplicableRules(clone).get(listIndex);
		clonerule.apply();
		if (clone.checkWellDesigned())
			this.resultIsWellDesignedFlag = true;
		else
			this.resultIsWellDesignedFlag = false;
		
		return this.resultIsWellDesignedFlag;
	}
	
	public boolean getResultIsWellDesigned() {
		return this.resultIsWellDesignedFlag;
	}
	
	public void setListIndex(int index) {
		this.listIndex = index;
	}
	
	public int getListIndex() {
		return this.listIndex;
	}

	public TreePatternNode getHighlightNode() {
		return this.node;
	}
	
	public abstract String getDescription();


	public abstract void highlightNode(QueryComponent queryComponent);

}
