package spam.gui.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * Handles mouse input on a GraphicalTree. Pressing on a node starts a drag. Releasing over another
 * node asks how to insert it. A popup trigger opens that node's menu.
 */
public class MouseHandler extends MouseAdapter {
	GraphicalTree tree;
	GraphicalNode dragged;
	@Override
	public void mouseMoved (MouseEvent e) {}
	@Override
	public void mouseClicked(MouseEvent e) {}
	
	public MouseHandler(GraphicalTree tree) {
		this.tree = tree;
		this.dragged = null;
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e) {
	    // The popup trigger is checked on both press and release because platforms differ in which
	    // of the two events carries it.
	    if (e.isPopupTrigger()) {
		checkForPopup (e);
	    } else { // no popup - start drag&drop
		GraphicalNode target = tree.findTargetNode(e.getPoint());
		if(target != null) {
		    startDrag(target,e);
		}
	    }
	}
	/**
	 * The press position becomes the first drawn outline, so the first drag event has a previous
	 * outline to erase.
	 */
	private void startDrag(GraphicalNode target, MouseEvent e) {
	    lastMouseX = e.getX();
	    lastMouseY = e.getY();
	    dragged=target;
	    Graphics2D g2d = (Graphics2D) tree.getGraphics();
	    g2d.setXORMode(Color.white);
	    dragged.paintDragImage(g2d, lastMouseX, lastMouseY);
	    g2d.dispose();
	}
	// last painted drag position, -1 while no drag is active
	private int lastMouseX = -1, lastMouseY = -1;
	/**
	 * In XOR mode, drawing the same image twice at the same spot restores the pixels beneath. The
	 * old outline is therefore erased by repainting it before the new one is drawn. The last
	 * position must be updated only after both calls.
	 */
	private void updateDrag(MouseEvent e) {
	    Graphics2D g2d = (Graphics2D) tree.getGraphics();
        g2d.setXORMode(Color.white);
	    dragged.paintDragImage(g2d, lastMouseX, lastMouseY);
	    dragged.paintDragImage(g2d, e.getX(), e.getY());
	    lastMouseX = e.getX();
	    lastMouseY = e.getY();
	    g2d.dispose();
	}
	/**
	 * The full repaint clears any XOR outline still on screen.
	 */
	private void stopDrag() {
	    lastMouseX = -1;
	    lastMouseY = -1;
	    dragged = null;
	    tree.repaint();
	}
	private void showRootMovedError() {
	    JOptionPane.showMessageDialog(tree, "The root cannot be moved. Aborting.", "Root cannot be moved.", JOptionPane.ERROR_MESSAGE);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
	    if(e.isPopupTrigger()) {
			checkForPopup(e);
	    }
	    // The drag always ends here, whether or not a node was moved.
	    if(dragged != null) {
	    	GraphicalNode target = tree.findTargetNode(e.getPoint());
	    	// Dropping on empty space or on the dragged node itself only ends the drag.
	    	if(target !=null && target != dragged) {
	    		Object [] options = {"Insert as parent", "Insert as sibling", "Insert as child", "Cancel"};
	    		// "Insert as child" is the default choice. Cancel returns 3 and closing the dialog
	    		// returns -1, so neither one matches a branch below.
	    		int ans = JOptionPane.showOptionDialog(null,"How shall the node be inserted?", "Move node",
	    				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
	    		if(ans == 0) { //insert dragged as intermediate node between target and its parent
	    			if(dragged.getNode().moveNode(target.getNode().getParent()) == false) {
	    				showRootMovedError();
	    			} else {
	    				// If the moved node is now a root, the previous root is attached beneath
	    				// it and it becomes the tree's root; otherwise the target moves beneath it.
	    				if(dragged.getNode().isRoot()) {
	    					dragged.getNode().addChild(tree.getRoot().getNode());
	    					tree.setRoot(dragged);
	    				} else {
	    					target.getNode().moveNode(dragged.getNode());
	    				}
	    				tree.updateTree();		    				
	    			}
	    		}
	    		else if(ans == 1) { //insert dragged as sibling of target
	    			// Moving under the target's parent needs that parent to exist, so a root
	    			// target is refused first.
	    			if(target.getNode().isRoot()) { //cannot be sibling of root 
	    				JOptionPane.showMessageDialog(tree, "The root cannot have a sibling. Aborting.", "Invalid Target", JOptionPane.ERROR_MESSAGE);
	    			} else if (dragged.getNode().moveNode(target.getNode().getParent()) == false) {
	    				showRootMovedError();
	    			} else {
	    				tree.updateTree();	    				
	    			}
	    		}
	    		else if(ans == 2) { //insert dragged as child of target
	    			if(dragged.getNode().moveNode(target.getNode()) == false) {
	    				showRootMovedError();
	    			} else {
	    				tree.updateTree();		    				
	    			}
	    		}
	    	}
	    	stopDrag();
	    }
	}
	@Override
	public void mouseDragged(MouseEvent e) {
	    if(dragged != null)
			updateDrag(e);
	}
	
	/**
	 * Checks for a popup menu for the given event and shows it
	 * if the event occurred on a node.
	 *
	 * @param e Event the show the checks for
	 */
	private void checkForPopup(MouseEvent e) {
		GraphicalNode target = tree.findTargetNode(e.getPoint());
	    if(target!=null)
	    	showPopup(e,target);
	}
	
	/**
	 * Shows the appropriate popup for the graph generating the event.
	 *
	 * @param e Event to show popup for
	 * @param target Target node where event occurred.
	 */
	
	private void showPopup(MouseEvent e, GraphicalNode target) {
		// Popups are shown only for events that come from a GraphicalTree; events from other
		// sources are ignored.
		if (!(e.getSource() instanceof GraphicalTree))
		    return;
		GraphicalTree graph = (GraphicalTree)e.getSource();
		graph.showPopup(target, e.getPoint().x, e.getPoint().y);
	    }
	
}
