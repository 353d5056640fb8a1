/*
 * Builds and drives the main SPAM window, where SPARQL queries are listed, opened as tabs, edited
 * as text, checked for OPT normal form and well-designedness, rewritten by transformation rules
 * and run against RDF datasets. The query and dataset lists show models owned by the
 * QueryListHandler and DatasetListHandler singletons. Opening or switching a query tab calls
 * upperTabbedPaneStateChanged, which fills the code area and calls activeQueryChanged; that method
 * enables the buttons, runs the well-designed check and shows or hides the rule list. Text typed
 * into the code area only reaches the query through saveCodeArea. The frame also registers itself
 * with QueryListHandler, which calls back through queryGraphUpdated and queryChanged.
 */
package spam.gui;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.table.TableN;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.engine.ref.EvaluatorFactory;
import com.hp.hpl.jena.sparql.util.Context;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import spam.evaluation.EvalExt;
import spam.exception.PatternTreeFactoryException;
import spam.exception.UntransformableOperatorException;
import spam.model.DatasetComponent;
import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.WdConflictComponent;
import spam.service.OptNormalFormService;
import spam.service.WellDesignedService;
import spam.transformationRules.R1Application;
import spam.transformationRules.R4Application;
import spam.transformationRules.RuleApplication;
import spam.transformationRules.TransformationUtilities;

/**
 * This class implements the main view of SPAM
 */
