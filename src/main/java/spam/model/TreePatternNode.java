package spam.model;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A class to represent a Node in a TreePattern Tree consists of a basic
 * graphPattern, a (optional) filter on the node and children
 * 
 * 
 */
public class TreePatternNode {
	/**
	 * A node with a null BGP is a UNION whose children are the alternatives; a node with a BGP has
	 * OPTIONAL children that toOp left-joins to it.
	 */
	private ArrayList<TreePatternNode> children;
	private TreePatternNode parent;
	private OpBGP bgp;
	private ExprList filter;
	/**
	 * -1 means not measured.
	 */
	private long evaluationTime = -1;
	private int numberOfResults = -1;
	private int numberOfLocalMappings = -1;
	private final List<Triple> redundantTriples;

	public TreePatternNode() {
		bgp = null;
		children = new ArrayList<TreePatternNode>();
		parent = null;
		redundantTriples = new LinkedList<Triple>();
	}

	public TreePatternNode(OpBGP bgp) {
		parent = null;
		this.bgp = bgp;
		children = new ArrayList<TreePatternNode>();
		redundantTriples = new LinkedList<Triple>();
	}

	public TreePatternNode(String bgp) {
		children = new ArrayList<TreePatternNode>();
		parent = null;
		redundantTriples = new LinkedList<Triple>();
		Query q = QueryFactory.create("SELECT * WHERE { " + bgp + " }");
		// Anything beyond plain triples compiles to another operator, and this cast then throws
		// ClassCastException; setBgp(String, PrefixMapping) returns false instead.
		this.bgp = (OpBGP) Algebra.compile(q);
	}

	public long getEvaluationTime() {
		return evaluationTime;
	}

	public void setEvaluationTime(long evaluationTime) {
		this.evaluationTime = evaluationTime;
	}

	/**
	 * Returns the number of match results of this node in the whole query.
	 * Note, that only for leaves the result set has its full size.
	 * 
	 * @return the numberOfResults
	 */
	public int getNumberOfResults() {
		return numberOfResults;
	}

	/**
	 * Sets the number of match results of this node in the whole query.
	 * 
	 * @param results
	 *            the numberOfResults to set
	 */
	public void setNumberOfResults(int results) {
		this.numberOfResults = results;
	}

	/**
	 * Returns the number of match results obtained from this node in
	 * isolation.
	 * 
	 * @return the numberOfResults
	 */
	public int getNumberOfLocalMappings() {
		return numberOfLocalMappings;
	}

	/**
	 * Sets the number of match results observed from this node in
	 * isolation.
	 * 
	 * @param results
	 *            the numberOfResults to set
	 */
	public void setNumberOfLocalMappings(int results) {
		this.numberOfLocalMappings = results;
	}

	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	/**
	 * Resets all statistics of the subtree under the current node, including
	 * child statistics.
	 */
	public void unsetRuntimeStatistics() {
		// Only evaluation time and result count are reset here; local mapping counts keep their
		// values.
		setEvaluationTime(-1);
		setNumberOfResults(-1);
		for (TreePatternNode c : children) {
			c.unsetRuntimeStatistics();
		}
	}

	public TreePatternNode getRoot() {
		return (parent != null) ? parent.getRoot() : this;
	}

	/**
	 * 
	 * 
	 * @return A SPARQL {@link Algebra} representation of the sub-TreePatternNode
	 * 
	 */
	public Op toOp() {
		Op op = null;

		if (this.bgp != null) {
			// Create a OpBGP && OpFilter if this node is not a UNION node:
			op = this.bgp;
			if (this.filter != null && !this.filter.isEmpty())
				op = OpFilter.filter(this.filter, op);

			// Recursively add children
			for (TreePatternNode child : this.children) {
				// Children nest left-deep: with children C1 and C2 the result is
				// LeftJoin(LeftJoin(BGP, C1), C2). Each child's filter sits inside its own op.
				op = OpLeftJoin.create(op, child.toOp(), new ExprList());
			}
		}
		else {
			// Create a Union node
			op = buildBalancedUnionOpTree(children);
		}
		return op;
	}

