package spam.service;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.algebra.op.Op0;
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

import spam.exception.UntransformableOperatorException;

/**
 * Static checks and rewrites of compiled SPARQL algebra trees into forms where UNION sits above
 * JOIN, OPTIONAL and FILTER, with solution modifiers only at the root.
 */
public class OptNormalFormService {
	
	public static boolean isOptNormalForm(Query q) {
		Op op = Algebra.compile(q);
		return isOptNormalForm(op);
	}
	
	/**
	 * Checks that UNION only appears above all other pattern operators and that
	 * no OPTIONAL appears below a JOIN.
	 */
	public static boolean isOptNormalForm (Op op) {
		// Checking starts outside any JOIN (OPTIONAL allowed) and with UNION allowed, as at the
		// root.
		return isOptNormalFormWorker(op, false, true);
	}
	
	/**
	 * basicFormOnly is true below a JOIN and makes any OPTIONAL under it fail. unionAllowed is
	 * false below a JOIN or OPTIONAL, so a UNION there fails.
	 */
	private static boolean isOptNormalFormWorker(Op op, boolean basicFormOnly, boolean unionAllowed) {
		if (
		op instanceof OpProject ||
		op instanceof OpSlice ||
		op instanceof OpReduced ||
		op instanceof OpOrder ||
		op instanceof OpDistinct ||
		op instanceof OpService ||
		op instanceof OpFilter)
		{
			Op sub = ((Op1) op).getSubOp();
			return isOptNormalFormWorker(sub, basicFormOnly, unionAllowed);
		}
		else if (op instanceof OpUnion) {
			if (! unionAllowed)
			{
				// Union Operators are not allowed as other vertices of union patterns
				return false;
			}
			else
			{
				OpUnion union = (OpUnion) op;
				return isOptNormalFormWorker(union.getLeft(), basicFormOnly, true) && isOptNormalFormWorker(union.getRight(), basicFormOnly, true);
			}
		}
		else if (op instanceof OpBGP) {
			return true;
		}
		else if (op instanceof OpJoin) {
			OpJoin join = (OpJoin) op;
			// Both JOIN operands must be free of OPTIONAL and UNION; for example, (A OPT B) JOIN C
			// is not in normal form.
			return 
			isOptNormalFormWorker(join.getLeft(), true, false) && isOptNormalFormWorker(join.getRight(), true, false);
		}
		else if (op instanceof OpLeftJoin){
			OpLeftJoin lj = (OpLeftJoin) op;
			// An OPTIONAL fails under a JOIN; its own operands may hold further OPTIONALs but no
			// UNION.
			return (! basicFormOnly) && 
			isOptNormalFormWorker(lj.getLeft(), false, false) && isOptNormalFormWorker(lj.getRight(), false, false);
		}
		// Concerns empty query
		else if (op instanceof Op0) {
			return true;
		}
		else if (op == null) {
			// A null operator counts as normal form rather than failing.
			return true;
		}
		else
		{
			// Any other operator throws instead of returning false.
			throw new UnsupportedOperationException(op.toString());
		}
	}
	
	public static Query getOptNormalForm(Query original) throws UntransformableOperatorException {
		// Compiles the query, rewrites the tree and turns it back into a query. The original
		// prefix mapping is set on the result so prefixed names carry over.
		Op root = Algebra.compile(original);
		root = convertToOptNormalForm(root, true);
		PrefixMapping pm = original.getPrefixMapping();
		Query newQ = OpAsQuery.asQuery(root);
		newQ.setPrefixMapping(pm);
		return newQ;
	}
	
