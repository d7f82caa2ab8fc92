package org.elderio.crosseyed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.elderio.interlocutor.data.Interlocution;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.visual.VisualItem;

/** Test helpers: data files, and the parts of a program's window that a user reaches. */
class Fixtures {

    /**
     * Each call writes a new temp file, which is deleted when the JVM exits.
     */
    static Interlocution data(String text) throws Exception {
        File f = File.createTempFile("crosseyed", ".tsv");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return Interlocution.parseInterlocution(f);
    }

    /** the first component under c of the given type whose text or border title is label (any, if null) */
    static <T extends Component> T find(Container c, Class<T> type, String label) {
        // The search is depth-first in component order and returns the first match, or null if
        // none matches.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(labelOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Buttons match by their text and text fields by their titled border. Anything else has no
     * label and matches only when label is null.
     */
    private static String labelOf(Component c) {
        if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
        if (c instanceof JTextField && ((JTextField) c).getBorder() instanceof TitledBorder) {
            return ((TitledBorder) ((JTextField) c).getBorder()).getTitle();
        }
        return null;
    }

    /** the visualization of the program's display */
    static Visualization visualization(Container program) {
        // The program must contain a Display, or this dereferences null.
        return find(program, Display.class, null).getVisualization();
    }

    /** the values of field on the visible items of group */
    static Set<String> names(Container program, String group, String field) {
        Set<String> names = new HashSet<String>();
        // Only visible items are counted, so hidden nodes are left out.
        Iterator<?> items = visualization(program).visibleItems(group);
        while (items.hasNext()) {
            names.add(((VisualItem) items.next()).getString(field));
        }
        return names;
    }

    static Set<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    static void disposeFrames() {
        // Disposing every frame keeps windows from one test out of the next.
        for (Frame f : Frame.getFrames()) f.dispose();
    }
}
