package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.FileReader;

public class SqlStatesFileMapper extends SqlStatesAbstractMapper {

	public final String SQLCODESTATEMAPPER = "SQLCODESTATEMAPPER";
	
	@Override
	public void initialize() {
		// The mapping file is read only when this system property names a path; otherwise the list
		// stays empty.
		String filename = System.getProperty(SQLCODESTATEMAPPER);
		if(filename != null) {
			try {
				/* 1) file format (tab separated): SourceCode	SourceState	SourceMessage	TargetCode	TargetState	TargetMessage 
				 *       an empty code means it is missing and null; lines starting with # are skipped.
				 */
				BufferedReader csreader = new BufferedReader( new FileReader(filename));
				String line = csreader.readLine();
				while(line != null) {
					if(!line.startsWith("#")) {
						// The limit of 6 keeps trailing empty fields, so a line with empty
						// trailing columns still has 6 values.
						String[] vals = line.split("\t", 6);
						if(vals.length == 6) {
							// A non-numeric code throws NumberFormatException, which the catch
							// below reports; entries already added are kept.
							SqlStateMap ssm = new SqlStateMap(	vals[0].length() > 0 ? Integer.valueOf(Integer.parseInt(vals[0])) : null, 
																vals[1], vals[2], 
																vals[3].length() > 0 ? Integer.valueOf(Integer.parseInt(vals[3])) : null, 
																vals[4], vals[5]);
							this.sqlStatesMap.add(ssm);
						}
					}
					line = csreader.readLine();
				}
				csreader.close();
			}catch(Exception err) {
				// On an exception, close is skipped and the reader is left open.
				err.printStackTrace();
			}
			
		}
		
	}
	
}
