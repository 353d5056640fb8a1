/*
 * Swing window that lets the user pick two queries from drop-down boxes, shows each query's
 * drawing side by side, and runs a subsumption or equivalence test through SubsumptionService when
 * the button is pressed. Changing either selection goes through invalidateLastResult, which
 * empties the result tables, hides the counterexample widgets and removes any counterexample
 * subtree from both selected queries. The run button first clears old results and checks both
 * selections. It then compiles both queries with Algebra.compile and calls the service. On a
 * negative answer, showCounterexample fills the two tables and attaches a subtree to the failing
 * query. That subtree comes from the service's static getFailGraphTriples and getFailReduction,
 * which take no argument, so they are read right after the test call they belong to.
 */
package spam.gui;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.core.Var;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UnsupportedOperatorForPatternTreeException;
import spam.exception.UnsupportedOperatorForSubsumptionException;
import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.service.SubsumptionService;

/**
 * Main GUI class, which holds all UI objects and methods in order to start
 * the application, run our static analysis tests and to visualize the results.
 */
public class SubsumptionGui extends javax.swing.JFrame {

	private static final long serialVersionUID = 1L;
        private javax.swing.JLabel answerHeadLabel;
        private javax.swing.JLabel answerLabel;
        private javax.swing.JScrollPane failedMappingScrollPane;
        private javax.swing.JLabel counterexampleHeaderLabel;
        private javax.swing.JPanel counterexamplePanel;
        private javax.swing.JTable counterexampleTable;
        private javax.swing.JLabel counterexampleTableHeaderLabel;
        private javax.swing.JScrollPane counterexampleTableScrollPane;
        private javax.swing.JTable failedMappingTable;
        /**
         * Both query boxes get their models from the QueryListHandler singleton in the
         * constructor, not in initComponents.
         */
        private javax.swing.JComboBox<QueryComponent> firstQueryComboBox;
        private javax.swing.JScrollPane firstQueryScrollPane;
        private javax.swing.JLabel jLabel1;
        private javax.swing.JLabel jLabel2;
        private javax.swing.JLabel jLabel3;
        private javax.swing.JPanel jPanel1;
        private javax.swing.JPanel jPanel2;
        private javax.swing.JSplitPane jSplitPane1;
        private javax.swing.JSplitPane jSplitPane2;
        private javax.swing.JButton runTestButton;
        private javax.swing.JComboBox<QueryComponent> secondQueryComboBox;
        private javax.swing.JScrollPane secondQueryScrollPane;
        /**
         * Holds the test names; runTestButtonActionPerformed lower-cases the chosen item and
         * matches it against "subsumption" and "equivalence".
         */
        private javax.swing.JComboBox<String> testTypeComboBox;

    /**
     * Creates new form SubsumptionGui
     * 
     * Set the look to that of the system and queues the user queries to the
     * corresponding drop-down boxes. Furthermore, some initialization triggers
     * are executed to set up the areas for the first selected query.
     */
    public SubsumptionGui() {
        // Set system look
        try {
            // Set before initComponents so the components built there pick up the system look.
            UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            // A failure is only printed, and the window still opens with the default look.
            System.err.println("Cannot set system look and feel");
            System.err.println(e);
        }
        
        initComponents();
        // Models are assigned only after initComponents, because the combo boxes do not exist
        // before it runs.
        firstQueryComboBox.setModel(QueryListHandler.getInstance().getCModel1()   );
        secondQueryComboBox.setModel(QueryListHandler.getInstance().getCModel2());
        // Both handlers run once with a null event so the scroll panes show the initially selected
        // queries; neither handler reads its event. Through invalidateLastResult they also clear
        // the sample rows and answer text set in initComponents, so those never survive startup.
        firstQueryComboBoxActionPerformed(null);
        secondQueryComboBoxActionPerformed(null);
    }

