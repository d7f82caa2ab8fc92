package org.elderio.crosseyed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 'Synonyms' stores Synonyms lists in a Set
 * If for instance you added list [ENSG00000000001],[TCGL00001], then added [ENSG00000000001],[SMALLRNA1] the latter call
 * would merge the two sets together.
 * This allows us to resolve syns file that may contain disjoint statements that mean the same thing
 */
public class Synonyms {
	private Set<List<String>> idSets = new HashSet<List<String>>();

	/**
	 * returns a list object that belongs to this set that contains the string
	 * provided
	 * @param syn
	 * @return List or null
	 */
	public List<String> getSynonyms(String syn)
	{
		// This is a linear scan over every group and every member, and it returns the first group
		// that contains syn.
		for (List<String> thisSet : idSets)
		{
			if (thisSet.contains(syn)) {
				return thisSet;
			}
		}
		return null;
	}

	/**
	 * adds List 'syns' to the set in collection specifically as its own new entry, will not merge with any other
	 * list that contains members of this list
	 */
	public void appendSet(List<String> syns)
	{
		this.idSets.add(syns);
	}

	/**
	 * adds List 'list' to the set in collection and merges if other sets contain members of 'list'
	 * @param list
	 * @param skipNonMatches if true disable add for synyonyms that don't merge
	 */
	public void addSynList(List<String> list, boolean skipNonMatches)
	{
		if (list.size() == 0) {
			return;
		}

		// This is a Set, so a list that matches several tokens is merged and removed only once.
		Set<List<String>> matchingSets = new HashSet<List<String>>();

		// find every set that contains this guy
		for (List<String> idSet : idSets)
		{
			for (int j = 0; j < list.size(); j++){
				if (idSet.contains(list.get(j)))
				{
					matchingSets.add(idSet);
				}
			}
		}

		// if no matching sets and we don't want to add these, return out
		if(matchingSets.size() == 0 && skipNonMatches == true)
		{
			return;
		}
		else
		{
			// merge all matching sets
			for (List<String> thisSet : matchingSets)
			{
				for (int j = 0; j < thisSet.size(); j++){
					// The caller's list is changed in place and is stored as the merged group.
					// Later changes by the caller are visible here, and if the list's hash changes
					// while it sits in the HashSet, removal can fail.
					if (list.contains(thisSet.get(j)) == false){
						list.add(thisSet.get(j));
					}
				}
				// Each absorbed group is removed so that every id stays in one stored list. This
				// does not hold for lists added through appendSet.
				this.idSets.remove(thisSet);
			}
			// add to our big set
			idSets.add(list);
		}
	}


	/**
	 * adds syn file to this Synonyms output
	 * @param synonyms
	 * @param skipNonMatches -- if random synonyms match nothing in 'idSets' then set will not be added
	 */
	public void mergeSynonymsFromFile(File synonyms, boolean skipNonMatches)throws Exception{
		BufferedReader reader;
		int linesParsed;
		try{
			reader
					= new BufferedReader(new InputStreamReader(new FileInputStream(synonyms)));
			linesParsed = 0;
		}catch(Exception e){
			throw new Exception("getGraphFromFileERR(31): Can't make BufferedReader from File "+e.toString());
		}
		try{
			String line=null;
			while(true){
				try{
					line = reader.readLine();
					if(line==null) break;
				}catch(Exception e){
					throw new Exception("EldeRioOmeletERROR: Couldn't read in line from gtf file! "+e.toString());
				}
				linesParsed++;
				if(linesParsed%100==0){
					System.out.println("Lines parsed:"+linesParsed+" "+line);
				}
				// Every whitespace character, ';', ',', '(', ')', '+' and '*' acts as a
				// single-character separator. Runs of separators give empty tokens, and the loop below
				// drops them.
				String[] tokens = line.split("[(\\s+)((\\s+)*\\;?\\,?(\\s+)*)]");
				List<String> thisList = new ArrayList<String>();
				for (int i = 0; i < tokens.length; i++){
					if(tokens[i].equals("") == false){
						thisList.add(tokens[i]);
					}
				}
				addSynList(thisList, skipNonMatches);
			}
		}finally{
			reader.close();
		}
	}

}
