package com.welbenex.ecd.core;

/**
 * Runtime class names, method names and JVM type descriptors used to look up runtime members by
 * string. Interface fields are implicitly public static final. A name or descriptor that does not
 * match the runtime exactly makes the lookup fail.
 */
public interface ICobolRuntime {

	/**
	 * Fully qualified runtime class names. Changing the runtime package means updating every entry
	 * here.
	 */
	String CobolRuntime_applet = "com.welbenex.ecs.run.applet.class";
	
	String CobolRuntime_BreakClass = "com.welbenex.ecs.exec.BreakClass";
	
	String CobolRuntime_CobolExceptionPause = "com.welbenex.ecs.exec.CobolExceptionPause";
	
	String CobolRuntime_Index = "com.welbenex.ecs.exec.Index";	
	
	String CobolRuntime_OO = "com.welbenex.ecs.exec.OO";	
	
	String CobolRuntime_Context = "com.welbenex.ecs.exec.Context";
	
	String CobolRuntime_japplet = "com.welbenex.ecs.run.japplet.class";
	
	String CobolRuntime_level88 = "com.welbenex.ecs.exec.Level88";
	
	String CobolRuntime_DCB = "com.welbenex.ecs.isamsql.DCB";
	String CobolRuntime_VDB = "com.welbenex.ecs.isamsql.VDB"; 
	String CobolRuntime_SqlConnections = "com.welbenex.ecs.isamsql.SqlConnections";
	String CobolRuntime_COBOLFile = "com.welbenex.ecs.isamsql.COBOLFile";
	
	String CobolRuntime_Variable = "com.welbenex.ecs.exec.Variable";
	
	String CobolRuntime_RuntimeEnvironment = "com.welbenex.ecs.exec.RuntimeEnvironment";
	
	String CobolRuntime_XmlDatasetLoader = "com.welbenex.ecs.isamsql.XmlDatasetLoader";
	String CobolRuntime_SqlColumn = "com.welbenex.ecs.isamsql.SqlColumn";
	
	
	String CobolRuntime_String2 = "com.welbenex.ecs.util.String2";
	
	String CobolRuntime_Numeric = "com.welbenex.ecs.exec.Numeric";
	
	String CobolRuntime_BignumType = "com.welbenex.ecs.exec.BignumType";
	String CobolRuntime_Comp1 = "com.welbenex.ecs.exec.Comp1";
	String CobolRuntime_Comp2 = "com.welbenex.ecs.exec.Comp2";
	String CobolRuntime_Display = "com.welbenex.ecs.exec.Display";
	String CobolRuntime_DisplayA = "com.welbenex.ecs.exec.DisplayA";
	String CobolRuntime_DisplayH = "com.welbenex.ecs.exec.DisplayH";
	String CobolRuntime_DisplayMVS = "com.welbenex.ecs.exec.DisplayMVS";
	String CobolRuntime_DisplayP = "com.welbenex.ecs.exec.DisplayP";	
	
	String CobolRuntime_CobolBase = "com.welbenex.ecs.exec.CobolBase";
	
	String CobolRuntime_DataPointer = "com.welbenex.ecs.exec.DataPointer";
	
	
	// Local CobolRuntime methods, signatures and fields	
	
	
	
	String setTraceSwitch_Method = "setTraceSwitch";
	String setTraceSwitch_Sign = "(Z)V";
	
	String returnCobolExcepToIDE_Method = "returnCobolExcepToIDE";
	/**
	 * This takes a boolean and a String and returns void, matching returnCobolExcepToIDE(boolean,
	 * String).
	 */
	String returnCobolExcepToIDE_Sign = "(ZLjava/lang/String;)V";
	
	String _debug_getCobolHoverVariable_Method = "_debug_getCobolHoverVariable";
	String _debug_getCobolHoverVariable_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
	
	String _debug_isObjectRefVariable_Method = "_debug_isObjectRefVariable";
	String _debug_isObjectRefVariable_Sign = "(Ljava/lang/String;)Z";
	
