/*
 * Builds the Java source of a facade class that wraps a program class, and prints it to standard
 * output, plus a sample properties file for that facade. Callers fill in the names, the two field
 * lists and the etpProject flag through the constructor or setters, then call printFacadeTemplate.
 * That method puts together lines from the getters, from generateInputMethod and getOutputFields,
 * and from one of the two setup-code builders. Field names go into the output as given, so each
 * must be a valid member expression on the program instance. printPropertiesTemplate ignores the
 * stored state and prints fixed lines.
 */
package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

public class FacadeTemplate {
    private String methodName;   // method invoked on the program instance by the generated invokeService()
    private String facadePackageName;
    private String programPackageName;
    private String facadeClassName;           // classname of the facade you are creating
    private String className;                 // classname of the original program you're calling
    /**
     * Names of program fields to fill. Each becomes pgmInstance.<name>.fromText(parmN) in the
     * generated setInputParams, in list order, so the list order fixes the parameter order.
     */
    private List<String> inputFieldList;
    /**
     * Names of program fields to read back. Each becomes a map key in the generated getOutputs.
     */
    private List<String> outputFieldList;
    /**
     * When true, the output gets the naming and transaction imports and the
     * transaction-environment setup; when false, it gets only the plain setup call.
     */
    private boolean etpProject;
    
    public FacadeTemplate() {}
    
    /**
     * Each argument is routed through its setter, so the null-to-empty defaults in the getters
     * apply here too.
     */
    public FacadeTemplate(boolean etpProject, String methodName, String facadePackageName, String programPackageName, 
                          String facadeClassName, String className, List<String> inputs, 
                          List<String> outputs) {
        setEtpProject(etpProject);
        setMethodName(methodName);
        setFacadePackageName(facadePackageName);
        setProgramPackageName(programPackageName);
        setFacadeClassName(facadeClassName);
        setClassName(className);
        setInputFieldList(inputs);
        setOutputFieldList(outputs);
    }
    
    /**
     * Prints a sample facade. The field lists and the method name are never set and etpProject
     * stays false, so the getters supply empty lists and the plain setup branch is used.
     */
    public static void main(String[] args) {
        FacadeTemplate ft = new FacadeTemplate();
        ft.setFacadePackageName("com.zenreza.demo.facade");
        ft.setProgramPackageName("com.zenreza.demo.account");
        ft.setClassName("acct01");
        ft.setFacadeClassName("GetAccountFacade");
        
        ft.printFacadeTemplate();
    }

