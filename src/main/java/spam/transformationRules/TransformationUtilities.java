package spam.transformationRules;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.graph.GraphFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spam.model.TreePattern;
import spam.model.TreePatternNode;

/**
 * Class containing static methods for the implementation of the
 * transformation rules 
 *  R1, R2, R3, RFilter
 * and related procedures.
 */
public class TransformationUtilities {
	/**
	 * This method performs all possible applications of rule R1
	 *
	 * @param tree - the wdPT; it will be changed in-place
	 * 
	 * @return whether any changes have been carried out
	 */
	public static boolean R1(TreePattern tree) {
		return R1worker(tree.getRoot(), new HashSet<Triple>());
	}

	/**
	 * First drops duplicate triples inside the node, then triples already seen in an ancestor's
	 * BGP. A node left empty is deleted.
	 */
	private static boolean R1worker(TreePatternNode node, Set<Triple> seen) {
		boolean changed = false;
		// bgp could have duplicates, a BasicPattern probably doesn't anymore
		BasicPattern clean = new BasicPattern();
		for (Triple t : node.getBgp().getPattern().getList()) {
			if (!clean.getList().contains(t))
				clean.add(t);
			else
				changed = true;
		}
		// The BGP is replaced only when a duplicate was dropped.
		if (changed)
			node.setBgp(new OpBGP(clean));
		// removeAll reports whether anything was removed, and that feeds the result.
		changed |= node.getBgp().getPattern().getList().removeAll(seen);
		if (node.getBgp().getPattern().isEmpty())
			node.delete();

		Set<Triple> seen2 = new HashSet<Triple>(seen);
		seen2.addAll(node.getBgp().getPattern().getList());
		
		ArrayList<TreePatternNode> childrenClone =
			new ArrayList<TreePatternNode>(node.getChildren());
		for (TreePatternNode child : childrenClone)
			changed |= R1worker(child, seen2);
		
		return changed;
	}
	
	/**
	 * This method checks whether rule R1 can be appied at any point
	 *
	 * @param tree - the wdPT;
	 * 
	 * @return whether rule R1 can be applied
	 */
	public static boolean R1check(TreePattern tree) {
		return R1checkWorker(tree.getRoot(), new HashSet<Triple>());
	}

	/**
	 * Uses the same conditions as R1worker but changes nothing. It returns true at the first
	 * duplicate or ancestor triple it finds.
	 */
	private static boolean R1checkWorker(TreePatternNode node, Set<Triple> seen) {
		// bgp could have duplicates, a BasicPattern probably doesn't anymore
		BasicPattern clean = new BasicPattern();
		for (Triple t : node.getBgp().getPattern().getList()) {
			if (clean.getList().contains(t))
				return true;
			clean.add(t);
		}
		for (Triple t : node.getBgp().getPattern().getList()) {
			if (seen.contains(t))
				return true;
		}
		
		Set<Triple> seen2 = new HashSet<Triple>(seen);
		seen2.addAll(node.getBgp().getPattern().getList());
		
		for (TreePatternNode child : node.getChildren())
			if (R1checkWorker(child, seen2))
				return true;
		
		return false;
	}

	/**
	 * This method performs all possible applications of rule R2
	 *
	 * @param tree - the wdPT; it will be changed in-place
	 * 
	 * @return whether any changes have been carried out
	 */
	public static boolean R2(TreePattern tree) {
		return R2worker(tree.getRoot(), new HashSet<Var>());
	}

	/**
	 * A non-root node whose variables all occur above it is merged into its children. Children are
	 * copied before looping because the tree changes.
	 */
	private static boolean R2worker(TreePatternNode node, Set<Var> seen) {
		boolean changed = false;
		Set<Var> vars = new HashSet<Var>(OpVars.mentionedVars(node.getBgp()));
		if ((!node.isRoot()) && (seen.containsAll(vars))) {
			node.mergeIntoChildren();
			changed = true;
		}
		
		Set<Var> seen2 = new HashSet<Var>(seen);
		seen2.addAll(vars);
		
		ArrayList<TreePatternNode> childrenClone =
			new ArrayList<TreePatternNode>(node.getChildren());
		for (TreePatternNode child : childrenClone) {
			changed |= R2worker(child, seen2);
		}
		return changed;
	}
	
	/**
	 * This method performs all possible applications of rule R3
	 *
	 * @param tree - the wdPT; it will be changed in-place
	 * 
	 * @return whether any changes have been carried out
	 */
	public static boolean R3(TreePattern tree) {
		return R3worker(tree.getRoot(), new HashSet<Triple>(), new HashSet<Var>());
	}
	