	String _debug_getCobolObjectReference_Method = "_debug_getCobolObjectReference";
	String _debug_getCobolObjectReference_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;";
	
	
	String getFilename_Method = "getFilename";
	String getFilename_Sign = "()Ljava/lang/String;";
	
	String isTrue_Method = "isTrue";
	String isTrue_Sign = "(Ljava/lang/String;)Z";
	/**
	 * The second descriptor names a no-argument overload of the same method.
	 */
	String isTrue_Sign2 = "()Z";
	
	
	String getCondVariable_Method = "getCondVariable";
	String getCondVariable_Sign = "()Ljava/lang/Object;";
	
	
	
	String dimensions_Method = "dimensions";
	String dimensions_Sign = "()I";
	
	String getIndexedValue_Method = "getIndexedValue";
	String getIndexedValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	
	String toNumericString_Method = "toNumericString";
	String toNumericString_Sign = "()Ljava/lang/String;";
	
	String isArray_Method = "isArray";
	String isArray_Sign = "()Z";
	
	String getNameValue_Method = "getNameValue";
	String getNameValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	/**
	 * The second descriptor names a no-argument overload of the same method.
	 */
	String getNameValue_Sign2 = "()Ljava/lang/String;";
	
	String isConditional_Method = "isConditional";
	String isConditional_Sign = "()Z";
	
	String moveIndexedValue_Method = "moveIndexedValue";
	String moveIndexedValue_Sign = "(Ljava/lang/String;Ljava/lang/String;)V";
	
	String getConditionals_Method = "getConditionals";
	String getConditionals_Sign = "()[Ljava/lang/Object;";
	
	
	String lengthMX_Method = "lengthMX";
	String lengthMX_Sign = "()I";
	
	
	
	
	
	String getChildrenCount_Method = "getChildrenCount";
	String getChildrenCount_Sign = "()I";
	
	String fromText_Method = "fromText";
	String fromText_Sign = "(Ljava/lang/String;)V";
	
	String isWatched_Method = "isWatched";
	String isWatched_Sign = "()Z";
	
	String moveNewValue_Method = "moveNewValue";
	String moveNewValue_Sign = "(Ljava/lang/String;)V";
	
	String getDirectChildren_Method = "getDirectChildren";
	String getDirectChildren_Sign = "()[Ljava/lang/Object;";
	
	
	String isUsagePointer_Method = "isUsagePointer";
	String isUsagePointer_Sign = "()Z";
	
	String getPointerAddress_Method = "getPointerAddress";
	String getPointerAddress_Sign = "()I";
	
	String isNullPointer_Method = "isNullPointer";
	String isNullPointer_Sign = "()Z";
	
	String getDataSize_Method = "getDataSize";
	String getDataSize_Sign = "()I";
	
	// byte[] getBytes()
	String getBytes_Method = "getBytes";
	/**
	 * "()[B" is a no-argument method returning byte[].
	 */
	String getBytes_Sign = "()[B";
	
	// String getPointerAddressAsString()
	String getPointerAddressAsString_Method = "getPointerAddressAsString";
	String getPointerAddressAsString_Sign = "()Ljava/lang/String;";
	
	// Variable idx(String index);
	String idx_Method = "idx";
	/**
	 * The return type is spelled with slashes, which must match the package of
	 * CobolRuntime_Variable written with dots.
	 */
	String idx_Sign = "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;";
	
	
	String  getGlobalSqlConnections_Method = "getGlobalSqlConnections";
	String  getGlobalSqlConnections_Sign = "()Lcom/welbenex/ecs/isamsql/SqlConnections;";
	
	String addConnection_Method = "addConnection";
	/**
	 * This descriptor takes nine String parameters and returns void.
	 */
	String addConnection_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
	
	String removeConnection_Method = "removeConnection";
	String removeConnection_Sign = "(Ljava/lang/String;)V";
	
	
	
	String toDisplayString_Method = "toDisplayString";
	String toDisplayString_Sign = "()Ljava/lang/String;";

	String getPointerString_Method = "getPointerString";
	String getPointerString_Sign = "()Ljava/lang/String;";
	
