package subPrograms;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;

import spam.exception.UnsupportedOperatorForSubsumptionException;
import spam.service.SubsumptionService;

/**
 * Subsumption and equivalence program
 *
 */
public class Subsumption {

	/**
	 * args[0] is "--subsum" for both subsumption directions; any other value checks equivalence.
	 * args[1] and args[2] are query files.
	 */
	public static void main(String[] args) {
		//Queries
		Query q1 = QueryFactory.read(args[1]);
		Query q2 = QueryFactory.read(args[2]);

		Op op1 =Algebra.compile(q1);
		Op op2 =Algebra.compile(q2);

		if (args[0].equals("--subsum")) {
			boolean test;
			
			//Check if subsumed
			SubsumptionService.failGraph = null; // set again only if this check finds a counterexample
			try {
				test = SubsumptionService.isSubsumed(op1, op2);
			} catch (UnsupportedOperatorForSubsumptionException e) {
				test=false; // Unsupported operator: treat as not subsumed
			}
			
			//Print results
			String out = "Query 1 is";
			out += (test)? " " : " not ";
			out += "subsumed by query 2.";
			System.out.println(out);
			
			//Counter-example data-set
			if (!test && SubsumptionService.failGraph != null) { //Retrieve graph from subsumption test
				System.out.println("Counterexample database:");
				// failGraph is static and is replaced by each failing isSubsumed call, so it must be printed
				// before the next call. Each ';' starts a new line.
				System.out.println(SubsumptionService.failGraph.toString().replaceAll(";", ";\n"));
			}
			
			//In reverse order
			SubsumptionService.failGraph = null;
			try {
				test = SubsumptionService.isSubsumed(op2, op1);
			} catch (UnsupportedOperatorForSubsumptionException e) {
				test=false; // Unsupported operator: treat as not subsumed
			}			
			out = "Query 2 is";
			out += (test)? " " : " not ";
			out += "subsumed by query 1.";
			System.out.println(out);
			if (!test && SubsumptionService.failGraph != null) {
				System.out.println("Counterexample database:");
				System.out.println(SubsumptionService.failGraph.toString().replaceAll(";", ";\n"));
			}
		}
		else { //Check equivalence
			String out = "Query 1 is";
			try {
				// isEquivalent returns 0 for equivalent queries; any other value is reported as
				// not equivalent.
				out += (SubsumptionService.isEquivalent(op1, op2)==0)? " " : " not ";
			} catch (UnsupportedOperatorForSubsumptionException e) {
				out += " not ";
			}
			out += "equivalent to query 2.";
			System.out.println(out);
		}
	}
}
