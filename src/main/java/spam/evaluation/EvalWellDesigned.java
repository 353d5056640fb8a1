/*
 * Runs EvaluatorWellDesigned on an operator from the unit table, the single empty mapping, so the
 * first join leaves results unchanged.
 */
package spam.evaluation;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.engine.ref.Evaluator;

public class EvalWellDesigned {
	public static Table eval(Evaluator evaluator, Op op) {
		EvaluatorWellDesigned ev = new EvaluatorWellDesigned(evaluator);
		Table omega = TableFactory.createUnit();
		return ev.eval(op, omega);
	}
}
