/*
 * Serves as the runtime base of generated COBOL programs, combining debugger support, SQL
 * rewriting and execution, and abend snapshot handling. Debugger methods use reflection over the
 * program's section fields to build case-insensitive maps from COBOL names to runtime objects, and
 * answer hover, constant and section queries from those maps. _prepSqlStmt rewrites SQL text for
 * PostgreSQL. The _sql wrappers run cursor, transaction and statement calls through SqlContext and
 * turn any failure into SQLCODE, SQLSTATE and message fields plus a branch label, instead of
 * throwing. Many caches are static and filled once for the whole JVM (dialect, table schemas,
 * savepoint support, constants, shared open files), while execSql is kept per thread.
 */
package com.welbenex.ecs.exec;

import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public abstract class CobolBase {
    
    /**
     * Chooses how _debug_buildCobol2JavaMap reads the program: true hands off to the nested
     * reflective walk in _debug_buildCobol2JavaMap_Nested, false reads the public section fields
     * directly.
     */
    protected abstract boolean getArch();
    
    /**
     * Counts the single quotes before a match; an odd count means the match sits inside a string
     * literal, and the match is then left as it is.
     */
    static java.util.regex.Pattern pquote = java.util.regex.Pattern.compile("\'");   
     
    static java.util.regex.Pattern pRAND = java.util.regex.Pattern.compile("(?i)([\\( ,])(RAND)(\\s*\\(\\))");

    static Pattern pCurrDate = Pattern.compile("(?i)([\\( ,])(CURRENT\\s+DATE)([ ,\\)])");

    static Pattern pFINALTABLE = Pattern.compile("(?i)\\s+(FINAL\\s+TABLE)\\s*\\(");
    
    static java.util.regex.Pattern pINTEGER = java.util.regex.Pattern.compile("(?i)([\\( ,])(INTEGER)\\s*\\(");
    
	/**
	 * Matches one quoted literal with no embedded quote; _prepSqlStmt swaps each match for a
	 * numbered placeholder before its rewrites.
	 */
	static Pattern pLITERAL=Pattern.compile("\'([^\']*)\'");

	/**
	 * Used by the INNER JOIN reordering. pJOIN_PATTERN finds a join followed by an opening
	 * parenthesis. pINNER_JOIN_PATTERN cuts text into one chunk per INNER JOIN, each running up to
	 * the next INNER JOIN or the end. pINNER_ON_AND_PATTERN splits one chunk into its join head,
	 * its ON condition and an optional AND tail.
	 */
	static final Pattern pJOIN_PATTERN = Pattern.compile("(?i)(join\\s+\\(.*?)");
	static final Pattern pSELECT_INNER_JOIN_PATTERN = Pattern
			.compile("(?i)(select.*?)(from.*?)(inner join.*?)$");
	static final Pattern pINNER_JOIN_PATTERN = Pattern
			.compile("(?i)(inner join.*?)(?=inner join|$)");
	static final Pattern pINNER_ON_AND_PATTERN = Pattern.compile("(?i)(inner join.*?)( on\\s+.*?)( and\\s+.*?)?$");

    /**
     * Both match a column compared with a host marker, after WHERE, AND, OR or '(' and before a
     * clause keyword, ')' or the end. ltCompare matches the form 'col > ?' and gtCompare the form
     * '? < col'. refactorForLowValues uses the group positions to splice in casts.
     */
    static java.util.regex.Pattern ltCompare = java.util.regex.Pattern.compile("(?i)(?:WHERE|AND|OR|\\()(?:\\s)*([0-9a-zA-Z._]+) > (\\?)(?:\\s)*(?=AND|OR|GROUP|ORDER|FOR|OPTIMIZE|FETCH|\\)|$)");   
    static java.util.regex.Pattern gtCompare = java.util.regex.Pattern.compile("(?i)(?:WHERE|AND|OR|\\()(?:\\s)*(\\?) < ([0-9a-zA-Z._]+)(?:\\s)*(?=AND|OR|GROUP|ORDER|FOR|OPTIMIZE|FETCH|\\)|$)");
    /**
     * Captures the target table of an UPDATE; it is used when an unqualified column has no
     * preceding FROM.
     */
    static java.util.regex.Pattern updateTable = java.util.regex.Pattern.compile("(?i)^\\s*update\\s+([^\\s]+)\\s+");
    
    /**
     * The body group is greedy, so it ends at the last ')' on the line that is followed by AS.
     */
    static java.util.regex.Pattern cte = java.util.regex.Pattern.compile("(?i)([\\s,])TABLE\\s*(\\(.*\\))\\s+AS\\s+");

	/**
	 * Used by refactorCharFunction. CHAR_FUNCTION_PATTERN captures the single name inside an
	 * upper-case CHAR(...). FROM_PATTERN captures the text from the last whitespace-preceded
	 * upper-case FROM to the end.
	 */
	static final Pattern CHAR_FUNCTION_PATTERN = Pattern.compile("CHAR\\(([A-Za-z0-9._]+)?\\)");
	static final Pattern FROM_PATTERN = Pattern.compile("^.*\\s+(FROM\\s+.*)$");
	
	
	/**
	 * These are dialect rewrites, applied in a fixed order by _prepSqlStmt(String); the comments
	 * there show the text before and after each one.
	 */
	private static final Pattern PATTERN_DT_COL = Pattern.compile("(?i)([ ,\\(])((?:YEAR|MONTH|DAY|HOUR|MINUTE|SECOND))(?:S)?(?:\\s)*\\(([^\\)]+\\))");
	private static final Pattern PATTERN_EXPR_DT = Pattern.compile("(?i)[^( AS)( BY)]\\s+((?:YEAR|MONTH|DAY|HOUR|MINUTE|SECOND)(?!'))(?:S)?\\s+(?:\\s)*([;,\\)]?[^\\(])");
	private static final Pattern PATTERN_CHAR_DT_USA = Pattern.compile("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*USA(?:\\s)*\\)");
	private static final Pattern PATTERN_CHAR_DT_EUR = Pattern.compile("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*EUR(?:\\s)*\\)");
	private static final Pattern PATTERN_CHAR_DT_ISO = Pattern.compile("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*(?:ISO|JIS)(?:\\s)*\\)");
	private static final Pattern PATTERN_DB2_DECIMAL = Pattern.compile("(?i)([ ,\\(])DECIMAL(?:\\s)*?\\(");
	private static final Pattern PATTERN_MINUS_EXCEPT = Pattern.compile("(?i)([\\) ])MINUS([//( ])");
	private static final Pattern PATTERN_SESSION = Pattern.compile("(?i) SESSION\\.");
	private static final Pattern PATTERN_RAND = Pattern.compile("(?i)([ ,\\(])RAND(?:\\s)*\\((?:\\s)*\\)?");
	private static final Pattern PATTERN_QUARTER = Pattern.compile("(?i)([ ,\\(])QUARTER(?:\\s)*(\\(.+?\\))");
	private static final Pattern PATTERN_VALUE = Pattern.compile("(?i)([ ,\\(\\+\\-\\*\\/])VALUE(?:\\s)*(\\([^\\)]+\\))");
	private static final Pattern PATTERN_NEXTVAL = Pattern.compile("(?i)([ ,\\(])NEXT\\s+VALUE\\s+FOR\\s+([^ ,;\\)]+)");
	private static final Pattern PATTERN_FETCH_ONLY = Pattern.compile("(?i) FOR\\s+FETCH\\s+ONLY");
	private static final Pattern PATTERN_WITH_UR = Pattern.compile("(?i) WITH\\s+UR");
	private static final Pattern PATTERN_OPTIMIZE_FOR_N_ROWS = Pattern.compile("(?i)OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS");
	private static final Pattern PATTERN_CURRENT_TS = Pattern.compile("(?i)CURRENT\\s+TIMESTAMP");
	private static final Pattern PATTERN_DAYS = Pattern.compile("(?i) DAYS\\s+\\(");
	private static final Pattern PATTERN_CHAR_FUNC = Pattern.compile("(?i)([ ,\\(])CHAR\\(\\s*([^, ]+)\\s*\\)");
	private static final Pattern PATTERN_CHAR27 = Pattern.compile(String.valueOf((char) 27));
	private static final Pattern PATTERN_CHAR28 = Pattern.compile(String.valueOf((char) 28));
	/**
	 * Placeholder token. It is replaced by the db2.functions.schema system property plus a dot, or
	 * removed when the property is unset.
	 */
	private static final Pattern PATTERN_DB2_FUNC_SCHEMA = Pattern.compile("_db2FuncSchema_");


    /**
     * This instance's own response object. getSqlResponse, saveSavepoint and
     * loadCustomStatesMapperClass use it rather than any response passed in.
     */
    private SqlResponse sqlResponse = new SqlResponse();

    int traceSQL = -1;
    /**
     * Set by _sqlExceptionHandler when shouldRollBack agrees. handleFinally consumes it, rolls
     * back to the response's savepoint once, and clears it.
     */
    public boolean doRollback = false;
    public Savepoint _autosave_ = null;
	/**
	 * Once an exception message reports 'current transaction is aborted', this flag turns on and
	 * stops further exception logging for this instance. Until then, lastSqlExceptionLog keeps the
	 * most recent exception that was not logged, so it can be written when the aborted state is
	 * first seen.
	 */
	public boolean sqlTransactionAborted = false;
	public ArrayList<String> lastSqlExceptionLog = new ArrayList<String>();

    /**
     * Prepared statements for static cursors, keyed by stash name. _sqlDeclareStaticCursor reuses
     * them while they are still open.
     */
    protected java.util.HashMap<String, PreparedStatement> prepStmtStash = new java.util.HashMap<String, PreparedStatement>();
    protected java.util.HashMap<String, String> sqlStmtStash = new java.util.HashMap<String, String>();
    /**
     * The last SQL text handed to the driver on this thread, after rewriting; _sqlExceptionHandler
     * logs it together with the exception.
     */
    public static ThreadLocal<String> execSql = ThreadLocal.withInitial(() -> null);

    /**
     * Built lazily by _isSqlExcepLoggable on its first call and kept for the life of this
     * instance, so parameter changes made after that are not seen.
     */
    protected String[] nologsqlstates = null;
    protected String[] nologsqlcodes = null;
	/**
	 * Static and shared by every program. It tracks files left open by child contexts, and
	 * _closeFiles updates it until the top-level context closes them.
	 */
	static ArrayList<basicFile> openFilesList = new ArrayList<basicFile>();
    
    protected BreakClass breakPoint = new BreakClass();
    /**
     * Maps an upper-cased condition name to a paragraph label; the _debug_ methods below fill it.
     */
    HashMap<String, String> cicsCondBreaks = new HashMap<String, String>();
    
 
    /**
     * Holds the text of an integer that _debug_getException parses; a null or non-numeric value
     * makes that call throw NumberFormatException. _debug_buildConstantsInfo skips this field.
     */
    public static String $X$_exceptionInfo = null;
    
    /**
     * The condition is stored upper-cased, so later deletes match case-insensitively. A null
     * condition, or a null or empty label, is ignored, and adding a condition again replaces its
     * label.
     */
    public void _debug_AddCICSConditionalBreak(String cond, String paraLabel) {
        if (cond == null || paraLabel == null || paraLabel.isEmpty()) {
            return;
        }
        cicsCondBreaks.put(cond.toUpperCase(), paraLabel);
    }

    public void _debug_deleteCICSConditionalBreak(String cond) {
        if (cond == null) {
            return;
        }
        cicsCondBreaks.remove(cond.toUpperCase());
    }

    /**
     * Strips the braces from the map's toString, giving for example 'NOTFND=PARA-1, ERROR=PARA-2',
     * or an empty string when no breaks are set.
     */
    public String _debug_getCICSConditionalBreaks() {
        String retVal = cicsCondBreaks.toString();
        return retVal.substring(1,retVal.length()-1);
    }

    /**
     * Line of the first frame outside com.welbenex, or 0 when every frame is inside it.
     */
    public static int _debug_getExceptionLine(Throwable _throw) {
        StackTraceElement[] stacks = _throw.getStackTrace();
        for(StackTraceElement s:stacks) {
            if (s.getClassName().startsWith("com.welbenex.") == false)
                return s.getLineNumber();
        }
        return 0;
    }
    
    /**
     * Static, so the suppression in _debug_getExceptionString spans every instance and thread.
     */
    static Throwable currentThrownException = null;

    /**
     * Returns the throwable the first time it is passed and an empty string when the same instance
     * is passed again right after. Repeated calls for one exception therefore report it only once.
     */
    public static Object _debug_getExceptionString(Throwable _throw) {
        if (currentThrownException == _throw)
            return "";
        currentThrownException = _throw;
        return _throw;
    }
    
    public static int _debug_getException() {
        return Integer.parseInt($X$_exceptionInfo);
    }
    
    /**
     * Static caches: the first program instance that asks fills them, and all instances then share
     * them.
     */
    static TreeMap<String, String> _debug_constantsMap = null;
	static String[] _debug_Constants = null;
	static String objSuffix = "(Object)";

	/**
	 * Runs only once. Because of the early return, the first build is final even if it stopped
	 * part way.
	 */
	protected void _debug_buildConstantsInfo() {
		if (_debug_constantsMap != null)
			return;

		_debug_constantsMap = new TreeMap<String, String>();


		// Constants are read from the outermost enclosing class, since this object may be an
		// instance of a nested class of the program.
		Class<?> mainPgm = this.getClass();
        while (mainPgm.getEnclosingClass() != null) {	
        	mainPgm = mainPgm.getEnclosingClass();
        }
			
		Field[] ff = null;
	
		try {
			ff = mainPgm.getFields();

			// Only public fields whose names start with $X$ are read, statically, with get(null).
			// The key drops the three-character prefix and turns underscores into hyphens, so
			// $X$MAX_ROWS becomes MAX-ROWS. Variables use their display form, byte and char arrays
			// become Strings, and anything else uses its toString.
			for(int i=0;i<ff.length;i++) {
				if (ff[i].getName().startsWith("$X$") == false)
					continue;
				if (ff[i].getName().equals("$X$_exceptionInfo"))
					continue;
				

				if (ff[i].get(null) instanceof Variable) {
					_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"),((Variable) ff[i].get(null)).toDisplayString());
				}
				else if (ff[i].get(null) instanceof byte[]) {
					_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"),new String((byte[]) ff[i].get(null))) ;
				}
				else if (ff[i].get(null) instanceof char[]) {
					_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"), new String((char[]) ff[i].get(null)));
				} 
				else { 
					_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"), ff[i].get(null).toString());
				}
				
			}
		} catch (Exception err) {
			// Any failure stops the scan and leaves whatever entries were read so far; the map is
			// not rebuilt later.
			err.printStackTrace();
		}
	}

	/**
	 * Builds 'NAME:value' strings, sorted by name, once from the TreeMap; later calls return the
	 * same array.
	 */
	public String[] _debug_getConstantsInfo() {
		_debug_buildConstantsInfo();

		
		if (_debug_Constants == null) {
			_debug_Constants = new String[_debug_constantsMap.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : _debug_constantsMap.entrySet()) {
				_debug_Constants[i++] = entry.getKey() + ":" + entry.getValue();
			}
			return _debug_Constants;
		} else {
			return _debug_Constants;
		}
	}

	/**
	 * Keys are the hyphenated names built above. This map uses the default ordering, so lookups
	 * here are case-sensitive, unlike those in the variable map.
	 */
	public String _debug_getConstantInfo(String key) {
		_debug_buildConstantsInfo();
		if (_debug_constantsMap.containsKey(key)) {
			return _debug_constantsMap.get(key);
		}
		else {
			return null;
		}
	}

    
    /**
     * Both are case-insensitive TreeMaps that _debug_buildCobol2JavaMap builds once. The first
     * maps COBOL-style names to runtime objects. Section01s holds top-level items under keys that
     * start with a section prefix such as 'Wrk$', 'Lnk$' or 'Fil$'.
     */
    TreeMap<String, Object> _debug_Cobol2JavaMap = null;
    TreeMap<String, Object> Section01s ;


	/**
	 * Answers the three-letter section prefix of a name, for example 'Wrk'. It finds the
	 * Section01s entry that holds the same object or, for a file name, the 'Fil$NAME$...' key
	 * written by the flat builder, and returns an empty string when neither exists. Both maps must
	 * already be built.
	 */
	public String _debug_getCobolSection(String cobolVar) {
		Object cobolObject = _debug_Cobol2JavaMap.get(cobolVar);
		String filName = "Fil$"+cobolVar+"$";
		for (Map.Entry<String, Object> es : Section01s.entrySet()) {
			if (es.getValue() == cobolObject || es.getKey().startsWith(filName)) {
				return es.getKey().substring(0, 3);
			}
		}
		return "";
	}

	/**
	 * The label must be one of the six display labels below. '~' sorts after the letters, digits,
	 * '$' and '-' used in keys, so the subMap from 'Wrk$' to 'Wrk$~' covers every key with that
	 * prefix. Type 0 returns the keys; any other type returns the objects.
	 */
	Object[] _debug_getCobolSection01s(String section, int type) {
		_debug_buildCobol2JavaMap();
		String _secName = null;
		if (section.equals("Working-Storage Variables"))
			_secName = "Wrk$";
		
		if (section.equals("Shared-Storage Variables"))
			_secName = "Shr$";
		
		if (section.equals("Linkage Variables"))
			_secName = "Lnk$";
		
		if (section.equals("File Section"))
			_secName = "Fil$";

		if (section.equals("Local Storage Variables"))
			_secName = "Lcl$";

		if (section.equals("Screen Section"))
			_secName = "Scr$";

		SortedMap<String, Object> sub = Section01s.subMap(_secName, _secName+"~");
		if (type == 0) {
			return sub.keySet().toArray();
		}
		else {
			return sub.values().toArray();
		}
	}

	/**
	 * Returns the names from highKey onward in case-insensitive order, including highKey when
	 * present.
	 */
	Object[] _debug_getCobolNames(String highKey) {
		_debug_buildCobol2JavaMap();
		return _debug_Cobol2JavaMap.tailMap(highKey).keySet().toArray();
	}

	/**
	 * Looks for the '(Object)'-suffixed keys that the builders create for null fields and for
	 * fields of types outside the runtime, under any of the six section prefixes.
	 */
	boolean _debug_isObjectRefVariable(String varName) {
		varName = varName+objSuffix;
		if (Section01s.containsKey("Wrk$"+varName))
			return true;
		else if (Section01s.containsKey("Shr$"+varName))
			return true;
		else if (Section01s.containsKey("Lnk$"+varName))
			return true;
		else if (Section01s.containsKey("Fil$"+varName))
			return true;
		else if (Section01s.containsKey("Scr$"+varName))
			return true;
		else if (Section01s.containsKey("Lcl$"+varName))
			return true;

		return false;
	}

	/**
	 * Class names already expanded by extractVariables in the current build. The nested build
	 * clears it at its start, so the fields of each class are walked once per build.
	 */
	ArrayList<String> tempholder = new ArrayList<>();
	
	
	/**
	 * Registers afield under its hyphenated name against owner. For owners that are plain Variable
	 * objects or come from outside the runtime package, it then walks their declared non-static
	 * fields. Variable-typed fields recurse with the field's value as the new owner, and Level88
	 * fields are registered by qualified name. Fields declared on Variable itself are skipped, and
	 * depth is passed along without changing the walk.
	 */
	private void extractVariables(String _secName, Field afield, Object owner, int depth) throws IllegalAccessException {
		Class<?> declaringClass = afield.getDeclaringClass();
		String simpleName = declaringClass.getSimpleName();
		String fieldKey = afield.getName().replace("_", "-");

		String instanceClassName = owner.getClass().getName();

        // An item declared outside the Wrk and Lnk classes goes into Section01s only when its
        // declaring class name has no '$' from two characters past the section name onward.
        if (!"Wrk".equals(simpleName) && !"Lnk".equals(simpleName) ) {
        	String className = declaringClass.getName();
        	int x = className.indexOf(_secName);
        	int y = (x == -1 ) ? -1 : className.indexOf('$',x+_secName.length()+2);
        	if (y == -1)
                Section01s.put(_secName+"$"+fieldKey,owner);
        }

        _debug_Cobol2JavaMap.put(fieldKey, owner); 

        if (!instanceClassName.startsWith("com.welbenex.ecs.exec") || instanceClassName.equals(Variable.class.getName())) {
            // The visited check is by class name, so only the first instance of a given class is
            // expanded.
            if (tempholder.contains(instanceClassName))
                return;
            tempholder.add(instanceClassName);
            if(afield.getType() != Variable.class  ){
                for (Field field : owner.getClass().getDeclaredFields()) {
                    if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
                         if (field.getDeclaringClass() == Variable.class)
                            continue;  
          
                        if (Variable.class.isAssignableFrom(field.getType())) 
                        {
                            field.setAccessible(true);
                            Variable instance = (Variable) field.get(owner);
                            if (instance != null) {
                                extractVariables(_secName, field, instance, depth+1);
                            }
                        } else if (Level88.class.isAssignableFrom(field.getType())) 
                        {
                             field.setAccessible(true);
                             
                             Level88 instance = (Level88) field.get(owner);
                             if (instance != null) {
                                 String vname = instance.getQualifiedName();
                                 if (vname.contains("com.welbenex")) {
                                     vname = field.getName();
                                 }
                                 _debug_Cobol2JavaMap.put(vname, instance);
                             }
                            
                       }
                    }
                }
            } 
        }
     }

    /**
     * Simple type names of the program fields that hold a storage section; 'Context' is handled
     * separately to expose the return code.
     */
    private static final Set<String> SECTION_NAMES = Set.of("Wrk", "Shr", "Lnk", "Fil", "Lcl", "Scr", "Context");

    /**
     * Builds the same two maps for the nested class layout. The program class is looked up as
     * '<simple name>_Prc_0' and walked up to the ancestor whose simple name ends in '_Prc_'. When
     * that class cannot be loaded, this class is used instead. Only the chosen class's declared
     * fields are scanned, and their values are read from this instance.
     */
    public void _debug_buildCobol2JavaMap_Nested() {
        if (_debug_Cobol2JavaMap != null) {
            return;
        }
        tempholder.clear();

        try {

            _debug_Cobol2JavaMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Section01s = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            
            Class<?> current = this.getClass();
            try 
            {
                current = Class.forName(this.getClass().getSimpleName()+"_Prc_0");
                current.isAssignableFrom(this.getClass());

                // walk up to the class whose simple name ends in "_Prc_"
                while(!current.getSimpleName().endsWith("_Prc_"))
                {
                    Class<?> parent = current.getSuperclass();
                    if (parent == null) 
                    {
                        break;
                    }
                    current = parent;
                }
            } catch(ClassNotFoundException cre)
            {
                current = this.getClass();
            }
            
            for (Field progField : current.getDeclaredFields()) 
            {
                String secName = progField.getType().getSimpleName();
                if(SECTION_NAMES.contains(secName))
                {
                    // The Context value is stored under 'return-code'; because the map is
                    // case-insensitive, 'RETURN-CODE' finds it too.
                    if(secName.equals("Context"))
                    {
                        _debug_Cobol2JavaMap.put("return-code", progField.get(this));
                    }
                    else
                    {
                    
                        progField.setAccessible(true);
                        Object sectionInstance = progField.get(this);

                        if(sectionInstance != null)
                        {                    
                            // Only Variable-typed fields of the section class start a walk; this
                            // builder does not register other field types in a section.
                            for(Field vars : progField.getType().getDeclaredFields())
                            {                        
                                if(!vars.isSynthetic())
                                {    
                                    if(Variable.class.isAssignableFrom(vars.getType()))
                                    {
                                        vars.setAccessible(true);
                                        extractVariables(secName, vars, sectionInstance, 0);
                                    }
                                    
                                }                            
                            }
                        }
                    }                       
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Built once per instance: the first caller fixes the maps. In the flat layout, each public
     * field of this class whose type is a section (Wrk, Shr, Lnk, Fil, Scr, Lcl, Context) is read,
     * and its public fields are registered by the rules below. Array-valued fields are skipped.
     */
    public void _debug_buildCobol2JavaMap() {
		if (_debug_Cobol2JavaMap != null) {
			return;
		}
		if(getArch() == true)
		{
            _debug_buildCobol2JavaMap_Nested();
            return;
		}
        Field[] ff = null;
        try {
            _debug_Cobol2JavaMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            Section01s = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

            Field[] progFields = this.getClass().getFields();
            for (int x = 0; x < progFields.length; x++) {
                String _secName = progFields[x].getType().getSimpleName();
                if (_secName.equals("Wrk") || _secName.equals("Shr") || _secName.equals("Lnk") || _secName.equals("Fil")
                        || _secName.equals("Scr") || _secName.equals("Lcl") || _secName.equals("Context")) {
                    Object _object = progFields[x].get(this);
                    ff = _object.getClass().getFields();
                    if (_secName.equals("Context"))
                        _debug_Cobol2JavaMap.put("return-code", _object);
                    else {
                        for (int i = 0; i < ff.length; i++) {
                            // A null field is registered under its Java name in both maps, and
                            // Section01s gets the '(Object)' suffix that
                            // _debug_isObjectRefVariable looks for.
                            if (ff[i].get(_object) == null) {
                                _debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
                                Section01s.put(_secName + "$" + ff[i].getName() + objSuffix, ff[i].get(_object));
                            }
                            else if (!ff[i].get(_object).getClass().isArray()) {
                                if (ff[i].get(_object) instanceof Variable) {
                                    // A RENAMES item whose field name does not contain the
                                    // variable's own name is registered in both maps under the
                                    // field name instead of its qualified name.
                                    if (((Variable) ff[i].get(_object)).isRenames == 1 && !ff[i].getName()
                                            .contains(((Variable) ff[i].get(_object)).getName())) {
                                        _debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
                                        Section01s.put(_secName + "$" + ff[i].getName(), ff[i].get(_object));
                                    } else {
                                        if (((Variable) ff[i].get(_object)).isFiller()) {
                                            _debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
                                        } else {
                                            // Qualified names that start with 'com.' are replaced
                                            // by the Java field name.
                                            String vname = ((Variable) ff[i].get(_object)).getQualifiedName();
                                            if (vname.startsWith("com."))
                                                vname = ff[i].getName();
                                            _debug_Cobol2JavaMap.put(vname, ff[i].get(_object));
                                        }
                                        if (((Variable) ff[i].get(_object)).getParent() == null) {
                                            String vname = ((Variable) ff[i].get(_object)).getQualifiedName();
                                            if (vname.startsWith("com."))
                                                vname = ff[i].getName();
                                            if (_secName.equalsIgnoreCase("Fil")) {
                                                Section01s.put(_secName + "$" + ff[i].getName()
                                                        .substring(ff[i].getName().lastIndexOf("_OF_") + 4)
                                                        .replaceAll("_", "-") + "$" + vname, ff[i].get(_object));
                                            } else {
                                                Section01s.put(_secName + "$" + vname, ff[i].get(_object));
                                            }
                                        }
                                    }
                                } else if (ff[i].get(_object) instanceof Level88) {
                                    String vname = ((Level88) ff[i].get(_object)).getQualifiedName();
                                    if (vname.contains("com.welbenex"))
                                        vname = ff[i].getName();
                                    _debug_Cobol2JavaMap.put(vname, ff[i].get(_object));

                                } else if (ff[i].get(_object) instanceof basicFile) {
                                    // Files are keyed by their hyphenated field name, which is the
                                    // key _debug_getFileObject reads.
                                    _debug_Cobol2JavaMap.put(ff[i].getName().replaceAll("_", "-"), ff[i].get(_object));
                                } else if (!ff[i].getType().getName().startsWith("com.welbenex")) {
                                    _debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
                                    Section01s.put(_secName + "$" + ff[i].getName() + objSuffix, ff[i].get(_object));
                                } else {
                                    _debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the build with the maps partly filled; since the maps are no longer
            // null, they are not rebuilt.
            e.printStackTrace();
        }
    }
	
	/**
	 * Reads the raw key without triggering a build, so the map must already be built.
	 */
	public Object _debug_getFileObject(String key) {
		return _debug_Cobol2JavaMap.get(key);
	}

	/**
	 * name must be 'sectionField.javaField', both naming public fields of this class and its
	 * section type. The value's toString is returned, 'null' for a null value, and a fixed message
	 * when there is no dot or a field is missing. qualifier is not used.
	 */
	public String _debug_getCobolObjectReference(String name, String qualifier) {
        try
        {
            if (name.indexOf('.') == -1)
                return "!!!Unable to map object reference!!!";
            String[] fieldName = name.split("\\.", 2);
            Field sectionField = this.getClass().getField(fieldName[0]);
            Class<?> sectionClass = sectionField.getType();
            Field javaVar = sectionClass.getField(fieldName[1]);
            Object retObj = javaVar.get(sectionField.get(this));
            if (retObj == null)
                return "null";
            return retObj.toString();
        } catch (NoSuchFieldException nfe) {
            return "!!!Unable to map object reference!!!";
        } catch (Exception err) {
            return err.toString();
        }
    
    }


	/**
	 * Resolves a name the way a debugger hover does: an exact case-insensitive match first, then a
	 * qualified search among keys that start with the name, and finally the constants map.
	 */
	public Object _debug_getCobolHoverVariable(String name, String qualifier) {
		_debug_buildCobol2JavaMap();
		Object result = null;
		result =_debug_Cobol2JavaMap.get(name);

		if (result == null) {

			// Candidate keys run from name to name+'_~', which covers keys such as NAME_OF_GROUP.
			NavigableMap<String, Object> submap = _debug_Cobol2JavaMap.subMap(name, true, name+"_~", true);
			if (submap.size() > 0) {
				String hoverword = "";
				if (qualifier != null && !qualifier.isEmpty() && (qualifier != name))
					hoverword = name+"_OF_"+qualifier;
				else
					hoverword = name;

				// For example, name A with qualifier C becomes the pattern (?i)A_OF_.*C(_OF_.*)*,
				// which matches A_OF_C and A_OF_B_OF_C but not A_OF_B. Without a qualifier the
				// pattern is (?i)A(_OF_.*)*.
				if (hoverword.indexOf("_OF_") != -1)
					hoverword = hoverword.replaceAll("_OF_", "_OF_.*");

				hoverword = "(?i)"+hoverword+"(_OF_.*)*";
				String matchkey = "";
				// Keys are visited in sorted order. A second match counts as ambiguous unless it
				// contains the first match followed by '__'. The first non-matching key after a
				// match ends the search and returns that match.
				for (String key : submap.keySet())  {
					if (key.matches(hoverword)) {
						if (!matchkey.isEmpty()) {
							if (key.contains(matchkey+"__"))
								continue;
							return "Ambiguous data reference. Select a valid pre-qualifier.";
						}
						matchkey = key;
					}
					else if (!matchkey.isEmpty())
						return _debug_Cobol2JavaMap.get(matchkey);
				}
				if (!matchkey.isEmpty())
					return _debug_Cobol2JavaMap.get(matchkey);
			}
		}
		if (result == null) {
			result = _debug_getConstantInfo(name);
		}
		return result;
	}

	/**
	 * expr2 is taken as a numeric literal when Integer.parseInt accepts it, and otherwise as a
	 * variable name. Pointer operands use DataPointer.compare and numeric ones use
	 * Numeric.compare; any other left operand compares as 0.
	 */
	int _debug_compare(String expr1, String expr2) {
		Variable leftExprObj = (Variable)_debug_getCobolHoverVariable(expr1, "");
		Variable rightExprObj = null;
		try {
			Integer.parseInt(expr2);
			rightExprObj = new Numeric(expr2);
		}
		catch (NumberFormatException nfe) {
			rightExprObj = (Variable)_debug_getCobolHoverVariable(expr2, "");
		}
		
		if (leftExprObj instanceof DataPointer) {
			if (rightExprObj instanceof DataPointer)
				return ((DataPointer)leftExprObj).compare((DataPointer)rightExprObj);
			else
				return ((DataPointer)leftExprObj).compare(rightExprObj);
		}
		else if (leftExprObj instanceof Numeric) 
			return ((Numeric)leftExprObj).compare((Numeric)rightExprObj);

		return 0;
	}

    Object _debug_getWatchpointSet() {    
    	return com.welbenex.debug.DataWatchPoint.getWatchpointSet();
    }


	/**
	 * Each entry splits on ':' into at most five parts: [0] the variable name, [1] subscript text
	 * or empty, [3] an integer and [4] the remainder, both passed to setWatchpointBreak. Part [2]
	 * is not read here, and names that do not resolve are skipped.
	 */
	protected void _debug_loadWatchpoints(String pgmName) {

		ArrayList<String> watchSet = com.welbenex.debug.DataWatchPoint.getWatchpoints(pgmName);

		for (int i=0;i<watchSet.size();i++) {
			String[] watchElements = watchSet.get(i).split(":", 5);
			Object element = _debug_getCobolHoverVariable(watchElements[0], "");
			if (element != null) {
				if (watchElements[1].isEmpty() == false) {
					element = ((Variable)element).idx(watchElements[1]);
				}
				((Variable)element).setWatchpointBreak(Integer.parseInt(watchElements[3]), watchElements[4]);
			}
		}
	}

	public void returnCobolExcepToIDE(boolean exitOk, String desc) {
		RuntimeEnvironment.setReturnExcepToIDE(exitOk, desc);
	}

	public void setTraceSwitch(boolean trace) {
		RuntimeEnvironment.setTraceSwitch(trace);
	}

	public void _debug_SQL_break() {
	}

	public void _debug_Next_Sentence() {
	}

	/**
	 * Collects system properties for a file name and for every file it names as an associate. The
	 * name 'cust.dat' matches keys that start, case-insensitively, with 'CUST_DAT-'. Each match
	 * prints as an upper-cased key=value line. A key ending in '-ASSOCIATES' appends its non-blank
	 * comma-separated entries to the list being walked, so associates are printed after the names
	 * before them. Each name's block ends with a line of asterisks.
	 */
	public static String printDCBSystemInfo(String filename) {

		Properties pros = System.getProperties();
		java.util.Set<String> keyvalSet = pros.stringPropertyNames();
		StringBuilder result = new StringBuilder();

		ArrayList<String> parseSet = new ArrayList<String>();
		parseSet.add(filename);
		for (int i=0;i<parseSet.size();i++) {
			String keyStart = parseSet.get(i).toUpperCase().replace('.', '_')+"-";
			for (String keyval: keyvalSet) {
				String origkey = keyval;
				keyval = keyval.toUpperCase();
				if(keyval.startsWith(keyStart)) {
					result.append(keyval+"="+pros.getProperty(origkey)+"\n");
					if (keyval.endsWith("-ASSOCIATES")) {
						String[] assVals = pros.getProperty(origkey).split(",");
						for (int j=0;j<assVals.length;j++) {
							if (!assVals[j].trim().isEmpty())
								parseSet.add(assVals[j]);
						}
					} 
				}
			}
			result.append("**********************************************\n");
		}
		return result.toString();
	}

	/**
	 * At the top-level context (no parent), every open indexed, relative or sequential file of
	 * that context and of the shared openFilesList is closed, and the list is emptied. In a child
	 * context nothing is closed. Instead the list is brought up to date: its files that are now
	 * closed are dropped, and this context's open files are added, so they stay open until the top
	 * level closes them. The fil argument is not used.
	 */
	public void _closeFiles(Object fil, Context _context) {
		if (_context.getParent() == null) {
			ArrayList<basicFile> vFiles = _context.getFiles();
			for (int i = 0; i < vFiles.size(); i++) {
				if (vFiles.get(i) instanceof idxFile && ((idxFile) vFiles.get(i)).isOpen()
						|| vFiles.get(i) instanceof relFile && ((relFile) vFiles.get(i)).isOpen()
						|| vFiles.get(i) instanceof seqFile && ((seqFile) vFiles.get(i)).isOpen()) {
					vFiles.get(i).close();
				}
			}
			for (int i = 0; i < openFilesList.size(); i++) {
				if (openFilesList.get(i) instanceof idxFile && ((idxFile) openFilesList.get(i)).isOpen()
						|| openFilesList.get(i) instanceof relFile && ((relFile) openFilesList.get(i)).isOpen()
						|| openFilesList.get(i) instanceof seqFile && ((seqFile) openFilesList.get(i)).isOpen()) {
					openFilesList.get(i).close();
				}
			}
			openFilesList.clear();
		} else {
			ArrayList<basicFile> vFiles = _context.getFiles();
			for (int i = 0; i < vFiles.size(); i++) {
				if (openFilesList.contains(vFiles.get(i))) {
					if (vFiles.get(i) instanceof idxFile && !((idxFile) vFiles.get(i)).isOpen())
						openFilesList.remove(vFiles.get(i));
					else if (vFiles.get(i) instanceof relFile && !((relFile) vFiles.get(i)).isOpen())
						openFilesList.remove(vFiles.get(i));
					else if (vFiles.get(i) instanceof seqFile && !((seqFile) vFiles.get(i)).isOpen())
						openFilesList.remove(vFiles.get(i));
				} else {
					if (vFiles.get(i) instanceof idxFile && ((idxFile) vFiles.get(i)).isOpen())
						openFilesList.add(vFiles.get(i));
					else if (vFiles.get(i) instanceof relFile && ((relFile) vFiles.get(i)).isOpen())
						openFilesList.add(vFiles.get(i));
					else if (vFiles.get(i) instanceof seqFile && ((seqFile) vFiles.get(i)).isOpen())
						openFilesList.add(vFiles.get(i));
				}
			}
		}
	}

	/**
	 * Static caches shared by all threads. tableColInfo maps a lower-case table name to lower-case
	 * column names, each with {data_type, is_nullable} from information_schema.columns.
	 * subQuerytableColInfo holds the derived-table columns found by validateUnionColTypes, keyed
	 * by the derived table's alias, and subQuerytableAlias is the last alias seen.
	 */
	static HashMap<String, HashMap<String, String[]>> tableColInfo = new HashMap<String, HashMap<String, String[]>>();
	static HashMap<String, HashMap<String, String[]>> subQuerytableColInfo = new HashMap<String, HashMap<String, String[]>>();
	static String subQuerytableAlias = "";


	/**
	 * Fetches each table name once. A failure is swallowed and nothing is cached, so the next call
	 * tries again. A table that returns no rows is cached as an empty map and is never read again.
	 */
	static void storeTableSchema(Connection sqlcon, String tblname) {
		if (tableColInfo.containsKey(tblname.toLowerCase()))
			return;
			
		String dynsql = "SELECT column_name,data_type,is_nullable FROM information_schema.columns WHERE table_name = ? ;";
		try {
			PreparedStatement preparedStatement = sqlcon.prepareStatement(dynsql);
			preparedStatement.setString(1, tblname.toLowerCase());
			boolean hasResultSet = preparedStatement.execute();
			HashMap<String, String[]> colInfo = new HashMap<String, String[]>();
			if (hasResultSet)
			{
				ResultSet rs = preparedStatement.getResultSet();
				while(rs.next())
				{
					colInfo.put(rs.getString(1).toLowerCase(),new String[]{rs.getString(2),rs.getString(3)});
				}
			}
			tableColInfo.put(tblname.toLowerCase(),colInfo);
		}
		catch(Exception sqle) {
			
		}
	}

	/**
	 * For a UNION query, works out the type of each select-list column in every arm. Where the
	 * same column position is character in some arms and date or timestamp in others, it appends
	 * '::DATE' to that column in the character arms. A parse dead end, differing column counts or
	 * an exception returns the text as it stands.
	 */
	private static String validateUnionColTypes(Connection sqlcon, String sqlstr) {
		try {
			String Usqlstr = sqlstr.toUpperCase();
			boolean firstpass = true;

			java.util.regex.Pattern pUNION=java.util.regex.Pattern.compile(" UNION ");
			java.util.regex.Matcher umatcher = pUNION.matcher(Usqlstr);
			int tmpidx = 0;
			ArrayList<Object[]> unionSets = new ArrayList<Object[]>();
			boolean matched = false;
			int colcount = 0;
			subQuerytableColInfo.clear();
			while(umatcher.find())
			{
				matched = true;
				int uidx = umatcher.start();
				int idx = uidx;
				boolean repeat=true;
				while(repeat)
				{
					int sidx,fidx=-1;
					// Walks back from the first UNION to the SELECT that starts the left arm. A
					// candidate must follow a space, '(' or the start of the text. It is accepted
					// when no ')' on the way to the UNION closes a parenthesis opened before the
					// candidate, or when the first such ')' is directly followed by the UNION (a
					// parenthesised arm). Otherwise the search moves further back.
					if (firstpass)
					{
						firstpass = false;
						tmpidx = uidx;
						while (true)
						{
							sidx = Usqlstr.lastIndexOf("SELECT ",tmpidx);
							if (sidx == -1)
								return sqlstr;
							if (sidx == 0 || Usqlstr.charAt(sidx-1) == ' ' || Usqlstr.charAt(sidx-1) == '(')
							{
							}
							else
							{
								tmpidx = sidx-1;
								continue;
							}
							
							int oParen = 0;
							int i;
							for(i=sidx+7;i<uidx;i++)
							{
								char ch = Usqlstr.charAt(i);
								if (ch == '(')
									oParen++;
								else if (ch == ')')
								{
									if(oParen == 0)
										break;
									else
										oParen--;
								}
							}
							if (Usqlstr.substring(i+1).matches("^\\s*UNION .*"))
								break;

							tmpidx = sidx-1;
						}
						tmpidx = sidx + 7;

						// The arm's FROM is the first ' FROM ' with balanced parentheses since the
						// SELECT, which skips FROMs inside subqueries in the select list.
						while (true)
						{
							fidx = Usqlstr.indexOf(" FROM ",tmpidx);
							if (fidx == -1)
								return sqlstr;
		
							int oParen = 0;
							int i;
							for(i=sidx+7;i<fidx;i++)
							{
								char ch = Usqlstr.charAt(i);
								if (ch == '(')
									oParen++;
								else if (ch == ')')
									oParen--;
							}
							if (oParen == 0)
								break;
		
							tmpidx = fidx + 6;
						}
							
					}
					else
					{
						// A later round takes the first SELECT after the UNION and finds its
						// top-level FROM in the same way.
						sidx = Usqlstr.indexOf("SELECT",uidx);
						if (sidx == -1)
							return sqlstr;
						tmpidx = sidx + 7;

						while (true)
						{
							fidx = Usqlstr.indexOf(" FROM ",tmpidx);
							if (fidx == -1)
								return sqlstr;
		
							int oParen = 0;
							int i;
							for(i=sidx+7;i<fidx;i++)
							{
								char ch = Usqlstr.charAt(i);
								if (ch == '(')
									oParen++;
								else if (ch == ')')
									oParen--;
							}
							if (oParen == 0)
							{
								// the select following the UNION ends this round
								repeat = false;
								break;
							}
		
							tmpidx = fidx + 6;
						}
					}
					
					// tmpidx now points past ' FROM '. Leading spaces are skipped to see whether
					// the arm reads from a parenthesised derived table.
					tmpidx = fidx+6;
					
					
					char ch = Usqlstr.charAt(tmpidx);
					while (ch == ' ')
						ch = Usqlstr.charAt(++tmpidx);
					HashMap<String, String> queryAlias2TblMap = new HashMap<String, String>();
					ArrayList<String> queryTableList = new ArrayList<String>();
					
					// For a derived table, the inner select list is parsed into column alias to
					// {type, 'NO'}, using the schemas of the inner tables. The result is stored in
					// subQuerytableColInfo under the alias that follows the closing parenthesis.
					if (ch == '(')
					{
						String subquery=Usqlstr.substring(tmpidx);
						int sidxSub = subquery.indexOf("SELECT ");
						subquery = subquery.substring(sidxSub);
						sidxSub = subquery.indexOf("SELECT ");
						int fidxSub = 0;
						while (true)
						{
							fidxSub = subquery.indexOf(" FROM ",fidxSub);
							if (fidxSub == -1)
								break;
		
							int oParen = 0;
							int i;
							for(i=sidxSub+7;i<fidxSub;i++)
							{
								ch = subquery.charAt(i);
								if (ch == '(')
									oParen++;
								else if (ch == ')')
									oParen--;
							}
							if (oParen == 0)
								break;
		
							fidxSub = fidxSub + 6;
						}
						if (fidxSub == -1)
							return sqlstr;
						SqlContext.extractQueryTables(subquery.substring(fidxSub+6),queryAlias2TblMap,queryTableList);
						for(String tblname:queryTableList)
						{
							storeTableSchema(sqlcon, tblname);
							
						}
						String selectCols = subquery.substring(sidxSub+6,fidxSub+1);

						int i = 0;
						String subTblCol = "";
						String subTblColName = "";
						HashMap<String, String[]> subQueryColInfo = new HashMap<String, String[]>();
						// The splitting works like this: the inner loop leaves i on the next
						// top-level comma outside quotes, the outer i++ steps past it, and the
						// substring restarts there. For ' A, B' the first round yields 'A' and the
						// second 'B'.
						for(;i<selectCols.length();i++)
						{
							selectCols = selectCols.substring(i).trim();
							int oParen = 0;
							boolean inLit = false;
							for(i=0;i<selectCols.length();i++)
							{
								ch = selectCols.charAt(i);
								if (ch == '\'')
									inLit = !inLit;
								else if (inLit == false)
								{
									if (ch == '(')
									{
										oParen++;
										continue;
									}
									else if (ch == ')')
									{
										oParen--;
										continue;
									}
									else if (ch == ',')
									{
										if (oParen == 0)
											break;
									}								
								}
							}
							subTblCol = selectCols.substring(0,i).trim();
							// The last space-separated word is the column name, and the rest,
							// minus a trailing ' AS', is the expression; a single word serves as
							// both.
							int i1 = subTblCol.lastIndexOf(' ');
							if (i1 == -1)
								subTblColName = subTblCol;
							else
							{
								subTblColName = subTblCol.substring(i1+1);
								subTblCol = subTblCol.substring(0,i1).trim();
								if (subTblCol.endsWith(" AS"))
									subTblCol = subTblCol.substring(0,subTblCol.length()-3);
							}
							subQueryColInfo.put(subTblColName.toLowerCase(),new String[]{SqlContext.extractQueryColDataTypes(subTblCol,null,queryAlias2TblMap, queryTableList),"NO"});
						}
						i = 0;
						int oParen = 0;
						boolean inLit = false;
						// Finds the ')' that closes the derived table, so the token after it
						// (skipping AS) can be taken as the derived table's alias.
						for(i=0;i<subquery.length();i++)
						{
							ch = subquery.charAt(i);
							if (ch == '\'')
								inLit = !inLit;
							else if (inLit == false)
							{
								if (ch == '(')
								{
									oParen++;
									continue;
								}
								else if (ch == ')')
								{
									if (oParen == 0)
										break;
									oParen--;
								}								
							}
						}

						String[] tokens = subquery.substring(i+1).split("[\\s+\\)]",4);
						String tblName="";
						for (String tok:tokens)
						{
							if (tok.isBlank() || tok.equalsIgnoreCase("AS"))
								continue;
							tblName = tok;
							break;
						}

						subQuerytableColInfo.put(tblName.toLowerCase(),subQueryColInfo);
						subQuerytableAlias = tblName.toLowerCase();
					}
					else
					{
						SqlContext.extractQueryTables(Usqlstr.substring(tmpidx),queryAlias2TblMap,queryTableList);
						
						for(String tblname:queryTableList)
						{
							storeTableSchema(sqlcon, tblname);		
						}
	
					}
						
					LinkedHashMap<String, String> colTypesList = new LinkedHashMap<String, String>();

					// Splits the arm's own select list the same way. Literal columns are kept
					// whole; other columns lose ' AS alias' and a leading 'DISTINCT '. Types land
					// in colTypesList in select order, keyed by the column text.
					String selectCols = Usqlstr.substring(sidx+6,fidx+1);

					for(int i=0;i<selectCols.length();i++)
					{
						selectCols = selectCols.substring(i).trim();

						int oParen = 0;
						boolean inLit = false;
						for(i=0;i<selectCols.length();i++)
						{
							ch = selectCols.charAt(i);
							if (ch == '\'')
								inLit = !inLit;
							else if (inLit == false)
							{
								if (ch == '(')
									oParen++;
								else if (ch == ')')
									oParen--;
								else if (ch == ',')
								{
									if (oParen == 0)
										break;
								}								
							}
						}
						String col = selectCols.substring(0,i).trim();
						if (col.charAt(0) != '\'')
						{
							int asIdx = col.indexOf(" AS ");
							if (asIdx != -1)
								col = col.substring(0,asIdx);
							asIdx = col.indexOf("DISTINCT ");
							if (asIdx != -1)
								col = col.substring(asIdx+9);
						}
							
						SqlContext.extractQueryColDataTypes(col,colTypesList,queryAlias2TblMap, queryTableList);
						
					}
					String[][] colTypesArray = new String[colTypesList.size()][2];
					int id = 0;
					for (java.util.Map.Entry<String, String> kv : colTypesList.entrySet()) {
						colTypesArray[id][0] = kv.getKey();
						colTypesArray[id][1] = kv.getValue();
						id++;
					}
					// Each arm is kept as {SELECT position, FROM position, [column text, type]
					// pairs}. An arm whose column count differs from the previous arm's ends the
					// analysis with the text unchanged.
					unionSets.add(new Object[]{sidx,fidx,colTypesArray});
					if (colcount == 0)
					{
						colcount = colTypesList.size();
					}
					else
					{
						if (colTypesArray.length != colcount)
						{
							return sqlstr;
						}
						colcount = colTypesList.size();
					}
					colTypesList.clear();
				}
			}
			if (matched == false)
				return sqlstr;

			boolean coladjust = false;

			// Works per column position. The first arm with a character/text or date/timestamp
			// type fixes the expected kind. When a later arm has the other kind, the scan restarts
			// from the first arm in adjust mode and appends '::DATE' to each character arm's
			// column. For example, SELECT D FROM T1 UNION SELECT C FROM T2, with D typed date and
			// C character, gets 'C::DATE'. A column of any other type stops the check for that
			// position.
			for(int cidx=0;cidx<colcount;cidx++)
			{
				coladjust = false;
				String defcolType = "";
				int idxadj=0;
				for(int usetidx=0;usetidx<unionSets.size();usetidx++)
				{
					Object[] uset = unionSets.get(usetidx);
					String[][] coltypes = (String[][])uset[2];
					if (coladjust)
					{
						if (coltypes[cidx][1].startsWith("text") || coltypes[cidx][1].startsWith("character"))
						{
							// Arm positions were recorded on the original text. Each inserted
							// '::DATE' is six characters, so later arms' start offsets shift by 6
							// per insertion.
							String sqlpre = sqlstr.substring(0,((Integer)uset[0]).intValue()+idxadj);
							String sqlpost = sqlstr.substring(((Integer)uset[0]).intValue()+idxadj);
							sqlstr = sqlpre+ sqlpost.replaceFirst("(?i)(\\Q"+coltypes[cidx][0]+"\\E)", "$1::DATE");
							idxadj += 6;
						}
					}
					else
					{
						if (coltypes[cidx][1].matches("(?i)^(?:character|text|date|timestamp).*"))
						{
							if (coltypes[cidx][1].matches("(?i)^(?:character|text).*"))
							{
								if (defcolType.isEmpty())
									defcolType = "CH";
								else if (defcolType.equals("DT"))
									coladjust = true;
							}
							else
							{
								if (defcolType.isEmpty())
									defcolType = "DT";
								else if (defcolType.equals("CH"))
									coladjust = true;
							}

							if (coladjust)
							{
								usetidx = -1;
							}
						}
						else
						{
							break;
						}
					}
				}
			}			
		}
		catch(Exception err)
		{
			return sqlstr;
		}				
		return sqlstr;		
	}


	/**
	 * Where a NOT NULL 'character' column is compared with a host marker, casts both sides to
	 * bytea. Markers are written into a char copy of the text, so positions from both scans stay
	 * valid, and they are expanded only at the end. For SELECT A FROM T WHERE NAME > ?, with
	 * T.NAME such a column, the condition becomes 'NAME::bytea > ?::bytea'.
	 */
	private static String refactorForLowValues(Connection sqlcon, String sqlstr) {
		if (sqlstr.matches("(?i).*\\sWHERE\\s.*")) {
			java.util.regex.Matcher ltMatch = ltCompare.matcher(sqlstr);
			char[] newSqlChar = sqlstr.toCharArray();
			String sqlstrLower=null;
			HashMap<String, String> aliasTableMap = null;
			while(ltMatch.find()) {
				String colName = ltMatch.group(1).toLowerCase();
				int colNamePos = ltMatch.start(1);
				int colNameSuffixPos = ltMatch.end(1);
				int hostSuffixPos = ltMatch.start(2);
				if (sqlstrLower == null) {
					sqlstrLower = sqlstr.toLowerCase();
					aliasTableMap = new HashMap<String, String>(3);
				}
				if (validateExpr4LowValuesCompare(aliasTableMap, colName, sqlstrLower, colNamePos, sqlcon)) {
					// markers, replaced by the bytea casts below
					newSqlChar[colNameSuffixPos] = (char)27;
					newSqlChar[hostSuffixPos] = (char)28;
				}
			} 
			
			boolean appendColSuffix = false;
			java.util.regex.Matcher gtMatch = gtCompare.matcher(sqlstr);
			while(gtMatch.find()) {
				String colName = gtMatch.group(2).toLowerCase();
				int colNamePos = gtMatch.start(2);
				int colNameSuffixPos = gtMatch.end(2);
				int hostSuffixPos = gtMatch.start(1);
				if (sqlstrLower == null) {
					sqlstrLower = sqlstr.toLowerCase();
					aliasTableMap = new HashMap<String, String>(3);
				}
				if (validateExpr4LowValuesCompare(aliasTableMap, colName, sqlstrLower, colNamePos, sqlcon)) {
					// In the '? < col' form the column may end the text, in which case the cast is
					// appended. Before a ')', char 30 is used instead, which expands to '::bytea)'
					// and keeps the parenthesis.
					if (colNameSuffixPos == sqlstr.length()) {
						appendColSuffix = true;
					}
					else if (sqlstr.charAt(colNameSuffixPos) == ')') {
						newSqlChar[colNameSuffixPos] = (char)30;
					}
					else {
						newSqlChar[colNameSuffixPos] = (char)27; 
					}
					newSqlChar[hostSuffixPos] = (char)28;
				}
			} 

			sqlstr = String.valueOf(newSqlChar).replaceAll(String.valueOf((char)27), "::bytea ").replaceAll(String.valueOf((char)30), "::bytea)").replaceAll(String.valueOf((char)28), "?::bytea");
			if (appendColSuffix)
				sqlstr = sqlstr.concat("::bytea ");
		}
		return sqlstr;
	}
	
	/**
	 * For PostgreSQL, rewrites CHAR(col) on numeric columns into TO_CHAR with a fixed-width
	 * format. The column types are learnt by preparing 'select col1,col2 <FROM part>' and reading
	 * its metadata without executing it. Any failure returns the text as it stands.
	 */
	public static String refactorCharFunction(Connection sqlcon, String sqlstr) {
		
        // sqlDB is static and decided once: the SQLDB global parameter if set, otherwise
        // 'POSTGRESQL' when the connection's ApplicationName client info starts with 'PostgreSQL',
        // otherwise empty. Once set, the value applies to every later connection.
        if (sqlDB == null) {
            sqlDB = RuntimeEnvironment.getGlobalParameter("SQLDB");
            if (sqlDB == null) {
            	sqlDB = "";
            	try {
            		String appName = sqlcon.getClientInfo("ApplicationName");
            		if (appName != null && appName.startsWith("PostgreSQL")) {
            			sqlDB = "POSTGRESQL";
            		}
            	}
            	catch(SQLException sqle) {
            		sqle.printStackTrace();
            	}
            }
        }
        if ("POSTGRESQL".equalsIgnoreCase(sqlDB) && sqlcon != null) 
        	try {
        		String sqlColCheck = null;
        		Map<String,List<Integer>> numericColMap = new HashMap<String,List<Integer>>();
        		List<String> columnList = new ArrayList<String>();
        		java.util.regex.Matcher charFuncMatcher=CHAR_FUNCTION_PATTERN.matcher(sqlstr);
        		while(charFuncMatcher.find()) 
        			if (charFuncMatcher.group(1) != null) {
        				String col = charFuncMatcher.group(1).trim();
        				if(!columnList.contains(col))
        					columnList.add(col);
        			}
        		String fromPart = null;
        		if(!columnList.isEmpty()) {
        			java.util.regex.Matcher fromMatcher=FROM_PATTERN.matcher(sqlstr);
        			if(fromMatcher.find()) {
        				fromPart = fromMatcher.group(1);
        			}
        			StringBuilder sqlBuilder = new StringBuilder();
        			sqlBuilder.append("select ");
        			for(String s:columnList) {
        				sqlBuilder.append(s);
        				sqlBuilder.append(",");
        			}
        			sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
        			sqlBuilder.append(" ");
        			sqlBuilder.append(fromPart);
        			sqlColCheck = sqlBuilder.toString();
        		}
        	   
        		if(sqlColCheck!=null) {
        			PreparedStatement ps0 = sqlcon.prepareStatement(sqlColCheck);
        			ResultSetMetaData rsmd0 = ps0.getMetaData();
        			// Each CHAR argument is one select column of the probe, so metadata column j
        			// maps back to columnList entry j-1.
        			for(int j=1;j<=rsmd0.getColumnCount();j++) 
        			{
        				if("numeric".equalsIgnoreCase(rsmd0.getColumnTypeName(j))) {
        					List<Integer> precisionScaleList = new ArrayList<>();
	        				precisionScaleList.add(rsmd0.getPrecision(j));
	        				precisionScaleList.add(rsmd0.getScale(j));
	        				numericColMap.put(columnList.get(j-1), precisionScaleList);
        				}
        			}
        			ps0.close();
        			if(!numericColMap.isEmpty()) {
        				for (Map.Entry<String,List<Integer>> entry : numericColMap.entrySet()) {
        					String strToMatch ="CHAR\\(" + entry.getKey().replaceAll("\\.", "\\\\.") + "\\)";
        					List<Integer> precisionAndScale = entry.getValue();
        					int precision = precisionAndScale.get(0);
        					int scale = precisionAndScale.get(1);
        					// The format has precision-scale+1 integer zeros; a numeric(7,2)
        					// column gives TO_CHAR(col,'fm000000.00').
        					String formatStr = "fm"+"0".repeat(precision-scale+1)+"."+"0".repeat(scale);
        					String replacementStr = "TO_CHAR("+entry.getKey()+",'"+formatStr+"')";
        					sqlstr = sqlstr.replaceAll(strToMatch, replacementStr);
        				}
        			}
        		}
        	}
        	catch(Exception ex)
        	{
        	}
	
		return sqlstr;
	}
	
	/**
	 * Decides whether colName is a NOT NULL column of type 'character' in its table. A qualifier
	 * is resolved as an alias by finding '<table> [as] <alias>' in the lower-case text, falling
	 * back to the qualifier itself as the table name. An unqualified column uses the first word
	 * after the last ' from ' before it, or the UPDATE target, and gives false when neither
	 * exists. Resolutions are cached in aliasTableMap for the rest of the statement, the
	 * unqualified one under the empty key.
	 */
	static boolean validateExpr4LowValuesCompare(HashMap<String, String> aliasTableMap, String colName, String sqlstrLower, int colNamePos, Connection sqlcon) {
		String tableName = "";
		String aliasOrTbl = "";
		if (colName.indexOf('.') != -1) {
			aliasOrTbl = colName.substring(0,colName.lastIndexOf('.'));
			colName = colName.substring(colName.lastIndexOf('.')+1);
		}
		if (!aliasOrTbl.isEmpty()) {
			tableName = aliasTableMap.get(aliasOrTbl);
			if (tableName == null) {
				java.util.regex.Matcher tblMatch=
					java.util.regex.Pattern.compile("[,\\s\\(]([^\\s,\\(]+)\\s+(as\\s+)?"+aliasOrTbl+"[,\\s]").matcher(sqlstrLower);
				if(tblMatch.find()) 
					tableName = tblMatch.group(1);
				else 
					tableName = aliasOrTbl;
				aliasTableMap.put(aliasOrTbl, tableName);  
			}
		}
		else {
			tableName = aliasTableMap.get("");

			if (tableName == null) {
				int fidx = sqlstrLower.lastIndexOf(" from ", colNamePos);
				if (fidx == -1) {
					java.util.regex.Matcher tblMatch=
							updateTable.matcher(sqlstrLower);
						if(tblMatch.find()) 
							tableName = tblMatch.group(1);
						else 
							return false;
				}
				else {
					tableName = sqlstrLower.substring(fidx+6).split("[\\s,]",2)[0].trim();
				}
				aliasTableMap.put("", tableName);
			}
		}
		storeTableSchema(sqlcon, tableName);
		HashMap<String, String[]> tblInfo = tableColInfo.get(tableName.toLowerCase());
		if (tblInfo != null) {
			String[] colInfo = tblInfo.get(colName);
			if (colInfo != null) {
				if (colInfo[0].equals("character") && colInfo[1].equals("NO"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Full rewrite applied before SQL is prepared. The PostgreSQL-only structural passes run
	 * first, then the dialect rewrite of _prepSqlStmt(String), whose result is also recorded in
	 * execSql for exception logging.
	 */
	public static String _prepSqlStmt(Connection sqlcon, String sql) {
        if (sqlDB == null) {
            sqlDB = RuntimeEnvironment.getGlobalParameter("SQLDB");
            if (sqlDB == null) {
            	sqlDB = "";
            	try {
            		String appName = sqlcon.getClientInfo("ApplicationName");
            		if (appName != null && appName.startsWith("PostgreSQL")) {
            			sqlDB = "POSTGRESQL";
            		}
            	}
            	catch(SQLException sqle) {
            		sqle.printStackTrace();
            	}
            }
        }
        if ("POSTGRESQL".equalsIgnoreCase(sqlDB) && sqlcon != null) {
        	String sqllower = sql.toLowerCase();
        	// Text that starts with 'org.apache.tomcat' is unwrapped. The SQL is taken from after
        	// the '=' of 'delegate=' (or of 'query=' when 'delegate=' is absent) up to, but not
        	// including, the final character. For example, 'org.apache.tomcat.X[query=SELECT 1]'
        	// gives 'SELECT 1'.
        	if (sqllower.startsWith("org.apache.tomcat")) {
        		int idx = sqllower.indexOf("delegate=");
        		if (idx == -1)
        			idx = sqllower.indexOf("query=");
        		if (idx != -1) {
        			idx = sqllower.indexOf('=', idx)+1;
        			sql = sql.substring(idx, sql.length()-1);
        		}
        	}
        	sql = validateUnionColTypes(sqlcon, sql);
			sql = refactorForLowValues(sqlcon, sql);
		}
		execSql.set(_prepSqlStmt(sql));
		return execSql.get();
	}

	/**
	 * Static and resolved on first use, then fixed for the JVM. db2FunctionsSchema is the
	 * db2.functions.schema property plus '.', or empty.
	 */
	static String db2FunctionsSchema=null;
	static String sqlDB = null;
	
	/**
	 * Records sql in execSql without any rewriting; used for plain Statement execution.
	 */
	public static String _prepSqlStmt2(String sql) {
		execSql.set(sql);
		return execSql.get();
	}
	/**
	 * Dialect rewrite. The function-schema token is substituted for every dialect. For PostgreSQL
	 * only, a fixed sequence of passes follows: TABLE(...) AS to WITH, date, cast and clause
	 * rewrites, FINAL TABLE, and finally INNER JOIN reordering.
	 */
	public static String _prepSqlStmt(String sql) {
		if (db2FunctionsSchema == null) {
			db2FunctionsSchema = System.getProperty("db2.functions.schema");
			if (db2FunctionsSchema == null)
				db2FunctionsSchema = "";
			else
				db2FunctionsSchema += ".";
		}
		
		sql = PATTERN_DB2_FUNC_SCHEMA.matcher(sql).replaceAll(db2FunctionsSchema);
        // When this runs before any connection-based detection, only the SQLDB parameter is
        // consulted, and an empty result then stays fixed, which skips the connection check in the
        // other methods.
        if (sqlDB == null) {
            sqlDB = RuntimeEnvironment.getGlobalParameter("SQLDB");
            if (sqlDB == null)
            	sqlDB = "";
        }
        if ("POSTGRESQL".equalsIgnoreCase(sqlDB) == false)
			return sql;

		StringBuilder sb = new StringBuilder();
		java.util.regex.Matcher matcherl=pLITERAL.matcher(sql);
		int litCntr=0;
		ArrayList<String> litStack = new ArrayList<String>();
		boolean hasLiterals = false;
		// literals are swapped for placeholders and restored at the end
		while(matcherl.find())
		{
			hasLiterals=true;
			// A placeholder is char 29 plus a two-digit counter, so the third literal becomes char
			// 29 followed by '02'. The restore loop replaces the first remaining placeholder of
			// each number, in the same order.
			matcherl.appendReplacement(sb,(String.format("%c%02d",(char) 29,litCntr)));
			litCntr++;

			litStack.add(matcherl.group());
		}
		if(hasLiterals)
		{
			matcherl.appendTail(sb);
			sql = sb.toString();
		}

		// Each round turns every TABLE (body) AS into ' hc_temp_N AS ' and puts the last body
		// found at the front as 'hc_temp_N AS body', with commas separating the definitions.
		// Rounds repeat until no TABLE ... AS remains, and then one 'WITH ' is added. When the
		// text contains ' FINAL ', that word is dropped and ' returning * ' is put before the
		// body's closing ')'. For example, 'FROM FINAL TABLE (INSERT INTO T VALUES (1)) AS X'
		// leads to 'WITH hc_temp_1 AS (INSERT INTO T VALUES (1) returning * )', followed by the
		// select reading hc_temp_1 AS X.
		int tempCntr=0;
		String tempTblName = "hc_temp_";
		while (true) {
			java.util.regex.Matcher cteMatch=cte.matcher(sql);
			String temptbl = "";
			sb = new StringBuilder();
			boolean matched = false;
			while(cteMatch.find())
			{
				if (tempCntr > 0)
					sb.insert(0, ",");	
				tempCntr++;
				matched = true;
				temptbl = cteMatch.group(2)+" ";
				cteMatch.appendReplacement(sb,"$1 "+tempTblName+tempCntr+" AS ");
			}
			if (matched == false)
				break;

			int fidx = sb.indexOf(" FINAL ");
			if (fidx != -1) {
				sb.replace(fidx, fidx+6,"");
				temptbl = temptbl.replaceFirst("\\)\\s*$", " returning * )");
			}
			cteMatch.appendTail(sb);
			sb.insert(0, temptbl);
			sb.insert(0, tempTblName+tempCntr+" AS ");
			sql = sb.toString();
		}
		
		if (tempCntr > 0)
			sql = "WITH "+sql;
			


		// CURRENT DATE becomes current_date unless an odd number of quotes precedes it.
		java.util.regex.Matcher matcher=pCurrDate.matcher(sql);
		sb = new StringBuilder();
		while(matcher.find())
		{
			int strIdx = matcher.start();
			int qcount= (int) pquote.matcher(sql.substring(0, strIdx)).results().count();
			if (qcount%2 == 1) {
				matcher.appendReplacement(sb, matcher.group());
				continue;
			}
			matcher.appendReplacement(sb, matcher.group(1)+"current_date"+matcher.group(3));
		}
		matcher.appendTail(sb);
		sql = sb.toString();
        // YEAR(D) becomes EXTRACT(YEAR FROM D), and likewise for MONTH, DAY, HOUR, MINUTE and
        // SECOND, with or without a trailing S.
        sql = PATTERN_DT_COL.matcher(sql).replaceAll("$1EXTRACT($2 FROM $3");
        sql = PATTERN_EXPR_DT.matcher(sql).replaceAll(" * interval '1 $1' $2");
        // CHAR(D, USA) becomes TO_CHAR(D, 'MM/DD/YYYY'), with the comma kept from group 2; EUR and
        // ISO/JIS map to the other two formats.
        sql = PATTERN_CHAR_DT_USA.matcher(sql).replaceAll("$1TO_CHAR($2 'MM/DD/YYYY')");
        sql = PATTERN_CHAR_DT_EUR.matcher(sql).replaceAll("$1TO_CHAR($2 'DD.MM.YYYY')");
        sql = PATTERN_CHAR_DT_ISO.matcher(sql).replaceAll("$1TO_CHAR($2 'YYYY-MM-DD HH24:MI:SS.US')");

        
        // DECIMAL( becomes db2_decimal(, MINUS becomes EXCEPT, and the 'SESSION.' qualifier
        // becomes a 'SESSION_' name prefix.
        sql = PATTERN_DB2_DECIMAL.matcher(sql).replaceAll("$1db2_decimal(");
        
        sql = PATTERN_MINUS_EXCEPT.matcher(sql).replaceAll("$1EXCEPT$2");
        
        sql = PATTERN_SESSION.matcher(sql).replaceAll(" SESSION_");
        
        sb = new StringBuilder();
        matcher=pINTEGER.matcher(sql);
        boolean hasIntegerFunc = false;
        while(matcher.find())
        {
            hasIntegerFunc = true;
            // The match becomes its one leading delimiter followed by char 27. The loop
            // below marks the matching ')' with char 28, and both markers are expanded at the end,
            // so ",INTEGER(a+b)" ends as ", CAST(a+b AS INTEGER)".
            matcher.appendReplacement(sb, "$1" + String.valueOf((char)27));
        }
        if(hasIntegerFunc)
        {
            matcher.appendTail(sb);

            sql = sb.toString();
            char[] sqlArr = sql.toCharArray();
            int from = 0;


            // mark the closing parenthesis of each INTEGER( call
            int cidx = sql.indexOf((char)27);
            while(cidx!=-1)
            {
                int openParen = 0;
                char ch;
                for(int n=cidx;n<sql.length();n++)
                {
                    ch = sql.charAt(n);
                    if(ch == '(')
                    {
                        openParen++;
                        continue;
                    }
                    if(ch == ')')
                    {
                        if(openParen == 0)
                        {
                            sqlArr[n]=(char)28;
                            break;
                        }
                        openParen--;
                        continue;
                    }
                }
                from = cidx+1;
                cidx = sql.indexOf((char)27,from);
            }
            sql = String.valueOf(sqlArr);
            sql = sql.replace(String.valueOf((char)27), " CAST(");
            sql = sql.replace(String.valueOf((char)28), " AS INTEGER)");
        }
        	
        // These are one-for-one rewrites: RAND() becomes RANDOM()::numeric, QUARTER(x) becomes
        // EXTRACT(QUARTER FROM (x)), VALUE(a,b) becomes COALESCE(a,b), and NEXT VALUE FOR S
        // becomes NEXTVAL(S). FOR FETCH ONLY, WITH UR and OPTIMIZE FOR n ROWS are removed.
        sql = PATTERN_RAND.matcher(sql).replaceAll("$1RANDOM()::numeric");
        sql = PATTERN_QUARTER.matcher(sql).replaceAll("$1 EXTRACT(QUARTER FROM $2)");
        sql = PATTERN_VALUE.matcher(sql).replaceAll("$1COALESCE$2");
        sql = PATTERN_NEXTVAL.matcher(sql).replaceAll("$1NEXTVAL($2)");
        sql = PATTERN_FETCH_ONLY.matcher(sql).replaceAll("");
        sql = PATTERN_WITH_UR.matcher(sql).replaceAll("");
        sql = PATTERN_OPTIMIZE_FOR_N_ROWS.matcher(sql).replaceAll("");

        // CURRENT TIMESTAMP becomes the statement's start time without zone, ' DAYS (' (with a
        // space before the parenthesis) loses the function name, and a one-argument CHAR(x)
        // becomes x::text.
        sql = PATTERN_CURRENT_TS.matcher(sql).replaceAll("STATEMENT_TIMESTAMP()::timestamp without time zone");
        sql = PATTERN_DAYS.matcher(sql).replaceAll(" (");
        sql = PATTERN_CHAR_FUNC.matcher(sql).replaceAll("$1$2::text ");
        

        // Handles only the first FINAL TABLE ( left by the pass above. The match becomes ' (' and
        // the scan finds its closing ')'. The parenthesised part becomes 'WITH ALLROWS AS (...)',
        // with ' returning * ' added unless it is a SELECT, and the statement reads from ALLROWS
        // in its place. For example, 'SELECT ID FROM FINAL TABLE (INSERT INTO T VALUES (1))'
        // becomes roughly 'WITH ALLROWS AS (INSERT INTO T VALUES (1) returning * ) SELECT ID FROM
        // ALLROWS'.
        sb = new StringBuilder();
        matcher=pFINALTABLE.matcher(sql);
        int startIdx = -1;
        if(matcher.find())
        {
        	startIdx = matcher.start();
			int qcount= (int) pquote.matcher(sql.substring(0, startIdx)).results().count();
			if (qcount%2 == 1) {
				matcher.appendReplacement(sb, matcher.group());
			}
			else
				matcher.appendReplacement(sb, " (");
        }

        matcher.appendTail(sb);      

        if(startIdx!=-1)
        {
        	int pcntr=0;
        	boolean quote = false;
        	for(int i=startIdx;i<sb.length();i++)
        	{
        		char ch = sb.charAt(i);
        		if(ch == '\'')
        			quote = !quote;
        		else
        		{
        			if(ch == '(' && !quote)
        			{
        				pcntr++;
        				continue;
        			}
        			if(ch == ')' && !quote)
        			{
        				pcntr--;
        				if(pcntr == 0)
        				{	
        					String newQuery = "WITH ALLROWS AS ";
        					boolean issubSqlSelect = sb.substring(startIdx).matches("(?i)\\s*\\(\\s*SELECT\\s+.*");
        					newQuery += sb.substring(startIdx,i)+(issubSqlSelect?")":" returning * ) ");
        					newQuery += sb.substring(0,startIdx) + " ALLROWS ";	        					
        					sql = newQuery + sb.substring(i+1);
        					break;
        				}
        			}
        		}
        	}
        }
        if (hasLiterals) {
        	litCntr = 0;
        	for(String lits: litStack) {
				sql = sql.replaceFirst(String.format("%c%02d",(char) 29,litCntr), java.util.regex.Matcher.quoteReplacement(lits));
				litCntr++;
			}					
        }

        // Reordering runs on the final text, and only when it has at least two INNER JOIN clauses.
        if (isMultiInnerJoin(sql))
			sql = recursiveProcessInnerJoin(sql);	

        return sql;
	}
	
	protected static boolean isMultiInnerJoin(final String sql) {
		final java.util.regex.Matcher m = pINNER_JOIN_PATTERN.matcher(sql);
		return (m.results().count() > 1);
	}
	
	/**
	 * Returns the earliest index, at or after start, of any delimiter at the same nesting level as
	 * start (checked by isValidfind), or -1 when none qualifies. For example, from the join in
	 * 'inner join b on (x) where y', the ')' is skipped because the text before it is unbalanced,
	 * and ' where ' is found.
	 */
	protected static int getDelimIdx(final String sql, final int start, final String[] delimArr) {
		int result = -1;
		for (int i=0;i<delimArr.length;i++) {
			final String delim = delimArr[i];
			int idx = sql.indexOf(delim, start);
			while (idx != -1 && !isValidfind(sql, start, idx)) {
				idx = sql.indexOf(delim, idx+delim.length());
			}
			if (idx != -1) {
				if (result == -1)
					result = idx;
				else
					result = Math.min(result, idx);
			}
		}
		return result;
	}
	
	/**
	 * Walks each ' inner join ' from left to right. Its statement runs from the nearest preceding
	 * 'select ' that starts a word and sits at the same nesting level, up to the first delimiter
	 * from getDelimIdx. That slice goes to processInnerJoinOrdering and is replaced when reordered
	 * text comes back. If no such SELECT or delimiter exists, the text is returned as it stands.
	 * The search resumes at the delimiter, so the other joins of the same statement are not
	 * visited again.
	 */
	protected static String recursiveProcessInnerJoin(String sql) {
		String lowerSql = sql.toLowerCase();
		int srchPos = 0;
		int jidx = lowerSql.indexOf(" inner join ",srchPos);
		while(jidx >= 0) {
			int srchPos2 = jidx;
			int sidx = -1;
			int joinDelim = 0;
			sidx = lowerSql.lastIndexOf("select ", srchPos2);
			while(sidx >= 0) {
				if (sidx==0 || lowerSql.charAt(sidx-1) == '(' || lowerSql.charAt(sidx-1) == ' ' || lowerSql.charAt(sidx-1) == ',') {
					if (isValidfind(lowerSql, sidx, jidx)) {
						joinDelim = getDelimIdx(lowerSql, jidx, new String[] {" where ", " union ", " group ", " having ", " limit ", " offset ", ")", ",", " left ", " right ", " full "});
						if (joinDelim == -1) 
							return sql;
						break;
					}
					
				}
				srchPos2 = sidx - 1;
				sidx = lowerSql.lastIndexOf("select ",srchPos2);
			}
			if (sidx == -1) {
				return sql;
			}
			final String joinQuery = sql.substring(sidx,joinDelim);
			final String processed = processInnerJoinOrdering(joinQuery, jidx-sidx);
			if (processed != null) {
				sql = sql.substring(0, sidx)+processed+sql.substring(joinDelim);
				lowerSql = sql.toLowerCase();
			}
			srchPos = joinDelim;
			jidx = lowerSql.indexOf(" inner join ",srchPos);
		}
		return sql;
	}


	/**
	 * Returns true when SqlContext's PATTERN_OPENPAREN and PATTERN_CLOSEPAREN match equally often
	 * in str[start, idx) and PATTERN_SINGLEQUOTE matches an even number of times there, zero
	 * included.
	 */
	protected static boolean isValidfind(String str, int start, int idx) {
		
		final String sub = str.substring(start, idx);
		if (SqlContext.PATTERN_OPENPAREN.matcher(sub).results().count() == 
				SqlContext.PATTERN_CLOSEPAREN.matcher(sub).results().count()) {
			if ( SqlContext.PATTERN_SINGLEQUOTE.matcher(sub).results().count() == 0 ||
					SqlContext.PATTERN_SINGLEQUOTE.matcher(sub).results().count()%2 == 0)
			return true;
		}
		
		return false;
	}
	
	/**
	 * Orders the INNER JOIN clauses of one SELECT so that each ON/AND part names only aliases
	 * already introduced. sql starts at the SELECT, and jidx is the offset of the space before the
	 * first inner join. Returns the rebuilt text, or null when nothing moved or parsing failed, in
	 * which case the caller keeps the original.
	 */
	protected static String processInnerJoinOrdering(final String sql, final int jidx) {
		String returnString = null;
		boolean subsetReorder = false;
		boolean reorder = false;
		String innerJoinGroup = null;
		String fromGroup = null;
		String selectGroup = null;
		
		// The select part runs up to the last ' FROM ' before the first join. The third token of
		// the FROM part is taken as the first known alias, so 'FROM ORDERS O ' gives O.
		int fidx = sql.substring(0, jidx).toUpperCase().lastIndexOf(" FROM ");
		
		selectGroup = sql.substring(0, fidx + 1);
		fromGroup = sql.substring(fidx + 1, jidx + 1);
		innerJoinGroup = sql.substring(jidx+1);
		
		List<String> aliasList = new ArrayList<String>();
		String[] fromToks = fromGroup.split("\\s+");
		if (fromToks.length > 2)
			aliasList.add(fromToks[2]);
		
		List<String> innerJoinSets = new ArrayList<String>();
		innerJoinSets.add(innerJoinGroup);
		int idx=0;
		
		while (true) {
			
			boolean nested = false;
			String modjoin = "";
			String nestedjoin = "";
			idx = 0;
			while(idx < innerJoinSets.size()) {
				// Each parenthesised group 'join ( ... )' is cut into its own entry and left in
				// its parent as 'TEMP-n#', where n is the index the group gets in innerJoinSets.
				java.util.regex.Matcher m0 = pJOIN_PATTERN.matcher(innerJoinSets.get(idx));
				if (m0.find()) {
					int beg = m0.end(1);
					int end = innerJoinSets.get(idx).indexOf(')',beg);
					while (end != -1) {
						if (isValidfind(innerJoinSets.get(idx), beg+1, end)) {
							modjoin = innerJoinSets.get(idx).substring(0, beg-1)+"TEMP-"+innerJoinSets.size()+"#"+innerJoinSets.get(idx).substring(end+1);
							nestedjoin = innerJoinSets.get(idx).substring(beg-1, end+1);
							break;
						}
						end = innerJoinSets.get(idx).indexOf(')',end+1);
					}
					if (end == -1) {
						System.out.println("*****INNER JOIN reordering parser failure****");
						return null;
					}
					nested = true;
				}
				if (nested) {
					innerJoinSets.set(idx, modjoin);
					innerJoinSets.add(nestedjoin);
					break;
				}
				else
					idx++;
			}
			// keep pulling out nested joins until none are left
			if (nested)
				continue;
			
			int innerjoinsetIdx = -1;
			
			List<String> nestedAliasList = new ArrayList<String>();
			
			for (String innerjoinset: innerJoinSets) {
				
				subsetReorder = false;
				
				innerjoinsetIdx++;
				List<String> innerJoinList = new ArrayList<String>();
				String prefix = "";
				
				int idx1 = innerjoinset.toUpperCase().indexOf("INNER JOIN");
				// A nested group such as '(B BB INNER JOIN C CC ON ...)' adds its leading alias BB
				// to nestedAliasList. It is reordered without its outer parentheses, which are put
				// back afterwards.
				if ((innerjoinset.charAt(0) == '(') &&  (idx1 != -1)) {
					
					final String[] splits = innerjoinset.substring(1, idx1).split("\\s+");
					if (splits.length == 2)
						nestedAliasList.add(splits[1]);
					prefix = innerjoinset.substring(0, idx1);
					innerjoinset = innerjoinset.substring(idx1,innerjoinset.length()-1);
				}
				java.util.regex.Matcher m2 = pINNER_JOIN_PATTERN.matcher(innerjoinset);
				while(m2.find()) {
					innerJoinList.add(m2.group().trim());
				}
				// A clause with no ON takes the last ' on ' part of the first later clause that
				// has two or more. For example, 'inner join b bb inner join c cc on cc.k=bb.k on
				// bb.k=a.k' becomes 'inner join b bb on bb.k=a.k' followed by 'inner join c cc on
				// cc.k=bb.k'.
				List<Integer> orphanIndices = new ArrayList<>();
				for (int i=0; i<innerJoinList.size(); i++) {
				    String currentJoin = innerJoinList.get(i);
				    if (!currentJoin.matches("(?i).*\\s+on\\s+.*")) {
				        orphanIndices.add(i);
				    }
				}

				for (int orphanIdx : orphanIndices) {
				    for (int j = orphanIdx + 1; j < innerJoinList.size(); j++) {
				        String candidateJoin = innerJoinList.get(j);
				        String candidateLower = candidateJoin.toLowerCase();
				        
				        int onCount = 0;
				        int searchPos = 0;
				        while ((searchPos = candidateLower.indexOf(" on ", searchPos)) != -1) {
				            onCount++;
				            searchPos += 4;
				        }
				        
				        if (onCount > 1) {
				            int lastOnIdx = candidateLower.lastIndexOf(" on ");
				            String extractedOn = candidateJoin.substring(lastOnIdx).trim();
				            String remainingJoin = candidateJoin.substring(0, lastOnIdx).trim();
				            
				            innerJoinList.set(orphanIdx, innerJoinList.get(orphanIdx) + " " + extractedOn);
				            innerJoinList.set(j, remainingJoin);
				            break;
				        }
				    }
				}

				// A clause's alias is its fourth word, so 'INNER JOIN C CC ON ...' gives CC. Every
				// 'alias.column' operand in its ON and AND parts must name that alias, the FROM
				// alias or an alias already placed; otherwise the clause moves to the end and the
				// same position is tried again. Attempts are capped at twice the clause count. For
				// example, with FROM A X, 'INNER JOIN C CC ON CC.K = BB.K INNER JOIN B BB ON BB.K
				// = X.K' is reordered to put B BB first.
				if (innerJoinList.size() > 1) {
					int maxReorderingTries = innerJoinList.size()*2;
					int tryCnt = 0;
					int i = 0;
					reorderLoop:
					while (i < innerJoinList.size() && tryCnt < maxReorderingTries) {
						tryCnt++;
						java.util.regex.Matcher m3 = pINNER_ON_AND_PATTERN.matcher(innerJoinList.get(i));
						if(m3.find()) {
							String joinTxt = m3.group(1);
							String onTxt = m3.group(2);
							String andTxt = null;
							if (m3.group(3) != null)
								andTxt = m3.group(3);	
							String[] joinToks = joinTxt.split("\\s+");
							String joinAlias = null;
							if (joinToks.length > 3) 
								joinAlias = joinToks[3].trim();

							if (joinAlias != null) {
								final String[] onToks = onTxt.replaceFirst("(?i)on ", "").split("(<>|>=|<=|!=|>|<|=)");
								final String[] andToks;
								if(andTxt != null) {
									andToks = andTxt.replaceAll("(?i)'.*'", "").replaceAll("(?i)and ", "").split("(<>|>=|<=|!=|>|<|=)");
								}else {
									andToks = null;
								}

								final List<String> tmpCombinedList = new ArrayList<>(onToks.length + (andToks != null ? andToks.length : 0));
								Collections.addAll(tmpCombinedList, onToks);
								if (andToks != null)
									Collections.addAll(tmpCombinedList, andToks);

								final List<String> combinedList = new ArrayList<>();
								for(String s: tmpCombinedList) {
									if (s.contains("."))
										combinedList.add(s);
								}
								
								for (String t:combinedList) {
									if (t.contains(".")) {
										final String tAlias = t.substring(0,t.indexOf(".")).trim();
										if (tAlias != null) {
											if (tAlias.equalsIgnoreCase(joinAlias) || aliasList.contains(tAlias) || nestedAliasList.contains(tAlias))
												continue;
											// join refers to an alias not yet seen: move it to the end
											String newLastItem = innerJoinList.remove(i);
											innerJoinList.add(newLastItem);
											subsetReorder = true;
											continue reorderLoop;
										}
									}
								}
								// Aliases placed in the top-level set go to aliasList; aliases
								// from nested groups go to the shared nestedAliasList.
								if (innerjoinsetIdx == 0)
									aliasList.add(joinAlias);
								else
									nestedAliasList.add(joinAlias);
								i++;
							}
						}
						else {
							System.out.println("No match for inner join components");
							System.out.println("possibly something wrong");
							System.out.println("list item=" + innerJoinList.get(i));
							return null;
						}
					}
				}
				if (subsetReorder) {				
					reorder = true;
					if (prefix.isEmpty())
						innerJoinSets.set(innerjoinsetIdx, String.join(" ", innerJoinList));
					else
						innerJoinSets.set(innerjoinsetIdx, prefix+String.join(" ", innerJoinList)+")");
				}
			}
			
			// The TEMP-1#, TEMP-2#, ... markers are filled back in order. Each group's text may
			// carry further markers, which later steps replace.
			if(reorder) {
				String txt;
				String primarySet = innerJoinSets.get(0);
				int i=1;
				while (true) {
					txt = "TEMP-"+i+"#";
					if (primarySet.contains(txt)==false)
						break;
					primarySet = primarySet.replaceFirst(txt, innerJoinSets.get(i));
					innerJoinSets.set(0, primarySet);
					i++;
				}
				returnString = selectGroup+fromGroup+ primarySet;
				break;
			}
			else
				break;
		}
		return returnString;
	}
	
	/**
	 * Cached by allowSavePoints from the first connection checked.
	 */
	static Boolean allowSavePoint = null;

	/**
	 * Message texts and SQLSTATEs for the cursor and fetch conditions raised by the cursor methods
	 * below.
	 */
	static final String NOT_DECLARED = "' not declared '";
	static final String CURSOR_NOT_DECLARED = "Elastic COBOL SQL: 24001: Cursor '";  
	static final String CURSOR_NOT_DECLARED_SQLSTATE = "24001";
	static final String NO_NEXT_ROW_IN_RESULT_SET = 
			"Elastic COBOL SQL: 02000.C4: No next row in result-set";
	static final String NO_NEXT_ROW_IN_RESULT_SET_SQLSTATE = "02000";
	static final String INVALID_CURSOR_NAME = "Elastic COBOL SQL: 24000: Invalid cursor name"; 
	static final String INVALID_CURSOR_NAME_SQLSTATE = "24000";
	static final String NO_RESULT_SET_FOUND =
			"Elastic COBOL SQL: 02000.C3: No result-set/null found"; 
	static final String NO_RESULT_SET_FOUND_SQLSTATE = "02000";


	/**
	 * Decided from the first connection and then fixed for every later one. The result is false
	 * only when the URL contains both 'autosave=always' and 'cleanupsavepoints=true', in any
	 * letter case.
	 */
	public static boolean allowSavePoints(Connection sqlcon) throws SQLException {

		if (allowSavePoint != null)
			return allowSavePoint;


		if (sqlcon.getMetaData().getURL().toLowerCase().contains("autosave=always") &&
				sqlcon.getMetaData().getURL().toLowerCase().contains("cleanupsavepoints=true"))
			allowSavePoint = false;
		else
			allowSavePoint = true;
		
		return allowSavePoint;
	}
	
	/**
	 * Reads the system properties on each call. A code listed in sqlcode_norollback gives false,
	 * and every other code gives true. A code counts as listed only as a whole comma- or
	 * space-separated item: with sqlcode_norollback='100,-803', -803 gives false but -80 does not.
	 */
	public static boolean shouldRollBack(int sqlcode) {
		String rollback_sqlcodes = System.getProperty("sqlcode_rollback");
		if (rollback_sqlcodes == null)
			rollback_sqlcodes = "";
		String norollback_sqlcodes = System.getProperty("sqlcode_norollback");
		if (norollback_sqlcodes == null)
			norollback_sqlcodes = "";
		
		String sqcodepattern = ".*(?:^|,|\\s)"+sqlcode+"(?:$|,|\\s).*";
		if (norollback_sqlcodes.matches(sqcodepattern))
			return false;
		if (rollback_sqlcodes.matches(sqcodepattern))
			return true;
		return true;
	}

	/**
	 * Acts only when the 'snapshot' property is set. It takes the first name from the
	 * comma-terminated 'sessionlist' property, for example PGMA from 'PGMA,PGMB,', removes that
	 * name from the property, and calls the program with the current return code, so successive
	 * calls walk the list. Errors from the call are printed, not thrown.
	 */
	@SuppressWarnings("deprecation")
	public void _abendStacker(Context _context, String[][] _localNameConverter)
	{	
		String snapshot = System.getProperty("snapshot");
		if (snapshot == null)
			return;
		
		String sessionList = System.getProperty("sessionlist");
		String calledpgm = "";
		if (sessionList == null || sessionList.isBlank())
			return;

		calledpgm = sessionList.substring(0,sessionList.indexOf(','));
		System.setProperty("sessionlist", sessionList.replaceFirst(calledpgm+",", ""));

		try {
			_context.call(calledpgm.toUpperCase(),calledpgm.toLowerCase(),-1,_localNameConverter,null,_context.getReturnCode());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Returns the transaction environment's initial context when the environment is a
	 * TransactionEnvironmentLean, and the static Context.initialContext otherwise.
	 */
	Context _getInitialContext(Context _context) {
    	if (_context.getTransactionEnvironment() != null) {
    		Object transObj = _context.getTransactionEnvironment();
    		if (transObj instanceof com.welbenex.etp.transaction.api.TransactionEnvironmentLean)
    			return ((com.welbenex.etp.transaction.api.TransactionEnvironmentLean)transObj).getInitialContext();
    	}

    	return Context.initialContext;
	}
	
	/**
	 * Reads the dump file named by the 'snapshot' property back into program memory. The stream is
	 * a sequence of UTF tags. 'PGM:name' selects the context to load, but only for programs in
	 * 'sessionlist', or for any program when that property is unset. 'CMP:' checks the compiler
	 * version against the runtime. 'STK:' is followed by one stack string, which is skipped. Any
	 * other tag names a section, followed by an int length and that many bytes. End of file is the
	 * normal end and gives an empty string; errors give 'Err:' plus the message.
	 */
	public String _loadSnapShot(Context _context) {
		boolean ignored;
		@SuppressWarnings("unused")
		int readPrimitive, arrLen;
		byte[] mem = null;
		String str = null, abndfilepath = System.getProperty("snapshot"), sessionList =System.getProperty("sessionlist");

		try (
			FileInputStream fileIn = new FileInputStream(abndfilepath);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);) {
			String pgmName;
			Context currContext = null;
			try {
				readPrimitive = 0;
				arrLen = 0;
				mem = null;
				String section=null;
				ignored = false;
				pgmName="";
				while (true) {
					// readPrimitive is the reader state: 0 expects a tag, 1 the section length,
					// and 2 the section bytes.
					if (readPrimitive == 0) {
						str = objectIn.readUTF();
						if (str.startsWith("PGM:")) {
							ignored = false;
							pgmName = str.substring(4);
							if (sessionList == null || sessionList.contains(pgmName+",")) {
								
								currContext = null;
								
								if (pgmName.equalsIgnoreCase(_getInitialContext(_context).getProgramName()))
									currContext = _getInitialContext(_context);
						    	else {
									for (Object ctxt:_context.getProgramContextInSession().values()) {
										if (ctxt instanceof Context && ((Context)ctxt).getProgramName().equalsIgnoreCase(pgmName))
											currContext = (Context)ctxt;
									}
						    	}
							}
							else {
								ignored = true;
							}
							// When a program has no matching context, a message is printed and its
							// sections are read but discarded.
							if (ignored == false && (currContext == null || !(str.substring(4).equalsIgnoreCase(currContext.getProgramName())))) {
								System.out.println("!!! Abend Analyser-Session context unavailable for "+pgmName+". \nThe program snapshot will not be loaded!!");
								ignored = true;
							}
						}
						else if (str.startsWith("CMP:")) {
							// A version mismatch stops loading and returns a message; sections
							// already loaded stay loaded.
							String compilerV = str.substring(5);
							String runtimeV = Version.getVersion().substring(15);
							if (!runtimeV.equals(compilerV))
								return "Core dump version mismatch: The program "+pgmName+" was compiled with compiler version "+compilerV+" but is being debugged with runtime version "+runtimeV;
						}
						else if (str.startsWith("STK:")) {
							str = objectIn.readUTF();
						}
						else {
							section = str;
							readPrimitive = 1;
						}
					}
					else if (readPrimitive == 1) {
						arrLen = objectIn.readInt();
						mem = new byte[arrLen];
						readPrimitive = 2;
					}
					else if (readPrimitive == 2) {
						objectIn.readFully(mem);

						if (ignored == false ) {
							// Only FIL:, WRK: and LNK: sections are loaded; other section tags are
							// read and dropped.
							if (section.equalsIgnoreCase("FIL:")) {
								currContext.getFil()._loadRawMemory(mem);
							}
							else if (section.equalsIgnoreCase("WRK:")) {
								currContext.getWrk()._loadRawMemory(mem);
							}
							if (section.equalsIgnoreCase("LNK:")) {
								currContext.getLnk()._loadRawMemory(mem);
							}
						}
						readPrimitive = 0;
					}
				}
			} catch (final EOFException e) {
				objectIn.close();
				fileIn.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return "Err:"+e.getMessage();
		}
		return "";
	}

	/**
	 * Writes a linkage group in the snapshot's section format: an int length, then the bytes. The
	 * length is the sum over lnkchild and all its following siblings. Bytes are copied sibling by
	 * sibling until one has no pointerMemory, and the rest stays zero. For example, siblings of
	 * 10, 20 and 5 bytes give a 35-byte record; if the second has no pointerMemory, bytes 10 to 34
	 * are zero.
	 */
	public void _lnkDataDump(com.welbenex.ecs.exec.Variable lnkchild, ObjectOutputStream dumpStream) throws IOException {
		int length = 0;
		com.welbenex.ecs.exec.Variable nxtchild;
		nxtchild = lnkchild;
		do {
			length += nxtchild.getLength();
			nxtchild = nxtchild.getSibling();
		} while (nxtchild != null);

		int destPos = 0;
		byte[] result = new byte[length];
		nxtchild = lnkchild;
		while (nxtchild.pointerMemory != null) {
			byte[] childmem = nxtchild.toByteArray();
			System.arraycopy(childmem, 0, result, destPos, childmem.length);
			destPos += childmem.length;

			nxtchild = nxtchild.getSibling();
			if (nxtchild == null)
				break;
		}
		dumpStream.writeInt(result.length);
		dumpStream.write(result);
	}

	/**
	 * Dumps every other program on the stack, but not the current one, through that program's own
	 * _dataDump. Programs are found from stack frames whose class is a CobolBase subclass; each
	 * class name is cut at '_Prc_' and listed once, innermost first. Each program is looked up
	 * among the session's program contexts or as the initial context. The first program without a
	 * context stops the dump with a message. Nothing happens without a stream.
	 */
	public void dumpSessionContexts(Context _context, FileOutputStream fos, ObjectOutputStream dumpStream, Throwable t) {
		if (dumpStream == null)
			return;

		StackTraceElement[] stackTrace;
		if (t == null) {
			stackTrace = Thread.currentThread().getStackTrace();
		} else {
			stackTrace = t.getStackTrace();
		}

		java.util.ArrayList<String> pgmStack = new java.util.ArrayList<>();
		for (StackTraceElement element : stackTrace) {
		    try {
		        Class<?> clazz = Class.forName(element.getClassName());

		        if (CobolBase.class.isAssignableFrom(clazz) && !clazz.equals(CobolBase.class)) {
		        	String pgmName = element.getClassName();
		        	if (pgmName.contains("_Prc_"))
		        		pgmName = pgmName.substring(0, pgmName.indexOf("_Prc_"));
		        	if (!pgmStack.contains(pgmName))
		        		pgmStack.add(pgmName);
		        }
		    } catch (ClassNotFoundException e) {
		    }
		}

		java.util.Map<String, Object> _sessionContexts = _context.getProgramContextInSession();
		
		try {
			Context acontext;
			for (String pgmName:pgmStack) {
				if (_context.getProgramName().equalsIgnoreCase(pgmName))
					continue;
		
				acontext = (Context)_sessionContexts.get(pgmName);
		
		    	if (acontext == null && _getInitialContext(_context).getProgramName().equalsIgnoreCase(pgmName)) {
					acontext = _getInitialContext(_context);
		    	}
					
				if (acontext == null) {
					System.out.println("!!!!!!!!Abend Dump-> Unable to obtain context info for program "+pgmName);
					return;
				}
				Object pgm = acontext.getProgram();
				java.lang.reflect.Method dumpMethod = pgm.getClass().getMethod("_dataDump", java.io.FileOutputStream.class, java.io.ObjectOutputStream.class, Throwable.class);
				dumpMethod.invoke(pgm, fos, dumpStream, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}


	/**
	 * Writes the 'STK:' tag, then one string listing 'class:method:line' for the frames of
	 * CobolBase subclasses whose method name contains '_OF_', skipping _dataDump. For an
	 * AbendException, the wrapped exception's stack is used when present. _loadSnapShot reads this
	 * string and skips it.
	 */
	public void _dumpStackInfo(ObjectOutputStream dumpStream, Throwable t) throws IOException {

		StackTraceElement[] stackTrace;
		if (t == null) {
			stackTrace = Thread.currentThread().getStackTrace();
		} else {
			if (t instanceof AbendException) {
				if (((AbendException)t).getAbendException() != null)
					stackTrace = ((AbendException)t).getAbendException().getStackTrace();
				else
					stackTrace = ((AbendException)t).getStackTrace();
			}
			else
				stackTrace = t.getStackTrace();
		}

		java.util.ArrayList<String> cobolStackInfo = new java.util.ArrayList<>();
		for (StackTraceElement element : stackTrace) {
		    try {
		        Class<?> clazz = Class.forName(element.getClassName());
		        if (CobolBase.class.isAssignableFrom(clazz) && !clazz.equals(CobolBase.class)) {
                    if(element.getMethodName().equalsIgnoreCase("_dataDump")) 
                        continue;
                    if (!element.getMethodName().contains("_OF_")) 
                        continue;
		        	cobolStackInfo.add(element.getClassName()+":"+element.getMethodName()+":"+element.getLineNumber());
		        }
		    } catch (ClassNotFoundException e) {
		    }
		}
		dumpStream.writeUTF("STK:");
		dumpStream.writeUTF(cobolStackInfo.toString());
	}

	/**
	 * Prepares a transaction for abend dumps. It clears the static initial context and the
	 * context's dataDumped flag, picks the dump file, and registers this context as the
	 * transaction's initial context; _transenv must be a TransactionEnvironmentLean. The file is
	 * SYSUDUMP_<id> under sysudump.dir when that is set. Otherwise it goes under logs in
	 * CATALINA_BASE, CATALINA_HOME, catalina.base or catalina.home, tried in that order, and
	 * otherwise in the working directory. For example, sysudump.dir 'dumps' and id 42 give
	 * 'dumps/SYSUDUMP_42' where the separator is '/'.
	 */
	public void _etpAbendInit(Object _transenv, Context _context, String etpUniqueId) {

		Context.initialContext = null;
		_context.dataDumped = false;
		String sysudumpDir = System.getProperty("sysudump.dir");
		String  sysudumpLoc = "";
		if (sysudumpDir != null && !sysudumpDir.isBlank()) {
			if (sysudumpDir.endsWith(java.io.File.separator))
				sysudumpLoc = sysudumpDir+"SYSUDUMP_"+etpUniqueId;
			else
				sysudumpLoc = sysudumpDir+java.io.File.separatorChar+"SYSUDUMP_"+etpUniqueId;
		}
		else {
			String catalinaBase = System.getenv("CATALINA_BASE");
			if (catalinaBase == null)
				catalinaBase = System.getenv("CATALINA_HOME");
			if (catalinaBase == null)
				catalinaBase = System.getProperty("catalina.base");
			if (catalinaBase == null)
				catalinaBase = System.getProperty("catalina.home");
			if (catalinaBase != null)
				sysudumpLoc = catalinaBase+java.io.File.separatorChar+"logs"+java.io.File.separatorChar+"SYSUDUMP_"+etpUniqueId;
			else
				sysudumpLoc = "SYSUDUMP_"+etpUniqueId;
		}
		((TransactionEnvironmentLean)_transenv).setDumpfileLoc(sysudumpLoc);
		((TransactionEnvironmentLean)_transenv).setInitialContext(_context);
	}

	/**
	 * Inside the quoted parts of a String, each character with code 0 becomes a space and each
	 * with code 255 becomes '~'. Text outside quotes, and any non-String value, passes through
	 * unchanged. The quote state flips on every single quote, so a doubled quote inside a literal
	 * leaves the state unchanged.
	 */
	public Object _dynSqlHighLowConverter(Object inparam) {
		
		if (inparam instanceof String) {
			String instring = (String)inparam;
			boolean inQuotes = false;
			StringBuilder buf = new StringBuilder();
			for(int i=0;i<instring.length();i++) {
				char ch = instring.charAt(i);
				if (ch == '\'') {
					inQuotes = !inQuotes;
					buf.append(ch);
				}
				else if (inQuotes && ch == 0)
					buf.append(' ');
				else if (inQuotes && ch == (char)255)
					buf.append('~');
				else
					buf.append(ch);
			}
			return buf.toString();
		}
		return inparam;
	}

	protected SqlResponse getSqlResponse() {
		return sqlResponse;
	}

	/**
	 * The wrappers below follow one pattern: make the SqlContext call, clear the SQL codes on
	 * success, and on any throwable fill the response's SQL fields through _sqlAnyExceptionHandler
	 * instead of throwing. This one returns null when no connection can be had.
	 */
	protected Connection _sqlGetConnection(String conName, SqlResponse sqlResponse) {
		Connection connection = null;
		Context context = sqlResponse.getContext();
		try {
			connection = context.getSqlContext().getConnection(conName);

			sqlResponse.clearSqlCodesOnly();

		} catch (Exception _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
		return connection;
	}

	protected void _sqlCommit(SqlResponse sqlResponse) {
		_sqlCommit(sqlResponse, true);
	}

	/**
	 * closeCursors is passed to SqlContext.commit; the one-argument form passes true.
	 */
	protected void _sqlCommit(SqlResponse sqlResponse, boolean closeCursors) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().commit(closeCursors);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlRollback(SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().rollback();

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlRollbackSavePoint(SqlResponse sqlResponse) {
		_sqlRollbackSavePoint(null, sqlResponse);
	}

	/**
	 * A null token, as from the one-argument form, is passed through to
	 * SqlContext.rollbackSavePoint as is.
	 */
	protected void _sqlRollbackSavePoint(String sqlTok1, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().rollbackSavePoint(sqlTok1);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlBeginTransaction(SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().beginTransaction();

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlReleaseSavePoint(String sqlTok1, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().releaseSavePoint(sqlTok1);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	/**
	 * Sets a JDBC savepoint named sqlTok1 on the default connection; on failure, the response's
	 * existing savepoint is returned instead.
	 */
	protected Savepoint _sqlSetSavepoint(String sqlTok1, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		Savepoint savepoint = sqlResponse.getSavepoint();
		try {
			savepoint = context.getSqlContext().getConnection(null).setSavepoint(sqlTok1);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
		return savepoint;
	}

	protected void _sqlSetSavePoint(SqlResponse sqlResponse, String sqlTok1, boolean returnCursor) {
		Context context = sqlResponse.getContext();
		try {
			context.getSqlContext().setSavePoint(sqlTok1, returnCursor);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	/**
	 * Also returns false when the check itself fails, with the response's SQL fields set by the
	 * handler.
	 */
	protected boolean _sqlAllowSavePoints(SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		boolean isAllowed = false;
		try {

			Connection connection = context.getSqlContext().getConnection(null);

			isAllowed = allowSavePoints(connection);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
		return isAllowed;
	}

	/**
	 * Looks up a declared cursor. An unknown name raises SQLSTATE 24001 into the response and
	 * returns null. For a dynamic cursor (dynCurstmt given) whose statement is missing or closed,
	 * the statement text held under dynCurstmt is rewritten with _prepSqlStmt and prepared again.
	 * It is prepared on connect, or on the default connection when connect is null.
	 */
	protected SqlCursor _sqlGetCursor(String cursorName, Connection connect, String dynCurstmt, SqlResponse sqlResponse) {
		SqlCursor sqlCursor = null;
		SqlContext sqlContext = null;
		Connection connection = connect;
		try {
			sqlContext = sqlResponse.getContext().getSqlContext();

			sqlCursor = sqlContext.getCursors().getCursor(cursorName);
			if (connect == null) {
				connection = sqlResponse.getContext().getSqlContext().getConnection(null);
			}
			if (sqlCursor == null) {
				throw new SQLException(CURSOR_NOT_DECLARED + cursorName + "' not declared.", CURSOR_NOT_DECLARED_SQLSTATE);
			}
			if ((sqlCursor.getPreparedStatement() == null || sqlCursor.getPreparedStatement().isClosed()) && dynCurstmt != null && connection != null) {
				sqlCursor.declare(connection.prepareStatement(_prepSqlStmt(connection, sqlContext.getPreparedStatement(dynCurstmt))));
			}
		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
		return sqlCursor;
	}

	/**
	 * Warnings from opening are applied after the codes are cleared, so a warning leaves SQLWARN0
	 * and SQLSTATE set.
	 */
	protected void _sqlOpenCursor(SqlCursor sqlCursor, SqlResponse sqlResponse) {
		try {

			sqlCursor.open();

			sqlResponse.clearSqlCodesOnly();

			_sqlWarningHandler(sqlCursor.getSQLWarning(), sqlResponse);
		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	/**
	 * Fetches from a cursor into host variables through a generated method, named methodName on
	 * clazz, that is called reflectively with the result set. A single-row fetch with no next row
	 * raises SQLSTATE 02000 with vendor code 2. An array fetch reads rows while the host array has
	 * room and accepts more, counting them in SQLERRD(3) from 0. When the result set runs out it
	 * raises 02000 after the rows already fetched, so a short last rowset still keeps its rows.
	 */
	protected void _sqlFetch(String cursorName, String methodName, 
			Class<?> clazz,
			boolean isArray,
			SqlResponse sqlResponse) {
		try {

			SqlCursor _sqlCursor = sqlResponse.getContext().getSqlContext().getCursors().getCursor(cursorName);
			if (_sqlCursor == null) {
				throw new SQLException(INVALID_CURSOR_NAME, INVALID_CURSOR_NAME_SQLSTATE);
			}
			ResultSet _resultSet = null;
			if (isArray) {
				// Array fetches read from the result set cached per cursor in rowSetMap, so
				// successive rowset fetches continue where the last one stopped.
				_resultSet = getPseudoRowSet(_sqlCursor);
			}
			else {
				_resultSet = _sqlCursor.getResultSet();
			}
			if (_resultSet == null) {
				throw new SQLException(NO_RESULT_SET_FOUND, NO_RESULT_SET_FOUND_SQLSTATE);
			}

			if (isArray) {
				boolean hasNextRow = false;
				ResultSetIntoArray rsia = (ResultSetIntoArray) clazz.getMethod(methodName, ResultSet.class).invoke(this, _resultSet);
				SqlHostArray sqlHostArray = rsia.getSqlHostArray();
				int index = 0;
				Numeric sqlerrd3 = sqlResponse.getSqlErrdElement(3);
				if (sqlerrd3 != null)
					sqlerrd3.move(0);
				while (sqlHostArray.iteratorLessThanMax() && 
							sqlHostArray.continueArrayProcessing((hasNextRow = _resultSet.next()))) {
					if (sqlerrd3 != null)
						sqlerrd3.add(1);
					rsia.validateArrayResults(_resultSet,index++);
					if (!hasNextRow)
						throw new SQLException(NO_NEXT_ROW_IN_RESULT_SET, NO_NEXT_ROW_IN_RESULT_SET_SQLSTATE, 2);
				
				}
				if (hasNextRow == false)
					throw new SQLException(NO_NEXT_ROW_IN_RESULT_SET, NO_NEXT_ROW_IN_RESULT_SET_SQLSTATE, 2);
			}
			else {
				
				if (!_resultSet.next()) {
					throw new SQLException(NO_NEXT_ROW_IN_RESULT_SET, NO_NEXT_ROW_IN_RESULT_SET_SQLSTATE, 2);
				}				

				ResultSetIntoParameters rsips = (ResultSetIntoParameters) clazz.getMethod(methodName, ResultSet.class).invoke(this, _resultSet);

				rsips.validateResults(_resultSet,false);
			}

			sqlResponse.clearSqlCodesOnly();

			_sqlWarningHandler(_sqlCursor.getSQLWarning(), sqlResponse);
		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlCloseAllCursors(boolean isNotHeld, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			if (isNotHeld)
				context.getSqlContext().getCursors().closeAllNotHeld(true);
			else
				context.getSqlContext().getCursors().closeAll();

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	/**
	 * isRemoveRowset also drops the cached rowset result set, so the next array fetch starts from
	 * the cursor's new result set.
	 */
	protected void _sqlCloseCursor(String cursorName, boolean isRemoveRowset, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		try {
			
			context.getSqlContext().getCursors().close(cursorName);
			
			if (isRemoveRowset)
				removeRowSet(cursorName, sqlResponse);

			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	/**
	 * Allocates the named cursor, or reallocates it when isReAllocate is set. Unless isPrepare is
	 * set, a new statement is prepared from the rewritten SQL only when the cursor has none, the
	 * stash has none under stashName, or the stashed one is closed; the new statement is declared
	 * on the cursor and stashed. A holdability above 0 is passed to prepareStatement; otherwise
	 * the driver default is kept.
	 */
	protected SqlCursor _sqlDeclareStaticCursor(String cursorName, 
			String sql, boolean isCursorHold, 
			boolean isReAllocate,
			boolean isPrepare,
			String stashName,
			int type, int concur, int holdability, 
			SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		SqlCursor sqlCursor = null;
		try {
			if (isReAllocate) {
				sqlCursor = context.getSqlContext().getCursors().reAllocateOpen(cursorName, isCursorHold);
			}
			else {
				sqlCursor = context.getSqlContext().getCursors().allocateOpen(cursorName, isCursorHold);
			}	
			if (!isPrepare) {
				PreparedStatement _tcursor_ps = null;
				if (sqlCursor.getPreparedStatement() == null || (_tcursor_ps = prepStmtStash.get(stashName)) == null || _tcursor_ps.isClosed()) {
				if (holdability > 0 ) {
					_tcursor_ps = context.getSqlContext().getConnection(null).prepareStatement(_prepSqlStmt(context.getSqlContext().getConnection(null), sql), type, concur, holdability);
				}
				else {				
					_tcursor_ps = context.getSqlContext().getConnection(null).prepareStatement(_prepSqlStmt(context.getSqlContext().getConnection(null), sql), type, concur);
				}

					sqlCursor.declare(_tcursor_ps);
					prepStmtStash.put(stashName, _tcursor_ps);
				}
			}
			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
		return sqlCursor;
	}

	/**
	 * Always prepares a fresh statement from the rewritten SQL, then applies the response's
	 * suggested prefetch size, max rows, query timeout and fetch size where they are set.
	 */
	protected void _sqlDeclareCursor(String cursorName, 
			String cursorSql, 
			boolean isCursorHold,
			int type, int concur, int holdability, 
			SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		SqlCursor sqlCursor = null;
		try {
			sqlCursor = context.getSqlContext().getCursors().allocateOpen(cursorName, isCursorHold);

			Connection connection = context.getSqlContext().getConnection(null);
			if (holdability > 0 )
				sqlCursor.declare(connection.prepareStatement(_prepSqlStmt(connection, cursorSql), type, concur, holdability));
			else
				sqlCursor.declare(connection.prepareStatement(_prepSqlStmt(connection, cursorSql), type, concur));

			if (sqlResponse.isPrefetchSize())
				sqlCursor.setPrefetchSize(sqlResponse.getPrefetchSize());

			if (sqlResponse.isSuggestedMaxRows())
				sqlCursor.setMaxRows(sqlResponse.getSuggestedMaxRows());

			if (sqlResponse.isSuggestedQueryTimeout())
				sqlCursor.setQueryTimeout(sqlResponse.getSuggestedQueryTimeout());

			if (sqlResponse.isSuggestedFetchSize())
				sqlCursor.setFetchSize(sqlResponse.getSuggestedFetchSize());

			
			sqlResponse.clearSqlCodesOnly();

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		}
	}

	protected void _sqlStatementExecute(String sqlString, SqlResponse sqlResponse) {
		_sqlStatementExecute(sqlString, sqlResponse, null);
	}

	/**
	 * Runs sqlString on a plain Statement with no dialect rewriting and closes it after
	 * handleFinally.
	 */
	protected void _sqlStatementExecute(String sqlString, SqlResponse sqlResponse, String connectionName) {
		Statement _sqlStatement = null;
		Context context = sqlResponse.getContext();
		try {
			Connection conn = context.getSqlContext().getConnection((connectionName == null) ? null : connectionName);

			_sqlStatement = conn.createStatement();
			_sqlStatement.execute(_prepSqlStmt2(sqlString));

			// When the response asks for it, RETURN-CODE is set to 0 after a successful execute.
			if (sqlResponse.isflagSqlReturnCodeZero())
				context.getReturnCode().setToValue(0);

			sqlResponse.clearSqlCodesOnly();


			_sqlWarningHandler(_sqlStatement.getWarnings(), sqlResponse);

		} catch (Throwable _sqlException) {
			_sqlAnyExceptionHandler(_sqlException, sqlResponse);
		} finally {
			handleFinally(_sqlStatement, sqlResponse);
			try {
				if (_sqlStatement != null)
					_sqlStatement.close();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Cleanup after a statement. With simulate-close-rollback set, it runs 'rollback to savepoint
	 * ec_savepoint' on the statement and closes it. With both close-cursor and force-close set, a
	 * pending rollback-on-exception rolls back to the response's savepoint only when doRollback
	 * was set, then always releases that savepoint. SQL errors here are ignored. The statement is
	 * closed unless marked for reuse, and the reuse mark is reset.
	 */
	private void handleFinally(Statement statement, SqlResponse sqlResponse) {
		Context context = sqlResponse.getContext();
		if (sqlResponse.isFlagPostgres()) {
			Variable.clearPreparedStmt();
		}
		
		if (sqlResponse.isSimulateDb2CloseRollback()) {
			try {
				statement.execute("rollback to savepoint ec_savepoint");
				statement.close();
			} catch (SQLException sqle) { }
		}

		if (sqlResponse.isCloseCursor() && sqlResponse.isForceCloseCursor()) {
			try {
				if (sqlResponse.isRollbackOnException()) {
					if (doRollback) {
						doRollback = false;
						context.getSqlContext().getConnection(null).rollback(sqlResponse.getSavepoint());
					}
					context.getSqlContext().getConnection(null).releaseSavepoint(sqlResponse.getSavepoint());	
					sqlResponse.setRollbackOnException(false);
				}
			}catch (SQLException sqle) {
			}
			
			if (sqlResponse.isReUsePrepStmt() == false) {
				try {
					statement.close();
				} catch (Exception ex) {
	
				}
			}
			sqlResponse.setReUsePrepStmt(false);
		}
		// Adds the nanoseconds elapsed since the response's profiler start to its profiler.
		if (sqlResponse.isFlagProfiler())
			sqlResponse.addToProfiler(System.nanoTime() - sqlResponse.getProfilerSqlStart());
	}

	/**
	 * Resets the status fields: code 0, state '00000', warning and message text to spaces, and
	 * message length to zero.
	 */
	public void _sqlClear(Binary sqlcode, Binary sqlstate, Variable sqlwarn, Variable sqlerrmc, Binary sqlerrml) {
		sqlcode.move(0);
		sqlstate.move("00000");
		sqlwarn.moveSpaces();
		sqlerrmc.moveSpaces();
		sqlerrml.moveZeroes();
	}

	/**
	 * Loads the custom SQLSTATE mapper class once per instance, and returns true only on the call
	 * that loads it.
	 */
	private boolean loadCustomStatesMapperClass() {
		boolean isLoaded = false;
		if(!sqlResponse.isCustomMapperClassLoaded() && sqlResponse.isCustomStateMapperClass()) {
			SqlContext.loadSqlStatesMap(sqlResponse.getCustomStateMapperClass());
			sqlResponse.setCustomMapperClassLoaded(true);
			isLoaded = true;
		}
		return isLoaded;
	}
	
	/**
	 * As a result, a mapped message replaces SQLERRMC and SQLERRML only on that loading call;
	 * later calls leave the driver's message in place.
	 */
	private void loadCustomMessage(SQLException _sqlException, SqlResponse sqlResponse) {
		String sqlerrmsg = null;
		if(loadCustomStatesMapperClass()) {
			sqlerrmsg = SqlContext.mappedMessageFromState(_sqlException);
		}
		if (sqlerrmsg != null) {
			sqlResponse.getSqlErrmc().move(sqlerrmsg);
			sqlResponse.getSqlErrml().move(sqlerrmsg.length());
		}
	}

	/**
	 * Turns a driver warning into SQLSTATE and SQLWARN0 values, and returns the label to branch
	 * to, or -1 for none. A warning with vendor code 0 gets the two-character state '01'; other
	 * warnings use SqlContext.obtainSqlState. A '01' state returns the warning label and a '02'
	 * state the not-found label, when set.
	 */
	public int _sqlWarningHandler(SQLWarning _sqlException, SqlResponse sqlResponse) {
		int _errorCode;
		if (_sqlException == null) {
			return -1;
		}

		String _sqlResult;


		_errorCode = _sqlException.getErrorCode();

		loadCustomMessage(_sqlException, sqlResponse);

		if (_errorCode == 0) {
			_errorCode = -1;
			_sqlResult = "01";
		}
		else {
			_sqlResult = SqlContext.obtainSqlState(_sqlException);
		}
		sqlResponse.getSqlState().move(_sqlResult);

		if (_sqlResult.startsWith("01")) {
			sqlResponse.setSqlWarn0('W');
			if (sqlResponse.getWarningLabel() != -1)
				return sqlResponse.getWarningLabel();
		}
		else if (_sqlResult.startsWith("02")) {
			if (sqlResponse.getNotFoundLabel() != -1)
				return sqlResponse.getNotFoundLabel();
		}
		return -1;
	}

	/**
	 * For a non-SQL throwable, stores its message (or toString when there is none), sets SQLSTATE
	 * 99999, and sets SQLCODE to _sqlVendorCode(-1, -999), which falls to the default case and
	 * gives -1. Always returns -1.
	 */
	public int _sqlAnyExceptionHandler(Throwable _otherException, SqlResponse sqlResponse) {
		if (_otherException instanceof SQLException)
			return _sqlExceptionHandler((SQLException)_otherException, sqlResponse);

		String _sqlExceptionText = _otherException.getMessage();	
		if (_sqlExceptionText == null)
			_sqlExceptionText = _otherException.toString();

		if (sqlResponse.getSqlErrmc() != null)
			sqlResponse.getSqlErrmc().move(_sqlExceptionText);
		if (sqlResponse.getSqlErrml() != null)
			sqlResponse.getSqlErrml().move(_sqlExceptionText.length());

		int _errorCode = -1;
		if (sqlResponse.getSqlState() != null)
			sqlResponse.getSqlState().move("99999");

		if (sqlResponse.getSqlCode() != null)
			sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, -999));
		return -1;
	}
	
	/**
	 * Maps an SQLException onto the response's SQL fields and returns the label to branch to, or
	 * -1. Custom state codes are switched on for good when the SQL context uses run-time mapping.
	 * With custom codes, a '01' state sets SQLCODE to the mapped code (999 if that is negative)
	 * and a '02' state sets 100; either one returns at once.
	 */
	public int _sqlExceptionHandler(SQLException _sqlException, SqlResponse sqlResponse) {
		int _errorCode = 0;
		Context context = sqlResponse.getContext();

		String _sqlResult = null, _sqlExceptionText = _sqlException.getMessage();
		if (_sqlExceptionText == null)
			_sqlExceptionText = _sqlException.toString();

		if (sqlResponse.getSqlErrmc() != null)
			sqlResponse.getSqlErrmc().move(_sqlExceptionText);
		if (sqlResponse.getSqlErrml() != null)
			sqlResponse.getSqlErrml().move(_sqlExceptionText.length());

	    boolean hasCustomCodes = sqlResponse.isCustomStateCodes();
	    if (hasCustomCodes == false && sqlResponse.getContext().getSqlContext().isUsingRunTimeMapCodeStates()) {
	    	hasCustomCodes = true;
	    	sqlResponse.setCustomStateCodes(true);
	    }
	    
		if (_sqlException != null) {
			if (hasCustomCodes) {
				_sqlResult = SqlContext.obtainSqlState(_sqlException);
				sqlResponse.getSqlState().move(_sqlResult);
				if (_sqlResult.startsWith("01")) {
					int sqlcode = SqlContext.mapSqlCode(_sqlException);
					if (sqlcode < 0)
						sqlResponse.getSqlCode().move(999);
					else
						sqlResponse.getSqlCode().move(sqlcode);
					return -1;
				}
				if (_sqlResult.startsWith("02")) {
					System.out.println(" setting SqlCode to 100");
					sqlResponse.getSqlCode().move(100);
					return -1;
				}
			}
			// Without custom codes or the Postgres flag, vendor code 0 is treated as a warning:
			// state '01' and code -1.
			_errorCode = _sqlException.getErrorCode();

			if (hasCustomCodes || sqlResponse.isFlagPostgres())
				_sqlResult = SqlContext.obtainSqlState(_sqlException);
			else {
				if (_errorCode == 0) {
					_errorCode = -1;
					_sqlResult = "01";
				}
				else {
					_sqlResult = SqlContext.obtainSqlState(_sqlException);
				}
			}
			sqlResponse.getSqlState().move(_sqlResult);

			loadCustomMessage(_sqlException, sqlResponse);
		}

		// A '01' result sets SQLWARN0, and SQLCODE 100 unless the driver state is 01004, and then
		// also passes the non-'00' test below, which sets SQLCODE again. A '02' result sets
		// SQLCODE 100 and returns -1.
		if (_sqlResult.startsWith("01")) {
			sqlResponse.setSqlWarn0('W');

			if (!"01004".equals(_sqlException.getSQLState()))
				sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, 100));
		}
		else if (_sqlResult.startsWith("02")) {
			sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, 100));
			return -1;
		}
		// Error path. SQLCODE is the mapped code when custom codes or the Postgres flag apply, and
		// otherwise _sqlVendorCode(vendor, -1). The exception is logged at once when the code is
		// -99999 or RUN_SHOW-SQL-EXCEPTION is on; otherwise it is kept in lastSqlExceptionLog.
		// When a message first reports 'current transaction is aborted', the kept log is written
		// and logging stops for this instance.
		if (!_sqlResult.startsWith("00")) {
			int sqlcode = 0;

			if (hasCustomCodes || sqlResponse.isFlagPostgres()) {
				sqlcode = SqlContext.mapSqlCode(_sqlException);
				sqlResponse.getSqlCode().move(sqlcode);

			}
			else
				sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, -1));

			if (shouldRollBack(sqlcode))
				doRollback = true;
			if (!sqlTransactionAborted && _sqlException.getMessage().contains("current transaction is aborted")) {
				for (String alog:lastSqlExceptionLog)
					SqlContext.log(alog);
			}
			if (!sqlTransactionAborted &&
					(sqlcode == -99999 || RuntimeEnvironment.isGlobalParameter("RUN_SHOW-SQL-EXCEPTION", false))) {
				SqlContext.log("Sql Exception detected at ["+sqlResponse.getProgramId()+"]:"+_sqlException.getMessage());
				SqlContext.log("SQLSTATE:"+_sqlResult);
				SqlContext.log("SQLCODE:"+sqlcode);
				SqlContext.log("SQL:"+execSql.get());
				for (StackTraceElement st:Thread.currentThread().getStackTrace())
					SqlContext.log(st.toString());
			}
			else if (!sqlTransactionAborted) {
				lastSqlExceptionLog.clear();
				lastSqlExceptionLog.add("Sql Exception detected at ["+sqlResponse.getProgramId()+"]:"+_sqlException.getMessage());
				lastSqlExceptionLog.add("SQLSTATE:"+_sqlResult);
				for (StackTraceElement st:Thread.currentThread().getStackTrace())
					lastSqlExceptionLog.add(st.toString());
			}
			if (!sqlTransactionAborted && _sqlException.getMessage().contains("current transaction is aborted"))
				sqlTransactionAborted = true;
			return sqlResponse.getErrorLabel();
		}

		
		
		// Reached only for '00' states, which are turned into warning 01000, with SQLCODE 100
		// unless the driver state is 01004, and the warning label returned when set.
		_errorCode = -1;
		sqlResponse.getSqlState().move("01000");
		_sqlResult = "01";

		if (_sqlResult.startsWith("01")) {
			sqlResponse.setSqlWarn0('W');

			if (!"01004".equals(_sqlException.getSQLState()))
				sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, 100));
			if (sqlResponse.getWarningLabel() != -1)
			return sqlResponse.getWarningLabel();
		}
		else if (_sqlResult.startsWith("02")) {
			sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, 100));
			if (sqlResponse.getNotFoundLabel() != -1)
			return sqlResponse.getNotFoundLabel();
		}
		else if (!_sqlResult.startsWith("00")) {
			sqlResponse.getSqlCode().move(_sqlVendorCode(_errorCode, -1));
			if (sqlResponse.getErrorLabel() != -1)
			return sqlResponse.getErrorLabel();
		}
		
		// With RUN_SHOW-SQL-EXCEPTION on and a negative SQLCODE, the program id, codes and message
		// are also shown through the context's display.
		if (sqlResponse.getSqlCode() != null) {
			if (RuntimeEnvironment.isGlobalParameter("RUN_SHOW-SQL-EXCEPTION", false) &&
					sqlResponse.getSqlCode().compare(0) < 0) {
				context.system().display(context, "SQL EXCEPTION - PGM : "+sqlResponse.getProgramId());
				context.system().display(context, "SQLCODE : "+sqlResponse.getSqlCode().toText());
				if (sqlResponse.getSqlState() != null)
					context.system().display(context, "SQLSTATE : "+sqlResponse.getSqlState().toText());
				if (sqlResponse.getSqlErrmc() != null)
					context.system().display(context, "SQLERRM : "+sqlResponse.getSqlErrmc());
			}
		}
		return -1;
	}

	/**
	 * With desired -1, a positive vendor code is negated and 0 becomes -1, so 803 gives -803 and
	 * -204 stays -204. Desired 0 and 100 are returned as they are; any other desired value returns
	 * the vendor code unchanged.
	 */
	public int _sqlVendorCode(int _vendorCode, int _desiredCode) {

		switch (_desiredCode) {
		case -1:
			if (_vendorCode > 0)
				return -1*_vendorCode;
			else if (_vendorCode == 0)
				return -1;
			return _vendorCode;
		case 0:
			return 0;
		case 100:
			return 100;
		default:
			return _vendorCode;
		}
	}



	/**
	 * Per-instance cache holding one result set per cursor for array fetches; getPseudoRowSet
	 * fills it and removeRowSet clears it.
	 */
	public java.util.Map<SqlCursor, ResultSet> rowSetMap = new java.util.HashMap<SqlCursor,ResultSet>();
	
	/**
	 * The first call for a cursor fixes its result set. Later calls return the same object, even
	 * after the cursor is reopened, until removeRowSet is called.
	 */
	public ResultSet getPseudoRowSet(SqlCursor curs) throws SQLException {
		if (!rowSetMap.containsKey(curs)) {
			rowSetMap.put(curs, curs.getResultSet());
		}
		return rowSetMap.get(curs);
	}
	
	public void removeRowSet(String cursorName, SqlResponse sqlResponse) throws SQLException {
		SqlCursor curs = sqlResponse.getContext().getSqlContext().getCursors().getCursor(cursorName);
		rowSetMap.remove(curs);
	}
	
	/**
	 * Works on this instance's own response from getSqlResponse(), not on the argument. When
	 * savepoints are allowed, it sets one named '_autosave_' and stores it there.
	 */
	public void saveSavepoint(SqlResponse sqlResponse)
	{
		if(_sqlAllowSavePoints(getSqlResponse()))
		{
			getSqlResponse().setSavepoint(_sqlSetSavepoint("_autosave_", getSqlResponse()));
		}
	}	

	/**
	 * Decides whether an SQL exception should be logged. On the first call, the no-log lists are
	 * read from '<pgmid>-nologsqlstates' and 'nologsqlstates' (and likewise for codes), joined
	 * when both are set, and kept for this instance. States are matched as regular expressions, so
	 * '23.*' silences every class-23 state. Codes are compared as integers, after a '01' state
	 * with a negative code becomes 999 and a '02' state becomes 100; list entries that are not
	 * integers are ignored.
	 */
	public boolean _isSqlExcepLoggable(SQLException sqlExcep, String pgmid) {
		if(nologsqlstates == null) {
			nologsqlstates = new String[0];
			String pgmstates = RuntimeEnvironment.getGlobalParameter(pgmid + "-nologsqlstates");
			String states = RuntimeEnvironment.getGlobalParameter("nologsqlstates");
			if((pgmstates != null) && (states != null))
				nologsqlstates = pgmstates.concat(",").concat(states).split(",");
			else if(pgmstates != null)
				nologsqlstates = pgmstates.split(",");
			else if(states != null)
				nologsqlstates = states.split(",");

			nologsqlcodes = new String[0];
			String pgmcodes = RuntimeEnvironment.getGlobalParameter(pgmid + "-nologsqlcodes");
			String codes = RuntimeEnvironment.getGlobalParameter("nologsqlcodes");
			if((pgmcodes != null) && (codes != null))
				nologsqlcodes = pgmcodes.concat(",").concat(codes).split(",");
			else if(pgmcodes != null)
				nologsqlcodes = pgmcodes.split(",");
			else if(codes != null)
				nologsqlcodes = codes.split(",");
		}
		String sqlState = SqlContext.obtainSqlState(sqlExcep);
		int sqlcode = SqlContext.mapSqlCode(sqlExcep);
		if (sqlState.startsWith("01") && sqlcode < 0) {
			sqlcode = 999;
		}
		else if (sqlState.startsWith("02")) {
			sqlcode = 100;
		}
		for(String nologstate : nologsqlstates) {
			if(sqlState.matches(nologstate))
				return false;
		}
		for(String nologcode : nologsqlcodes) {
			try {
				if(sqlcode == Integer.parseInt(nologcode))
					return false;
			}
			catch(NumberFormatException nfex) {
			}
		}
		return true;
	}
	
	/**
	 * Single-method hook that yields a Bignum, so a computation can be passed as a lambda.
	 */
	protected interface computeExpr {

		public Bignum run();

	}
	
}
