/*
 * Finds and applies rule R4, which lifts a child from a non-root node up to that node's parent.
 * For each node with a BGP, findAll tests every child in turn and records a (node, child) pair
 * whenever the node's BGP maps into the ancestors' triples plus that child's triples, with
 * variables shared with the ancestors fixed. apply detaches the child, re-parents it to the
 * grandparent and appends it there. The moved child, not the node, is what gets highlighted.
 */
package spam.transformationRules;

import com.hp.hpl.jena.graph.Triple;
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
 * RuleApplication-derived class representing an application of rule R4
 *
 */
public class R4Application extends RuleApplication {
	/**
	 * The child to be moved; node is its current parent.
	 */
	TreePatternNode child;
	
	public R4Application(TreePatternNode node, TreePatternNode child) {
		this.node = node;
		this.child = child;
	}
	
	@Override
	public String type() {
		return "R4";
	}

	@Override
	public void apply() {
		// Needs node to have a parent, which holds because findAll never records a pair whose node
		// is the root.
		node.getChildren().remove(child);
		child.setParent(node.getParent());
		node.getParent().getChildren().add(child);
	}
	

	
	public static List<RuleApplication> findAll(TreePattern tree) {
		List<RuleApplication> rules = new ArrayList<RuleApplication>();
		findAllWorker(
			tree.getRoot(),
			(new HashSet<Triple>()),
			(new HashSet<Var>()),
			rules
		);
		return rules;
	}
	
	private static void findAllWorker(
			TreePatternNode node, Set<Triple> branch, Set<Var> branchVars,
			List<RuleApplication> rules) {
		// base case
		if (node.getBgp() == null) {
			for (TreePatternNode child : node.getChildren()) {
				findAllWorker
					(child, new HashSet<Triple>(branch), new HashSet<Var>(branchVars), rules);
			}
			return;
		}
		
		// These are the node's variables already mentioned above it; the homomorphism test below
		// must map them to themselves.
		Set<Var> intersection =
				new HashSet<Var>(OpVars.mentionedVars(node.getBgp()));
		intersection.retainAll(branchVars);

		Set<Triple> branch2 = new HashSet<Triple>(branch);
		Set<Var> branchVars2 = new HashSet<Var>(branchVars);
		branch2.addAll(node.getBgp().getPattern().getList());
		branchVars2.addAll(OpVars.mentionedVars(node.getBgp()));

		for (TreePatternNode child : node.getChildren()) {
			// The target is the ancestors' triples (branch, without this node) plus this one
			// child's triples, so each child is tested separately.
			Set<Triple> branchAndChild = new HashSet<Triple>(branch);
			branchAndChild.addAll(child.getBgp().getPattern().getList());
			if (!(node.isRoot()) && TransformationUtilities.checkHomomorphism(
					node.getBgp(), branchAndChild, intersection)) {
				rules.add(new R4Application(node, child));
			}
			// recurse on the children
			findAllWorker(child, branch2, branchVars2, rules);
		}

	}
	
	
	@Override
	public String getDescription() {
		return "<html>Make the <font color=\"#0000ff\">highlighted node</font>"
				+ "<br/>a child of its grandparent</html>";
	}

	@Override
	public void highlightNode(QueryComponent queryComponent) {
		queryComponent.setRuleApplicationNode(this);
		queryComponent.repaint();		
	}

	@Override
	public TreePatternNode getHighlightNode() {
		return this.child;
	}

}
