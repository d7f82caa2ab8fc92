/*
 * A dialog that reads three thresholds and mines combinations of terms from an Interlocution in
 * the background, then shows the kept combinations as a sortable table in a new frame. The
 * generate handler checks the fields and starts a BuildTableTask, which walks term sets
 * depth-first and adds one row per kept set to a prefuse Table. A property listener moves the
 * progress bar and, once the worker is done, fetches the table and shows it. The shared task field
 * is non-null only while a build is running; both completion and cancel clear it, so a new
 * generate can start.
 */
package org.elderio.crosseyed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.elderio.interlocutor.data.Interlocution;

import prefuse.data.Table;
import prefuse.util.ui.JPrefuseTable;

public class CommodusTable extends JDialog implements ActionListener {

	private Interlocution data;

	/**
	 * Default minimum count of queries that must contain every term of a set; it is replaced by
	 * the field value on each generate.
	 */
	private int minSupport = 2;

	/**
	 * Upper bound on a set's significance for it to be kept; it is read from its field only when
	 * the data has controls.
	 */
	private double minConfidence = 0.05;

	/**
	 * Largest term-set size recorded; a set of this size is not extended.
	 */
	private int maxRecurseDepth = 2;

	private JProgressBar progressbar;

	JTextField minSupportField;
	JTextField minConfidenceField;
	JTextField maxRecurseDepthField;

	/**
	 * Running worker, or null when idle; generate refuses to start while this is set.
	 */
	BuildTableTask task;

	/**
	 * Background worker holding its own copy of the thresholds, so field edits made during a run
	 * have no effect on it.
	 */
	class BuildTableTask extends SwingWorker<Table, Object> {

		private Interlocution data;

		Table returnTable;

		private String termLabel = null;
		private String depthLabel = null;
		private String countLabel = null;
		private String ctrlCountLabel = null;
		private String freqLabel = null;
		private String ctrlLabel = null;
		private String membLabel = null;

		int checkedCombinationCount;
		int expectedCombinations;

		int minSupport;
		double minConfidence;
		int maxRecurseDepth;

		ArrayList<String> wordList;

		/**
		 * Volatile because cancel writes it on the event thread while doInBackground reads it on
		 * the worker thread.
		 */
		private volatile boolean notCancelled = true;

		/**
		 * Builds the column schema up front; the control-count and significance columns exist only
		 * when the data has controls, and recurse writes them under the same check.
		 */
		BuildTableTask(Interlocution data, int minSupport, double minConfidence,
				int maxRecurseDepth) {
			this.data = data;

			this.minSupport = minSupport;
			this.minConfidence = minConfidence;
			this.maxRecurseDepth = maxRecurseDepth;

			// Table column labels
			termLabel = "TermSet";
			depthLabel = "# Terms";
			countLabel = "Count";
			freqLabel = "Frequency (n=" + this.data.getQuerySize() + ")";
			if (this.data.hasControls()) {
				ctrlLabel = "Significance";
				if (this.data.populationIsControl()) {
					ctrlLabel += "(population n=" + this.data.getControlsCount() + ")";
					ctrlCountLabel = "Pop. Count";
				} else {
					ctrlLabel += "(selection k=" + this.data.getControlsCount() + ")";
					ctrlCountLabel = "Ctl. Count";
				}
			}
			membLabel = "Members";

			// create the table for storing results
			this.returnTable = new Table();
			this.returnTable.addColumn(termLabel, String.class);
			this.returnTable.addColumn(depthLabel, Integer.class);
			this.returnTable.addColumn(countLabel, Integer.class);
			this.returnTable.addColumn(freqLabel, Double.class);
			if (this.data.hasControls()) {
				this.returnTable.addColumn(ctrlCountLabel, String.class);
				this.returnTable.addColumn(ctrlLabel, Double.class);
			}
			this.returnTable.addColumn(membLabel, String.class);
		}

		public void setCancelled() {
			notCancelled = false;
		}

