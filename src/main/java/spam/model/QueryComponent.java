package spam.model;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.algebra.Table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import spam.exception.PatternTreeFactoryException;
import spam.gui.QueryListHandler;
import spam.gui.RuleApplicationList;
import spam.gui.graph.GraphicalTree;
import spam.transformationRules.RuleApplication;

/** 
 * Container class of everything related to a query
 *
 */
public class QueryComponent extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the result table built from the last table passed in. It stays null until
     * setResultTableModel is called.
     */
    private ResultTableModel resultTableModel;
    private Query query;
    private String name;
    private TreePattern tp;
    private GraphicalTree graphicalTree;
    private String unsavedQueryString = null; //if not null, must be a string representation of an unsaved query
    private TreeViewer viewport1;
    private TreeViewer viewport2;
    private File queryFile = null;
    JScrollPane component;
    private String statisticsString;
    GraphicalTree viewport1Tree;
    GraphicalTree viewport2Tree;
    
    public void setStatisticsString(String statisticsString) {
    	this.statisticsString = statisticsString;
    }

    public String getStatisticsString() {
    	return statisticsString;
    }
    
    /**
     * The query's current prefixes shorten node strings in the cells, so the query must already be
     * set.
     */
    public void setResultTableModel(Table table) {
	resultTableModel = new ResultTableModel(table, query.getPrefixMapping());
    }
    
    public GraphicalTree getGraphicalTree(){
    	return graphicalTree;
    }
    public TableModel getResultTableModel() {
		return resultTableModel;
	    }
    
    /**
     * When tp is null, the query is parsed again on every call and the result is not stored. Null
     * means the query is outside the supported fragment.
     */
    public TreePattern getTreePattern() {
    	if(tp!=null)
    	    return tp;
    	else {
    		try {
    			return TreePatternFactory.create(query);
    		}
			catch (PatternTreeFactoryException e) {
    			return null;
    		}
    	}
    }
    
    public RuleApplicationList getRuleApplications() {
    	return new RuleApplicationList(this);
    }
    public void setRuleApplications(RuleApplicationList r) {
    	
    }
    
    public void updateGraph() {
    	this.graphicalTree.init(tp);
    	this.graphicalTree.repaint();
    }
    
    public String toString() {
    	return name;
    }

    public void updateViewportView() {
    	component.setViewportView(graphicalTree);
    	this.component.repaint();
    	this.component.revalidate();
    }
    /**
     * graphicalTree must exist before updateGraph runs, because updateGraph dereferences it.
     */
    private void init() {
    	this.component = new JScrollPane();
    	this.component.setBackground(Color.white);
    	BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
    	this.setLayout(layout);
    	this.component.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    	this.component.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    	graphicalTree = new GraphicalTree(this);
    	this.component.setViewportView(this.graphicalTree);
    	updateGraph();
    	this.add(this.component);
    }
    
    // Constructor
    /**
     * Construct component from give name and query. Try to create a qw or quasi-qw tree pattern representation of the query.
     * If the underlying query is not in the forest/connex fragment, <code>tp</code> will be set to <code>null</code>. 
     * @param name
     * @param query
     */
    public QueryComponent(String name, Query query) {
	this.query = query;
	this.name = name;
	// The finally block runs init even when parsing fails, so the panel is always built, with tp
	// null in that case.
	try {
		this.tp = TreePatternFactory.create(query);
	} catch(PatternTreeFactoryException e) {
		this.tp = null;
		return;
	} finally {
    	init();
	}
    }
    /**
     * Construct component from given query name and treepattern
     * @param name
     * @param tree
     */
    public QueryComponent(String name, TreePattern tree) {
    	this.tp = tree;
    	this.name = name;
    	// The query is rebuilt from the pattern, including its head operators.
    	query = OpAsQuery.asQuery(tree.toOP());
    	init();
    }
    
    /**
     * Constructs a query component from a Query. Sets the given file as
     * default destination for saving the query 'as'
     * @param name 
     * @param query
     * @param file
     */
    public QueryComponent(String name, Query query, File file){
	// The delegating constructor builds the whole panel before the file is associated.
	this(name,query);
	queryFile = file;
    }
    
    /**
     * Associates a file with the query.
     * This controls a 'save' operation's destination
     * @param file
     */
    public void setQueryFile(File file){
	queryFile = file;
    }
    
    /**
     * Gets the file associated with this query.
     * This controls a 'save' operation's destination
     * @return File may be null, if no file was associated.
     */
    public File getQueryFile(){
	return queryFile;
    }

    /**
     * Save the query to the given target.
     * This also automatically associates the file with this query.
     * @param targetFile may be null, in which case nothing is saved.
     * @return true if operation was sucessful
     */
    public boolean saveQueryToFile(File targetFile) {
	// Where to save?
	if (targetFile == null) {
	    return false;
	} else {
	    // The file is associated before writing, so it stays the save destination even if the
	    // write fails.
	    queryFile = targetFile;
	}
	
	// Try to save the file
	try {
	    FileWriter fstream = new FileWriter(queryFile);
	    BufferedWriter out = new BufferedWriter(fstream);
	    try {
		out.write(query.serialize());
	    } finally {
		out.close();
	    }
	    return true;
	} catch (Exception e){//Catch exception if any
	    // Failures are reported in a dialog and as false; no exception leaves this method.
	    JOptionPane.showMessageDialog(null, "Error saving to file: " + e.getMessage());
	    return false;
	}
    }

    public Query getQuery() {
	return query;
    }

    public String getQueryName() {
	return name;
    }

    public void setQueryName(String name) {
	this.name = name;
    }
    /**
     * Set query and reparse into tree pattern.
     * @param query
     * @throws PatternTreeFactoryException 
     */
    public void setQuery(Query query) throws PatternTreeFactoryException {
	// The new query is kept even if parsing it throws; tp is then null.
	this.query = query;
	syncFromQuery();
    }
    
    public void setPrefixMapping(PrefixMapping prefixes) {
    	query.setPrefixMapping(prefixes);
    }

    /**
     * syncFromGraph() - called after a structural modification to the pattern tree
     * Synchronizes the other representations of the query (query-object and -string).
     * Preserves Prefixes.
     */
    public void syncFromGraph() {
    	//preserve prefixes
    	PrefixMapping pm = query.getPrefixMapping();
    	//create new query from treepattern
    	query = OpAsQuery.asQuery(tp.toOP());
	query.setPrefixMapping(pm);
	// Graph listeners are notified first, then general query listeners, and the tree is redrawn
	// last.
	QueryListHandler.getInstance().queryGraphUpdated(this);
    	QueryListHandler.getInstance().queryUpdated(this);
    	updateGraph();
    }
    
    /**
     * syncFromQuery - called after manual modification of the query text
     * Synchronizes the treepattern-representation
     * @throws PatternTreeFactoryException 
     */
    public void syncFromQuery() throws PatternTreeFactoryException {
	try {
		tp = TreePatternFactory.create(query);
	} catch (PatternTreeFactoryException e) {
		// tp is cleared and the graph redrawn before rethrowing, so no stale pattern stays on
		// screen. Listeners are not notified on failure.
		tp = null;
		updateGraph();
		throw e;
	}
    	QueryListHandler.getInstance().queryUpdated(this);
	updateGraph();
    }

    /**
     * Has unsaved changes?
     * @return
     */
    public boolean hasUnsavedChanges() {
	// A non-null buffer string is the only sign of unsaved changes.
	return unsavedQueryString!=null;
    }

    /**
     * call if query buffer content changes (e.g. editable query textarea was changed)
     */
    public void setUnsavedQueryString(String query) {
	this.unsavedQueryString = query;
    }
    
    /**
     * get the string representation of the unsaved query (if it exists)
     */
    public String getUnsavedQueryString() {
	return unsavedQueryString;
    }

    /**
     * call if query was successfully saved
     */
    public void querySaved() {
	unsavedQueryString = null;
    }
    
    /**
     * Copies a result table into a grid of strings, one column per variable.
     */
    public class ResultTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	Table results;
	List<String> cols; //the cols of the results table
	String [][] data;
	private boolean tooManyResults;

	public ResultTableModel(Table table, PrefixMapping prefixes) {
	    cols = table.getVarNames();
	    // The grid is sized from table.size(). Row numbers from the result set start at 1, so the
	    // third solution goes to data[2]. If more rows arrive than size() reported, the index
	    // exception sets tooManyResults and keeps the rows filled so far.
	    data = new String[table.size()][cols.size()];
	    ResultSet res = table.toResultSet();
	    try {
		while(res.hasNext()) {
		    QuerySolution sol = res.next();
		    for(int i=0; i<cols.size();i++) {
			// Unbound variables show as empty cells.
			if(sol.get(cols.get(i)) != null)
			    data[res.getRowNumber()-1][i] = sol.get(cols.get(i)).asNode().toString(prefixes);
			else
			    data[res.getRowNumber()-1][i] = "";
		    }
		}
		tooManyResults = false;
	    } catch(ArrayIndexOutOfBoundsException aioobe) {
		tooManyResults = true;
	    }
	}
	
	public boolean containsAllResults() {
	    return !tooManyResults;
	}

	public int getRowCount() {
	    return data.length;
	}

	public int getColumnCount() {
	    return cols.size();
	}

	public Object getValueAt(int row, int col) {
	    return data[row][col];
	}

	public String getColumnName(int i) {
	    return cols.get(i);
	}
    }
    
    
    
    public void setRuleApplicationNode(RuleApplication application) {
    	graphicalTree.setHighlightRuleApplicationNode(application);
    }
    
    public void setWdConflictHighlightVar(TreePattern.WdConflict conflict) {
    	graphicalTree.setHighlightVar(conflict);
    }
    
	/**
	 * The check runs again on each call, so the answer follows the current pattern.
	 */
	public boolean isQuasiWellDesigned() {
		if(tp == null) {
			tp = getTreePattern();
		}
		tp.checkQuasiWellDesigned();
		return tp.isQuasiWellDesigned();
	}

	public boolean isWellDesigned() {
		if(tp == null) {
			tp = getTreePattern();
		}
		tp.checkWellDesigned();
		return tp.isWellDesigned();
	}

	public void setCounterexampleSubtree(TreePattern subtree) {
		graphicalTree.highlightCounterexample(subtree);
	}

	public void unsetCounterexampleSubtree() {
		graphicalTree.unsetCounterexample();
	}
	/**
	 * Viewers are created on first use and both wrap the same graphicalTree. A Swing component has
	 * one parent, so the viewer added last holds it.
	 */
	public JComponent getViewport1() {
		if(viewport1 ==null)
			viewport1 = new TreeViewer(graphicalTree);
		return viewport1;
	}
	public JComponent getViewport2() {
		if(viewport2 ==null)
			viewport2 = new TreeViewer(graphicalTree);
		return viewport2;
	}
	public void repaintViewports() {
		getViewport1().repaint();
		getViewport1().revalidate();
		getViewport2().repaint();
		getViewport2().revalidate();
	}
	public class TreeViewer extends JPanel {
		private static final long serialVersionUID = 1L;
		GraphicalTree tree;
		public TreeViewer(GraphicalTree parent) {
			tree = parent;
			this.setBackground(Color.white);
			this.add(parent);
		}
		/**
		 * The tree paints itself, and its preferred size is adopted on every paint so enclosing
		 * scroll panes follow the tree's growth.
		 */
		public void paintComponent(Graphics g) {
			tree.paintWithCounterexamples(g);
			Dimension size = tree.getPreferredSize();
			this.setPreferredSize(size);
			this.revalidate();
		}
	}
}
