/*
 * Generates SQL view definitions from an XFD XML record description. Command-line key=value pairs
 * and an optional versioned properties file configure the run, and the first value seen for a key
 * wins, so command-line settings override the file. The XFD is parsed twice: the first pass
 * records which fields each layout (a group or column directly under the dataset) redefines, and
 * the second writes a flattened temporary XFD of leaf columns per selected layout, keeping one
 * field from each redefines set. Each temporary XFD goes to XfdUtils.generateView, the SQL is
 * collected in a shared buffer, and XfdUtils.printDatabaseHelperFunctions writes it out. All state
 * is static, so setKeyValues must run before processXfdXml, and currLayout, bw and bwRedef tie the
 * recursive field walkers to the layout being written.
 */
package com.welbenex.ecs.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class vdbgen
{


  // Defintions
  static String profDirLoc;
  /**
   * Empty means no properties file; otherwise holds the last argument ending in ".properties".
   */
  static String profFileLoc="";
  /**
   * The PROF-VERSION entry of the properties file must equal this string exactly, or the run stops
   * before any key from the file is applied.
   */
  static String CURR_PROF_VERSION="1";
  /**
   * Names are upper-cased and split on commas without trimming, so "L1, L2" stores " L2", which
   * never equals a layout name.
   */
  static ArrayList<String> includedLayouts = new ArrayList <String> ();
  static ArrayList<String> excludedLayouts = new ArrayList <String> ();
  /**
   * Maps an upper-cased layout name to an upper-cased replacement used in the dataset, group and
   * single-column names written to the temporary XFD.
   */
  static HashMap<String,String> renamedLayouts = new HashMap <String,String> ();

  /**
   * Key is either a redefined base field "FIELD" or "LAYOUT.FIELD", value is the redefining field
   * to emit in its place; both are upper-cased.
   */
  static HashMap<String,String> redefUseMap = new HashMap <String,String> ();
  /**
   * For the current layout only, maps each iterated field name (the base and each redefining
   * field) to the path of its fragment file; cleared per layout, and as a HashMap its iteration
   * order sets the order of the generated views.
   */
  static HashMap<String,String> redefIterFileMap = new HashMap <String,String> ();
  /**
   * Maps a layout to the base field whose redefinitions each get their own view; the empty key
   * holds an unqualified "field:*" until the first layout takes it over.
   */
  static HashMap<String,String> layoutRedefIterMap = new HashMap <String,String> ();

  /**
   * The string remembers whether USE-VARCHAR was already set ("" means not yet), while the boolean
   * is the value passed to generateView; genMatView and matView pair up the same way.
   */
  static String useVarchar = "";
  static boolean varChar = false;
  static String genMatView="";
  static boolean matView = false;
  /**
   * After validation holds the name of an XfdUtils.Database constant, turned into the enum with
   * valueOf.
   */
  static String dbms = "";
  static String xfdFileName = "";
  static String sqlFileName= "";
  /**
   * Writer for the current layout's temporary XFD; processIterRedefines also writes marker lines
   * into it.
   */
  static BufferedWriter bw;
  /**
   * Non-null only while a fragment file for an iterated field is being written; processFields
   * routes leaf columns here instead of to bw.
   */
  static BufferedWriter bwRedef = null;
  /**
   * Collects the SQL of every generated view, in processing order, for the final output file.
   */
  static StringBuilder sqlgen = new StringBuilder();
  /**
   * Upper-cased name of the layout being walked; parseRedefines, processFields,
   * processIterRedefines and locatefield all read it to build "LAYOUT.FIELD" keys.
   */
  static String currLayout;
  /**
   * First layout name met in the document; it inherits an unqualified "field:*" entry.
   */
  static String defLayout="";
  /**
   * Set by REDEFINES_USE=*; parseRedefines then chooses the first redefined base in each layout
   * for iteration.
   */
  static boolean iterateRedef = false;
  /**
   * Both markers are written alone on a line and found again by whole-line equality when the view
   * input is merged, so they must never equal a generated XML line.
   */
  static String datasetGroupID ="@@@@@";
  static String redefinesID ="~~~~~";

  /**
   * "LAYOUT.BASE" entries whose chosen redefining field has not yet been written; whatever remains
   * after a layout is reported as unprocessable.
   */
  static ArrayList<String> redefProcess = new ArrayList <String> ();
  /**
   * Every "LAYOUT.BASE" that some field redefines, gathered in the first pass without duplicates.
   */
  static ArrayList<String> redefinesList = new ArrayList <String> ();


  /**
   * Prints usage for every supported key; main calls it for no arguments, "help" or "?", then
   * exits with status 0.
   */
  private static void help()
  {
    System.out.println("");
    System.out.println("");
    System.out.println( "java -cp [/path/to/ecoboljar] com.welbenex.ecs.util.vdbgen  [help] [key=value] xxx.properties"  );
    System.out.println("");
    System.out.println( "     help        - Display help Information"   );
    System.out.println("");
    System.out.println( "     key:value   - Override key=value specified in xxx.properties file"   );
    System.out.println( "                   Note: Value for Key=Value pairs that contains spaces should be enclosed within quotes"   );
    System.out.println( "                   The following are the Key=Value pairs that may be specified either in the command line"   );
    System.out.println( "                   or the properties file."   );
    System.out.println("");
    System.out.println( "     XFD-FILE=filename-path "   );
    System.out.println( "     Either the absolute location path of the input xfd xml file or its location relative to the properties file"   );
    System.out.println("");
    System.out.println( "     SQL-FILE=filename-path "   );
    System.out.println( "     Either the absolute location path of the output SQL generate file or its location relative to the properties file"   );
    System.out.println("");
    System.out.println( "     DBMS=POSTGRES|MYSQL|DB2|ORACLE|MSSQL_SERVER  "   );
    System.out.println( "     Name of the database for which to generate the SQL"   );
    System.out.println("");
    System.out.println( "     USE-VARCHAR=TRUE|FALSE  "   );
    System.out.println( "     Use VARCHAR declaration whereever CHAR PIC(X) is in use"   );
    System.out.println("");
    System.out.println( "     MATERIALIZED-VIEW=TRUE|FALSE  "   );
    System.out.println( "     Create SQL for materialized View"   );
    System.out.println("");
    System.out.println( "     INCLUDE-LAYOUTS=Layout1,Layout2,Layout3,.....  "   );
    System.out.println( "     Used to include layouts within a multi-layout XFD for which to generate create SQL"   );
    System.out.println("");
    System.out.println( "     EXCLUDE-LAYOUTS=Layout1,Layout2,Layout3,.....  "   );
    System.out.println( "     Used to exclude layouts within a multi-layout XFD"   );
    System.out.println("");
    System.out.println( "     RENAME-LAYOUTS=Layout1:MyLayout,Layout2:UrLayout,Layout3:HisLayout,.....  "   );
    System.out.println( "     Used to override the layout field name during SQL generation"   );
    System.out.println("");
    System.out.println( "     REDEFINES_USE= <Layout>.<RedefinedField1>:<RedefiningField1>,......."   );
    System.out.println( "     where <layout> is the name of the top 01 level record field"   );
    System.out.println( "           <RedefinedField1> is the name of the base field that is being redefined"   );
    System.out.println( "           <RedefiningField1> is the name of the redefining field to be used when creating the view"   );
    System.out.println( "     The <layout> qualifier is required when multiple layouts (01 levels) are present" );
    System.out.println( "     If the <layout> qualifier is not present, the field is processed for every layout encountered" );
    System.out.println( "     For e.g."   );
    System.out.println( "     REDEFINES_USE=Layout1.RedefinedA:RedefinesA2,Layout2.RedefinedB:RedefinesB1"   );
    System.out.println( "     "   );
    System.out.println( "     The default behavior when REDEFINES_USE is not specified is to use the base field being redefined to create the view"   );
    System.out.println( "     Specifying * as the redefining field will create a view consisting of the base redefined field and also views for each of "   );
    System.out.println( "     redefining fields of that base redefined field" );
    System.out.println( "     For e.g."   );
    System.out.println( "     REDEFINES_USE=field1:*"   );
    System.out.println( "     Note the * can be specified for only one redefining field. If multiple redefines are present, the others will all default to "   );
    System.out.println( "     base redefined field unless specified otherwise" );
    System.out.println( "     01 L1."   );
    System.out.println( "        05 A."   );
    System.out.println( "        05 B."   );
    System.out.println( "        05 B1 redefines B."   );
    System.out.println( "        05 B2 redefines B."   );
    System.out.println( "        05 B3 redefines B."   );
    System.out.println( "        05 C."   );
    System.out.println( "        05 D."   );
    System.out.println( "        05 D1 redefines D."   );
    System.out.println( "        05 D2 redefines D."   );
    System.out.println( "        05 D3 redefines D."   );
    System.out.println( "        05 E."   );
    System.out.println( "        05 F."   );
    System.out.println( "        05 F1 redefines F."   );
    System.out.println( "        05 F2 redefines F."   );
    System.out.println( "        05 F3 redefines F."   );
    System.out.println( "        05 G."   );
    System.out.println( "     "   );
    System.out.println( "     For the above layout consider the following scenarios"   );
    System.out.println( "     1) REDEFINES_USE not specified or default behavior"   );
    System.out.println( "        View created = V(A,B,C,D,E,F,G"   );
    System.out.println( "     2)REDEFINES_USE=B:B2,F:F3"   );
    System.out.println( "        View created = V(A,B2,C,D,E,F3,G"   );
    System.out.println( "     3)REDEFINES_USE=D:*,F:F2"   );
    System.out.println( "        View/s created = V(A,B2,C,D, E,F2,G"   );
    System.out.println( "                         V(A,B2,C,D1,E,F2,G");
    System.out.println( "                         V(A,B2,C,D2,E,F2,G");
    System.out.println( "                         V(A,B2,C,D3,E,F2,G");
    System.out.println( "     4)REDEFINES_USE=*   Same as (3) but applies the * to the first redefines within the layout" );
    System.out.println( "        View/s created = V(A,B, C,D,E,F,G"   );
    System.out.println( "                         V(A,B1,C,D,E,F,G"   );
    System.out.println( "                         V(A,B2,C,D,E,F,G"   );
    System.out.println( "                         V(A,B3,C,D,E,F,G"   );
  }

  /**
   * Arguments are applied in order before the properties file is read, and because setKeyValues
   * keeps the first value for each key, command-line settings take precedence over the file.
   */
  public static void main(String[] args)
  {
    // Setup Default Values
    if ( ( args == null ) || ( args.length == 0 ) )
      args = new String[] { "help" };

    String arg = null;
    for ( int i = 0; i < args.length; i++ )
    {
      arg = args[ i ];
      if ( arg.equalsIgnoreCase( "help" ) || arg.equalsIgnoreCase( "?" ) )
      {
        help();
        System.exit( 0 );
      }
      if ( arg.endsWith( ".properties" ) )
      {
        profFileLoc = arg;
      }
      else
      {
        // The limit of 2 keeps any later "=" in the value, so "X=a=b" yields key X and value
        // "a=b"; only the value is trimmed.
        String[] keyval = arg.split( "=" ,2);
        
        if ( keyval.length == 2 )
        {
          setKeyValues( keyval[0],keyval[1].trim() );
        }
        else
        {
          // An argument with no "=" that is not a properties path ends the run with status 0.
          System.out.println( "Parameter Error:" + arg );
          System.exit( 0 );
        }  
      }
    }

    try //  find and open the properties file if it exists
    {
      // profDirLoc is set only here, so a relative XFD-FILE or SQL-FILE given on the command line
      // is resolved while it is still null, and java.io.File then treats the path as relative to
      // the working directory.
      if ( !profFileLoc.isEmpty() )
      {
        Properties profProp = new Properties();
        InputStream inStream = null;
        File profFile = new File( profFileLoc ); 
        inStream = new FileInputStream( profFile );
        if ( inStream != null )
        {
          String abspath=profFile.getAbsolutePath();
          // Keeps the directory part of the absolute path, e.g. /opt/run/app.properties gives
          // /opt/run, against which relative paths in the file are resolved.
          profDirLoc = abspath.substring( 0,abspath.lastIndexOf( File.separatorChar ) );  
          profProp.load( inStream );
          String version = profProp.getProperty("PROF-VERSION");
          // A missing or different PROF-VERSION stops the run with status 0 and applies none of
          // the file's keys.
          if ( version==null || !version.equals( CURR_PROF_VERSION ))
          {
              System.out.println("Invalid version profile file:"+version);
              inStream.close();
              System.exit(0);
              return;
          }
          // Properties iterates in hash order, not file order; each key is handled independently
          // by setKeyValues, so the order does not change the outcome.
          Set<Map.Entry<Object, Object>> set = profProp.entrySet();
          Iterator<Map.Entry<Object, Object>> itr = set.iterator();

          // apply the values
          while (itr.hasNext())
          {
              Map.Entry<Object, Object> keyval = itr.next();
              setKeyValues( (String) keyval.getKey(),(String) keyval.getValue() );
          }
          inStream.close();
        }
      }
    }
    catch ( Exception err )
    {
     // Some exceptions carry no message, so toString is printed to show at least the exception
     // type.
     if ( err.getMessage() == null )
      {
        System.out.println( "Error in VDB generation:" + err.toString() );
      }
      else
      {
        System.out.println( "Error in VDB generation:" + err.getMessage() );
      }
      err.printStackTrace();
      System.exit( 0 );
    }
    // Start processing
    if ((xfdFileName==null) || (xfdFileName.trim().isEmpty()))
    {
      System.out.println("Input XFD not specified");
      System.exit( 1 );
    }
    if ((sqlFileName==null) || (sqlFileName.trim().isEmpty()))
    {
      // With no SQL-FILE the output sits next to the input, e.g. data/cust.xfd produces
      // data/cust.xfd.sql.
      sqlFileName=xfdFileName+".sql";
      System.out.println("SQL generated to output file:\n"+ sqlFileName);
    }
    if (dbms.trim().isEmpty())
    {
      System.out.println("DBMS not specified");
      System.exit( 1 );
    }


    // Fills sqlgen with every layout's view SQL before the helper writes it, together with the
    // database helper functions, to the output file.
    processXfdXml();
    XfdUtils.printDatabaseHelperFunctions( sqlFileName, XfdUtils.Database.valueOf( dbms ),sqlgen.toString()  );
    System.out.println("SQL Generation completed:");
  }

  /**
   * The first parse collects redefines information because a base field precedes the fields that
   * redefine it, so processFields must already know it is redefined when it reaches it; the second
   * parse then drives the actual generation.
   */
  static void processXfdXml()
  {
    // Load the XFD File
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty( "javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE );

    try
    {
      File file = new File( xfdFileName );
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      dbFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      dbFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      dbFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document xfdxml = dBuilder.parse( file );

      if (xfdxml.hasChildNodes())
      {
        NodeList nodeList = xfdxml.getChildNodes();

        for ( int i = 0; i < nodeList.getLength(); i++ )
        {
          Node tempNode = nodeList.item( i );
          // Only a top-level node named "dataset" is considered, so the dataset must be the
          // document element; comments or processing instructions beside it are skipped.
          if ( ( tempNode.getNodeType() == Node.ELEMENT_NODE ) && tempNode.getNodeName().equalsIgnoreCase( "dataset" ) && tempNode.hasChildNodes() )
          {
            NodeList recLayouts = tempNode.getChildNodes();
            for ( int j = 0; j < recLayouts.getLength(); j++ )
            {
              Node fieldNode = recLayouts.item( j );
              if ((fieldNode.getNodeType() == Node.ELEMENT_NODE) && (fieldNode.getNodeName().equalsIgnoreCase("group") || fieldNode.getNodeName().equalsIgnoreCase("column")))
              {
                NamedNodeMap nodeMap = fieldNode.getAttributes();
                currLayout = nodeMap.getNamedItem("name").getNodeValue().toUpperCase();
                // The first layout takes over an unqualified "*" entry, e.g. REDEFINES_USE=D:*
                // with layouts L1 then L2 iterates D in L1 only.
                if ( defLayout.isEmpty() )
                {
                  defLayout = currLayout;
                  String defIter= layoutRedefIterMap.get( "" );
                  if (defIter != null)
                    layoutRedefIterMap.put(defLayout,defIter);
                }
                    
                // A column layout has no child fields and so cannot contain redefines.
                if (!(fieldNode.getNodeName().equalsIgnoreCase("column")))
                {
                  parseRedefines(fieldNode.getChildNodes());
                }
              }
            }
          }  
        }
        // Remove layoutRedefIterMap entries whose layout.field is not in redefinesList
        Iterator<Map.Entry<String, String>> iter = layoutRedefIterMap.entrySet().iterator();
        // Drops iteration targets that are not a redefined base of that layout, e.g. L1.C:* where
        // nothing redefines C, so such a layout falls back to a single view.
        while (iter.hasNext())
        {
          Map.Entry<String, String> set = iter.next();
          if (redefinesList.contains(set.getKey()+"."+set.getValue()))
            continue;
          // Remove from list
          iter.remove();
        }
      }
      //Process layouts
      xfdxml = dBuilder.parse( file );
      if (xfdxml.hasChildNodes())
      {
        processRecordLayouts(xfdxml.getChildNodes());
      }
     }
    catch ( FactoryConfigurationError e )
    {
      System.err.println( "FactoryConfigurationError" + e.getMessage()  );
      System.exit( 1 );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      System.err.println( "IOException" + e.getMessage() );
      System.exit( 1 );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      System.exit( 1 );
    }
  }
  
  
  /**
   * Recursively walks every descendant of a layout group, recording "LAYOUT.BASE" for each field
   * that has a redefines attribute; under iterateRedef the first base found in document order
   * becomes the layout's iteration target and later ones are ignored because the entry already
   * exists.
   */
  private static void parseRedefines(NodeList fieldNodeList)
  {
    for (int count = 0; count < fieldNodeList.getLength(); count++)
    {

      Node fieldNode = fieldNodeList.item(count);

      if (fieldNode.getNodeType() == Node.ELEMENT_NODE)
      {
        NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
        Node redefAttr =  nodeAttrMap.getNamedItem("redefines"); 
        if (redefAttr != null)
        {
          String redefines = nodeAttrMap.getNamedItem("redefines").getNodeValue().toUpperCase(); 
          if (!redefinesList.contains(currLayout+"."+redefines))
              redefinesList.add(currLayout+"."+redefines);
          

          if (iterateRedef && layoutRedefIterMap.get(currLayout) == null)
          {
            layoutRedefIterMap.put(currLayout,redefines);
          }
        }
        if (fieldNode.hasChildNodes())
        {
          parseRedefines(fieldNode.getChildNodes());
        }
      }
    }

  }

  private static void processRecordLayouts( NodeList nodeList  )
  {
    for ( int i = 0; i < nodeList.getLength(); i++ )
    {
      Node tempNode = nodeList.item( i );
      if ( ( tempNode.getNodeType() == Node.ELEMENT_NODE ) && tempNode.getNodeName().equalsIgnoreCase( "dataset" ) && tempNode.hasChildNodes() )
      {
        NodeList recLayouts = tempNode.getChildNodes();
        // The views read the table named as the dataset: <dataset>_<layout>_view FROM <dataset>.
        String tableName = tempNode.getAttributes().getNamedItem("name").getNodeValue();
        for ( int j = 0; j < recLayouts.getLength(); j++ )
        {
          Node fieldNode = recLayouts.item( j );
          if ( ( fieldNode.getNodeType() == Node.ELEMENT_NODE ) && (fieldNode.getNodeName().equalsIgnoreCase( "group" ) || fieldNode.getNodeName().equalsIgnoreCase( "column" )) )
          {
            NamedNodeMap nodeMap = fieldNode.getAttributes();
            currLayout=nodeMap.getNamedItem("name").getNodeValue().toUpperCase();   
            // A layout passes when it is in the include list or that list is empty, and is absent
            // from the exclude list or that list is empty; INCLUDE-LAYOUTS=L1,L2 with
            // EXCLUDE-LAYOUTS=L2 processes only L1.
            if (  ((includedLayouts.size()==0) || (includedLayouts.size() >0) && includedLayouts.contains(currLayout))
                                                           && ((excludedLayouts.size()==0) || (excludedLayouts.size() >0) && !excludedLayouts.contains(currLayout)))
            {
              // Per-layout state is reset, since pending redefines checks and fragment files
              // belong to one layout.
              redefProcess.clear();
              redefIterFileMap.clear();
              String currLayoutName=currLayout;
              if (renamedLayouts.containsKey(currLayout))
                currLayoutName=renamedLayouts.get(currLayout);
              
              // Random UUIDs keep temporary names from colliding between layouts and runs; the
              // output path is reused for each view of the layout and read back after every
              // generateView call.
              String tempInputXFD = System.getProperty("java.io.tmpdir")+File.separator+"tempInputXfd"+UUID.randomUUID()+".xml";
              String tempOutputView = System.getProperty("java.io.tmpdir")+File.separator+"tempInputXfd"+UUID.randomUUID()+".sql"; //Will generate a SQL at the location
              File tempInputFile = new File(tempInputXFD);
              try
              {
                FileOutputStream fos = new FileOutputStream(tempInputFile);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
                // An iterated layout gets a placeholder line instead of the dataset and group
                // opening tags, because each merged copy needs its own suffixed name; the closing
                // tags are written in both cases.
                if (layoutRedefIterMap.get( currLayout )!= null)
                  bw.write(datasetGroupID+"\n");
                else
                  bw.write("<dataset name=\""+currLayoutName+"\" charset=\"\">\n");
                if (layoutRedefIterMap.get( currLayout )== null)
                  bw.write("<group name=\""+currLayoutName+"\" >\n");
                
             
                if (fieldNode.getNodeName().equalsIgnoreCase( "column" ))
                {
                  // A layout that is a single column becomes one column element named after the
                  // layout, copying its offset, length, piclen, sqltype and optional place.
                  bw.write("<column name=\""+currLayoutName+"\" offset=\""+nodeMap.getNamedItem("offset").getNodeValue()+"\" length=\""+nodeMap.getNamedItem("length").getNodeValue()+"\" piclen=\""+nodeMap.getNamedItem("piclen").getNodeValue()+"\" sqltype=\""+nodeMap.getNamedItem("sqltype").getNodeValue());
                  if (nodeMap.getNamedItem("place")!= null)
                    bw.write("\" place=\""+nodeMap.getNamedItem("place").getNodeValue()+"\"/>\n");
                  else
                    bw.write("\"/>\n");
                }
                else
                {
                  processFields(fieldNode.getChildNodes());
                }
                bw.write("</group>\n");
                bw.write("</dataset>\n");
                bw.close();
                fos.close();
                // Write the SQL
                if (layoutRedefIterMap.get( currLayout )!= null)
                {
                  // One view input is built per fragment by copying the layout file and replacing
                  // both kinds of marker line.
                  for (Map.Entry<String, String> entryset : redefIterFileMap.entrySet())
                  {
                    String tmpViewXFDinput = System.getProperty("java.io.tmpdir")+File.separator+"IterXfdFile"+UUID.randomUUID()+".xml";
                    File tmpViewXfdFile = new File(tmpViewXFDinput);
                    FileOutputStream tmpViewOutputStream = new FileOutputStream(tmpViewXfdFile);
                    BufferedWriter tmpViewWriter = new BufferedWriter(new OutputStreamWriter(tmpViewOutputStream));
                    String iterFileName = entryset.getValue();
                    File iterFile = new File(iterFileName);
                    FileInputStream redefInputStream = new FileInputStream(iterFile);
                    BufferedReader redefFileReader = new BufferedReader(new InputStreamReader(redefInputStream));
                    FileInputStream mainInputStream = new FileInputStream(tempInputFile);
                    BufferedReader brMainFile= new BufferedReader(new  InputStreamReader(mainInputStream));
                    //Merge the main layout file with this redefining field into the view input file
                    String mainFileLine  = brMainFile.readLine();
                    while (mainFileLine != null)
                    {
                      if (mainFileLine.equals(datasetGroupID))
                      {
                        // For layout CUST and field D1 the dataset and group are both named
                        // CUST_D1, which becomes the view name prefix.
                        tmpViewWriter.write("<dataset name=\""+currLayoutName+"_"+entryset.getKey()+"\" charset=\"\">\n");
                        tmpViewWriter.write("<group name=\""+currLayoutName+"_"+entryset.getKey()+"\" >\n");

                      }
                      else if (mainFileLine.equals(redefinesID))
                      {
                          // One marker is written for each iterated field, all at the same spot;
                          // the first marker consumes the whole fragment and later ones find the
                          // reader exhausted and add nothing.
                          String redefLine = redefFileReader.readLine();
                          while (redefLine != null)
                          {
                            tmpViewWriter.write(redefLine);
                            redefLine = redefFileReader.readLine();
                          }
                      }
                      else
                      {
                        // readLine drops line terminators and none are re-added, so the merged
                        // input is written as one continuous line of XML.
                        tmpViewWriter.write(mainFileLine);
                      }
                      mainFileLine = brMainFile.readLine();
                    }
                    tmpViewWriter.close();
                    
                    redefFileReader.close();
                    mainInputStream.close();
                    brMainFile.close();

                    // One generateView call per candidate field, each reading the dataset table
                    // named by the XFD; its SQL is appended and that candidate's files deleted
                    // before the next.
                    XfdUtils.generateView(tmpViewXFDinput, tempOutputView, XfdUtils.Database.valueOf(dbms), varChar, matView, tableName, null, null, null);
                    sqlgen.append(new String(Files.readAllBytes(Paths.get(tempOutputView))));
                    iterFile.delete();
                    tmpViewXfdFile.delete();
                    File tempOutputFile = new File(tempOutputView);
                    tempOutputFile.delete();
                    
                  }
                  tempInputFile.delete();
                }
                else
                {
                  // A non-iterated layout yields exactly one view from its temporary XFD.
                  XfdUtils.generateView(tempInputXFD, tempOutputView, XfdUtils.Database.valueOf(dbms), varChar, matView, tableName, null, null, null);
                  sqlgen.append(new String(Files.readAllBytes(Paths.get(tempOutputView))));
                  tempInputFile.delete();
                  File tempOutputFile = new File(tempOutputView);
                  tempOutputFile.delete();
                }
              }
              catch (IOException ioerr)
              {
                // An I/O failure ends the run with status 1 before anything is written to the SQL
                // output file.
                System.out.println("Generate View SQL:-" + ioerr.getMessage());
                System.exit(1);
              } 
              //Display errors
              for (String redefEntry : redefProcess)
              {
                System.out.println("Unable to process redefines field :-" + redefEntry);
              }   
              if (redefProcess.size() > 0)
              {
                System.out.println("Syntax  REDEFINES_USE= <Layout>.<RedefinedField1>:<RedefiningField1>,.......");
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns true when the field was diverted into its own fragment file, telling processFields to
   * skip normal handling; it is called both for the base field (redefField equal to redefines) and
   * for each field that redefines it.
   */
  private static boolean processIterRedefines(String redefField,String redefines,Node fieldNode)throws IOException   
  {
    String redefFld = layoutRedefIterMap.get( currLayout );
    if (redefFld != null && redefFld.equalsIgnoreCase( redefines ))
    {
      // A non-null bwRedef means a fragment of this same set is already open, i.e. the field is
      // nested inside another member, and it is not split out again.
      if (bwRedef == null)
      {
        String tempInputXFD = System.getProperty("java.io.tmpdir")+File.separator+"redefField"+UUID.randomUUID()+".xml";
        File redefFile = new File(tempInputXFD);
        FileOutputStream redefFos = new FileOutputStream(redefFile);
        bwRedef = new BufferedWriter(new OutputStreamWriter(redefFos));
        //Now write out the redefFile
        if (fieldNode.hasChildNodes())
        {
          // Because bwRedef is now set, processFields writes this group's leaf columns into the
          // fragment; nested redefines inside it follow the usual REDEFINES_USE rules.
          processFields(fieldNode.getChildNodes());
        }
        else
        {
          NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
          bwRedef.write("<column name=\""+redefField+"\" offset=\""+nodeAttrMap.getNamedItem("offset").getNodeValue()+"\" length=\""+nodeAttrMap.getNamedItem("length").getNodeValue()+"\" piclen=\""+nodeAttrMap.getNamedItem("piclen").getNodeValue()+"\" sqltype=\""+nodeAttrMap.getNamedItem("sqltype").getNodeValue());
          if (nodeAttrMap.getNamedItem("place")!= null)
            bwRedef.write("\" place=\""+nodeAttrMap.getNamedItem("place").getNodeValue()+"\"/>\n");
          else
            bwRedef.write("\"/>\n");
        }
        bwRedef.close();
        redefFos.close();
        // Resetting to null sends later leaf columns back to the layout file.
        bwRedef = null;
        redefIterFileMap.put(redefField, tempInputXFD);
        // The marker records where the fragment is spliced in when the view inputs are merged.
        bw.write(redefinesID+"\n");
        return true;
      }
      else
      {
        System.out.println("Duplicate nested redefines:[" +currLayout+"."+redefField+"] Iterative processings will not be performed."  );
        System.out.println("Use the $XFD Name directive to rename duplicate fields."  );
      }
    }
    return false;
  }  
  
  /**
   * Recursively flattens a field tree into column elements for leaves only, deciding for each
   * member of a redefines set whether it is kept.
   */
  private static void processFields(NodeList fieldNodeList)throws IOException
  {
    for (int count = 0; count < fieldNodeList.getLength(); count++)
    {
      Node fieldNode = fieldNodeList.item(count);
      if (fieldNode.getNodeType() == Node.ELEMENT_NODE)
      {
        NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
        Node redefAttr = nodeAttrMap.getNamedItem("redefines");
        String fieldName = nodeAttrMap.getNamedItem("name").getNodeValue().toUpperCase();
        if (redefAttr != null)
        {
          String redefines = nodeAttrMap.getNamedItem("redefines").getNodeValue().toUpperCase(); 
          // Iteration takes precedence over any REDEFINES_USE mapping for the same base.
          if (processIterRedefines(fieldName, redefines, fieldNode ))
          {
            continue;
          }  
          // A redefining field is written only when it is the one chosen for its base; with B:B2,
          // B1 and B3 are dropped while B2 clears the pending L1.B entry and is written.
          String redefMap = locatefield(redefines);
          if (redefMap != null &&  redefMap.equalsIgnoreCase(fieldName))
          {
            redefProcess.remove(currLayout+"."+redefines);
          }
          else
          {
            continue;
          }
        }
        else 
        {
          if (redefinesList.contains(currLayout+"."+fieldName))
          {
            if (processIterRedefines(fieldName, fieldName, fieldNode ))
            {
              continue;
            }  
            else
            {
              // The base is marked pending; it is left out only if a different redefining field
              // was chosen, otherwise the mark is removed and the base is written.
              redefProcess.add(currLayout+"."+fieldName);
              String redefMap = locatefield(fieldName);
              if (redefMap != null &&  !redefMap.equalsIgnoreCase(fieldName))
              {
                continue;
              }
              redefProcess.remove(currLayout+"."+fieldName);
            }
          }
        }
      
        if (fieldNode.hasChildNodes())
        {
          processFields(fieldNode.getChildNodes());
        }
        else
        {
          BufferedWriter currBw;
          // Leaves of an iterated field go to its fragment, all others to the layout file.
          if (bwRedef != null)
            currBw = bwRedef;
          else
            currBw = bw;
          currBw.write("<column name=\""+fieldName+"\" offset=\""+nodeAttrMap.getNamedItem("offset").getNodeValue()+"\" length=\""+nodeAttrMap.getNamedItem("length").getNodeValue()+"\" piclen=\""+nodeAttrMap.getNamedItem("piclen").getNodeValue()+"\" sqltype=\""+nodeAttrMap.getNamedItem("sqltype").getNodeValue());
          if (nodeAttrMap.getNamedItem("place")!= null)
            currBw.write("\" place=\""+nodeAttrMap.getNamedItem("place").getNodeValue()+"\"/>\n");
          else
            currBw.write("\"/>\n");
        }
      }
    }
  }

  /**
   * An unqualified key is checked before the layout-qualified one, so "B:B2" applies to every
   * layout and wins over "L1.B:B3".
   */
  private static String locatefield(final String fieldName)
  {
    if (redefUseMap.containsKey(fieldName))
    {
      return redefUseMap.get( fieldName );
    }
    if (redefUseMap.containsKey(currLayout+"."+fieldName))
    {
      return redefUseMap.get( currLayout+"."+fieldName );
    }
    return null;
  }

  /**
   * Keys are matched case-insensitively; most keys keep only the first value seen, which is how
   * command-line values beat the properties file.
   */
  static void setKeyValues( String key,String val )
  {
    key=key.toUpperCase();
    if (key.equals("PROF-VERSION"))
      return;
    if (key.equals("XFD-FILE"))
    {
      if ( xfdFileName.isEmpty())
      {
        File ifile = new File(val);
        if (ifile.isAbsolute())
          xfdFileName = val;
        else
        {
          // A relative path is joined to the properties directory and canonicalized, e.g. /opt/run
          // with ../in/a.xml gives /opt/in/a.xml.
          File resFile = new File(profDirLoc,val);
          try
          {
            xfdFileName = resFile.getCanonicalPath();
          }
          catch ( IOException e )
          {
            e.printStackTrace();
            System.exit( 1 );
          }
        }
      }  
    }
    else if (key.equals("SQL-FILE"))
    {
      if ( sqlFileName.isEmpty())
      {
        File ifile = new File(val);
        if (ifile.isAbsolute())
          sqlFileName = val;
        else
        {
          File resFile = new File(profDirLoc,val);
          try
          {
            sqlFileName = resFile.getCanonicalPath();
          }
          catch ( IOException e )
          {
            e.printStackTrace();
            System.exit( 1 );
          }
        }
      }  
    }
    else if (key.equals("REDEFINES_USE"))
    {
      // Applied only while no plain mapping is stored and global iteration is off; entries of the
      // form "field:*" alone leave redefUseMap empty.
      if ( redefUseMap.isEmpty() && !iterateRedef)
      {
        // The whole value must be exactly "*" to iterate the first redefines of every layout.
        if (val.equals("*"))
        {
          iterateRedef = true;
          return;
        }
       
        String[] vals = val.toUpperCase().split(",");
        for (String redefValue : vals)
        {
          String[] redef = redefValue.split( ":");
          // An entry without exactly one colon is skipped silently, e.g. "L1.A:B:C" splits into
          // three parts.
          if (redef.length != 2)
            continue;
          if (redef[1].equals( "*" ))
          {
            // "L1.D:*" stores D under L1, while "D:*" stores D under the empty key; a second "*"
            // for the same key is ignored with a warning.
            int idx = redef[0].indexOf('.');
            if (idx == -1)
            {
              if (layoutRedefIterMap.containsKey( "" ))
              {
                System.out.println( "Warning. Multiple '*' found in REDEFINES_USE. " + redef[0] + ":* will be ignored." );
              }
              else  
                layoutRedefIterMap.put("",redef[0]);
            }
            else
            {
              String skey=redef[0].substring(0,idx);
              if (layoutRedefIterMap.containsKey( skey ))
              {
                System.out.println( "Warning. Multiple '*' found in REDEFINES_USE. " + redef[0] + ":* will be ignored." );
              }
              else  
                layoutRedefIterMap.put(skey,redef[0].substring( idx+1) );
            }
          }
          else
            redefUseMap.put(redef[0],redef[1]);
        }
      }  
    }
    else if (key.equals("INCLUDE-LAYOUTS"))
    {
      if ( includedLayouts.isEmpty() )
      {
        String[] vals = val.toUpperCase().split(",");
        for (String layout : vals)
        {
          includedLayouts.add(layout);
        }
      }  
    }
    else if (key.equals("EXCLUDE-LAYOUTS"))
    {
      if ( excludedLayouts.isEmpty() )
      {
        String[] vals = val.toUpperCase().split(",");
        for (String layout : vals)
        {
          excludedLayouts.add(layout);
        }
      }  
    }
    else if (key.equals("RENAME-LAYOUTS"))
    {
      if ( renamedLayouts.isEmpty() )
      {
        String[] vals = val.toUpperCase().split(",");
        for (String renames : vals)
        {
          String[] names = renames.split( ":");
          // An entry without a colon leaves names with one element, and reading names[1] throws
          // ArrayIndexOutOfBoundsException, which nothing here catches.
          renamedLayouts.put(names[0],names[1] );
        }
      }  
    }
    else if (key.equals("USE-VARCHAR"))
    {
      if ( useVarchar.isEmpty() )
      {
        // Any value other than TRUE, case-insensitive, means false.
        if (val.equalsIgnoreCase( "TRUE" ))
        {
          useVarchar = "TRUE";
          varChar = true;
        }
        else
        {
          useVarchar = "FALSE";
          varChar = false;
        }
      }  
    }
    else if (key.equals("DBMS"))
    {
      if (dbms.isEmpty())
      {
        // The stored names match the XfdUtils.Database constants that main and
        // processRecordLayouts look up with valueOf.
        if (val.equalsIgnoreCase( "POSTGRES" ))
        {
          dbms = "POSTGRES";
        }
        else if (val.equalsIgnoreCase( "MYSQL" ))
        {
          dbms = "MYSQL";
        }

        else if (val.equalsIgnoreCase( "DB2" ))
        {
          dbms = "DB2";
        }
        else if (val.equalsIgnoreCase( "ORACLE" ))
        {
          dbms = "ORACLE";
        }
        else if (val.equalsIgnoreCase( "MSSQL_SERVER" ))
        {
          dbms = "MSSQL_SERVER";
        }
        else
        {
          System.out.println("DBMS not supported:"+val);
          System.exit( 1 );
        }          
      }  
    }
    else if (key.equals("MATERIALIZED-VIEW"))
    {
      if ( genMatView.isEmpty() )
      {
        if (val.equalsIgnoreCase( "TRUE" ))
        {
          genMatView = "TRUE";
          matView = true;
        }
        else
        {
          genMatView = "FALSE";
          matView = false;
        }
      }  
    }
    else
    {
      // Unknown keys are reported but do not stop the run.
      System.out.println("Unknown param :"+key+"="+val);
    }
  }
}