	// Pushes UNION operators to the top of the pattern; modifiers are only allowed above the pattern
	private static Op convertToOptNormalForm(Op op, boolean otherOPs) throws UntransformableOperatorException
	{
		// otherOPs is true only while still in the chain of solution modifiers at the root. Every
		// pattern operator passes false, so a modifier found below a pattern operator throws. A table
		// leaf, such as the empty pattern before a leading OPTIONAL, stays as it is.
		if (op instanceof OpBGP || op instanceof OpTable) {
			return op;
		}
		else if (op instanceof OpUnion)
		{
			// UNION distributes over UNION
			OpUnion union = (OpUnion) op;
			Op left = convertToOptNormalForm(union.getLeft(), false);
			Op right = convertToOptNormalForm(union.getRight(), false);
			return OpUnion.create(left, right);
		}
		else if (op instanceof OpJoin)
		{
			OpJoin join = (OpJoin) op;
			//	JOIN distributes over UNION
			if (join.getLeft() instanceof OpUnion)
			{
				// (A UNION B) JOIN C becomes (A JOIN C) UNION (B JOIN C). The union branch goes
				// first in either case, which is fine because JOIN of solutions is commutative.
				return distributeJoinOverUnion((OpUnion)join.getLeft(), join.getRight());
			}
			//	JOIN distributes over UNION
			else if (join.getRight() instanceof OpUnion)
			{
				return distributeJoinOverUnion((OpUnion)join.getRight(), join.getLeft());
			}
			// Other joins normally work
			else
			{
				Op left = convertToOptNormalForm(join.getLeft(), false);
				Op right = convertToOptNormalForm(join.getRight(), false);
				// An operand may only become a union once converted, such as a filter over a union
				if (left instanceof OpUnion || right instanceof OpUnion)
					return convertToOptNormalForm(OpJoin.create(left, right), false);
				return OpJoin.create(left, right);
			}
		}
		else if (op instanceof OpLeftJoin)
		{
			OpLeftJoin opt = (OpLeftJoin) op;
			//	OPTIONAL	distributes over UNION (left argument)
			if (opt.getLeft() instanceof OpUnion)
			{
				// (A UNION B) OPT_F C becomes (A OPT FILTER_F(C)) UNION (B OPT FILTER_F(C)). The
				// condition moves into the optional side, so the new LeftJoins carry no
				// expressions. Both branches share the same C object.
				Op sub = opt.getRight();
				if (opt.getExprs() != null) {
					sub = OpFilter.filterDirect(opt.getExprs(), sub);
				}
				Op left = OpLeftJoin.createLeftJoin(((OpUnion)opt.getLeft()).getLeft(), sub, null);
				Op right = OpLeftJoin.createLeftJoin(((OpUnion)opt.getLeft()).getRight(), sub, null);
				Op newLeft = convertToOptNormalForm(left, false);
				Op newRight = convertToOptNormalForm(right, false);
				return new OpUnion(newLeft, newRight);
			}
			//	OPTIONAL	distributes over UNION (right argument)
			else if (opt.getRight() instanceof OpUnion) {
				// A OPT (B UNION C) becomes (A OPT B) UNION (A OPT C). Each new LeftJoin keeps the
				// condition, and the case below moves it into its optional side.
				Op left = OpLeftJoin.createLeftJoin(opt.getLeft(), ((OpUnion)opt.getRight()).getLeft(), opt.getExprs());
				Op right = OpLeftJoin.createLeftJoin(opt.getLeft(), ((OpUnion)opt.getRight()).getRight(), opt.getExprs());
				Op newLeft = convertToOptNormalForm(left, false);
				Op newRight = convertToOptNormalForm(right, false);
				return new OpUnion(newLeft, newRight);
			}
			// Other LeftJoins normally work
			else 
			{
				Op left = convertToOptNormalForm(opt.getLeft(), false);
				// A left side that only becomes a union once converted is distributed as above
				if (left instanceof OpUnion)
					return convertToOptNormalForm(OpLeftJoin.createLeftJoin(left, opt.getRight(), opt.getExprs()), false);
				Op right = convertToOptNormalForm(opt.getRight(), false);
				if (opt.getExprs() != null) 
				{
					// The condition moves into the right side as a filter, so the rebuilt LeftJoin
					// has null expressions.
					right = OpFilter.filterDirect(opt.getExprs(), right);
					// May be a union after filter
					right = convertToOptNormalForm(right, false);
				}
				return OpLeftJoin.createLeftJoin(left, right, null);
			}
		}
		else if (op instanceof OpFilter)
		{
			OpFilter filter = (OpFilter) op;
			//	Filter distributes over UNION
			if (filter.getSubOp() instanceof OpUnion)
			{
				OpUnion union = (OpUnion)filter.getSubOp();
				// FILTER_F(A UNION B) becomes FILTER_F(A) UNION FILTER_F(B). Both branches share
				// the same expression list.
				Op newLeft = OpFilter.filterDirect(filter.getExprs(), union.getLeft());
				Op newRight = OpFilter.filterDirect(filter.getExprs(), union.getRight());
				newLeft = convertToOptNormalForm(newLeft, false);
				newRight = convertToOptNormalForm(newRight, false);
				return OpUnion.create(newLeft, newRight);
			}
			else 
			{
				return OpFilter.filter(filter.getExprs(), 
						convertToOptNormalForm(filter.getSubOp(), false));
			}
		}
		else
		{
			if (otherOPs == false)
			{
				throw new UntransformableOperatorException();
			}
			
			// Modifiers recurse with true, so a stack such as PROJECT over DISTINCT over SLICE is
			// kept intact.
			if (op instanceof OpProject)
			{
				OpProject opProject = (OpProject) op;
				return new OpProject(
						convertToOptNormalForm(opProject.getSubOp(), true),
						opProject.getVars());
			}
			else if (op instanceof OpSlice)
			{
				OpSlice opSlice = (OpSlice) op;
				return new OpSlice(
						convertToOptNormalForm(opSlice.getSubOp(), true),
						opSlice.getStart(),
						opSlice.getLength());
			}
			else if (op instanceof OpReduced)
			{
				OpReduced opReduced = (OpReduced) op;
				return OpReduced.create(
						convertToOptNormalForm(opReduced.getSubOp(), true));
			}
			else if (op instanceof OpOrder)
			{
				OpOrder opOrder = (OpOrder) op;
				return new OpOrder(
						convertToOptNormalForm(opOrder.getSubOp(), true),
						opOrder.getConditions());
			} 
			else if (op instanceof OpDistinct)
			{
				OpDistinct opDistinct = (OpDistinct) op;
				return OpDistinct.create(
						convertToOptNormalForm(opDistinct.getSubOp(), true));
			}
			else
			{
				// Root operators other than these five throw, including OpService, which
				// isOptNormalForm accepts.
				throw new UntransformableOperatorException();
			}
		}
	}

