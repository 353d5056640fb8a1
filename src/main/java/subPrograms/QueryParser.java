package subPrograms;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.expr.ExprException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UnsupportedOperatorForPatternTreeException;
import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.service.WellDesignedService;
import spam.transformationRules.R1Application;
import spam.transformationRules.R2Application;
import spam.transformationRules.R3Application;
import spam.transformationRules.R4Application;
import spam.transformationRules.RuleApplication;
import spam.transformationRules.TransformationUtilities;

public class QueryParser {

	/**
	 * Reads one URL-encoded query per line from standard input. Each query that matches a rule is
	 * printed as rule tags, a tab, the encoded original query, a tab and the encoded tree query.
	 * The counts go to standard error at the end.
	 */
	public static void main(String[] args) throws IOException{
		// True runs the separate rule checks. False applies the R2 and R3 rewrites to the tree,
		// which changes the second printed column and the later checks.
		boolean oldmethod=true; //Flag for keep old method or use the new one
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		String query,linea;
		int malformed=0; //Queries with syntaxis errors
		int total=0; //Total queries
		int welldesigned=0; //Well-designed queries
		int r1=0,r2=0,r3=0,r4=0; //Queries with at least one application of rules R1-R4
		int rf=0; //Queries subjected to filter normalization (rule RF)
		while ((linea=in.readLine())!=null) {
			// Counts every input line, including malformed ones and ones that are not
			// well-designed.
			total++;
			if (total%1000==0) System.err.println(total);
			Query q=null;
			try {
				//Parse query
				query = URLDecoder.decode(linea,"UTF-8"); 
				q = QueryFactory.create(query);
				Op op = Algebra.compile(q); //Query algebra form
				
				//Check if well-designed
				if (!WellDesignedService.isWellDesigned(op)) continue;
				welldesigned++;

				//Change to tree form
				TreePattern tree = TreePatternFactory.create(op);

				boolean print=false;
				//Two posible ways of classify queries:
				//Apply each rule check separately
				if (oldmethod) {
					if (TransformationUtilities.R1check(tree)) {
						System.out.print("R1");
						r1++;
						print=true;
					}
					if (TransformationUtilities.R2(tree)) {
						System.out.print("R2");
						r2++;
						print=true;
					}
					if (TransformationUtilities.R3(tree)) {
						System.out.print("R3");
						r3++;
						print=true;
					}
				}
				//Apply each rule depending on list of rules obtained
				else {
					List<RuleApplication> rules = R1Application.findAll(tree);
					if (!rules.isEmpty()) {
						r1++;
						System.out.print("R1");
						print=true;
					}
					rules = R2Application.findAll(tree);
					if (!rules.isEmpty()) {
						r2++;
						// Applying a rule changes the tree, so the applications are searched for
						// again after each one until none are left. r2 still grows by one per
						// query.
						while (!rules.isEmpty()) {
							rules.get(0).apply();
							rules = R2Application.findAll(tree);
						}
						System.out.print("R2");
						print=true;
					}
					rules = R3Application.findAll(tree);
					if (!rules.isEmpty()) {
						r3++;
						while (!rules.isEmpty()) {
							rules.get(0).apply();
							rules = R3Application.findAll(tree);
						}
						System.out.print("R3");
						print=true;
					}
					// R4 is only detected and never applied.
					rules = R4Application.findAll(tree);
					if (!rules.isEmpty()) {
						r4++;
						System.out.print("R4");
						print=true;
					}
				}
				if (TransformationUtilities.RFilter(tree)) {
					System.out.print("RF");
					rf++;
					print=true;
				}
				if (print) {
					System.out.print("\t"+URLEncoder.encode(q.toString(),"UTF-8")+"\t");
					// Converts the tree back to a query, so in the rule-applying mode this shows
					// the rewritten query.
					System.out.println(URLEncoder.encode(OpAsQuery.asQuery(tree.toOP()).toString(),"UTF-8"));
				}
			//Count malformed queries, print OpJoin failures
			}catch (ExprException e){
				malformed++;
			}catch (QueryParseException e){
				malformed++;
			}catch (UnsupportedOperatorForPatternTreeException e){
				// Only OpJoin errors that do not mention a table unit are reported. Other
				// unsupported patterns are skipped and not counted as malformed.
				if (e.getMessage().contains("table unit")||!e.getMessage().contains("OpJoin"))
					continue;
				System.err.println(e.toString());
				System.err.println(q);
			}catch (PatternTreeFactoryException e){
				// A FILTER directly over an OPTIONAL throws this without a message.
				if (e.getMessage()==null||e.getMessage().contains("table unit")||!e.getMessage().contains("OpJoin"))
					continue;
				System.err.println(e.toString());
				System.err.println(q);
			}catch (IllegalArgumentException e){
				// URLDecoder throws this on bad percent escapes, so the line counts as malformed.
				malformed++;
			}catch (NullPointerException e){
				System.err.println(q);
			}
			
		}
		System.err.println("Total "+total);
		System.err.println("Malformed "+malformed);
		System.err.println("well-designed "+welldesigned);
		System.err.println("r1 "+r1);
		System.err.println("r2 "+r2);
		System.err.println("r3 "+r3);
		System.err.println("r4 "+r4);
		System.err.println("rf "+rf);
	}
	