public class SpamGui extends JFrame implements IUpdateAction, ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Set when the code area gains focus and cleared by saveCodeArea once the text parses, so it
	 * marks text that may differ from the active query. Checks and saves use it to decide whether
	 * to re-parse first.
	 */
	private boolean editing = false;

	/**
	 * Right-click menu on the query list; its three items are kept in fields so actionPerformed
	 * can tell them apart by identity.
	 */
	private JPopupMenu listQueriesPopupMenu;
	private JMenuItem lqisave;
	private JMenuItem lqicopy;
	private JMenuItem lqiclose;

	/**
	 * Creates new form SpamGui
	 */
	public SpamGui() {
		// The finally block runs whether or not the look and feel could be set, so the widgets are
		// built in both cases. The early return in the catch only skips the code after the try
		// statement, and there is none.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println("Cannot set system look and feel");
			System.err.println(e);
			return;
		} finally {
			initComponents();
			manuallyInitComponents();
			// Registration comes last, so any callback from the handler finds the tabbed panes and
			// lists already created.
			QueryListHandler.getInstance().registerUpdateListener(this);
		}

	}

	/**
	 * Creates every widget, wires each event to its handler method and lays them out in three
	 * columns. These are the query and dataset lists, the editor split pane, and the
	 * rule-application panel.
	 */
	private void initComponents() {
		fileChooser = new JFileChooser();
		jLabel2 = new JLabel();
		jButtonNewQuery = new JButton();
		jButtonLoadDataset = new JButton();
		jLabel3 = new JLabel();
		jButtonCreateRandomDataset = new JButton();
		jButtonLoadQuery = new JButton();
		jScrollPane4 = new JScrollPane();
		listQueries = new JList<QueryComponent>();
		jScrollPane5 = new JScrollPane();
		listDatabases = new JList<DatasetComponent>();
		jLabel1 = new JLabel();
		jSplitPane1 = new JSplitPane();
		upperTabbedPane = new JTabbedPane();
		lowerTabbedPane = new JTabbedPane();
		jScrollPane1 = new JScrollPane();
		codeArea = new JTextArea();
		jScrollPane2 = new JScrollPane();
		statisticsArea = new JTextArea();
		jScrollPane3 = new JScrollPane();
		resultsTable = new JTable();
		wdViolationsJScrollPane = new JScrollPane();
		wdViolationsJList = new JList<WdConflictComponent>();
		checkWDButton = new JButton();
		runQueryButton = new JButton();
		ruleApplicationScrollPane = new JScrollPane();
		ruleApplicationList = new JList<RuleApplication>();
		jLabel4 = new JLabel();
		jButtonPreviewRule = new JButton();
		jButtonApplyRule = new JButton();
		jLabel6 = new JLabel();
		jPanel1 = new JPanel();
		jLabelRuleDescription = new JLabel();
		openStaticAnalysisButton = new JButton();
		applyChangesButton = new JButton();

		fileChooser.setDialogTitle("Select a query");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("SPAM: Sparql analysis and manipulation");

		jLabel2.setText("RDF datasets");

		jButtonNewQuery.setText("New");
		jButtonNewQuery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonNewQueryActionPerformed(evt);
			}
		});

		jButtonLoadDataset.setText("Load");
		jButtonLoadDataset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonLoadDatasetActionPerformed(evt);
			}
		});

		jLabel3.setText("Queries");

		jButtonCreateRandomDataset.setText("Generate");
		jButtonCreateRandomDataset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCreateRandomDatasetActionPerformed(evt);
			}
		});

		jButtonLoadQuery.setText("Load");
		jButtonLoadQuery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonLoadQueryActionPerformed(evt);
			}
		});

		jScrollPane4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// The list shows the handler's own model, so queries that the handler adds or removes
		// appear here without this class touching the list.
		listQueries.setModel(QueryListHandler.getInstance().getModel());
		listQueries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Clicks open the query, while press and release both check isPopupTrigger, because
		// platforms differ in which of the two events counts as the popup trigger.
		listQueries.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				listQueriesMouseClicked(evt);
			}
			public void mousePressed(MouseEvent evt) {
				listQueriesMousePressed(evt);
			}
			public void mouseReleased(MouseEvent evt) {
				listQueriesMouseReleased(evt);
			}
		});
		jScrollPane4.setViewportView(listQueries);

		jScrollPane5.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Run query reads the dataset from this list's selection.
		listDatabases.setModel(DatasetListHandler.getInstance().getModel());
		jScrollPane5.setViewportView(listDatabases);

		jLabel1.setText("Editor");

		jSplitPane1.setDividerLocation(250);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

		// Every tab switch, including the switch to no tab after the last one closes, goes through
		// upperTabbedPaneStateChanged.
		upperTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				upperTabbedPaneStateChanged(evt);
			}
		});
		jSplitPane1.setTopComponent(upperTabbedPane);

		codeArea.setColumns(20);
		codeArea.setRows(5);
		// Gaining focus marks the text as being edited. Losing focus does nothing, so edits are
		// only applied through Apply or a check.
		codeArea.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				codeAreaFocusGained(evt);
			}
			public void focusLost(FocusEvent evt) {
				codeAreaFocusLost(evt);
			}
		});
		jScrollPane1.setViewportView(codeArea);

		// The tab order fixes the indices: Code is 0, Statistics 1, Results 2 and Well-designed
		// violations 3. jButtonRunQueryActionPerformed selects index 1 by number.
		lowerTabbedPane.addTab("Code", jScrollPane1);

		statisticsArea.setColumns(20);
		statisticsArea.setEditable(false);
		statisticsArea.setRows(5);
		jScrollPane2.setViewportView(statisticsArea);

		lowerTabbedPane.addTab("Statistics", jScrollPane2);

		// A placeholder model with one empty row and no columns. It stays until a query is run and
		// its result model is set.
		resultsTable.setModel(new DefaultTableModel(
				new Object [][] {
						{}
				},
				new String [] {

				}
				));
		jScrollPane3.setViewportView(resultsTable);

		lowerTabbedPane.addTab("Results", jScrollPane3);
		
		// prepareQwdTab and resetFields cast this model to DefaultListModel, so it must stay of
		// that type.
		wdViolationsJList.setModel(new DefaultListModel<WdConflictComponent>());
		wdViolationsJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		wdViolationsJList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				wdViolationsJListValueChanged(evt);
			}
		});
		wdViolationsJScrollPane.setViewportView(wdViolationsJList);

		lowerTabbedPane.addTab("Well-designed violations", wdViolationsJScrollPane);

		jSplitPane1.setBottomComponent(lowerTabbedPane);

		checkWDButton.setText("Check well-designed");
		checkWDButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkWDButtonActionPerformed(evt);
			}
		});

		runQueryButton.setText("Run query");
		runQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonRunQueryActionPerformed(evt);
			}
		});

		ruleApplicationScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// No model is set here. showRuleApplications, hideRuleApplications and resetFields replace
		// it whenever the active query changes.
		ruleApplicationList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				ruleApplicationListValueChanged(evt);
			}
		});
		ruleApplicationScrollPane.setViewportView(ruleApplicationList);

		jLabel4.setText("Rule applications");

		jButtonPreviewRule.setText("Preview");
		jButtonPreviewRule.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonPreviewRuleActionPerformed(evt);
			}
		});

		jButtonApplyRule.setText("Apply");
		jButtonApplyRule.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonApplyRuleActionPerformed(evt);
			}
		});

		jLabel6.setText("Rule description");

		jPanel1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

		// The description label is fixed at 273 pixels wide, with a 153-pixel gap below it, inside
		// a black line border.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jLabelRuleDescription, GroupLayout.PREFERRED_SIZE, 273, GroupLayout.PREFERRED_SIZE)
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup()
						.add(jLabelRuleDescription, GroupLayout.DEFAULT_SIZE, 12, Short.MAX_VALUE)
						.add(153, 153, 153))
				);

		openStaticAnalysisButton.setText("Static analysis");
		openStaticAnalysisButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openStaticAnalysisButtonActionPerformed(evt);
			}
		});

		applyChangesButton.setText("Apply");
		applyChangesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyChangesButtonActionPerformed(evt);
			}
		});

		// Horizontally there are three columns after the container gap. The query and dataset
		// lists with their buttons come first, then the editor split pane with its action buttons,
		// and last the rule list, the Preview and Apply buttons and the description panel.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(layout.createParallelGroup(GroupLayout.LEADING, false)
										.add(GroupLayout.TRAILING, jScrollPane4)
										.add(GroupLayout.TRAILING, layout.createSequentialGroup()
												.add(jButtonNewQuery, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jButtonLoadQuery, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))
										.add(GroupLayout.TRAILING, layout.createSequentialGroup()
												.add(jButtonCreateRandomDataset)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jButtonLoadDataset, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))
										.add(jScrollPane5))
										.add(jLabel3)
										.add(jLabel2))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(layout.createParallelGroup(GroupLayout.LEADING)
												.add(jSplitPane1, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
												.add(layout.createSequentialGroup()
														.add(layout.createParallelGroup(GroupLayout.LEADING)
																.add(jLabel1)
																.add(layout.createSequentialGroup()
																		.add(applyChangesButton)
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(runQueryButton)
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(checkWDButton)
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(openStaticAnalysisButton)))
																		.add(0, 78, Short.MAX_VALUE)))
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(layout.createParallelGroup(GroupLayout.LEADING, false)
																				.add(jLabel4)
																				.add(ruleApplicationScrollPane)
																				.add(jLabel6)
																				.add(layout.createSequentialGroup()
																						.add(jButtonPreviewRule)
																						.addPreferredGap(LayoutStyle.RELATED)
																						.add(jButtonApplyRule, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
						.add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
		);
// Vertically, the list and rule columns stack their labels, lists and buttons, and the editor
// column gives the split pane all remaining height. The bottom row aligns the dataset buttons with
// the four editor buttons on one baseline.
layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.LEADING)
		.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
						.add(layout.createSequentialGroup()
								.add(layout.createParallelGroup(GroupLayout.LEADING)
										.add(jLabel4)
										.add(GroupLayout.TRAILING, jLabel3))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(layout.createParallelGroup(GroupLayout.LEADING)
												.add(jScrollPane4, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
												.add(ruleApplicationScrollPane, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE))
												.add(layout.createParallelGroup(GroupLayout.LEADING)
														.add(layout.createSequentialGroup()
																.add(layout.createParallelGroup(GroupLayout.BASELINE)
																		.add(jButtonLoadQuery)
																		.add(jButtonNewQuery))
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(jLabel2)
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(jScrollPane5, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE))
																		.add(layout.createSequentialGroup()
																				.addPreferredGap(LayoutStyle.RELATED)
																				.add(layout.createParallelGroup(GroupLayout.BASELINE)
																						.add(jButtonPreviewRule)
																						.add(jButtonApplyRule))
																						.addPreferredGap(LayoutStyle.RELATED)
																						.add(jLabel6)
																						.addPreferredGap(LayoutStyle.RELATED)
																						.add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
																						.add(layout.createSequentialGroup()
																								.add(jLabel1)
																								.addPreferredGap(LayoutStyle.RELATED)
																								.add(jSplitPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
																								.add(2, 2, 2)
																								.add(layout.createParallelGroup(GroupLayout.BASELINE)
																										.add(jButtonLoadDataset)
																										.add(jButtonCreateRandomDataset)
																										.add(runQueryButton)
																										.add(checkWDButton)
																										.add(openStaticAnalysisButton)
																										.add(applyChangesButton))
																										.addContainerGap())
																										);
// The content pane asks for 1000 by 600, and pack then sizes the frame around it.
getContentPane().setPreferredSize(new Dimension(1000, 600));
pack();
		}

		/**
		 * Creates the widgets that are swapped in and out of scroll panes, and the query-list
		 * popup menu.
		 */
		private void manuallyInitComponents() {
			wdViolationsJLabel = new JLabel("The query is well-designed");
			
			// popup menu on queries list
			listQueriesPopupMenu = new JPopupMenu();
			listQueriesPopupMenu.add(lqisave = new JMenuItem("Save ..."));
			listQueriesPopupMenu.add(new JPopupMenu.Separator());
			listQueriesPopupMenu.add(lqicopy = new JMenuItem("Copy"));
			listQueriesPopupMenu.add(new JPopupMenu.Separator());
			listQueriesPopupMenu.add(lqiclose = new JMenuItem("Close"));
			// The frame itself handles all three menu items; actionPerformed dispatches on the
			// event source.
			lqisave.addActionListener(this);
			lqicopy.addActionListener(this);
			lqiclose.addActionListener(this);
			
			// hideRuleApplications shows this label in place of the rule list.
			noRulesJLabel = new JLabel("<html>The query is not well-designed,<br/>therefore no rules are applicable</html>");
		}

		/**
		 * Adds a new query under a user-chosen unique name. Cancelling the name dialog adds
		 * nothing.
		 */
		private void jButtonNewQueryActionPerformed(ActionEvent evt) {
			String name = userInputNewQueryName();
			if (name==null) return;

			// Every new query starts as a pattern matching all triples.
			Query q = QueryFactory.create("select * where {?x ?y ?z}");
			try {
				QueryListHandler.getInstance().addQuery(name, q);
			} catch (PatternTreeFactoryException e) {
				return;
			}
		}

		/**
		 * Prompts until the trimmed name is non-empty and differs from every existing query name,
		 * and returns null if the dialog is cancelled. For example, " q1 " becomes "q1"; if "q1"
		 * is already taken, the name is reset to "" and the dialog appears again.
		 */
		private String userInputNewQueryName() {
			String name = "";
			while (name.equals("")) {
				name = (String) JOptionPane.showInputDialog(this, "Insert a name for the query", "Query name", JOptionPane.PLAIN_MESSAGE, null, null, "");
				if (name == null) return null;
				name = name.trim();

				for (String q : QueryListHandler.getInstance().getQueryNames()) {
					if (name.equals(q)) {
						System.err.println("Name " + name + " already exists");
						name = "";
						break;
					}
				}
			}
			return name;
		}

		/**
		 * Loads an RDF file chosen by the user into the dataset list.
		 */
		private void jButtonLoadDatasetActionPerformed(ActionEvent evt) {
			fileChooser.setDialogTitle("Select database file");
			if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			File f = fileChooser.getSelectedFile();

			try {
				// A JenaException from loading is reported as an unsupported format, and any other
				// exception as a generic failure.
				DatasetListHandler.getInstance().loadDataset(f);
			} 
			catch (JenaException ex) {
				System.out.println(ex.getMessage());
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Unsupported format for " + f.getPath());
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Something went wrong trying to open " + f.getPath());
			}

		}

		/**
		 * Directory of the SP2B generator. It stays null until the first Generate, then is reused,
		 * so the user picks the executable only once.
		 */
		private String sp2bPath = null;
		private JButton applyChangesButton;
		private JButton checkWDButton;
		private JTextArea codeArea;
		private JFileChooser fileChooser;
		private JButton openStaticAnalysisButton;
		private JButton jButtonApplyRule;
		private JButton jButtonCreateRandomDataset;
		private JButton jButtonLoadDataset;
		private JButton jButtonLoadQuery;
		private JButton jButtonNewQuery;
		private JButton jButtonPreviewRule;
		private JButton runQueryButton;
		private JLabel jLabel1;
		private JLabel jLabel2;
		private JLabel jLabel3;
		private JLabel jLabel4;
		private JLabel jLabel6;
		private JLabel jLabelRuleDescription;
		private JPanel jPanel1;
		private JScrollPane jScrollPane1;
		private JScrollPane jScrollPane2;
		private JScrollPane jScrollPane3;
		private JScrollPane jScrollPane4;
		private JScrollPane jScrollPane5;
		private JScrollPane ruleApplicationScrollPane;
		private JSplitPane jSplitPane1;
		private JList<DatasetComponent> listDatabases;
		private JList<QueryComponent> listQueries;
		private JTabbedPane lowerTabbedPane;
		private JTable resultsTable;
		private JList<RuleApplication> ruleApplicationList;
		private JTextArea statisticsArea;
		private JTabbedPane upperTabbedPane;
		
		/**
		 * The violations scroll pane shows either this list or wdViolationsJLabel, as chosen by
		 * prepareQwdTab.
		 */
		private JList<WdConflictComponent> wdViolationsJList;
		private JScrollPane wdViolationsJScrollPane;
		private JLabel wdViolationsJLabel;
		private JLabel noRulesJLabel;

		/**
		 * Generates a random dataset with the SP2B generator and loads the resulting file. The
		 * first call also asks for the generator executable.
		 */
		private void jButtonCreateRandomDatasetActionPerformed(ActionEvent evt) {
			if (sp2bPath == null) {
				fileChooser.setDialogTitle("SP2B executable");
				if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
				File f = fileChooser.getSelectedFile();
				try {
					sp2bPath = f.getCanonicalPath();
					// Drops the last "/sp2b_gen".length() characters, which is 9. A chosen
					// "/opt/sp2b/sp2b_gen" leaves "/opt/sp2b" as the directory.
					sp2bPath = sp2bPath.substring(0, sp2bPath.length() - "/sp2b_gen".length());
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(this, "Something went wrong trying to open " + f.getPath());
					return;
				}
			}

			// Cancelling returns null, which makes parseInt throw and leads to the "You must enter
			// a number" message.
			String countInput = JOptionPane.showInputDialog(this, "Select number of triples", 100);
			String fileName = "/sp2b_";
			int triples = 0;
			try{
				triples = Integer.parseInt(countInput);
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this, "You must enter a number");
				return;
			}

			try{
				fileName += triples + ".n3";
				System.out.println("Running " + sp2bPath + "/sp2b_gen -t " + triples + " " + sp2bPath + fileName);
				// The generator runs with its own directory as working directory, which is why the
				// command starts with "./sp2b_gen". With 100 triples the output path is sp2bPath +
				// "/sp2b_100.n3", the same path that is loaded below, once the generator has ended.
				Runtime.getRuntime().exec("./sp2b_gen -t " + triples + " " + sp2bPath + fileName, null, new File(sp2bPath)).waitFor();
			} catch (IOException | InterruptedException ex) {
				JOptionPane.showMessageDialog(this, "Something went wrong trying to run \"" + sp2bPath + "/sp2b_gen -t " + triples + "\"");
				return;
			}

			try {
				File f = new File(sp2bPath + fileName);
				System.out.println("Opoening: " + sp2bPath + fileName);
				DatasetListHandler.getInstance().loadDataset(f);
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Something went wrong trying to open \"" + sp2bPath + fileName + "\"");
			}


		}




		/**
		 * Shows, in a separate window, the active query as it would look after the selected rule.
		 * The open query itself is not changed.
		 */
		private void jButtonPreviewRuleActionPerformed(ActionEvent evt) {
			int ruleIndex = ruleApplicationList.getSelectedIndex();
			if (ruleIndex == -1) return;

			QueryComponent query = getActiveQueryComponent();
			if (query == null) return;

			// The rule is applied to a clone of the tree pattern, so the open query keeps its
			// structure.
			TreePattern clone = query.getTreePattern().clone();

			// The selected entry carries its own index into the full list of applicable rules.
			// That list is rebuilt on the clone and the rule is picked at this index, so it acts
			// on the copy.
			RuleApplication applied = TransformationUtilities.getApplicableRules(clone).get(ruleApplicationList.getSelectedValue().getListIndex());
			applied.apply();
			QueryComponent component = new QueryComponent(query.getName(), clone);
			component.setPrefixMapping(query.getQuery().getPrefixMapping());

			JFrame show = new JFrame("Preview");
			show.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			show.add(component, BorderLayout.CENTER);
			// The preview window takes the size of the original query's drawn tree.
			show.setSize(query.getGraphicalTree().getPreferredSize());
			show.setVisible(true);
		}
		
		/**
		 * The subsumption screen compares queries, so at least two queries must be in the list
		 * model.
		 */
		private void openStaticAnalysisButtonActionPerformed(ActionEvent evt) {
			if (QueryListHandler.getInstance().getModel().size() < 2) {
				JOptionPane.showMessageDialog(this, "Please load at least two queries to compare - this cannot be done in the subsumption screen.");
				return;
			}
			
			SubsumptionGui sub = new SubsumptionGui();
			sub.setVisible(true);
		}

		@Deprecated
		private void checkWDButtonActionPerformed(ActionEvent evt) {
			if (getActiveQueryComponent() == null) {
				JOptionPane.showMessageDialog(this, "No query selected", "Result of well-designed check", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Unapplied text is parsed and applied first, so the check runs on what the user sees.
			// A syntax error stops the check.
			if (editing) {
				if (!saveCodeArea()) {
					JOptionPane.showMessageDialog(this, "Cannot check the query because of some syntax error", "Result of well-designed check", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}	

			TreePattern patternTree = null; // null iff query is not in OPT normal form

			String optnf;
			if (OptNormalFormService.isOptNormalForm(getActiveQuery())) {
				optnf = "<font color=\"#00aa00\">The query is in OPT-normal form</font>";
				patternTree = getActiveQueryComponent().getTreePattern();
			} else {
				optnf = "<font color=\"#aa0000\">The query is not in OPT-normal form</font>";
			}

			String wdCheckResult;
			if (patternTree != null) {
				if (WellDesignedService.isWellDesigned(getActiveQuery())) {
					wdCheckResult = "<font color=\"#00aa00\">The query is well-designed</font>";
				} else {
					wdCheckResult = "<font color=\"#aa0000\">The query is not well-designed</font>";
				}
			} else {
				wdCheckResult = "<font color=\"#aa0000\">Since the query is not in OPT-normal form, well-designedness of the query cannot be checked.</font>";
			}

			String wd2CheckResult;
			String qwdCheckresult;
			if (patternTree != null) {
				// A well-designed pattern tree is reported as quasi well-designed too, without
				// calling checkQuasiWellDesigned.
				if (patternTree.checkWellDesigned()) {
					wd2CheckResult = "<font color=\"#00aa00\">The Pattern Tree is well-designed</font>";
					qwdCheckresult = "<font color=\"#00aa00\">The Pattern Tree is quasi well-designed</font>";
				} else {
					wd2CheckResult = "<font color=\"#aa0000\">The Pattern Tree is not well-designed</font>";
					if (patternTree.checkQuasiWellDesigned()) {
						qwdCheckresult = "<font color=\"#00aa00\">The Pattern Tree is quasi well-designed</font>";
					} else {
						qwdCheckresult = "<font color=\"#aa0000\">The Pattern Tree is not quasi well-designed</font>";
					}					
				}
			} else {
				wd2CheckResult = "<font color=\"#aa0000\">Since the query is not in OPT-normal form, well-designedness of QWDPT cannot be checked.</font>";
				qwdCheckresult = "<font color=\"#aa0000\">Since the query is not in OPT-normal form, quasi-well-designedness of QWDPT cannot be checked.</font>";
			}


			String outputString = "<html>";
			outputString += "Result for query " + getActiveQueryComponent().getQueryName() + "<br/>";
			outputString += optnf + "<br/>";
			outputString += wdCheckResult + "<br/>";
			outputString += wd2CheckResult + "<br/>";
			outputString += qwdCheckresult + "</html>";
			
			// The violations tab is updated before the modal dialog, so it already shows the
			// result while the dialog is open.
			prepareQwdTab(patternTree);
			
			JOptionPane.showMessageDialog(this, outputString, "Result of well-designed check", JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * Picks what the violations tab shows. A null tree means the query is not in OPT normal
		 * form and shows an explanatory label, a well-designed tree shows a label, and otherwise
		 * the list shows the conflicts.
		 */
		private void prepareQwdTab(TreePattern qwdpt) {
			if (qwdpt == null) {
				wdViolationsJLabel.setText("<html>The query is not in OPT-normal form.<br/>Therefor it cannot be checked to be well-designed.</html>");
				wdViolationsJScrollPane.setViewportView(wdViolationsJLabel);
			} else {
				if (qwdpt.isWellDesigned()) {
					wdViolationsJLabel.setText("The query is well-designed");
					wdViolationsJScrollPane.setViewportView(wdViolationsJLabel);
				} else {
					@SuppressWarnings("unchecked")
					DefaultListModel<WdConflictComponent> model = (DefaultListModel<WdConflictComponent>)wdViolationsJList.getModel();
					model.removeAllElements();
							
					// The list is cleared first, then gets one entry per counterexample variable,
					// each wrapping that variable's conflict.
					for (String s : qwdpt.getWdCounterexampleVars()) {
						model.addElement(new WdConflictComponent(qwdpt.getWdConflict(s)));
					}
					wdViolationsJScrollPane.setViewportView(wdViolationsJList);
				}
			}
		}
		
		/**
		 * Refreshes the violations tab for the active query. checkWellDesigned runs before
		 * prepareQwdTab reads isWellDesigned and the conflicts, and only when the query is in OPT
		 * normal form.
		 */
		private void checkActiveQueryForWd() {
			TreePattern qwdpt = null;
			if (OptNormalFormService.isOptNormalForm(getActiveQuery())) {
				qwdpt = getActiveQueryComponent().getTreePattern();
				qwdpt.checkWellDesigned();
			}
			prepareQwdTab(qwdpt);
		}

		/**
		 * Evaluates the active query on the selected dataset twice and compares them: once with
		 * the extension evaluator on the pattern tree, and once with ARQ on the tree's algebra.
		 * Timings and result counts go to the Statistics tab.
		 */
		private void jButtonRunQueryActionPerformed(ActionEvent evt) {
			Dataset data;
			try {
				// With no dataset selected, getSelectedValue returns null and the call on it
				// throws, which is reported as "No dataset selected".
				data = listDatabases.getSelectedValue().getDataset();
			} catch (NullPointerException e) {
				JOptionPane.showMessageDialog(this, "No dataset selected");
				return;
			}

			// The execution context works on a copy of ARQ's global context. The extension
			// evaluator wraps ARQ's reference evaluator built on that context.
			Context context = ARQ.getContext().copy();
			ExecutionContext execCxt = new ExecutionContext(context, data.asDatasetGraph().getDefaultGraph(), data.asDatasetGraph(), QC.getFactory(context)) ;
			EvalExt evaluator = new EvalExt(EvaluatorFactory.create(execCxt));
			
			String statistics = "";
			long timeARQ = 0;
			long timeExt = 0;
			try {
				QueryComponent q = getActiveQueryComponent();
				
				long begintime = System.currentTimeMillis();
				// Each timing is wall-clock milliseconds around one evaluation. For example, start
				// 1000 and end 1042 gives "42ms".
				Table res = evaluator.eval(q.getTreePattern());
				long endtime = System.currentTimeMillis();
				timeExt = endtime - begintime;
				statistics += "Extension engine:\n";
				statistics += "Total running time: "+timeExt+"ms\n";
				statistics += "Number of results: "+res.size()+"\n\n";
				
				// The extension engine evaluates the pattern tree, and the warning notes that for
				// a query that is not well-designed its answers may differ from ARQ's.
				if (!WellDesignedService.isWellDesigned(q.getQuery())) {
					statistics += "=== Query is not well-designed!! Semantics of evaluation differs!! ===\n\n";
				}
				
				begintime = System.currentTimeMillis();
				// res is replaced by the ARQ table, so the Results tab shows ARQ's answers, not
				// the extension engine's.
				QueryIterator qiter = Algebra.exec(q.getTreePattern().toOPNoHead(), data);
				res = new TableN(qiter);
				endtime = System.currentTimeMillis();
				timeARQ = endtime - begintime;
				statistics += "ARQ main engine:\n";
				statistics += "Total running time: "+timeARQ+"ms\n";
				statistics += "Number of results: "+res.size();
				
				// The statistics are stored on the query component, so they return when its tab is
				// selected again, and the Statistics tab is brought to front.
				q.updateGraph();
				q.setStatisticsString(statistics);
				statisticsArea.setText(statistics);
				lowerTabbedPane.setSelectedIndex(1);
				q.setResultTableModel(res);
				
				TableModel model = q.getResultTableModel();
				// The result model may hold only part of the rows; the user is told how many rows
				// are shown.
				if (model instanceof QueryComponent.ResultTableModel) {
					QueryComponent.ResultTableModel resultModel = (QueryComponent.ResultTableModel)model;
					if (!resultModel.containsAllResults()) {
						JOptionPane.showMessageDialog(this, 
								"Too many results, only the first " + resultModel.getRowCount() 
								+ " rows" + " are shown.");
					}
				}
				resultsTable.setModel(q.getResultTableModel());
			} catch (NullPointerException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "No query selected");
			}
		}

		/**
		 * Loads a query file through the handler. Each exception type gets its own message: failed
		 * OPT normal form transformation, no pattern tree, a parse error, or anything else.
		 */
		private void jButtonLoadQueryActionPerformed(ActionEvent evt) {
			fileChooser.setDialogTitle("Select query file");
			if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			File f = fileChooser.getSelectedFile();
			try {
				QueryListHandler.getInstance().loadQuery(f);
			} catch (UntransformableOperatorException ex) {
				JOptionPane.showMessageDialog(this,
						"The given query was not and could not be transformed into Opt Normal Form",
						"Auto Transformation Failed",
						JOptionPane.ERROR_MESSAGE);
			} catch (PatternTreeFactoryException ex) {
				JOptionPane.showMessageDialog(this,
						"The given query has no valid pattern tree representation",
						"Pattern Tree Creation Failed",
						JOptionPane.ERROR_MESSAGE);
			} catch (QueryParseException ex) {
				JOptionPane.showMessageDialog(this, "Could not parse query: " + ex.getMessage());
				System.err.println(ex);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Something went wrong trying to open " + f.getPath());
			}

		}

		/**
		 * Opens the selected query in a tab, adding the tab only the first time, and selects it.
		 */
		private void listQueriesMouseClicked(MouseEvent evt) {
			if (evt.isPopupTrigger()) return;
			QueryComponent query = listQueries.getSelectedValue();
			if(query==null) return;

			query.updateViewportView();

			// indexOfComponent is negative when the query has no tab yet. The new tab is the last
			// one, and it gets a ButtonTabComponent header.
			if (upperTabbedPane.indexOfComponent(query) < 0) {
				upperTabbedPane.add(query.getQueryName(), query);
				int i = upperTabbedPane.getTabCount() - 1;
				upperTabbedPane.setTabComponentAt(i, new ButtonTabComponent(upperTabbedPane));
			}

			upperTabbedPane.setSelectedComponent(query);
		}

		/**
		 * After a tab switch, fills the code area with the query's unsaved text if it has any, or
		 * else its serialized query, and restores its statistics. With no tab left,
		 * activeQueryChanged(false) clears the fields instead.
		 */
		private void upperTabbedPaneStateChanged(ChangeEvent evt) {
			QueryComponent query = getActiveQueryComponent();
			if (query == null) {
				activeQueryChanged(false);
				return;
			}
			query.updateViewportView();

			String text = "";
			if (query != null) {
				if (query.hasUnsavedChanges()) {
					text = query.getUnsavedQueryString();
				} else if (query.getQuery() != null) {
					text = query.getQuery().toString();
				}
				codeArea.setText(text);

				activeQueryChanged(false);
			}
			statisticsArea.setText(query.getStatisticsString());
		}


		/**
		 * Returns the parsed query, or null after showing the parse error to the user.
		 */
		private Query parseQuery(String queryS) {
			try {
				return QueryFactory.create(queryS);
			} catch (QueryParseException qpe) {
				JOptionPane.showMessageDialog(this, "Could not parse query: " + qpe.getMessage());
				return null;
			}
		}

		/**
		 * Applies the code-area text to the active query. It returns false only when the text does
		 * not parse, and in that case focus goes back to the editor and editing stays set. When
		 * nothing is being edited it returns true at once.
		 */
		private boolean saveCodeArea() {
			if (!editing) return true;

			Query newQ = parseQuery(codeArea.getText());
			if (newQ == null) {
				codeArea.requestFocus();
				return false;
			}

			// A query not in OPT normal form is rewritten into it when possible. If that fails,
			// the user is told and the untransformed query goes on.
			if (!OptNormalFormService.isOptNormalForm(newQ)) {
				try {
					newQ = OptNormalFormService.getOptNormalForm(newQ);
					codeArea.setText(newQ.toString());
				} catch (UntransformableOperatorException e) {
					JOptionPane.showMessageDialog(this,
							"The given query was not and could not be transformed into Opt Normal Form",
							"Auto Transformation Failed",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			// Only a well-designed query is rewritten into the form that can be turned into a
			// pattern tree. A failure there again leaves the query as it was.
			if (WellDesignedService.isWellDesigned(newQ)) {
				try {
					newQ = OptNormalFormService.getTreePatternConvertableForm(newQ);
				} catch (UntransformableOperatorException e) {
					JOptionPane.showMessageDialog(this,
							"The given query could not be transformed to be convertable to a pattern tree",
							"Auto Transformation Failed",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			// The editor shows the query as actually stored, including any rewriting done above.
			codeArea.setText(newQ.toString());

			// A pattern-tree failure is reported, but editing is still cleared and true returned,
			// because the text did parse.
			try {
				getActiveQueryComponent().setQuery(newQ);
			} catch (PatternTreeFactoryException e) {
				JOptionPane.showMessageDialog(this,
						"The given query has no vaild pattern tree representation",
						"Pattern Tree Creation Failed",
						JOptionPane.ERROR_MESSAGE);
			}

			editing = false;
			return true;
		}

		/**
		 * Shows the popup for platforms where the press is the popup trigger.
		 */
		private void listQueriesMousePressed(MouseEvent evt) {
			if (evt.isPopupTrigger()) showListQueriesPopupMenu(evt);
		}

		private void listQueriesMouseReleased(MouseEvent evt) {
			if (evt.isPopupTrigger()) showListQueriesPopupMenu(evt);
		}


		/**
		 * Applies the selected rule to the active query, then redraws the query and rebuilds its
		 * rule list from the new structure.
		 */
		private void jButtonApplyRuleActionPerformed(ActionEvent evt) {
			RuleApplication rule = ruleApplicationList.getSelectedValue();
			QueryComponent q = getActiveQueryComponent();

			if (rule == null || q == null) return;
			// R4 is applied only if checkResultIsWellDesigned says the result stays well-designed.
			// R1 is applied either way, and every other rule is applied without the check.
			if (rule instanceof R1Application || rule instanceof R4Application) {
				if (rule.checkResultIsWellDesigned(q)) {
					rule.apply();
				} else if (rule instanceof R1Application) {
					rule.apply();
				} else {
					System.err.println("Sorry, this rule cannot be applied. Result would not be well-designed");
				}
			} else {
				rule.apply();
			}
			// The graph is redrawn first, then the rule list is rebuilt, because earlier
			// applications may no longer fit. syncFromGraph then brings the query in line with the
			// changed graph.
			q.updateGraph();

			q.setRuleApplications(new RuleApplicationList(q));
			getActiveQueryComponent().syncFromGraph();

		}
		
		/**
		 * Applies pending editor text to the active query; with no query open there is nothing to
		 * apply to.
		 */
		private void applyChangesButtonActionPerformed(ActionEvent evt) {
			if(getActiveQueryComponent() == null) return;
			saveCodeArea();
		}

		/**
		 * wdSelectionChanged returns null when there is nothing to highlight. Otherwise the active
		 * query highlights that conflict and is repainted.
		 */
		private void wdViolationsJListValueChanged(ListSelectionEvent evt) {
			WdConflictComponent model = WdConflictComponent.wdSelectionChanged(wdViolationsJList.getSelectedValue());
			if(model == null) return;
			
			getActiveQueryComponent().setWdConflictHighlightVar(model.getConflict());
			getActiveQueryComponent().repaint();
		}

		private void codeAreaFocusLost(FocusEvent evt) {
		}

		/**
		 * Any focus on the editor counts as editing, even without typing, so the next check
		 * re-parses the text.
		 */
		private void codeAreaFocusGained(FocusEvent evt) {
			editing = true;
		}

		/**
		 * Shows the selected rule's description and highlights its node in the active query. An
		 * empty selection clears the description.
		 */
		private void ruleApplicationListValueChanged(ListSelectionEvent evt) {
			RuleApplication rule = ruleApplicationList.getSelectedValue();
			if (rule == null) {
				jLabelRuleDescription.setText("");
			} else {
				jLabelRuleDescription.setText(rule.getDescription());
				rule.highlightNode(getActiveQueryComponent());
			}
		}

		// Show popup menu for currently selected query in list upon right click
		private void showListQueriesPopupMenu(MouseEvent e) {
			// locationToIndex returns the nearest row even for a click below the last one, so the
			// cell bounds must contain the point. The menu opens only on the row that is already
			// selected, because the menu actions work on the list selection.
			int ind = listQueries.locationToIndex(e.getPoint());
			if (ind < 0) return;

			Rectangle listItem = listQueries.getCellBounds(ind, ind);
			if (listItem.contains(e.getPoint())) {
				if (ind == listQueries.getSelectedIndex()) {
					listQueriesPopupMenu.show(listQueries, e.getX(), e.getY());
				}
			}
		}

		/**
		 * Dispatches the three popup-menu items by comparing the event source with the stored
		 * items.
		 */
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == lqicopy) copyActiveQuery();				// Copy query
			else if (ae.getSource() == lqisave) saveActiveQuery();			// Save query
			else if (ae.getSource() == lqiclose) closeActiveQuery();		// Close current selected Query
		}

		private QueryComponent getSelectedQueryComponent() {
			return listQueries.getSelectedValue();
		}

		/**
		 * Requires a selected row in the query list; the popup menu only opens on the selected
		 * row.
		 */
		private Query getSelectedQuery() {
			return listQueries.getSelectedValue().getQuery();
		}

		/**
		 * Offers the query's current file as the default target and saves the selected query
		 * there.
		 */
		private void saveActiveQuery() {
			File targetFile = getSaveFile("Save Query", "save", "save to selected file",
					's', getSelectedQueryComponent().getQueryFile());
			getSelectedQueryComponent().saveQueryToFile(targetFile);
		}

		// insert as completely new Query into the QueryList
		private void copyActiveQuery() {
			String name = userInputNewQueryName();
			if (name==null) return;
			Query q = QueryFactory.create(getSelectedQuery().serialize());
			try {
				QueryListHandler.getInstance().addQuery(name, q);
			} catch (PatternTreeFactoryException e) {
				JOptionPane.showMessageDialog(this,
						"The corresponding pattern tree to this query could not be built",
						"Pattern Tree Creation Failed",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		// close current selected Query
		private void closeActiveQuery() {
			upperTabbedPane.remove(getSelectedQueryComponent());
			QueryListHandler.getInstance().removeQuery(getSelectedQueryComponent());
		}

		//>=================================[ FILE STUFF ]=================================<//

		private JFileChooser saveFileChooser;

		// Asks for a file to save to; returns null if cancelled or if overwriting an existing file is declined
		private File getSaveFile(String title, String approveButText, String approveButTooltip, char approveButShort, File curFile) {
			// The save chooser is created on first use and then kept, so it remembers its
			// directory between saves.
			if (saveFileChooser == null) {
				saveFileChooser = new JFileChooser();
			}

			saveFileChooser.setDialogTitle(title);
			saveFileChooser.setApproveButtonText(approveButText);
			saveFileChooser.setApproveButtonToolTipText(approveButTooltip);
			saveFileChooser.setApproveButtonMnemonic(approveButShort);
			saveFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			saveFileChooser.rescanCurrentDirectory();
			// Preselects the query's current file, so saving again defaults to the same place.
			saveFileChooser.setSelectedFile(curFile);

			// An open dialog is used with save-style button text, tooltip and mnemonic. An
			// existing file is returned only after the user confirms the overwrite.
			int result = saveFileChooser.showOpenDialog(this);

			if (result == JFileChooser.APPROVE_OPTION) {
				File file = saveFileChooser.getSelectedFile();

				if (file.exists()) {
					if (!askOverwriteFile(file.getName())) {
						return null;
					}
				}

				return file;
			} else {
				return null;
			}
		}

		// Asks the user whether he wants to overwrite an existing file with
		// name filename. 
		private boolean askOverwriteFile(String filename) {
			// Returns true only for "Overwrite", which is option index 0. "Abort" gives 1, and
			// closing the dialog gives a negative value.
			Object[] options = {"Overwrite", "Abort"};
			int ans = JOptionPane.showOptionDialog(this,
					"The file " + filename + " already exists." 
							+ "What do you want to do?",
							"File already exists",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[0]
					);
			return (ans == 0);
		}
		
		/**
		 * Returns the component of the selected upper tab, or null when no tab is open. Every tab
		 * added by this class is a QueryComponent.
		 */
		private QueryComponent getActiveQueryComponent() {
			return (QueryComponent) upperTabbedPane.getSelectedComponent();
		}

		/**
		 * Throws a NullPointerException when no tab is open, so callers need an active query
		 * first.
		 */
		private Query getActiveQuery() {
			return ((QueryComponent) upperTabbedPane.getSelectedComponent()).getQuery();
		}


		/**
		 * Called by QueryListHandler after a query's graph changes. Only the active query rewrites
		 * the code area.
		 */
		@Override
		public void queryGraphUpdated(QueryComponent qc) {
			if (qc == getActiveQueryComponent()) {
				codeArea.setText(qc.getQuery().toString());
			}
		}

		/**
		 * Called by QueryListHandler when a query changes; only changes to the active query
		 * refresh the panels.
		 */
		@Override
		public void queryChanged(QueryComponent qc, boolean edited) {
			if (qc == getActiveQueryComponent()) {
				activeQueryChanged(edited);
			}
		}

		/**
		 * Brings the buttons, rule list and violations tab in line with the active query. With no
		 * query everything is cleared. Without a pattern tree the buttons are disabled and the
		 * rules hidden. Otherwise the rule list appears only if the query is in OPT normal form
		 * and its tree is well-designed.
		 */
		public void activeQueryChanged(boolean edited) {
			if (getActiveQueryComponent() == null) {
				resetFields();
				return;
			}

			// A query without a pattern tree cannot be checked, run or compared, so those three
			// buttons are disabled and nothing more is done.
			if (getActiveQueryComponent().getTreePattern() == null) {
				hideRuleApplications();
				checkWDButton.setEnabled(false);
				runQueryButton.setEnabled(false);
				openStaticAnalysisButton.setEnabled(false);
				return;
			} else {
				checkWDButton.setEnabled(true);
				runQueryButton.setEnabled(true);
				openStaticAnalysisButton.setEnabled(true);
			}

			// An edited query drops the runtime statistics stored on its tree pattern.
			if (edited) {
				getActiveQueryComponent().getTreePattern().unsetRuntimeStatistics();
			}
			boolean isWellDesigned = false;
			
			// isWellDesigned stays false for a query not in OPT normal form, so such a query shows
			// the no-rules label.
			if (OptNormalFormService.isOptNormalForm(getActiveQuery())) {
				TreePattern qwdpt = getActiveQueryComponent().getTreePattern();
				isWellDesigned = qwdpt.checkWellDesigned();
			}

			if (isWellDesigned) {
				showRuleApplications();
			} else {
				hideRuleApplications();
			}
			// The violations tab is refreshed for every query that has a tree pattern, whether or
			// not rules are shown.
			checkActiveQueryForWd();
		}

		/**
		 * Clears every panel tied to an active query and puts the empty rule list and violations
		 * list back into their scroll panes.
		 */
		private void resetFields() {
			ruleApplicationScrollPane.setViewportView(ruleApplicationList);
			ruleApplicationList.setModel(new DefaultListModel<RuleApplication>());
			jLabelRuleDescription.setText("");
			codeArea.setText("");
			statisticsArea.setText("");
			
			@SuppressWarnings("unchecked")
			DefaultListModel<WdConflictComponent> model = (DefaultListModel<WdConflictComponent>)wdViolationsJList.getModel();
			model.removeAllElements();
			
			wdViolationsJScrollPane.setViewportView(wdViolationsJList);
		}
		
		/**
		 * Shows the active query's filtered rule applications in place of the no-rules label.
		 */
		private void showRuleApplications() {
			jLabelRuleDescription.setText("");
			ruleApplicationScrollPane.setViewportView(ruleApplicationList);
			RuleApplicationList ruleApplications = getActiveQueryComponent().getRuleApplications();
			ruleApplicationList.setModel(ruleApplications.getFilteredModel());
		}

		/**
		 * Empties the rule list and shows the no-rules label in its place.
		 */
		private void hideRuleApplications() {
			jLabelRuleDescription.setText("");
			ruleApplicationList.setModel(new DefaultListModel<RuleApplication>());
			ruleApplicationScrollPane.setViewportView(noRulesJLabel);
		}
}
