package org.elderio.interlocutor.data;

import cern.colt.bitvector.BitVector;
import cern.jet.stat.Probability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This holds the query ID list, the sizes of the control sets and one Locutus per term. A
 * Locutus' query bits index the query ID list, and it has one control bit vector per control
 * set. The control is either one population that the queries come from, or k selections.
 */
public class Interlocution {
    /**
     * Positions in every Locutus query vector index this array, so its order must stay as read
     * from the file.
     */
    private String [] queryIDs;
    private int [] controlSizes;
    private boolean population;
    private LinkedHashMap<String, Locutus> locuti = new LinkedHashMap<String, Locutus>();

    private Interlocution(String [] queryIDs, int [] controlSizes, boolean population){
        this.queryIDs = queryIDs;
        this.controlSizes = controlSizes;
        this.population = population;
    }

    /**
     * Reads a file of this form (tab-separated term lines):
     * <pre>
     * # queries 4 population 10        (or: selections 5 7 ..., or no controls at all)
     * Q1 Q2 Q3 Q4
     * termA   {0, 2}   {1, 4, 5}
     * </pre>
     * Each term line gives the positions of the queries that carry the term, then for each control
     * set the positions of its members that carry it.
     */
    public static Interlocution parseInterlocution(File file) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String [] header = line(reader, file, "header").trim().split("\\s+");
            // An empty kind means the header stopped after the query count, so there are no
            // controls.
            String kind = header.length > 3 ? header[3] : "";
            // Accepted forms: exactly "# queries N", "population" with exactly one size, or
            // "selections" with at least one size.
            if (header.length < 3 || !header[0].equals("#") || !header[1].equals("queries")
                    || !(kind.equals("") || (kind.equals("population") && header.length == 5)
                         || (kind.equals("selections") && header.length > 4))) {
                throw new Exception(file + ": header must be '# queries N [population M | selections M1 ... Mk]'");
            }
            // The sizes are the header fields after the kind: "population 10" gives {10},
            // "selections 5 7" gives {5, 7}. With no kind the length would be -1, hence the max.
            int [] controlSizes = new int[Math.max(0, header.length - 4)];
            for (int i = 0; i < controlSizes.length; i++) {
                controlSizes[i] = Integer.parseInt(header[i + 4]);
            }
            String [] ids = line(reader, file, "query IDs").trim().split("\\s+");
            // A count of N that is not a number fails here with NumberFormatException rather than
            // with this message.
            if (ids.length != Integer.parseInt(header[2])) {
                throw new Exception(file + ": " + ids.length + " query IDs, header says " + header[2]);
            }
            Interlocution data = new Interlocution(ids, controlSizes, kind.equals("population"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0) continue;
                // The split is on tabs only, so "{0, 2}" stays one field even though it contains a
                // space.
                String [] fields = line.split("\t");
                // The fields are the term, the query positions, then one field per control set, in
                // header order.
                if (fields.length != 2 + controlSizes.length) {
                    throw new Exception(file + ": term line needs " + (2 + controlSizes.length) + " fields: " + line);
                }
                BitVector [] controls = new BitVector[controlSizes.length];
                for (int i = 0; i < controls.length; i++) {
                    controls[i] = bits(fields[i + 2], controlSizes[i], file);
                }
                // A repeated term replaces the earlier vectors but keeps the term's first place in
                // the map's order.
                data.locuti.put(fields[0], new Locutus(fields[0], bits(fields[1], ids.length, file), controls));
            }
            return data;
        } finally {
            // The reader is closed even when a malformed line throws.
            reader.close();
        }
    }

    private static String line(BufferedReader reader, File file, String what) throws Exception {
        String line = reader.readLine();
        if (line == null) throw new Exception(file + ": no " + what + " line");
        return line;
    }

    /** parses "{0, 2, 5}" into a bit vector of the given size */
    private static BitVector bits(String field, int size, File file) throws Exception {
        String inner = field.trim();
        if (!inner.startsWith("{") || !inner.endsWith("}")) {
            throw new Exception(file + ": positions must be in braces: " + field);
        }
        inner = inner.substring(1, inner.length() - 1).trim();
        BitVector bits = new BitVector(size);
        // "{}" gives an all-clear vector. Splitting an empty string would yield one empty token
        // that parseInt rejects.
        if (inner.length() == 0) return bits;
        for (String position : inner.split(",")) {
            int p = Integer.parseInt(position.trim());
            // Duplicate positions are allowed and just set the same bit twice.
            if (p < 0 || p >= size) {
                throw new Exception(file + ": position " + p + " is outside 0.." + (size - 1) + ": " + field);
            }
            bits.set(p);
        }
        return bits;
    }

    public Set<String> getAllTerms(){
        // The terms come back in file order.
        return locuti.keySet();
    }

    public int getQuerySize(){
        return queryIDs.length;
    }

    public String [] getAllQueryIDs(){
        return queryIDs;
    }

    public boolean hasControls(){
        return controlSizes.length > 0;
    }

    public boolean populationIsControl(){
        return population;
    }

    /** the population's size when the control is a population, else the number of selections */
    public int getControlsCount(){
        // The one count means two things: members of the single population, or the number of
        // selections.
        return population ? controlSizes[0] : controlSizes.length;
    }

    /**
     * The members that carry every term (intersect: all of them for the empty set) or any of the
     * terms (union), of the queries when control is -1, else of that control set.
     */
    private BitVector combine(Set<String> terms, int control, boolean intersect){
        // Control -1 selects the query vectors. Any other value indexes controlSizes and each
        // Locutus' control bits.
        BitVector result = new BitVector(control < 0 ? queryIDs.length : controlSizes[control]);
        // Starting from all-set for the intersect makes the empty term set yield every member. The
        // union starts all-clear and yields none.
        if (intersect) result.not();
        for (String t : terms) {
            // Every term must be one read from the file. An unknown term gets null here and the
            // next line throws.
            Locutus locutus = locuti.get(t);
            BitVector bits = control < 0 ? locutus.getQueryBits() : locutus.getControlBits()[control];
            if (intersect) result.and(bits); else result.or(bits);
        }
        return result;
    }

    private Set<String> queryIDs(BitVector bits){
        Set<String> ids = new LinkedHashSet<String>();
        for (int i = 0; i < queryIDs.length; i++) {
            if (bits.getQuick(i)) ids.add(queryIDs[i]);
        }
        return ids;
    }

    private int [] controlCounts(Set<String> terms, boolean intersect){
        int [] counts = new int[controlSizes.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = combine(terms, i, intersect).cardinality();
        }
        return counts;
    }

    public Set<String> getIntersectQueryIDs(Set<String> terms){
        return queryIDs(combine(terms, -1, true));
    }

    public int getIntersectQueryCount(Set<String> terms){
        return combine(terms, -1, true).cardinality();
    }

    public Set<String> getUnionQueryIDs(Set<String> terms){
        return queryIDs(combine(terms, -1, false));
    }

    /** for each control set, how many of its members carry every term */
    public int [] getIntersectControlCounts(Set<String> terms){
        return controlCounts(terms, true);
    }

    /** p-value of the queries carrying every term against the controls; lower is more significant */
    public double getIntersectSignificance(Set<String> terms){
        return significance(terms, true);
    }

    /** p-value of the queries carrying any of the terms against the controls */
    public double getUnionSignificance(Set<String> terms){
        return significance(terms, false);
    }

    /**
     * With a population of size M of which c carry the terms, the chance that s or more of the n
     * queries carry them when each does with probability c/M. With k selections, the share of the
     * selections (and the queries themselves) whose frequency is at least the queries' s/n.
     */
    private double significance(Set<String> terms, boolean intersect){
        int s = combine(terms, -1, intersect).cardinality();
        // No controls, or no query carrying the terms, gives p = 1 without consulting the
        // controls.
        if (!hasControls() || s == 0) return 1;
        int [] controlCounts = controlCounts(terms, intersect);
        int n = queryIDs.length;
        if (population) {
            // binomialComplemented(k, n, p) sums the terms k+1..n, so passing s-1 gives P(X >= s).
            // For example, s=3, n=4, p=1/10 gives 4*0.001*0.9 + 0.0001 = 0.0037.
            return Probability.binomialComplemented(s - 1, n, controlCounts[0] / (double) controlSizes[0]);
        }
        // The count starts at 1 for the queries themselves, so the result is never below 1/(k+1).
        int atLeast = 1;
        for (int i = 0; i < controlCounts.length; i++) {
            // Ties count as reaching the queries: 2/4 against 0.6, 0.2 and 0.5 gives 3 of 4.
            if (controlCounts[i] / (double) controlSizes[i] >= s / (double) n) atLeast++;
        }
        return atLeast / (double) (controlCounts.length + 1);
    }
}
