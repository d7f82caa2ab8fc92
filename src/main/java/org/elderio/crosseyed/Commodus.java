/*
 * Shows a navigable prefuse graph of term combinations taken from an Interlocution: a center node
 * for the current term set plus one child per added term whose combined query count reaches
 * minSupport and whose significance value stays at or below minConfidence. getRootGraph builds the
 * top level from the empty set. Clicking a node calls getGraphAt, which steps down into a child
 * or, for the center node, steps up to its parent set. setGraph swaps each result into the shared
 * Visualization under the group "graph", and the "draw" actions color and size it before the
 * endless force layout starts. Hovering fills the bottom labels, the side pane lists matching
 * query IDs, and the update button rebuilds the top level with new thresholds.
 */
package org.elderio.crosseyed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.elderio.interlocutor.data.Interlocution;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.controls.ControlAdapter;
import prefuse.controls.DragControl;
import prefuse.controls.FocusControl;
import prefuse.controls.PanControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.controls.ZoomToFitControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Tuple;
import prefuse.data.event.TupleSetListener;
import prefuse.data.tuple.TupleSet;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.GraphicsLib;
import prefuse.util.display.DisplayLib;
import prefuse.util.display.ItemBoundsListener;
import prefuse.util.ui.JFastLabel;
import prefuse.util.ui.UILib;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

public class Commodus extends JPanel
{

    /**
     * Group name that setGraph registers every graph under; nodes and edges are the sub-group
     * names prefuse derives from it, and the color, size and layout actions target those names.
     */
    private static final String graph = "graph";
    private static final String nodes = graph + ".nodes";
    private static final String edges = graph + ".edges";
    private static final String SUPPORT = "support";
    private static final String LEVELFRAC = "levelfraction";
    private static final String CONFIDENCE = "confidence";
    private static final String NAME = "name";
    /**
     * Each node's PARENTS stack holds the terms above it and never its own NAME, so the set a node
     * stands for is PARENTS plus NAME; the top node's NAME is the placeholder TOP_ROOT_ID rather
     * than a term.
     */
    private static final String PARENTS = "parents";
    /**
     * Marks the center node of the current graph; getGraphAt and the focus listener use it to tell
     * a step up from a step down.
     */
    private static final String ISROOT = "is_root";
    private static final String TOP_ROOT_ID = "root";
    private static final String SRC_ID = "srcid";
    private static final String TGT_ID = "tgtid";
    /**
     * Force layout whose spring length per edge is derived from a float column on the edge, here
     * CONFIDENCE, so edges with different values get different lengths.
     */
    public class CommodusForceLayout extends ForceDirectedLayout
    {

        private String edgeLengthField;
        String         graphGroup;

        public CommodusForceLayout(String group, String field)
        {
            super(group);
            graphGroup = group;
            edgeLengthField = field;
        }

        public void setEdgeLengthField(String field)
        {
            edgeLengthField = field;
        }

        /**
         * With nc the natural log of the graph's node count, the length is 10*nc + 5*nc*(25 +
         * log10(value)). For 20 nodes (nc about 3.0) and a value of 1e-5 that is 30 + 15*20 = 330;
         * smaller values give shorter springs, a one-node graph gives 0 because ln 1 is 0, and an
         * edge with no float in the field gets -1.
         */
        protected float getSpringLength(EdgeItem ei)
        {
            float nc = (float) Math.log(((Graph) m_vis.getGroup(graphGroup)).getNodeCount());
            float slen = -1;
            if (ei.canGetFloat(edgeLengthField))
            {
                // Dividing the natural log by ln 10 turns it into log10, so values below 1e-25
                // make the second term negative.
                slen = 10 * nc + 5 * nc * (25 + (float) Math.log(ei.getFloat(edgeLengthField)) / (float) Math.log(10));
            }
            return slen;
        }
    }

    private class CommodusFontMetrics extends FontMetrics
    {
        public CommodusFontMetrics(Font label_font)
        {
            super(label_font);
        }
    }

