/*
 * Generates Java source for a facade class and a matching properties file, printing each line to
 * standard output. The generated text is built from the settings held in the fields. The printers
 * build arrays that mix plain strings with String arrays, and the print loop flattens them, so
 * helpers can return multi-line blocks. The generated class wraps one program instance: its
 * constructor loads a properties file into system properties, creates the instance and runs setup.
 * Its setInputParams and getOutputs move text in and out of named fields, and invokeService calls
 * one method. The etpProject flag adds transaction-environment imports and setup code.
 */
package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

public class FacadeTemplate {
	
	/**
	 * Field names on the program instance; each becomes one String parameter of the generated
	 * setInputParams and is filled through fromText.
	 */
	private List<String> inputFieldList;
	/**
	 * Field names read back through toString into the generated getOutputs map, each keyed by its
	 * own name.
	 */
	private List<String> outputFieldList;
	private String facadePackageName;
	private String programPackageName;
	private String facadeClassName;
	private String	className;
	/**
	 * Chooses between the transaction-environment imports and setup block and the plain setup
	 * block.
	 */
	private boolean etpProject;
	/**
	 * No-argument method that the generated invokeService calls on the program instance.
	 */
	private String methodName;
	
	public FacadeTemplate() {
	}

	/**
	 * Assigns every setting through its setter, so the field values match those a caller would get
	 * by using the setters one at a time.
	 */
	public FacadeTemplate(boolean isEtpProject, String methodName, String facadePackageName,
			String programPackageName, String facadeClassName, String className, 
			List<String> inputFieldList, List<String> outputFieldList) {
		super();
		setEtpProject(isEtpProject);
		setMethodName(methodName);
		setFacadePackageName(facadePackageName);
		setProgramPackageName(programPackageName);
		setFacadeClassName(facadeClassName);
		setClassName(className);
		setInputFieldList(inputFieldList);
		setOutputFieldList(outputFieldList);
		
	}

	/**
	 * Prints a facade with no input or output fields and the flag false, so it uses the plain
	 * setup block and an empty setInputParams parameter list.
	 */
	public static void main(String[] args) {
		FacadeTemplate t = new FacadeTemplate();
		// test pattern
		t.setFacadePackageName("com.zenreza.demo.facade");
		t.setProgramPackageName("com.zenreza.demo.account");
		t.setClassName("acct01");
		t.setFacadeClassName("GetAccountFacade");
		t.printFacadeTemplate();
	}

	public void printFacadeTemplate() {
		// When the flag is false, the three conditional imports become empty strings rather than
		// being dropped, so they print as blank lines. Likewise an empty program package prints a
		// blank line where its import would go.
		Object[] linesToPrint = {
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
				"public class "+getFacadeClassName()+" {",
				"	private "+getClassName()+" pgmInstance;",
				"",
				"	/*",
				"	 * The facade to the original (compiled from COBOL to java) code",
				"	 * creates a transaction environment since we won't be running under ",
				"	 * Heirloom's transaction environment under a JEE server",
				"	 * ",
				"	 * Loads the database settings for the application since they're",
				"	 * not supplied by the deploy project (we're not running under it)",
				"	 * ",
				"	 * Finally call the original procedure (now a Java method)",
				"	 * and return the data.",
				"	 * ",
				"	 *",
				"	 */",
				"	public "+getFacadeClassName()+"() {",
				"		// load system properties to pick up db connection credential",
				"		// shown here as an example, there are various ways to configure",
				"		// db connections ",
				"		loadProperties();",
				"		",
				"		// create instance of old cobol program",
				"		this.pgmInstance = new "+getClassName()+"();",
				(isEtpProject()? getEtpSetupCode() : getSetupCode()),
				"		",
				"	}",
				"	",
				"	",
				generateInputMethod(),
				"	",
				"	",
				"	public Map<String,Object> getOutputs() {",
				"		Map<String,Object> rc = new HashMap<String,Object>();",
				"		",
				getOutputFields(),
				"		return rc;",
				"	}",
				"",
				"	public void invokeService() {",
				"       try {",
				"		    pgmInstance."+getMethodName()+"();",
				"       }",
				"       catch (com.welbenex.ecs.exec.ExitProgramException epe) {",
				"       // be silent on this one",
				"       }",
				"	}",
				"",
				"   private void loadProperties() {",
				"       Properties p = new Properties();",
				"       FileInputStream input;",
				"       try {",
				"           // TODO - You’ll need to change the location of this file depending on how and where you deploy to",
				"           input = new FileInputStream(\"workdir/"+getFacadeClassName()+ ".properties\");",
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
				"",
		};
		// Strings print as one line each, and String arrays from the helper methods print one
		// element per line; any other element type is skipped.
		for(Object o : linesToPrint) {
			if(o instanceof String)
				System.out.println((String)o);
			else if (o instanceof String[])
				for(String s: (String[])o) {
					System.out.println(s);
				}
		}
		
	}
	
