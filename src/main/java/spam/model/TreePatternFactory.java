package spam.model;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.op.Op1;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UnsupportedOperatorForPatternTreeException;
import spam.service.OptNormalFormService;

/**
 * A class implementing the static methods to create a TreePattern from a Query
 * object
 */
public class TreePatternFactory {

	/**
	 * Returns a TreePattern from a query String
	 * 
	 * @param queryString
	 * @return the tree Pattern
	 * @throws PatternTreeFactoryException
	 */
	public static TreePattern create(String queryString) throws PatternTreeFactoryException {
		// A malformed query string fails here with Jena's own parse exception; only unsupported
		// operators further down are turned into PatternTreeFactoryException.
		Query q = QueryFactory.create(queryString);
		return create(q);
	}

	/**
	 * Transforms a Query into the corresponding SPARQL algebra and creates a
	 * tree representation based on the algebra.
	 * 
	 * 
	 * @param q
	 * @return the tree Pattern
	 * @throws PatternTreeFactoryException
	 */
	public static TreePattern create(Query q) throws PatternTreeFactoryException {
		// A null query gives a null pattern, not an exception, so callers must check the result.
		if (q == null)
			return null;
		Op op = Algebra.compile(q);
		try {
			return create(op);
		} catch (UnsupportedOperatorForPatternTreeException e) {
			// Wrapped so that callers of the Query and String overloads only handle one checked
			// exception type.
			throw new PatternTreeFactoryException(e);
		}
	}

	/**
	 * Creates a TreePattern by appropriately modifying a SPARQL algebra
	 * expression (using {@link TreePatternFactory#buildTree(Op, TreePatternNode)} ).
	 * 
	 * @param op
	 * @return the tree pattern
	 * @throws UnsupportedOperatorForPatternTreeException
	 * @throws PatternTreeFactoryException
	 */
	public static TreePattern create(Op op) throws UnsupportedOperatorForPatternTreeException, PatternTreeFactoryException {
		TreePattern result = new TreePattern();
		// Not being in Opt normal form is only recorded as a status; the tree is still built.
		if (!OptNormalFormService.isOptNormalForm(op))
			result.setStatusString("The query is not in Opt normal form");
		// The head keeps the whole compiled operator, modifiers included; getPattern strips those
		// for the body.
		result.setHead(op);
		result.setRoot(buildTree(getPattern(op), new TreePatternNode()));
		return result;
	}

	/**
	 * Transforms an Op (SPARQL algebra) Tree into a TreePattern Tree
	 * 
	 * @param op
	 * @param curNode
	 * @return the tree pattern
	 * @throws UnsupportedOperatorForPatternTreeException
	 * @throws PatternTreeFactoryException
	 */
	protected static TreePatternNode buildTree(Op op, TreePatternNode curNode) throws UnsupportedOperatorForPatternTreeException, PatternTreeFactoryException {
		if (op instanceof OpBGP) {
			curNode.addBP(((OpBGP) op).getPattern());
			return curNode;
		}
		else if (op instanceof OpJoin) {
			OpJoin join = (OpJoin) op;
			// Both sides of a join add to the same node, so their triples end up in one BGP.
			buildTree(join.getLeft(), curNode);
			buildTree(join.getRight(), curNode);
			return curNode;
		}
		else if (op instanceof OpLeftJoin) {
			OpLeftJoin lj = (OpLeftJoin) op;
			// The left side stays in the current node and the optional right side becomes a new
			// child.
			curNode = buildTree(lj.getLeft(), curNode);
			TreePatternNode child;
			// The OPTIONAL's own condition is pushed down as a filter over the right side, so it
			// lands in the child's filter list.
			if (lj.getExprs() != null)
				child = buildTree(OpFilter.filterDirect(lj.getExprs(), lj.getRight()), new TreePatternNode());
			else
				child = buildTree(lj.getRight(), new TreePatternNode());
			curNode.addChild(child);
			return curNode;
		}
		else if (op instanceof OpFilter) {
			OpFilter f = (OpFilter) op;
			// A FILTER directly over an OPTIONAL is rejected rather than built.
			if (f.getSubOp() instanceof OpLeftJoin) {
				throw new PatternTreeFactoryException();
			}
			curNode = buildTree(f.getSubOp(), curNode);
			// The filter goes on the node that holds the filtered triples, after its subtree is
			// built. A union node holds none, so the filter goes on each of its branches.
			if (curNode.getBgp() == null)
				for (TreePatternNode branch : curNode.getChildren())
					branch.addFilter(f.getExprs());
			else
				curNode.addFilter(f.getExprs());
			return curNode;
		}
		else if (op instanceof OpUnion) {
			OpUnion u = (OpUnion) op;
			TreePatternNode leftChild = buildTree(u.getLeft(), new TreePatternNode());
			TreePatternNode rightChild = buildTree(u.getRight(), new TreePatternNode());
			curNode.addChild(leftChild);
			curNode.addChild(rightChild);
			// Nested unions are flattened, so a union node keeps no union children.
			pullUpUnionNodes(curNode);
			return curNode;
		}
		else{
			throw new UnsupportedOperatorForPatternTreeException(op.getClass().getSimpleName());
		}
	}

	/**
	 * Pulls nested UNION nodes up into the given node, as required for
	 * Opt-Normal Form
	 * 
	 * @param curNode
	 */
	private static void pullUpUnionNodes(TreePatternNode curNode) {
		// Repeats until a pass pulls up no node with a null BGP, because a pulled-up grandchild
		// may itself be a union.
		boolean again = true;
		while (again) {
			again = false;
			// The iterator works on a separate list of the union children, so removing from
			// curNode's children below does not disturb this loop.
			for (TreePatternNode child : new UnionChildIterator(curNode)) {
				for (TreePatternNode childOfUnion : child.getChildren()) {
					// check if pulled up Union Node has a child that is a union node.
					// If true --> another iteration
					if (childOfUnion.getBgp() == null)
						again = true;
					curNode.addChild(childOfUnion);
				}
				// Pulled-up nodes are appended, so order changes: children [A, U(B, C), D] become
				// [A, D, B, C].
				curNode.getChildren().remove(child);
			}
		}
	}

	/**
	 * Returns the body of a query
	 * 
	 * @param op
	 * @return
	 * @throws UnsupportedOperatorForPatternTreeException
	 */
	private static Op getPattern(Op op) throws UnsupportedOperatorForPatternTreeException {
		if (TreePattern.isAcceptedHeadOp(op)) {
			// This cast relies on isAcceptedHeadOp accepting only single-child operators.
			Op1 op1 = (Op1) op;
			return getPattern(op1.getSubOp());
		}
		if (TreePattern.isAcceptedBodyOp(op))
			return op;
		else if (op == null)
			return null;
		else
			throw new UnsupportedOperatorForPatternTreeException(op.getClass().getSimpleName());
	}

	/**
	 * An iterator for Union nodes
	 */
	private static class UnionChildIterator implements Iterable<TreePatternNode> {
		List<TreePatternNode> unionChilds;

		public UnionChildIterator(TreePatternNode unionNode) {
			unionChilds = new ArrayList<TreePatternNode>();
			for (TreePatternNode child : unionNode.getChildren()) {
				// Only children with a null BGP, that is union nodes, are collected.
				if (child.getBgp() == null) {
					unionChilds.add(child);
				}
			}
		}

		@Override
		public Iterator<TreePatternNode> iterator() {
			return unionChilds.iterator();
		}
	}
}
