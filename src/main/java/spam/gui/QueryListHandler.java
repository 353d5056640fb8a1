/*
 * Holds the loaded queries in three Swing models kept in step, a list model and two combo-box
 * models, behind a lazily created singleton, and relays query change events to registered
 * IUpdateAction listeners. Queries enter through addQuery or loadQuery; loadQuery parses a file,
 * rewrites it to OPT normal form and, when well-designed, to the form a tree pattern can be built
 * from. removeQuery and clearList change all three models together so they list the same entries.
 */
package spam.gui;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UntransformableOperatorException;
import spam.model.QueryComponent;
import spam.service.OptNormalFormService;
import spam.service.WellDesignedService;

public class QueryListHandler {
	private final DefaultListModel<QueryComponent> model;
	private final DefaultComboBoxModel<QueryComponent> cModel1;
	private final DefaultComboBoxModel<QueryComponent> cModel2;
	/**
	 * Kept in registration order, which is the order every notification is sent in.
	 */
	private final List<IUpdateAction> updateListener = new LinkedList<IUpdateAction>();
	private static QueryListHandler instance;
	
	public static QueryListHandler getInstance() {
		if(instance == null)
			instance = new QueryListHandler();
		return instance;
	}
	
	public DefaultListModel<QueryComponent> getModel() {
		return model;
	}
	
	public DefaultComboBoxModel<QueryComponent> getCModel1() {
		return cModel1;
	}
	
	public DefaultComboBoxModel<QueryComponent> getCModel2() {
		return cModel2;
	}
	
	private QueryListHandler() {
		model = new DefaultListModel<QueryComponent>();
		cModel1 = new DefaultComboBoxModel<QueryComponent>();
		cModel2 = new DefaultComboBoxModel<QueryComponent>();
	}

	/** 
	 * Register a listener that is notified when a query component is updated.
	 * A listener is registered only once.
	 * 
	 * @param listener Component to send update queries to
	 */
	void registerUpdateListener(IUpdateAction listener) {
		if (!updateListener.contains(listener))
			updateListener.add(listener);
	}

	
	public void queryGraphUpdated(QueryComponent component) {
		for (IUpdateAction listener : updateListener)
			listener.queryGraphUpdated(component);
	}
	
	public void queryUpdated(QueryComponent component) {
		// Always passes allowDelay as true; no method here asks listeners for an immediate update.
		for (IUpdateAction listener : updateListener)
			listener.queryChanged(component, true);
	}
	
	/**
	 * The query is stored unchanged, without the normal-form rewrites loadQuery applies; the same
	 * object goes into all three models.
	 */
	public void addQuery(String name, Query q) throws PatternTreeFactoryException {
		QueryComponent newQ = new QueryComponent(name, q);
		model.addElement(newQ);
		cModel1.addElement(newQ);
		cModel2.addElement(newQ);
	}
	
	public void removeQuery(QueryComponent qc) {
		model.removeElement(qc);
		cModel1.removeElement(qc);
		cModel2.removeElement(qc);
	}

	/**
	 * Replaces the query of every entry with that name, since names need not be unique; an unknown
	 * name changes nothing.
	 */
	public void updateQuery(String name, Query q) throws PatternTreeFactoryException {
		for(int i = 0; i<model.getSize(); i++) {
			if(model.get(i).getQueryName().equals(name)) {
				model.get(i).setQuery(q);
			}
		}
	}
	
	public void loadQuery(File f) throws QueryParseException,
	UntransformableOperatorException, PatternTreeFactoryException {
		Query q1 = QueryFactory.read(f.getAbsolutePath());
	
		//Do transformations to get to TreePattern convertable form, if need be
		//Try to switch to TreePattern convertable form, if WELL-DESIGNED pattern
		q1 = OptNormalFormService.getOptNormalForm(q1);
		// Only well-designed queries get the second rewrite; others stay in OPT normal form.
		if(WellDesignedService.isWellDesigned(q1))
			q1 = OptNormalFormService.getTreePatternConvertableForm(q1);
	
		//Add the query to the model
		QueryComponent newQ = new QueryComponent(f.getName(), q1, f);
		// The query is added to all three models before the tree pattern check, so a query without
		// a tree pattern stays listed even though the exception is thrown.
		model.addElement(newQ);
		cModel1.addElement(newQ);
		cModel2.addElement(newQ);
		
		//Exception if tree couldn't be built (non-well-designed).
		if(newQ.getTreePattern() == null)
			throw new PatternTreeFactoryException();
	}
	
	public String[] getQueryNames() {
		String [] names = new String[model.size()];
		for(int i = 0; i < model.size(); i++)
			names[i] = model.get(i).getQueryName();
		
		return names;
	}
	
	public void clearList() {
		model.clear();
		cModel1.removeAllElements();
		cModel2.removeAllElements();
	}
}
