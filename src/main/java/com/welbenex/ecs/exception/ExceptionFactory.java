package com.welbenex.ecs.exception;

import java.util.HashMap;

/**
 * The exception factory creates throw-able exceptions from exception names.
 *
 * The main purpose of this class is to support {@code raise} statements, which generate
 * exceptions based on a Cobol string or identifier -- in other words, by name at runtime.
 * Java's throw statement, in contrast, raises a very specific exception type known at compile time.
 * Therefore {@code ExceptionFactory} needs a mechanism to construct an instance of the exception
 * class corresponding to a given name.
 * It uses a hash-map for this purpose.
 *
 * But note that {@code ExceptionFactory} can also be used to generate ordinary exceptions,
 * as long as the exception class has a no-argument constructor and the generated exception
 * is saved into a local variable to be thrown. It is then indistinguishable at runtime
 * from an exception that was raised in response to a {@code raise} statement.
 *
 * The {@code hashmap} in this class is most important, because it associates each known
 * exception name (including the standard names) with a specific
 * fully-qualified class name.
 * For example, the hash-map maps {@code EC-SIZE-IMP} to {@code com.welbenex.ecs.exception.EcSizeImp}.
 *
 * @see ExceptionManager
 */
public class ExceptionFactory {

    /**
     * Each row is {name, fully-qualified class}. Names must be upper case with hyphens, because
     * lookups normalize to that form before matching. Class names are only resolved at raise or
     * obtain time, so a class that cannot be loaded is not noticed when this table loads; that
     * name silently falls through to the prefix rules. Each name should appear once, because a
     * repeated name keeps only the class in its last row.
     */
    public static final String[][] exceptions =
            {
                    {"EC-IMP-EXCEPTION-ARITHMETIC", "java.lang.ArithmeticException"},
                    {"EC-IMP-EXCEPTION-ARRAY-STORE", "java.lang.ArrayStoreException"},
                    {"EC-IMP-EXCEPTION-BUFFER-OVERFLOW", "java.nio.BufferOverflowException"},
                    {"EC-IMP-EXCEPTION-BUFFER-UNDERFLOW", "java.nio.BufferUnderflowException"},
                    {"EC-IMP-EXCEPTION-CANNOT-REDO", "javax.swing.undo.CannotRedoException"},
                    {"EC-IMP-EXCEPTION-CANNOT-UNDO", "javax.swing.undo.CannotUndoException"},
                    {"EC-IMP-EXCEPTION-CLASS-CAST", "java.lang.ClassCastException"},
                    {"EC-IMP-EXCEPTION-CMM", "java.awt.color.CMMException"},
                    {"EC-IMP-EXCEPTION-CONCURRENT-MODIFICATION", "java.util.ConcurrentModificationException"},
                    {"EC-IMP-EXCEPTION-DOM", "org.w3c.dom.DOMException"},
                    {"EC-IMP-EXCEPTION-EMPTY-STACK", "java.util.EmptyStackException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-ARGUMENT", "java.lang.IllegalArgumentException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-MONITOR-STATE", "java.lang.IllegalMonitorStateException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-PATH-STATE", "java.awt.geom.IllegalPathStateException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-STATE", "java.lang.IllegalStateException"},
                    {"EC-IMP-EXCEPTION-IMAGING-OP", "java.awt.image.ImagingOpException"},
                    {"EC-IMP-EXCEPTION-INDEX-OUT-OF-BOUNDS", "java.lang.IndexOutOfBoundsException"},
                    {"EC-IMP-EXCEPTION-MISSING-RESOURCE", "java.util.MissingResourceException"},
                    {"EC-IMP-EXCEPTION-NEGATIVE-ARRAY-SIZE", "java.lang.NegativeArraySizeException"},
                    {"EC-IMP-EXCEPTION-NO-SUCH-ELEMENT", "java.util.NoSuchElementException"},
                    {"EC-IMP-EXCEPTION-NULL-POINTER", "java.lang.NullPointerException"},
                    {"EC-IMP-EXCEPTION-PROFILE-DATA", "java.awt.color.ProfileDataException"},
                    {"EC-IMP-EXCEPTION-PROVIDER-EXCEPTION", "java.security.ProviderException"},
                    {"EC-IMP-EXCEPTION-RASTER-FORMAT", "java.awt.image.RasterFormatException"},
                    {"EC-IMP-EXCEPTION-SECURITY", "java.lang.SecurityException"},
                    {"EC-IMP-EXCEPTION-SYSTEM", "org.omg.CORBA.SystemException"},
                    {"EC-IMP-EXCEPTION-UNDECLARED", "java.lang.reflect.UndeclaredThrowableException"},
                    {"EC-IMP-EXCEPTION-UNMODIFIABLE", "javax.print.attribute.UnmodifiableSetException"},
                    {"EC-IMP-EXCEPTION-UNSUPPORTED-OPERATION", "java.lang.UnsupportedOperationException"},
                    // base class (in case anything slips past...)
                    {"EC-IMP-EXCEPTION-RUNTIME", "java.lang.RuntimeException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-CHARSET-NAME", "java.nio.charset.IllegalCharsetNameException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-SELECTOR", "java.nio.channels.IllegalSelectorException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-THREAD-STATE", "java.lang.IllegalThreadStateException"},
                    {"EC-IMP-EXCEPTION-INVALID-PARAMETER", "java.security.InvalidParameterException"},
                    {"EC-IMP-EXCEPTION-NUMBER-FORMAT", "java.lang.NumberFormatException"},
                    {"EC-IMP-EXCEPTION-PATTERN-SYNTAX", "java.util.regex.PatternSyntaxException"},
                    {"EC-IMP-EXCEPTION-UNRESOLVED-ADDRESS", "java.nio.channels.UnresolvedAddressException"},
                    {"EC-IMP-EXCEPTION-UNSUPPORTED-ADDRESS-TYPE", "java.nio.channels.UnsupportedAddressTypeException"},
                    {"EC-IMP-EXCEPTION-UNSUPPORTED-CHARSET", "java.nio.charset.UnsupportedCharsetException"},
                    {"EC-IMP-EXCEPTION-ALREADY-CONNECTED", "java.nio.channels.AlreadyConnectedException"},
                    {"EC-IMP-EXCEPTION-CANCELLED-KEY", "java.nio.channels.CancelledKeyException"},
                    {"EC-IMP-EXCEPTION-CLOSED-SELECTOR", "java.nio.channels.ClosedSelectorException"},
                    {"EC-IMP-EXCEPTION-CONNECTION-PENDING", "java.nio.channels.ConnectionPendingException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-BLOCKING-MODE", "java.nio.channels.IllegalBlockingModeException"},
                    {"EC-IMP-EXCEPTION-ILLEGAL-COMPONENT-STATE", "java.awt.IllegalComponentStateException"},
                    {"EC-IMP-EXCEPTION-DND-OPERATION", "java.awt.dnd.InvalidDnDOperationException"},
                    {"EC-IMP-EXCEPTION-INVALID-MARK", "java.nio.InvalidMarkException"},
                    {"EC-IMP-EXCEPTION-NO-CONNECTION-PENDING", "java.nio.channels.NoConnectionPendingException"},
                    {"EC-IMP-EXCEPTION-NON-READABLE-CHANNEL", "java.nio.channels.NonReadableChannelException"},
                    {"EC-IMP-EXCEPTION-NON-WRITABLE-CHANNEL", "java.nio.channels.NonWritableChannelException"},
                    {"EC-IMP-EXCEPTION-NOT-YET-BOUND", "java.nio.channels.NotYetBoundException"},
                    {"EC-IMP-EXCEPTION-NOT-YET-CONNECTED", "java.nio.channels.NotYetConnectedException"},
                    {"EC-IMP-EXCEPTION-OVERLAPPING-FILE-LOCK", "java.nio.channels.OverlappingFileLockException"},
                    {"EC-IMP-EXCEPTION-ARRAY-INDEX-OUT-OF-BOUNDS", "java.lang.ArrayIndexOutOfBoundsException"},
                    {"EC-IMP-EXCEPTION-STRING-INDEX-OUT-OF-BOUNDS", "java.lang.StringIndexOutOfBoundsException"},
                    {"EC-IMP-EXCEPTION-ACCESS-CONTROL-EXCEPTION", "java.security.AccessControlException"},
                    {"EC-IMP-EXCEPTION-RMI-SECURITY", "java.rmi.RMISecurityException"},
                    {"EC-IMP-EXCEPTION-HEADLESS", "java.awt.HeadlessException"},
                    {"EC-IMP-EXCEPTION-READ-ONLY", "java.nio.ReadOnlyBufferException"},

                    // Java CORBA exceptions...
                    {"EC-IMP-CORBA-BAD-CONTEXT", "org.omg.CORBA.BAD_CONTEXT"},
                    {"EC-IMP-CORBA-BAD-INV-ORDER", "org.omg.CORBA.BAD_INV_ORDER"},
                    {"EC-IMP-CORBA-BAD-OPERATION", "org.omg.CORBA.BAD_OPERATION"},
                    {"EC-IMP-CORBA-BAD-PARAM", "org.omg.CORBA.BAD_PARAM"},
                    {"EC-IMP-CORBA-BAD-TYPECODE", "org.omg.CORBA.BAD_TYPECODE"},
                    {"EC-IMP-CORBA-COMM-FAILURE", "org.omg.CORBA.COMM_FAILURE"},
                    {"EC-IMP-CORBA-DATA-CONVERSION", "org.omg.CORBA.DATA_CONVERSION"},
                    {"EC-IMP-CORBA-FREE-MEM", "org.omg.CORBA.FREE_MEM"},
                    {"EC-IMP-CORBA-IMP-LIMIT", "org.omg.CORBA.IMP_LIMIT"},
                    {"EC-IMP-CORBA-INDIRECTION-EXCEPTION", "org.omg.CORBA.portable.IndirectionException"},
                    {"EC-IMP-CORBA-INITIALIZE", "org.omg.CORBA.INITIALIZE"},
                    {"EC-IMP-CORBA-INTERNAL", "org.omg.CORBA.INTERNAL"},
                    {"EC-IMP-CORBA-INTF-REPOS", "org.omg.CORBA.INTF_REPOS"},
                    {"EC-IMP-CORBA-INV-FLAG", "org.omg.CORBA.INV_FLAG"},
                    {"EC-IMP-CORBA-INV-INDENT", "org.omg.CORBA.INV_IDENT"},
                    {"EC-IMP-CORBA-INV-OBJREF", "org.omg.CORBA.INV_OBJREF"},
                    {"EC-IMP-CORBA-INV-POLICY", "org.omg.CORBA.INV_POLICY"},
                    {"EC-IMP-CORBA-INVALID-TRANSACTION", "org.omg.CORBA.INVALID_TRANSACTION"},
                    {"EC-IMP-CORBA-MARSHAL", "org.omg.CORBA.MARSHAL"},
                    {"EC-IMP-CORBA-NO-IMPLEMENT", "org.omg.CORBA.NO_IMPLEMENT"},
                    {"EC-IMP-CORBA-NO-MEMORY", "org.omg.CORBA.NO_MEMORY"},
                    {"EC-IMP-CORBA-NO-PERMISSION", "org.omg.CORBA.NO_PERMISSION"},
                    {"EC-IMP-CORBA-NO-RESOURCES", "org.omg.CORBA.NO_RESOURCES"},
                    {"EC-IMP-CORBA-NO-RESPONSE", "org.omg.CORBA.NO_RESPONSE"},
                    {"EC-IMP-CORBA-OBJ-ADAPTER", "org.omg.CORBA.OBJ_ADAPTER"},
                    {"EC-IMP-CORBA-OBJECT-NOT-EXIST", "org.omg.CORBA.OBJECT_NOT_EXIST"},
                    {"EC-IMP-CORBA-PERSIST-STORE", "org.omg.CORBA.PERSIST_STORE"},
                    {"EC-IMP-CORBA-TRANSACTION-REQUIRED", "org.omg.CORBA.TRANSACTION_REQUIRED"},
                    {"EC-IMP-CORBA-TRANSACTION-ROLLEDBACK", "org.omg.CORBA.TRANSACTION_ROLLEDBACK"},
                    {"EC-IMP-CORBA-TRANSIENT", "org.omg.CORBA.TRANSIENT"},
                    {"EC-IMP-CORBA-UNKNOWN", "org.omg.CORBA.UNKNOWN"},
                    {"EC-IMP-CORBA-UNKNOWN-EXCEPTION", "org.omg.CORBA.portable.UnknownException"},

                    // java errors...
                    {"EC-IMP-ERROR-ASSERTION", "java.lang.AssertionError"},
                    {"EC-IMP-ERROR-AWT", "java.awt.AWTError"},
                    {"EC-IMP-ERROR-CODER-MALFUNCTION", "java.nio.charset.CoderMalfunctionError"},
                    {"EC-IMP-ERROR-FACTORY-CONFIGURATION", "javax.xml.parsers.FactoryConfigurationError"},
                    {"EC-IMP-ERROR-LINKAGE", "java.lang.LinkageError"},
                    {"EC-IMP-ERROR-THREAD-DEATH", "java.lang.ThreadDeath"},
                    {"EC-IMP-ERROR-TRANSFORMER-FACTORY-CONFIGURATION", "javax.xml.transform.TransformerFactoryConfigurationError"},
                    {"EC-IMP-ERROR-VIRTUAL-MACHINE", "java.lang.VirtualMachineError"},
                    {"EC-IMP-ERROR", "java.lang.Error"}, // Catch-all base class...
                    {"EC-IMP-ERROR-CLASS-CIRCULARITY", "java.lang.ClassCircularityError"},
                    {"EC-IMP-ERROR-CLASS-FORMAT", "java.lang.ClassFormatError"},
                    {"EC-IMP-ERROR-EXCEPTION-IN-INITIALIZER", "java.lang.ExceptionInInitializerError"},
                    {"EC-IMP-ERROR-INCOMPATIBLE-CLASS-CHANGE", "java.lang.IncompatibleClassChangeError"},
                    {"EC-IMP-ERROR-NO-CLASS-DEF-FOUND", "java.lang.NoClassDefFoundError"},
                    {"EC-IMP-ERROR-UNSATISFIED-LINK", "java.lang.UnsatisfiedLinkError"},
                    {"EC-IMP-ERROR-VERIFY", "java.lang.VerifyError"},
                    {"EC-IMP-ERROR-INTERNAL", "java.lang.InternalError"},
                    {"EC-IMP-ERROR-OUT-OF-MEMORY", "java.lang.OutOfMemoryError"},
                    {"EC-IMP-ERROR-STACK-OVERFLOW", "java.lang.StackOverflowError"},
                    {"EC-IMP-ERROR-UNKNOWN", "java.lang.UnknownError"},

                    // standard exceptions...
                    {"EC-ALL", "com.welbenex.ecs.exception.EcAll"},
                    {"EC-ARGUMENT", "com.welbenex.ecs.exception.EcArgument"},
                    {"EC-ARGUMENT-FUNCTION", "com.welbenex.ecs.exception.EcArgumentFunction"},
                    {"EC-ARGUMENT-IMP", "com.welbenex.ecs.exception.EcArgumentImp"},
                    {"EC-BOUND", "com.welbenex.ecs.exception.EcBound"},
                    {"EC-BOUND-IMP", "com.welbenex.ecs.exception.EcBoundImp"},
                    {"EC-BOUND-ODO", "com.welbenex.ecs.exception.EcBoundOdo"},
                    {"EC-BOUND-PTR", "com.welbenex.ecs.exception.EcBoundPtr"},
                    {"EC-BOUND-REF-MOD", "com.welbenex.ecs.exception.EcBoundRefMod"},
                    {"EC-BOUND-SUBSCRIPT", "com.welbenex.ecs.exception.EcBoundBoundSubscript"},
                    {"EC-DATA", "com.welbenex.ecs.exception.EcData"},
                    {"EC-DATA-CONVERSION", "com.welbenex.ecs.exception.EcDataConversion"},
                    {"EC-DATA-IMP", "com.welbenex.ecs.exception.EcDataImp"},
                    {"EC-DATA-INCOMPATIBLE", "com.welbenex.ecs.exception.EcDataIncompatible"},
                    {"EC-DATA-PTR-NULL", "com.welbenex.ecs.exception.EcDataPtrNull"},
                    {"EC-FLOW", "com.welbenex.ecs.exception.EcFlow"},
                    {"EC-FLOW-GLOBAL-EXIT", "com.welbenex.ecs.exception.EcFlowGlobalExit"},
                    {"EC-FLOW-GLOBAL-GOBACK", "com.welbenex.ecs.exception.EcFlowGlobalGoback"},
                    {"EC-FLOW-IMP", "com.welbenex.ecs.exception.EcFlowImp"},
                    {"EC-FLOW-RELEASE", "com.welbenex.ecs.exception.EcFlowRelease"},
                    {"EC-FLOW-REPORT", "com.welbenex.ecs.exception.EcFlowReport"},
                    {"EC-FLOW-RETURN", "com.welbenex.ecs.exception.EcFlowReturn"},
                    {"EC-FLOW-USE", "com.welbenex.ecs.exception.EcFlowUse"},
                    {"EC-I-O", "com.welbenex.ecs.exception.EcIO"},
                    {"EC-I-O-AT-END", "com.welbenex.ecs.exception.EcIOAtEnd"},
                    {"EC-I-O-EOP", "com.welbenex.ecs.exception.EcIOEOP"},
                    {"EC-I-O-EOP-OVERFLOW", "com.welbenex.ecs.exception.EcIOEOPOverflow"},
                    {"EC-I-O-FILE-SHARING", "com.welbenex.ecs.exception.EcIOFileSharing"},
                    {"EC-I-O-IMP", "com.welbenex.ecs.exception.EcIOImp"},
                    {"EC-I-O-INVALID-KEY", "com.welbenex.ecs.exception.EcIOInvalidKey"},
                    {"EC-I-O-LINAGE", "com.welbenex.ecs.exception.EcIOLinage"},
                    {"EC-I-O-LOGIC-ERROR", "com.welbenex.ecs.exception.EcIOLogicError"},
                    {"EC-I-O-PERMANENT-ERROR", "com.welbenex.ecs.exception.EcIOPermanentError"},
                    {"EC-I-O-RECORD-OPERATION", "com.welbenex.ecs.exception.EcIORecordOperation"},
                    {"EC-IMP", "com.welbenex.ecs.exception.EcImpImp"},
                    {"EC-LOCALE", "com.welbenex.ecs.exception.EcLocale"},
                    {"EC-LOCALE-IMP", "com.welbenex.ecs.exception.EcLocaleImp"},
                    {"EC-LOCALE-INCOMPATIBLE", "com.welbenex.ecs.exception.EcLocaleIncompatible"},
                    {"EC-LOCALE-INVALID", "com.welbenex.ecs.exception.EcLocaleInvalid"},
                    {"EC-LOCALE-INVALID-PTR", "com.welbenex.ecs.exception.EcLocaleInvalidPtr"},
                    {"EC-LOCALE-MISSING", "com.welbenex.ecs.exception.EcLocaleMissing"},
                    {"EC-LOCALE-SIZE", "com.welbenex.ecs.exception.EcLocaleSize"},
                    {"EC-OO", "com.welbenex.ecs.exception.EcOO"},
                    {"EC-OO-CONFORMANCE", "com.welbenex.ecs.exception.EcOOConformance"},
                    {"EC-OO-EXCEPTION", "com.welbenex.ecs.exception.EcOOException"},
                    {"EC-OO-IMP", "com.welbenex.ecs.exception.EcOOImp"},
                    {"EC-OO-METHOD", "com.welbenex.ecs.exception.EcOOMethod"},
                    {"EC-OO-NULL", "com.welbenex.ecs.exception.EcOONull"},
                    {"EC-OO-RESOURCE", "com.welbenex.ecs.exception.EcOOResource"},
                    {"EC-OO-UNIVERSAL", "com.welbenex.ecs.exception.EcOOUniversal"},
                    {"EC-ORDER", "com.welbenex.ecs.exception.EcOrderOrder"},
                    {"EC-ORDER-MAP", "com.welbenex.ecs.exception.EcOrderMap"},
                    {"EC-ORDER-NOT-SUPPORTED", "com.welbenex.ecs.exception.EcOrderNotSupported"},
                    {"EC-OVERFLOW", "com.welbenex.ecs.exception.EcOverflow"},
                    {"EC-OVERFLOW-IMP", "com.welbenex.ecs.exception.EcOverflowImp"},
                    {"EC-OVERFLOW-STRING", "com.welbenex.ecs.exception.EcOverflowString"},
                    {"EC-OVERFLOW-UNSTRING", "com.welbenex.ecs.exception.EcOverflowUnstring"},
                    {"EC-PROGRAM", "com.welbenex.ecs.exception.EcProgram"},
                    {"EC-PROGRAM-ARG-MISMATCH", "com.welbenex.ecs.exception.EcProgramArgMismatch"},
                    {"EC-PROGRAM-ARG-OMITTED", "com.welbenex.ecs.exception.EcProgramArgOmitted"},
                    {"EC-PROGRAM-CANCEL-ACTIVE", "com.welbenex.ecs.exception.EcProgramCancelActive"},
                    {"EC-PROGRAM-IMP", "com.welbenex.ecs.exception.EcProgramImp"},
                    {"EC-PROGRAM-NOT-FOUND", "com.welbenex.ecs.exception.EcProgramNotFound"},
                    {"EC-PROGRAM-PTR-NULL", "com.welbenex.ecs.exception.EcProgramPtrNull"},
                    {"EC-PROGRAM-RECURSIVE-CALL", "com.welbenex.ecs.exception.EcProgramRecursiveCall"},
                    {"EC-PROGRAM-RESOURCES", "com.welbenex.ecs.exception.EcProgramResources"},
                    {"EC-RAISING", "com.welbenex.ecs.exception.EcRaising"},
                    {"EC-RAISING-IMP", "com.welbenex.ecs.exception.EcRaisingImp"},
                    {"EC-RAISING-NOT-SPECIFIED", "com.welbenex.ecs.exception.EcRaisingNotSpecified"},
                    {"EC-RANGE", "com.welbenex.ecs.exception.EcRange"},
                    {"EC-RANGE-IMP", "com.welbenex.ecs.exception.EcRangeImp"},
                    {"EC-RANGE-INDEX", "com.welbenex.ecs.exception.EcRangeIndex"},
                    {"EC-RANGE-INSPECT-SIZE", "com.welbenex.ecs.exception.EcRangeInspectSize"},
                    {"EC-RANGE-INVALID", "com.welbenex.ecs.exception.EcRangeInvalid"},
                    {"EC-RANGE-PERFORM-VARYING", "com.welbenex.ecs.exception.EcRangePerformVarying"},
                    {"EC-RANGE-PTR", "com.welbenex.ecs.exception.EcRangePtr"},
                    {"EC-RANGE-SEARCH-INDEX", "com.welbenex.ecs.exception.EcRangeSearchIndex"},
                    {"EC-RANGE-SEARCH-NO-MATCH", "com.welbenex.ecs.exception.EcRangeSearchNoMatch"},
                    {"EC-REPORT", "com.welbenex.ecs.exception.EcReport"},
                    {"EC-REPORT-ACTIVE", "com.welbenex.ecs.exception.EcReportActive"},
                    {"EC-REPORT-COLUMN-OVERLAP", "com.welbenex.ecs.exception.EcReportColumnOverlap"},
                    {"EC-REPORT-FILE-MODE", "com.welbenex.ecs.exception.EcReportFileMode"},
                    {"EC-REPORT-IMP", "com.welbenex.ecs.exception.EcReportImp"},
                    {"EC-REPORT-INACTIVE", "com.welbenex.ecs.exception.EcReportInactive"},
                    {"EC-REPORT-LINE-OVERLAP", "com.welbenex.ecs.exception.EcReportLineOverlap"},
                    {"EC-REPORT-NOT-TERMINATED", "com.welbenex.ecs.exception.EcReportNotTerminated"},
                    {"EC-REPORT-PAGE-LIMIT", "com.welbenex.ecs.exception.EcReportPageLimit"},
                    {"EC-REPORT-PAGE-WIDTH", "com.welbenex.ecs.exception.EcReportPageWidth"},
                    {"EC-REPORT-SUM-SIZE", "com.welbenex.ecs.exception.EcReportSumSize"},
                    {"EC-REPORT-VARYING", "com.welbenex.ecs.exception.EcReportVarying"},
                    {"EC-SCREEN", "com.welbenex.ecs.exception.EcScreen"},
                    {"EC-SCREEN-FIELD-OVERLAP", "com.welbenex.ecs.exception.EcScreenFieldOverlap"},
                    {"EC-SCREEN-IMP", "com.welbenex.ecs.exception.EcScreenImp"},
                    {"EC-SCREEN-ITEM-TRUNCATED", "com.welbenex.ecs.exception.EcScreenItemTruncated"},
                    {"EC-SCREEN-LINE-NUMBER", "com.welbenex.ecs.exception.EcScreenLineNumber"},
                    {"EC-SCREEN-STARTING-COLUMN", "com.welbenex.ecs.exception.EcScreenStartingColumn"},
                    {"EC-SIZE", "com.welbenex.ecs.exception.EcSize"},
                    {"EC-SIZE-ADDRESS", "com.welbenex.ecs.exception.EcSizeAddress"},
                    {"EC-SIZE-EXPONENTIATION", "com.welbenex.ecs.exception.EcSizeExponentiation"},
                    {"EC-SIZE-IMP", "com.welbenex.ecs.exception.EcSizeImp"},
                    {"EC-SIZE-OVERFLOW", "com.welbenex.ecs.exception.EcSizeOverflow"},
                    {"EC-SIZE-TRUNCATION", "com.welbenex.ecs.exception.EcSizeTruncation"},
                    {"EC-SIZE-UNDERFLOW", "com.welbenex.ecs.exception.EcSizeUnderflow"},
                    {"EC-SIZE-ZERO-DIVIDE", "com.welbenex.ecs.exception.EcSizeZeroDivide"},
                    {"EC-SORT-MERGE", "com.welbenex.ecs.exception.EcSortMerge"},
                    {"EC-SORT-MERGE-ACTIVE", "com.welbenex.ecs.exception.EcSortMergeActive"},
                    {"EC-SORT-MERGE-FILE-OPEN", "com.welbenex.ecs.exception.EcSortMergeFileOpen"},
                    {"EC-SORT-MERGE-IMP", "com.welbenex.ecs.exception.EcSortMergeImp"},
                    {"EC-SORT-MERGE-RELEASE", "com.welbenex.ecs.exception.EcSortMergeRelease"},
                    {"EC-SORT-MERGE-RETURN", "com.welbenex.ecs.exception.EcSortMergeReturn"},
                    {"EC-SORT-MERGE-SEQUENCE", "com.welbenex.ecs.exception.EcSortMergeSequence"},
                    {"EC-STORAGE", "com.welbenex.ecs.exception.EcStorage"},
                    {"EC-STORAGE-IMP", "com.welbenex.ecs.exception.EcStorageImp"},
                    {"EC-STORAGE-NOT-ALLOC", "com.welbenex.ecs.exception.EcStorageNotAlloc"},
                    {"EC-STORAGE-NOT-AVAIL", "com.welbenex.ecs.exception.EcStorageNotAvail"},
                    {"EC-USER", "com.welbenex.ecs.exception.EcUser"},
                    {"EC-VALIDATE", "com.welbenex.ecs.exception.EcValidate"},
                    {"EC-VALIDATE-CONTENT", "com.welbenex.ecs.exception.EcValidateContent"},
                    {"EC-VALIDATE-FORMAT", "com.welbenex.ecs.exception.EcValidateFormat"},
                    {"EC-VALIDATE-IMP", "com.welbenex.ecs.exception.EcValidateImp"},
                    {"EC-VALIDATE-RELATION", "com.welbenex.ecs.exception.EcValidateRelation"},
                    {"EC-VALIDATE-VARYING", "com.welbenex.ecs.exception.EcValidateVarying"},

            };