	/**
	 * Creates a balanced BinaryOpTree based on the resulting AlgebraOps.
	 * 
	 * @param children
	 * @return the balanced Union Tree ( + LeftJoins )
	 */
	private Op buildBalancedUnionOpTree(ArrayList<TreePatternNode> children) {
		List<Op> opNodes = new ArrayList<Op>();
		for (TreePatternNode tpNode : children) {
			opNodes.add(tpNode.toOp());
		}

		// Pairs neighbours each round, moving an odd last op to the front. For [a, b, c, d, e]:
		// [e, a∪b, c∪d], then [c∪d, e∪(a∪b)], then one union. Branch order is not kept.
		while (opNodes.size() > 1) {
			List<Op> newOpNodes = new ArrayList<Op>();

			if (opNodes.size() % 2 != 0) {
				newOpNodes.add(opNodes.get(opNodes.size() - 1));
				opNodes.remove(opNodes.size() - 1);
			}

			for (int j = 0; j < opNodes.size() - 1; j = j + 2) {
				Op newLeft = opNodes.get(j);
				Op newRight = opNodes.get(j + 1);

				newOpNodes.add(OpUnion.create(newLeft, newRight));
			}
			opNodes.clear();
			opNodes.addAll(newOpNodes);
		}

		// A union node with no children leaves the list empty, and get(0) throws.
		return opNodes.get(0);
	}

	/**
	 * Checks the variables of the given filter expressions against the
	 * variables of this node's BGP; nothing is changed.
	 * 
	 * @param other
	 */
	public void mergeFilter(ExprList other) {
		Set<Var> vars = new HashSet<Var>(OpVars.mentionedVars(this.bgp));
		for (Expr ex : other) {
			Set<Var> otherVars = ex.getVarsMentioned();
			for (Var x : otherVars) {
				if (!vars.contains(x))
					break;
			}
		}
	}

	public void addFilter(ExprList other) {
		// The first call copies into a new list; setFilter instead adopts the caller's list, which
		// later addFilter calls then change.
		if (this.filter == null) {
			this.filter = new ExprList();
			this.filter.addAll(other);
		}
		else
			this.filter.addAll(other);
	}

	public void addFilter(Expr exp) {
		if (this.filter == null)
			this.filter = new ExprList(exp);
		else
			this.filter.add(exp);
	}

	/**
	 * @return the includedFilter
	 */
	public ExprList getFilter() {
		return filter;
	}

	/**
	 * @param filter
	 *            the includedFilter to set
	 */
	public void setFilter(ExprList filter) {
		// Null is ignored, and a given list is merged into an existing one, not put in its place.
		if (filter == null)
			return;
		if (this.filter == null)
			this.filter = filter;
		else
			this.filter.addAll(filter);
	}

	public void addChild(TreePatternNode child) {
		children.add(child);
		// The child is not removed from a previous parent's list; moveNode does that first.
		child.parent = this;
	}

	public OpBGP getBgp() {
		return bgp;
	}

	public void setBgp(OpBGP bgp) {
		this.bgp = bgp;
	}

	/**
	 * Sets the basic Pattern of an OpBGP (String) - with a debuggable Exception and Prefixes
	 * 
	 * @param bgp
	 *            String
	 * @return sucess
	 * @throws Exception
	 */
	public boolean setBgp(String bgp, PrefixMapping prefixes) throws Exception {
		StringBuilder prefixString = new StringBuilder();
		// The PREFIX lines are rebuilt from the text form of PrefixMapping.toString(), so they
		// depend on that format.
		if (prefixes != null && prefixes.toString().length() > 5) {
			String[] ps = prefixes.toString().substring(4, prefixes.toString().length() - 1).split(",");
			for (int i = 0; i < ps.length; i++) {
				String[] m = ps[i].split("=");
				prefixString.append("PREFIX ");
				prefixString.append(m[0]);
				prefixString.append(": <");
				prefixString.append(m[1]);
				prefixString.append(">\n");
			}
		}

		Query q = QueryFactory.create(prefixString + " SELECT * WHERE { " + bgp + " }");
		q.setPrefixMapping(prefixes);
		Op op = Algebra.compile(q);
		// Patterns that compile to something other than a BGP return false and leave this node's
		// BGP unchanged.
		if (!(op instanceof OpBGP))
			return false;
		this.bgp = (OpBGP) op;
		return true;
	}

