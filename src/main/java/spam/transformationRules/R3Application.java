/*
 * Finds and applies rule R3, which merges a node into its parent. A node qualifies when its BGP
 * maps homomorphically into the triples of all BGPs above it on its path, with every variable it
 * shares with that path mapped to itself. findAll walks the tree depth-first, carrying the
 * accumulated branch triples and branch variables, and records one application per qualifying
 * node; apply calls mergeIntoParent on it.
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
 * RuleApplication-derived class representing an application of rule R3
 *
 */
public class R3Application extends RuleApplication {

	@Override
	public String type() {
		return "R3";
	}

	@Override
	public void apply() {
		node.mergeIntoParent();
	}
	
	public R3Application(TreePatternNode node) {
		this.node = node;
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
		
		// Only variables already mentioned above must map to themselves; variables new to this
		// node may bind to anything. Example: BGP {?x :p ?z} under branch {?x :p :a}, with
		// intersection {?x}, matches with ?x to itself and ?z to :a, so the node qualifies.
		Set<Var> intersection =
				new HashSet<Var>(OpVars.mentionedVars(node.getBgp()));
		intersection.retainAll(branchVars);

		if (TransformationUtilities.checkHomomorphism(
				node.getBgp(), branch, intersection)) {
			rules.add(new R3Application(node));
		}
		
		// Fresh copies extended with this node's triples and variables, so each child's branch
		// holds exactly its own ancestors.
		Set<Triple> branch2 = new HashSet<Triple>(branch);
		Set<Var> branchVars2 = new HashSet<Var>(branchVars);
		branch2.addAll(node.getBgp().getPattern().getList());
		branchVars2.addAll(OpVars.mentionedVars(node.getBgp()));

		// recurse on the children
		for (TreePatternNode child : node.getChildren()) {
			findAllWorker(child, branch2, branchVars2, rules);
		}
	}

	@Override
	public String getDescription() {
		return "<html>Merge the <font color=\"#0000ff\">highlighted node</font>"
				+ "<br/>into its parent</html>";
	}

	@Override
	public void highlightNode(QueryComponent queryComponent) {
		queryComponent.setRuleApplicationNode(this);
		queryComponent.repaint();		
	}



}
