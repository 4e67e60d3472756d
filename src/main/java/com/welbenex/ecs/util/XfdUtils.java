package com.welbenex.ecs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Generates table DDL, per-layout views and helper SQL functions from an XFD XML file, for several
 * databases. All output goes to System.out, which is swapped for a file when an output path is
 * given.
 */
public class XfdUtils {

    public static enum Database { POSTGRES, MYSQL, DB2, ORACLE, MSSQL_SERVER }

    private static String currLayout;
    private static String fieldName;
    private static HashMap<String,String> whereList;
    /**
     * This maps upper-cased field names to the SQL expressions that pull each one out of the data
     * column. It is static and shared by all callers.
     */
    private static HashMap<String,String> field2ColumnMap = new HashMap<String,String>();

    /*
     *
     * Command line entry point
     *
     */
    public static void main( String[] args)
    {
        // Only the XFD path is required. Without a second argument the DDL goes to stdout.
        if(args.length < 1) {
            throw new IllegalArgumentException("Arguments required ==> Input:xfd_xml_file, [Output:outputDDL_file]");
        } // -- end of checking arguments

        String inputXfd  = args[0];
        String outputDDL = null;
        if(args.length > 1) {
            outputDDL = args[1];
        }

        // The command line always produces Postgres DDL without varchar and with no keys.
        generateDDL(inputXfd,outputDDL);
    }

    /*
     *
     * returns String List of columns
     *
     */

