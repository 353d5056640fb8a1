package spam.evaluation;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.engine.ref.Evaluator;

public class EvaluatorWellDesigned {
	private Evaluator evaluator;

	public EvaluatorWellDesigned(Evaluator ev) {
		evaluator = ev;
	}

	/**
	 * An empty Omega is returned at once, since every join with it would be empty.
	 */
	public Table eval(Op op, Table Omega) {
		if (Omega.isEmpty())
			return Omega;
		// Exact class matches, so subclasses of these operators fall through to the last branch.
		if (op.getClass() == OpProject.class) {
			OpProject op2 = (OpProject) op;
			return evaluator.project(eval(op2.getSubOp(), Omega), op2.getVars());
		} else if (op.getClass() == OpJoin.class) {
			OpJoin op2 = (OpJoin) op;
			Table left = eval(op2.getLeft(), Omega);
			// The right side is evaluated against the left results, so it only holds mappings
			// already joined with them. It gets its own copy of them, since a join closes its
			// input tables.
			Table right = eval(op2.getRight(), TableFactory.create(left.iterator(evaluator.getExecContext())));
			return evaluator.join(left, right);
		} else if (op.getClass() == OpLeftJoin.class) {
			OpLeftJoin op2 = (OpLeftJoin) op;
			Table left = eval(op2.getLeft(), Omega);
			Table right = eval(op2.getRight(), TableFactory.create(left.iterator(evaluator.getExecContext())));
			return evaluator.leftJoin(left, right, op2.getExprs());
		} else if (op.getClass() == OpBGP.class) {
			OpBGP op2 = (OpBGP) op;
			Table res = evaluator.basicPattern(op2.getPattern());
			return evaluator.join(res, Omega);
		} else {
			// Unhandled operators print their name and pass Omega through unchanged.
			System.err.println(op.getName());
			return Omega;
		}
	}
}