	/**
	 * Builds (union.left JOIN other) UNION (union.right JOIN other) and converts both parts, so
	 * any union still inside is split further. Example: (A UNION B) JOIN (C UNION D) ends as four
	 * joins, A-C, A-D, B-C and B-D, under unions.
	 */
	private static OpUnion distributeJoinOverUnion(OpUnion union, Op other) throws UntransformableOperatorException
	{
		Op left = OpJoin.create(union.getLeft(), other);
		Op right = OpJoin.create(union.getRight(),other);
		Op newLeft = convertToOptNormalForm(left, false);
		Op newRight = convertToOptNormalForm(right, false);
		return new OpUnion(newLeft, newRight);
	}
	
	/*
	 * Tree Convertable Form is a form similar to Opt Normal Form
	 * where UNION operators are not distributed over JOINs and LeftJoins.
	 * Filters are pushed into the left side of LeftJoins and nested filters are merged.
	 */
	
	public static Query getTreePatternConvertableForm(Query original) throws UntransformableOperatorException 
	{
		// Same steps as getOptNormalForm, but using the tree-convertable rewrite.
		Op root = Algebra.compile(original);
		root = convertToTreePatternConvertableForm(root, true);
		PrefixMapping pm = original.getPrefixMapping();
		Query newQ = OpAsQuery.asQuery(root);
		newQ.setPrefixMapping(pm);
		return newQ;
	}
	