    /**
     * Every entry is printed on its own line, so the empty strings in the array become blank
     * lines; when etpProject is false, the three import slots print as three blank lines.
     */
    public void printFacadeTemplate() {
            // The array mixes plain lines with String[] blocks from the helper methods, and the
            // loop below flattens them.
            for (Object o : new Object[] {
                            getFacadePackageImport(),
                            "",
                            "import java.util.HashMap;",
                            "import java.util.Map;",
                            "import java.io.FileInputStream;",
                            "import java.io.FileNotFoundException;",
                            "import java.io.IOException;",
                            "import java.util.Properties;",
                            getProgramPackageImport(),
                            (isEtpProject() ? "import javax.naming.NamingException;" : ""),
                            (isEtpProject() ? "import com.welbenex.etp.transaction.api.TransactionEnvironment;" : ""),
                            (isEtpProject() ? "import com.welbenex.etp.transaction.services.SimpleTransactionEnvironment;" : ""),
                            "",
                            "public class "+getFacadeClassName() + " {",                            
                            "\tprivate "+getClassName()+" pgmInstance;",
                            "",
                            "\t/*",
                            "\t * The facade to the original (compiled from COBOL to java) code",
                            "\t * creates a transaction environment since we won't be running under ",
                            "\t * Heirloom's transaction environment under a JEE server",
                            "\t * ",
                            "\t * Loads the database settings for the application since they're",
                            "\t * not supplied by the deploy project (we're not running under it)",
                            "\t * ",
                            "\t * Finally call the original procedure (now a Java method)",
                            "\t * and return the data.",
                            "\t * ",
                            "\t *",
                            "\t */",
                            "\tpublic " + getFacadeClassName() + "() {",
                            "\t\t// load system properties to pick up db connection credential",
                            "\t\t// shown here as an example, there are various ways to configure",
                            "\t\t// db connections ",
                            "\t\tloadProperties();",
                            "\t\t",
                            "\t\t// create instance of old cobol program",
                            "\t\tthis.pgmInstance = new "+getClassName()+"();",
                            (isEtpProject() ? getEtpSetupCode() : getSetupCode()),
                            "\t\t",
                            "\t}",
                            "\t",
                            "\t",
                            generateInputMethod(),
                            "\t",
                            "\t",
                            "\tpublic Map<String,Object> getOutputs() {",
                            "\t\tMap<String,Object> rc = new HashMap<String,Object>();",
                            "\t\t",
                            getOutputFields(),
                            "\t\treturn rc;",
                            "\t}",
                            "",
                            "\tpublic void invokeService() {",
                            "       try {",
                            "\t\t    pgmInstance."+getMethodName()+"();",
                            "       }",
                            "       catch (com.welbenex.ecs.exec.ExitProgramException epe) {",
                            "       // be silent on this one",
                            "       }",
                            "\t}",
                            "",
                            "   private void loadProperties() {",
                            "       Properties p = new Properties();",
                            "       FileInputStream input;",
                            "       try {",
                            "           // TODO - You’ll need to change the location of this file depending on how and where you deploy to",
                            "           input = new FileInputStream(\"workdir/"+getFacadeClassName()+".properties\");",
                            "           p.load(input);",
                            "           for (String name : p.stringPropertyNames()) {",
                            "                 String value = p.getProperty(name);",
                            "                 System.setProperty(name, value);",
                            "           }",
                            "       } catch (FileNotFoundException e) {",
                            "           e.printStackTrace();",
                            "       } catch (IOException e) {",
                            "           e.printStackTrace();",
                            "       }",
                            "",
                            "   }",
                            "",
                            "",
                            "",
                            "}",
                            "",
                            ""
            }) {
                // Strings print directly and String[] entries print one element per line. An empty
                // array, such as getOutputFields with no outputs, prints nothing; any other type
                // is skipped.
                if (o instanceof String) {
                    System.out.println((String)o);
                }
                else if (o instanceof String[]) {
                    for (String x : (String[])o) {
                        System.out.println(x);
                    }
                }
            }
    }
    
    /**
     * Prints fixed key=value lines for a properties file. The generated loadProperties reads that
     * file from workdir/<facade class>.properties and copies every entry into the system
     * properties.
     */
    public void printPropertiesTemplate() {
        for (Object o : new Object[] {
                "# TODO - modify SQL driver properties as required (examples below are for postgres)",
                "# TODO - Do not forget to ensure the driver is on your build path",
                "sql.default.autocommit=false",
                "sql.default.driver=org.postgresql.Driver",
                "sql.default.isolation=repeatable",
                "sql.default.password=database_password",
                "sql.default.readonly=false",
                "sql.default.url=jdbc:postgresql://database_dns_name/database_name",
                "sql.default.user=database_user",
                "# TODO - Add any VDB entry information here. For Amazon Lambda deployments you should use /var/task/resources as location",
                "file.ACCTFIL=VDB:/var/task/resources/ACCTFIL",
                "file.ACCTPATH=VDB:/var/task/resources/ACCTPATH"
                
        }) {
            // Uses the same flattening loop as printFacadeTemplate, although every entry here is a
            // plain String.
            if (o instanceof String) {
                System.out.println((String)o);
            }
            else if (o instanceof String[]) {
                for (String x : (String[])o) {
                    System.out.println(x);
                }
            }
        }
        
    }
    
    public String getFacadePackageName() {
        // Null and empty both come back as "", so the package line builder only needs the empty
        // check.
        if (facadePackageName == null || ("".equals(facadePackageName)))
            return "";
        
        return this.facadePackageName;
    }
    public void setFacadePackageName(String facadePackageName) {
        this.facadePackageName = facadePackageName;
    }
    
