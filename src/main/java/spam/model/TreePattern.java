/*
 * Holds a query as a head of solution modifiers (project, slice, reduced, order, distinct) wrapped
 * around a tree of TreePatternNode objects, and rebuilds a Jena algebra expression from the two.
 * The well-designed and quasi-well-designed checks hand a fresh QwdStatus and an empty variable
 * set to the root node and cache the status only when it holds conflicts. The is... methods and
 * counterexample getters read that cache, so a check must run first for them to describe the
 * current tree.
 */
package spam.model;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpDistinct;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpOrder;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.algebra.op.OpReduced;
import com.hp.hpl.jena.sparql.algebra.op.OpSlice;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TreePattern {
    //prolog of the query (e.g. projections, slice, orderings, ...
    private Op head;
    private TreePatternNode root;
    /**
     * Cached status of the last check that found conflicts; null makes the matching is... method
     * report true.
     */
    private QwdStatus qwdCounterExamples;
    private QwdStatus wdCounterExamples;
    
    public Op getHead(){
    	return head;
    }
    
    /**
     * Shares the head and the quasi-well-designed cache by reference but deep-copies the node
     * tree, then reruns both checks so the copy's caches describe its own tree; root must be
     * non-null.
     */
    public TreePattern clone() {
    	TreePattern copy = new TreePattern();
    	copy.head = this.head;
    	copy.qwdCounterExamples = this.qwdCounterExamples;
    	copy.root = root.deepCopy();
    	copy.checkQuasiWellDesigned();
    	copy.checkWellDesigned();
    	return copy;
    }
    public Op toOP() {
    	return toOpWorker(head);
    }
    
	public Op toOPNoHead() {
		return root.toOp();
	}
	/**
	 * Rebuilds each head operator around the recursively converted sub-op until a body operator is
	 * reached, where the stored body is dropped and root.toOp() takes its place. For example,
	 * OpProject(OpSlice(OpBGP)) becomes new OpProject(new OpSlice(root.toOp())) with the original
	 * vars, start and length. Any other operator throws UnsupportedOperationException.
	 */
	private Op toOpWorker(Op head) {
	    if(isAcceptedBodyOp(head)) {
	    	return root.toOp();
	    }
	    else if(head instanceof OpProject) {
			OpProject op = (OpProject) head;
			return new OpProject(toOpWorker(op.getSubOp()), op.getVars());
		}
	    else if(head instanceof OpSlice) {
			OpSlice op = (OpSlice) head;
			return new OpSlice(toOpWorker(op.getSubOp()), op.getStart(), op.getLength());
		}
		else if(head instanceof OpReduced) {
			OpReduced op = (OpReduced) head;
			return OpReduced.create(toOpWorker(op.getSubOp()));
		}
		else if(head instanceof OpOrder) {
			OpOrder op = (OpOrder) head;
			return new OpOrder(toOpWorker(op.getSubOp()), op.getConditions());
		}
		else if(head instanceof OpDistinct) {
			OpDistinct op = (OpDistinct) head;
			return new OpDistinct(toOpWorker(op.getSubOp()));
		}
		else {
			throw new UnsupportedOperationException(head.getClass().getSimpleName());
		}
		
	}
	public static boolean isAcceptedHeadOp(Op op) {
		return (op instanceof OpProject || op instanceof OpSlice || op instanceof OpReduced || op instanceof OpOrder || op instanceof OpDistinct);
	}
	public static boolean isAcceptedBodyOp(Op op) {
		return (op instanceof OpBGP || op instanceof OpJoin || op instanceof OpLeftJoin || op instanceof OpFilter || op instanceof OpUnion);
	}
	public void setHead(Op head) {
		this.head = head;
	}
	
	public TreePattern(TreePatternNode root) {
		this.root=root;
	}
	
	public TreePattern() {
		this.root=null;
	}
	
	public TreePatternNode getRoot() {
		return root;
	}
	
	public void setRoot(TreePatternNode root) {
		this.root = root;
	}
	
	/**
	 * Only the roots are compared, so patterns with different heads can be equal; hashCode follows
	 * the same rule.
	 */
	public boolean equals(Object o) {
		if(this == o) return true;
			
		if(!(o instanceof TreePattern)) 
			return false;
		
		TreePattern other = (TreePattern) o;
		//TODO compare heads as well?
		return root != null ? root.equals(other.root) : other.root == null;
	}
	
	/**
	 * With PRIME 17 and seed 3 the result is 51 plus the root's hash, or 51 for a null root.
	 */
	public int hashCode() {
		final int PRIME = 17;
		int hash = 3;
		hash = PRIME * hash + (root != null ? root.hashCode() : 0); 
		return hash;
	}
	public void dump() {
		root.dump();
	}
	public String getStringRepresentation() {
	    return root.getDebugString(1).toString();
	}
	public void setStatusString(String string) {
		
	}
	
    /**
     * Per-run record of a check: firstNodes maps variable names to a node, and conflicts maps each
     * variable to the WdConflict listing its offending nodes; an empty conflict map means the run
     * passed.
     */
    public class QwdStatus {
    	private final HashMap<String, TreePatternNode> firstNodes;
    	private final HashMap<String, WdConflict> conflicts;
    	
    	public QwdStatus() {
    		firstNodes = new HashMap<String, TreePatternNode>();
    		conflicts = new HashMap<String, WdConflict>();
    	}
    	
    	public boolean isQWD() {
    		return conflicts.isEmpty();
    	}
    	
    	public HashMap<String, TreePatternNode> getMap() {
    		return firstNodes;
    	}
    	
		/**
		 * Only overwrites variables already present in firstNodes; unseen variables are not added
		 * here.
		 */
		public void updateLastNodes(Set<String> variables,
				TreePatternNode node) {
			for (String var : variables) {
				if (firstNodes.containsKey(var)) {
					firstNodes.put(var, node);
				}
			}
		}
		
		public HashMap<String, WdConflict> getConflicts() {
			return conflicts;
		}

		public WdConflict getConflict(String key) {
			return conflicts.get(key);
		}

		/**
		 * The first conflict for a variable creates its WdConflict; later ones append to it, so
		 * one variable can name several nodes.
		 */
		public void addConflict(String var, TreePatternNode n) {
			if(conflicts.containsKey(var))
				conflicts.get(var).addConflictNode(n);
			else {
				WdConflict c = new WdConflict(var);
				c.addConflictNode(n);
				conflicts.put(var, c);
			}
		}
    }
    
    public class WdConflict {
    	private final String variableName;
    	private final List<TreePatternNode> nodes;
    	public WdConflict(String varname) {
    		variableName = varname;
    		nodes = new LinkedList<TreePatternNode>();
    	}
    	public void addConflictNode(TreePatternNode node) {
    		nodes.add(node);
    	}
    	public boolean isConflictNode(TreePatternNode node) {
    		return nodes.contains(node);
    	}
		public String getVarname() {
			return variableName;
		}
    }
    
	/**
	 * The result is cached in wdCounterExamples only when the status has conflicts, and cleared
	 * otherwise.
	 */
	public boolean checkWellDesigned() {
		QwdStatus status = new QwdStatus();
		if (root == null)
			return true;
		status = root.checkWellDesigned(status, new HashSet<String>());
		if (!status.isQWD()) {
			wdCounterExamples = status;
		} else {
			wdCounterExamples = null;
		}
		return status.isQWD();
	}

	/**
	 * Reads the cache, so it stays true until checkWellDesigned records a conflict.
	 */
	public boolean isWellDesigned() {
		if (wdCounterExamples == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the live key set of the conflict map when conflicts exist, otherwise a new empty
	 * set.
	 */
	public Set<String> getWdCounterexampleVars() {
	    if(wdCounterExamples == null)
		return new HashSet<String>();
	    return wdCounterExamples.getConflicts().keySet();
	}

	/**
	 * Precondition: the last check found conflicts; otherwise wdCounterExamples is null and the
	 * call throws NullPointerException.
	 */
	public WdConflict getWdConflict(String varname) {
		return wdCounterExamples.getConflict(varname);
	}

	/**
	 * Same scheme as checkWellDesigned, driven by the root's quasi-well-designed check and cached
	 * in qwdCounterExamples.
	 */
	public boolean checkQuasiWellDesigned() {
		QwdStatus status = new QwdStatus();
		if (root == null)
			return true;
		status = root.checkQuasiWellDesigned(status, new HashSet<String>());
		if (status.isQWD()) {
			qwdCounterExamples = null;
			return true;
		}

		qwdCounterExamples = status;

		return false;
	}

	public boolean isQuasiWellDesigned() {
		if (qwdCounterExamples == null) {
			return true;
		}

		return false;
	}

	public Set<String> getQWdCounterexampleVars() {
	    if(qwdCounterExamples == null)
		return new HashSet<String>();
	    return qwdCounterExamples.getConflicts().keySet();
	}

	public WdConflict getQwdConflict(String varname) {
		return qwdCounterExamples.getConflict(varname);
	}

	public void unsetRuntimeStatistics() {
		root.unsetRuntimeStatistics();
	}

    

}
