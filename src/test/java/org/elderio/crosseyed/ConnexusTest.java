/*
 * Checks the Connexus graph for a data set whose terms are themselves query IDs: the nodes and
 * directed edges shown at start, the trim button that hides unconnected nodes and toggles back,
 * and the support threshold applied by update, with and without control sets. Each test starts
 * from a new Connexus over DATA, and tearDown disposes all frames.
 */
package org.elderio.crosseyed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

public class ConnexusTest {

    // the terms are query IDs: Q1 is carried by Q2, Q3 and Q6, Q2 by Q1 and Q5, Q3 and Q4 by Q5
    // and Q6; Q5, carried by one query only, gets no node, so Q4 has no edge
    private static final String DATA = "# queries 6 population 100\nQ1 Q2 Q3 Q4 Q5 Q6\n"
            + "Q1\t{1, 2, 5}\t{0}\n"
            + "Q2\t{0, 4}\t{1}\n"
            + "Q3\t{4, 5}\t{2}\n"
            + "Q4\t{4, 5}\t{3}\n"
            + "Q5\t{5}\t{4}\n";

    private Connexus connexus;

    @Before
    public void setUp() throws Exception {
        connexus = new Connexus(Fixtures.data(DATA));
    }

    @After
    public void tearDown() {
        Fixtures.disposeFrames();
    }

    private Set<String> nodes() {
        return Fixtures.names(connexus, "connexusgraph.nodes", "displayname");
    }

    @Test
    public void startShowsClustersAndEdges() {
        assertEquals(Fixtures.set("Q1", "Q2", "Q3", "Q4"), nodes());
        Set<String> edges = new HashSet<String>();
        Iterator<?> it = Fixtures.visualization(connexus).items("connexusgraph.edges");
        while (it.hasNext()) {
            EdgeItem e = (EdgeItem) it.next();
            edges.add(e.getSourceItem().getString("displayname") + ">" + e.getTargetItem().getString("displayname"));
        }
        // Each expected edge runs from a term to a query that carries it, and only where both have
        // nodes: Q1's carriers Q2 and Q3 give Q1>Q2 and Q1>Q3, Q1 in Q2's set gives Q2>Q1, while
        // Q5 and Q6 have no node.
        assertEquals(Fixtures.set("Q1>Q2", "Q1>Q3", "Q2>Q1"), edges);
    }

    @Test
    public void trimHidesUnconnectedNodes() {
        JButton trim = Fixtures.find(connexus, JButton.class, "trim");
        trim.doClick();
        assertEquals(Fixtures.set("Q1", "Q2", "Q3"), nodes());
        // The button's text switches to full while trimmed, and a second click brings Q4 back.
        assertEquals("full", trim.getText());
        trim.doClick();
        assertEquals(Fixtures.set("Q1", "Q2", "Q3", "Q4"), nodes());
    }

    @Test
    public void updateAppliesNewThresholds() throws Exception {
        Fixtures.find(connexus, JTextField.class, "minsupp").setText("3");
        Fixtures.find(connexus, JButton.class, "update").doClick();
        // A minimum support of 3 keeps only Q1, the one term carried by three queries.
        assertEquals(Fixtures.set("Q1"), nodes());
        // the rebuilt graph is drawn: its labels get their colour
        VisualItem q1 = (VisualItem) Fixtures.visualization(connexus).items("connexusgraph.nodes").next();
        // Waits up to 250 rounds of 20 ms, about five seconds, for the first node's text colour to
        // leave 0.
        for (int i = 0; i < 250 && q1.getTextColor() == 0; i++) Thread.sleep(20);
        assertTrue(q1.getTextColor() != 0);
    }

    @Test
    public void withoutControlsTheGraphShowsAndUpdateAppliesSupport() throws Exception {
        // Drops the population from the header and the single-digit control field that ends each
        // term line, leaving the two-field lines a header without controls requires.
        connexus = new Connexus(Fixtures.data(DATA.replace(" population 100", "").replaceAll("\t\\{\\d\\}\n", "\n")));
        assertEquals(Fixtures.set("Q1", "Q2", "Q3", "Q4"), nodes());
        Fixtures.find(connexus, JTextField.class, "minsupp").setText("3");
        Fixtures.find(connexus, JButton.class, "update").doClick();
        assertEquals(Fixtures.set("Q1"), nodes());
    }
}
