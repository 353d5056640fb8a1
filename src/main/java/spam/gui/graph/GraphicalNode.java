/*
 * Mirrors a tree-pattern node and its descendants as a tree of Swing components, measures them and
 * paints each node as a box holding its triples (or the word UNION), its filter expressions and an
 * optional statistics line, with edges down to its children. init builds the child components from
 * the model, recomputeOuterWidth measures every subtree, and paintNode then lays out and draws the
 * whole subtree from those widths, so widths must be recomputed before painting. Painting records
 * each node's box, which mouseInside later uses to find the clicked node. Several recursive
 * setters spread highlight, counterexample, prefix, statistics and viewport state through the
 * subtree, and editContent rewrites the node's triples through an input dialog.
 */
package spam.gui.graph;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprList;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import spam.model.SubtreeMatch;
import spam.model.TreePattern;
import spam.model.TreePatternNode;
import spam.transformationRules.R1Application;
import spam.transformationRules.R2Application;
import spam.transformationRules.R3Application;
import spam.transformationRules.R4Application;
import spam.transformationRules.RuleApplication;

/**
 * 
 * Represents a node in the GraphicalTree. It contains a reference to an
 * {@link TreePatternNode} that this node represents.
 */
public class GraphicalNode extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * When true, every text line is centered within the widest line of the box; when false, lines
     * are left-aligned at borderLeft.
     */
    private static final boolean CENTERED = true;

    /**
     * Highlight colors
     */
    private static final Color HIGHLIGHT_COLOR = Color.RED;
    /**
     * Blue marks the box and triple parts touched by the current rule application; gray (next
     * line) marks redundant triples and wins over every other color in getNodeColor.
     */
    private static final Color RULE_COLOR = Color.BLUE;
    private static final Color REDUNDANT_COLOR = Color.GRAY;

    /**
     * spacing in between nodes
     */
    private static final int borderTop = 5;
    private static final int borderBottom = 5;
    private static final int borderLeft = 5;
    private static final int borderRight = 5;
    /**
     * Horizontal gap between adjacent child subtrees; recomputeOuterWidth and paintNode both add
     * it, so the measured and painted layouts agree.
     */
    private static final int siblingDistance = 10;
    /**
     * Inset of the inner rectangle drawn inside a highlighted box, which gives it a double border.
     */
    private static final int borderGap = 2;
    /**
     * Vertical gap between a parent's box and the top of its children.
     */
    private static final int levelDistance = 10;

    private TreePatternNode treeNode;

    /**
     * Variable name to draw in red; null means no variable is highlighted.
     */
    private String highlightVariable = null;
    /**
     * Set only on the node whose model node is the rule application's highlight node, null
     * elsewhere.
     */
    private RuleApplication ruleApplication = null;
    private boolean highlightNode = false;

    /**
     * Drawn in the highlight color only when painting is called with highlightCounterexample set.
     */
    private boolean counterexampleNode = false;
    private boolean viewportMode = false; // if true, then hide statistics

    /**
     * Widest text line of this node's own box, cached by recomputeMaxWidth.
     */
    private int maxWidth = 0;
    /**
     * Width of the whole subtree rooted here, cached by recomputeOuterWidth and read by paintNode
     * to center the box and children.
     */
    private int outerWidth = 0;

    /**
     * Box from the last paintNode call, in the coordinates of the Graphics used; null until the
     * first paint, so such nodes cannot be hit by mouseInside.
     */
    private Rectangle nodeBox = null; // position
    private Rectangle highlightBox = null;

    private final List<GraphicalNode> children = new LinkedList<GraphicalNode>();
    private PrefixMapping prefixes = null;

    public TreePatternNode getNode() {
        return this.treeNode;
    }

    /**
     * Clears the node and variable highlight for the whole subtree; rule-application and
     * counterexample marks are left untouched.
     */
    public void removeHighlight() {
        this.highlightNode = false;
        this.highlightVariable = null;
        for (final GraphicalNode child : this.children) {
            child.removeHighlight();
        }
    }

    public GraphicalNode(TreePatternNode node) {
        this.treeNode = node;
    }

    public void setNode(TreePatternNode node) {
        this.treeNode = node;
    }

    /**
     * Draws the subtree at the origin without counterexample highlighting; Graphics that are not
     * Graphics2D are ignored.
     */
    @Override
    public void paintComponent(Graphics g) {
        if (g instanceof Graphics2D) {
            paintNode((Graphics2D) g, 0, 0, false);
        }

    }

    /**
     * Replaces JComponent's default paint sequence (border and child components), so only the node
     * subtree is drawn.
     */
    @Override
    public void paint(Graphics g) {
        paintComponent(g);
    }

    public int getOuterWidth() {
        return this.outerWidth;
    }

    /**
     * Post-order: each child's width is computed first, the children plus siblingDistance gaps are
     * summed, and the larger of that sum and this box's own width is kept. Example: maxWidth 120
     * gives own width 120+5+5+5=135; children of 100 and 80 give 100+10+80=190, so outerWidth is
     * 190.
     */
    public int recomputeOuterWidth(Graphics g) {
        recomputeMaxWidth(g);
        int childWidth = 0;
        for (final GraphicalNode c : this.children) {
            if (childWidth > 0) {
                childWidth += siblingDistance;
            }
            childWidth += c.recomputeOuterWidth(g);
        }
        final int ownWidth = getMaxWidth() + borderLeft + borderRight + 5;

        if (ownWidth > childWidth) {
            this.outerWidth = ownWidth;
        } else {
            this.outerWidth = childWidth;
        }

        return this.outerWidth;
    }

    /**
     * return the width of the widest text line of this node, as computed by
     * the last call of recomputeMaxWidth
     * 
     * @return
     */
    public int getMaxWidth() {
        return this.maxWidth;
    }

    /**
     * Takes the maximum over the triple lines (measured as laid-out text), the filter strings and,
     * when shown, the statistics line, then caches it in maxWidth.
     */
    public int recomputeMaxWidth(Graphics g) {
        int maxWidth = 0;
        final FontMetrics fm = g.getFontMetrics();

        final List<AttributedString> lines = getAttributedLines();
        this.maxWidth = 0;
        for (final AttributedString as : lines) {
            if (getAttributedTextWidth(g, as) > maxWidth) {
                maxWidth = getAttributedTextWidth(g, as);
            }
        }

        for (final String filter : getFilters()) {
            final int filterWidth = fm.stringWidth(filter);
            if (filterWidth > maxWidth) {
                maxWidth = filterWidth;
            }
        }

        if (displayStatistics()) {
            final int statswidth = fm.stringWidth(getStatisticString());
            if (statswidth > maxWidth) {
                maxWidth = statswidth;
            }
        }

        this.maxWidth = maxWidth;
        return maxWidth;
    }

    /**
     * Returns the right edge of the laid-out text's bounds; the lines passed in are never empty
     * (they hold at least the two separating spaces or UNION), which TextLayout requires.
     */
    private int getAttributedTextWidth(Graphics g, AttributedString text) {
        final TextLayout textLayout = new TextLayout(text.getIterator(),
                ((Graphics2D) g).getFontRenderContext());
        final Rectangle2D textBounds = textLayout.getBounds();
        return (int) textBounds.getMaxX();
    }

    /**
     * Returns the tallest child subtree plus levelDistance plus this box's own text height.
     * Example with ascent 12, line height 15, two triples, one filter, no statistics and no
     * children: 10 + 5+12 + 30 + 15 + 5 = 77.
     */
    public int getMaxHeight(Graphics g) {
        int y = 0;

        if (this.children != null) {
            for (final GraphicalNode c : this.children) {
                final int ch = c.getMaxHeight(g);
                if (ch > y) {
                    y = ch;
                }
            }
            y += levelDistance;
        }

        final FontMetrics fm = g.getFontMetrics();
        final List<AttributedString> lines = getAttributedLines();
        final List<String> filters = getFilters();

        if (displayStatistics()) {
            y += borderTop + fm.getAscent() + fm.getHeight();
        }
        y += borderTop + fm.getAscent();
        y += fm.getHeight() * lines.size();
        y += fm.getHeight() * filters.size();

        y += borderBottom;

        return y;
    }

    /**
     * @param node
     * @return
     */
    private String parseExpression(Node node) {
        // IRIs are shortened with the current prefixes; variables and literals use their plain
        // form; any other node kind, such as a blank node, becomes an empty string.
        if (node.isURI()) {
            return node.toString(this.prefixes);
        } else if (node.isVariable()) {
            return node.toString();
        } else if (node.isLiteral()) {
            return node.toString();
        }
        return "";
    }

    /**
     * Return the color of a node within the given triple: gray for redundant
     * triples, blue for nodes affected by the highlighted rule application,
     * red if the node is highlighted or is the highlighted variable.
     */
    private Color getNodeColor(Node node, Triple t) {
        if (this.treeNode.isRedundantTriple(t)) {
            return REDUNDANT_COLOR;
        }
        if (this.ruleApplication != null) {
            // R1 colors only the triples in its delete set, while R2, R3 and R4 color every triple
            // part of the node.
            if (this.ruleApplication instanceof R1Application) {
                final R1Application r = (R1Application) this.ruleApplication;
                if (r.getDeleteTriples().contains(t)) {
                    return RULE_COLOR;
                }
            }
            if (this.ruleApplication instanceof R2Application) {
                return RULE_COLOR;
            }
            if (this.ruleApplication instanceof R3Application) {
                return RULE_COLOR;
            }
            if (this.ruleApplication instanceof R4Application) {
                return RULE_COLOR;
            }
        }
        if (this.highlightNode) {
            return HIGHLIGHT_COLOR;
        }
        // A null highlightVariable never equals a name, so variables stay black when no conflict
        // is set.
        if (node.isVariable() && node.getName().equals(this.highlightVariable)) {
            return Color.red;
        }
        return Color.black;
    }

    /**
     * Priority is rule application, then a conflict variable used in this node, then a
     * counterexample mark.
     */
    private Color getBoxColor(boolean highlightCounterexample) {
        if (this.ruleApplication != null) {
            return RULE_COLOR;
        }
        if (this.treeNode.getVariableNamesIncludingFilter().contains(
                this.highlightVariable)) {
            return HIGHLIGHT_COLOR;
        }
        if (this.counterexampleNode && highlightCounterexample) {
            return HIGHLIGHT_COLOR;
        }
        return Color.black;
    }

    /**
     * Uses the same conditions as getBoxColor; the two must stay in step because this result
     * chooses double boxes and double edges.
     */
    boolean nodeIsHighlighted(boolean highlightCounterexample) {
        if (this.ruleApplication != null) {
            return true;
        }
        if (this.treeNode.getVariableNamesIncludingFilter().contains(
                this.highlightVariable)) {
            return true;
        }
        if (this.counterexampleNode && highlightCounterexample) {
            return true;
        }
        return false;
    }

    /**
     * An edge is red only when both of its end nodes are highlighted.
     */
    private Color getEdgeColor(GraphicalNode toChild,
            boolean highlightCounterexample) {
        if (nodeIsHighlighted(highlightCounterexample)
                && toChild.nodeIsHighlighted(highlightCounterexample)) {
            return HIGHLIGHT_COLOR;
        }
        return Color.black;
    }

    /**
     * @return
     */
    private List<AttributedString> getAttributedLines() {
        // A node without a BGP is shown as a single UNION line.
        if (this.treeNode.getBgp() == null) {
            final List<AttributedString> line = new ArrayList<AttributedString>();
            line.add(new AttributedString("UNION"));
            return line;
        }
        final List<AttributedString> aLines = new ArrayList<AttributedString>();
        for (final Triple t : this.treeNode.getBgp().getPattern()) {
            final StringBuilder sb = new StringBuilder();
            sb.append(parseExpression(t.getSubject()));
            // Example for "?s ex:p ?o": sEnd is 2 and pEnd is 7, so the colors cover 0–2, 3–7 and
            // 8–10, and the separating spaces stay uncolored.
            final int sEnd = sb.length();
            sb.append(" ");
            sb.append(parseExpression(t.getPredicate()));
            final int pEnd = sb.length();
            sb.append(" ");
            sb.append(parseExpression(t.getObject()));

            final AttributedString aString = new AttributedString(sb.toString());
            aString.addAttribute(TextAttribute.FOREGROUND,
                    getNodeColor(t.getSubject(), t), 0, sEnd);// subjects
            aString.addAttribute(TextAttribute.FOREGROUND,
                    getNodeColor(t.getPredicate(), t), sEnd + 1, pEnd);// predicates
            aString.addAttribute(TextAttribute.FOREGROUND,
                    getNodeColor(t.getObject(), t), pEnd + 1, sb.length());// objects
            aLines.add(aString);
        }
        return aLines;
    }

    /**
     * One string per filter expression; a null filter list yields an empty list.
     */
    private List<String> getFilters() {
        final ArrayList<String> filters = new ArrayList<String>();
        final ExprList exprList = this.treeNode.getFilter();
        if (exprList == null) {
            return filters;
        }
        for (final Expr expr : exprList) {
            filters.add(expr.toString());
        }
        return filters;
    }

    /**
     * paint the node with the given offset
     * 
     * @param g
     * @param offsetX
     * @param offsetY
     */
    public void paintNode(Graphics2D g, int offsetX, int offsetY,
            boolean highlightCounterexample) {
        final FontMetrics fm = g.getFontMetrics();
        final List<AttributedString> lines = getAttributedLines();
        final List<String> filters = getFilters();
        recomputeMaxWidth(g);

        // Centers the box within the subtree width. Example: offsetX 5, outerWidth 200, maxWidth
        // 120 gives 5+100−60=45.
        int nOffsetX = offsetX + this.outerWidth / 2 - getMaxWidth() / 2;
        final int nOffsetY = offsetY;

        // y is the baseline of the next text line, measured from the top of the box.
        int y = borderTop + fm.getAscent();

        if (displayStatistics()) {
            final String stats = getStatisticString();
            if (CENTERED) {
                g.drawString(stats, nOffsetX + borderLeft
                        + (this.maxWidth - fm.stringWidth(stats)) / 2, nOffsetY
                        + y);
            } else {
                g.drawString(stats, nOffsetX + borderLeft, nOffsetY + y);
            }
            // The statistics line is followed by an extra borderTop plus one ascent, which
            // separates it from the triples.
            y += borderTop + fm.getAscent() + fm.getHeight();
        }

        for (final AttributedString as : lines) {
            if (CENTERED) {
                g.drawString(
                        as.getIterator(),
                        nOffsetX
                                + borderLeft
                                + (this.maxWidth - getAttributedTextWidth(g, as))
                                / 2, nOffsetY + y);
            } else {
                g.drawString(as.getIterator(), nOffsetX + borderLeft, nOffsetY
                        + y);
            }
            y += fm.getHeight();
        }

        for (final String filter : filters) {
            if (CENTERED) {
                g.drawString(filter, nOffsetX + borderLeft
                        + (this.maxWidth - fm.stringWidth(filter)) / 2, nOffsetY
                        + y);
            } else {
                g.drawString(filter, nOffsetX + borderLeft, nOffsetY + y);
            }
            y += fm.getHeight();
        }

        g.setColor(getBoxColor(highlightCounterexample));
        if (nodeIsHighlighted(highlightCounterexample)) {
            // After the loops y is the baseline of a line that was not drawn, so subtracting one
            // line height brings the bottom back to the last baseline plus borderBottom.
            this.nodeBox = new Rectangle(nOffsetX, nOffsetY, borderLeft
                    + this.maxWidth + borderRight, y + borderBottom
                    - fm.getHeight());
            g.draw(this.nodeBox);
            this.highlightBox = new Rectangle(nOffsetX + borderGap, nOffsetY
                    + borderGap, borderLeft + this.maxWidth + borderRight
                    - 2 * borderGap, y + borderBottom - fm.getHeight()
                    - 2 * borderGap);
            g.draw(this.highlightBox);
        } else {
            this.nodeBox = new Rectangle(nOffsetX, nOffsetY, borderLeft
                    + this.maxWidth + borderRight, y + borderBottom
                    - fm.getHeight());
            g.draw(this.nodeBox);
        }
        g.setColor(Color.BLACK);

        // Spreads edge start points evenly across the text width. Example: maxWidth 120 and three
        // children give 40, so edges start at +20, +60 and +100 past the left border.
        int outEdgePadding = 0;
        if (this.children.size() > 0) {
            outEdgePadding = getMaxWidth() / this.children.size();
        }
        int nextEdgeStart = nOffsetX + borderLeft + outEdgePadding / 2;

        // Children start at the subtree's left edge, not at the box's left edge.
        int childOffsetX = offsetX;
        final int childOffsetY = nOffsetY + y + borderBottom
                + levelDistance;

        int childrenOuterWidth = 0;
        for (final GraphicalNode child : this.children) {
            if (childrenOuterWidth > 0) {
                childrenOuterWidth += siblingDistance;
            }
            childrenOuterWidth += child.getOuterWidth();
        }

        if (childrenOuterWidth < getOuterWidth()) {
            // Centers narrower children under the subtree. Example: outerWidth 200 and children
            // totalling 150 shift them right by ceil(25.0)=25.
            childOffsetX += Math.ceil((getOuterWidth() - childrenOuterWidth)
                    / 2.0);
        }

        for (final GraphicalNode c : this.children) {
            c.paintNode(g, childOffsetX, childOffsetY, highlightCounterexample);
            // The color is set after the child is painted because the child's painting leaves its
            // own last color on the Graphics.
            g.setColor(getEdgeColor(c, highlightCounterexample));
            if (nodeIsHighlighted(highlightCounterexample)
                    && c.nodeIsHighlighted(highlightCounterexample)) {
                // A highlighted edge is drawn as two lines one pixel left and right of center;
                // each edge ends at the child's center on its top edge.
                g.drawLine(nextEdgeStart - 1, nOffsetY + y + borderBottom
                        - fm.getHeight(), childOffsetX + c.getOuterWidth() / 2
                        + borderLeft - 1, childOffsetY);
                g.drawLine(nextEdgeStart + 1, nOffsetY + y + borderBottom
                        - fm.getHeight(), childOffsetX + c.getOuterWidth() / 2
                        + borderLeft + 1, childOffsetY);
            } else {
                g.drawLine(nextEdgeStart, nOffsetY + y + borderBottom
                        - fm.getHeight(), childOffsetX + c.getOuterWidth() / 2
                        + borderLeft, childOffsetY);
            }
            nextEdgeStart += outEdgePadding;
            // Advances by the same child width and gap that recomputeOuterWidth summed.
            childOffsetX += c.getOuterWidth() + siblingDistance;
        }
    }

    /**
     * Paints the subtree centered on xOffset, then restores this node's box so hit-testing keeps
     * using its position in the tree.
     */
    public void paintDragImage(Graphics2D g2d, int xOffset, int yOffset) {
        final Rectangle oldNodeBox = this.nodeBox;
        paintNode(g2d, xOffset - this.outerWidth / 2, yOffset, false);
        this.nodeBox = oldNodeBox;
    }

    /**
     * Matches when this node's BGP equals the pattern's and every pattern child matches at least
     * one child here; for each pattern child only the first matching child is kept. A leaf pattern
     * with an equal BGP yields a match with an empty child list; otherwise the result is null.
     */
    public SubtreeMatch isSubtree(TreePatternNode pattern) {

        if (!this.treeNode.equalsBGP(pattern)) {
            return null;
        }

        final List<List<SubtreeMatch>> possibleMatches = new LinkedList<List<SubtreeMatch>>();

        for (final TreePatternNode patternChild : pattern.getChildren()) {
            final List<SubtreeMatch> curMatches = new LinkedList<SubtreeMatch>();
            for (final GraphicalNode child : this.children) {
                final SubtreeMatch childMatches = child.isSubtree(patternChild);
                if (childMatches != null) {
                    curMatches.add(childMatches);
                }
            }

            if (curMatches.size() <= 0) {
                return null;
            } else {
                possibleMatches.add(curMatches);
            }
        }

        final List<SubtreeMatch> results = new LinkedList<SubtreeMatch>();

        for (final List<SubtreeMatch> curmatch : possibleMatches) {
            results.add(curmatch.get(0));
        }

        return new SubtreeMatch(pattern, this, results);
    }

    /**
     * Marks only this node, while unsetCounterexample clears the whole subtree.
     */
    public void setCounterexample() {
        this.counterexampleNode = true;
    }

    public void unsetCounterexample() {
        this.counterexampleNode = false;
        for (final GraphicalNode child : this.children) {
            child.unsetCounterexample();
        }
    }

    /**
     * Discards existing children with their highlight and prefix state and rebuilds them
     * recursively from the model's children.
     */
    public void init() {
        this.children.clear();
        for (final TreePatternNode c : this.treeNode.getChildren()) {
            final GraphicalNode newChild = new GraphicalNode(c);
            newChild.init();
            this.children.add(newChild);
        }
    }

    /**
     * Highlight the conflicting variable if this is a node that belongs to it
     */
    public void setWdHighlight(TreePattern.WdConflict conflict) {
        if (conflict.isConflictNode(this.treeNode)) {
            this.highlightVariable = conflict.getVarname();
        } else {
            this.highlightVariable = null;
        }

        for (final GraphicalNode c : this.children) {
            c.setWdHighlight(conflict);
        }
    }

    /**
     * Mark the node that corresponds to the rule application's highlight node
     * as highlighted and clear the mark on all other nodes of this subtree.
     */
    public void setHighlightRuleApplicationNode(RuleApplication application) {
        // The model node is compared by identity, so only the node holding that exact object is
        // marked.
        if (this.treeNode == application.getHighlightNode()) {
            this.ruleApplication = application;
        } else {
            this.ruleApplication = null;
        }
        for (final GraphicalNode c : this.children) {
            c.setHighlightRuleApplicationNode(application);
        }
    }

    /**
     * Check whether the input point is inside this node or one of its children
     * nodes.
     * 
     * @param clickPoint
     *            Point to check
     * @return Node that is clicked by given point.
     */
    public GraphicalNode mouseInside(Point clickPoint) {
        // Checks this box first, then the children in order, and returns the first hit, so a
        // parent box wins over any overlapping child.
        if (this.nodeBox != null && this.nodeBox.contains(clickPoint)) {
            return this;
        } else {
            for (final GraphicalNode c : this.children) {
                final GraphicalNode result = c.mouseInside(clickPoint);
                if (result != null) {
                    return result;
                }
            }

            return null;
        }
    }

    /**
     * Formats the node for editing
     * <p>
     * The node string is enclosed in angle brackets if the iri string does not
     * match the short form returned by the PrefixMapping.
     * </p>
     * 
     * @param node
     *            The node to format
     * @param prefixes
     *            The prefix mapping to use for shortening iris
     * @return The string representing the node
     */
    private String formatForEditing(Node node, PrefixMapping prefixes) {
        if (node.isURI() && node.toString().equals(node.toString(prefixes))) {
            return "<" + node.toString() + ">";
        } else {
            return node.toString(prefixes);
        }
    }

    /**
     * Handles the input dialog for editing a node
     * 
     * @return true if the node was modified
     */
    public boolean editContent(PrefixMapping prefixes) {
        // Triples are joined with " . " to form the dialog's initial text. Cancelling returns
        // false; a rejected or unparsable input shows a message and returns false.
        final StringBuilder sb = new StringBuilder();
        for (final Triple t : this.treeNode.getBgp().getPattern()) {
            if (sb.length() > 0) {
                sb.append(" . ");
            }
            sb.append(formatForEditing(t.getSubject(), prefixes));
            sb.append(" ");
            sb.append(formatForEditing(t.getPredicate(), prefixes));
            sb.append(" ");
            sb.append(formatForEditing(t.getObject(), prefixes));
        }
        final String newContent = JOptionPane.showInputDialog(
                "Enter the node content", sb.toString());
        if (newContent != null) {
            try {
                if (this.treeNode.setBgp(newContent, prefixes)) {
                    return true;
                } else {
                    JOptionPane
                    .showMessageDialog(null,
                            "Please provide a valid BGPin Turtle syntax");
                    return false;
                }
            } catch (final Exception e) {
                JOptionPane.showMessageDialog(null,
                        "Cannot parse the input: " + e.toString());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * delete this node (either the complete subtree or only the node iteself,
     * moving the children up
     * 
     * @param mode
     *            0 ... delete this node only, move children up; 1 ... delete
     *            ENTIRE subtree;
     */
    void delete(int mode) {
        // Any other mode value, such as a negative one, changes nothing.
        if (mode == 0) {
            this.treeNode.delete();
        } else if (mode == 1) {
            this.treeNode.deleteSubtree();
        }
    }

    /**
     * Links only the graphical child; the caller must also attach the model node.
     */
    void addChild(GraphicalNode child) {
        this.children.add(child);
    }

    public void setPrefixes(PrefixMapping prefixes) {
        this.prefixes = prefixes;
        for (final GraphicalNode c : this.children) {
            c.setPrefixes(prefixes);
        }
    }

    /**
     * Statistics are stored in the model node, not in this component.
     */
    public void setStatistics(int results, long runtime) {
        setNumberOfResults(results);
        setRuntime(runtime);
    }

    public void setNumberOfResults(int results) {
        this.treeNode.setNumberOfResults(results);
    }

    public void setRuntime(long runtime) {
        this.treeNode.setEvaluationTime(runtime);
    }

    public void unsetStatistics() {
        // −1 marks a value as absent, which hides the statistics line.
        setStatistics(-1, -1);
        for (final GraphicalNode c : this.children) {
            c.unsetStatistics();
        }
    }

    /**
     * Shown when either the runtime or the result count is non-negative, unless viewport mode is
     * on.
     */
    private boolean displayStatistics() {
        if (this.viewportMode) {
            return false;
        }
        if (this.treeNode.getEvaluationTime() >= 0
                || this.treeNode.getNumberOfResults() >= 0) {
            return true;
        }
        return false;
    }

    void setViewportMode(boolean active) {
        this.viewportMode = active;
        for (final GraphicalNode c : this.children) {
            c.setViewportMode(active);
        }
    }

    /**
     * Example output: "runtime: 12ms   #var. bindings: 40   #results: 7".
     */
    private String getStatisticString() {
        return new StringBuilder().append("runtime: ")
                .append(this.treeNode.getEvaluationTime()).append("ms")
                .append("   #var. bindings: ")
                .append(this.treeNode.getNumberOfLocalMappings())
                .append("   #results: ")
                .append(this.treeNode.getNumberOfResults()).toString();
    }

}