    /**
     * Builds the GUI appearance
     */
    private void initComponents() {
        // All widgets are created first, then listeners, texts, table models and the nested
        // layouts are set up.
        jSplitPane2 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        firstQueryComboBox = new javax.swing.JComboBox<>();
        secondQueryComboBox = new javax.swing.JComboBox<>();
        jSplitPane1 = new javax.swing.JSplitPane();
        secondQueryScrollPane = new javax.swing.JScrollPane();
        firstQueryScrollPane = new javax.swing.JScrollPane();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        testTypeComboBox = new javax.swing.JComboBox<>();
        runTestButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        counterexamplePanel = new javax.swing.JPanel();
        counterexampleTableScrollPane = new javax.swing.JScrollPane();
        counterexampleTable = new javax.swing.JTable();
        answerLabel = new javax.swing.JLabel();
        counterexampleTableHeaderLabel = new javax.swing.JLabel();
        failedMappingScrollPane = new javax.swing.JScrollPane();
        failedMappingTable = new javax.swing.JTable();
        counterexampleHeaderLabel = new javax.swing.JLabel();
        answerHeadLabel = new javax.swing.JLabel();

        setTitle("SPAM: Static analysis");

        // Each query box forwards its selection changes to its own handler, which swaps the
        // drawing and drops the last result.
        firstQueryComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                firstQueryComboBoxActionPerformed(evt);
            }
        });

        secondQueryComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                secondQueryComboBoxActionPerformed(evt);
            }
        });

        // The left pane holds the first query's drawing and the right pane the second's, split at
        // 350 pixels.
        jSplitPane1.setDividerLocation(350);

        secondQueryScrollPane.setBackground(new java.awt.Color(255, 255, 255));
        jSplitPane1.setRightComponent(secondQueryScrollPane);

        firstQueryScrollPane.setBackground(new java.awt.Color(255, 255, 255));
        jSplitPane1.setLeftComponent(firstQueryScrollPane);

        jLabel1.setText("First query:");

        jLabel2.setText("Second query:");

        jLabel3.setText("Test for");

        // These labels drive the test dispatch after lower-casing, so renaming one without
        // changing the matching string in runTestButtonActionPerformed leaves that test
        // unreachable.
        testTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Subsumption", "Equivalence" }));

        runTestButton.setText("Run test");
        // The button is the only way a test is started.
        runTestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runTestButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jSplitPane1)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel2)
                            .add(jLabel1))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jPanel1Layout.createSequentialGroup()
                                .add(firstQueryComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 130, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(18, 18, 18)
                                .add(jLabel3))
                            .add(secondQueryComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 130, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(runTestButton)
                            .add(testTypeComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(firstQueryComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3)
                    .add(testTypeComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(secondQueryComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(runTestButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
                .addContainerGap())
        );
        jSplitPane2.setLeftComponent(jPanel1);

        jSplitPane2.setDividerLocation(700);

        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        counterexamplePanel.setPreferredSize(new java.awt.Dimension(250, 265));

        // Initial rows only fill the table at design time; clearResultArea removes them, and the
        // constructor triggers that before the window is shown.
        counterexampleTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"ex:H", "ex:price", "ex:C"},
                {"ex:H", "ex:nearby", "ex:M"},
                {"ex:H", "ex:category", "ex:hotel"},
                {"ex:H", "ex:location", "ex:L"},
                {"ex:A", "ex:poi", "ex:P"},
                {"ex:A", "ex:location", "ex:L"},
                {"ex:M", "ex:location", "ex:L"},
                {"ex:M", "ex:rating", "ex:top"},
                {"ex:M", "ex:poi", "ex:art-museum"}
            },
            new String [] {
                "Subject", "Predicate", "Object"
            }
        ) {
			private static final long serialVersionUID = 1L;
			// One flag per column; with all three false, isCellEditable makes every cell
			// read-only.
			boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // columnIndex indexes the three-entry flag array, matching the three columns of
                // the model.
                return canEdit [columnIndex];
            }
        });
        counterexampleTable.setGridColor(new java.awt.Color(0, 0, 0));
        counterexampleTable.setPreferredSize(new java.awt.Dimension(400, 144));
        counterexampleTableScrollPane.setViewportView(counterexampleTable);

        answerLabel.setForeground(new java.awt.Color(255, 0, 0));
        answerLabel.setText("Q1.q is not subsumed by Q3.q");

        counterexampleTableHeaderLabel.setText("Counterexample database");

        // Unlike the counterexample table, this model keeps the default editability.
        failedMappingTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"ex:H", "ex:C"}
            },
            new String [] {
                "Variable", "Value"
            }
        ));
        // The single row set here is removed during startup along with the counterexample rows.
        failedMappingTable.setEditingRow(0);
        failedMappingTable.setGridColor(new java.awt.Color(0, 0, 0));
        failedMappingTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        failedMappingScrollPane.setViewportView(failedMappingTable);

        counterexampleHeaderLabel.setText("Non subsumed mapping:");

        // The header text is switched between "Answer" and "Choose a test" by showResultArea and
        // hideResultArea.
        answerHeadLabel.setText("Answer");
        answerHeadLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        answerHeadLabel.setMaximumSize(new java.awt.Dimension(47, 45));
        answerHeadLabel.setMinimumSize(new java.awt.Dimension(47, 45));
        answerHeadLabel.setPreferredSize(new java.awt.Dimension(47, 45));

        org.jdesktop.layout.GroupLayout counterexamplePanelLayout = new org.jdesktop.layout.GroupLayout(counterexamplePanel);
        counterexamplePanel.setLayout(counterexamplePanelLayout);
        counterexamplePanelLayout.setHorizontalGroup(
            counterexamplePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(failedMappingScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
            .add(counterexampleTableScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .add(counterexamplePanelLayout.createSequentialGroup()
                .add(counterexamplePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(counterexampleTableHeaderLabel)
                    .add(counterexampleHeaderLabel))
                .addContainerGap())
            .add(answerLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
            .add(answerHeadLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        counterexamplePanelLayout.setVerticalGroup(
            counterexamplePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, counterexamplePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(answerHeadLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(answerLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(counterexampleTableHeaderLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(counterexampleTableScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 188, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 18, Short.MAX_VALUE)
                .add(counterexampleHeaderLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(failedMappingScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 164, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        // Net effect of these three calls: the counterexample panel ends up as the only child of
        // jPanel2.
        jPanel2.add(counterexamplePanel);
        jPanel2.remove(counterexamplePanel);
        jPanel2.add(counterexamplePanel, java.awt.BorderLayout.CENTER);

        // The right side of the outer split shows results; the divider was placed at 700 pixels.
        jSplitPane2.setRightComponent(jPanel2);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jSplitPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 1065, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jSplitPane2)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes given in the layouts above.
        pack();
    }

    /**
     * Checks whether the query selected in the given combo box is fit for a test
     *
     * @param combobox the combo box holding the query
     * @param position name of the query position used in the error message
     * @return true if the query can be tested
     */
    private boolean queryFitForTest(JComboBox<QueryComponent> combobox, String position) {
    	// A null selection, which happens when the box's model has no items, is reported by naming
    	// the position ("first" or "second").
    	if (combobox.getSelectedItem() != null) {
    		// Check if the query has been converted to a pattern tree
        	QueryComponent q1 = (QueryComponent) combobox.getSelectedItem();
        	// A query without a pattern tree cannot be tested, so a dialog is shown and the test
        	// stops.
        	if (q1.getTreePattern() == null) {
        		JOptionPane.showMessageDialog(this.rootPane,
        				"One of the queries does not have a corresponding pattern tree - Aborting",
        				"No valid pattern tree",
        				JOptionPane.ERROR_MESSAGE);
        		return false;
        	}
        	
        	// Only quasi well-designed queries pass; every false return is preceded by an error
        	// dialog, so the caller shows no message of its own.
        	if (!q1.isQuasiWellDesigned()) {
        		JOptionPane.showMessageDialog(this.rootPane,
        				"One query is not quasi well-designed. Can only test quasi well-designed queries - Aborting",
        				"Query not quasi well-designed",
        				JOptionPane.ERROR_MESSAGE);
        		return false;
        	}        	
        } else {
    		JOptionPane.showMessageDialog(this.rootPane,
    				"No "+position+" query selected - aborting",
    				"Missing query",
    				JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	
    	// Reached only when a query is selected, has a pattern tree and is quasi well-designed.
    	return true;
    }
    
    /**
     * Make some basic checks on the selected queries. It does not call the
     * subsumption services!
     *
     * @return true if both selected queries can be tested against each other
     */
    private boolean isTestApplicable() {
        // The && short-circuits, so if the first query fails its check the second is never checked
        // and only one dialog appears.
        boolean validQueries = queryFitForTest(firstQueryComboBox, "first")
                && queryFitForTest(secondQueryComboBox, "second");
        if (!validQueries) {
            return false;
        }

        // Compares object identity: the same list entry chosen in both boxes is rejected, while
        // two distinct entries with the same text pass.
        if (firstQueryComboBox.getSelectedItem() == secondQueryComboBox.getSelectedItem()) {
            JOptionPane.showMessageDialog(this.rootPane,
                    "The query is compared against itself, hence the query is equivalent. Please select two different queries.",
                    "Same query selected twice!",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        return true;
    }

    private void runTestButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Clearing comes first so no rows from an earlier run remain, even when the checks below
        // abort.
        clearResultArea();

        if (!isTestApplicable()) {
            return;
        }

        // For example "Equivalence" becomes "equivalence", which selects the second branch.
        String selection = testTypeComboBox.getSelectedItem().toString().toLowerCase();
        QueryComponent q1 = (QueryComponent) firstQueryComboBox.getSelectedItem();
        QueryComponent q2 = (QueryComponent) secondQueryComboBox.getSelectedItem();

        if (selection.equals("subsumption")) {

            boolean isSubsumed = false;
            // Worked out before the test and used only to extend the negative answer text.
            boolean varsMatch = SubsumptionService.compareVarsForSubsumption(q1.getQuery(), q2.getQuery());
            try {
                // Both queries are compiled to algebra; an unsupported operator makes the service
                // throw, and the handler then returns without showing a result.
                isSubsumed = SubsumptionService.isSubsumed(Algebra.compile(q1.getQuery()), Algebra.compile(q2.getQuery()));
            } catch (UnsupportedOperatorForSubsumptionException ex) {
                JOptionPane.showMessageDialog(this.rootPane,
                        "One of the queries contains an unsupported operator (FILTER, SELECT)\n Such queries cannot be tested",
                        "Query not allowed",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The result panel is made visible; the branch below decides whether the
            // counterexample widgets show.
            showResultArea();
            if (isSubsumed) {
                hideCounterexampleArea();
                // A positive answer hides the tables and needs no counterexample.
                answerLabel.setText(q1.getQueryName() + " is subsumbed by " + q2.getQueryName());
            } else {
                showCounterexampleArea();
                String answerText = q1.getQueryName() + " is not subsumbed by " + q2.getQueryName();
                if (!varsMatch) {
                    answerText += ":<br/> " + q2.getQueryName() + " does not contain all variables from " + q1.getQueryName();
                }
                // Wrapped in html so the <br/> in the missing-variables note becomes a line break
                // in the label.
                answerLabel.setText("<html>" + answerText + "</html>");
                // Type 1 marks a subsumption test, which makes showCounterexample attach the
                // subtree to the first query; the first query's prefixes are used to shorten IRIs
                // in the tables.
                showCounterexample(1, q1.getQuery().getPrefixMapping(), 1);
            }
        } else if (selection.equals("equivalence")) {
            int equalityResult;
            try {
                // From the branches below, 0 means equivalent, 1 means the first query is not
                // subsumed by the second, and 2 the reverse.
                equalityResult = SubsumptionService.isEquivalent(Algebra.compile(q1.getQuery()), Algebra.compile(q2.getQuery()));
            } catch (UnsupportedOperatorForSubsumptionException ex) {
                JOptionPane.showMessageDialog(this.rootPane,
                        "One of the queries contains an unsupported operator (FILTER, SELECT)\n Such queries cannot be tested",
                        "Query not allowed",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            showResultArea();
            if (equalityResult == 0) {
                hideCounterexampleArea();
                answerLabel.setText(q1.getQueryName() + " is equivalent to " + q2.getQueryName());

            } else {
                showCounterexampleArea();
                String answer = q1.getQueryName() + " is not equivalent to " + q2.getQueryName() + ":";
                // Variables are compared only after a negative result, and only to add a note to
                // the message.
                boolean varsMatch = SubsumptionService.compareVarsForEquivalence(q1.getQuery(), q2.getQuery());
                if (!varsMatch) {
                    answer += "<br/> the queries do not contain the same variables";
                }

                // The prefixes come from whichever query failed to be subsumed, since the
                // counterexample is drawn for that query.
                PrefixMapping prefixes = null;
                if (equalityResult == 1) {
                    answer += "<br/>" + q1.getQueryName() + " is not subsumed by " + q2.getQueryName();
                    prefixes = q1.getQuery().getPrefixMapping();

                }
                if (equalityResult == 2) {
                    answer += "<br/>" + q2.getQueryName() + " is not subsumed by " + q1.getQueryName();
                    prefixes = q2.getQuery().getPrefixMapping();
                }
                // For example, a result of 2 passes the second query's prefixes, and
                // showCounterexample then attaches the subtree to the second query.
                showCounterexample(2, prefixes, equalityResult);
                answerLabel.setText("<html>" + answer + "</html>");
            }
        }

    }

    /**
     * Leaves both tables empty and the answer text blank; widget visibility is not changed here.
     */
    private void clearResultArea() {
        answerLabel.setText("");

        // Row 0 is removed until the count reaches zero; the cast holds because both tables were
        // given DefaultTableModel instances.
        while (counterexampleTable.getRowCount() > 0) {
            ((DefaultTableModel) counterexampleTable.getModel()).removeRow(0);
        }

        while (failedMappingTable.getRowCount() > 0) {
            ((DefaultTableModel) failedMappingTable.getModel()).removeRow(0);
        }
    }

    /**
     * Renders one node of the counterexample for a table cell: variables become URIs made of
     * "cex:" plus the variable name, so ?h shows as cex:h, and any other node is printed using the
     * given prefixes.
     */
    private String formatCounterexampleOutput(Node node, PrefixMapping prefixes) {
        if (node.isVariable()) {
            return NodeFactory.createURI("cex:" + node.getName()).toString();
        } else {
            return node.toString(prefixes);
        }

    }

    private void showCounterexample(int type, PrefixMapping prefixes, int equalityResult) {

        showResultArea();
        // Each triple of the service's fail graph becomes one row of subject, predicate and
        // object.
        Iterator<Triple> triples = SubsumptionService.getFailGraphTriples();
        while (triples.hasNext()) {
            Triple t = triples.next();
            ((DefaultTableModel) counterexampleTable.getModel()).addRow(new String[]{
                formatCounterexampleOutput(t.getSubject(), prefixes),
                formatCounterexampleOutput(t.getPredicate(), prefixes),
                formatCounterexampleOutput(t.getObject(), prefixes)});
        }

        // The HashSet removes duplicate variables, so each variable gets one row, in no fixed
        // order.
        Set<Var> counterexampleVars = new HashSet<Var>(OpVars.mentionedVars(SubsumptionService.getFailReduction()));
        for (Var var : counterexampleVars) {
            // Each variable maps to its own cex: URI, which is the same text its occurrences get
            // in the triple table above.
            String[] row = new String[]{
                "?"+var.getName(),
                formatCounterexampleOutput(var.asNode(), prefixes)
            };
            ((DefaultTableModel) failedMappingTable.getModel()).addRow(row);
        }

        TreePattern subtree;
        try {
            // The subtree is built from the same fail reduction whose variables were just listed.
            subtree = TreePatternFactory.create(SubsumptionService.getFailReduction());
        } catch (UnsupportedOperatorForPatternTreeException ex) {
            // On failure the tables stay filled, but no subtree is attached to either query.
            JOptionPane.showMessageDialog(this.rootPane,
                    "Could not create the tree representation",
                    "Tree Creation Failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        } catch (PatternTreeFactoryException ex) {
            JOptionPane.showMessageDialog(this.rootPane,
                    "Could not create the tree representation",
                    "Tree Creation Failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        QueryComponent component;
        // && binds tighter than ||, so the first query is chosen for a subsumption test or for
        // equivalence result 1, and the second query in every other case.
        if (type == 1 || (type == 2) && (equalityResult == 1)) {
            component = (QueryComponent) firstQueryComboBox.getSelectedItem();
        } else {
            component = (QueryComponent) secondQueryComboBox.getSelectedItem();
        }

        // The subtree is stored on the component, and the repaint makes its viewports draw with
        // it.
        component.setCounterexampleSubtree(subtree);
        component.repaintViewports();
    }

    /**
     * Shows the newly chosen first query and discards any result that referred to the old
     * selection.
     */
    private void firstQueryComboBoxActionPerformed(ActionEvent evt) {
        QueryComponent query = (QueryComponent) firstQueryComboBox.getSelectedItem();

        // Runs before the null check, so results are cleared even when nothing is selected.
        invalidateLastResult();

        if (query == null) {
            return;
        }

        // The first pane always uses getViewport1, and the second handler uses getViewport2.
        firstQueryScrollPane.setViewportView(query.getViewport1());

        // Ensures the newly shown query is drawn without a counterexample subtree.
        query.unsetCounterexampleSubtree();
        query.repaintViewports();

    }

    /**
     * Mirrors the first handler for the right pane.
     */
    private void secondQueryComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        QueryComponent query = (QueryComponent) secondQueryComboBox.getSelectedItem();

        invalidateLastResult();

        if (query == null) {
            return;
        }

        secondQueryScrollPane.setViewportView(query.getViewport2());

        query.unsetCounterexampleSubtree();
        query.repaintViewports();

    }

    /**
     * Both queries are reset because a counterexample subtree may sit on either one, depending on
     * which test failed.
     */
    private void invalidateLastResult() {
        clearResultArea();
        hideResultArea();

        QueryComponent q1 = (QueryComponent) firstQueryComboBox.getSelectedItem();
        QueryComponent q2 = (QueryComponent) secondQueryComboBox.getSelectedItem();

        // Invalidate the drawing
        if (q1 != null) {
            q1.unsetCounterexampleSubtree();
            q1.repaintViewports();
        }
        if (q2 != null) {
            q2.unsetCounterexampleSubtree();
            q2.repaintViewports();
        }
    }

    /**
     * Shows the result panel and its header only; callers decide separately whether the
     * counterexample widgets are visible.
     */
    private void showResultArea() {
        counterexamplePanel.setVisible(true);
        answerHeadLabel.setText("Answer");
    }

    private void showCounterexampleArea() {
        setCounterexampleAreaVisibility(true);
    }

    /**
     * Hides only the four counterexample widgets; the panel and answer label stay visible, and the
     * header asks the user to choose a test.
     */
    private void hideResultArea() {
        setCounterexampleAreaVisibility(false);
        answerHeadLabel.setText("Choose a test");
    }

    private void hideCounterexampleArea() {
        setCounterexampleAreaVisibility(false);
    }

    /**
     * Toggles the two table headers and the two table scroll panes together, leaving the answer
     * labels untouched.
     */
    private void setCounterexampleAreaVisibility(boolean visible) {
        counterexampleTableHeaderLabel.setVisible(visible);
        counterexampleTableScrollPane.setVisible(visible);
        counterexampleHeaderLabel.setVisible(visible);
        failedMappingScrollPane.setVisible(visible);
    }

    public static void main(String args[]) {
        // The frame is built and shown on the event dispatch thread, where Swing components are
        // meant to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new SubsumptionGui().setVisible(true);
            }
        });
    }

}
