package subPrograms;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.sparql.engine.main.QueryEngineMain;
import com.hp.hpl.jena.sparql.engine.ref.QueryEngineRef;

import spam.evaluation.QueryEngineExt;
import spam.evaluation.QueryEngineWellDesigned;

/**
 * Evaluation program. It evaluates the given query over the given RDF graph, using the chosen engine.
 *
 */
public class Evaluation {

	/**
	 * Expects ENGINE, QUERYFILE and MODELFILE in that order; any arguments after the third are
	 * ignored.
	 */
	public static void main(String[] args) {

		//Read and check parameters
		if (args.length<3 || (!args[0].equals("wd")&&!args[0].equals("ref")&&!args[0].equals("ext")&&!args[0].equals("arq"))) {
			System.err.println("Usage: java run ENGINE QUERYFILE MODELFILE");
			System.err.println("Engine can be \"arq\", \"ext\", \"wd\" or \"ref\"");
			System.exit(1);
		}
		
		//Register engine factories as needed
		if (args[0].equals("wd")) { //Engine for well-designed patterns
			// Each engine must be registered before the execution is created below, because the
			// execution chooses its engine when it is created.
			QueryEngineWellDesigned.register() ;
		}
		else if (args[0].equals("ext")) { //Extended engine
			QueryEngineExt.register();
		}
		else if (args[0].equals("ref")) { //reference engine
			QueryEngineRef.register();
		}
		else { //default ARQ engine
			QueryEngineMain.register();
		}

		//Read graph and query
		Dataset model = DatasetFactory.create(args[2]);
		Query q = QueryFactory.read(args[1]) ;

		//Evaluate
		QueryExecution qe = QueryExecutionFactory.create(q, model) ;
		// Only SELECT queries can be run here, since only a result set is printed.
		ResultSet res = qe.execSelect();

		//Print results (default format)
		ResultSetFormatter.out(res);
	}
}
