/*
 * Checks how Synonyms merges synonym lists: overlapping lists join into one shared list, the skip
 * flag drops a list that shares no name with what is stored, and file lines split on several
 * separators.
 */
package org.elderio.crosseyed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SynonymsTest {

    private static List<String> list(String... s) {
        return new ArrayList<String>(Arrays.asList(s));
    }

    @Test
    public void aListJoiningTwoStoredListsMergesAllThree() {
        Synonyms syn = new Synonyms();
        syn.addSynList(list("A", "B"), false);
        syn.addSynList(list("C", "D"), false);
        // B links this list to the first and C to the second, so all three collapse into one, and
        // assertSame shows that A and D map to the very same list object.
        syn.addSynList(list("B", "C", "E"), false);
        assertEquals(new HashSet<String>(list("A", "B", "C", "D", "E")), new HashSet<String>(syn.getSynonyms("A")));
        assertSame(syn.getSynonyms("A"), syn.getSynonyms("D"));
    }

    @Test
    public void skipNonMatchesDropsAListThatMatchesNothing() {
        Synonyms syn = new Synonyms();
        syn.appendSet(list("Q1"));
        // With the flag set, X and Y match nothing stored, so the list is dropped; the later Q1, X
        // list matches Q1 and is kept in its given order.
        syn.addSynList(list("X", "Y"), true);
        assertNull(syn.getSynonyms("X"));
        syn.addSynList(list("Q1", "X"), true);
        assertEquals(list("Q1", "X"), syn.getSynonyms("X"));
    }

    @Test
    public void fileLinesSplitOnWhiteSpaceCommasAndSemicolons() throws Exception {
        File f = File.createTempFile("synonyms", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "A, B;C\tD\nE  F\n".getBytes("UTF-8"));
        Synonyms syn = new Synonyms();
        syn.mergeSynonymsFromFile(f, false);
        // Commas, semicolons, tabs and repeated spaces all separate names, and each line forms its
        // own list.
        assertEquals(list("A", "B", "C", "D"), syn.getSynonyms("D"));
        assertEquals(list("E", "F"), syn.getSynonyms("E"));
    }
}