	/**
	 * Prints a properties file whose keys the generated loadProperties copies into system
	 * properties, after reading it from workdir/<facade class name>.properties.
	 */
	public void printPropertiesTemplate() {
		Object[] linesToPrint = {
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
				"file.ACCTPATH=VDB:/var/task/resources/ACCTPATH",
				
		};
		for(Object o : linesToPrint) {
			if(o instanceof String)
				System.out.println((String)o);
			else if (o instanceof String[])
				for(String s: (String[])o) {
					System.out.println(s);
				}
		}
	}

	/**
	 * @return the facadePackageName
	 */
	public String getFacadePackageName() {
		// Null and empty both come back as "", so callers only need to test for "".
		return (facadePackageName == null || "".equals(facadePackageName) ? "" : facadePackageName);
	}

	/**
	 * @param facadePackageName the facadePackageName to set
	 */
	public void setFacadePackageName(String facadePackageName) {
		this.facadePackageName = facadePackageName;
	}

	/**
	 * With no facade package the generated file gets a blank first line instead of a package
	 * declaration.
	 */
	private String getFacadePackageImport() {
		String rc = getFacadePackageName();
		if(rc == null || "".equals(rc))
			return "";
		return "package "+rc+";";
	}

	/**
	 * @return the facadeClassName
	 */
	public String getFacadeClassName() {
		return facadeClassName;
	}