	/**
	 * Unlike the normal-form rewrite, UNION stays wherever it occurs. Only filters are moved, and
	 * modifiers follow the same otherOPs rule.
	 */
	private static Op convertToTreePatternConvertableForm(Op op, boolean otherOPs) throws UntransformableOperatorException 
	{	
		if (op instanceof OpBGP || op instanceof OpTable) {
			return op;
		}
		else if (op instanceof OpUnion)
		{
			OpUnion union = (OpUnion) op;
			Op left = convertToTreePatternConvertableForm(union.getLeft(), false);
			Op right = convertToTreePatternConvertableForm(union.getRight(), false);
			return OpUnion.create(left, right);
		}
		else if (op instanceof OpJoin)
		{
			OpJoin join = (OpJoin) op;
			Op left = convertToTreePatternConvertableForm(join.getLeft(), false);
			Op right = convertToTreePatternConvertableForm(join.getRight(), false);
			return OpJoin.create(left, right);
		}
		else if (op instanceof OpLeftJoin)
		{
			OpLeftJoin opt = (OpLeftJoin) op;
			Op left = convertToTreePatternConvertableForm(opt.getLeft(), false);
			Op right = convertToTreePatternConvertableForm(opt.getRight(), false);
			if (opt.getExprs() != null) 
			{
				right = OpFilter.filterDirect(opt.getExprs(), right);
				// May be a union after filter
				right = convertToTreePatternConvertableForm(right, false);
			}
			return OpLeftJoin.createLeftJoin(left, right, null);
		}
		else if (op instanceof OpFilter)
		{
			OpFilter filter = (OpFilter) op;
			//	Filter distributes over optional at left
			if (filter.getSubOp() instanceof OpLeftJoin)
			{
				OpLeftJoin opt = (OpLeftJoin)filter.getSubOp();
				// FILTER_F(A OPT B) becomes FILTER_F(A) OPT B. The result is converted again so
				// that a filter on A can be merged or pushed further.
				Op newLeft = OpFilter.filter(filter.getExprs(), opt.getLeft());
				return convertToTreePatternConvertableForm(OpLeftJoin.createLeftJoin(newLeft, opt.getRight(), null), false);
			}
			//	Filter merge
			else if (filter.getSubOp() instanceof OpFilter)
			{
				OpFilter subFilter = (OpFilter)filter.getSubOp();
				// The outer filter's expression list is extended in place, so the input tree is
				// changed as well.
				filter.getExprs().addAll(subFilter.getExprs());
				OpFilter newFilter = OpFilter.filterDirect(filter.getExprs(), subFilter.getSubOp());
				// Converting again collapses longer stacks one level at a time. Example:
				// FILTER_a(FILTER_b(FILTER_c(P))) becomes FILTER_ab(FILTER_c(P)) and then
				// FILTER_abc(P).
				return convertToTreePatternConvertableForm(newFilter, false);
			}
			else 
			{
				return OpFilter.filter(filter.getExprs(), 
						convertToTreePatternConvertableForm(filter.getSubOp(), false));
			}
		}
		else
		{
			if (otherOPs == false)
			{
				throw new UntransformableOperatorException();
			}
			
			if (op instanceof OpProject)
			{
				OpProject opProject = (OpProject) op;
				return new OpProject(
						convertToTreePatternConvertableForm(opProject.getSubOp(), true),
						opProject.getVars());
			}
			else if (op instanceof OpSlice)
			{
				OpSlice opSlice = (OpSlice) op;
				return new OpSlice(
						convertToTreePatternConvertableForm(opSlice.getSubOp(), true),
						opSlice.getStart(),
						opSlice.getLength());
			}
			else if (op instanceof OpReduced)
			{
				OpReduced opReduced = (OpReduced) op;
				return OpReduced.create(
						convertToTreePatternConvertableForm(opReduced.getSubOp(), true));
			}
			else if (op instanceof OpOrder)
			{
				OpOrder opOrder = (OpOrder) op;
				return new OpOrder(
						convertToTreePatternConvertableForm(opOrder.getSubOp(), true),
						opOrder.getConditions());
			} 
			else if (op instanceof OpDistinct)
			{
				OpDistinct opDistinct = (OpDistinct) op;
				return OpDistinct.create(
						convertToTreePatternConvertableForm(opDistinct.getSubOp(), true));
			}
			else
			{
				throw new UntransformableOperatorException();
			}
		}
	}
}
