/*
 * Holds the SQL status of one embedded SQL statement: references to caller-bound sqlcode,
 * sqlstate, sqlerrml, sqlerrmc, sqlerrd and sqlwarn fields, the not-found, warning and error label
 * numbers, and flags for cursor and statement closing, statement reuse, rollback, profiling and
 * custom state mapping. Most setters return this so calls can be chained while the response is
 * built. clearSqlCodes and clearSqlCodesOnly reset only the fields that have been bound, skipping
 * nulls. The suggested tuning values use -1 as "not set" and are tested through the matching is
 * methods.
 */
package com.welbenex.ecs.exec;

import java.sql.Savepoint;

public class SqlResponse {
	private BignumType sqlcode;
	private Variable sqlstate;
	private BignumType sqlerrml;
	private Variable sqlerrmc;
	/**
	 * Starts as six null slots; clearSqlCodes fills each null slot with a new Numeric(0), and
	 * setSqlErrd(Numeric[]) swaps in a whole array, ignoring null.
	 */
	public Numeric[] sqlerrd = new Numeric[6];
	/**
	 * Once set, getSqlErrdElement reads from this subscript and the sqlerrd array is no longer
	 * consulted for single elements.
	 */
	private NumericSubscript sqlerrdSubscript = null;
	private Variable sqlwarn;
	/**
	 * Each label stays -1 unless the three-argument constructor or its setter supplies one.
	 */
	private int notFoundLabel = -1;
	private int warningLabel = -1;
	private int errorLabel = -1;
	private String programId;
	private Context context;
	private boolean flagSqlReturnCodeZero = false;
	private boolean flagPostgres = false;
	private boolean flagStoredProcedureDb2 = false;
	
	private long sqlStart = -1;
	private boolean isCloseStmt = false;
	/**
	 * Defaults to true, unlike every other flag here, so cursors are closed unless
	 * setCloseCursor(false) is called.
	 */
	private boolean isCloseCursor = true;
	private boolean isForceCloseCursor = false;
	private boolean isFlagProfiler = false;
	private boolean isReUsePrepStmt = false;
	private boolean isSimulateDb2CloseRollback = false;
	private boolean isRollbackOnException = false;
	private boolean isCustomStateCodes = false;
	private String customStateMapperClass = null;
	protected boolean isMapperClassLoaded = false;
	private Savepoint savepoint = null;

	public boolean isCustomMapperClassLoaded() {
		return isMapperClassLoaded;
	}

	public void setCustomMapperClassLoaded(boolean _isMapperClassLoaded) {
		this.isMapperClassLoaded = _isMapperClassLoaded;
	}

	public String getCustomStateMapperClass() {
		return customStateMapperClass;
	}

	/**
	 * An empty name is ignored, so any earlier class name stays and isCustomStateMapperClass keeps
	 * returning the same answer.
	 */
	public void setCustomStateMapperClass(String _customStateMapperClass) {
		if (_customStateMapperClass.length() > 0)
		  this.customStateMapperClass = _customStateMapperClass;
	}

	public boolean isCustomStateMapperClass() {
		return (customStateMapperClass != null);
	}

	/**
	 * Rows are selected by profileIdx and column 1 accumulates values; addToProfiler needs
	 * setProfiler and setProfileIdx to have been called first, since the array starts null and the
	 * index starts at -1.
	 */
	long sqlCntrProfiler[][] = null;
	int  profileIdx = -1;
	protected void setProfileIdx(int idx){
		profileIdx = idx;
	}
	protected void addToProfiler(long value){
		sqlCntrProfiler[profileIdx][1] += value;
	}
    // Suggested runtime tuning values; -1 means not set.
	int prefetchSize = -1;
	int suggestedMaxRows = -1;
	int suggestedQueryTimeout = -1;
	int suggestedFetchSize = -1;
	
	/**
	 * Leaves every code field unbound and all six sqlerrd slots null until clearSqlCodes or the
	 * setters run.
	 */
	public SqlResponse() {
	}

	public SqlResponse(int _notFoundLabel, int _warningLabel, int _errorLabel) {
		// Clearing runs before any field is bound, so here it only fills sqlerrd with Numeric(0)
		// values and resets the tuning values to -1.
		clearSqlCodes();
		notFoundLabel = _notFoundLabel;
		warningLabel = _warningLabel;
		errorLabel = _errorLabel;
	}
	
	/**
	 * Unlike clearSqlCodes, leaves sqlerrd and the suggested tuning values untouched.
	 */
	public void clearSqlCodesOnly() {
		if (sqlcode != null)
			sqlcode.move(0);
		if (sqlstate != null)
			sqlstate.move("00000");
		if (sqlwarn != null)
			sqlwarn.moveSpaces();
		if (sqlerrmc != null)
			sqlerrmc.moveSpaces();
		if (sqlerrml != null)
			sqlerrml.moveZeroes();
	}