    public static List<String> generateColumnList(String inputXfd) {
        List<String> columnList  = new ArrayList<String>();

        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            // The reader is not closed by this method.
            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String len     = null;
                    String piclen  = null;
                    String offset  = null;
                    String place   = null;
                    String type    = null;
                    int offsetInt  = 0;

                    if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name"))  {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    // A non-numeric offset attribute ends the whole JVM with exit
                                    // status 99, not just this call. Callers and any host
                                    // application lose control at that point.
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // The XML offset is zero-based, but SQL substring positions start
                                // at 1, so the stored offset is moved up by one here. For example,
                                // offset="0" gives offsetInt 1. In this method offsetInt is never
                                // read after this point, so the parse serves only to reject a
                                // non-numeric offset.
                                offsetInt++;
                            }
                        }

                        // Columns whose sqltype is "B" are left out of the list; every other type,
                        // including unknown ones, is kept. A column element with no sqltype
                        // attribute throws NullPointerException here. The catch-all below prints
                        // that exception and returns the columns gathered so far.
                        if (!type.equals("B")) {
                            columnList.add(colName);
                        }

                    }
                }
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.out.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.out.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(columnList);
    }

    //
    //
    // DDL Processing
    //
    //

    public static void generateDDL(String inputXfd) {
        generateDDL(inputXfd, null);
    }

    /*
     *
     * Entry point with default postgres DDL text
     *
     */

    public static void generateDDL(String inputXfd, String outputDDL) {
        generateDDL(inputXfd, outputDDL, Database.POSTGRES, false);
    }

    /*
     *
     * Entry point with specific DDL text
     *
     */

    public static void generateDDL(String inputXfd, String outputDDL, Database dbType, boolean useVarchar) {
        generateDDL(inputXfd, outputDDL, dbType, useVarchar, null, null);
    }

    /*
     *
     * Entry point primary key support
     *
     */

    public static void generateDDL(String inputXfd, String outputDDL, Database dbType, boolean useVarchar, List<String> pKey, List<String> aKey) {
        generateDDL(inputXfd, outputDDL, dbType, useVarchar, pKey, aKey, null);
    }

    /*
     *
     * Entry point by table name
     *
     */

    public static void generateDDL(String inputXfd, String outputDDL, Database dbType, boolean useVarchar, List<String> pKey, List<String> aKey, String tblname) {
        // The DDL is written through System.out, which is swapped for a file when outputDDL is
        // given. The finally block puts it back, but the file stream is not closed here.
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            // The first column line starts with a space, and later lines start with ",", so the
            // list has no trailing comma.
            String comma   = " ";
            boolean commaIsOn = false;
            String tableName = null;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String piclen  = null;
                    String usage   = null;
                    String place   = null;
                    String type    = null;

                    inner:
                    if (xmlStreamReader.getLocalName().equals("dataset")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                tableName = xmlStreamReader.getAttributeValue(i);
                            }
                        } //close attr

                        if (tblname != null) {
                            tableName = tblname;
                        }
                        System.out.println("CREATE TABLE " + tableName);
                        System.out.println("(");
                    } //close inner
                    else {
                        if (xmlStreamReader.getLocalName().equals("column")) {

                            attr:
                            for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                                String name = xmlStreamReader.getAttributeLocalName(i);

                                if (name.equals("name")) {
                                    colName = xmlStreamReader.getAttributeValue(i);
                                } else if (name.equals("sqltype")) {
                                    type = xmlStreamReader.getAttributeValue(i);
                                } else if (name.equals("piclen")) {
                                    piclen = xmlStreamReader.getAttributeValue(i);
                                } else if (name.equals("place")) {
                                    place = xmlStreamReader.getAttributeValue(i);
                                } else if (name.equals("usage")) {
                                    usage = xmlStreamReader.getAttributeValue(i);
                                }

                            } //close attr

                            // Type "A" becomes a character column sized by piclen. A column
                            // without sqltype throws here, and the catch-all prints it and leaves
                            // the DDL unfinished.
                            if (type.equals("A")) {
                                if (useVarchar) {

                                    // The varchar spelling depends on the database, and every
                                    // target except Postgres uses VARCHAR. Without useVarchar,
                                    // CHAR is used.
                                    switch (dbType) {
                                        // others will just use the default
                                        case POSTGRES:
                                            sqlType = "CHAR VARYING";
                                            break;
                                        case MYSQL:
                                            sqlType = "VARCHAR";
                                            break;
                                        case DB2:
                                            sqlType = "VARCHAR";
                                            break;
                                        case ORACLE:
                                            sqlType = "VARCHAR";
                                            break;
                                        default:
                                            sqlType = "VARCHAR";
                                    }
                                } else {
                                    sqlType = "CHAR";
                                }
                                sqlSize = piclen;
                                // Each name is padded to 35 characters and each type to 15, so the
                                // columns line up. For example, a column CUST-ID of type A with
                                // piclen 10 prints as " CUST-ID" followed by "CHAR(10)".
                                System.out.println(comma + String.format("%1$-35s%2$-15s", colName, sqlType + "(" + sqlSize + ")"));

                            } else {
                                if (type.equals("NZ") || type.equals("NP")) {
                                    sqlType = "NUMERIC";
                                    // The place value becomes the scale. For example, piclen 7
                                    // with place 2 gives NUMERIC(7,2), and with no place it gives
                                    // NUMERIC(7).
                                    sqlSize = piclen + (place != null ? ("," + place) : "");
                                    System.out.println(comma + String.format("%1$-35s%2$-15s", colName, sqlType + "(" + sqlSize + ")"));
                                } else { // assume B aka binary
                                    // Any type other than A, NZ or NP is written as a plain
                                    // INTEGER without a size.
                                    sqlType = "INTEGER";
                                    sqlSize = piclen;
                                    System.out.println(comma + String.format("%1$-35s%2$-15s", colName, sqlType));

                                }

                            }
                            // leaving the comma off as it is the first column
                            if (commaIsOn != true) {
                                comma = ",";
                                commaIsOn = true;
                            }
                        } // close column
                    }
                } // close root
            }  // close outer

            // This closes the column list. It prints even if no dataset was found.
            System.out.println(");");
            // The primary key is added in a separate ALTER TABLE named "<table>_pk". The aKey
            // argument is not used in this method.
            if (pKey != null && !pKey.isEmpty()) {
                System.out.println(); // adds a blank line
                System.out.println("ALTER TABLE " + tableName);
                System.out.println("  ADD CONSTRAINT " + tableName + "_pk");
                StringBuffer keyListBuffer = new StringBuffer();
                boolean isFirstItem = true;
                // The key columns are joined with commas and no spaces. For example, [A, B] gives
                // "A,B".
                for (String s : pKey) {
                    if (isFirstItem) {
                        isFirstItem = false;
                    } else {
                        keyListBuffer.append(",");
                    }
                    keyListBuffer.append(s);
                }
                System.out.println("    PRIMARY KEY (" + keyListBuffer.toString() + ");");
            }

        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // stdout is restored only when it was redirected, and this runs on every exit path.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    // ---------------------------------------------------------
    //
    // start views
    //
    // ---------------------------------------------------------


    public static void generateView(String inputXfd) {
        generateView(inputXfd, null);
    }

    /*
     *
     * Entry point with default postgres SQL text
     *
     */

    public static void generateView(String inputXfd, String outputSQL) {
        generateView(inputXfd, outputSQL, Database.POSTGRES, false);
    }

    /*
     *
     * Entry point with specific SQL text
     *
     */

    public static void generateView(String inputXfd, String outputSQL, Database dbType, boolean useVarchar) {
        generateView(inputXfd, outputSQL, dbType,useVarchar,false,null,null,null,null);
    }

    public static void generateView(String inputXfd, String outputSQL, Database dbType, boolean useVarchar,
                                    boolean isMaterialized) {
        generateView(inputXfd, outputSQL, dbType,useVarchar,isMaterialized,null,null,null,null);
    }

    public static void generateView(String inputXfd, String outputSQL, Database dbType, boolean useVarchar,
                            boolean isMaterialized, String tblName,String _currLayout, String _fieldName,
                                    HashMap<String,String> _whereList ) {
        // The where-clause settings are kept in static fields for generateViewWhere. This makes
        // view generation depend on shared state, so concurrent calls interfere with each other.
        currLayout = _currLayout;
        fieldName = _fieldName;
        whereList = _whereList;

        // MySQL and SQL Server have no materialized option, so isMaterialized is ignored for them.
        switch(dbType) {
            case POSTGRES:
                generatePostgresView(inputXfd, outputSQL, useVarchar, isMaterialized,tblName);
                break;
            case MYSQL:
                generateMySQLView(inputXfd, outputSQL, useVarchar, tblName);
                break;
            case DB2:
                generateDB2View(inputXfd, outputSQL, useVarchar, isMaterialized,tblName);
                break;
            case ORACLE:
                generateOracleView(inputXfd, outputSQL, useVarchar, isMaterialized,tblName);
                break;
            case MSSQL_SERVER:
                generateSQLServerView(inputXfd, outputSQL, useVarchar, tblName);
                break;
            default:
                //POSTGRES
                generatePostgresView(inputXfd, outputSQL, useVarchar);
        }
    }

    /*
     *
     * Mapping from index field name to dbms column
     *
     */
    public static void generateField2ColumnMapping(String inputXfd, boolean useVarchar, String tblName, Database dbType) {
        // The map is cleared before each fill so that columns from a previous table do not match.
        field2ColumnMap.clear();

        switch(dbType) {
            case POSTGRES:
                generatePostgresField2ColumnMapping(inputXfd, useVarchar, tblName);
                break;
            case MYSQL:
                generateMySQLViewField2ColumnMapping(inputXfd, useVarchar, tblName);
                break;
            case DB2:
                generateDB2Field2ColumnMapping(inputXfd, useVarchar, tblName);
                break;
            case ORACLE:
                generateOracleField2ColumnMapping(inputXfd, useVarchar, tblName);
                break;
            case MSSQL_SERVER:
                generateSQLServerField2ColumnMapping(inputXfd, useVarchar, tblName);
                break;
            default:
                //POSTGRES
                generatePostgresField2ColumnMapping(inputXfd, useVarchar, tblName);
        }

    }

    //
    //
    // generate SQL Server Views
    //
    //

    public static void generateSQLServerView(String inputXfd, String outputSQL, boolean useVarchar) {
        generateSQLServerView(inputXfd, outputSQL, useVarchar, null);
    }

    public static void generateSQLServerView(String inputXfd, String outputSQL, boolean useVarchar,
                                     String tableName) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputSQL != null) {
                outPrintStream = new PrintStream(new File(outputSQL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);

            XMLStreamReader xmlStreamReader;
            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            String comma   = "";
            String layoutName   = "";
            boolean firstPass = true;
            boolean commaIsOn = false;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;

                    // Only the first group element that has a name attribute opens the view
                    // header. A group without a name leaves firstPass true, so it still prints a
                    // header, and the next named group prints another one. Later groups are
                    // otherwise skipped.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break attr;
                            }
                        } //close attr
                        // The view name is the table name plus the layout name, with its dots
                        // turned into underscores. For example, table "CUST" and layout "CUST.REC"
                        // give CUST_CUST_REC_view. Without a table name, the dataset name is used.
                        System.out.println("CREATE VIEW " + tableName +
                                "_" + layoutName.replaceAll("\\.","_") + "_view AS");
                        System.out.println("SELECT");
                    }
                    // skip group
                    else if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    // A bad offset ends the JVM with status 99. If stdout was
                                    // redirected to outputSQL at that point, the finally block
                                    // that restores it never runs.
                                    System.exit(99);
                                }
                                // This converts the zero-based XML offset to the 1-based position
                                // that T-SQL substring expects. For example, offset="10" becomes
                                // 11.
                                offsetInt++;
                            }

                        } //close attr

                        // Type "A" is cast to char or varchar of size piclen, from the bytes at
                        // offset with length len.
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            String colExtract = "cast(substring([dbo].[" + tableName + "].[data],"+ offsetInt + "," + len + ") as " + sqlType + ") ";
                            System.out.println("     " + comma + colExtract + colName );
                        } else
                            // numerics
                        {

                            sqlType = "decimal";

                            String colExtract = "";

                            // Zoned values are converted by the helper function to text, then to
                            // decimal(piclen), scaled down by place, and then to
                            // decimal(piclen,place).
                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "convert(" + sqlType + sqlSize +
                                      ",convert(" + sqlType + "(" + piclen + "),[dbo].[zoned_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                        offsetInt + "," + len + "))) / power(10," + (place != null ? place : "0") + ")) ";
                                System.out.println("     " + comma + colExtract + colName);

                              // numeric zoned
                            } else // packed
                                if (type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if (place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    // This builds the decimal scale factor from place. For
                                    // example, place="2" gives the format "%02d" and the factor
                                    // ".01", and place="3" gives ".001". A non-numeric place falls
                                    // back to one digit, which gives ".1". A place of "0" gives
                                    // the format "%00d", which String.format rejects; the
                                    // catch-all below then stops the view part way.
                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    // sqlSize is built here but only printed for NZ columns.
                                    // Packed columns cast to a plain decimal and are scaled by the
                                    // factor inside the expression instead.
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "convert(" + sqlType +
                                            ",[dbo].[unpack_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                           offsetInt + "," + len + "))) *" + strValOfDec + " ";

                                    System.out.println("     " + comma + colExtract + colName);

                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";

                                    colExtract = "convert(" + sqlType +
                                            ",[dbo].[unpack_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                            offsetInt + "," + len + "))) ";

                                    System.out.println("     " + comma + colExtract + colName);

                                }

                            } else {
                                // sqlType and sqlSize are set here but not used in the extract
                                // text below, which depends only on intType.
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                //byte position, bytes_len
                                String intType = null;
                                // The integer width is chosen from half the digit count. For
                                // example, piclen 10 gives 5 and bigint, piclen 6 gives 3 and int,
                                // and piclen 4 gives 2 and smallint. A non-numeric or missing
                                // piclen throws here, and the catch-all ends the view.
                                if (Integer.valueOf(piclen) / 2 > 4) {
                                    intType = "bigint";
                                } else if (Integer.valueOf(piclen) / 2 > 2) {
                                    intType = "int";
                                } else {
                                    intType = "smallint";
                                }
                                colExtract = "cast(substring([dbo].[" + tableName + "].[data]," +
                                            offsetInt + "," + len + ") as " + intType + ") ";

                                System.out.println("     " + comma + colExtract + colName);
                            }

                        }
                        // The comma is switched on after the first column, so every later select
                        // item starts with ",". This produces a list with no trailing comma.
                        if (commaIsOn != true) {
                            comma = ",";
                            commaIsOn = true;
                        }

                    } // close column
                }
                // column
            }
            // The WHERE clause has to come after FROM and before the closing ";".
            // generateViewWhere prints to the same, possibly redirected, System.out.
            System.out.println("  FROM " + tableName);
            // generateViewWhere reads the static whereList, currLayout and fieldName set by
            // generateView, and field2ColumnMap. That map must already have been filled by
            // generateField2ColumnMapping for the same table. Otherwise no condition matches and
            // the WHERE clause is left out.
            generateViewWhere();
            System.out.println(";");
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The original stdout is restored only when it was replaced. The PrintStream opened
            // for outputSQL is not closed in this method.
            if(outputSQL != null) {
                System.setOut(origSysout);
            }
        }
    }

    public static void generateSQLServerField2ColumnMapping(String inputXfd, boolean useVarchar, String tableName) {

        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);

            XMLStreamReader xmlStreamReader;
            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;

                    if (xmlStreamReader.getLocalName().equals("column")) {

                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                // Column names are upper-cased for the key, because
                                // generateViewWhere looks names up upper-cased. This makes the
                                // match case-insensitive.
                                colName = xmlStreamReader.getAttributeValue(i).toUpperCase();
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            String colExtract = "cast(substring([dbo].[" + tableName + "].[data]," + offsetInt + "," + len + ") as " + sqlType + ") ";
                            // A later column with the same upper-cased name replaces the earlier
                            // entry in the map.
                            field2ColumnMap.put(colName, colExtract);
                        } else
                            // numerics
                        {

                            sqlType = "decimal";

                            String colExtract = "";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "convert(" + sqlType + sqlSize +
                                        ",convert(" + sqlType + "(" + piclen + "),[dbo].[zoned_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                        offsetInt + "," + len + "))) / power(10," + (place != null ? place : "0") + ")) ";
                                field2ColumnMap.put(colName, colExtract);

                                // numeric zoned
                            } else // packed
                            if (type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if (place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    // The scale factor is built the same way as in the view. For
                                    // example, place="2" gives ".01".
                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    colExtract = "convert(" + sqlType +
                                            ",[dbo].[unpack_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                            offsetInt + "," + len + "))) *" + strValOfDec + " ";

                                    field2ColumnMap.put(colName, colExtract);
                                } else {
                                    colExtract = "convert(" + sqlType +
                                            ",[dbo].[unpack_numeric_bytes](substring([dbo].[" + tableName + "].[data]," +
                                            offsetInt + "," + len + "))) ";
                                    field2ColumnMap.put(colName, colExtract);

                                }

                            } else {
                                //byte position, bytes_len
                                String intType = null;
                                if (Integer.valueOf(piclen) / 2 > 4) {
                                    intType = "bigint";
                                } else if (Integer.valueOf(piclen) / 2 > 2) {
                                    intType = "int";
                                } else {
                                    intType = "smallint";
                                }
                                colExtract = "cast(substring([dbo].[" + tableName + "].[data]," +
                                        offsetInt + "," + len + ") as " + intType + ") ";

                                field2ColumnMap.put(colName, colExtract);
                            }

                        }
                    } // close column
                }
                // column
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a WHERE clause built from the static whereList, with field names replaced by their
     * column expressions from field2ColumnMap. It prints nothing when whereList is null or when no
     * condition resolves to a column. currLayout and fieldName are those last set by generateView.
     */
    public static void generateViewWhere() {
        if(whereList == null) {
            // nothing to do here
            return;
        }

        ArrayList<String> conds = new ArrayList<String>();

        if(fieldName != null) {
            // This looks up the key "layout.field". Its value must have the left operand before
            // the first space, for example "AMT > 5". A value with no space throws
            // StringIndexOutOfBoundsException here.
            String key = currLayout + "." + fieldName;
            if(whereList.containsKey(key)) {
                // get the left operand
                String arg = whereList.get(key).substring(0,whereList.get(key).indexOf(' '));
                // find the dbms column
                String colName = field2ColumnMap.get(arg.toUpperCase());
                if(colName != null) {
                    // replaceAll treats the operand as a regex and replaces every occurrence of it
                    // in the condition, not only the left operand.
                    conds.add(whereList.get(key).replaceAll(arg,colName));
                }
            }
        }

        for (Map.Entry<String,String> es : whereList.entrySet()) {
            // Keys of the form "layout_field" add conditions for that layout. The part after
            // "layout_" is the field name, which is looked up upper-cased. When currLayout is
            // null, the prefix is the text "null_".
            if (es.getKey().startsWith(currLayout + "_")) {
                String colName = field2ColumnMap.get(es.getKey().substring(currLayout.length()+1).toUpperCase());
                if (colName != null) {
                    // The raw field name, as a regex, is replaced by the column expression
                    // throughout the condition value.
                    conds.add(es.getValue().replaceAll(es.getKey().substring(currLayout.length()+1),colName));
                }
            }
       }

        // The first condition prints bare and each later one starts with AND, so the conditions
        // are all combined with AND.
        if(conds.size() > 0) {
            System.out.println("WHERE ");
            boolean first = true;
            for(String cond : conds) {
                if(first) {
                    System.out.println(cond);
                    first = false;
                } else {
                    System.out.println("AND " + cond);
                }
            }
        }
    }

    //
    //
    // generate Oracle Views
    //
    //

    public static void generateOracleView(String inputXfd, String outputSQL, boolean useVarchar) {
        generateOracleView(inputXfd, outputSQL, useVarchar, false);
    }
    public static void generateOracleView(String inputXfd, String outputSQL, boolean useVarchar,
                                          boolean isMaterialized) {
        generateOracleView(inputXfd, outputSQL, useVarchar, isMaterialized, null);
    }
    public static void generateOracleView(String inputXfd, String outputSQL, boolean useVarchar,
                                          boolean isMaterialized, String tableName) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputSQL != null) {
                outPrintStream = new PrintStream(new File(outputSQL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            String comma   = "";
            boolean commaIsOn = false;
            String layoutName   = "";
            boolean firstPass = true;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;


                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break attr;
                            }
                        } //close attr

                        // The Oracle materialized view refreshes on commit and is built at once.
                        // The SELECT keyword follows the header lines in both branches.
                        if(isMaterialized) {
                            System.out.println("CREATE MATERIALIZED VIEW " + tableName +
                                    "_" + layoutName.replaceAll("\\.", "_") + "_view");
                            System.out.println("BUILD IMMEDIATE");
                            System.out.println("REFRESH FORCE");
                            System.out.println("ON COMMIT");
                            System.out.println("AS");
                            System.out.println("SELECT");
                        } else {
                            System.out.println("CREATE VIEW " + tableName +
                                    "_" + layoutName.replaceAll("\\.", "_") + "_view AS");
                            System.out.println("SELECT");
                        }
                    }
                    // skip group
                    else if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // This moves the zero-based offset to the 1-based position used by
                                // substring. For example, offset="0" gives 1.
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                                colExtract = "cast(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ") as " + sqlType + ")";

                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);
                        }
                        else
                          // numerics
                        {

                            sqlType = "decimal";

                            if(type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len  + ") / power(10," + (place != null ? place : "0") + ") as " +  sqlType + sqlSize +")";
                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);
                              // numeric zoned
                            }
                            else // packed
                            if(type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if(place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    // The scale factor comes from place. For example, place="2"
                                    // gives ".01", and the unpacked value is multiplied by it
                                    // before the cast to decimal(piclen,place).
                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                                }

                            }
                            else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                // The length is passed twice: once as the substring length and
                                // again as the byte count for blob_to_int.
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                System.out.println("     "  + comma + colExtract + " AS " + colName);
                            }

                        }
                        if(commaIsOn != true) {
                            comma = ",";
                            commaIsOn = true;
                        }

                    } // close column
                }
                // column
            }
            System.out.println("  FROM " + tableName);
            generateViewWhere();
            System.out.println(";");
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(outputSQL != null) {
                System.setOut(origSysout);
            }
        }

    }

    public static void generateOracleField2ColumnMapping(String inputXfd, boolean useVarchar, String tableName) {

        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;

                    if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i).toUpperCase();
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            colExtract = "cast(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") as " + sqlType + ")";

                            field2ColumnMap.put(colName, colExtract);
                        }
                        else
                        // numerics
                        {

                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len + ") / power(10," + (place != null ? place : "0") + ") as " + sqlType + sqlSize + ")";
                                field2ColumnMap.put(colName, colExtract);
                                // numeric zoned
                            } else // packed
                            if (type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if (place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                } else {
                                    sqlSize = "(" + piclen + ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                }

                            } else {
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                field2ColumnMap.put(colName, colExtract);
                            }
                        }
                    } // close column
                }
                // column
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    //
    // generate IBM DB2 Views
    //
    //

    public static void generateDB2View(String inputXfd, String outputSQL, boolean useVarchar) {
        generateDB2View(inputXfd, outputSQL, useVarchar, false);
    }
    public static void generateDB2View(String inputXfd, String outputSQL, boolean useVarchar,
                                       boolean isMaterialized) {
        generateDB2View(inputXfd, outputSQL, useVarchar, isMaterialized, null);
    }

    public static void generateDB2View(String inputXfd, String outputSQL, boolean useVarchar,
                                       boolean isMaterialized, String tableName) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputSQL != null) {
                outPrintStream = new PrintStream(new File(outputSQL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            String comma   = "";
            boolean commaIsOn = false;
            String layoutName   = "";
            boolean firstPass = true;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;

                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break attr;
                            }
                        } //close attr

                        // The materialized form for DB2 is a CREATE TABLE AS with an opening
                        // parenthesis. That parenthesis is closed by the FROM line after the
                        // columns.
                        if(isMaterialized) {
                            System.out.println("CREATE TABLE " +
                                    tableName + "_" + layoutName.replaceAll("\\.","_") + "_view AS");
                            System.out.println("(SELECT");
                        } else {
                            System.out.println("CREATE VIEW " +
                                    tableName + "_" + layoutName.replaceAll("\\.", "_") + "_view AS");
                            System.out.println("SELECT");
                        }
                    }
                    // skip group
                    else if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            colExtract = "cast(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") as " + sqlType + ")";

                            System.out.println("     " + comma + colExtract +
                                    " AS " + colName);
                        }
                        else
                        // numerics
                        {

                            sqlType = "decimal";

                            if(type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len  + ") / power(10," + (place != null ? place : "0") + ") as " +  sqlType + sqlSize +")";
                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);
                                // numeric zoned
                            }
                            else // packed
                            if(type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if(place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                                }

                            }
                            else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                System.out.println("     "  + comma + colExtract + " AS " + colName);
                            }

                        }
                        if(commaIsOn != true) {
                            comma = ",";
                            commaIsOn = true;
                        }

                    } // close column
                }
                // column
            }
            // The materialized DB2 form closes the select, then adds the deferred-refresh options,
            // ends the statement, and refreshes the table once. The WHERE text falls inside these
            // options, after the closing parenthesis.
            if(isMaterialized) {
                System.out.println("  FROM " + tableName + " )");
                generateViewWhere();
                System.out.println("DATA INITIALLY DEFERRED");
                System.out.println("REFRESH DEFERRED");
                System.out.println("MAINTAINED BY SYSTEM");
                System.out.println("ENABLE QUERY OPTIMIZATION");
                System.out.println(";");
                System.out.println(" ");
                // The refresh target has to match the name built in the CREATE TABLE line above,
                // with dots turned into underscores.
                System.out.println("REFRESH TABLE " + tableName + "_" + layoutName.replaceAll("\\.", "_") + "_view");
            } else {
                System.out.println("  FROM " + tableName);
                generateViewWhere();
            }
            // This closes either the REFRESH TABLE statement or the plain CREATE VIEW.
            System.out.println(";");
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(outputSQL != null) {
                System.setOut(origSysout);
            }
        }

    }

    static void generateDB2Field2ColumnMapping(String inputXfd, boolean useVarchar, String tableName) {

        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;


                    if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i).toUpperCase();
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            colExtract = "cast(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") as " + sqlType + ")";

                            field2ColumnMap.put(colName, colExtract);
                        }
                        else
                        // numerics
                        {

                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len + ") / power(10," + (place != null ? place : "0") + ") as " + sqlType + sqlSize + ")";
                                field2ColumnMap.put(colName, colExtract);
                                // numeric zoned
                            } else // packed
                            if (type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if (place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                } else {
                                    sqlSize = "(" + piclen + ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                }

                            } else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                field2ColumnMap.put(colName, colExtract);
                            }

                        }
                    } // close column
                }
                // column
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     //
    //
    // generate PostgreSQL Views
    //
    //

    public static void generatePostgresView(String inputXfd, String outputSQL, boolean useVarchar) {
        generatePostgresView(inputXfd, outputSQL, useVarchar, false);
    }

    public static void generatePostgresView(String inputXfd, String outputSQL, boolean useVarchar,
                                            boolean isMaterialized) {
        generatePostgresView(inputXfd, outputSQL, useVarchar, isMaterialized, null);
    }

    public static void generatePostgresView(String inputXfd, String outputSQL, boolean useVarchar,
                                            boolean isMaterialized, String tableName) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputSQL != null) {
                outPrintStream = new PrintStream(new File(outputSQL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            String comma   = "";
            boolean commaIsOn = false;
            String layoutName   = "";
            boolean firstPass = true;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;

                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break attr;
                            }
                        } //close attr
                        if(isMaterialized) {
                            System.out.println("CREATE MATERIALIZED VIEW " + tableName +
                                    "_" + layoutName.replaceAll("\\.", "_") + "_view AS");
                        } else {
                            System.out.println("CREATE VIEW " + tableName +
                                    "_" + layoutName.replaceAll("\\.", "_") + "_view AS");
                        }
                        System.out.println("SELECT");
                    }
                    // skip group
                    else if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        String colExtract = "";

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                // For Postgres the varchar option casts to unbounded character
                                // varying, so piclen is used only in the char form.
                                sqlType = "character varying";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                                 colExtract = "encode(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + "),'escape')::" + sqlType;

                            System.out.println("     " + comma + colExtract +
                                    " AS " + colName);
                        }
                        else
                        // numerics
                        {

                            sqlType = "numeric";

                            if(type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    String strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // When place is given, the result is cast to plain numeric and
                                    // scaled. For example, place="2" multiplies by .01, and the
                                    // digit count from piclen is not applied. Without place, it is
                                    // cast to numeric(piclen).
                                    colExtract = "zoned_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType + " * " + strValOfDec ;
                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";
                                    colExtract = "zoned_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType + sqlSize ;
                                }

                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                                // numeric zoned
                            }
                            else // packed
                            if(type.equals("NP")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    String strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // Packed values are unpacked to signed text, cast to numeric,
                                    // and scaled when place is given. For example, place="3"
                                    // multiplies by .001.
                                    colExtract =  "unpack_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")::" + sqlType + " * " + strValOfDec ;
                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";
                                    colExtract =  "unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType ;
                                }
                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);

                            }
                            else {
                                sqlSize = piclen + ",0";
                                // bytea_to_int in the helper script accepts only lengths 1 to 4
                                // and raises an error for any other length.
                                colExtract = "bytea_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                System.out.println("     "  + comma + colExtract + " AS " + colName);
                            }

                        }
                        if(commaIsOn != true) {
                            comma = ",";
                            commaIsOn = true;
                        }

                    } // close column
                }
                // column
            }
            System.out.println("  FROM " + tableName);
            generateViewWhere();
            if(isMaterialized) {
                System.out.println("WITH DATA");
            }
            System.out.println(";");
            // Postgres is the only generator here that closes its output stream before stdout is
            // restored in the finally block.
            if (outPrintStream != null) {
                outPrintStream.close();
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(outputSQL != null) {
                System.setOut(origSysout);
            }
       }
    }

    public static void generatePostgresField2ColumnMapping(String inputXfd, boolean useVarchar, String tableName) {

        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;

                    if (xmlStreamReader.getLocalName().equals("column")) {
                        // column
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i).toUpperCase();
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "character varying";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                                colExtract = "substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") ";
                            field2ColumnMap.put(colName,colExtract);
                        }
                        else
                        // numerics
                        {

                            sqlType = "numeric";

                            if(type.equals("NZ")) {
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    String strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    // The scale factor follows the view. For example, place="2"
                                    // gives " * .01".
                                    colExtract = "zoned_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType + " * " + strValOfDec ;
                                    field2ColumnMap.put(colName,colExtract);
                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";
                                    colExtract = "zoned_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType + sqlSize ;
                                    field2ColumnMap.put(colName,colExtract);
                                }


                                // numeric zoned
                            }
                            else // packed
                            if(type.equals("NP")) {
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    String strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    colExtract =  "unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType + " * " + strValOfDec ;
                                    field2ColumnMap.put(colName,colExtract);
                                }
                                else {
                                    colExtract =  "unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ")::" + sqlType ;
                                    field2ColumnMap.put(colName,colExtract);
                                }
                            }
                            else {
                                colExtract = "bytea_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";
                                field2ColumnMap.put(colName,colExtract);
                            }

                        }
                    } // close column
                }
                // column
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     //
    //
    // MySQL
    //
    //

    public static void generateMySQLView(String inputXfd, String outputSQL, boolean useVarchar) {
        generateMySQLView(inputXfd, outputSQL, useVarchar, null);
    }
    public static void generateMySQLView(String inputXfd, String outputSQL, boolean useVarchar,
                                         String tableName) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if(outputSQL != null) {
                outPrintStream = new PrintStream(new File(outputSQL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            String comma   = "";
            boolean commaIsOn = false;
            String layoutName   = "";
            boolean firstPass = true;

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;

                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break attr;
                            }
                        } //close attr

                        System.out.println("CREATE VIEW " + tableName +
                                "_" + layoutName.replaceAll("\\.","_") + "_view AS");
                        System.out.println("SELECT");
                    }
                    // skip group
                    else if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            colExtract = "cast(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") as " + sqlType + ")";

                            System.out.println("     " + comma + colExtract +
                                    " AS " + colName);
                        }
                        else
                            // numerics
                        {

                            sqlType = "decimal";

                            if(type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len  + ") / power(10," + (place != null ? place : "0") + ") as " +  sqlType + sqlSize +")";
                                System.out.println("     " + comma + colExtract +
                                        " AS " + colName);
                                // numeric zoned
                            }
                            else // packed
                            if(type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if(place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                            " AS " + colName);

                                }
                                else {
                                    sqlSize = "(" + piclen +  ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    System.out.println("     " + comma + colExtract +
                                            " AS " + colName);

                                }

                            }
                            else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                System.out.println("     "  + comma + colExtract + " AS " + colName);
                            }

                        }
                        if(commaIsOn != true) {
                            comma = ",";
                            commaIsOn = true;
                        }

                    } // close column
                }
                // column
            }
            System.out.println("  FROM " + tableName);
            generateViewWhere();
            System.out.println(";");
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(outputSQL != null) {
                System.setOut(origSysout);
            }
        }
    }

    public static void generateMySQLViewField2ColumnMapping(String inputXfd, boolean useVarchar, String tableName) {

        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This disables external entities
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            XMLStreamReader xmlStreamReader;

            xmlStreamReader = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(inputXfd)));

            outer:
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();

                if (event == XMLEvent.START_ELEMENT) {
                    String colName = null;
                    String sqlType = null;
                    String sqlSize = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    int offsetInt = 0;
                    String colExtract;

                    if (xmlStreamReader.getLocalName().equals("column")) {
                        attr:
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);

                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i).toUpperCase();
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }

                        } //close attr

                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if (useVarchar) {
                                sqlType = "varchar(" + sqlSize + ")";
                            } else {
                                sqlType = "char(" + sqlSize + ")";
                            }
                            //char type
                            colExtract = "cast(substring(" + tableName + ".data,"
                                    + offsetInt + "," + len + ") as " + sqlType + ")";

                            field2ColumnMap.put(colName, colExtract);
                        }
                        else
                        // numerics
                        {

                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + (place != null ? ("," + place) : "") + ")";
                                colExtract = "cast(zoned_numeric_bytes(" + tableName + ".data,"
                                        + offsetInt + "," + len + ") / power(10," + (place != null ? place : "0") + ") as " + sqlType + sqlSize + ")";
                                field2ColumnMap.put(colName, colExtract);
                                // numeric zoned
                            } else // packed
                            if (type.equals("NP")) {
                                int numOfZeros = 1;
                                String strValOfDec;
                                if (place != null) {
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException e) {
                                        numOfZeros = 1;
                                    }
                                    String format = "%0" + numOfZeros + "d";

                                    strValOfDec = numOfZeros > 0 ? "." + String.format(format, 1) : "1";
                                    sqlSize = "(" + piclen + "," + place + ")";

                                    colExtract = "cast((unpack_numeric_bytes(" + tableName + ".data," +
                                            offsetInt + "," + len + ") *" + strValOfDec + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                } else {
                                    sqlSize = "(" + piclen + ")";

                                    colExtract = "cast(unpack_numeric_bytes(" + tableName + ".data,"
                                            + offsetInt + "," + len + ") as " + sqlType + sqlSize + ")";

                                    field2ColumnMap.put(colName, colExtract);

                                }

                            } else {
                                colExtract = "blob_to_int(substring(" + tableName + ".data,"
                                        + offsetInt + "," + len + ")," + len + ")";

                                field2ColumnMap.put(colName, colExtract);
                            }

                        }
                    } // close column
                }
                // column
            }
        }
        catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the Postgres helper script. The first block sets bytea_output to escape for the
     * current database, which the view's encode(...,'escape') casts depend on. Lines that start
     * with "--" or are blank are dropped by returnPostgresFunctions but kept by
     * printPostgresFunctions.
     */
    private static String[] pg_helpers = {"-- Set bytea output in case default is set to hex                                             ",
            "DO $$                                                                                         ",
            "BEGIN                                                                                         ",
            "   execute 'alter database '||current_database()||' set bytea_output = ''escape''';           ",
            "END;                                                                                          ",
            "$$                                                                                            ",
            "   ;                                                                                          ",
            "                                                                                              ",
            "-- Function: public.bytea_to_int(bytea, integer)                                              ",
            "                                                                                              ",
            "-- DROP FUNCTION public.bytea_to_int(bytea, integer);                                         ",
            "                                                                                              ",
            "CREATE OR REPLACE FUNCTION public.bytea_to_int(                                               ",
            "    i_bytes bytea,                                                                            ",
            "    i_bytes_len integer)                                                                      ",
            "  RETURNS integer AS                                                                          ",
            "$BODY$               DECLARE                                                                  ",
            "      v_hex_bytes TEXT;                                                                       ",
            "      v_ret_val INTEGER;                                                                      ",
            "      b1 INTEGER;                                                                             ",
            "      b2 INTEGER;                                                                             ",
            "      b3 INTEGER;                                                                             ",
            "      b4 INTEGER;                                                                             ",
            "                                                                                              ",
            "   BEGIN                                                                                      ",
            "       IF i_bytes_len = 1 THEN                                                                ",
            "             b1 = get_byte(i_bytes, 0);                                                       ",
            "             v_ret_val = b1;                                                                  ",
            "       ELSE                                                                                   ",
            "          IF i_bytes_len = 2 THEN                                                             ",
            "                b1 = get_byte(i_bytes, 0);                                                    ",
            "                b2 = get_byte(i_bytes, 1);                                                    ",
            "                v_ret_val = (b1 << 8) + b2;                                                   ",
            "          ELSE                                                                                ",
            "             IF i_bytes_len = 3 THEN                                                          ",
            "                  b1 = get_byte(i_bytes, 0);                                                  ",
            "                  b2 = get_byte(i_bytes, 1);                                                  ",
            "                  b3 = get_byte(i_bytes, 2);                                                  ",
            "                  v_ret_val = (b1 << 16) + (b2 << 8) + b3;                                    ",
            "             ELSE                                                                             ",
            "                IF i_bytes_len = 4 THEN                                                       ",
            "                     b1 = get_byte(i_bytes, 0);                                               ",
            "                     b2 = get_byte(i_bytes, 1);                                               ",
            "                     b3 = get_byte(i_bytes, 2);                                               ",
            "                     b4 = get_byte(i_bytes, 3);                                               ",
            "                     v_ret_val = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;                    ",
            "                ELSE                                                                          ",
            "                    RAISE EXCEPTION 'Unimplemented integer size --> %', i_bytes_len           ",
            "                         USING HINT = 'Please check with programmer';                         ",
            "                END IF;                                                                       ",
            "             END IF;                                                                          ",
            "          END IF;                                                                             ",
            "       END IF;                                                                                ",
            "                                                                                              ",
            "       return v_ret_val;                                                                      ",
            "                                                                                              ",
            "   END;$BODY$                                                                                 ",
            "  LANGUAGE plpgsql VOLATILE                                                                   ",
            "  COST 100;                                                                                   ",
            "                                                                                              ",
            "                                                                                              ",
            "-- Function: public.pack_numeric_bytes(text, integer)                                         ",
            "                                                                                              ",
            "-- DROP FUNCTION public.pack_numeric_bytes(text, integer);                                    ",
            "                                                                                              ",
            "CREATE OR REPLACE FUNCTION public.pack_numeric_bytes(                                         ",
            "    i_numeric_string text,                                                                    ",
            "    i_pd_size integer)                                                                        ",
            "  RETURNS text AS                                                                             ",
            "$BODY$    DECLARE                                                                             ",
            "                                                                                              ",
            "      v_numeric_string TEXT;                                                                  ",
            "      v_hex_string TEXT := '';                                                                ",
            "      v_ret_pd_string TEXT := '';                                                             ",
            "      v_num_str_len INTEGER := 0;                                                             ",
            "      v_sign_ind INTEGER := 0;                                                                ",
            "      v_remainder INTEGER := 0;                                                               ",
            "      v_hex_size INTEGER := i_pd_size * 2;                                                    ",
            "   BEGIN                                                                                      ",
            "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
            "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
            "         into v_numeric_string;                                                               ",
            "       select encode(v_numeric_string::BYTEA,'hex') into v_hex_string;                        ",
            "       select length(v_hex_string) into v_num_str_len;                                        ",
            "                                                                                              ",
            "        FOR i IN 1 .. v_num_str_len LOOP                                                      ",
            "           v_remainder := i % 2;                                                              ",
            "           IF v_remainder = 0 THEN                                                            ",
            "              v_ret_pd_string := v_ret_pd_string || substring(v_hex_string,i,1);              ",
            "           END IF;                                                                            ",
            "        END LOOP;                                                                             ",
            "                                                                                              ",
            "        IF v_sign_ind = 0 THEN                                                                ",
            "           v_ret_pd_string := v_ret_pd_string || 'c'::TEXT;                                   ",
            "        ELSE                                                                                  ",
            "           v_ret_pd_string := v_ret_pd_string || 'd'::TEXT;                                   ",
            "        END IF;                                                                               ",
            "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
            "           v_ret_pd_string := lpad(v_ret_pd_string, v_hex_size, '0');                         ",
            "        ELSE                                                                                  ",
            "           v_remainder := length(v_ret_pd_string) - v_hex_size;                               ",
            "           v_ret_pd_string := substring(v_ret_pd_string from v_remainder);                    ",
            "        END IF;                                                                               ",
            "                                                                                              ",
            "        RETURN v_ret_pd_string;                                                               ",
            "    END;$BODY$                                                                                ",
            "  LANGUAGE plpgsql VOLATILE                                                                   ",
            "  COST 100;                                                                                   ",
            "                                                                                              ",
            "                                                                                              ",
            "-- Function: public.unpack_numeric_bytes(bytea, integer, integer)                             ",
            "                                                                                              ",
            "-- DROP FUNCTION public.unpack_numeric_bytes(bytea, integer, integer);                        ",
            "                                                                                              ",
            "CREATE OR REPLACE FUNCTION public.unpack_numeric_bytes(                                       ",
            "    i_bytes bytea,                                                                            ",
            "    i_bytes_start integer,                                                                    ",
            "    i_bytes_len integer)                                                                      ",
            "  RETURNS text AS                                                                             ",
            "$BODY$            DECLARE                                                                     ",
            "        v_length INTEGER;                                                                     ",
            "        v_hex_sign TEXT;                                                                      ",
            "        v_hex_string TEXT;                                                                    ",
            "        v_sign TEXT;                                                                          ",
            "        v_num_edited TEXT;                                                                    ",
            "                                                                                              ",
            "    BEGIN                                                                                     ",
            "        select encode(                                                                        ",
            "               substring(i_bytes ::bytea from i_bytes_start for i_bytes_len),'hex')           ",
            "         into v_hex_string;                                                                   ",
            "        select length(v_hex_string) into v_length;                                            ",
            "        select substring(v_hex_string from v_length for 1) into v_hex_sign;                   ",
            "        IF v_hex_sign = 'd' THEN                                                              ",
            "           v_sign := '-';                                                                     ",
            "        ELSE                                                                                  ",
            "           v_sign := '+';                                                                     ",
            "        END If;                                                                               ",
            "        select v_sign || substring(v_hex_string from 1 for (v_length - 1)::INTEGER)           ",
            "          into v_num_edited;                                                                  ",
            "                                                                                              ",
            "        RETURN v_num_edited;                                                                  ",
            "    END;$BODY$                                                                                ",
            "  LANGUAGE plpgsql VOLATILE                                                                   ",
            "  COST 100;                                                                                   ",
            "                                                                                              ",
            "                                                                                              ",
            "-- Function: public.zoned_numeric_bytes(bytea, integer, integer)                              ",
            "                                                                                              ",
            "-- DROP FUNCTION public.zoned_numeric_bytes(bytea, integer, integer);                         ",
            "                                                                                              ",
            "CREATE OR REPLACE FUNCTION public.zoned_numeric_bytes(                                        ",
            "    i_bytes bytea,                                                                            ",
            "    i_bytes_start integer,                                                                    ",
            "    i_bytes_len integer)                                                                      ",
            "  RETURNS text AS                                                                             ",
            "$BODY$            DECLARE                                                                     ",
            "        v_edit_str TEXT;                                                                      ",
            "        v_length INTEGER;                                                                     ",
            "        v_x_sign TEXT;                                                                        ",
            "        v_last_digit TEXT;                                                                    ",
            "        v_sign TEXT;                                                                          ",
            "        v_num_edited TEXT;                                                                    ",
            "                                                                                              ",
            "    BEGIN                                                                                     ",
            "      --RAISE INFO 'i_bytes --> %', i_bytes;                                                  ",
            "        select replace(replace(                                                               ",
            "            encode(substring(i_bytes from i_bytes_start for i_bytes_len),'escape'::text),' ','0'),'\\00','0')  ",
            "          into v_edit_str;                                                                    ",
            "        select length(v_edit_str) into v_length;                                              ",
            "        select substring(v_edit_str from v_length for 1) into v_x_sign;                       ",
            "      --RAISE INFO 'v_x_sign --> %', v_x_sign;                                                ",
            "       IF v_x_sign = 'p' or v_x_sign = '}' THEN                                               ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '0';                                                                ",
            "       ELSE IF v_x_sign = 'q' or v_x_sign = 'J' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '1';                                                                ",
            "       ELSE IF v_x_sign = 'r' or v_x_sign = 'K' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '2';                                                                ",
            "       ELSE IF v_x_sign = 's' or v_x_sign = 'L' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '3';                                                                ",
            "       ELSE IF v_x_sign = 't' or v_x_sign = 'M' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '4';                                                                ",
            "       ELSE IF v_x_sign = 'u' or v_x_sign = 'N' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '5';                                                                ",
            "       ELSE IF v_x_sign = 'v' or v_x_sign = 'O' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '6';                                                                ",
            "       ELSE IF v_x_sign = 'w' or v_x_sign = 'P' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '7';                                                                ",
            "       ELSE IF v_x_sign = 'x' or v_x_sign = 'Q' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '8';                                                                ",
            "       ELSE IF v_x_sign = 'y' or v_x_sign = 'R' THEN                                          ",
            "          v_sign := '-';                                                                      ",
            "          v_last_digit := '9';                                                                ",
            "        ELSE                                                                                  ",
            "           v_sign := '+';                                                                     ",
            "           v_last_digit := v_x_sign;                                                          ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "      --RAISE INFO 'v_sign --> %', v_sign;                                                    ",
            "      --RAISE INFO 'v_last_digit --> %', v_last_digit;                                        ",
            "        IF v_last_digit = '+' or v_last_digit = '-' THEN                                      ",
            "           select v_edit_str into v_num_edited;                                               ",
            "           select v_last_digit|| substring(v_edit_str from 1 for (v_length - 1))              ",
            "             into v_num_edited;                                                               ",
            "        ELSE                                                                                  ",
            "           select v_sign || substring(v_edit_str from 1 for (v_length - 1)) || v_last_digit   ",
            "             into v_num_edited;                                                               ",
            "        END If;                                                                               ",
            "                                                                                              ",
            "      --RAISE INFO 'v_num_edited --> %', v_num_edited;                                        ",
            "                                                                                              ",
            "        RETURN v_num_edited;                                                                  ",
            "    END; $BODY$                                                                               ",
            "  LANGUAGE plpgsql VOLATILE                                                                   ",
            "  COST 100;                                                                                   ",
            "                                                                                              ",
            "                                                                                              "};

    /**
     * These are MySQL-style helper functions, which are also given for DB2 and Oracle. The zoned
     * function calls log_msg, which is not created in this script, so that procedure has to exist
     * before the function can run.
     */
    private static String[] mysqlMariaDB_helpers = {"                                                                                              ",
            "--DROP FUNCTION blob_to_int;                                                                  ",
            "CREATE FUNCTION blob_to_int(                                                                  ",
            "    i_blob blob,                                                                              ",
            "    i_blob_len integer) RETURNS integer                                                       ",
            "BEGIN                                                                                         ",
            "      DECLARE v_ret_unsigned INTEGER UNSIGNED;                                                ",
            "      DECLARE v_hold_unsigned INTEGER UNSIGNED;                                               ",
            "      DECLARE v_ret_int INTEGER;                                                              ",
            "      DECLARE i INTEGER;                                                                      ",
            "                                                                                              ",
            "      select cast(conv(hex(i_blob),16,10) AS UNSIGNED) into v_ret_unsigned;                   ",
            "      IF v_ret_unsigned > 2147483647 THEN                                                     ",
            "           set v_hold_unsigned = cast((4294967296 - v_ret_unsigned) AS UNSIGNED);             ",
            "           set v_ret_int = cast(v_hold_unsigned AS SIGNED) * -1;                              ",
            "      ELSE                                                                                    ",
            "           set v_ret_int = cast(v_ret_unsigned AS SIGNED);                                    ",
            "      END IF;                                                                                 ",
            "                                                                                              ",
            "      RETURN v_ret_int;                                                                       ",
            "END                                                                                           ",
            ";                                                                                             ",
            "                                                                                              ",
            "--DROP FUNCTION pack_numeric_bytes;                                                           ",
            "CREATE FUNCTION pack_numeric_bytes(                                                           ",
            "    i_numeric_string text,                                                                    ",
            "    i_pd_size integer) RETURNS text                                                           ",
            "BEGIN                                                                                         ",
            "      DECLARE v_numeric_string TEXT;                                                          ",
            "      DECLARE v_hex_string TEXT;                                                              ",
            "      DECLARE v_ret_pd_string TEXT;                                                           ",
            "      DECLARE v_num_str_len INTEGER;                                                          ",
            "      DECLARE v_sign_ind INTEGER;                                                             ",
            "      DECLARE v_remainder INTEGER;                                                            ",
            "      DECLARE v_hex_size INTEGER;                                                             ",
            "      DECLARE i INTEGER;                                                                      ",
            "                                                                                              ",
            "                                                                                              ",
            "      SET v_hex_string = '';                                                                  ",
            "      SET v_ret_pd_string = '';                                                               ",
            "      SET v_num_str_len = 0;                                                                  ",
            "      SET v_sign_ind  = 0;                                                                    ",
            "      SET v_remainder = 0;                                                                    ",
            "      SET v_hex_size = i_pd_size * 2;                                                         ",
            "                                                                                              ",
            "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
            "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
            "         into v_numeric_string;                                                               ",
            "       select hex(v_numeric_string) into v_hex_string;                                        ",
            "       select length(v_hex_string) into v_num_str_len;                                        ",
            "                                                                                              ",
            "      SET i=0;                                                                                ",
            "      myloop:LOOP                                                                             ",
            "           SET i = i + 1;                                                                     ",
            "           IF i > v_num_str_len THEN                                                          ",
            "              LEAVE myloop;                                                                   ",
            "          END IF;                                                                             ",
            "           SET v_remainder = i % 2;                                                           ",
            "           IF v_remainder = 0 THEN                                                            ",
            "              select concat(v_ret_pd_string, substring(v_hex_string,i,1))                     ",
            "                into v_ret_pd_string;                                                         ",
            "           END IF;                                                                            ",
            "        END LOOP myloop;                                                                      ",
            "                                                                                              ",
            "        IF v_sign_ind = 0 THEN                                                                ",
            "           select concat(v_ret_pd_string, 'C') into v_ret_pd_string;                          ",
            "        ELSE                                                                                  ",
            "           select concat(v_ret_pd_string, 'D') into v_ret_pd_string;                          ",
            "        END IF;                                                                               ",
            "                                                                                              ",
            "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
            "           select lpad(v_ret_pd_string, v_hex_size, '0') into v_ret_pd_string;                ",
            "        ELSE                                                                                  ",
            "           SET v_remainder = length(v_ret_pd_string) - v_hex_size;                            ",
            "           IF v_remainder = 0 THEN                                                            ",
            "              SET v_remainder = 1;                                                            ",
            "          END IF;                                                                             ",
            "           select substring(v_ret_pd_string, v_remainder) into v_ret_pd_string;               ",
            "        END IF;                                                                               ",
            "                                                                                              ",
            "        RETURN (v_ret_pd_string);                                                             ",
            "END                                                                                           ",
            ";                                                                                             ",
            "                                                                                              ",
            "--DROP FUNCTION unpack_numeric_bytes;                                                         ",
            "CREATE FUNCTION unpack_numeric_bytes(                                                         ",
            "    i_bytes blob,                                                                             ",
            "    i_bytes_start integer,                                                                    ",
            "    i_bytes_len integer) RETURNS text                                                         ",
            "BEGIN                                                                                         ",
            " DECLARE v_length INTEGER;                                                                    ",
            " DECLARE v_hex_sign TEXT;                                                                     ",
            " DECLARE v_hex_string TEXT;                                                                   ",
            " DECLARE v_sign TEXT;                                                                         ",
            " DECLARE v_num_edited TEXT;                                                                   ",
            "                                                                                              ",
            "        select hex(substring(i_bytes,i_bytes_start, i_bytes_len)) into v_hex_string;          ",
            "        select length(v_hex_string) into v_length;                                            ",
            "        select substring(v_hex_string,v_length,1) into v_hex_sign;                            ",
            "        case v_hex_sign                                                                       ",
            "        when 'D' THEN                                                                         ",
            "           SET v_sign = '-';                                                                  ",
            "        ELSE                                                                                  ",
            "           SET v_sign = '+';                                                                  ",
            "        END case;                                                                             ",
            "        set v_length = v_length - 1;                                                          ",
            "        select concat(v_sign, substring(v_hex_string,1,v_length)) into v_num_edited;          ",
            "                                                                                              ",
            "        RETURN (v_num_edited);                                                                ",
            "END                                                                                           ",
            ";                                                                                             ",
            "                                                                                              ",
            "--DROP FUNCTION zoned_numeric_bytes;                                                          ",
            "                                                                                              ",
            "CREATE FUNCTION zoned_numeric_bytes(                                                          ",
            "    i_bytes blob,                                                                             ",
            "    i_bytes_start integer,                                                                    ",
            "    i_bytes_len integer)                                                                      ",
            "  RETURNS text                                                                                ",
            "                                                                                              ",
            "BEGIN                                                                                         ",
            "  DECLARE v_edit_str TEXT;                                                                    ",
            "  DECLARE v_length INTEGER;                                                                   ",
            "  DECLARE v_x_sign TEXT;                                                                      ",
            "  DECLARE v_last_digit TEXT;                                                                  ",
            "  DECLARE v_sign TEXT;                                                                        ",
            "  DECLARE v_num_edited TEXT;                                                                  ",
            "                                                                                              ",
            "        select replace(substring(i_bytes,i_bytes_start,i_bytes_len),' ','0')                  ",
            "          into v_edit_str;                                                                    ",
            "        call log_msg(concat('v_edit_str is: ', v_edit_str));                                  ",
            "        select length(v_edit_str) into v_length;                                              ",
            "        select substring(v_edit_str,v_length,1) into v_x_sign;                                ",
            "        call log_msg(concat('v_x_sign is: ', v_x_sign));                                      ",
            "                                                                                              ",
            "        IF v_x_sign = 'p' THEN                                                                ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '0';                                                            ",
            "        ELSE IF v_x_sign = 'q' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '1';                                                            ",
            "        ELSE IF v_x_sign = 'r' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '2';                                                            ",
            "        ELSE IF v_x_sign = 's' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '3';                                                            ",
            "        ELSE IF v_x_sign = 't' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '4';                                                            ",
            "        ELSE IF v_x_sign = 'u' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '5';                                                            ",
            "        ELSE IF v_x_sign = 'v' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '6';                                                            ",
            "        ELSE IF v_x_sign = 'w' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '7';                                                            ",
            "        ELSE IF v_x_sign = 'x' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '8';                                                            ",
            "        ELSE IF v_x_sign = 'y' THEN                                                           ",
            "           set v_sign = '-';                                                                  ",
            "           set v_last_digit = '9';                                                            ",
            "        ELSE                                                                                  ",
            "           set v_sign = '+';                                                                  ",
            "           set v_last_digit = v_x_sign;                                                       ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        END If;                                                                               ",
            "        select concat(v_sign, substring(v_edit_str,1,(v_length - 1)), v_last_digit)           ",
            "          into v_num_edited;                                                                  ",
            "                                                                                              ",
            "                                                                                              ",
            "        RETURN v_num_edited;                                                                  ",
            "END                                                                                           ",
            ";                                                                                             ",
            "                                                                                              "};

    /**
     * DB2 and Oracle share the MySQL helper text. Any value not listed falls back to the Postgres
     * helpers.
     */
    public static String returnDatabaseHelperFunctions(Database dbType) {
        switch(dbType) {
            case POSTGRES:
                return returnPostgresFunctions();
            case MYSQL:
            case DB2:
            case ORACLE:
                return returnMySQLMariaFunctions();
            case MSSQL_SERVER:
                return returnMsSQLFunctions();
            default:
                //POSTGRES
                return returnPostgresFunctions();
        }
    }
    public static String returnPostgresFunctions() {
        StringBuilder sb = new StringBuilder(5000);
        for(String line: pg_helpers)
        {
            // Comment lines and blank lines are dropped, and each kept line is trimmed and given a
            // leading space. This also strips the fixed-width padding.
            if(line.trim().startsWith("--") || line.trim().isEmpty()) {
                continue;
            }
            // Each kept line ends with a newline, so the statement separators stay on their own
            // lines.
            sb.append(" " + line.trim() + "\n");
        }
        return(sb.toString());
    }
    public static  String returnMySQLMariaFunctions() {
        StringBuilder sb = new StringBuilder(5000);
        for(String line: mysqlMariaDB_helpers)
        {
            if(line.trim().startsWith("--") || line.trim().isEmpty()) {
                continue;
            }
            sb.append(" " + line.trim() + "\n");
        }
        return(sb.toString());
    }

    /**
     * This is the SQL Server helper script. Its "GO" lines are batch separators for client tools
     * and are not T-SQL, so the text has to be run through a tool that splits on them. Each
     * function is dropped first when it exists, so rerunning the script recreates it.
     */
    private static String[] MSSQL_helpers = {"                                                                                              ",
            "IF OBJECT_ID(N'dbo.unpack_numeric_bytes') IS NOT NULL                                         ",
            "    BEGIN                                                                                     ",
            "        DROP FUNCTION [dbo].[unpack_numeric_bytes];                                           ",
            "    END                                                                                       ",
            "GO                                                                                            ",
            "                                                                                              ",
            "CREATE FUNCTION [dbo].[unpack_numeric_bytes] (@InputBinaryStr VARBINARY(256))                 ",
            "RETURNS VARCHAR(256)                                                                          ",
            "AS                                                                                            ",
            "    BEGIN                                                                                     ",
            "                                                                                              ",
            "        DECLARE @BinaryStr VARCHAR(256)                                                       ",
            "        DECLARE @StrLen INTEGER                                                               ",
            "                                                                                              ",
            "        SELECT @BinaryStr = convert(varchar,@InputBinaryStr,2)                                ",
            "                                                                                              ",
            "        SELECT @StrLen = len(@BinaryStr)                                                      ",
            "                                                                                              ",
            "        DECLARE @BinarySign CHAR                                                              ",
            "        SELECT @BinarySign = substring(@BinaryStr,@StrLen,1)                                  ",
            "                                                                                              ",
            "        DECLARE @Sign CHAR                                                                    ",
            "        IF @BinarySign = 'D'                                                                  ",
            "           SELECT @Sign = '-'                                                                 ",
            "        ELSE                                                                                  ",
            "           SELECT @Sign = '+'                                                                 ",
            "                                                                                              ",
            "        DECLARE @NumLen INTEGER                                                               ",
            "        SELECT @NumLen = @StrLen - 1                                                          ",
            "                                                                                              ",
            "        DECLARE @NumStr VARCHAR(256)                                                          ",
            "        SELECT @NumStr = @Sign + substring(@BinaryStr,1,@NumLen)                              ",
            "                                                                                              ",
            "        RETURN (SELECT @NumStr)                                                               ",
            "    END                                                                                       ",
            "GO                                                                                            ",
            "                                                                                              ",
            "IF OBJECT_ID(N'dbo.zoned_numeric_bytes') IS NOT NULL                                          ",
            "    BEGIN                                                                                     ",
            "        DROP FUNCTION [dbo].[zoned_numeric_bytes];                                            ",
            "    END                                                                                       ",
            "GO                                                                                            ",
            "                                                                                              ",
            "CREATE FUNCTION [dbo].[zoned_numeric_bytes] (@InputBinaryStr VARBINARY(256))                  ",
            "RETURNS VARCHAR(256)                                                                          ",
            "AS                                                                                            ",
            "    BEGIN                                                                                     ",
            "                                                                                              ",
            "        DECLARE @CharStr VARCHAR(256)                                                         ",
            "        DECLARE @StrLen INTEGER                                                               ",
            "                                                                                              ",
            "        SELECT @CharStr = convert(varchar,@InputBinaryStr)                                    ",
            "                                                                                              ",
            "        SELECT @StrLen = len(@CharStr)                                                        ",
            "                                                                                              ",
            "        DECLARE @OverPunchSign CHAR                                                           ",
            "        SELECT @OverPunchSign = substring(@CharStr,@StrLen,1)                                 ",
            "                                                                                              ",
            "        DECLARE @Sign CHAR                                                                    ",
            "       DECLARE @LastDigit CHAR                                                                ",
            "        IF @OverPunchSign = 'p'                                                               ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '0')                                                           ",
            "        ELSE IF @OverPunchSign = 'q'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '1')                                                           ",
            "        ELSE IF @OverPunchSign = 'r'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '2')                                                           ",
            "        ELSE IF @OverPunchSign = 's'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '3')                                                           ",
            "        ELSE IF @OverPunchSign = 't'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '4')                                                           ",
            "        ELSE IF @OverPunchSign = 'u'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '5')                                                           ",
            "        ELSE IF @OverPunchSign = 'v'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '6')                                                           ",
            "        ELSE IF @OverPunchSign = 'w'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '7')                                                           ",
            "        ELSE IF @OverPunchSign = 'x'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '8')                                                           ",
            "        ELSE IF @OverPunchSign = 'y'                                                          ",
            "           (SELECT @Sign = '-'                                                                ",
            "                 ,@LastDigit = '9')                                                           ",
            "       ELSE                                                                                   ",
            "          (SELECT @Sign = '+'                                                                 ",
            "                 ,@LastDigit = @OverPunchSign)                                                ",
            "                                                                                              ",
            "                                                                                              ",
            "        DECLARE @NumLen INTEGER                                                               ",
            "        SELECT @NumLen = @StrLen - 1                                                          ",
            "                                                                                              ",
            "        DECLARE @NumStr VARCHAR(256)                                                          ",
            "        SELECT @NumStr = @Sign + substring(@CharStr,1,@NumLen) + @LastDigit                   ",
            "                                                                                              ",
            "        RETURN (SELECT @NumStr)                                                               ",
            "    END                                                                                       ",
            "GO                                                                                            ",
            "                                                                                              "};

    public static  String returnMsSQLFunctions() {
        StringBuilder sb = new StringBuilder(5000);
        for(String line: MSSQL_helpers)
        {
            // The filter works as for the other scripts: "--" lines and blank lines are removed.
            // The GO lines stay.
            if(line.trim().startsWith("--") || line.trim().isEmpty()) {
                continue;
            }
            sb.append(" " + line.trim() + "\n");
        }
        return(sb.toString());
    }

    private static void printPostgresFunctions() {
        for(String line: pg_helpers) {
            System.out.println(line);
         }
        }
    private static void printMySQLFunctions() {
        for(String line: mysqlMariaDB_helpers) {
            System.out.println(line);
        }
    }
    private static void printSQLServerFunctions() {
        for(String line: MSSQL_helpers) {
            System.out.println(line);
        }
    }
    /**
     * This writes the helper functions for dbType and then createSqlText, redirected to outputDDL
     * when it is given. The helpers come first so the generated views can call them.
     */
    public static void printDatabaseHelperFunctions(String outputDDL, Database dbType, String createSqlText) {
        PrintStream origSysout = System.out;
        PrintStream outPrintStream;
        try {
            outPrintStream = null;
            if (outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            switch(dbType) {
                case POSTGRES:
                    printPostgresFunctions();
                    break;
                case MYSQL:
                case DB2:
                case ORACLE:
                    printMySQLFunctions();
                    break;
                case MSSQL_SERVER:
                    printSQLServerFunctions();
                    break;
                default:
                    //POSTGRES
                    printPostgresFunctions();
            }
            // The caller's SQL is printed after the helpers. A null createSqlText prints the text
            // "null".
            System.out.println(createSqlText);
            if (outPrintStream != null) {
                outPrintStream.close();
            }
            }
         catch (javax.xml.stream.FactoryConfigurationError e) {
                System.err.println("FactoryConfigurationError" + e.getMessage());
         }
         catch (IOException e) {
                e.printStackTrace();
                System.err.println("IOException" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            // stdout is restored only when it was replaced, and this happens even if writing
            // failed.
            if (outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

}