	// void removeFromLaunch(String taskFlag, String currentPgm, String line);
	String removeFromLaunch_Method =  "removeFromLaunch";
	String removeFromLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	// void addToLaunch(String taskflag, String className, String line, String filename, int muteFlag, String id);
	String addToLaunch_Method = "addToLaunch";
	/**
	 * The fifth parameter is an int (I) between Strings, matching muteFlag in the signature above.
	 */
	String addToLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V";
	
	// void removeWatchpointBreak()
	String removeWatchpointBreak_Method = "removeWatchpointBreak";
	String removeWatchpointBreak_Sign = "()V";
	
	// void setWatchpointBreak(int bp, String filter)
	String setWatchpointBreak_Method = "setWatchpointBreak";
	/**
	 * This takes an int then a String, matching setWatchpointBreak(int, String).
	 */
	String setWatchpointBreak_Sign = "(ILjava/lang/String;)V";
	
	
	String occurs_Method = "occurs";
	String occurs_Sign = "()I";
	
	// String getQualifiedName()
	String getQualifiedName_Method = "getQualifiedName";
	String getQualifiedName_Sign = "()Ljava/lang/String;";
	
	// void resetWatchpointBreak()
	String resetWatchpointBreak_Method = "resetWatchpointBreak";
	String resetWatchpointBreak_Sign= "()V";
	
	// boolean isTypeNumeric()
	String isTypeNumeric_Method = "isTypeNumeric";
	String isTypeNumeric_Sign= "()Z";
	
	String toText_Method = "toText";
	String toText_Sign= "()Ljava/lang/String;";
	
	String getCurrentWatchpointBreak_Method = "getCurrentWatchpointBreak";
	String getCurrentWatchpointBreak_Sign= "()Ljava/lang/String;";
	
	String getName_Method = "getName";
	String getName_Sign= "()Ljava/lang/String;";
	
	String getTable_Method = "getTable";
	String getTable_Sign= "()Ljava/lang/String;";
	
	// Object[] _debug_getCobolNames(String vname);
	String _debug_getCobolNames_Method =  "_debug_getCobolNames";
	String _debug_getCobolNames_Sign =  "(Ljava/lang/String;)[Ljava/lang/Object;";
	
	// String[] _debug_getConstantsInfo();
	String _debug_getConstantsInfo_Method = "_debug_getConstantsInfo";
	String _debug_getConstantsInfo_Sign = "()[Ljava/lang/String;";
	
	// Object[] _debug_getCobolSection01s(String name, int totalSize);
	String _debug_getCobolSection01s_Method = "_debug_getCobolSection01s";
	/**
	 * This takes a String and an int and returns Object[].
	 */
	String _debug_getCobolSection01s_Sign = "(Ljava/lang/String;I)[Ljava/lang/Object;";
	
	// String _debug_getCobolSection(String vname);
	String _debug_getCobolSection_Method = "_debug_getCobolSection";
	String _debug_getCobolSection_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	 
	
	// Object _debug_getFileObject(String filename);
	String _debug_getFileObject_Method = "_debug_getFileObject";
	String _debug_getFileObject_Sign = "(Ljava/lang/String;)Ljava/lang/Object;";
	
	// int _debug_compare(String a, String b);
	String _debug_compare_Method = "_debug_compare";
	String _debug_compare_Sign = "(Ljava/lang/String;Ljava/lang/String;)I";
	
	// int _debug_getException();
	String _debug_getException_Method = "_debug_getException";
	String _debug_getException_Sign = "()I";
	
	// Object _debug_getWatchpointSet();
	String _debug_getWatchpointSet_Method = "_debug_getWatchpointSet";
	String _debug_getWatchpointSet_Sign = "()Ljava/lang/Object;";
	
	// void _debug_loadWatchpoints(String className);
	String _debug_loadWatchpoints_Method = "_debug_loadWatchpoints";
	String _debug_loadWatchpoints_Sign = "(Ljava/lang/String;)V";
	
	// int getType()
	String getType_Method = "getType";
	String getType_Sign = "()I";
	
	// String toString()
	String toString_Method = "toString";
	String toString_Sign = "()Ljava/lang/String;";
	
