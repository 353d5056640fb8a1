package spam.gui.graph;

import com.hp.hpl.jena.shared.PrefixMapping;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import spam.model.QueryComponent;
import spam.model.SubtreeMatch;
import spam.model.TreePattern;
import spam.model.TreePatternNode;
import spam.transformationRules.RuleApplication;

/**
 * A GraphicalTree is a JPanel that provides a visualization of a
 * {@link TreePattern}. In particular, the TreePattern is represented as a tree
 * of GraphicalNodes. A JPopup menu allows from the user to alter the tree by
 * pressing onto the correspond GraphicalNode.
 */
public class GraphicalTree extends JPanel {
    private static final long serialVersionUID = 1L;

    private int dimx;
    private int dimy;

    GraphicalNode root; // tree

    private final QueryComponent queryComponent;

    private NodeJPopupMenu popup;

    public GraphicalTree(QueryComponent queryComponent) {
        super();
        setBackground(Color.white);

        this.queryComponent = queryComponent;

        this.root = null;

        final MouseHandler handler = new MouseHandler(this);
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    public void setRoot(GraphicalNode root) {
        this.root = root;
        // Also replaces the model's root, so root must be non-null.
        this.queryComponent.getTreePattern().setRoot(root.getNode());
    }

    public GraphicalNode getRoot() {
        return this.root;
    }

    private JPopupMenu getPopup() {
        if (this.popup == null) {
            this.popup = new NodeJPopupMenu("Alter Treenode");
        }
        return this.popup;
    }

    /**
     * Set the popup menu to the given position (x, y) in the draw area of this
     * GraphicalTree.
     * 
     * @param target
     *            Target tree node for modification
     * @param x
     *            x coordinate in draw area
     * @param y
     *            y coordinate in draw area
     */
    public void showPopup(GraphicalNode target, int x, int y) {
        // Ensures the lazily created popup exists before the field is used.
        getPopup();
        this.popup.setNode(this, target);
        this.popup.show(this, x, y);
    }

    /**
     * Compute the extent/dimension of the panel that it only occupies the space
     * of the drawing (leave space at top and left only).
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (this.root == null) {
            return;
        }
        if (!(g instanceof Graphics2D)) {
            return;
        }

        // Prefixes must be set before measuring, because the displayed text, and so every width,
        // depends on them.
        this.root.setPrefixes(this.queryComponent.getQuery()
                .getPrefixMapping());
        // Must run before paintNode, which centres each node within the stored outer widths.
        this.root.recomputeOuterWidth(g);

        // set the dimension of the panel to fit the whole graph
        this.dimx = this.root.getOuterWidth() + 10;
        this.dimy = getImageHeight(g) + 10;

        boolean forSubsumption = false;

        // used to see whether the panel is in the
        // "show subsumption scrollpane"
        Container cont;
        // Inside a TreeViewer the panel is measured against the grandparent container, and
        // counterexample nodes are highlighted.
        if (getParent() instanceof QueryComponent.TreeViewer) {
            cont = getParent().getParent();
            forSubsumption = true;
        } else {
            cont = getParent();
        }

        if (cont != null) {
            // The panel is never narrower than its container.
            if (cont.getWidth() > this.dimx) {
                this.dimx = cont.getWidth();
            }
        }

        setPreferredSize(new Dimension(this.dimx, this.dimy));
        this.root.paintNode((Graphics2D) g, 5, 10, forSubsumption);
        // Lets an enclosing scroll pane pick up the new preferred size.
        revalidate();
    }

    /**
     * paints the tree without numbers/runtime but with counterexamples
     */
    public void paintWithCounterexamples(Graphics g) {
        if (this.root != null) {
            // Viewport mode hides statistics only for this paint call and is switched off again
            // afterwards.
            this.root.setViewportMode(true);
            paintComponent(g);
            this.root.setViewportMode(false);
        }
    }

    /**
     * Initialize the visualization (tree of graphical nodes) from the tree
     * pattern.
     */
    public void init(TreePattern tp) {
        if ((tp != null) && (tp.getRoot() != null)) {
            this.root = new GraphicalNode(tp.getRoot());
            this.root.init();
        } else {
            this.root = null;
        }

    }

    /**
     * Set for each node whether it represent the conflicting variable or not.
     * This is for visualization purpose.
     */
    public void setHighlightVar(TreePattern.WdConflict conflict) {
        if (this.root == null) {
            return;
        }
        this.root.setWdHighlight(conflict);
    }

    /**
     * Highlight the counterexample if given subtree is subtree of this tree.
     * Also sets for this every node whether it is highlight for visualization.
     */
    public void highlightCounterexample(TreePattern subtree) {
        // Requires a root. The subtree pattern is matched from this tree's root only, and marks
        // are added without clearing earlier ones.
        final SubtreeMatch match = this.root.isSubtree(subtree.getRoot());
        if (match != null) {
            match.setCounterexampleNodes();
        }
    }

    /**
     * unset the counterexample for all nodes
     */
    public void unsetCounterexample() {
        if (this.root != null) {
            this.root.unsetCounterexample();
        }
    }

    /**
     * Mark the node that corresponds to the rule application's highlight node
     * as highlighted in this tree.
     */
    public void setHighlightRuleApplicationNode(RuleApplication application) {
        // Requires a non-null root, unlike most other methods here.
        this.root.setHighlightRuleApplicationNode(application);
    }

    /**
     * 
     * @param point
     *            in Graphical Tree space
     * @return the graphical node underneeth the given point in the graphical
     *         tree space or null if no node is underneeth.
     */
    GraphicalNode findTargetNode(Point point) {
        if (this.root != null) {
            return this.root.mouseInside(point);
        }
        return null;
    }

    PrefixMapping getPrefixMapping() {
        return this.queryComponent.getQuery().getPrefixMapping();
    }

    /**
     * Pushes the graph edits back into the query component.
     */
    protected void updateTree() {
        this.queryComponent.syncFromGraph();
    }

    /**
     * The total height of the image that this Component needs (ie. the height
     * of the complete drawing), not only the part visible on the screen.
     * 
     * @return The complete image height
     */
    public int getImageHeight(Graphics g) {
        if (this.root == null) {
            return 0;
        }

        return this.root.getMaxHeight(g);
    }

    /**
     * Sets all statistics of all nodes in the tree to -1.
     */
    public void unsetStatistics() {
        // Requires a non-null root.
        this.root.unsetStatistics();
    }

    public class NodeJPopupMenu extends JPopupMenu implements ActionListener {
        private static final long serialVersionUID = 1L;

        private GraphicalNode node; // graphical tree node that is the target of
        // modification
        private GraphicalTree tree; // tree that the given node is
        // part of

        private final JMenuItem editItem;
        private final JMenuItem deleteItem;
        private final JMenuItem addChildItem;

        public NodeJPopupMenu(String name) {
            super(name);

            this.editItem = add("edit");
            this.deleteItem = add("delete");
            this.addChildItem = add("add child node");

            this.editItem.addActionListener(this);
            this.deleteItem.addActionListener(this);
            this.addChildItem.addActionListener(this);
        }

        /**
         * Set the target for changes.
         * 
         * @param node
         *            Node that should be modified
         */
        public void setNode(GraphicalTree tree, GraphicalNode node) {
            this.node = node;
            this.tree = tree;
        }

        /**
         * Handles action in popup menu
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == this.editItem) {
                if (this.node.editContent(this.tree.getPrefixMapping())) {
                    this.tree.updateTree();
                }
            } else if (ae.getSource() == this.deleteItem) {

                final Object[] options = { "Delete Node Only",
                "Delete Subtree rooted at Node" };
                // Returns 0 for the first option and 1 for the second, matching the delete modes.
                // A closed dialog gives -1, and delete then does nothing.
                final int ans = JOptionPane
                .showOptionDialog(
                        null,
                        "Do you want to delete this node only, or the complete subtree rooted at that node. "
                                + "If only this node is deleted, all of its children "
                                + "are attached as new children to the parent of this node",
                                "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                options, options[0]);
                this.node.delete(ans);
                this.tree.updateTree();

            } else if (ae.getSource() == this.addChildItem) {

                final TreePatternNode newPatternNode = new TreePatternNode(
                "?s ?p ?o");
                final GraphicalNode newGraphicalNode = new GraphicalNode(
                        newPatternNode);
                // The new node gets the query's prefixes, like the nodes already drawn.
                newGraphicalNode.setPrefixes(this.tree.queryComponent
                        .getQuery().getPrefixMapping());
                if (!newGraphicalNode.editContent(this.tree.getPrefixMapping())) {
                    JOptionPane.showMessageDialog(null,
                    "Invalid BGP specified. No new node added");
                } else {
                    // The graphical tree and the model are updated together, including the parent
                    // link, so both stay in step before the query is synchronised.
                    this.node.addChild(newGraphicalNode);
                    this.node.getNode().addChild(newPatternNode);
                    newPatternNode.setParent(this.node.getNode());
                    this.tree.updateTree();
                }
            }
        }

    }

}
