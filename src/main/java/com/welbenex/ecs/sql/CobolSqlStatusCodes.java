/*
 * Keeps a COBOL program's SQLCODE and SQLSTATE host variables in step with the outcome of JDBC
 * calls. The constructor binds the two variables and resets them to success values. The handler
 * methods take an SQLException, SQLWarning or other Throwable, write an SQLSTATE and a derived
 * SQLCODE, and return the label number the caller should branch to, or -1 to fall through. The
 * outcome class comes from the first two characters of the SQLSTATE: "01" is a warning, "02" is
 * not found, and anything other than "00" is an error.
 */
package com.welbenex.ecs.sql;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.SqlContext;
import com.welbenex.ecs.exec.Variable;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class CobolSqlStatusCodes {
    public CobolSqlStatusCodes(Variable state, DisplayP code) {
            initializeCobolSqlCodes(
                      state, code);
   }
   /**
    * These are the bound host variables; the handlers report the SQL outcome by writing into them,
    * and the return value only selects a branch label.
    */
   DisplayP sqlcode=null;
   Variable sqlstate=null;
   public void setSqlstate(Variable state) {
	   sqlstate=state;
   }
   public Variable getSqlstate() {
	   return sqlstate;
   }
   public void setSqlcode(DisplayP code) {
	   sqlcode=code;
   }
   public DisplayP getSqlcode() {
	   return sqlcode;
   }
   /**
    * Resets to the success values, zero and "00000"; the null checks let either variable be left
    * unbound.
    */
   public void clear() {
	   if (sqlcode!=null) sqlcode.move(0);
	   if (sqlstate!=null) sqlstate.move("00000");
   }
  /**
   * A null argument keeps the variable already bound instead of unbinding it, and both variables
   * are reset afterwards in every case.
   */
  public void initializeCobolSqlCodes(Variable state, DisplayP code) {
      if (state!=null) sqlstate=state;
      if (code!=null) sqlcode=code;
      clear();
  }
  /**
   * Maps a driver vendor code to an SQLCODE for the wanted class: with -1, vendor 904 gives -904,
   * vendor 0 gives -1 and vendor -803 stays -803; 100 and 0 are returned as they are, and any
   * other wanted value passes the vendor code through.
   */
  public int _sqlVendorCode( int _vendorCode, int _desiredCode )
   {
	  switch (_desiredCode) {
		case -1: return _vendorCode>0? -_vendorCode:(_vendorCode==0? -1:_vendorCode);
		case 100: return 100;
		case 0: return 0;
		default: return _vendorCode;
	  }
   }
  public int sqlWarningHandler( SQLWarning sqlException,
                                    int         _notFoundLabel,
                                    int         _warningLabel,
                                    int         _errorLabel,
                                  Context context) 
   {
       if (sqlException==null) return -1;
       int errorCode=sqlException.getErrorCode();
       String sqlResult;
	   // A warning without a vendor code is treated as the generic warning class, so SQLSTATE
	   // receives just "01".
	   if ( errorCode == 0 )
	    {
	   errorCode =  -1 ;
	    sqlResult = "01";
	    }
	else 
	sqlResult = SqlContext.obtainSqlState(sqlException);
	sqlstate.move(sqlResult);
	 if (sqlResult.startsWith("01"))
	    {
	        // Warning.
	        if (_warningLabel!=-1) return _warningLabel;      
	        } else if (sqlResult.startsWith("02")) {
	     if (_notFoundLabel!=-1) return _notFoundLabel;
        }
	 // This handler writes only SQLSTATE, and it never returns the error label.
	 return -1;
   }
   public int sqlExceptionHandler( SQLException _sqlException,
                                    int         _notFoundLabel,
                                    int         _warningLabel,
                                    int         _errorLabel,
                                    Context context) 
   {
	  
       String _sqlResult = null;
       int _errorCode=0;
	   if ( _sqlException != null )
	    {
		   _errorCode = _sqlException.getErrorCode() ;
		   // With neither a vendor code nor a state, the outcome is recorded as the generic
		   // warning "01000" with vendor code -1.
		   if ( _errorCode == 0 && _sqlException.getSQLState() == null )
		    {
			   _errorCode =  -1 ;
			_sqlResult = "01000";
	        }
		   else 
		    _sqlResult = SqlContext.obtainSqlState(_sqlException);
		   sqlstate.move(_sqlResult);
	    }
	   else {
		   // With no exception at all, SQLSTATE gets the full "01000", but only the class "01" is
		   // kept locally to choose the branch.
		   _errorCode =  -1 ;
		   sqlstate.move("01000");
			_sqlResult = "01";
	   }
	    if (_sqlResult.startsWith("01"))
	    {
	       // Warning.
	    	if (_sqlException==null || !"01004".equals(_sqlException.getSQLState()))
	    		sqlcode.move(_sqlVendorCode(_errorCode, 100));
	        if (_warningLabel!=-1) return _warningLabel;      
	    } else if (_sqlResult.startsWith("02"))
	    {
	        // Couldn't find it.
	        sqlcode.move(_sqlVendorCode(_errorCode, 100));
	        if (_notFoundLabel!=-1) return _notFoundLabel;
	    } else if (!_sqlResult.startsWith("00"))
	    {
	        // Error.
	        sqlcode.move(_sqlVendorCode(_errorCode, -1));
	        if (_errorLabel!=-1) return _errorLabel;
	    }
        // This is reached only when no label was returned; it shows the program name, SQLCODE and
        // SQLSTATE for negative codes when the global parameter is on (it defaults to off).
        if (sqlcode!=null&&RuntimeEnvironment.isGlobalParameter("RUN_SHOW-SQL-EXCEPTION", false) && sqlcode.compare(0)<0)
        {
        	context.system().display(context,"SQL EXCEPTION - PGM : "+context.getProgramName());
        	context.system().display(context,"SQLCODE : "+sqlcode.toText());
            if (sqlstate!=null) context.system().display(context,"SQLSTATE : "+sqlstate.toText());
        }
       return -1;
   }
   public int sqlThrowableException( Throwable exception,
          int         _notFoundLabel,
          int         _warningLabel,
          int         _errorLabel,
          Context context) 
   {
		if (exception==null) return -1;
		if (exception instanceof SQLException) return sqlExceptionHandler((SQLException)exception,_notFoundLabel,_warningLabel,_errorLabel,context);
		if (exception instanceof SQLWarning) return sqlWarningHandler((SQLWarning)exception,_notFoundLabel,_warningLabel,_errorLabel,context);
		// A Throwable that is not an SQL exception is reported as a generic warning: SQLSTATE
		// "01000" and SQLCODE 100.
		String _sqlResult = null;
		int _errorCode=-1;
		   sqlstate.move("01000");
		   _sqlResult = "01";
		   if (_sqlResult.startsWith("01"))
		    {
		       // Warning.
		        sqlcode.move(_sqlVendorCode(_errorCode, 100));
		        if (_warningLabel!=-1) return _warningLabel;      
		    } 
		  return -1;
		}
}
