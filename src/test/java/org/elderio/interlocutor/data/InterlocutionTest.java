/*
 * Tests Interlocution's parser and its set arithmetic: the three header kinds, errors for
 * malformed files, intersect and union over queries and controls, and p-values against a
 * population and against selections. Files are written into a JUnit TemporaryFolder, which is
 * removed after each test. Most cases share POPULATION, four queries against a population of ten:
 * x is carried by Q1 to Q3 and one member, y by Q2 to Q4 and five members, z by Q1, Q4 and the
 * other five members.
 */
package org.elderio.interlocutor.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterlocutionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String POPULATION = "# queries 4 population 10\nQ1 Q2 Q3 Q4\n"
            + "x\t{0, 1, 2}\t{0}\n"
            + "y\t{1, 2, 3}\t{0, 1, 2, 3, 4}\n"
            + "z\t{0, 3}\t{5, 6, 7, 8, 9}\n";

    private Interlocution parse(String text) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return Interlocution.parseInterlocution(f);
    }

    private static Set<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    @Test
    public void headersGiveTheControlKind() throws Exception {
        Interlocution none = parse("# queries 2\nQ1 Q2\nx\t{0}\n");
        assertFalse(none.hasControls());
        assertArrayEquals(new String[] { "Q1", "Q2" }, none.getAllQueryIDs());

        Interlocution population = parse(POPULATION);
        assertTrue(population.hasControls());
        assertTrue(population.populationIsControl());
        assertEquals(10, population.getControlsCount());
        assertEquals(4, population.getQuerySize());
        assertEquals(set("x", "y", "z"), population.getAllTerms());

        Interlocution selections = parse("# queries 2 selections 3 4 5\nQ1 Q2\nx\t{0}\t{0}\t{}\t{4}\n");
        assertTrue(selections.hasControls());
        assertFalse(selections.populationIsControl());
        // For selections the count is the number of sets, 3, not a size; the population file above
        // gives its size, 10, instead.
        assertEquals(3, selections.getControlsCount());
    }

    @Test
    public void malformedFilesSayWhy() throws Exception {
        // Each text breaks one rule: a word other than queries, population with no size, three IDs
        // promised but two given, position 2 with only two queries, no braces, a missing control
        // field, and no ID line.
        String[] bad = {
            "# query 2\nQ1 Q2\n",                            // header
            "# queries 2 population\nQ1 Q2\n",               // population without size
            "# queries 3\nQ1 Q2\n",                          // ID count
            "# queries 2\nQ1 Q2\nx\t{0, 2}\n",               // position out of range
            "# queries 2\nQ1 Q2\nx\t0, 1\n",                 // no braces
            "# queries 2 population 5\nQ1 Q2\nx\t{0}\n",     // control field missing
            "# queries 2\n",                                 // no ID line
        };
        for (String text : bad) {
            try {
                parse(text);
                fail("accepted: " + text);
            } catch (Exception e) {
                // Only a non-empty message is required, so each rejection carries its reason.
                assertTrue(e.getMessage(), e.getMessage() != null && e.getMessage().length() > 0);
            }
        }
        try {
            // The missing file fails when it is opened, before any line is read.
            Interlocution.parseInterlocution(new File(folder.getRoot(), "missing.tsv"));
            fail("accepted a missing file");
        } catch (Exception e) {
            // expected
        }
    }

    @Test
    public void intersectAndUnion() throws Exception {
        Interlocution d = parse(POPULATION);
        assertEquals(set("Q2", "Q3"), d.getIntersectQueryIDs(set("x", "y")));
        assertEquals(2, d.getIntersectQueryCount(set("x", "y")));
        assertEquals(set("Q1", "Q2", "Q3", "Q4"), d.getUnionQueryIDs(set("x", "y")));
        // the empty set: every query for the intersect, none for the union
        assertEquals(4, d.getIntersectQueryCount(Collections.<String>emptySet()));
        assertEquals(set("Q1", "Q2", "Q3", "Q4"), d.getIntersectQueryIDs(Collections.<String>emptySet()));
        assertTrue(d.getUnionQueryIDs(Collections.<String>emptySet()).isEmpty());

        // x and y share population member 0 only; y alone has 5 members; the empty set starts from
        // all ones and keeps all 10.
        assertArrayEquals(new int[] { 1 }, d.getIntersectControlCounts(set("x", "y")));
        assertArrayEquals(new int[] { 5 }, d.getIntersectControlCounts(set("y")));
        assertArrayEquals(new int[] { 10 }, d.getIntersectControlCounts(Collections.<String>emptySet()));
    }

    @Test
    public void populationSignificance() throws Exception {
        Interlocution d = parse(POPULATION);
        // x: 3 of 4 queries against 1 in 10: P(X >= 3) = 4 * 0.1^3 * 0.9 + 0.1^4
        assertEquals(0.0037, d.getIntersectSignificance(set("x")), 1e-9);
        assertTrue(d.getIntersectSignificance(set("x")) < 0.01);
        // z: 2 of 4 queries at its population share of one half
        assertEquals(11 / 16.0, d.getIntersectSignificance(set("z")), 1e-9);
        // The empty set still counts all 4 queries, and all 10 members give a share of 1, so 4 or
        // more of 4 is certain.
        assertEquals(1, d.getIntersectSignificance(Collections.<String>emptySet()), 1e-9);
        // union x, z: all 4 queries against 6 in 10
        assertEquals(Math.pow(0.6, 4), d.getUnionSignificance(set("x", "z")), 1e-9);
        // no query carries all three
        assertEquals(1, d.getIntersectSignificance(set("x", "y", "z")), 1e-9);

        // Without controls every p-value is 1, whatever the query count.
        Interlocution none = parse("# queries 2\nQ1 Q2\nx\t{0, 1}\n");
        assertEquals(1, none.getIntersectSignificance(set("x")), 1e-9);
        assertEquals(1, none.getUnionSignificance(set("x")), 1e-9);
    }

    @Test
    public void selectionSignificance() throws Exception {
        Interlocution d = parse("# queries 4 selections 10 5 20\nQ1 Q2 Q3 Q4\n"
                + "x\t{0, 1}\t{0, 1, 2, 3, 4, 5}\t{0}\t{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}\n");
        // 6 of 10, 1 of 5 and 10 of 20 members carry x.
        assertArrayEquals(new int[] { 6, 1, 10 }, d.getIntersectControlCounts(set("x")));
        // frequency 2/4 = 0.5 against 0.6, 0.2 and 0.5: two selections reach it
        assertEquals(3 / 4.0, d.getIntersectSignificance(set("x")), 1e-9);
        // The count starts at 1 for the queries themselves and an equal frequency such as 0.5
        // counts, so 1 + 2 over 3 + 1 gives 3/4; with a single term the union is the same as the
        // intersect.
        assertEquals(3 / 4.0, d.getUnionSignificance(set("x")), 1e-9);
    }
}