		@Override
		public Table doInBackground() {
			setProgress(0);

			wordList = new ArrayList<String>(data.getAllTerms());

			// Cancellation is checked only between top-level terms, so the subtree under the
			// current term finishes first.
			for (int i = 0; (i < wordList.size()) && notCancelled; i++) {
				recurse(new HashSet<String>(), i);
				// Progress is based on the index just finished, so it never reaches 100: with 4
				// terms it reports 0, 25, 50 and 75.
				setProgress((int) (100.0 * i / wordList.size()));
			}

			return returnTable;
		}

		/**
		 * Extends terms with the term at index i, then tries only terms with higher indices, so
		 * each combination is visited once. For terms [a,b,c] with depth 2 the order is
		 * {a},{a,b},{a,c},{b},{b,c},{c}. A set is extended only if it was recorded, so a failing
		 * subset prunes all of its supersets on this path.
		 */
		private void recurse(HashSet<String> terms, int i) {

			HashSet<String> newTermSet = new HashSet<String>(terms);
			newTermSet.add(wordList.get(i));

			Set<?> members = data.getIntersectQueryIDs(newTermSet);

			// a term set below the minimum support is neither recorded nor extended
			int support = 0;
			// A failed count leaves support at 0, so the set is dropped unless minSupport is 0.
			try {
				support = data.getIntersectQueryCount(newTermSet);
			} catch (Exception e) {

			}
			if (support < minSupport) {
				return;
			} else {

				// Without controls, confidence stays 0.0, which passes every minConfidence the
				// dialog accepts, because those are 0 or more.
				double confidence = 0.0;
				int[] ctrlCounts = null;
				if (data.hasControls()) {
					try {
						confidence = data.getIntersectSignificance(newTermSet);
						ctrlCounts = data.getIntersectControlCounts(newTermSet);
					} catch (Exception e) {
						// a set whose significance can't be found is neither recorded nor extended
						return;
					}
				}

				// record the term set as a table row
				if (confidence <= minConfidence) {

					int row = returnTable.addRow();
					System.out.println(row);

					returnTable.setString(row, termLabel, newTermSet
							.toString());
					returnTable.set(row, depthLabel, newTermSet.size());
					returnTable.set(row, countLabel, support);
					// Fraction of all queries, e.g. support 3 with query size 12 gives 0.25.
					returnTable.set(row, freqLabel, (double) support
							/ data.getQuerySize());
					if (data.hasControls()) {
						returnTable.set(row, ctrlCountLabel, Arrays.toString(ctrlCounts));
						returnTable.set(row, ctrlLabel, confidence);
					}
					returnTable.setString(row, membLabel, members.toString());

					// With maxRecurseDepth 2, a pair is recorded but no triple is tried.
					if (newTermSet.size() >= maxRecurseDepth) {
						return;
					} else {
						for (int n = i + 1; n < wordList.size(); n++) {
							recurse(newTermSet, n);
						}
					}
				}
			}
		}

	}

	public CommodusTable(Interlocution data) {

		this.data = data;

		buildPanel();

	}

