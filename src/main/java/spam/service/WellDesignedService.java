package spam.service;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.op.Op1;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpDistinct;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpOrder;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.algebra.op.OpReduced;
import com.hp.hpl.jena.sparql.algebra.op.OpService;
import com.hp.hpl.jena.sparql.algebra.op.OpSlice;
import com.hp.hpl.jena.sparql.algebra.op.OpTable;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.HashSet;
import java.util.Set;

public class WellDesignedService {

	/** 
	 * Checks whether the pattern of the query is well designed.
	 * Operators other than BGP, AND, UNION, OPTIONAL, FILTER and solution modifiers
	 * raise an UnsupportedOperationException.
	 */
	public static boolean isWellDesigned(Query q) {
		Op op = Algebra.compile(q);
		return isWellDesigned(op);
	}
	public static boolean isWellDesigned (Op op) {
		// Starting with op == subop means the root itself has no outside variables.
		return isWellDesignedWorker(op, op);
	}
	
	/**
	 * Like SubsumptionService, the approach is splitting the whole pattern into 
	 * independent subpatterns for easier checking
	 * @param op the enclosing pattern
	 * @param subop the subpattern being checked
	 */
	private static boolean isWellDesignedWorker(Op op, Op subop) {
		// Below a modifier the checked child becomes the new enclosing pattern, so variables above
		// the modifier do not count as outside use.
		if (
				subop instanceof OpProject ||
				subop instanceof OpSlice ||
				subop instanceof OpReduced ||
				subop instanceof OpOrder ||
				subop instanceof OpDistinct ||
				subop instanceof OpService)
		{
			Op sub = ((Op1) subop).getSubOp();
			return isWellDesignedWorker(sub, sub);
		}
		else if (subop instanceof OpBGP || subop instanceof OpTable) {
			return true;
		}
		else if (subop instanceof OpUnion) {
			OpUnion union = ((OpUnion) subop);
			// Variables outside the union count as outside use of a branch; those in the other
			// branch do not (see SubsumptionService.getOtherVars).
			return isWellDesignedWorker(op, union.getLeft()) &&
				   isWellDesignedWorker(op, union.getRight());
		}
		else if (subop instanceof OpJoin) {
			OpJoin join = ((OpJoin) subop);
			return isWellDesignedWorker(op, join.getLeft()) &&
					isWellDesignedWorker(op, join.getRight());
		}
		else if (subop instanceof OpLeftJoin) {
			OpLeftJoin lj = ((OpLeftJoin)subop);
			Op right = lj.getRight();
			if (lj.getExprs() != null) {
				// The condition counts as part of the optional side, so its variables belong to
				// Vp2.
				right = OpFilter.filterDirect(lj.getExprs(), lj.getRight());
			}
			Set<Var> Vp1 = new HashSet<Var>(OpVars.mentionedVars(lj.getLeft()));
			Set<Var> Vp2 = new HashSet<Var>(OpVars.mentionedVars(right));
			// The vars used outside of this optional pattern
			Set<Var> outsideVars = new HashSet<Var>(SubsumptionService.getOtherVars(op, subop));
			// Vars of the optional part that are also used outside must occur in the left part
			Vp2.retainAll(outsideVars);
			
			// Example: (?x p ?y) OPT (?x q ?z), joined with (?z r ?w), fails because ?z is
			// optional, used outside and missing from the left side.
			return Vp1.containsAll(Vp2) &&
					isWellDesignedWorker(op, lj.getLeft()) &&
					isWellDesignedWorker(op, right);
		}
		// Filter: all filter vars must occur in the filtered pattern
		else if (subop instanceof OpFilter) {
			OpFilter f = (OpFilter) subop;
			// Filter rule: every variable of the condition must occur in the pattern it filters.
			Set<Var> filtervars = f.getExprs().getVarsMentioned();
			Set<Var> opvars = new HashSet<Var>(OpVars.mentionedVars(f.getSubOp()));
			return opvars.containsAll(filtervars) &&
					isWellDesignedWorker(op, f.getSubOp());
		}
		else {
			// Other operators throw instead of returning false.
			throw new UnsupportedOperationException(subop.toString());
		}
	}
}
