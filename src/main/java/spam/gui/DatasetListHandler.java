/*
 * Keeps loaded datasets in one Swing list model shared through a lazily created singleton;
 * datasets arrive either ready-made under a caller-given name or read from a file.
 */
package spam.gui;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;

import java.io.File;

import javax.swing.DefaultListModel;

import spam.model.DatasetComponent;

public class DatasetListHandler {
	private final DefaultListModel<DatasetComponent> model = new DefaultListModel<DatasetComponent>();
	private static DatasetListHandler instance;
	
	public static DatasetListHandler getInstance() {
		if(instance == null)
			instance = new DatasetListHandler();
		return instance;
	}
	
	public DefaultListModel<DatasetComponent> getModel() {
		return model;
	}
	
	private DatasetListHandler() {}
	
	public void addDataset(String name, Dataset data) {
		model.addElement(new DatasetComponent(name, data));
	}
	
	
	public void loadDataset(File f) {
		// The file is passed as a URI string for DatasetFactory to load; the list entry is named
		// after the file's bare name.
		Dataset data = DatasetFactory.create(f.toURI().toString());
		model.addElement(new DatasetComponent(f.getName(), data));
	}
}
