/*
 * Pairs a Jena Dataset with a display name, and toString returns that name, so any list or combo
 * box holding these objects shows the name.
 */
package spam.model;

import com.hp.hpl.jena.query.Dataset;

public class DatasetComponent {

    // Data structures
    private Dataset data;
    private String name;
    
    public String toString(){
	return name;
    }
    
    public DatasetComponent(String name, Dataset data){
	this.data = data;
	this.name = name;
    }
    
    // Getter
    public Dataset getDataset() {
        return data;
    }
    
    // Getter
    public String getDatasetName() {
        return name;
    }
    
    public void setDatasetName(String name) {
        this.name = name;
    }
    
    public void setDataset(Dataset data){
	this.data = data;
    }


}
