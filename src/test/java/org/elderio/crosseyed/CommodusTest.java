/*
 * Drives the Commodus window and the CommodusTable dialog over one shared data set, and checks
 * what a user would see: the term nodes shown at start, after a click and after new thresholds,
 * and the rows of the generated term-set table. Each test builds a fresh Interlocution from DATA
 * through Fixtures and a new Commodus, and tearDown disposes every frame afterwards. Nodes are
 * read through the display's visualization, and a click is imitated by putting an item into the
 * focus group.
 */
package org.elderio.crosseyed;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.elderio.interlocutor.data.Interlocution;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import prefuse.Visualization;
import prefuse.data.Table;
import prefuse.util.ui.JPrefuseTable;
import prefuse.visual.VisualItem;

public class CommodusTest {

    // a and b are each carried by 8 of 20 queries and rare in the population, and together by 6
    // queries against 2 in 100; c is carried by one query, d by two at a high population share
    private static final String DATA = "# queries 20 population 100\n"
            + "Q1 Q2 Q3 Q4 Q5 Q6 Q7 Q8 Q9 Q10 Q11 Q12 Q13 Q14 Q15 Q16 Q17 Q18 Q19 Q20\n"
            + "a\t{0, 1, 2, 3, 4, 5, 6, 7}\t{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}\n"
            + "b\t{0, 1, 2, 3, 4, 5, 8, 9}\t{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}\n"
            + "c\t{10}\t{50}\n"
            + "d\t{10, 11}\t{30, 31, 32, 33, 34, 35, 36, 37, 38, 39}\n";

    private Interlocution data;
    private Commodus commodus;

    @Before
    public void setUp() throws Exception {
        data = Fixtures.data(DATA);
        commodus = new Commodus(data);
    }

    @After
    public void tearDown() {
        Fixtures.disposeFrames();
    }

    private Set<String> nodes() {
        return Fixtures.names(commodus, "graph.nodes", "name");
    }

    private VisualItem item(String name) {
        // Walks all items of the group, visible or not, so a node that is currently hidden is
        // still found; a name with no node fails the test through the AssertionError.
        for (Iterator<?> it = Fixtures.visualization(commodus).items("graph.nodes"); it.hasNext();) {
            VisualItem item = (VisualItem) it.next();
            if (item.getString("name").equals(name)) return item;
        }
        throw new AssertionError("no node " + name);
    }

    private void click(String name) {
        VisualItem item = item(name);
        // Making the item the focus group's single tuple stands in for a mouse click; the tests
        // expect Commodus to drill down on that focus change.
        item.getVisualization().getGroup(Visualization.FOCUS_ITEMS).setTuple(item);
    }

    @Test
    public void startShowsTheSignificantTerms() {
        // Only a and b are expected beside the root: c is carried by a single query, and d's 2 of
        // 20 queries at its population share of 10 in 100 give Interlocution a p-value near 0.61.
        assertEquals(Fixtures.set("root", "a", "b"), nodes());
    }

    @Test
    public void clickDrillsDownAndTheRootGoesBackUp() {
        click("a");
        assertEquals(Fixtures.set("a", "b"), nodes());
        // After the drill-down a is the root of the view, and clicking that root again is expected
        // to restore the starting terms.
        assertEquals(true, item("a").getBoolean("is_root"));
        click("a");
        assertEquals(Fixtures.set("root", "a", "b"), nodes());
    }

    @Test
    public void updateAppliesNewThresholds() {
        // The expectation keeps a and drops b, though both have support 8: by Interlocution's
        // population p-value, a (8 or more of 20 at share 0.10) scores about 0.0004 and b (share
        // 0.12) about 0.0014, on either side of the 0.001 entered.
        Fixtures.find(commodus, JTextField.class, "minsupp").setText("8");
        Fixtures.find(commodus, JTextField.class, "minconf").setText("0.001");
        Fixtures.find(commodus, JButton.class, "update").doClick();
        assertEquals(Fixtures.set("root", "a"), nodes());
    }

    @Test
    public void tableListsTermSetsWithTheirCounts() throws Exception {
        final CommodusTable dialog = new CommodusTable(data);
        final CommodusTable.BuildTableTask[] task = new CommodusTable.BuildTableTask[1];
        // actionPerformed runs on the event thread through invokeAndWait, and the started task is
        // read there too; the one-element array carries it out of the anonymous Runnable, which
        // can only capture final locals.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "generate"));
                task[0] = dialog.task;
            }
        });
        // The counts come from DATA's intersect query counts: 8 for a, 8 for b and 6 (Q1 to Q6)
        // for both; c and d are expected to have no row.
        Table table = task[0].get();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Brackets and spaces are stripped and the names sorted, so a row shown as [b, a] gets
            // the same key as a,b.
            String[] terms = table.getString(row, "TermSet").replaceAll("[\\[\\] ]", "").split(",");
            Arrays.sort(terms);
            counts.put(String.join(",", terms), (Integer) table.get(row, "Count"));
        }
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("a", 8);
        expected.put("b", 8);
        expected.put("a,b", 6);
        assertEquals(expected, counts);
    }

    @Test
    public void generateOpensTheTableWhenNoProgressIsReported() throws Exception {
        // one term: the progress stays at 0, so no progress event follows the build
        final CommodusTable dialog = new CommodusTable(Fixtures.data("# queries 2 population 10\nQ1 Q2\na\t{0, 1}\t{0}\n"));
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "generate"));
            }
        });
        // Polls up to 100 times, 20 ms apart, on the event thread for a visible frame whose title
        // ends with the spaced name, and takes it only once the dialog's task field is null; if
        // none appears, frame[0] stays null and the lookup below fails.
        for (int i = 0; i < 100 && frame[0] == null; i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Frame f : Frame.getFrames()) {
                        if (dialog.task == null && f.isVisible() && f.getTitle().endsWith("c o m m o d u s")) frame[0] = (JFrame) f;
                    }
                }
            });
        }
        // The single term a, carried by both queries, is expected to give one row.
        assertEquals(1, Fixtures.find(frame[0], JPrefuseTable.class, null).getRowCount());
    }
}
