/*
 * String constants only, nothing that runs: fully qualified names of runtime classes, the names of
 * methods on them, one field name, and for many methods a JVM descriptor that fixes the parameter
 * and return types. A class name, method name and descriptor together identify one member by text
 * alone. Java names are case-sensitive, so the exact spelling of each value is what matters. Class
 * constants use dots between package parts, while descriptors name the same classes with slashes.
 */
package com.welbenex.ecd.core;

/**
 * Interface fields are implicitly public static final, and each here is a String literal, so each
 * is a compile-time constant that the compiler copies into the classes that refer to it; after
 * changing a value, recompile every user or it keeps the old text.
 */
public interface ICobolRuntime
{
	
	public static final String CobolRuntime_applet = "com.welbenex.ecs.run.applet.class";
	/**
	 * Class names such as this one separate package parts with dots, the form used when a class is
	 * named in text; the descriptors further down refer to runtime classes with slashes instead.
	 */
	public static final String CobolRuntime_BreakClass = "com.welbenex.ecs.exec.BreakClass";
	public static final String CobolRuntime_CobolExceptionPause = "com.welbenex.ecs.exec.CobolExceptionPause";
	public static final String CobolRuntime_Index = "com.welbenex.ecs.exec.Index";
	public static final String CobolRuntime_OO = "com.welbenex.ecs.exec.OO";
	public static final String CobolRuntime_Context = "com.welbenex.ecs.exec.Context";
	public static final String CobolRuntime_japplet = "com.welbenex.ecs.run.japplet.class";
	public static final String CobolRuntime_level88 = "com.welbenex.ecs.exec.Level88";
	public static final String CobolRuntime_DCB = "com.welbenex.ecs.isamsql.DCB";
	public static final String CobolRuntime_VDB = "com.welbenex.ecs.isamsql.VDB";
	public static final String CobolRuntime_SqlConnections = "com.welbenex.ecs.isamsql.SqlConnections";
	public static final String CobolRuntime_COBOLFile = "com.welbenex.ecs.isamsql.COBOLFile";
	/**
	 * Variable is also the return type in idx_Sign, where the same class appears in descriptor
	 * form as Lcom/welbenex/ecs/exec/Variable; with slashes for dots.
	 */
	public static final String CobolRuntime_Variable = "com.welbenex.ecs.exec.Variable";
	public static final String CobolRuntime_RuntimeEnvironment = "com.welbenex.ecs.exec.RuntimeEnvironment";
	public static final String CobolRuntime_XmlDatasetLoader = "com.welbenex.ecs.isamsql.XmlDatasetLoader";
	public static final String CobolRuntime_SqlColumn = "com.welbenex.ecs.isamsql.SqlColumn";
	public static final String CobolRuntime_String2 = "com.welbenex.ecs.util.String2";
	public static final String CobolRuntime_Numeric = "com.welbenex.ecs.exec.Numeric";
	public static final String CobolRuntime_BignumType = "com.welbenex.ecs.exec.BignumType";
	public static final String CobolRuntime_Comp1 = "com.welbenex.ecs.exec.Comp1";
	public static final String CobolRuntime_Comp2 = "com.welbenex.ecs.exec.Comp2";
	public static final String CobolRuntime_Display = "com.welbenex.ecs.exec.Display";
	public static final String CobolRuntime_DisplayA = "com.welbenex.ecs.exec.DisplayA";
	public static final String CobolRuntime_DisplayH = "com.welbenex.ecs.exec.DisplayH";
	public static final String CobolRuntime_DisplayMVS = "com.welbenex.ecs.exec.DisplayMVS";
	public static final String CobolRuntime_DisplayP = "com.welbenex.ecs.exec.DisplayP";
	public static final String CobolRuntime_CobolBase = "com.welbenex.ecs.exec.CobolBase";
	public static final String CobolRuntime_DataPointer = "com.welbenex.ecs.exec.DataPointer";
	