    /**
     * Names and classes pair up by position, so both arrays must change together.
     */
    public static final String[] NODE_SCHEMA_NAMES   = { NAME, SUPPORT, LEVELFRAC, CONFIDENCE, PARENTS, ISROOT };
    public static final Class[]  NODE_SCHEMA_CLASSES = { String.class, int.class, double.class, double.class,
                                                        Stack.class, boolean.class              };
    public static final Schema   NODE_SCHEMA         = new Schema(NODE_SCHEMA_NAMES, NODE_SCHEMA_CLASSES);

    
    /**
     * SRC_ID and TGT_ID are the integer columns passed to the Graph constructor as source and
     * target keys; CONFIDENCE repeats the child's significance for the layout.
     */
    public static final String[] EDGE_SCHEMA_NAMES   = { SRC_ID, TGT_ID, CONFIDENCE };
    public static final Class[]  EDGE_SCHEMA_CLASSES = { int.class, int.class, double.class };
    public static final Schema   EDGE_SCHEMA         = new Schema(EDGE_SCHEMA_NAMES, EDGE_SCHEMA_CLASSES);

    private Visualization        m_vis;

    private final Interlocution  data;
    
    private final NumberFormat   decformatter;
    private final NumberFormat   pvlformatter;

    private HashSet<String>            currentRootSet;
    /**
     * These defaults are overwritten in the constructor before the first graph is built and later
     * by the update button.
     */
    private int                        minSupport       = 1000;
    private double                     minConfidence    = 0.05;
    private boolean                    hasControls;

    /**
     * Builds the top level: a center node for the empty term set and one child per single term
     * that passes both thresholds, each joined to the center by a directed edge.
     */
    private Graph getRootGraph() throws Exception
    {
        Graph g = new Graph(NODE_SCHEMA.instantiate(), EDGE_SCHEMA.instantiate(), true, SRC_ID, TGT_ID);

        // make ROOT node
        Stack<String> currentData = new Stack<String>();
        Node rootnode = g.addNode();
        rootnode.setString(NAME, TOP_ROOT_ID);
        // The empty set's count is the support every child's LEVELFRAC is divided by.
        int support = data.getIntersectQueryCount(new HashSet(currentData));
        rootnode.setInt(SUPPORT, support);
        rootnode.setDouble(LEVELFRAC, 1);
        double rootConfidence = data.getIntersectSignificance(new HashSet(currentData));
        rootnode.setDouble(CONFIDENCE, rootConfidence);
        rootnode.setBoolean(ISROOT, true);
        rootnode.set(PARENTS, new Stack());

        for (String t : data.getAllTerms())
        {
            Set<String> newRoot = new HashSet<String>(currentData);
            newRoot.add(t);
            // With an empty set every term passes this test; it only drops a term already in the
            // set.
            if (newRoot.size() > currentData.size())
            {
                int subsupport = data.getIntersectQueryCount(newRoot);
                // Children need at least minSupport matching queries, e.g. with minSupport 500 a
                // term matching 480 is dropped.
                if (subsupport < minSupport)
                {
                    continue;
                }
                double subConfidence = data.getIntersectSignificance(newRoot);
                // Lower values pass: with minConfidence 0.01 a term scoring 0.02 is dropped and
                // one scoring 0.004 is kept.
                if (subConfidence > minConfidence)
                {
                    continue;
                }
                Node n1 = g.addNode();
                n1.setString(NAME, t);
                n1.setBoolean(ISROOT, false);
                // All children here share the one empty stack as PARENTS.
                n1.set(PARENTS, currentData);
                n1.setInt(SUPPORT, subsupport);
                // Fraction of the center's support, e.g. 600 of 5000 gives 0.12; the size action
                // reads this to size the node.
                n1.setDouble(LEVELFRAC, subsupport / (double) support);
                n1.setDouble(CONFIDENCE, subConfidence);
                Edge e1 = g.addEdge(rootnode, n1);
                e1.setDouble(CONFIDENCE, subConfidence);
            }
        }

        return g;
    }