    /*
      The hashmap is the main driver behind exception generation. Here's an example...

      Suppose that a program contains the following statement, where the operand
      can be specified as a string literal, a identifier, an "object name" or a "class type".
      (An "object" can be an instance of a class or it can be a primitive type.)

          raise {object-name | identifier | literal | class-type}

      The named exception is looked up in the hashmap, which provides a fully qualified class name.
      After instantiating that class, the factory raises the ecs-format runtime exception.

      Note that object-name can be any data. A non-throwable object is wrapped in an EcObject.
     */
    public static final HashMap<String, String> hashmap = new HashMap<>();

    static {
        // This static block must stay below the declarations of exceptions and hashmap. Static
        // initializers run in textual order, and either field would still be null if this ran
        // first.
        fillHashMap();
    }

    // populate the hashmap...
    private static void fillHashMap () {
        // SIZE is used as the column index of the name in each row, not as a count.
        final int SIZE = 0;
        int len = exceptions.length;
        for ( int i = 0; i < len; i++ ) {
            // Column SIZE (index 0) is the lookup name and SIZE+1 is the class name. put replaces
            // any earlier value for the same name.
            hashmap.put(exceptions[i][SIZE], exceptions[i][SIZE+1]);
        }
    }

    /**
     * Raise is the implement-ion of the general Cobol {@code raise} statement.
     *
     * Here are some examples...
     *
     * Pass a cobol string that defines the name of the packaged exeption class:
     * {@code               82 exception pic x(n).
     *                   ...
     *                   raise exception.
     * }
     *
     * Pass a Cobol string literal that defines the name of the packaged exeption class:
     * {@code               raise "EC-USER".
     * }
     *
     * Pass a Cobol string with user's exception name as a string...
     * {@code               02 wk-name.
     *                          05 ec  value "EC-".
     *                          05 user pic x(n).
     *                   ...
     *                   raise wk-name.
     * }
     * User may provide any-if exceptions with the ec-user prefix: "EC-USER-THIS-IS-NOT-AN-IMPLEMENTATION-ERROR".
     * Compilers generate exception from a source handler code.
     */
    public static void raise(Object exception){
        // With no location given, the file is null and the line is 0.
        raise( exception, null, 0);
    }
    public static void raise(Object exception, String cause){
        raise( exception, null, 0);
    }
    public static void raise(String message){
        // This resolves to raise(String, String, int), so the String path is used with no file and
        // line 0.
        raise( message, null, 0);
    }
    public static void raise(String message, String cause){
        raise( message, null, 0);
    }

