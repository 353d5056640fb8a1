/*
 * Finds and applies rule R2, under which a non-root node is merged into its children when its BGP
 * mentions only variables already mentioned by BGPs on the path above it. findAll walks the tree
 * depth-first from the root, carrying the variables seen so far, and records one application per
 * qualifying node; apply then calls mergeIntoChildren on that stored node.
 */
package spam.transformationRules;

import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.TreePatternNode;

/**
 * RuleApplication-derived class representing a rule application for R2.
 */
public class R2Application extends RuleApplication {

	@Override
	public String type() {
		return "R2";
	}

	@Override
	public void apply() {
		node.mergeIntoChildren();
	}
	
	public static List<RuleApplication> findAll(TreePattern tree) {
		List<RuleApplication> rules = new ArrayList<RuleApplication>();
		findAllWorker(tree.getRoot(), (new HashSet<Var>()), rules);
		return rules;
	}

	private static void findAllWorker(
			TreePatternNode node, Set<Var> seen,
			List<RuleApplication> rules) {
		// base case
		if (node.getBgp() == null) {
			for (TreePatternNode child : node.getChildren()) {
				findAllWorker(child, new HashSet<Var>(seen), rules);
			}
			return;
		}
		
		Set<Var> vars =
				new HashSet<Var>(OpVars.mentionedVars(node.getBgp()));
		// Example: if the ancestors mention ?x and ?y and this BGP mentions only ?x, the node
		// qualifies; the root is always excluded.
		if (seen.containsAll(vars) && (!node.isRoot()))
			rules.add(new R2Application(node));
		
		// Children only read seen2 and copy it before adding, so siblings never see each other's
		// variables.
		Set<Var> seen2 = new HashSet<Var>(seen);
		seen2.addAll(vars);

		// recurse on the children
		for (TreePatternNode child : node.getChildren()) {
			findAllWorker(child, seen2, rules);
		}
	}
	
	public R2Application(TreePatternNode node) {
		this.node = node;
	}

	@Override
	public String getDescription() {
		// The wording depends only on whether the node has children; apply makes the same call
		// either way.
		if (node.hasChildren())
			return "<html>Merge the <font color=\"#0000ff\">highlighted node</font>"
				+ "<br/>into all its children</html>";
		else
			return "<html>Delete the <font color=\"#0000ff\">highlighted node</font></html>";
	}
	
	@Override
	public void highlightNode(QueryComponent queryComponent) {
		queryComponent.setRuleApplicationNode(this);
		queryComponent.repaint();		
	}

}