    /**
     * Builds the graph centered on a clicked node: a child moves the view down to its full term
     * set, the center node moves it up one term, and the top node returns a fresh top level.
     */
    private Graph getGraphAt(Node node) throws Exception
    {
        Graph g = new Graph(NODE_SCHEMA.instantiate(), EDGE_SCHEMA.instantiate(), true, SRC_ID, TGT_ID);

        boolean root = node.getBoolean(ISROOT);
        Stack<String> currentRootData = (Stack<String>) node.get(PARENTS);

        String stringRoot;
        // new root node
        Node longrootnode = g.addNode();
        Stack<String> cloneparams;
        if (root)
        {
            if (currentRootData.size() == 0)
            {
                // The node already added to g is dropped along with g.
                return getRootGraph();
            }
            // Stepping up: a center "c" with PARENTS [a, b] yields a new center named "b" with
            // PARENTS [a], and the counts below use the set {a, b}.
            cloneparams = (Stack<String>) currentRootData.clone();
            stringRoot = cloneparams.pop(); // remove root from it
        }
        else
        {
            // Stepping down: a child "d" with PARENTS [a, b] yields a new center "d" with PARENTS
            // [a, b], and the set used below becomes {a, b, d}.
            stringRoot = node.getString(NAME);
            cloneparams = (Stack<String>) currentRootData.clone(); // parents of the new root
            currentRootData.push(node.getString(NAME)); // full term set, used for the calculations
        }

        longrootnode.setString(NAME, stringRoot);

        // Counts go through a HashSet, so stack order does not affect them.
        int support = data.getIntersectQueryCount(new HashSet(currentRootData));
        longrootnode.setInt(SUPPORT, support);
        longrootnode.setDouble(LEVELFRAC, 1);
        double rootConfidence = data.getIntersectSignificance(new HashSet(currentRootData));
        longrootnode.setDouble(CONFIDENCE, rootConfidence);
        longrootnode.set(PARENTS, cloneparams);
        longrootnode.setBoolean(ISROOT, true);

        // children must be more significant than the new root
        double prConfidence = data.getIntersectSignificance(new HashSet(currentRootData));

        // get all occurring terms in supersets
        for (String t : data.getAllTerms())
        {
            HashSet<String> newRoot = new HashSet<String>(currentRootData);
            newRoot.add(t);
            // Skips terms already in the set, e.g. "a" when the set is {a, b}.
            if (newRoot.size() > currentRootData.size())
            {
                int subsupport = data.getIntersectQueryCount(newRoot);
                if (subsupport < minSupport)
                {
                    continue;
                }
                double subConfidence = data.getIntersectSignificance(newRoot);
                if (subConfidence > minConfidence)
                {
                    continue;
                }
                // prConfidence comes from the same set as rootConfidence; a child must score
                // strictly lower, so with a center at 0.004 a child at 0.003 is kept and one at
                // 0.004 is dropped.
                if (subConfidence >= prConfidence)
                {
                    continue;
                }

                Node n1 = g.addNode();
                n1.setInt(SUPPORT, subsupport);
                n1.setDouble(LEVELFRAC, subsupport / (double) support);
                n1.setString(NAME, t);
                // Children carry the new center's full term set as PARENTS, so clicking one steps
                // down again.
                n1.set(PARENTS, currentRootData);
                n1.setBoolean(ISROOT, false);
                n1.setDouble(CONFIDENCE, subConfidence);
                Edge e1 = g.addEdge(longrootnode, n1);
                e1.setDouble(CONFIDENCE, subConfidence);
            }
        }

        return g;
    }