    public static void raise(Object exception, String filename, int line) {
        raise(exception, null, filename, line);
    }

    /**
     * The Class instantiation must come before the instanceof tests, so that passing a class such
     * as NullPointerException.class throws an instance of it. A String argument goes to the String
     * overload, every path of which throws, so strings never reach the EcObject wrap.
     */
    public static void raise(Object exception, String cause, String filename, int line) {

        // A null argument returns normally, so raise(null) throws nothing and execution continues
        // after the call.
        if (exception == null) return;

        // if the user passes a class, it will be instantiated as an instance...
        if (exception instanceof Class) {
            try {
                // On failure the Class object itself stays in exception. It then matches none of
                // the branches below and is wrapped in EcObject as ordinary data.
                exception = ((Class) exception).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                /* ignore... */
            }
        }

        // any kind of runtime exception or error is thrown directly..
        if (exception instanceof RuntimeException) {
            // Only unchecked types can be thrown from here without a throws clause. A checked
            // Throwable, such as an IOException, falls through and is wrapped in EcObject.
            throw (RuntimeException) exception;
        } else if (exception instanceof Error) {
            throw (Error) exception;
        }

        // handle strings...
        if (exception instanceof String) {
            // raise works directly with a String argument
            raise(String.valueOf(exception), filename, line);
        }

        // now, any non-throwable object becomes a special ecs-related throwable...
        throw new EcObject(exception, filename, line);
    }