	/**
	 * Returns right after the first merge, so one call merges at most one node.
	 */
	private static boolean R3worker(
			TreePatternNode node, Set<Triple> branch, Set<Var> branchVars) {
		
		Set<Var> intersection =
			new HashSet<Var>(OpVars.mentionedVars(node.getBgp()));
		intersection.retainAll(branchVars);
		if (checkHomomorphism(node.getBgp(), branch, intersection)) {
			node.mergeIntoParent();
			return true;
		}
		
		Set<Triple> branch2 = new HashSet<Triple>(branch);
		Set<Var> branchVars2 = new HashSet<Var>(branchVars);
		branch2.addAll(node.getBgp().getPattern().getList());
		branchVars2.addAll(OpVars.mentionedVars(node.getBgp()));
		for (TreePatternNode child : node.getChildren()) {
			if (R3worker(child, branch2, branchVars2))
				return true;
		}

		return false;
	}

	/**
	 * This method performs all possible applications of rule RFilter
	 *
	 * @param tree - the wdPT; it will be changed in-place
	 *
	 * @return whether any changes have been carried out
	 */
	public static boolean RFilter(TreePattern tree) {
		return RFilterWorker(tree.getRoot());
	}
	
	// copies each filter of a node down to the children whose BGP mentions
	// all variables of the filter; the node keeps its filters
	private static boolean RFilterWorker(TreePatternNode node) {
		boolean change = false;
		// base case: nothing to copy here, but the children may have filters of their own
		if (node.getFilter() == null) {
			for (TreePatternNode child : node.getChildren())
				change |= RFilterWorker(child);
			return change;
		}

		// recursion
		for (TreePatternNode child : node.getChildren()) {
			for (Expr exp : node.getFilter()) {
				boolean allMentioned = true;
				// A filter that mentions no variables passes this test and is copied to every
				// child.
				for (Var x : exp.getVarsMentioned()) {
					if (!OpVars.mentionedVars(child.getBgp()).contains(x)) {
						allMentioned = false;
						break;
					}
				}
				if (allMentioned) {
					change = true;
					child.addFilter(exp);
				}
			}
			change |= RFilterWorker(child);
		}
		return change;		
	}

	// method to check if there is a homomorphism
	// left_bgp --> graph[right_bgp]
	public static boolean checkHomomorphism(
			OpBGP left_bgp, Set<Triple> right_bgp, Set<Var> identityVariables) {
		Graph g = GraphFactory.createDefaultGraph();
		
		// map the variables to literal nodes to model the identity mapping
		// of the variables
		
		for (Triple t : right_bgp) {
			Node s = stringifyVar(t.getSubject());
			Node p = stringifyVar(t.getPredicate());
			Node o = stringifyVar(t.getObject());
			Triple tmod = new Triple(s, p, o);
			g.add(tmod);
		}
		QueryIterator r1 = Algebra.exec(left_bgp, g);
		while (r1.hasNext()) {
			r1.nextBinding();
		}
		r1.close();
		QueryIterator res = Algebra.exec(left_bgp, g);

		// look for a binding that covers all variables of left_bgp and
		// maps every identity variable to itself
		while (res.hasNext()) {
			Binding b = res.nextBinding();
			boolean allContains = true;
			// The binding must cover every variable of left_bgp.
			for (Var v : OpVars.mentionedVars(left_bgp)) {
				if (!b.contains(v))
					allContains = false;
			}
			if (!(allContains))
				continue;
			
			boolean allIdentity = true;
			
			// An identity variable is accepted only if it is bound to the literal made from its
			// own name.
			for (Var v : identityVariables) {
				if (!(b.contains(v) && b.get(v).toString().equals("\"" + v.toString() + "\"")))
					allIdentity = false;
			}
			if (allIdentity) {
				res.close();
				return true;
			}
		}
		return false;
	}
	
	private static Node stringifyVar(Node n) {
		// Check if Variable
		if (n.isVariable()) {
			// The literal's text is the variable's printed form, such as ?x, which the identity
			// check compares against.
			return NodeFactory.createLiteral(n.toString());
		} else {
			return n;
		}
	}
	
	/**
	 * The order R1, R2, R3, R4 fixes the list indices. checkResultIsWellDesigned relies on the
	 * same order when it rebuilds the list for a clone.
	 */
	public static List<RuleApplication> getApplicableRules(TreePattern tree) {
		List<RuleApplication> rules = new ArrayList<RuleApplication>();
		rules.addAll(R1Application.findAll(tree));
		rules.addAll(R2Application.findAll(tree));
		rules.addAll(R3Application.findAll(tree));
		rules.addAll(R4Application.findAll(tree));
		return rules;
	}
}