	/**
	 * From here up to HIGH_VALUES_Field, each method name is followed by a _Sign constant in JVM
	 * descriptor syntax: parameter types in parentheses, then the return type, with Z for boolean
	 * and V for void, so (Z)V means one boolean argument and no result.
	 */
	public static final String setTraceSwitch_Method = "setTraceSwitch";
	public static final String setTraceSwitch_Sign = "(Z)V";
	public static final String returnCobolExcepToIDE_Method = "returnCobolExcepToIDE";
	/**
	 * Read left to right: Z is a boolean, then Ljava/lang/String; is one String parameter, and the
	 * closing V means the method returns nothing.
	 */
	public static final String returnCobolExcepToIDE_Sign = "(ZLjava/lang/String;)V";
	public static final String _debug_getCobolHoverVariable_Method = "_debug_getCobolHoverVariable";
	/**
	 * Two String parameters and an Object result, so whatever comes back must be examined or cast
	 * by the caller before use.
	 */
	public static final String _debug_getCobolHoverVariable_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
	public static final String _debug_isObjectRefVariable_Method = "_debug_isObjectRefVariable";
	public static final String _debug_isObjectRefVariable_Sign = "(Ljava/lang/String;)Z";
	public static final String _debug_getCobolObjectReference_Method = "_debug_getCobolObjectReference";
	public static final String _debug_getCobolObjectReference_Sign = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;";
	public static final String getFilename_Method = "getFilename";
	public static final String getFilename_Sign = "()Ljava/lang/String;";
	public static final String isTrue_Method = "isTrue";
	public static final String isTrue_Sign = "(Ljava/lang/String;)Z";
	/**
	 * isTrue has two descriptors because two methods share that name, one taking a String and one
	 * taking nothing; a name alone could match either, and the descriptor picks one.
	 */
	public static final String isTrue_Sign2 = "()Z";
	public static final String getCondVariable_Method = "getCondVariable";
	public static final String getCondVariable_Sign = "()Ljava/lang/Object;";
	public static final String dimensions_Method = "dimensions";
	public static final String dimensions_Sign = "()I";
	public static final String getIndexedValue_Method = "getIndexedValue";
	public static final String getIndexedValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	public static final String toNumericString_Method = "toNumericString";
	public static final String toNumericString_Sign = "()Ljava/lang/String;";
	public static final String isArray_Method = "isArray";
	public static final String isArray_Sign = "()Z";
	public static final String getNameValue_Method = "getNameValue";
	public static final String getNameValue_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	/**
	 * Second form of getNameValue, with no arguments, beside the one-String form just above.
	 */
	public static final String getNameValue_Sign2 = "()Ljava/lang/String;";
	public static final String isConditional_Method = "isConditional";
	public static final String isConditional_Sign = "()Z";
	public static final String moveIndexedValue_Method = "moveIndexedValue";
	public static final String moveIndexedValue_Sign = "(Ljava/lang/String;Ljava/lang/String;)V";
	public static final String getConditionals_Method = "getConditionals";
	/**
	 * A leading [ marks an array, so this describes a no-argument method returning Object[].
	 */
	public static final String getConditionals_Sign = "()[Ljava/lang/Object;";
	public static final String lengthMX_Method = "lengthMX";
	public static final String lengthMX_Sign = "()I";
	public static final String getChildrenCount_Method = "getChildrenCount";
	public static final String getChildrenCount_Sign = "()I";
	public static final String fromText_Method = "fromText";
	public static final String fromText_Sign = "(Ljava/lang/String;)V";
	public static final String isWatched_Method = "isWatched";
	public static final String isWatched_Sign = "()Z";
	public static final String moveNewValue_Method = "moveNewValue";
	public static final String moveNewValue_Sign = "(Ljava/lang/String;)V";
	public static final String getDirectChildren_Method = "getDirectChildren";
	public static final String getDirectChildren_Sign = "()[Ljava/lang/Object;";
	public static final String isUsagePointer_Method = "isUsagePointer";
	public static final String isUsagePointer_Sign = "()Z";
	public static final String getPointerAddress_Method = "getPointerAddress";
	public static final String getPointerAddress_Sign = "()I";
	public static final String isNullPointer_Method = "isNullPointer";
	public static final String isNullPointer_Sign = "()Z";
	public static final String getDataSize_Method = "getDataSize";
	public static final String getDataSize_Sign = "()I";
	public static final String getBytes_Method = "getBytes";
	/**
	 * [B is an array of byte, so getBytes is described as a no-argument method returning byte[].
	 */
	public static final String getBytes_Sign = "()[B";
	public static final String getPointerAddressAsString_Method = "getPointerAddressAsString";
	public static final String getPointerAddressAsString_Sign = "()Ljava/lang/String;";
	public static final String idx_Method = "idx";
	/**
	 * The return type is a runtime class, not a JDK one; in descriptor form it is wrapped in L and
	 * ; with slashes between packages, matching CobolRuntime_Variable with its dots turned into
	 * slashes.
	 */
	public static final String idx_Sign = "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;";
	public static final String getGlobalSqlConnections_Method = "getGlobalSqlConnections";
	/**
	 * The return type here names SqlConnections in the isamsql package, as
	 * CobolRuntime_SqlConnections does. A method lookup that uses this descriptor
	 * matches only the type the runtime method really returns.
	 */
	public static final String getGlobalSqlConnections_Sign = "()Lcom/welbenex/ecs/isamsql/SqlConnections;";
	public static final String addConnection_Method = "addConnection";
	/**
	 * Nine String parameters in a row and a void result; an argument list for this descriptor must
	 * hold exactly nine Strings, in order.
	 */
	public static final String addConnection_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
	public static final String removeConnection_Method = "removeConnection";
	public static final String removeConnection_Sign = "(Ljava/lang/String;)V";
	public static final String toDisplayString_Method = "toDisplayString";
	public static final String toDisplayString_Sign = "()Ljava/lang/String;";
	public static final String getPointerString_Method = "getPointerString";
	public static final String getPointerString_Sign = "()Ljava/lang/String;";
	public static final String removeFromLaunch_Method = "removeFromLaunch";
	public static final String removeFromLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
	public static final String addToLaunch_Method = "addToLaunch";
	/**
	 * Four Strings, then an int (I), then one more String, returning nothing; the int sits fifth,
	 * so an argument list for this descriptor must put it there.
	 */
	public static final String addToLaunch_Sign = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V";
	public static final String removeWatchpointBreak_Method = "removeWatchpointBreak";
	public static final String removeWatchpointBreak_Sign = "()V";
	public static final String setWatchpointBreak_Method = "setWatchpointBreak";
	/**
	 * An int followed by a String, with no result.
	 */
	public static final String setWatchpointBreak_Sign = "(ILjava/lang/String;)V";
	public static final String occurs_Method = "occurs";
	public static final String occurs_Sign = "()I";
	public static final String getQualifiedName_Method = "getQualifiedName";
	public static final String getQualifiedName_Sign = "()Ljava/lang/String;";
	public static final String resetWatchpointBreak_Method = "resetWatchpointBreak";
	public static final String resetWatchpointBreak_Sign = "()V";
	public static final String isTypeNumeric_Method = "isTypeNumeric";
	public static final String isTypeNumeric_Sign = "()Z";
	public static final String toText_Method = "toText";
	public static final String toText_Sign = "()Ljava/lang/String;";
	public static final String getCurrentWatchpointBreak_Method = "getCurrentWatchpointBreak";
	public static final String getCurrentWatchpointBreak_Sign = "()Ljava/lang/String;";
	public static final String getName_Method = "getName";
	public static final String getName_Sign = "()Ljava/lang/String;";
	public static final String getTable_Method = "getTable";
	public static final String getTable_Sign = "()Ljava/lang/String;";
	public static final String _debug_getCobolNames_Method = "_debug_getCobolNames";
	/**
	 * One String parameter and an Object[] result, the same return form as getConditionals and
	 * getElements.
	 */
	public static final String _debug_getCobolNames_Sign = "(Ljava/lang/String;)[Ljava/lang/Object;";
	public static final String _debug_getConstantsInfo_Method = "_debug_getConstantsInfo";
	/**
	 * [Ljava/lang/String; is String[], so this is a no-argument method returning an array of
	 * Strings.
	 */
	public static final String _debug_getConstantsInfo_Sign = "()[Ljava/lang/String;";
	public static final String _debug_getCobolSection01s_Method = "_debug_getCobolSection01s";
	/**
	 * A String and then an int, returning Object[].
	 */
	public static final String _debug_getCobolSection01s_Sign = "(Ljava/lang/String;I)[Ljava/lang/Object;";
	public static final String _debug_getCobolSection_Method = "_debug_getCobolSection";
	public static final String _debug_getCobolSection_Sign = "(Ljava/lang/String;)Ljava/lang/String;";
	public static final String _debug_getFileObject_Method = "_debug_getFileObject";
	public static final String _debug_getFileObject_Sign = "(Ljava/lang/String;)Ljava/lang/Object;";
	public static final String _debug_compare_Method = "_debug_compare";
	/**
	 * Two Strings in, an int out.
	 */
	public static final String _debug_compare_Sign = "(Ljava/lang/String;Ljava/lang/String;)I";
	public static final String _debug_getException_Method = "_debug_getException";
	/**
	 * Described as returning an int, not an exception object.
	 */
	public static final String _debug_getException_Sign = "()I";
	public static final String _debug_getWatchpointSet_Method = "_debug_getWatchpointSet";
	public static final String _debug_getWatchpointSet_Sign = "()Ljava/lang/Object;";
	public static final String _debug_loadWatchpoints_Method = "_debug_loadWatchpoints";
	public static final String _debug_loadWatchpoints_Sign = "(Ljava/lang/String;)V";
	public static final String getType_Method = "getType";
	public static final String getType_Sign = "()I";
	public static final String toString_Method = "toString";
	/**
	 * This name and descriptor match Object.toString, so the pair describes a method that every
	 * class has, at least by inheritance.
	 */
	public static final String toString_Sign = "()Ljava/lang/String;";
	public static final String getElements_Method = "getElements";
	public static final String getElements_Sign = "()[Ljava/lang/Object;";
	public static final String getLength_Method = "getLength";
	public static final String getLength_Sign = "()I";
	public static final String getDecimalPositions_Method = "getDecimalPositions";
	public static final String getDecimalPositions_Sign = "()I";
	/**
	 * This names a field, not a method, so there is no descriptor beside it.
	 */
	public static final String HIGH_VALUES_Field = "HIGH_VALUES";
	/**
	 * From here on, method names stand without a descriptor; where several methods share one of
	 * these names, telling them apart is left to the code that uses the string.
	 */
	public static final String completeInitialization_Method = "completeInitialization";
	public static final String redoInitialization_Method = "redoInitialization";
	public static final String setReturnExcepToIDE_Method = "setReturnExcepToIDE";
	public static final String setGlobalParameter_Method = "setGlobalParameter";
	public static final String start_Method = "start";
	public static final String orderbykey_Method = "orderbykey";
	public static final String close_Method = "close";
	public static final String open_Method = "open";
	public static final String isOpen_Method = "isOpen";
	public static final String deleteByPrimary_Method = "deleteByPrimary";
	public static final String write_Method = "write";
	public static final String rewrite_Method = "rewrite";
	public static final String setKeyByteArray_Method = "setKeyByteArray";
	public static final String read_Method = "read";
	public static final String readPrev_Method = "readPrev";
	public static final String getKeyByteVar_Method = "getKeyByteVar";
	public static final String getKeyByteArray_Method = "getKeyByteArray";
	public static final String getStatus_Method = "getStatus";
	public static final String unlockDCB_Method = "unlockDCB";
	public static final String getDatasetName_Method = "getDatasetName";
	public static final String exists_Method = "exists";
	public static final String toStringArray_Method = "toStringArray";
	public static final String getAltKeyOffsets_Method = "getAltKeyOffsets";
	public static final String getAltKeyLengths_Method = "getAltKeyLengths";
	public static final String getAltKeyDuplicates_Method = "getAltKeyDuplicates";
	public static final String getAltKeyGroups_Method = "getAltKeyGroups";
	public static final String getCharset_Method = "getCharset";
	public static final String isIndexed_Method = "isIndexed";
	public static final String isNumbered_Method = "isNumbered";
	public static final String isCharset_Method = "isCharset";
	public static final String getKeyOffset_Method = "getKeyOffset";
	public static final String getKeyLength_Method = "getKeyLength";
	public static final String getLrecl_Method = "getLrecl";
	public static final String isFixed_Method = "isFixed";
	public static final String setDatasetName_Method = "setDatasetName";
	public static final String setAltIndexName_Method = "setAltIndexName";
	public static final String setDatasetNamePath_Method = "setDatasetNamePath";
	public static final String getDatasetNamePath_Method = "getDatasetNamePath";
	public static final String getSqlType_Method = "getSqlType";
	public static final String getPicString_Method = "getPicString";
	public static final String getOffset_Method = "getOffset";
	public static final String getComponentCount_Method = "getComponentCount";
	public static final String updateColumn_Method = "updateColumn";
	public static final String snagValue_Method = "snagValue";
	public static final String setLength_Method = "setLength";
	