    public static void raise(String message, String filename, int line) {
        raise(message, null, filename, line);
    }

    public static void raise(String message, String cause, String filename, int line) {

        // A null message returns without throwing anything.
        if (message == null) return;

        Throwable throwable = null;
        final String prefix = "EC-IMP-";
        // Lookup, the prefix tests and the stored message all use this normalized form, so
        // "ec_size_imp" matches "EC-SIZE-IMP". The caller's original spelling is not kept in the
        // exception.
        message = message.toUpperCase().replace('_', '-');
        // Only exact, whole-name matches are found. "EC-USER-FOO" is not a key, so it ends as
        // EcUser below.
        String klass = hashmap.get(message);

        if ( klass != null ) {
            try {
                Class<?> clazz = Class.forName(klass);
                // A ClassNotFoundException or a missing accessible no-arg constructor is swallowed
                // and leaves throwable null. A class that is not a Throwable fails this cast with
                // a ClassCastException, which is not caught.
                throwable = (Throwable) clazz.newInstance();
            } catch (ClassNotFoundException|InstantiationException|IllegalAccessException consumed) {
                // do nothing here...
            }
        }

        // if we have the exception defined in hash-map...
        if ( throwable instanceof EcAll ) {
            // Tested before the generic RuntimeException and Error branches, so that an ecs
            // exception carries file, line and the normalized name when it is thrown.
            EcAll exception = (EcAll)throwable;
            exception.setExceptionFile(filename);
            exception.setExceptionLocation(line);
            exception.setExceptionMessage(message);
            throw exception;
        }

        // standard java runtime exception or error is thrown directly...
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else if ( throwable instanceof Error ) {
            throw (Error) throwable;
        }

        // names without a usable class fall back to a generic exception by prefix...
        if (message.startsWith(prefix+"EXCEPTION-")) {
            // Names that reach this point have no class that could be built, either because the
            // name is not in the table or because loading or the no-arg constructor failed. The 17
            // is the length of "EC-IMP-EXCEPTION-" (7 for "EC-IMP-" plus 10 for "EXCEPTION-"), so
            // "EC-IMP-EXCEPTION-DOM" leaves "DOM". DOMException's constructors all take arguments,
            // so that table entry always ends up here. The number must change with the prefix
            // text.
            message = message.substring(17);
            throw new RuntimeException(message);
        }

        if (message.startsWith(prefix+"ERROR-")) {
            // The 13 is the length of "EC-IMP-ERROR-" (7 plus 6), so "EC-IMP-ERROR-FOO" becomes an
            // Error with message "FOO". Plain "EC-IMP-ERROR" has no trailing hyphen and never
            // reaches this branch.
            message = message.substring(13);
            throw new Error(message);
        }

        // CORBA fallbacks keep the whole normalized name as the message, with no prefix stripped.
        if (message.startsWith(prefix+"CORBA-")) {
            throw new RuntimeException(message);
        }

        // by default, raise EcImp...
        if ( message.startsWith(prefix) ) {
            // Tested after the more specific EXCEPTION-, ERROR- and CORBA- prefixes, which all
            // start with "EC-IMP-". Any other "EC-IMP-..." name becomes EcImp. "EC-IMP" alone has
            // no trailing hyphen, so it does not match here.
            EcImp ecImp = new EcImp();
            ecImp.setExceptionFile(filename);
            ecImp.setExceptionLocation(line);
            ecImp.setExceptionMessage(message);
            throw ecImp;
        }

        // NOTE: everything not in an -IMP- name-space is accepted as ec-user-xxxx
        EcUser userException = new EcUser();
        // Any name that is neither in the table nor under "EC-IMP-" becomes EcUser, including
        // names without an "EC-" start. For example, "my_error" is raised as EcUser with message
        // "MY-ERROR".
        userException.setExceptionFile(filename);
        userException.setExceptionLocation(line);
        userException.setExceptionMessage(message);
        throw userException;
    }