	// Object[] getElements()
	String getElements_Method = "getElements";
	String getElements_Sign = "()[Ljava/lang/Object;";
	
	// int getLength()
	String getLength_Method = "getLength";
	String getLength_Sign = "()I";
	
	// int getDecimalPositions()
	String getDecimalPositions_Method = "getDecimalPositions";
	String getDecimalPositions_Sign = "()I";
	
	/**
	 * This is a field name, not a method, so no descriptor follows.
	 */
	String HIGH_VALUES_Field = "HIGH_VALUES";
	
	// void completeInitialization(String classname);
	String completeInitialization_Method = "completeInitialization";
	
	// public static void redoInitialization(String classname);
	String redoInitialization_Method = "redoInitialization";
	
	// public static void setReturnExcepToIDE(boolean ret, String file);
	String setReturnExcepToIDE_Method = "setReturnExcepToIDE";
	
	// public static void setGlobalParameter(String psValue, int piStyle);
	String setGlobalParameter_Method = "setGlobalParameter";
		
	// public boolean start(int mode, String key);
	String start_Method = "start";
	
	// public boolean orderbykey(int keynum);
	String orderbykey_Method = "orderbykey";
	
	// public String close();
	String close_Method = "close";
	
	// public String open(int mode, boolean mustexist);
	String open_Method = "open";
	
	// public boolean isOpen();
	String isOpen_Method = "isOpen";
	
	// public boolean deleteByPrimary();
	String deleteByPrimary_Method = "deleteByPrimary";
	
	// public boolean write(boolean fromDelete);
	String write_Method = "write";
	
	// public boolean rewrite();
	String rewrite_Method = "rewrite";
	
	// public void setKeyByteArray(byte[] key);
	String setKeyByteArray_Method = "setKeyByteArray";
	
	// public boolean read(String operator, int keynum);
	String read_Method = "read";
	
	// public boolean readPrev();
	String readPrev_Method = "readPrev";
	
	// public Variable getKeyByteVar();
	String getKeyByteVar_Method = "getKeyByteVar";
	
	// public byte[] getKeyByteArray();
	String getKeyByteArray_Method = "getKeyByteArray";
	
	// public String getStatus();
	String getStatus_Method = "getStatus";
	
	// public void unlockDCB();
	String unlockDCB_Method = "unlockDCB";
	
	// public String getDatasetName();
	String getDatasetName_Method = "getDatasetName";
	
	// public boolean exists();
	String exists_Method = "exists";
	
	// public String[] toStringArray();
	String toStringArray_Method = "toStringArray";
	
	// public int[] getAltKeyOffsets();
	String getAltKeyOffsets_Method = "getAltKeyOffsets";
	
	// public int[] getAltKeyLengths();
	String getAltKeyLengths_Method = "getAltKeyLengths";
	
	// public int[] getAltKeyDuplicates();
	String getAltKeyDuplicates_Method = "getAltKeyDuplicates";
	
	// int[] getAltKeyGroups();
	String getAltKeyGroups_Method = "getAltKeyGroups";
	
	// public int getCharset();
	String getCharset_Method = "getCharset";
	
	// public boolean isIndexed();
	String isIndexed_Method = "isIndexed";
	
	// public boolean isNumbered();
	String isNumbered_Method = "isNumbered";
	
	// public boolean isCharset();
	String isCharset_Method = "isCharset";
	
	// public int getKeyOffset();
	String getKeyOffset_Method = "getKeyOffset";
	
	// public int getKeyLength();
	String getKeyLength_Method = "getKeyLength";
	
	// public int getLrecl();
	String getLrecl_Method = "getLrecl";
	
	// public boolean isFixed();
	String isFixed_Method = "isFixed";
	
	// public void setDatasetName(String fullname, boolean checking);
	String setDatasetName_Method = "setDatasetName";
	
	// public void setDatasetNamePath(String fullname, String idePath);
	String setDatasetNamePath_Method = "setDatasetNamePath";
	
	// public int getSqlType();
	String getSqlType_Method = "getSqlType";
	
	// public int getPicString();
	String getPicString_Method = "getPicString";
	
	// public long getOffset();
	String getOffset_Method = "getOffset";
	