    /**
     * Sets thresholds from the data, builds the top graph, then the renderer, display, controls,
     * actions and listeners; the renderer factory has to exist before the first setGraph call.
     */
    public Commodus(Interlocution xdata)
    {
        super(new BorderLayout());

        pvlformatter = new DecimalFormat("0.###E0");
        decformatter = new DecimalFormat("0.###");

        data = xdata;
        // Ten percent of the query count, e.g. 5000 queries give 500; the int cast truncates, so
        // fewer than 10 queries give 0.
        minSupport = (int) (data.getQuerySize() * .1);
        if (data.hasControls())
        {
            minConfidence = .01;
        }
        else
        {
            // A threshold of 1 lets the confidence filter keep any value up to 1, and the minconf
            // field is disabled to match.
            minConfidence = 1;
        }
        currentRootSet = new HashSet<String>();

        Graph g = null;
        try
        {
            g = getRootGraph();
        }
        catch (Exception e)
        {
            System.out.println("crashed " + e.toString());
            e.printStackTrace(System.out);
            // A failed build ends the program with status 0.
            System.exit(0);
        }

        m_vis = new Visualization();
        LabelRenderer m_nodeRenderer = new LabelRenderer();
        // setGraph casts the factory and its default renderer back to these types, so they must
        // stay DefaultRendererFactory and LabelRenderer.
        m_vis.setRendererFactory(new DefaultRendererFactory(m_nodeRenderer));

        setGraph(g);

        // drawing the visualization
        Display display = new Display(m_vis);
        display.setSize(700, 700);
        // Shifts the view by half its 700-pixel size.
        display.pan(350, 350);
        display.setForeground(Color.GRAY);
        display.setBackground(Color.WHITE);
        display.addItemBoundsListener(new FitOverviewListener());

        // labels
        final JFastLabel title = new JFastLabel("                 ");

        title.setPreferredSize(new Dimension(350, 25));
        title.setVerticalAlignment(SwingConstants.BOTTOM);
        final JFastLabel details = new JFastLabel("                 ");
        details.setPreferredSize(new Dimension(350, 25));
        final JTextArea membersLabel;
        details.setFont(FontLib.getFont("Tahoma", Font.BOLD, 15));

        JPanel recalculate = new JPanel();

        final JTextField minsuppfield = new JTextField(8);
        minsuppfield.setBorder(BorderFactory.createTitledBorder("minsupp"));
        recalculate.add(minsuppfield);
        final JTextField minconffield = new JTextField(8);
        minconffield.setBorder(BorderFactory.createTitledBorder("minconf"));
        recalculate.add(minconffield);
        minsuppfield.setText(minSupport + "");

        if (data.hasControls())
        {
            minconffield.setText(minConfidence + "");
        }
        else
        {
            minconffield.setEnabled(false);
        }

        JButton recalcbutton = new JButton("update");
        recalcbutton.addActionListener(new ActionListener()
            {
                // Reads both fields, rejects bad input with a dialog, and then rebuilds the top
                // level.
                public void actionPerformed(ActionEvent e)
                {
                    int newsupport;
                    try
                    {
                        newsupport = Integer.parseInt(minsuppfield.getText());
                    }
                    catch (Exception ex)
                    {
                        JOptionPane.showMessageDialog(null, "minsupp must be an integer between 0 and "
                                + data.getQuerySize() + "! " + ex.toString());
                        return;
                    }
                    // Both ends are allowed: 0 through the full query count.
                    if (newsupport < 0 || newsupport > data.getQuerySize())
                    {
                        JOptionPane.showMessageDialog(null, "minsupp must be an integer between 0 and "
                                + data.getQuerySize() + "!");
                        return;
                    }

                    double newconfidence = 1;
                    // Without controls the field is ignored and minConfidence keeps its value.
                    if (data.hasControls())
                    {
                        try
                        {
                            newconfidence = Double.parseDouble(minconffield.getText());
                        }
                        catch (Exception ex)
                        {
                            JOptionPane.showMessageDialog(null, "minconf must be between 0 and 1! " + ex.toString());
                            return;
                        }
                        if (newconfidence < 0 || newconfidence > 1)
                        {
                            JOptionPane.showMessageDialog(null, "minconf must be between 0 and 1!");
                            return;
                        }
                        minConfidence = newconfidence;
                    }
                    // Neither threshold is assigned unless every check above has passed.
                    minSupport = newsupport;
                    try
                    {
                        // Rebuilding from the top discards the current position in the graph.
                        setGraph(getRootGraph());
                    }
                    catch (Exception r)
                    {
                        System.out.println("crashed " + r.toString());
                        r.printStackTrace(System.out);
                        System.exit(0);
                    }
                    // Running "draw" also restarts the layout through the runAfter link.
                    m_vis.run("draw");
                }
            });

        JButton tablebutton = new JButton("table");
        tablebutton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Each click opens a new table window on the same data.
                    new CommodusTable(data).setVisible(true);
                }
            });

        recalculate.add(recalcbutton);
        recalculate.add(tablebutton);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(details, BorderLayout.CENTER);
        bottomPanel.add(recalculate, BorderLayout.EAST);

        JPanel labelBox = new JPanel(new BorderLayout());
        labelBox.add(title, BorderLayout.CENTER);
        labelBox.add(bottomPanel, BorderLayout.SOUTH);

        membersLabel = new JTextArea();
        membersLabel.setEditable(false);
        JScrollPane membersPane = new JScrollPane(membersLabel);
        membersPane.setPreferredSize(new Dimension(150, 600));
        
        add(membersPane, BorderLayout.EAST);

        // Focus changes drive navigation: the clicked node's members are listed and the graph is
        // replaced by the one centered on it.
        m_vis.getGroup(Visualization.FOCUS_ITEMS).addTupleSetListener(new TupleSetListener()
            {
                public void tupleSetChanged(TupleSet t, Tuple[] add, Tuple[] rem)
                {
                    if (add.length > 0)
                    {
                        try
                        {
                            // Only the first added tuple is used; FocusControl(1) sets focus on a
                            // single click.
                            Node clickedNode = (Node) add[0];
                            Set<String> currentset = new HashSet<String>((Stack<String>) clickedNode.get(PARENTS));
                            // For a center node the set is just PARENTS, matching the step up
                            // getGraphAt takes for it.
                            if (!clickedNode.getBoolean(ISROOT))
                            {
                                currentset.add(clickedNode.getString(NAME));
                            }
                            String myMembers = "";
                            // An empty set, from clicking the top node, clears the member list.
                            if (currentset.size() > 0)
                            {
                                myMembers += "\nmembers_of: " + currentset.toString();
                                Iterator members = data.getIntersectQueryIDs(currentset).iterator();
                                while (members.hasNext())
                                {
                                    myMembers += "\n" + members.next();
                                }
                            }
                            Font f2 = FontLib.getFont("Tahoma", Font.PLAIN, 14);
                            membersLabel.setFont(f2);
                            membersLabel.setText(myMembers);

                            setGraph(getGraphAt(clickedNode));
                        }
                        catch (Exception e)
                        {
                            System.out.println("crashed " + e.toString());
                            e.printStackTrace(System.out);
                            System.exit(0);
                        }
                    }
                    // Runs even when the change only removed focus.
                    m_vis.run("draw");
                }
            });

        // color settings
        ColorAction fill = new ColorAction(nodes, VisualItem.FILLCOLOR, ColorLib.rgb(200, 200, 255));
        // Fixed items, such as one being dragged, turn red and highlighted ones orange; others
        // keep the light blue default.
        fill.add(VisualItem.FIXED, ColorLib.rgb(255, 100, 100));
        fill.add(VisualItem.HIGHLIGHT, ColorLib.rgb(255, 200, 125));

        // nodes are sized based on levelfraction
        DataSizeAction sizeaction = new DataSizeAction(nodes, LEVELFRAC);
        sizeaction.setScale(1);

        ActionList colorit = new ActionList();
        colorit.add(sizeaction);

        colorit.add(fill);
        colorit.add(new ColorAction(nodes, VisualItem.STROKECOLOR, 0));
        colorit.add(new ColorAction(nodes, VisualItem.TEXTCOLOR, ColorLib.rgb(0, 0, 0)));
        colorit.add(new ColorAction(edges, VisualItem.FILLCOLOR, ColorLib.gray(200)));
        colorit.add(new ColorAction(edges, VisualItem.STROKECOLOR, ColorLib.gray(200)));

        // A duration of -1 keeps the layout running until cancelled, which the demo window does on
        // deactivation.
        ActionList animate = new ActionList(-1);
        animate.add(new CommodusForceLayout(graph, CONFIDENCE));
        animate.add(fill);
        animate.add(sizeaction);
        animate.add(new RepaintAction());

        m_vis.putAction("draw", colorit);
        m_vis.putAction("layout", animate);
        // The layout starts only after "draw" finishes, so each new graph is sized and colored
        // first.
        m_vis.runAfter("draw", "layout");

        // Single-click focus is what triggers the navigation listener above.
        display.addControlListener(new FocusControl(1));
        display.addControlListener(new DragControl());
        display.addControlListener(new PanControl());
        display.addControlListener(new ZoomControl());
        display.addControlListener(new WheelZoomControl());
        display.addControlListener(new ZoomToFitControl());
        display.setForeground(Color.GRAY);
        display.setBackground(Color.WHITE);

        m_vis.run("draw");
        add(display, BorderLayout.CENTER);

        UILib.setColor(labelBox, Color.WHITE, Color.BLACK);
        UILib.setColor(recalculate, Color.WHITE, Color.BLACK);
        UILib.setColor(title, Color.WHITE, Color.BLACK);
        UILib.setColor(details, Color.WHITE, Color.BLACK);
        add(labelBox, BorderLayout.SOUTH);

        display
                .addControlListener(new ControlAdapter()
                    {
                        public void itemEntered(VisualItem item, MouseEvent e)
                        {
                            // Cloned so pushing the name leaves the stored PARENTS untouched.
                            Stack<String> topShow = (Stack<String>) ((Stack<String>) item.get(PARENTS)).clone();
                            topShow.push(item.getString(NAME));
                            String tit = topShow.toString();
                            // Shrinks the font one point at a time until the path fits 700 pixels.
                            int siz = 700;
                            int maxsize = 18;
                            Font newfont;
                            // shrink the font until the path fits the display width
                            do
                            {
                                // The decrement comes first, so the largest size tried is 17.
                                maxsize--;
                                newfont = FontLib.getFont("Tahoma", Font.BOLD, maxsize);
                            }
                            while (display.getFontMetrics(newfont).stringWidth(tit) > siz);
                            title.setFont(newfont);
                            title.setText(tit);
                            int support = item.getInt(SUPPORT);
                            int tot = data.getQuerySize();
                            // E.g. 250 of 5000 shows "supp: 250 / 5000 ( 5 % )".
                            String deets = "supp: " + support + " / " + tot + " ( "
                                    + decformatter.format(100.0 * support / tot) + " % )";
                            // Scientific format, e.g. 0.000123 shows as "1.23E-4".
                            deets += "      conf: " + pvlformatter.format(item.getDouble(CONFIDENCE));
                            details.setText(deets);
                        }

                        public void itemExited(VisualItem item, MouseEvent e)
                        {
                            title.setText(null);
                            details.setText(null);
                        }

                    });
    }

    /**
     * Replaces the visible graph; callers run "draw" afterwards so the new items get sizes and
     * colors.
     */
    public void setGraph(Graph g)
    {
        LabelRenderer m_nodeRenderer = (LabelRenderer) ((DefaultRendererFactory) m_vis.getRendererFactory())
                .getDefaultRenderer(); // get default renderer
        m_nodeRenderer.setTextField(NAME);
        // Removing before adding under the same name keeps the "graph.nodes" and "graph.edges"
        // groups that the actions target.
        m_vis.removeGroup(graph);
        m_vis.addGraph(graph, g);
        // Edges become non-interactive so the hover and focus handlers only see nodes, which have
        // the PARENTS, NAME and SUPPORT fields they read; this is reapplied because each graph
        // brings new items.
        m_vis.setValue(edges, null, VisualItem.INTERACTIVE, Boolean.FALSE);
    }

    /**
     * Builds the demo window and ends the program when it is closed.
     */
    public static void main(String argv[])
    {
        UILib.setPlatformLookAndFeel();
        JFrame frame = demo();
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /**
     * Loads the data, wraps a Commodus panel in a frame and shows it.
     */
    public static JFrame demo()
    {
        Interlocution data = null;
        try
        {
            // The relative path resolves against the working directory.
            data = Interlocution.parseInterlocution(new File("list6.commodus.tsv"));

            System.out.println("Loaded");
        }
        catch (Exception e)
        {
            System.out.println("error loading " + e.toString());
            // Load failures end the program with status 1.
            System.exit(1);
        }
        final Commodus cmd = new Commodus(data);

        JFrame frame = new JFrame("h o c u s l o c u s  |  c o m m o d u s");
        frame.setContentPane(cmd);
        frame.addWindowListener(new WindowAdapter()
            {
                public void windowActivated(WindowEvent e)
                {
                    // The force layout runs only while the window is active.
                    cmd.m_vis.run("layout");
                }

                public void windowDeactivated(WindowEvent e)
                {
                    cmd.m_vis.cancel("layout");
                }
            });
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /**
     * Refits the view whenever the items' bounds move or resize by more than a set amount of
     * screen distance.
     */
    public static class FitOverviewListener implements ItemBoundsListener
    {

        private Rectangle2D m_bounds = new Rectangle2D.Double();
        private Rectangle2D m_temp   = new Rectangle2D.Double();
        private double      m_d      = 15;

        public void itemBoundsChanged(Display d)
        {
            d.getItemBounds(m_temp);
            // Adds a 25-pixel screen margin, converted to item units by dividing by the scale.
            GraphicsLib.expand(m_temp, 25 / d.getScale());

            // The 15-pixel threshold in item units, e.g. 30 at scale 0.5.
            double dd = m_d / d.getScale();
            double xd = Math.abs(m_temp.getMinX() - m_bounds.getMinX());
            double yd = Math.abs(m_temp.getMinY() - m_bounds.getMinY());
            double wd = Math.abs(m_temp.getWidth() - m_bounds.getWidth());
            double hd = Math.abs(m_temp.getHeight() - m_bounds.getHeight());
            // Any edge or size changing by more than the threshold triggers a refit; smaller
            // changes are ignored to avoid constant rezooming.
            if (xd > dd || yd > dd || wd > dd || hd > dd)
            {
                m_bounds.setFrame(m_temp);
                // Storing the new bounds first makes later changes compare against the bounds last
                // fitted.
                DisplayLib.fitViewToBounds(d, m_bounds, 0);
            }
        }
    }
}