	private void buildPanel() {

		minSupportField = new JTextField(5);
		minSupportField.setBorder(BorderFactory
				.createTitledBorder("minSupport"));
		// Fields start at the current values, which are the defaults on first build.
		minSupportField.setText("" + minSupport);

		minConfidenceField = new JTextField(5);
		minConfidenceField.setBorder(BorderFactory
				.createTitledBorder("minConfidence"));
		minConfidenceField.setText("" + minConfidence);

		maxRecurseDepthField = new JTextField(5);
		maxRecurseDepthField.setBorder(BorderFactory
				.createTitledBorder("maxRecurseDepth"));
		maxRecurseDepthField.setText("" + maxRecurseDepth);

		JButton generateButton = new JButton("generate");
		{
			generateButton.setActionCommand("generate");
			generateButton.addActionListener(this);
		}

		JButton cancelButton = new JButton("cancel");
		{
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
		}

		JPanel buttonPanel = new JPanel();
		{
			buttonPanel.add(generateButton);
			buttonPanel.add(cancelButton);
		}

		progressbar = new JProgressBar(0, 100);
		progressbar.setStringPainted(true);
		progressbar.setPreferredSize(new Dimension(200, 50));

		JPanel formPanel = new JPanel();
		formPanel.setPreferredSize(new Dimension(200, 300));
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.PAGE_AXIS));

		formPanel.add(minSupportField);
		formPanel.add(minConfidenceField);
		formPanel.add(maxRecurseDepthField);
		formPanel.add(buttonPanel);
		formPanel.add(progressbar);

		getContentPane().add(formPanel);
		pack();

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if ("generate".equals(e.getActionCommand())) {

			// Guards against a second concurrent build; the previous run must finish or be
			// cancelled first.
			if (task != null) {
				// a table is already being built
				return;
			} else {

				int minsupp;

				try {
					minsupp = Integer.parseInt(minSupportField.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null,
							"minsupp must be an integer between 0 and "
									+ data.getQuerySize() + "! "
									+ ex.toString());
					return;
				}

				// 0 is accepted, so every visited set passes the support test.
				if (minsupp < 0 || minsupp > data.getQuerySize()) {
					JOptionPane.showMessageDialog(null,
							"minsupp must be an integer between 0 and "
									+ data.getQuerySize() + "!");
					return;
				} else {
					minSupport = minsupp;
				}

				// The confidence field is ignored when there are no controls, so minConfidence
				// keeps its previous value.
				if (data.hasControls()) {
					double minconf;
					try {
						minconf = Double.parseDouble(minConfidenceField
								.getText());
					} catch (Exception ex) {
						JOptionPane
								.showMessageDialog(null,
										"minconf must be between 0 and 1! "
												+ ex.toString());
						return;
					}

					if (minconf < 0.0 || minconf > 1.0) {
						JOptionPane
								.showMessageDialog(null,
										"minconf must be between 0 and 1!");
						return;
					} else {
						minConfidence = minconf;
					}
				}

				int maxDepth;

				try {
					maxDepth = Integer.parseInt(maxRecurseDepthField.getText());
				} catch (Exception ex) {
					JOptionPane
							.showMessageDialog(null,
									"maxRecurseDepth must be an integer between 1 and "
											+ data.getQuerySize() + "! "
											+ ex.toString());
					return;
				}

				// Must be at least 1, because every top-level set already holds one term.
				if (maxDepth <= 0 || maxDepth > data.getQuerySize()) {
					JOptionPane
							.showMessageDialog(null,
									"maxRecurseDepth must be an integer between 1 and "
											+ data.getQuerySize() + "!");
					return;
				} else {
					maxRecurseDepth = maxDepth;
				}

				task = new BuildTableTask(data, minSupport, minConfidence,
						maxRecurseDepth);
				task
						.addPropertyChangeListener(new PropertyChangeListener() {

							// Completion is detected from the state event that follows the end of the
							// background work; the last progress event may come before it.
							public void propertyChange(PropertyChangeEvent evt) {
								if ("progress".equals(evt.getPropertyName())) {
									progressbar.setValue((Integer) evt
											.getNewValue());
								}

								// task is cleared when the user cancels
								if (task != null && task.isDone()) {

									Table returnTable;
									try {
										// get rethrows a failure from doInBackground; the error is
										// shown and task is cleared so generate works again.
										returnTable = task.get();
									} catch (Exception e) {
										System.out.println(e.toString());
										JOptionPane.showMessageDialog(null, e.toString());
										task = null;
										return;
									}

									JPrefuseTable table = new JPrefuseTable(
											returnTable);
									table.setAutoCreateRowSorter(true);

									System.out
											.println("table rows: "
													+ table.getRowCount());

									JScrollPane pane = new JScrollPane(table);

									JPanel panel = new JPanel(
											new BorderLayout());
									panel.add(pane, BorderLayout.CENTER);

									JFrame frame = new JFrame(
											"h o c u s l o c u s  |  c o m m o d u s");

									frame.setContentPane(panel);
									frame.pack();
									frame.setVisible(true);

									task = null;
								}
							}
						});

				task.execute();

			}

		} else if ("cancel".equals(e.getActionCommand())) {

			// Only the flag is set; the worker keeps running until it reaches the next top-level
			// term. Nulling task makes the listener skip its result and lets a new generate start
			// at once.
			if (task != null) {
				task.setCancelled();
				task = null;
				progressbar.setValue(0);
			}

		}

	}

}