	/**
	 * Check rules application
	 * @param filename path to query file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void checkRules(String filename) throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String query,linea;
		
		int r1=0,r2=0,tot=0;
		while ((linea=in.readLine())!=null) {
			query=URLDecoder.decode(linea,"UTF-8");

			// Parse errors here are outside the try and end the whole run.
			Query q = QueryFactory.create(query);

			Op op = Algebra.compile(q);
			TreePattern tree;
			try {
				tree = TreePatternFactory.create(op);
				if (TransformationUtilities.R1check(tree)) {
					r1++;
					System.out.println("R1:");
					System.out.println(query);
				}
				if (TransformationUtilities.R2(tree)) {
					r2++;
					System.out.println("R2:");
					System.out.println(query);
				}
			} catch (Exception e) {
				System.err.println(e);
				System.err.println(op);
			} finally {
				// Runs in finally, so queries whose tree could not be built are counted too.
				tot++;
			}

		}
		in.close();
		System.out.println(tot+" "+r1+" "+r2); 
	}
	
	/**
	 * Check which queries from query file are well-designed (copies well-designed queries to out file)
	 * @param filename path to query file
	 */
	public static void checkWellDesigned(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String query,linea;

		int tot=0;
		// Overwrites salida.txt in the working directory. Matching lines are copied still encoded.
		FileWriter out = new FileWriter("salida.txt");
		// A line that does not parse ends the run; the lines copied so far are still written.
		try {
			while ((linea=in.readLine())!=null) {
				query=URLDecoder.decode(linea,"UTF-8");
				Query q = QueryFactory.create(query);
				if (WellDesignedService.isWellDesigned(q)) {
					out.write(linea+"\n");
					tot++;
				}
			}
		} finally {
			in.close();
			out.close();
		}
		System.out.println(tot);
	}
	
	/**
	 * Parse ONLY queries from webquery log
	 * @param filename path to log file
	 */
	public static void parseQueries(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String query,linea;

		int tot=0;
		FileWriter out = new FileWriter("salida.txt");
		while ((linea=in.readLine())!=null) {
			tot++;
			if (tot%10000==0) System.err.println(tot);
			String[] parts = linea.split(" ");
			// The query URL is taken from the last space-separated field, with its first and last
			// characters dropped; a line whose field is shorter than two characters is skipped.
			String url = parts[parts.length-1];
			if (url.length()<2) continue;
			url=url.substring(1, url.length()-1);
			parts=url.split("&");
			query="";
			for (String parte:parts) {
				// Only the first query= parameter is used.
				if (parte.startsWith("query=")){
					query=parte.substring("query=".length());
					break;
				}
			}
			try {
				query=URLDecoder.decode(query,"UTF-8");
			}catch (IllegalArgumentException ex) {
				continue;
			}
			query=query.replace("\n", " ");
			
			Query q;
			try {  
				q = QueryFactory.create(query);
			} catch (Exception ex) {
				continue;
			}
			// Re-encoded so that each query stays on one line, the format the other methods read.
			out.write(URLEncoder.encode(q.toString(),"UTF-8")+"\n");
			// tot also counts skipped lines, so a flush happens only when a multiple of 100000
			// lands on a query that parsed.
			if (tot%100000==0) out.flush();
		}
		in.close();
		out.close();
	}
}
