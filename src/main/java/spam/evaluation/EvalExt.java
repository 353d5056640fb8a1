/*
 * Evaluates SPARQL algebra with a Jena reference Evaluator, sending left joins through a tree
 * pattern built by TreePatternFactory and walked by the recursive ext. A node with a basic graph
 * pattern evaluates it with its filter, records time and counts on the node, joins that with the
 * incoming mappings, then left-joins each child's result onto it and joins the children's tables
 * together. A node without one unions its children, each started from the unit table. Projections
 * recurse, BGPs join directly, and any other operator ends the process through fail.
 */
package spam.evaluation;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.engine.ref.Evaluator;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UnsupportedOperatorForPatternTreeException;
import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.model.TreePatternNode;
import spam.service.WellDesignedService;

public class EvalExt {
	/**
	 * When true, eval(Table, Op) dumps each built tree before evaluating it; being static, it
	 * affects every instance.
	 */
	public static boolean debug = false;
	
	private final Evaluator evaluator;

	public EvalExt(Evaluator ev) {
        evaluator = ev  ;
    }
    
    /**
     * Starts from the unit table, one empty mapping, so the root's results pass the first join
     * unchanged.
     */
    public Table eval(TreePattern tree) {
		return ext(TableFactory.createUnit(), tree.getRoot());
    }
    
    private Table ext(Table M, TreePatternNode n) {
    	Table res = null;
    	
    	if(n.getBgp() != null) {
    		long begin_time = System.currentTimeMillis();
    		res = evaluator.basicPattern(n.getBgp().getPattern());
    		if(n.getFilter() != null)
    			res = evaluator.filter(n.getFilter(), res);
    		long end_time = System.currentTimeMillis();
    		n.setEvaluationTime(end_time - begin_time);
    		n.setNumberOfLocalMappings(res.size());
    		// Empty incoming mappings end the branch with no results: evaluation time and local
    		// count are already recorded, but the result count and all children are skipped.
    		if(M.isEmpty()) 
    			return M;
    		res = evaluator.join(M, res);
    		n.setNumberOfResults(res.size());
    		
    		if(n.getChildren().isEmpty())
     			return res;
    		
			//M_join = {μ1 ∪ μ2 | μ1∈ M I, ∃μ3 ∈ Ω s.t μ = μ1∪μ3 and μ2∈ M_join}
    		Table M_join = TableFactory.createUnit();
        	for(TreePatternNode n_i : n.getChildren()) {
        		// A fresh table is built from res for each use, so res itself is never passed to
        		// ext or leftJoin.
        		Table res_parent = TableFactory.create(res.iterator(evaluator.getExecContext()));
        		Table res_i = ext(res_parent, n_i);
        		res_parent = TableFactory.create(res.iterator(evaluator.getExecContext()));
        		Table M_i = evaluator.leftJoin(res_parent, res_i, null);
        		M_join = evaluator.join(M_join, M_i);
        	}
        	
        	return M_join;
    	}
    	else {
    		// The empty table is the neutral start for union; with no children this node yields no
    		// mappings.
    		Table M_union = TableFactory.create();
        	for(TreePatternNode n_i : n.getChildren()) {
        		Table res_i = ext(TableFactory.createUnit(), n_i);
        		M_union = evaluator.union(M_union, res_i);
        	}
    		
    		return M_union;
    	}
    }
    
    public Table eval(Table M, Op op) {
    	//If not well-designed, print warning (but still proceed)
    	if(!WellDesignedService.isWellDesigned(op))
    		System.err.println("Warning, non well-designed query. Proceeding anyway.");
    	
    	//If BGP, then simply join the bgp and Ω 
        if (op instanceof OpBGP) {
        	Table res = evaluator.basicPattern(((OpBGP) op).getPattern());
        	return evaluator.join(M, res);
        }
        
        //If left join, use PatternTree factory and ext-algorithm
        if (op instanceof OpLeftJoin) {
        	//Construct PatternTree
        	TreePattern tree;
        	try {
				tree = TreePatternFactory.create(op);
			} catch (UnsupportedOperatorForPatternTreeException
					| PatternTreeFactoryException e) {
				fail(op);
				return null;
			}
        	
        	//Dump tree if debug is enabled
        	TreePatternNode root = tree.getRoot();
        	if(debug)
        		root.dump();
        	
        	//Evaluate using ext
        	return ext(M, root);
        }
        
        // Project - Very easy, simply cut out a part
        if (op instanceof OpProject) {
            Table res = eval(M, ((OpProject) op).getSubOp());
            return evaluator.project(res, ((OpProject) op).getVars());
        }
        
        // Any other operator is unsupported
        fail(op);
        // fail ends the process, so this return only satisfies the compiler.
        return null;
    }
    
    private static void fail(Op op) {
        System.err.println("Error: unsupported operation: " + op.getName());
        System.err.println(op);
        System.exit(1);
    }
}