	public void clearSqlCodes() {
		if (sqlcode != null)
			sqlcode.move(0);
		if (sqlstate != null)
			sqlstate.move("00000");
		if (sqlwarn != null)
			sqlwarn.moveSpaces();
		if (sqlerrmc != null)
			sqlerrmc.moveSpaces();
		if (sqlerrml != null)	
			sqlerrml.moveZeroes();
		// For example, a bound slot holding 100 is moved to 0, while a null slot is replaced by
		// new Numeric(0); a subscript set through setSqlErrd(NumericSubscript) is not cleared
		// here.
		if (sqlerrd != null) {
			for (int i = 0; i < sqlerrd.length; i++) {
				if (sqlerrd[i] != null)
					sqlerrd[i].move(0);
				else
					sqlerrd[i] = new Numeric(0);
			}
		}
		// Resetting to -1 makes isPrefetchSize and the other is checks return false until a new
		// value is set.
		prefetchSize = -1;
		suggestedMaxRows = -1;
		suggestedQueryTimeout = -1;
		suggestedFetchSize = -1;
	}

	public SqlResponse setSqlCode(BignumType _sqlCode) {
		this.sqlcode = _sqlCode;
		return this;
	}

	public BignumType getSqlCode() {
		return sqlcode;
	}

	public SqlResponse setSqlState(Variable _sqlState) {
		this.sqlstate = _sqlState;
		return this;
	}

	public Variable getSqlState() {
		return sqlstate;
	}

	public SqlResponse setSqlErrml(BignumType _sqlErrml) {
		this.sqlerrml = _sqlErrml;
		return this;
	}

	public BignumType getSqlErrml() {
		return sqlerrml;
	}

	public SqlResponse setSqlErrmc(Variable _sqlErrmc) {
		this.sqlerrmc = _sqlErrmc;
		return this;
	}

	public Variable getSqlErrmc() {
		return sqlerrmc;
	}

	public SqlResponse setSqlErrd(Numeric[] _sqlErrd) {
		if (_sqlErrd != null)
			this.sqlerrd = _sqlErrd;
		return this;
	}

	public SqlResponse setSqlErrd(NumericSubscript _sqlErrd) {
		if (_sqlErrd != null)
			this.sqlerrdSubscript = _sqlErrd;
		return this;
	}

	public Numeric[] getSqlErrd() {
		return sqlerrd;
	}

	/**
	 * A bound subscript takes precedence over the array; with the array, a null slot gives null
	 * and an index outside the array's bounds throws.
	 */
	public Numeric getSqlErrdElement(int index) {
		Numeric e = null;
		if (sqlerrdSubscript != null)
			e = sqlerrdSubscript.get(index);
		else {
			if (sqlerrd != null) {
				if (sqlerrd[index] != null)
					e = sqlerrd[index];
			}
		}
		return e;
	}

	public SqlResponse setSqlWarn(Variable _sqlWarn) {
		this.sqlwarn = _sqlWarn;
		return this;
	}

	public Variable getSqlWarn() {
		return sqlwarn;
	}
	
	public SqlResponse setErrorLabel(int _errorLabel) {
		this.errorLabel = _errorLabel;
		return this;
	}
	
	public int getErrorLabel() {
		return errorLabel;
	}

	public SqlResponse setNotFoundLabel(int _notFoundLabel) {
		this.notFoundLabel =_notFoundLabel;
		return this;
	}

	public int getNotFoundLabel(){
		return notFoundLabel;
	}

	public SqlResponse setWarnLabel(int _warningLabel) {
		this.warningLabel =_warningLabel;
		return this;
	}

	public int getWarningLabel(){
		return warningLabel;
	}

	public SqlResponse setProgramId(String _programId) {
		this.programId = _programId;
		return this;
	}

	public String getProgramId() {
		return programId;
	}

	public SqlResponse setContext(Context _context) {
		this.context = _context;
		return this;
	}

	public Context getContext() {
		return context;
	}

	public SqlResponse setflagSqlReturnCodeZero(boolean code) {
		this.flagSqlReturnCodeZero = code;
		return this;
	}
	
	public boolean isFlagPostgres() {
		return flagPostgres;
	}

	public SqlResponse setFlagPostgres(boolean code) {
		this.flagPostgres = code;
		return this;
	}
	
	public boolean isflagSqlReturnCodeZero() {
		return flagSqlReturnCodeZero;
	}