	// public int getComponentCount();
	String getComponentCount_Method = "getComponentCount";
	
	// public void updateColumn(boolean fixedonly);
	String updateColumn_Method = "updateColumn";
	
	// public void snagValue();
	String  snagValue_Method = "snagValue";
	
	// public void setLength(int val);
	String setLength_Method  = "setLength";
	
	// public boolean xmlToFileTableExt(String className, String dirPath, boolean override);
	String XmlToFileTableExt_Method = "XmlToFileTableExt";
	
	// public void asciiToEbcdic();
	String asciiToEbcdic_Method = "asciiToEbcdic";
	
	// public void ebcdicToAscii();
	String ebcdicToAscii_Method = "ebcdicToAscii";
	
	// public boolean deleteDCB();
	String deleteDCB_Method = "deleteDCB";
	
	// public boolean saveDCB();
	String saveDCB_Method = "saveDCB";
	
	// public int getOrientation();
	String getOrientation_Method = "getOrientation";
	
	// public int getRecordMinimum();
	String getRecordMinimum_Method = "getRecordMinimum";
	
	// public int getRecordMaximum();
	String getRecordMaximum_Method = "getRecordMaximum";
	
	// public int getRecordAverage();
	String getRecordAverage_Method = "getRecordAverage";
	
	// public int getRecordFormat();
	String getRecordFormat_Method = "getRecordFormat";
	
	
	// public int getProtocol();
	String getProtocol_Method = "getProtocol";
	
	// public void setOrientation(int ornt);
	String setOrientation_Method = "setOrientation";
	
	// public void setRecordFormat(int format);
	String setRecordFormat_Method = "setRecordFormat";
	
	// public void setKeyOffset(int offset);
	String setKeyOffset_Method = "setKeyOffset";
	
	// public void setKeyLength(int length);
	String setKeyLength_Method = "setKeyLength";
	
	// public void setAltKeyOffsets(int[] offsets);
	String setAltKeyOffsets_Method = "setAltKeyOffsets";
	
	// public void setAltKeyLengths(int[] lengths);
	String setAltKeyLengths_Method = "setAltKeyLengths";
	
	
	// public void setAltKeyDuplicates(int[] lengths);
	String setAltKeyDuplicates_Method = "setAltKeyDuplicates";
	
	// public void setAltKeyGroups(int[] groups);
	String setAltKeyGroups_Method = "setAltKeyGroups";
	
	
	// public void setRecordMinimum(int minimum);
	String setRecordMinimum_Method = "setRecordMinimum";
	
	// public void setRecordMaximum(int maximum);
	String setRecordMaximum_Method = "setRecordMaximum";
	
	// public void setRecordAverage(int average);
	String setRecordAverage_Method = "setRecordAverage";
	
	// public void removeProtocol(int protocol);
	String removeProtocol_Method = "removeProtocol";
	
	// public void addProtocol(int protocol);
	String addProtocol_Method = "addProtocol";
	
	// public void setCharset(int charset);
	String setCharset_Method = "setCharset";
	
	// public void setReuse(int reuse);
	String setReuse_Method = "setReuse";
	
	// public void setRelate(int relate);
	String setRelate_Method = "setRelate";
	
	// public String getDcbPath();

	String getDcbPath_Method = "getDcbPath";
	
	// public DCB loadDCB(String dir, String datasetname, boolean checked);
	String loadDCB_Method = "loadDCB";
	
	// public int compare(Object obj, int type, int start, int length);
	String compare_Method = "compare";
	
	// public DataPointer createWorkingCopy(Object area, int level);
	String createWorkingCopy_Method  = "createWorkingCopy";
	
	/**
	 * From here on only method names are given, with no descriptors. Overloaded names such as
	 * open, close, read and write therefore carry no parameter types.
	 */
	String getIDataTypeColumn_Method = "getIDataTypeColumn";
	
	// public int getArgumentType(Object obj);
	String getArgumentType_Method  = "getArgumentType";
	
	
	// public static boolean deleteFile(String dir, String filename);
	String  filedelete_Method = "deleteFile";
	

}
