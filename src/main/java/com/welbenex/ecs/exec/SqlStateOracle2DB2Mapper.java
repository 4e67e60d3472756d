/*
 * Loads a fixed table of error-code rows into the inherited sqlStatesMap, one SqlStateMap per row,
 * when the object is constructed. Each row pairs a source error with a target SQLCODE, SQLSTATE
 * and message, and several source codes can share one target.
 */
package com.welbenex.ecs.exec;

public class SqlStateOracle2DB2Mapper extends SqlStatesAbstractMapper {
    
    public void initialize() {};

    /**
     * Columns are: source numeric code, source five-character code, an extra column that is empty
     * in every row, target numeric SQLCODE, target SQLSTATE, message. The numeric columns must be
     * empty or parse as an int.
     */
    String[][] mappings = {
    { "1403",  "01403", "",                  "100",  "02000", "No data found"}, 
    { "",      "02291", "",                  "-530", "23503", "Parent not found (insert/update/delete)"},
    { "",      "02292", "",                  "-532", "23504", "Child not found (delete)"},
    { "",      "20980", "",                  "-551", "42501", "User does not have package privilege for operation"},
    { "",      "20982", "",                  "-551", "42501", "User does not have package privilege for operation"},
    { "",      "01031", "",                  "-551", "42501", "Insufficient privilege to perform operation on object"},
    { "",      "00001", "",                  "-803", "23505", "Unique constraint violation"},
    { "",      "01422", "",                  "-811", "21000", "Exact fetch returns more than requested number of rows"},
    { "",      "01427", "",                  "-811", "21000", "Single-row subquery returns more than one row"},
    { "",      "01830", "",                  "-181", "22007", "Date format picture ends before converting entire input string"},
    { "",      "01841", "",                  "-181", "22007", "(Full) year must be between -4713 and +9999, and not 0"},
    { "",      "01843", "",                  "-181", "22007", "Bad month"},
    { "",      "01847", "",                  "-181", "22007", "Bad year"},
    { "",      "01858", "",                  "-181", "22007", "not numeric where numeric expected in date"},
    { "1861",  "22008", "",                  "-183", "22008", "An arithmetic operation on a DATE or TIMESTAMP has a result that is not within the valid range of dates"}  
    };
    

    public SqlStateOracle2DB2Mapper() {

        try {
            // The field initializer for mappings runs before this constructor body, so the table
            // is already filled here.
            for (int i=0; i<mappings.length; i++) {
                // empty numeric columns become null codes
                SqlStateMap ssm =   
                    new SqlStateMap(
                            (mappings[i][0].length()>0)? Integer.parseInt((mappings[i][0])):null, 
                            mappings[i][1], 
                            mappings[i][2],
                            (mappings[i][3].length()>0)?Integer.parseInt((mappings[i][3])):null, 
                            mappings[i][4], 
                            mappings[i][5]
                    );
                sqlStatesMap.add(ssm);
            }
        }
        catch (Exception err){
            // The loop is inside the try, so one bad row stops the load and leaves only the rows
            // before it in the map.
            err.printStackTrace();
        }
    }

}
