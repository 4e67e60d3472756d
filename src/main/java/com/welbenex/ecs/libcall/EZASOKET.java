/*
 * Maps socket requests from a calling program onto the socket context of the program environment.
 * call reads the function name from params[0], trims and upper-cases it, and dispatches to one
 * handler. Each handler checks its exact parameter count, reads its argument fields, calls the
 * context, and translates the numeric result into the caller's return-code and errno fields.
 * Outcomes reach the caller through those fields, since call returns "0" whenever it completes. A
 * wrong parameter count or an unknown name throws instead.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;

public class EZASOKET
		implements ICallTarget2 {
	
	private enum Function  {
		CLOSE, CONNECT, GETHOSTBYNAME, GETHOSTID, INITAPI, RECV, SELECT, SOCKET, TERMAPI, WRITE, WRITEV, TIMEOUTS
	}



	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		// At least the function name and one argument are required here; each handler then checks
		// its own exact count, which includes params[0].
		if (params == null || params.length < 2) {
			throw new RuntimeException("Invalid number of parameters");
		}
		String functionName = null;
		IDatatype fnName = (IDatatype) params[0];
		functionName = fnName.toText().trim();
		// valueOf throws IllegalArgumentException for a name outside the enum, so the default
		// branch is reached only by enum names that have no case, such as WRITEV.
		EZASOKET.Function currFunction = EZASOKET.Function.valueOf(functionName.toUpperCase());
		// call the appropriate function
		switch (currFunction) {
		case CLOSE:
			close(programenvironment, byReference, params);
			break;
		case CONNECT:
			connect(programenvironment, byReference, params);
			break;
		case GETHOSTBYNAME:
			getHostByName(programenvironment, byReference, params);
			break;
		case GETHOSTID:
			getHostId(programenvironment, byReference, params);
			break;
		case INITAPI:
			// INITAPI and TERMAPI only print a line; no caller fields are written.
			System.out.println("InitAPI function");
			break;
		case RECV:
			recv(programenvironment, byReference, params);
			break;
		case SELECT:
			select(programenvironment, byReference, params);
			break;
		case SOCKET:
			socket(programenvironment, byReference, params);
			break;
		case TERMAPI:
			System.out.println("TermAPI function");
			break;
		case WRITE:
			write(programenvironment, byReference, params);
			break;
		case TIMEOUTS:
			setTimeouts(programenvironment, byReference, params);
			break;
		default:
			throw new RuntimeException("Invalid EZASOKET function");
		}
		// Handler results are discarded; the caller sees outcomes only in the fields each handler
		// writes.
		return "0";
	}

	private int close(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		// CLOSE takes the name, descriptor, errno and return code, four parameters in all.
		if (params.length != 4) {
			rc = -1;
			throw new RuntimeException("EZASOKET::CLOSE::Invalid number of parameters");
		}
		IDatatype iSocketDescriptor = (IDatatype) params[1];
		IDatatype iErrNo =  (IDatatype) params[2];
		IDatatype iRetCode = (IDatatype) params[3];
		
		int descriptor = iSocketDescriptor.toInt();
		rc = programenvironment.getEzasoketContext().closeSocket(descriptor);
		// Result 0 sets the return code to 0. Results 1, 42 and 10220 set it to -1 and copy the
		// result as five-digit errno text, so 42 becomes "00042". Any other result leaves both
		// fields as they were.
		switch (rc) {
		case 0:
			iRetCode.fromText("0");
			break;
		case 1:
			iRetCode.fromText("-1");
			iErrNo.fromText("00001");
			break;
		case 42:
			iRetCode.fromText("-1");
			iErrNo.fromText("00042");
			break;
		case 10220:
			iRetCode.fromText("-1");
			iErrNo.fromText("10220");
			break;
		}
		return rc;
		
	}
	private int connect(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		if (params.length != 5) {
			rc = -1;
			throw new RuntimeException("EZASOKET::CONNECT::Invalid number of parameters");
		}
		IDatatype iSocketDescriptor = (IDatatype) params[1];
		IDatatype iName =  (IDatatype) params[2];
		IDatatype iErrNo =  (IDatatype) params[3];
		IDatatype iRetCode = (IDatatype) params[4];
		
		int descriptor = iSocketDescriptor.toInt();
		
		// The name field is handed to the context as it is, so its layout is interpreted there.
		rc = programenvironment.getEzasoketContext().connectSocket(descriptor,iName);
		
		// Same mapping as CLOSE, for results 0, 1, 5, 6, 10220 and 10221; any other result leaves
		// both fields untouched.
		switch(rc) {
			case 0:
				iRetCode.fromText("0");
				break;
			case 1:
				iRetCode.fromText("-1");
				iErrNo.fromText("00001");
				
			break;
			case 5:
				iRetCode.fromText("-1");
				iErrNo.fromText("00005");
				break;
			case 6:
				iRetCode.fromText("-1");
				iErrNo.fromText("00006");
				break;
			case 10220:
				iRetCode.fromText("-1");
				iErrNo.fromText("10220");
				break;
			case 10221:
				iRetCode.fromText("-1");
				iErrNo.fromText("10221");
			break;
		
		}
		return rc;
	}
	private int getHostByName(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		if (params.length != 5) {
			rc = -1;
			throw new RuntimeException("EZASOKET::GETHOSTBYNAME::Invalid number of parameters");
		}
		IDatatype iNameLength = (IDatatype) params[1];
		IDatatype iName = (IDatatype) params[2];
		IDatatype iHostEnt = (IDatatype) params[3];
		IDatatype iRetCode = (IDatatype) params[4];
		
	
		int lenOfName = iNameLength.toInt();
        // Only the first lenOfName characters are used as the host name; substring throws if that
        // length is negative or longer than the text.
        String host = iName.toText().substring(0, lenOfName);
        
        rc= programenvironment.getEzasoketContext().getHostByName(host,iHostEnt);
    	// The context's result goes straight into the return code, since this function has no
    	// errno field.
    	iRetCode.fromInt(rc);
        
		
		return rc;
	}
	private int getHostId(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		if (params.length != 2) {
			rc = -1;
			throw new RuntimeException("EZASOKET::GETHOSTID::Invalid number of parameters");
		}
		
		IDatatype iRetCode = (IDatatype) params[1];
		
		// The return-code field is handed to the context before the check below, and only a -1
		// result is written back here.
		rc = programenvironment.getEzasoketContext().getHostId(iRetCode);
		
		switch(rc) {
		case -1:
			iRetCode.fromText("-1");
			break;
		default:
			break;
		}
		
		return rc;

	}
	
	private int recv(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		
		if (params.length != 7) {
			rc = -1;
			throw new RuntimeException("EZASOKET::RECV::Invalid number of parameters");
		}
		
		IDatatype iSocketDescriptor = (IDatatype) params[1];
		// params[2] is not read.
		IDatatype iNumBytes =  (IDatatype) params[3];
		IDatatype iBuffer = (IDatatype) params[4];
		IDatatype iErrNo =  (IDatatype) params[5];
		IDatatype iRetCode = (IDatatype) params[6];
		
		int nBytes = iNumBytes.toInt();
		// The count must lie between 1 and the buffer length. Zero or a negative count gives errno
		// 10163 and a count that is too large gives 10164, with return code -1, and no read is
		// attempted.
		if( nBytes <= 0 || nBytes > iBuffer.getLength() ) {
			if( nBytes == 0 )
				iErrNo.fromText("10163");
			else if( nBytes > 0 )
				iErrNo.fromText("10164");
			else
				iErrNo.fromText("10163");
			iRetCode.fromText("-1");
			return rc;
		}
		int descriptor = iSocketDescriptor.toInt();
		// The return-code field is passed along for the context to fill; results 10217 and 10666
		// then overwrite it with -1 and set errno.
		rc  = programenvironment.getEzasoketContext().recvFromSocket( descriptor, nBytes, iBuffer, iRetCode);
		
		switch( rc ) {
		case 10217:
			iRetCode.fromText("-1");
			iErrNo.fromText("10217");
			break;
		case 10666:
			iRetCode.fromText("-1");
			iErrNo.fromText("10666");
			break;
		}
		
		return rc;
	}
	private int socket(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		if (params.length != 6) {
			rc = -1;
			throw new RuntimeException("EZASOKET::SOCKET::Invalid number of parameters");
		}
		// params[1] to params[3] are not read.
		IDatatype iErrNo =  (IDatatype) params[4];
		IDatatype iRetCode = (IDatatype) params[5];
		
		int descriptor=0;
		// Any exception from the context becomes descriptor -1 with errno 10182; the return code
		// receives the descriptor in either case.
		try {
			descriptor = programenvironment.getEzasoketContext().getSocket();
		} catch (Exception e) {
			descriptor = -1; 
			iErrNo.fromText("10182");
		}
		
		iRetCode.fromInt(descriptor);
		
		return rc;
	}
	private int select(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		
		int rc=0;
		if (params.length != 11) {
			rc = -1;
			throw new RuntimeException("EZASOKET::SELECT::Invalid number of parameters");
		}

		// All eleven parameters, the function name included, are forwarded unchanged for the
		// context to read and fill.
		rc = programenvironment.getEzasoketContext().select(params);
		
		return rc;
	}
	
	private int write(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		if (params.length != 6) {
			rc = -1;
			throw new RuntimeException("EZASOKET::WRITE::Invalid number of parameters");
		}
		IDatatype iSocketDescriptor = (IDatatype) params[1];
		IDatatype iNumBytes =  (IDatatype) params[2];
		IDatatype iBuffer = (IDatatype) params[3];
		IDatatype iErrNo =  (IDatatype) params[4];
		IDatatype iRetCode = (IDatatype) params[5];
		
		int nBytes = iNumBytes.toInt();
		// Same range check as RECV but with different errno text: 10184 for zero, 10185 for too
		// many bytes and 10186 for a negative count.
		if( nBytes <= 0 || nBytes > iBuffer.getLength() ) {
			if( nBytes == 0 )
				iErrNo.fromText("10184");
			else if( nBytes > 0 )
				iErrNo.fromText("10185");
			else
				iErrNo.fromText("10186");
			iRetCode.fromText("-1");
			return rc;
		}
		int descriptor = iSocketDescriptor.toInt();
		
		rc  = programenvironment.getEzasoketContext().writeToSocket( descriptor, nBytes, iBuffer, iRetCode);
		
		// Results 5 and 10217 force return code -1 with the matching errno; other results leave
		// whatever the context wrote.
		switch( rc ) {
		case 5:
			iRetCode.fromText("-1");
			iErrNo.fromText("00005");
			break;
		case 10217:
			iRetCode.fromText("-1");
			iErrNo.fromText("10217");
			break;
		}
		
		return rc;
	
	}
	
	private int setTimeouts(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc=0;
		if (params.length != 7) {
			rc = -1;
			throw new RuntimeException("EZASOKET::TIMEOUTS::Invalid number of parameters");
		}
		
		IDatatype iConnectTimeout = (IDatatype) params[1];
		IDatatype iReadTimeout =  (IDatatype) params[2];
		IDatatype iCloseTimeout = (IDatatype) params[3];
		IDatatype iKeepAlive =  (IDatatype) params[4];
		
		// The last two parameters are not read, and the context's result is returned without being
		// written to any caller field.
		rc = programenvironment.getEzasoketContext().setTimeouts(iConnectTimeout.toInt(), iReadTimeout.toInt(), iCloseTimeout.toInt(), iKeepAlive.toBoolean());
		return rc;
	}
}