	public void addBP(BasicPattern newPattern) {
		BasicPattern oldPattern;
		if (bgp != null)
			oldPattern = bgp.getPattern();
		else
			oldPattern = new BasicPattern();
		// Adds to the existing BasicPattern in place, so anything else holding that pattern sees
		// the new triples.
		oldPattern.addAll(newPattern);
		setBgp(new OpBGP(oldPattern));
	}

	public TreePatternNode getParent() {
		return parent;
	}

	public void setParent(TreePatternNode parent) {
		this.parent = parent;
	}

	public void mergeIntoParent() {
		// Needs a parent, and both BGPs non-null.
		parent.bgp.getPattern().addAll(bgp.getPattern());
		parent.children.addAll(children);
		for (TreePatternNode child : children)
			child.setParent(parent);
		parent.children.remove(this);
	}

	public void mergeIntoChildren() {
		for (TreePatternNode child : children) {
			// Every child needs a BGP; this node's triples are copied into each child before the
			// node is removed.
			child.bgp.getPattern().addAll(bgp.getPattern());
		}
		this.delete();
	}

	/**
	 * Deletes one node: re-attaches children to parent
	 */
	public void delete() {
		if (isRoot()) {
			System.err.println("Tried to delete root node!");
			return;
		}
		for (TreePatternNode child : children) {
			child.parent = this.parent;
		}
		this.parent.children.remove(this);
		// Children go to the end of the parent's list, not to this node's old position.
		this.parent.children.addAll(children);
	}

	/**
	 * deletes a Node with all its Subtree
	 * 
	 */
	public void deleteSubtree() {
		// A root only loses its children; a non-root is detached but keeps its parent link and
		// subtree.
		if (parent != null)
			parent.children.remove(this);
		else
			children.clear();
	}

	/**
	 * Moves this node to another parent
	 * 
	 * @param newParent
	 * @return success
	 */
	public boolean moveNode(TreePatternNode newParent) {
		if (this.parent == null) {
			return false;
		}
		// A null newParent leaves the node detached, and true is still returned.
		parent.children.remove(this);
		parent = newParent;
		if (parent != null)
			parent.addChild(this);
		return true;
	}

	/**
	 * Returns the identifier String of this node
	 * 
	 * @return
	 */
	public String getId() {
		// Object's identity form (class name and hash code), so two nodes with equal content get
		// different ids; it is not guaranteed unique.
		return super.toString();
	}

	/**
	 * Returns the String of Triples of the includedPattern
	 */
	@Override
	public String toString() {
		if (bgp == null)
			return "UNION";
		return bgp.getPattern().toString();
	}

	/**
	 * @return the children
	 */
	public ArrayList<TreePatternNode> getChildren() {
		// The live list is returned; callers such as pullUpUnionNodes change it directly.
		return children;
	}

	/**
	 * @return
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * prints the Bps of the Tree
	 */
	public void dump() {
		dump("");
	}

	private void dump(String prec) {
		System.err.println(prec + bgp);
		for (TreePatternNode child : children)
			child.dump(prec + "  ");
	}

	/**
	 * Add a (another) redundant triple to this node.
	 * 
	 * @param t
	 */
	public void addRedundantTriple(Triple t) {
		this.redundantTriples.add(t);
	}

