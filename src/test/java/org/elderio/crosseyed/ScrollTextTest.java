/*
 * Checks that giving a ScrollText that is too wide for its box a new text leaves exactly one new
 * live thread named ScrollText.
 */
package org.elderio.crosseyed;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ScrollTextTest {

    private static Set<Thread> scrollThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ScrollText") && t.isAlive()) threads.add(t);
        }
        return threads;
    }

    @Test
    public void setTextLeavesOneScrollThread() {
        // Threads alive before the test are removed so leftovers from other tests don't count;
        // stopRequest runs before the assertion so the thread is asked to stop even when it fails.
        Set<Thread> before = scrollThreads();
        ScrollText title = new ScrollText("a title far wider than its box", new Font("Dialog", Font.BOLD, 18), new Dimension(40, 25));
        title.setText("another title far wider than its box");
        Set<Thread> running = scrollThreads();
        running.removeAll(before);
        title.stopRequest();
        assertEquals(1, running.size());
    }
}