	/**
	 * @param facadeClassName the facadeClassName to set
	 */
	public void setFacadeClassName(String facadeClassName) {
		this.facadeClassName = facadeClassName;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the programPackageName
	 */
	public String getProgramPackageName() {
		// Null becomes "", which getProgramPackageImport turns into a blank line.
		return (programPackageName==null? "" : programPackageName);
	}

	/**
	 * @param programPackageName the programPackageName to set
	 */
	public void setProgramPackageName(String programPackageName) {
		this.programPackageName = programPackageName;
	}

	private String getProgramPackageImport() {
		String rc = getProgramPackageName();
		if(rc == null || "".equals(rc))
			return "";
		// Builds the import from the program package plus className, e.g. package "a.b" and class
		// "acct01" give "import a.b.acct01;".
		return "import "+rc+"."+getClassName()+";";
	}


	public String[] generateInputMethod() {
		List<String> iFields = getInputFieldList();
		List<String> rc = new ArrayList<String>();
		// Builds the whole signature as a single string element; the line separators inside it
		// split it into lines when printed.
		StringBuilder sb = new StringBuilder("	public void setInputParams(");
		int idx = 1;
		for(String s : iFields) {
			// The post-increment compares before adding, so the first field gets no leading
			// padding and later fields are padded to line up under it. Parameters are numbered
			// from 1.
			if(idx++ == 1)
				sb.append("String parm"+(idx-1)+","+System.lineSeparator());
			else 
				sb.append("                               String parm"+(idx-1)+","+System.lineSeparator());				
		}
		// For two fields the builder ends "String parm2," plus a separator. The replace covers
		// from that comma to the last character, so the comma becomes ") {" and the final
		// separator character stays. With no fields there is no comma, so the result is
		// "setInputParams() {".
		int lastCommaIndex = sb.lastIndexOf(","+System.lineSeparator());
		if(lastCommaIndex>0)
			sb.replace(lastCommaIndex, sb.length()-1, ") {");
		else
			sb.append(") {");
		rc.add(sb.toString());
		idx = 1;
		// Numbering restarts at 1 so each parmN matches the parameter of the same number in the
		// signature, in list order.
		for(String s : iFields) {
			rc.add("		pgmInstance."+s+".fromText(parm"+(idx++)+");");
		}
		rc.add("	}");
		return rc.toArray(new String[0]);
	}
	
	public String[] getInputFields() {
		List<String> iFields = getInputFieldList();
		String[] rc = new String[iFields.size()];
		int ix = 0;
		for(String s : iFields) {
			// Emits one line per input field that sets it from empty text.
			rc[ix++] = "		pgmInstance."+s+".fromText(\"\");";
		}
		return rc;
	}

	/**
	 * @return the inputFieldList
	 */
	public List<String> getInputFieldList() {
		// A null list yields a fresh empty list, so changes made to the returned list are lost
		// until a list is set.
		return (inputFieldList!=null? inputFieldList : new ArrayList<String>());
	}

	/**
	 * @param inputFieldList the inputFieldList to set
	 */
	public void setInputFieldList(List<String> inputFieldList) {
		this.inputFieldList = inputFieldList;
	}

	public String[] getOutputFields() {
		List<String> oFields = getOutputFieldList();
		String[] rc = new String[oFields.size()];
		int ix = 0;
		for(String s : oFields) {
			// The emitted lines fill a map named rc and read pgmInstance, names that must match
			// the declarations in the getOutputs and class text of printFacadeTemplate.
			rc[ix++] = "		rc.put(\""+s+"\", pgmInstance."+s+".toString());";
		}
		return rc;
	}

	
	/**
	 * @return the outputFieldList
	 */
	public List<String> getOutputFieldList() {
		// Same null handling as getInputFieldList: a fresh empty list that is not stored.
		return (outputFieldList!=null? outputFieldList : new ArrayList<String>());
	}

	/**
	 * @param outputFieldList the outputFieldList to set
	 */
	public void setOutputFieldList(List<String> outputFieldList) {
		this.outputFieldList = outputFieldList;
	}

	/**
	 * @return the etpProject
	 */
	public boolean isEtpProject() {
		return etpProject;
	}

	/**
	 * @param etpProject the etpProject to set
	 */
	public void setEtpProject(boolean etpProject) {
		this.etpProject = etpProject;
	}

	/**
	 * In the generated code a NamingException leaves env null, so setup and the transaction
	 * environment are both skipped and only an error line is printed.
	 */
	public String[] getEtpSetupCode() {
		return new String[] {
				"		// create a lightweight transaction environment",
				"		TransactionEnvironment env = null;",
				"		try {",
				"			env = new SimpleTransactionEnvironment().buildTransactionEnvironment();",
				"		} catch (NamingException e) {",
				"			// TODO Auto-generated catch block",
				"			e.printStackTrace();",
				"		}",
				"		",
				"		// set pgmInstance context to initialize for execution",
				"		if (env!=null) {",
				"			this.pgmInstance.setup(this.pgmInstance._context);",
				"			this.pgmInstance._setTransactionEnvironment(env);			",
				"		}",
				"		else {",
				"			System.err.println(\"Unable to establish transaction environment\");",
				"		}"
		};
	}
	
	/**
	 * Unlike the transaction variant, this block calls setup unconditionally.
	 */
	public String[] getSetupCode() {
		return new String[] {
				"		",
				"		// set pgmInstance context to initialize for execution",
				"		this.pgmInstance.setup(this.pgmInstance._context);"
		};
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