	/**
	 * Returns the names of the variables mentioned in the pattern
	 * 
	 * @return String Set
	 */
	public Set<String> getVariableNames() {
		Set<String> names = new HashSet<String>();
		if (bgp == null) {
			return names;
		}
		for (Triple t : bgp.getPattern()) {
			if (t.getSubject().isVariable())
				names.add(t.getSubject().getName());
			if (t.getPredicate().isVariable())
				names.add(t.getPredicate().getName());
			if (t.getObject().isVariable())
				names.add(t.getObject().getName());
		}

		return names;
	}

	/**
	 * Returns the names of the variables mentioned in the pattern and filter
	 * expressions
	 * 
	 * @return String Set
	 */
	public Set<String> getVariableNamesIncludingFilter() {
		// getVariableNames returns a new set, so adding filter variables changes no node state.
		Set<String> vars = getVariableNames();
		if (getFilter() != null)
			for (Var var : getFilter().getVarsMentioned()) {
				vars.add(var.getName());
			}
		return vars;
	}

	/**
	 * Checks the TreePattern for QuasiWellDesignedness
	 * 
	 * @param status
	 * @param oldVariables
	 * @return
	 */
	public TreePattern.QwdStatus checkQuasiWellDesigned(TreePattern.QwdStatus status, Set<String> oldVariables) {
		Set<String> curVars = getVariableNames();
		Set<String> newVars = new HashSet<String>();
		Set<String> visitedVars = new HashSet<String>();

		// Put all variables of this node to a list of new variable names if it ist not already in a set of origin VarNames=:S'
		newVars.addAll(curVars);
		// oldVariables holds the variables of all ancestors, so only variables not seen on the
		// path from the root count as new.
		newVars.removeAll(oldVariables);

		for (String v : newVars) {
			if (status.getMap().containsKey(v)) {
				status.addConflict(v, status.getMap().get(v));
				status.addConflict(v, this);
			}
			else
				status.getMap().put(v, this);
		}

		if (filter != null)
			for (Var var : filter.getVarsMentioned()) {
				// Every filter variable must occur in this node's own triples.
				if (!curVars.contains(var.getName())) {
					status.addConflict(var.getName(), this);
				}
			}

		visitedVars.addAll(oldVariables);
		visitedVars.addAll(curVars);

		for (TreePatternNode n : children) {
			// Below a union node the map is cleared before each branch while status.isQWD() holds,
			// so sibling branches do not conflict with each other.
			if (bgp == null) {
				if (status.isQWD())
					status.getMap().clear();
			}
			status = n.checkQuasiWellDesigned(status, visitedVars);
		}

		return status;

	}

	/**
	 * Checks the TreePattern for Well-Designedness
	 * 
	 * @param status
	 * @param parentVariables
	 * @return
	 */
	public TreePattern.QwdStatus checkWellDesigned(TreePattern.QwdStatus status, Set<String> parentVariables) {
		Set<String> curVars = getVariableNames();
		Set<String> newVars = new HashSet<String>();

		// Put all variables of this node to a list of new variable names if it
		// ist not already in a set of origin VarNames=:S'
		newVars.addAll(curVars);
		// Unlike the QWD check, only the parent's variables are excluded. Root {?x}, child {?y},
		// grandchild {?x} is a conflict here but not in the QWD check.
		newVars.removeAll(parentVariables);

		for (String v : newVars) {
			if (status.getMap().containsKey(v)) {
				status.addConflict(v, status.getMap().get(v));
				status.addConflict(v, this);
			}
			else
				status.getMap().put(v, this);
		}

		if (filter != null)
			for (Var var : filter.getVarsMentioned()) {
				if (!curVars.contains(var.getName())) {
					status.addConflict(var.getName(), this);
				}
			}

		for (TreePatternNode n : children) {
			if (bgp == null) {
				if (status.isQWD())
					status.getMap().clear();
			}
			status = n.checkWellDesigned(status, curVars);
		}

		return status;

	}

