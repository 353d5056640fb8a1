package spam.service;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.op.Op1;
import com.hp.hpl.jena.sparql.algebra.op.Op2;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpModifier;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.algebra.op.OpTable;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.graph.GraphFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import spam.exception.UnsupportedOperatorForSubsumptionException;

/**
 * SubsumptionService: Given two graph patterns, checks if one is subsumed by / equivalent to the other
 */
public class SubsumptionService {

	/**
	 * Canonical graph of the reduction of A that last failed a check. It is never cleared by a
	 * later successful check, and it is shared by all callers.
	 */
	static public Graph failGraph;
	
	/**
	 * Reduction matching failGraph; it follows the same rule of being replaced only on failure.
	 */
	private static Op failReduction;
	
	/**
	 * Equivalence is checked as containment in both directions
	 * @return 1 (if B not subsumed by A), 2 (if A not subsumed by B), 0 if equivalent
	 */
	public static int isEquivalent(Op A, Op B) throws UnsupportedOperatorForSubsumptionException{
		// A is checked against B first, so when neither direction holds the result is 1.
		if (! isSubsumed(A,B))
		{
			return 1;
		}
		else if (! isSubsumed(B,A))
		{
			return 2;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Both expressions are split into their union free sub expressions.
	 * Every union free sub expression of A has to be subsumed by some union free
	 * sub expression of B.
	 * @return true if B is subsumed by A
	 */
	public static boolean isSubsumed(Op A, Op B) throws UnsupportedOperatorForSubsumptionException {
		List<Op> topOpsA = getTopOps(A);
		List<Op> topOpsB = getTopOps(B);
		// getTopOps always returns at least one entry, so an A with no unions is compared as a
		// single branch.
		for (Op topOpA : topOpsA)
		{
			boolean isSubsumed = false;
			for (Op topOpB : topOpsB)
			{
				if (isUnionFreeSubsumed(topOpA, topOpB))
				{
					isSubsumed = true;
					break;
				}
			}
			if (! isSubsumed)
			{
				return false;
			}
		}
		// For each topOpA there is a topOpB that subsumes it
		return true;
	}

	/**
	 * Splits an algebra expression into its union free sub expressions.
	 * 1. Skips the unary operators at the ROOT of the expression tree
	 * 2. If a UNION is found keep searching in sub-trees until the pattern is UNION free.
	 * 3. Each of these patterns become part of a list
	 * @return List of union free Op
	 */
	private static List<Op> getTopOps(Op op) {
		List<Op> result = new ArrayList<Op>();

		// Every unary operator at the root is dropped, filters included, so it takes no part in
		// the comparison.
		while (op instanceof Op1) {
			op = ((Op1)op).getSubOp();
		}

		if (op instanceof OpUnion) {
			return addAllUnionFreeSubTrees((OpUnion)op, result);
		} else {
			result.add(op);
			return result;
		}
	}

	/**
	 * Flattens nested unions left to right. Example: (A UNION B) UNION (C UNION D) gives [A, B, C,
	 * D].
	 */
	private static List<Op> addAllUnionFreeSubTrees(OpUnion op, List<Op> result) {
		if (op.getLeft() instanceof OpUnion) {
			addAllUnionFreeSubTrees((OpUnion)op.getLeft(), result);
		} else {
			result.add(op.getLeft());
		}
		if (op.getRight() instanceof OpUnion) {
			addAllUnionFreeSubTrees((OpUnion)op.getRight(), result);
		} else {
			result.add(op.getRight());
		}
		return result;
	}

	/**
	 * TODO Filter Expressions
	 * Gets the reductions of A and B.
	 * Then checks that for every model graph of a reduction of A there is some reduction of B
	 * that maps each variable onto itself.
	 * As soon as there is a model graph that is not matched the check fails.
	 * @return true if B is subsumed by A
	 */
	private static boolean isUnionFreeSubsumed(Op A, Op B) throws UnsupportedOperatorForSubsumptionException {
		List<Op> redA = getReductions(A);
		List<Op> redB = getReductions(B);
		// Each reduction of A is turned into a graph in which variables are nodes. A reduction of
		// B covers it when evaluating B over that graph yields a binding that maps each variable
		// of A to itself.
		reductionsOfA: for (Op rA : redA)
		{
			// Creates a graph of the canonical form, variables stay as nodes
			Graph gA = GraphFactory.createDefaultGraph();
			addTriples(gA, rA);
			// All variables of the reduction; each must be bound to itself
			Set<Var> varA = new HashSet<Var>(OpVars.mentionedVars(rA));

			for (Op rB : redB)
			{
				QueryIterator res = Algebra.exec(rB, gA);
				bindings: while (res.hasNext())
				{
					Binding b = res.next();
					for (Var v : varA) {
						// A binding that leaves a variable of A unbound, or binds it to any other
						// node, does not count.
						if (!b.contains(v)) continue bindings;
						if (!b.get(v).matches(v)) continue bindings;
					}
					// Closed by hand because the loop leaves this iterator unfinished.
					res.close();
					// A binding maps every variable onto itself, so this reduction is covered
					continue reductionsOfA;
				}
			}
			// No reduction of B matches this reduction of A
			failGraph = gA;
			failReduction = rA;
			return false;
		}
		return true;
	}

	public static Iterator<Triple> getFailGraphTriples() {
		// Returns null until some check has failed.
		if (failGraph == null) return null;
		return retrieveAllTriples(failGraph);
	}

	private static Iterator<Triple> retrieveAllTriples(Graph graph) {
		// Use triple as a pattern for matching
		Triple pattern = new Triple(Node.ANY, Node.ANY, Node.ANY); 
		return graph.find(pattern);
	}

	public static Op getFailReduction() {
		return failReduction;
	}

	// Auxiliar method for subsumption
	private static Set<Var> getQueryVars(Query q) {
		Op qop = Algebra.compile(q);
		// Skip the solution modifiers on top of the pattern

		for (; qop instanceof OpModifier; qop = ((OpModifier)qop).getSubOp());
		
		return new HashSet<Var>(OpVars.mentionedVars(qop));
	}
	

	/** 
	 * Checks that the variables of left are a subset of the variables of right
	 */
	public static boolean compareVarsForSubsumption(Query left, Query right)
	{
		Set<Var> v1 = getQueryVars(left);
		Set<Var> v2 = getQueryVars(right);
		// The left Var has to be a subset of right
		return v2.containsAll(v1);
	}
	
	/**
	 * Checks that both queries mention the same variables
	 */
	public static boolean compareVarsForEquivalence (Query left, Query right) {
		Set<Var> v1 = getQueryVars(left);
		Set<Var> v2 = getQueryVars(right);
		return (v2.containsAll(v1) && v1.containsAll(v2));
	}

	// Simple BGP to BGP adding without optimisation
	private static void addTriples(Graph g, Op op) {
		// Only BGP triples go into the graph; other operators add nothing themselves. A repeated
		// triple is stored once, since a graph is a set.
		if (op instanceof OpBGP) {
			OpBGP bgp = (OpBGP) op;
			for (Triple t : bgp.getPattern()) {
				g.add(t);
			}
		}
		// here is where forking happen
		if (op instanceof Op2) {
			Op2 op2 = (Op2)op;
			addTriples(g, op2.getLeft());
			addTriples(g, op2.getRight());
			return;
		}
		if (op instanceof Op1) {
			Op1 op1 = (Op1) op;
			addTriples(g, op1.getSubOp());
		}
	}	

	/** 
	 * Builds the reductions of a union free expression:
	 * - every combination of the reductions of the sub-expressions of optionals (LeftJoin) and joins
	 * - for an optional, also its left side alone
	 * Projections, filters and other operators are not supported
	 */
	private static ArrayList<Op> getReductions (Op op) throws UnsupportedOperatorForSubsumptionException {
		// Example: A OPT B gives [A OPT B, A]. (A OPT B) OPT C gives [(A OPT B) OPT C, A OPT C, A
		// OPT B, A]. An OPTIONAL yields |left| * |right| + |left| reductions and a JOIN yields
		// |left| * |right|, so the count grows with each nesting.
		ArrayList<Op> red = new ArrayList<Op>();
		if (op instanceof OpBGP) {
			red.add(op);
			return red;
		}
		else if (op instanceof OpProject)
		{ throw new UnsupportedOperatorForSubsumptionException(); }
		else if (op instanceof OpFilter)
		{ throw new UnsupportedOperatorForSubsumptionException(); }
		else if (op instanceof OpLeftJoin) {
			OpLeftJoin lj = (OpLeftJoin) op;
			List<Op> left = getReductions(lj.getLeft());
			List<Op> right = getReductions(lj.getRight());
			for (Op l : left) {
				for (Op r : right){
					// Each combined LeftJoin keeps the original condition expressions.
					Op lj2 = OpLeftJoin.create(l, r, lj.getExprs());
					red.add(lj2);
				}
			}
			// The optional part may also be left out
			red.addAll(left);
			return red;
		}
		else if (op instanceof OpJoin) {
			OpJoin j = (OpJoin) op;
			List<Op> left = getReductions(j.getLeft());
			List<Op> right = getReductions(j.getRight());
			for (Op l : left) {
				for (Op r : right){
					Op j2 = OpJoin.create(l, r);
					red.add(j2);
				}
			}
			return red;
		} else {
			System.err.println("Not supported Operator: "+op.toString());
			throw new UnsupportedOperatorForSubsumptionException();
		}
	}
	
	/*******
	 * Collects the variables mentioned in op outside of subop,
	 * starting by the top most node.
	 * Filter expressions add their variables; for binary operators both sides are searched,
	 * except that of a union only the branch holding subop is, when one does
	 */
	protected static Set<Var> getOtherVars (Op op, Op subop)
	{
		// The comparison is by reference, so only this exact node is excluded; an equal copy
		// elsewhere in the tree still counts.
		if (op == subop)
		{ return new HashSet<Var>(); }
		// Filters, projects
		if (op instanceof OpFilter)
		{
			OpFilter f = (OpFilter) op;
			Set<Var> vars = getOtherVars(f.getSubOp(), subop);
			vars.addAll(f.getExprs().getVarsMentioned());
			return vars;
		}
		if (op instanceof OpProject)
		{
			OpProject p = (OpProject) op;
			// Collects every variable below the projection, not only the projected ones.
			return getOtherVars (p.getSubOp(), subop);
		}
		// joins, Leftjoins, unions
		if (op instanceof Op2)
		{
			Op2 op2 = (Op2) op;
			Set<Var> left = getOtherVars(op2.getLeft(), subop);
			Set<Var> right = getOtherVars(op2.getRight(), subop);
			if (op instanceof OpUnion && holds(op2.getLeft(), subop)) return left;
			if (op instanceof OpUnion && holds(op2.getRight(), subop)) return right;
			left.addAll(right);
			return left;
		}
		// BGPs, and tables such as the empty pattern before a leading OPTIONAL
		if (op instanceof OpBGP || op instanceof OpTable)
		{ 
			return new HashSet<Var>(OpVars.mentionedVars(op)); 
		}
		// Any other operator throws, such as SLICE or DISTINCT below the root.
		throw new UnsupportedOperationException(op.toString());
	}

	// Whether subop is op or lies below it, compared by reference
	private static boolean holds(Op op, Op subop) {
		if (op == subop) return true;
		if (op instanceof Op1) return holds(((Op1) op).getSubOp(), subop);
		if (op instanceof Op2) return holds(((Op2) op).getLeft(), subop) || holds(((Op2) op).getRight(), subop);
		return false;
	}
	
}
