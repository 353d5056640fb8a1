/*
 * Plugs the well-designed evaluation into ARQ. register() adds a factory that accepts every parsed
 * query and builds its plan from a QueryEngineWellDesigned. That engine's eval override evaluates
 * the algebra with EvalWellDesigned and returns the resulting table as an iterator. Plain algebra
 * is turned down, so executions that begin from an Op go to other registered engines.
 */
package spam.evaluation;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.Plan;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.QueryEngineRegistry;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.engine.ref.EvaluatorFactory;
import com.hp.hpl.jena.sparql.engine.ref.QueryEngineRef;
import com.hp.hpl.jena.sparql.util.Context;

/**
 * Query engine that evaluates a query's algebra with the well-designed evaluator
 * (EvalWellDesigned). Once registered, ARQ uses it for the query executions created afterwards.
 */
public class QueryEngineWellDesigned extends QueryEngineRef {

	/**
	 * All arguments go unchanged to the reference engine; the factory's create then asks this
	 * instance for its plan.
	 */
	protected QueryEngineWellDesigned(Query query, DatasetGraph dataset, Binding input, Context context) {
		super(query, dataset, input, context);
	}

	@Override
	public QueryIterator eval(Op op, DatasetGraph dsg, Binding binding, Context context) {
		// Built over the dataset's default graph, with the op executor factory taken from the
		// context, so the evaluator and the returned iterator share one execution context.
		ExecutionContext execCxt = new ExecutionContext(context, dsg.getDefaultGraph(), dsg, QC.getFactory(context));
		// Unlike the ext engine, the evaluator is called statically with only the evaluator and
		// the op, and no starting table is given.
		Table table = EvalWellDesigned.eval(EvaluatorFactory.create(execCxt), op);
		return table.iterator(execCxt);
	}

	public static void register() {
		QueryEngineRegistry.addFactory(new QueryEngineFactory() {
			public boolean accept(Query query, DatasetGraph dataset, Context context) {
				return true;
			}

			public Plan create(Query query, DatasetGraph dataset, Binding input, Context context) {
				return new QueryEngineWellDesigned(query, dataset, input, context).getPlan();
			}

			// Only whole queries are taken; plain algebra is left to the other engines.
			public boolean accept(Op op, DatasetGraph dataset, Context context) {
				return false;
			}

			public Plan create(Op op, DatasetGraph dataset, Binding input, Context context) {
				return null;
			}
		});
	}
}