	public SqlResponse setFlagStoredProcedureDb2(boolean code) {
		this.flagStoredProcedureDb2 = code;
		return this;
	}
	
	public boolean isFlagStoredProcedureDb2() {
		return flagStoredProcedureDb2;
	}


	
	protected void setPrefetchSize(int _prefetchSize) {
		prefetchSize = _prefetchSize;
	}

	protected int getPrefetchSize() {
		return prefetchSize;
	}

	/**
	 * Zero counts as set, because only negative values mean "not set".
	 */
	protected boolean isPrefetchSize() {
		return (prefetchSize >= 0);
	}

	protected void setSuggestedMaxRows(int _suggestedMaxRows) {
		suggestedMaxRows = _suggestedMaxRows;
	}

	protected int getSuggestedMaxRows() {
		return suggestedMaxRows;
	}

	protected boolean isSuggestedMaxRows() {
		return (suggestedMaxRows >= 0);
	}

	protected void setSuggestedQueryTimeout(int _suggestedQueryTimeout) {
		suggestedQueryTimeout = _suggestedQueryTimeout;
	}

	protected int getSuggestedQueryTimeout() {
		return suggestedQueryTimeout;
	}

	protected boolean isSuggestedQueryTimeout() {
		return (suggestedQueryTimeout >= 0);
	}

	protected void setSuggestedFetchSize(int _suggestedFetchSize) {
		suggestedFetchSize = _suggestedFetchSize;
	}

	protected int getSuggestedFetchSize() {
		return suggestedFetchSize;
	}

	protected boolean isSuggestedFetchSize() {
		return (suggestedFetchSize >= 0);
	}

	

	/**
	 * Recording a start time also turns profiling on; setFlagProfiler(false) afterwards turns it
	 * off again without clearing sqlStart.
	 */
	protected SqlResponse setProfilerSqlStart(long val){
		sqlStart = val;
		isFlagProfiler = true;
		return this;
	}
	
	protected long getProfilerSqlStart(){
		return sqlStart;
	}
	
	protected boolean isCloseStmt(){
		return isCloseStmt;
	}
	
	protected SqlResponse setCloseStmt(boolean isClose){
		this.isCloseStmt = isClose;
		return this;
	}
	public boolean isForceCloseCursor(){
		return isForceCloseCursor;
	}
	
	public SqlResponse setForceCloseCursor(boolean isForceClose){
		this.isForceCloseCursor = isForceClose;
		return this;
	}
	
	protected boolean isFlagProfiler() {
		return isFlagProfiler;
	}

	public SqlResponse setFlagProfiler(boolean _isFlagProfiler) {
		this.isFlagProfiler = _isFlagProfiler;
		return this;
	}
	
	public SqlResponse setReUsePrepStmt(boolean _reUsePrepStmt) {
		this.isReUsePrepStmt = _reUsePrepStmt;
		return this;
	}

	protected boolean isReUsePrepStmt() {
		return isReUsePrepStmt;
	}
		
	protected boolean isSimulateDb2CloseRollback(){
		return isSimulateDb2CloseRollback;
	}
	
	protected SqlResponse setSimulateDb2CloseRollback(boolean isSimulateDb2CloseRollback){
		this.isSimulateDb2CloseRollback = isSimulateDb2CloseRollback;
		return this;
	}
	protected boolean isCloseCursor() {
		return isCloseCursor;
	}

	public SqlResponse setCloseCursor(boolean isCloseCursor) {
		this.isCloseCursor = isCloseCursor;
		return this;
	}
	
	
	protected boolean isRollbackOnException(){
		return isRollbackOnException;
	}

	public SqlResponse setRollbackOnException(boolean isRollbackOnException) {
		this.isRollbackOnException = isRollbackOnException;
		return this;
	}
	
	protected boolean isCustomStateCodes(){
		return isCustomStateCodes;
	}

	public void setCustomStateCodes(boolean _isCustomStateCodes) {
		isCustomStateCodes = _isCustomStateCodes;
	}

	protected SqlResponse setProfiler(long sqlCntrProfiler[][]) {
		this.sqlCntrProfiler = sqlCntrProfiler;
		return this;
	}

	public Savepoint getSavepoint() {
		return savepoint;
	}

	public void setSavepoint(Savepoint savepoint) {
		this.savepoint = savepoint;
	}

	/**
	 * Replaces only the first character of the current sqlwarn text, so it needs sqlwarn bound and
	 * non-empty; for example "    " with w set to 'W' becomes "W   ".
	 */
	public SqlResponse setSqlWarn0(char w) {
		char[] chars = sqlwarn.toString().toCharArray();
		chars[0]=w;
		sqlwarn.move(new String(chars));
		return this;
	}


		
	
}