    /**
     * Get the exception. Used by Raise Statement Processor and Compiler. Do not raise.
     */
    public static Throwable obtain(Object exception){
        // With no location given, the file is null and the line is 0.
        return obtain( exception, null, 0);
    }
    public static Throwable obtain(Object exception, String cause){
        return obtain( exception, null, 0);
    }
    public static Throwable obtain(String message){
        // This resolves to obtain(String, String, int), so the name is looked up in the table.
        return obtain( message, null, 0);
    }
    public static Throwable obtain(String message, String cause){
        return obtain( message, null, 0);
    }
    public static Throwable obtain(Object exception, String filename, int line){
        return obtain(exception, null, filename, line);
    }

    /**
     * Get the exception. Used by Raise Statement Processor and Compiler. Do not raise.
     */
    public static Throwable obtain(Object exception, String cause, String filename, int line){

        // A null argument yields null rather than an exception object, so callers must check for
        // it before throwing.
        if (exception == null){
            return null;
        }

        // if the user passes a class, it will be instantiated as an instance...
        if (exception instanceof Class) {
            try {
                exception = ((Class) exception).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                /* ignore... */
            }
        }

        // Unlike raise, obtain hands back every Throwable as it is, including checked ones. raise
        // can only throw unchecked types and wraps checked ones in EcObject.
        if ( exception instanceof Throwable ){
            return (Throwable) exception;
        }

        // handle strings...
        if (exception instanceof String) {
            // obtain works directly with a String argument
            return obtain(String.valueOf(exception), filename, line);
        }

        // now, any non-throwable object becomes a special ecs-related throwable...
        return new EcObject(exception, filename, line);
    }

