/*
 * Builds a Swing panel that shows synonym clusters of terms from an Interlocution as a prefuse
 * graph under a force-directed layout. getCurrentGraph filters the clusters by support and
 * significance and links each kept cluster to the clusters of its member queries. setGraph loads
 * the result into the shared Visualization, and showUnconnected then reapplies the trim setting
 * and reruns drawing. The thresholds and flags in the fields are shared by the button handlers and
 * the graph builder, so every rebuild goes through getCurrentGraph, then setGraph, then
 * showUnconnected. Hovering over or focusing a node fills the title, the details line and the
 * member list.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.elderio.interlocutor.data.Interlocution;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.activity.Activity;
import prefuse.controls.ControlAdapter;
import prefuse.controls.DragControl;
import prefuse.controls.FocusControl;
import prefuse.controls.PanControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.controls.ZoomToFitControl;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Tuple;
import prefuse.data.event.TupleSetListener;
import prefuse.data.expression.AbstractPredicate;
import prefuse.data.expression.Predicate;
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
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;

public class Connexus extends JPanel {
	
	/**
	 * Group name under which the graph is registered; the nodes and edges subgroups follow
	 * prefuse's "group.nodes" and "group.edges" naming, and every color, size and layout action
	 * targets these names.
	 */
	private static final String graph = "connexusgraph";
    private static final String nodes = graph+".nodes";
    private static final String edges = graph+".edges";
    
    private static final String layout_action = "connexuslayout";
    private static final String draw_action = "connexusdraw";
	
	private static final String SUPPORT = "support";
	private static final String LEVELFRAC = "levelfraction";
	private static final String CONFIDENCE = "confidence";
	private static final String UNIQUENAME = "uniquename";
	private static final String DISPLAY = "displayname";
	private static final String PARENTS = "parents";
	private static final String IN_QUERY_SET = "inqueryset";
	private static final String ANNO_SET = "annoset";
	
	private static final String SRC_ID = "srcid";
	private static final String TGT_ID = "tgtid";
	
	private JButton filterUnconnectedButton;
	
	/**
	 * Force layout whose spring rest length grows with the larger endpoint, so nodes with more
	 * support sit farther from their neighbours.
	 */
	public class ConnexusForceLayout extends ForceDirectedLayout {
		public ConnexusForceLayout(String group) { super(group); }
		protected float getSpringLength(EdgeItem e) {
				// Example: with endpoint sizes 3 and 5, the edge size becomes 5 and the spring
				// length 250.
				float size = (e.getSourceItem().getSize() > e.getTargetItem().getSize() ?
								(float)e.getSourceItem().getSize() : (float)e.getTargetItem().getSize());
				e.setSize(size);
				return size*50;
		}
	}
	
	private class ConnexusFontMetrics extends FontMetrics {
		
		public ConnexusFontMetrics(Font f) {
			super(f);
		}
		
	}
	
	/**
	 * Columns of each node row; SUPPORT and CONFIDENCE are read back by the size action and by the
	 * hover and focus text.
	 */
	public static final String[] NODE_SCHEMA_NAMES = {
	    UNIQUENAME,
	    DISPLAY,
	    SUPPORT,
	    CONFIDENCE,
	    IN_QUERY_SET,
	    ANNO_SET
	};
	
	/**
	 * ANNO_SET is typed Object because it holds the Set<String> of cluster terms found in the
	 * data, which is cast back on every read.
	 */
	public static final Class[] NODE_SCHEMA_CLASSES = {
	    String.class,
	    String.class,
	    int.class,
	    double.class,
	    boolean.class,
	    Object.class
	};
	
	public static final Schema NODE_SCHEMA
	         = new Schema(NODE_SCHEMA_NAMES, NODE_SCHEMA_CLASSES);
	
	/**
	 * SRC_ID and TGT_ID are the key columns that the Graph constructor uses to resolve an edge's
	 * endpoints to node rows.
	 */
	public static final String[] EDGE_SCHEMA_NAMES = {
	    SRC_ID,
	    TGT_ID,
	    CONFIDENCE
	};
	
	public static final Class[] EDGE_SCHEMA_CLASSES = {
	    int.class,
	    int.class,
	    double.class
	};
	
	public static final Schema EDGE_SCHEMA
	         = new Schema(EDGE_SCHEMA_NAMES, EDGE_SCHEMA_CLASSES);
	

	private Visualization m_vis;
	
	private final Interlocution data;
	
	private final NumberFormat decformatter;
	private final NumberFormat pvlformatter;
	
	/**
	 * Rebuild settings read by getCurrentGraph and showUnconnected; nonQueryEdges is passed as
	 * includeOutsideQuerySet.
	 */
	private boolean unconnectedShown = true;
	private boolean nonQueryEdges = true;
	/**
	 * Clusters are kept only when their significance is at most this value, so lowering it removes
	 * more nodes.
	 */
	private double minConfidence = 0.01;
	private int minSupport = 2;
	
	/**
	 * Set while a node is focused, so that hover events do not overwrite the focused node's text.
	 */
	private boolean nodeHasFocus = false;
	
	private boolean simplify = false;
	
	private Synonyms synonyms;
	
	private VisualGraph visualGraph;
	private Display display;
	private TupleSet focusGroup;
	
	/**
	 * Builds a fresh directed graph on each call: it groups the data's terms into synonym
	 * clusters, keeps the clusters that pass the query-set, support, significance and synonym
	 * checks as nodes, and then adds an edge from each node to every kept cluster that is one of
	 * its member queries.
	 */
	private Graph getCurrentGraph(boolean includeOutsideQuerySet) throws Exception {
		
		Graph g = new Graph(NODE_SCHEMA.instantiate(), EDGE_SCHEMA.instantiate(), true, SRC_ID, TGT_ID);
		// A List view of the query IDs, so that contains can test each cluster term for
		// membership.
		List<String> queryIDs = Arrays.asList(data.getAllQueryIDs());	// for checking membership
		// Lists compare by content, so two terms that return equal synonym lists add a single
		// cluster.
		HashSet<List<String>> synonymSets = new HashSet<List<String>>();
		Set<String> terms = data.getAllTerms();
		Iterator<String> termsIterator = terms.iterator();
		while (termsIterator.hasNext()) {
			// collect set of terms considered in this graph.
			// we want to create equivalence classes, such that
			//   each equivalence class will have exactly one visual
			//   node in the graph rep. --- the differences being support,
			//   confidence, and implied parents.
			List<String> synSet = synonyms.getSynonyms(termsIterator.next());
			// Terms without a synonym list form no cluster and get no node.
			if (synSet != null)
				synonymSets.add(synSet);
		}
		
		int size;
		double sig;
		HashMap<List<String>,Node> nodeLookup = new HashMap<List<String>,Node>();
		for (List<String> cluster : synonymSets) {
			HashSet<String> relevantTerms = new HashSet<String>();
			boolean inQuerySet = false;
			for (int i = 0; i < cluster.size(); i++) {
				String term = cluster.get(i);
				// Only terms that occur in the data count toward the cluster's union of queries
				// and significance.
				if (terms.contains(term))
					relevantTerms.add(term);
				if (!inQuerySet && queryIDs.contains(term)) {
					inQuerySet = true;
				}
			}
			
			// A cluster qualifies when any of its terms is a query ID; otherwise it is used only
			// when includeOutsideQuerySet is true.
			if (inQuerySet || includeOutsideQuerySet) {
				
				Set<String> queries = data.getUnionQueryIDs(relevantTerms);
				size = queries.size();
				// Example: with minSupport 2, a cluster whose terms cover a single query is
				// dropped.
				if (size < minSupport)
					continue;
				sig = data.getUnionSignificance(relevantTerms);
				// Example: with minConfidence 0.01, a significance of 0.05 is dropped and one of
				// 0.005 is kept.
				if (sig > minConfidence)
					continue;
					
				// now make sure this union hasn't been stamped out
				// by the facility of synonyms.
				// in other words, uniquify by querysets, too
				
				boolean keep = false;
				// A cluster survives only if at least one of its queries has a synonym list that
				// is itself one of the collected clusters.
				for (String q : queries) {
					if (synonymSets.contains(synonyms.getSynonyms(q))) {
						keep = true;
						break;
					}
				}
				if (keep) {
					Node n = g.addNode();
					n.setString(UNIQUENAME, cluster.get(0));
					n.setString(DISPLAY, cluster.get(0));
					n.setInt(SUPPORT, size);
					n.setDouble(CONFIDENCE, sig);
					n.set(ANNO_SET, relevantTerms);
					n.setBoolean(IN_QUERY_SET, inQuerySet);
					// Keyed by the cluster list so that the parent pass can find a node from a
					// query's synonym list.
					nodeLookup.put(cluster, n);
				}
			}
		}
		
		System.out.println("Made graph with: " + g.getNodeCount() + " nodes");
		
		// infer parents
		Iterator<Node> allNodes = g.nodes();
		while (allNodes.hasNext()) {
			Node n = allNodes.next();
			String uniquename = n.getString(UNIQUENAME);
			Set<String> queryset = (Set<String>)n.get(ANNO_SET);
			Iterator<String> qsetit = data.getUnionQueryIDs(queryset).iterator();
			while (qsetit.hasNext()) {
				List<String> allTerms = synonyms.getSynonyms(qsetit.next());
				// Queries whose cluster was filtered out above have no node and therefore get no
				// edge.
				if (nodeLookup.containsKey(allTerms)) {
					Node parent = nodeLookup.get(allTerms);
					System.out.println("Adding edge: " + n.getString(DISPLAY) + " -> " + parent.getString(DISPLAY));
					// Edges run from the child cluster to the parent query's cluster, with a fixed
					// confidence of 1.0.
					g.addEdge(n, parent).setDouble(CONFIDENCE, 1.0);
				}
			}
		}
		return g;
	}		
	
	/**
	 * Seeds the synonyms, builds the first graph, lays out the controls and wires the hover,
	 * focus, color, size and layout actions before the display is added.
	 */
	public Connexus(Interlocution data) {
		super(new BorderLayout());
		
		this.pvlformatter = new DecimalFormat("0.###E0");
		this.decformatter = new DecimalFormat("0.###");
		
		this.data = data;
		// without controls every significance is 1, so the confidence threshold lets all through
		if (!this.data.hasControls())
			minConfidence = 1;
		
		this.synonyms = new Synonyms();
		String[] queryIDs = this.data.getAllQueryIDs();
		// Registers each query ID as a one-element synonym set before any file is merged.
		for (int i = 0; i < queryIDs.length; i++) {
			ArrayList<String> idList = new ArrayList<String>();
			idList.add(queryIDs[i]);
			synonyms.appendSet(idList);
		}
				
		// create a new Visualization
		this.m_vis = new Visualization();
		LabelRenderer lr = new LabelRenderer();
		m_vis.setRendererFactory(new DefaultRendererFactory(lr));
		
		// add the graph
		try {
			// A failed build is printed and the panel still opens, with no graph group.
			this.setGraph(getCurrentGraph(nonQueryEdges));
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace(System.out);
		}
		
		// the title
		final ScrollText uniquename = new ScrollText("                 ",
		    								FontLib.getFont("Tahoma", Font.BOLD, 18),
		    								new Dimension(700,25));
		final JFastLabel details = new JFastLabel("                 ");
		details.setPreferredSize(new Dimension(350,25));
		details.setFont(FontLib.getFont("Tahoma", Font.BOLD, 12));
		
		JPanel p = new JPanel();
		
		final JButton synonymsButton = new JButton("synonyms");
		synonymsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showOpenDialog(details);
				// A cancelled or failed dialog leaves the synonyms and the graph unchanged.
				if (returnVal == JFileChooser.APPROVE_OPTION) { 
					
					try {
						// merge the synonyms from the file and rebuild the graph
						synonyms.mergeSynonymsFromFile(fc.getSelectedFile(), true);
						
						setGraph(getCurrentGraph(true));
						// The new graph's items start visible, so the trim setting has to be
						// applied again.
						showUnconnected(unconnectedShown);
						
					} catch (Exception ex) {
						System.out.println(ex.toString());
						ex.printStackTrace(System.out);
					}
					
				}
				
			}
		});
		
		String buttonLabel = unconnectedShown ? "trim" : "full";
		
		filterUnconnectedButton = new JButton(buttonLabel);
		
		filterUnconnectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing focus runs the focus listener, which unfixes the node, resets
				// nodeHasFocus and empties the text panels.
				focusGroup.clear();
				showUnconnected(!unconnectedShown);
			}
		});
		
		// simplify starts false and is never changed here, so the trim button stays enabled.
		if (simplify)
			filterUnconnectedButton.setEnabled(false);
		
		showUnconnected(unconnectedShown);
		
		final JButton queryEdgesButton = new JButton("strict");
		
		queryEdgesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button's label shows the mode that is currently in force: "strict" while
				// clusters outside the query set are included.
				nonQueryEdges = !nonQueryEdges;
				try {
					setGraph(getCurrentGraph(nonQueryEdges));
				} catch (Exception ex) {
					System.out.println(ex.toString());
					ex.printStackTrace(System.out);
				}
				showUnconnected(unconnectedShown);
				
				String buttonLabel = nonQueryEdges ? "strict" : "loose";
				queryEdgesButton.setText(buttonLabel);
			}
		});
		
		final JTextField minconffield = new JTextField(5);
		minconffield.setBorder(BorderFactory.createTitledBorder("minconf"));
		if (this.data.hasControls())
			minconffield.setText(minConfidence+"");
		else
			minconffield.setEnabled(false);
		final JTextField minsuppfield = new JTextField(5);
		minsuppfield.setBorder(BorderFactory.createTitledBorder("minsupp"));
		minsuppfield.setText(minSupport+"");
		
		final JButton update = new JButton("update");
		
		update.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				focusGroup.clear();
				double newconf = minConfidence;
				int newsupp;
				try {
					newsupp = Integer.parseInt(minsuppfield.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "minsupp must be an integer between 0 and " + data.getQuerySize() + "! " + ex.toString());
					return;
				}
				// Valid support runs from 0 to the query count inclusive; for example, with 12
				// queries, 13 is rejected.
				if (newsupp < 0 || newsupp > data.getQuerySize()) {
					JOptionPane.showMessageDialog(null, "minsupp must be an integer between 0 and " + data.getQuerySize() + "!");
					return;
				}
				// the confidence field is disabled and empty when there are no controls
				if (data.hasControls()) {
					try {
						newconf = Double.parseDouble(minconffield.getText());
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, "minconf must be between 0 and 1! " + ex.toString());
						return;
					}
					if (newconf < 0 || newconf > 1) {
						JOptionPane.showMessageDialog(null, "minconf must be between 0 and 1!");
						return;
					}
				}
				
				// Both thresholds are assigned only after every check has passed, so a rejected
				// input changes neither.
				minSupport = newsupp;
				minConfidence = newconf;
				
				try {
					setGraph(getCurrentGraph(nonQueryEdges));
				} catch (Exception ex) {
					System.out.println(ex.toString());
					ex.printStackTrace(System.out);
				}
				showUnconnected(unconnectedShown);
			}
		});
		
		p.add(queryEdgesButton);
		p.add(filterUnconnectedButton);
		p.add(synonymsButton);
		p.add(minsuppfield);
		p.add(minconffield);
		p.add(update);
		
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(details, BorderLayout.CENTER);
		infoPanel.add(p, BorderLayout.EAST);
		
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(uniquename, BorderLayout.CENTER);
		titlePanel.add(infoPanel, BorderLayout.SOUTH);
		
		final JTextArea ensemblPanel = new JTextArea();
		ensemblPanel.setEditable(false);
		
		JScrollPane ensemblScroll = new JScrollPane(ensemblPanel);
		ensemblScroll.setPreferredSize(new Dimension(150,600));
		
		add(ensemblScroll, BorderLayout.EAST);
		
		UILib.setColor(titlePanel, Color.WHITE, Color.BLACK);
		UILib.setColor(uniquename, Color.WHITE, Color.BLACK);
		UILib.setColor(details, Color.WHITE, Color.BLACK);
		add(titlePanel, BorderLayout.SOUTH);
		
		// Keeps the display text in step with the focus set: an added node is pinned and
		// described, removed items are unpinned, and an emptied set clears the text.
		focusGroup = m_vis.getGroup(Visualization.FOCUS_ITEMS); 
		focusGroup.addTupleSetListener(
		    new TupleSetListener() {
		        public void tupleSetChanged(TupleSet ts, Tuple[] add, Tuple[] rem) {
		            for (int i=0; i<rem.length; ++i)
		                ((VisualItem)rem[i]).setFixed(false);
		            
		            if (add.length > 0) {
		                ((VisualItem)add[0]).setFixed(false);
		                ((VisualItem)add[0]).setFixed(true);
		                Node node;
		                // Only node items implement Node, so anything else ends the handler before
		                // the text is changed.
		                try { node = (Node)add[0]; } catch (Exception e) { return; }
		                nodeHasFocus = true;
		               	String text = synonyms.getSynonyms(node.getString(UNIQUENAME)).toString();
		               	Font font = FontLib.getFont("Tahoma", Font.BOLD, 18);
		               	
		               	uniquename.setFont(font);
		               	uniquename.setText(text);
		               	int support = node.getInt(SUPPORT);
		               	int querysetsize = data.getQuerySize();
		               	// Example: support 3 of 12 queries gives "25 %", and a confidence of
		               	// 0.000123 prints as "1.23E-4".
		               	text = "supp: " + support
		               				+ " / " + querysetsize + " ( " + decformatter.format(100.0 * support / querysetsize)
		               				+" % )      conf: " + pvlformatter.format(node.getDouble(CONFIDENCE))
		               				+ "   inq: " + node.getBoolean(IN_QUERY_SET);
		               	details.setText(text);
		               	
		               	Set<String> annoset = (Set<String>)node.get(ANNO_SET);
		               	
		               	Set<String> queries = data.getUnionQueryIDs(annoset);
		               	text = "\nMEMBERS:";
		               	// The focus list shows each member query's full synonym list, while the
		               	// hover list shows the raw IDs.
		               	for (String q : queries)
		               		text += "\n" + synonyms.getSynonyms(q).toString();
		               	
		               	font = FontLib.getFont("Tahoma", Font.PLAIN, 14);
		               	ensemblPanel.setFont(font);
		               	ensemblPanel.setText(text);
		            }
		            
		            // The removed item is put back so that the focus set does not stay empty, but
		            // it is unpinned and the panels are cleared.
		            if (ts.getTupleCount() == 0) {
		                ts.addTuple(rem[0]);
		                ((VisualItem)rem[0]).setFixed(false);
		                nodeHasFocus = false;
		                uniquename.setText("  ");
		                details.setText(null);
		                ensemblPanel.setText(null);
		            }
		            
		            // Running draw_action also restarts the layout through runAfter, so the new
		            // fill color appears at once.
		            m_vis.run(draw_action);
		        }
		    }
		);
		
		// Pinned (focused) nodes fill with a red tone, highlighted nodes with orange, and all
		// others with pale blue.
		ColorAction fill = new ColorAction(nodes, VisualItem.FILLCOLOR, ColorLib.rgb(200,200,255));
		fill.add(VisualItem.FIXED, ColorLib.rgb(255,100,100));
		fill.add(VisualItem.HIGHLIGHT, ColorLib.rgb(255,200,125));
		// Node size follows SUPPORT, and ConnexusForceLayout reads that size back for its spring
		// lengths.
		DataSizeAction dataSize = new DataSizeAction(nodes, SUPPORT);
		dataSize.setScale(1);
		
		ActionList repaint = new ActionList();
		repaint.add(dataSize);
		repaint.add(fill);
		// A color int of 0 has zero alpha, so node outlines are not drawn.
		repaint.add(new ColorAction(nodes, VisualItem.STROKECOLOR, 0));
		repaint.add(new ColorAction(nodes, VisualItem.TEXTCOLOR, ColorLib.rgb(0, 0, 0)));
		repaint.add(new ColorAction(edges, VisualItem.FILLCOLOR, ColorLib.gray(200)));
		repaint.add(new ColorAction(edges, VisualItem.STROKECOLOR, ColorLib.gray(200)));
		
		// Runs without end until it is cancelled; fill is repeated here so that pinning colors
		// update while the layout moves.
		ActionList animate = new ActionList(Activity.INFINITY);
		animate.add(new ConnexusForceLayout(graph));
		animate.add(fill);
		animate.add(new RepaintAction());
		
		m_vis.putAction(draw_action, repaint);
		m_vis.putAction(layout_action, animate);
		// Every run of draw_action is followed by the layout, so each redraw also restarts the
		// animation.
		m_vis.runAfter(draw_action, layout_action);
		
		// create a new Display
		display = new Display(m_vis);
		
		display.setSize(700,700); // set display size
		// Panning by half of the 700x700 size puts the graph's origin in the centre of the view.
		display.pan(350.0, 350.0);
		display.addItemBoundsListener(new FitOverviewListener());
		display.setForeground(Color.GRAY);
		display.setBackground(Color.WHITE);
		
		// add interactive controls
		display.addControlListener(new FocusControl(1));
		display.addControlListener(new DragControl());
		display.addControlListener(new PanControl());
		display.addControlListener(new ZoomControl());
		display.addControlListener(new WheelZoomControl());
		display.addControlListener(new ZoomToFitControl());
		display.addControlListener(new ControlAdapter() {
			public void itemEntered(VisualItem item, MouseEvent e) {
				
				// While a node is focused, hovering leaves its text in place.
				if (nodeHasFocus)
					return;
				
				Node node;
				try { node = (Node)item; } catch (Exception ex) { return; }
				String text = synonyms.getSynonyms(node.getString(UNIQUENAME)).toString();
               	
               	// shrink the title font until the text fits
               	Font font;
               	// The pre-decrement makes the first size tried 17, and the loop keeps shrinking
               	// until the synonym text is at most 700 pixels wide.
               	int fontsize = 18;
               	int maxwidth = 700;
               	do {
	               	font = FontLib.getFont("Tahoma", Font.BOLD, (--fontsize));
               	} while (display.getFontMetrics(font).stringWidth(text) > maxwidth);
               	
               	uniquename.setFont(font);
               	uniquename.setText(text);
               	int support = item.getInt(SUPPORT);
               	int querysetsize = data.getQuerySize();
               	text = "supp: " + support
               				+ " / " + querysetsize + " ( " + decformatter.format(100.0 * support / querysetsize)
               				+" % )      conf: " + pvlformatter.format(item.getDouble(CONFIDENCE))
               				+ "   inq: " + item.getBoolean(IN_QUERY_SET);
               	details.setText(text);
               	
               	Set<String> annoset = (Set<String>)item.get(ANNO_SET);
		               	
		        Set<String> members = data.getUnionQueryIDs(annoset);
               	text = "\nMEMBERS:";
               	// Hover lists the raw query IDs, one per line, after a header line.
               	for (String q : members)
               		text += "\n" + q;
               	
               	// shrink the members font until the list fits the panel height
               	fontsize = 14;
               	maxwidth = 100;
               	int maxheight = 600;
               	// Starting at 13, the size shrinks until the line height times (members + 2) fits
               	// in 600 pixels, stopping at size 2; with 40 members, each line may be at most
               	// about 14 pixels high.
               	do {
               		font = FontLib.getFont("Tahoma", Font.PLAIN, (--fontsize));
               	} while (display.getFontMetrics(font).getHeight()*(members.size()+2) > maxheight && fontsize > 2);
		               	
               	ensemblPanel.setFont(font);
               	ensemblPanel.setText(text);
               	
				
			}
			public void itemExited(VisualItem item, MouseEvent e) {
				
				if (nodeHasFocus)
					return;
				
				uniquename.setText("  ");
				details.setText(null);
				ensemblPanel.setText(null);
				
			}
		});
		
		display.setForeground(Color.GRAY);
		display.setBackground(Color.WHITE);
		m_vis.run(draw_action);
		
		this.add(display, BorderLayout.CENTER);
		
	}
	
	/**
	 * Records the trim flag, updates the button label to the action a click would take, and
	 * applies visibility to degree-0 nodes only; connected nodes are always shown.
	 */
	private void showUnconnected(boolean show) {
		
		unconnectedShown = show;
		
		Predicate hasedges =
			new AbstractPredicate() {
				public boolean getBoolean(Tuple t) {
					return ((Node)t).getDegree() != 0;
				}
			};
			
		Predicate noedges =
			new AbstractPredicate() {
				public boolean getBoolean(Tuple t) {
					return ((Node)t).getDegree() == 0;
				}
			};
			
		String buttonLabel = unconnectedShown ? "trim" : "full";
		filterUnconnectedButton.setText(buttonLabel);
		
		// The degree is that of the current graph, so this must run after each setGraph.
		m_vis.setVisible(nodes, noedges, unconnectedShown);
		m_vis.setVisible(nodes, hasedges, true);
		m_vis.run(draw_action);
		
	}
	
	/**
	 * Replaces the graph group under the same name, so the actions registered against that name
	 * keep working; showUnconnected is expected to follow.
	 */
	public void setGraph(Graph graph) {
        
		// update renderer for appropriate label field
		((LabelRenderer)
			((DefaultRendererFactory)m_vis.getRendererFactory()).getDefaultRenderer()).setTextField(DISPLAY);

        // update graph
		m_vis.removeGroup(Connexus.graph);
        m_vis.addGraph(Connexus.graph, graph);
        // Edges are made non-interactive, so hover and click controls only ever see nodes.
        m_vis.setValue(edges, null, VisualItem.INTERACTIVE, Boolean.FALSE);
    }
    
	/**
	 * Standalone entry point; closing the demo window ends the JVM.
	 */
	public static void main(String[] args) {
		UILib.setPlatformLookAndFeel();
		JFrame frame = demo();
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);	
	}
	
	public static JFrame demo() {
        // The file name is resolved against the working directory, and a load failure exits with
        // status 1.
        String qfname = "list6.connexus.tsv";
        
        Interlocution data = null;
        try {
        	data = Interlocution.parseInterlocution(new File(qfname));
        	
        	System.out.println("Loaded");
        	
        } catch (Exception e) {
        	System.out.println("error loading " + e.toString());
        	System.exit(1);
        }
        
        final Connexus view = new Connexus(data);
        JFrame frame = new JFrame("h o c u s l o c u s | c o n n e x u s");
        
        frame.setContentPane(view);
		
		frame.addWindowListener(new WindowAdapter(){
            
            // The infinite layout runs only while the window is active and is cancelled when it
            // loses focus.
            public void windowActivated(WindowEvent windowEvent) {
                view.m_vis.run (layout_action);
            }

            public void windowDeactivated (WindowEvent windowEvent) {
                view.m_vis.cancel (layout_action);
            }
        
        });
        
		frame.pack(); // layout components in window
		frame.setVisible(true); // show the window
        return frame;
    }
	
	/**
	 * Refits the view to the items' bounds, but only after they have moved by more than a
	 * screen-scaled margin, so small layout jitter does not refit the view on every frame.
	 */
	public static class FitOverviewListener implements ItemBoundsListener {
        private Rectangle2D m_bounds = new Rectangle2D.Double();
        private Rectangle2D m_temp = new Rectangle2D.Double();
        private double m_d = 15;
        
        public void itemBoundsChanged(Display d) {
            d.getItemBounds(m_temp);
            // Pads the bounds by 25 screen pixels, converted to graph units through the current
            // scale.
            GraphicsLib.expand(m_temp, 25/d.getScale());
            
            double dd = m_d/d.getScale();
            double xd = Math.abs(m_temp.getMinX()-m_bounds.getMinX());
            double yd = Math.abs(m_temp.getMinY()-m_bounds.getMinY());
            double wd = Math.abs(m_temp.getWidth()-m_bounds.getWidth());
            double hd = Math.abs(m_temp.getHeight()-m_bounds.getHeight());
            // Example: at scale 0.5 the threshold is 30 units, so a 20-unit shift of the minimum x
            // leaves the view as it is.
            if ( xd > dd || yd > dd || wd > dd || hd > dd ) {
                m_bounds.setFrame(m_temp);
                DisplayLib.fitViewToBounds(d, m_bounds, 0);
            }
        }
    }
}
