/*
 * Loads a fixed table of error translations into the inherited sqlStatesMap when the mapper is
 * constructed, adding one SqlStateMap per row. Each row lists, in order, the source code, source
 * state, source message, target code, target state and target message, matching the six-argument
 * SqlStateMap constructor.
 */
package com.welbenex.ecs.exec;

public class SqlStateOracle2DB2Mapper extends SqlStatesAbstractMapper {
	
	String[][] mappings = {
			{ "00002", "02000","C5:${1}","100","02000","No data found" },
            { "01403", "02000","","100","02000","No data found" },
            { "02291", "23000","","-530","23503",""},
            { "02292", "23000","constraint (${1}) violated | - ${2}","-532","23504","Child not found (delete)"},
            { "20980", "","","-551","42501","User does not have package privilege for operation"},
            { "20982", "","","-551","42501","User does not have package privilege for operation"},
            { "01031", "","","-551","42501","Insufficient privilege to perform operation on object"},
            { "00001", "23000","","-803","23505","Unique constraint violation"},
            { "01422", "","","-811","21000","Exact fetch returns more than requested number of rows"},
            { "01427", "","","-811","21000","Single-row subquery returns more than one row"},
            { "01830", "22008","","-181","22007","Date format picture ends before converting entire input string"},
            { "01841", "22008","","-181","22007","(Full) year must be between -4713 and +9999, and not 0"},
            { "01843", "22008","","-181","22007","Bad month"},
            { "01847", "22008","","-181","22007","Bad year"},
            { "01858", "22008","","-181","22007","not numeric where numeric expected in date"}
		};
	
	public SqlStateOracle2DB2Mapper() {
		try {
			for (int i = 0; i < mappings.length; i++) {
				// Code columns are parsed to Integer, and an empty code string becomes null; for
				// example, the row starting "01403" gives source code 1403 and target code 100,
				// and "-530" parses to -530.
				SqlStateMap ssm = new SqlStateMap(
						mappings[i][0].length()>0?Integer.parseInt(mappings[i][0]):null,
						mappings[i][1],
						mappings[i][2],
						mappings[i][3].length()>0?Integer.parseInt(mappings[i][3]):null,
						mappings[i][4],
						mappings[i][5]
				);
				this.sqlStatesMap.add(ssm);
			}
		} catch(Exception err) {
			err.printStackTrace();
		}
	}

	@Override
	public void initialize() {
		
	}

	
}