    /**
     * Get the exception. Used by Raise Statement Processor and Compiler. Do not raise.
     * When Raise Statement Processor encounters non-ec-format strings translates them iaw rules.
     */
    public static Throwable obtain (String message, String filename, int line){
        return obtain (message, null, filename, line);
    }

    /**
     * Get the exception. Used by Raise Statement Processor and Compiler. Do not raise.
     * When Raise Statement Processor encounters non-ec-format strings translates them iaw rules.
     */
    public static Throwable obtain(String message, String cause, String filename, int line){

        if (message == null) return null;

        Throwable throwable = null;
        final String prefix = "EC-IMP-";
        // This is the same normalization as raise, so obtain and raise resolve a given name to the
        // same kind of exception.
        message = message.toUpperCase().replace('_', '-');
        String klass = hashmap.get(message);

        if ( klass != null ) {
            try {
                Class<?> clazz = Class.forName(klass);
                throwable = (Throwable) clazz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException consumed) {
                // ignore...
            }
        }

        // if we have the exception defined in hash-map...
        if ( throwable instanceof EcAll ) {
            // The location and normalized name are set here, as in raise, but the exception is
            // returned instead of thrown.
            EcAll exception = (EcAll)throwable;
            exception.setExceptionFile(filename);
            exception.setExceptionLocation(line);
            exception.setExceptionMessage(message);
            return exception;
        }

        // standard java runtime exception or error is returned directly...
        if (throwable instanceof Throwable) {
            // instanceof is false only for null, so any class from the table that was instantiated
            // is returned here. That includes EcAll subclasses handled above and any throwable
            // that is neither a RuntimeException nor an Error, which raise would not throw.
            return throwable;
        }

        // names without a usable class fall back to a generic exception by prefix...
        if (message.startsWith(prefix+"EXCEPTION-")) {
            // The same 17-character strip as in raise: "EC-IMP-EXCEPTION-FOO" becomes a
            // RuntimeException with message "FOO".
            message = message.substring(17);
            return new RuntimeException(message);
        }

        if (message.startsWith(prefix+"ERROR-")) {
            // The same 13-character strip as in raise: "EC-IMP-ERROR-FOO" becomes an Error with
            // message "FOO".
            message = message.substring(13);
            return new Error(message);
        }

        if (message.startsWith(prefix+"CORBA-")) {
            return new RuntimeException(message);
        }

        // by default, return EcImp...
        if ( message.startsWith(prefix) ) {
            // Only names under "EC-IMP-" that none of the more specific prefixes matched reach
            // this point.
            EcImp ecImp = new EcImp();
            ecImp.setExceptionFile(filename);
            ecImp.setExceptionLocation(line);
            ecImp.setExceptionMessage(message);
            return ecImp;
        }

        // NOTE: everything not in an -IMP- name-space is accepted as ec-user-xxxx
        EcUser userException = new EcUser();
        // Every remaining name, in or out of the "EC-" space, is returned as EcUser carrying the
        // normalized name.
        userException.setExceptionFile(filename);
        userException.setExceptionLocation(line);
        userException.setExceptionMessage(message);
        return userException;
    }

    /**
     * Call this method in user code to rethrow a
     * caught EC-ish exception to the UVH in the entry-point.
     */
    public static void rethrow (Throwable throwable){
        // Unchecked throwables pass through unchanged. Checked ones, and null (instanceof is false
        // for null), go to EcObject.
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new EcObject (throwable);
    }
}
