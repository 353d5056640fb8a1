package spam.transformationRules;

import com.hp.hpl.jena.graph.Triple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.TreePatternNode;

/**
 * RuleApplication-derived class representing a rule application for R1.
 */
public class R1Application extends RuleApplication {
	/**
	 * Triples of this node that also occur in an ancestor's BGP. apply() either removes them or
	 * only marks them redundant.
	 */
	private final List<Triple> toDelete;

	@Override
	public String type() {
		return "R1";
	}

	@Override
	public void apply() {
		// The flag is set by checkResultIsWellDesigned. When deleting would leave a tree that is
		// not well-designed, the triples are only marked redundant.
		if (resultIsWellDesignedFlag) {
			node.getBgp().getPattern().getList().removeAll(toDelete);
			// A node left with no triples is removed from the tree.
			if (node.getBgp().getPattern().isEmpty())
				node.delete();
		} else {
			for (Triple t : toDelete)
				node.addRedundantTriple(t);
		}
	}

	public R1Application(TreePatternNode where, List<Triple> toDelete) {
		this.node = where;
		this.toDelete = toDelete;
	}

	/**
	 * Compute all applications of rule R1 for a tree which can be
	 * applied in a "with triple-level granularity"
	 * 
	 * @param tree tree pattern of a wdPT
	 * @return a list of all possible rule applications
	 */
	public static List<RuleApplication> findAll(TreePattern tree) {
		List<RuleApplication> rules = new ArrayList<RuleApplication>();
		findAllWorker(tree.getRoot(), (new HashSet<Triple>()), rules);
		return rules;
	}

	/**
	 * seen holds the triples of the ancestors' BGPs on the path from the root. Each child gets its
	 * own copy, so siblings never see each other's triples.
	 */
	private static void findAllWorker(
			TreePatternNode node, Set<Triple> seen,
			List<RuleApplication> rules) {
		// base case
		if (node.getBgp() == null) {
			for (TreePatternNode child : node.getChildren()) {
				findAllWorker(child, new HashSet<Triple>(seen), rules);
			}
			return;
		}
		
		Set<Triple> seen2 = new HashSet<Triple>(seen);
		seen2.addAll(node.getBgp().getPattern().getList());
		
		// if there are redundant triples in the node,
		// compute list of triples to delete
		List<Triple> toDelete = new ArrayList<Triple>();
		for (Triple t : node.getBgp().getPattern().getList()) {
			// known from the parent, and not already known to be deleted?
			if (seen.contains(t) && (!node.isRedundantTriple(t)))
				toDelete.add(t);
			seen2.add(t);
		}
		// One application per node, covering all of its redundant triples together.
		if (!toDelete.isEmpty())
			rules.add(new R1Application(node, toDelete));

		// recurse on the children
		for (TreePatternNode child : node.getChildren()) {
			findAllWorker(child, seen2, rules);
		}
	}
	
	public List<Triple> getDeleteTriples() {
		return toDelete;
	}

	@Override
	public String getDescription() {
		if (resultIsWellDesignedFlag) {
			return "<html>Delete the <font color=\"#0000ff\">highlighted triple"
					+ (this.toDelete.size() > 1 ? "s " : " ") + "</font></html>";
		} else {
			return "<html>Cannot delete the <font color=\"#0000ff\">highlighted triple"
				+ (this.toDelete.size() > 1 ? "s " : " ")
				+ "</font><br/>because the result would not be well-designed."
				+ "<br/>They are marked.</html>";
		}	
	}

	@Override
	public void highlightNode(QueryComponent queryComponent) {
		queryComponent.setRuleApplicationNode(this);
		queryComponent.repaint();
	}

}
