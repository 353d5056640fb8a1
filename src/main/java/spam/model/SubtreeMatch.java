/*
 * Records a tree of matched GraphicalNode objects, one SubtreeMatch per node, with its child
 * matches kept in a list.
 */
package spam.model;

import java.util.LinkedList;
import java.util.List;

import spam.gui.graph.GraphicalNode;

public class SubtreeMatch {

	private final GraphicalNode match;
	private final List<SubtreeMatch> subtreeMatches;

	public SubtreeMatch(TreePatternNode pattern, GraphicalNode match) {
		this.match = match;
		subtreeMatches = new LinkedList<SubtreeMatch>();
	}

	public SubtreeMatch(TreePatternNode pattern, GraphicalNode match,
			List<SubtreeMatch> subtreeMatches) {
		this.match = match;
		this.subtreeMatches = subtreeMatches;
	}

	public GraphicalNode getMatch() {
		return match;
	}

	public List<SubtreeMatch> getSubtreeMatches() {
		return subtreeMatches;
	}

	/**
	 * Marks this match and then, depth-first in list order, every descendant match as a
	 * counterexample; an empty child list ends the recursion.
	 */
	public void setCounterexampleNodes() {
		match.setCounterexample();
		for (SubtreeMatch child : subtreeMatches) {
			child.setCounterexampleNodes();
		}
	}

}