    /**
     * Returns "package x.y;" or "" when no package is set, which makes the facade's first printed
     * line blank.
     */
    private String getFacadePackageImport() {
        String s = getFacadePackageName();
        
        if (s == null || ("".equals(s)))
            return "";
        
        return "package "+s+";";
    }

    public String getFacadeClassName() {
        return facadeClassName;
    }

    public void setFacadeClassName(String facadeClassName) {
        this.facadeClassName = facadeClassName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Turns only null into "". An empty string passes through unchanged and is caught by the empty
     * check in getProgramPackageImport.
     */
    public String getProgramPackageName() {
        if (programPackageName==null)
            return "";
        
        return programPackageName;
    }

    public void setProgramPackageName(String programPackageName) {
        this.programPackageName = programPackageName;
    }
    
    /**
     * Without a program package, no import is produced and the generated code names the program
     * class unqualified.
     */
    private String getProgramPackageImport() {
        String s = getProgramPackageName();
        
        if (s == null || ("".equals(s)))
            return "";

        // For example, program package a.b and class acct01 give "import a.b.acct01;".
        return "import " + s + "." + getClassName() + ";";
    }

    /**
     * Returns the generated setInputParams method as lines: the signature with one String
     * parameter per input field, one fromText assignment per field, then the closing brace. With
     * no inputs it returns an empty-parameter method with an empty body.
     */
    public String[] generateInputMethod() {
        List<String> sb = new ArrayList<String>();
        List<String> inputFieldList = getInputFieldList();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("\tpublic void setInputParams(");
        // The counter numbers parameters from 1, so the first field pairs with parm1.
        int i=1;
        for (String inputs : inputFieldList) {
            // The first parameter stays on the signature line, and later ones go on new lines
            // indented under it. Every parameter is followed by a comma and a line separator until
            // the step below closes the list.
            if (i==1)
                sb2.append("String parm"+(i++)+","+System.lineSeparator());
            else
                sb2.append("                               String parm"+(i++)+","+System.lineSeparator());
        }
        // close the parameter list in place of the trailing separator
        int pos = sb2.lastIndexOf(","+System.lineSeparator());
        // lastIndexOf gives -1 when there are no inputs, and then the list is closed by appending.
        // With inputs a and b, the text ends "String parm2,<sep>". The replace swaps the comma, up
        // to the separator's last character, for ") {", giving "String parm2) {" followed by that
        // character.
        if (pos > 0) {
            sb2.replace(pos, sb2.length()-1, ") {");
        }
        else {
            sb2.append(") {");
        }
        
        // The whole signature is one list element, possibly holding line separators, and println
        // writes it as is.
        sb.add(sb2.toString());
        i=1;
        // The counter restarts so that the body's parm numbers match the signature. For inputs a
        // and b, the body is pgmInstance.a.fromText(parm1) and pgmInstance.b.fromText(parm2).
        for (String inputs : inputFieldList) {
            sb.add("\t\tpgmInstance."+inputs+".fromText(parm"+(i++)+");");
        }
        sb.add("\t}");
        
        return sb.toArray(new String[0]);
    }

    /**
     * Builds one pgmInstance.<field>.fromText("") line per input field, in list order.
     * printFacadeTemplate does not call it.
     */
    public String[] getInputFields() {
        int i=0;
        List<String> inputFieldList = getInputFieldList();
        String[] inputs = new String[inputFieldList.size()];
        for (String s : inputFieldList) {
            String sb = "\t\tpgmInstance."+s+".fromText(\"\");";
            inputs[i++] = sb;
        }
        
        return inputs;
    }
    /**
     * With no list set, it returns a fresh empty list each time, so adding to the result does not
     * store anything.
     */
    public List<String> getInputFieldList() {
        if (inputFieldList != null)
            return inputFieldList;
        
        return new ArrayList<String>();
    }
    public void setInputFieldList(List<String> inputFieldList) {
        this.inputFieldList = inputFieldList;
    }
    /**
     * Emits a block per output field that the generated getOutputs runs against the map rc. A
     * field that is an array of Variable adds one entry per non-null element, with keys like
     * "name[1]". Any other field adds a single entry under its own name, built with toString.
     */
    public String[] getOutputFields() {
        int i=0;
        List<String> outputFieldList = getOutputFieldList();
        List<String> sb = new ArrayList<String>();
        for (String s : outputFieldList) {
            // The cast to Object lets the generated instanceof check compile whatever the field's
            // declared type is.
            sb.add("\t\tif (((Object)pgmInstance."+s+") instanceof com.welbenex.ecs.exec.Variable[]) {");
            sb.add("\t\t    int len = ((com.welbenex.ecs.exec.Variable[])(Object)pgmInstance."+s+").length;");
            sb.add("\t\t    for (int i=1; i<len; i++) {");
            // The escaping here produces generated code that builds the key at run time, for
            // example "TOTALS[" + i + "]".
            sb.add("\t\t      String k =  \""+s+"[\" + i + \"]\";");
            sb.add("\t\t      com.welbenex.ecs.exec.Variable v = ((com.welbenex.ecs.exec.Variable[])(Object)pgmInstance."+s+")[i];");
            sb.add("\t\t      if (v!=null) {");
            sb.add("\t\t          String s = v.toString();");
            sb.add("\t\t          rc.put(k,s);");
            sb.add("\t\t       }");
            sb.add("\t\t    }");
            sb.add("\t\t }");
            sb.add("\t\t else {");
            sb.add("\t\t       rc.put(\""+s+"\", pgmInstance."+s+".toString());");
            sb.add("\t\t }");
        }
        // The list is copied into an array so that printFacadeTemplate's String[] branch prints it
        // line by line.
        String[] outputs = new String[sb.size()];
        i=0;
        for (String x : sb) {
            outputs[i++] = x;
        }
        return outputs;
    }
    public List<String> getOutputFieldList() {
        if (outputFieldList != null)
            return outputFieldList;
        
        return new ArrayList<String>();
    }
    public void setOutputFieldList(List<String> outputFieldList) {
        this.outputFieldList = outputFieldList;
    }

    public boolean isEtpProject() {
        return etpProject;
    }

    public void setEtpProject(boolean etpProject) {
        this.etpProject = etpProject;
    }

    /**
     * The generated code builds the transaction environment first. It calls setup and attaches the
     * environment only if building succeeded; otherwise it reports to standard error, and the
     * program instance is left without setup.
     */
    public String[] getEtpSetupCode() {
        return new String []
         {
                    "\t\t// create a lightweight transaction environment",
                    "\t\tTransactionEnvironment env = null;",
                    "\t\ttry {",
                    "\t\t\tenv = new SimpleTransactionEnvironment().buildTransactionEnvironment();",
                    "\t\t} catch (NamingException e) {",
                    "\t\t\t// TODO Auto-generated catch block",
                    "\t\t\te.printStackTrace();",
                    "\t\t}",
                    "\t\t",
                    "\t\t// set pgmInstance context to initialize for execution",
                    "\t\tif (env!=null) {",
                    "\t\t\tthis.pgmInstance.setup(this.pgmInstance._context);",
                    "\t\t\tthis.pgmInstance._setTransactionEnvironment(env);\t\t\t",
                    "\t\t}",
                    "\t\telse {",
                    "\t\t\tSystem.err.println(\"Unable to establish transaction environment\");",
                    "\t\t}"
         };
    }

    /**
     * Used when etpProject is false: setup is called with the instance's own _context and no
     * transaction environment is attached.
     */
    public String[] getSetupCode() {
        return new String [] {
                    "\t\t",
                    "\t\t// set pgmInstance context to initialize for execution",
                    "\t\tthis.pgmInstance.setup(this.pgmInstance._context);"
         };
    }

    /**
     * This name is pasted into the generated invokeService as pgmInstance.<name>(); a null value
     * would appear there as the text "null".
     */
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
    
}