	/**
	 * Unlike the names around it this one starts with a capital letter, and since Java names are
	 * case-sensitive it must be used exactly as written.
	 */
	public static final String XmlToFileTableExt_Method = "XmlToFileTableExt";
	public static final String asciiToEbcdic_Method = "asciiToEbcdic";
	public static final String ebcdicToAscii_Method = "ebcdicToAscii";
	public static final String deleteDCB_Method = "deleteDCB";
	public static final String saveDCB_Method = "saveDCB";
	public static final String getOrientation_Method = "getOrientation";
	public static final String getRecordMinimum_Method = "getRecordMinimum";
	public static final String getRecordMaximum_Method = "getRecordMaximum";
	public static final String getRecordAverage_Method = "getRecordAverage";
	public static final String getRecordFormat_Method = "getRecordFormat";
	public static final String getProtocol_Method = "getProtocol";
	public static final String setOrientation_Method = "setOrientation";
	public static final String setRecordFormat_Method = "setRecordFormat";
	public static final String setKeyOffset_Method = "setKeyOffset";
	public static final String setKeyLength_Method = "setKeyLength";
	public static final String setAltKeyOffsets_Method = "setAltKeyOffsets";
	public static final String setAltKeyLengths_Method = "setAltKeyLengths";
	public static final String setAltKeyDuplicates_Method = "setAltKeyDuplicates";
	public static final String setAltKeyGroups_Method = "setAltKeyGroups";
	public static final String setRecordMinimum_Method = "setRecordMinimum";
	public static final String setRecordMaximum_Method = "setRecordMaximum";
	public static final String setRecordAverage_Method = "setRecordAverage";
	public static final String removeProtocol_Method = "removeProtocol";
	public static final String addProtocol_Method = "addProtocol";
	public static final String setCharset_Method = "setCharset";
	public static final String setReuse_Method = "setReuse";
	public static final String setRelate_Method = "setRelate";
	public static final String setPath_Method = "setPath";
	public static final String getDcbPath_Method = "getDcbPath";
	public static final String loadDCB_Method = "loadDCB";
	public static final String compare_Method = "compare";
	public static final String createWorkingCopy_Method = "createWorkingCopy";
	public static final String getIDataTypeColumn_Method = "getIDataTypeColumn";
	public static final String getArgumentType_Method = "getArgumentType";
	/**
	 * The constant is named filedelete but holds deleteFile, so a lookup through it searches for a
	 * method called deleteFile.
	 */
	public static final String filedelete_Method = "deleteFile";
	public static final String _debug_getCICSConditionalBreaks_Method = "_debug_getCICSConditionalBreaks";
	/**
	 * A no-argument method returning a String, the only method from HIGH_VALUES_Field onward that
	 * comes with a descriptor.
	 */
	public static final String _debug_getCICSConditionalBreaks_Sign = "()Ljava/lang/String;";
}