	/**
	 * Returns whether the BGP of this node is equal to bgp (mod variable
	 * renaming)
	 * 
	 * @param bgp
	 * @return
	 */
	public boolean equalsBGP(OpBGP bgp) {
		// A union node never equals any BGP.
		if (this.bgp == null)
			return false;

		return this.bgp.equalTo(bgp, null);
	}

	/**
	 * Returns whether this node's BGP is equal to the BGP of pattern
	 * 
	 * @param pattern
	 * @return
	 */
	public boolean equalsBGP(TreePatternNode pattern) {
		return equalsBGP(pattern.getBgp());
	}

	/**
	 * Returns an extensive indented String representation of this node's
	 * triples and of its children.
	 * 
	 * @param level
	 * @return StringBuffer
	 */
	public StringBuffer getDebugString(int level) {
		StringBuffer o = new StringBuffer();
		int c = 0;
		o = addIndent(o, level);
		o.append("Node content: ");
		// A union node has no BGP, so its content is left empty.
		if (bgp != null) {
			for (Triple t : bgp.getPattern()) {
				if (c > 0)
					o.append(" . ");
				o.append(t.toString());
				++c;
			}
		}
		o.append("\n");

		o = addIndent(o, level);
		o.append("Children: [");
		for (TreePatternNode n : children) {
			o.append("\n");
			o = addIndent(o, level + 1);
			o.append(n.getDebugString(level + 1));
		}

		// Close after children
		if (children.size() > 0) {
			// With no children the output is "Children: []".
			o.append("\n");
			o = addIndent(o, level);
		}

		o.append("]");
		return o;
	}

	/**
	 * Appends one space per level to the buffer.
	 * 
	 * @param o
	 * @param level
	 * @return
	 */
	private static StringBuffer addIndent(StringBuffer o, int level) {
		for (int i = 0; i < level; ++i) {
			o.append(" ");
		}
		return o;
	}

	protected TreePatternNode deepCopy() {
		TreePatternNode copy = new TreePatternNode();

		if (bgp != null) {
			// The triple list is copied, but the triples and filter expressions are shared. Local
			// mapping counts and redundant triples are not carried over, and the copy has no
			// parent.
			copy.bgp = new OpBGP(new BasicPattern(bgp.getPattern()));
		}

		copy.evaluationTime = evaluationTime;
		copy.numberOfResults = numberOfResults;
		if (filter != null) {
			copy.filter = new ExprList(filter.getList());
		}

		copy.children = new ArrayList<TreePatternNode>();
		for (TreePatternNode child : children) {
			TreePatternNode childcopy = child.deepCopy();
			childcopy.parent = copy;
			copy.children.add(childcopy);
		}

		return copy;
	}

	/**
	 * Returns whether the given triple was marked as redundant in this node
	 * 
	 * @return
	 */
	public boolean isRedundantTriple(Triple t) {
		// Matches by Triple.equals, so a different but equal triple counts.
		return redundantTriples.contains(t);
	}

	/**
	 * Returns true if the given node is an ancestor of the current node.
	 * 
	 * @param node
	 *            The node to check.
	 * 
	 * @return True if {@code node} is an ancestor.
	 */
	public boolean isAncestor(TreePatternNode node) {
		// A node is not its own ancestor.
		if (parent == null) {
			return false;
		}
		else if (parent == node) {
			return true;
		}
		else {
			return parent.isAncestor(node);
		}
	}

	/**
	 * 
	 * @param node
	 * @param prefix
	 * @return
	 */
	public List<TreePatternNode> getPathToAncestor(TreePatternNode node, List<TreePatternNode> prefix) {
		// The path starts with this node and excludes node: if c's parent is b and b's parent is
		// a, c.getPathToAncestor(a, []) gives [c, b]. If node is not an ancestor the result is
		// null, but prefix has already been filled.
		if (parent == null) {
			return null;
		}
		else {
			prefix.add(this);
			if (parent == node) {
				return prefix;
			}
			else {
				return parent.getPathToAncestor(node, prefix);
			}
		}
	}
}
