package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.util.JUrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module: JOBXMIT
 *
 * Description: Module for submitting a batch job to another JES server via
 * post.
 *
 * Functions: ADDREC, ADDSUB, SUBMIT
 * 
 */
public class JOBXMIT implements ICallTarget2 {

	/**
	 * Records of the job being built, in call order, with line breaks removed; only the ADDSUB
	 * path clears it after submitting.
	 */
	private List<String> recList = new ArrayList<String>();

	private enum Function {
		ADDREC, ADDSUB, SUBMIT
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		if (params != null && params.length >= 2) {

			int rc = 0;
			String functionName = null;
			IDatatype fnName = (IDatatype) params[0];
			functionName = fnName.toText().trim();

			// Matching ignores case and surrounding blanks, so " addrec " selects ADDREC; an
			// unknown name makes valueOf throw IllegalArgumentException.
			Function currFunction = Function.valueOf(functionName.toUpperCase());

			switch (currFunction) {
			case ADDREC:
				rc = addrec(programenvironment, byReference, params);
				break;

			case ADDSUB:
				rc = addsub(programenvironment, byReference, params);
				break;

			case SUBMIT:
				rc = submit(programenvironment, byReference, params);
				break;

			default:
				throw new RuntimeException("Invalid JOBXMIT function");
			}

			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}

			return rc;
		} else {
			throw new RuntimeException("Invalid number of parameters");
		}
	}

	private int addrec(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;

		// ADDREC needs exactly the function name and one record; return code 12 is stored on the
		// Context before throwing.
		if (params.length != 2) {
			rc = 12;
			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}
			throw new RuntimeException("JOBXMIT::ADDREC::Invalid number of parameters");
		}

		IDatatype iRecordVar = (IDatatype) params[1];
		// The end-of-file marker is refused here because only ADDSUB turns it into a submission.
		if (iRecordVar.toText().startsWith("/*EOF")) {
			rc = 12;
			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}
			throw new RuntimeException("JOBXMIT::ADDREC::Invalid /*EOF rec. Use ADDSUB function instead");
		}

		// CR, LF and CRLF are all stripped so each entry stays one line; trimming is left to
		// submit.
		recList.add(iRecordVar.toText().replaceAll("\\r\\n|\\r|\\n", ""));

		return (rc);
	}

	private int addsub(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;

		if (params.length != 3) {
			rc = 12;
			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}
			throw new RuntimeException("JOBXMIT::ADDSUB::Invalid number of parameters");
		}

		IDatatype iRecordVar = (IDatatype) params[1];
		if (iRecordVar.toText().startsWith("/*EOF")) {
			// The helpers check for exactly two parameters, so the three-element arrays are cut
			// down: submit gets the function and the URL from params[2], and addrec gets the
			// function and the record.
			boolean[] byRef = new boolean[] { byReference[0], byReference[2] };
			Object[] pgmParms = new Object[] { params[0], params[2] };
			rc = submit(programenvironment, byRef, pgmParms);
			// The list is cleared even when submit returned 4 or 16, so a failed job's records are
			// dropped.
			recList.clear(); // ready for another job
		} else {
			boolean[] byRef = new boolean[] { byReference[0], byReference[1] };
			Object[] pgmParms = new Object[] { params[0], params[1] };
			rc = addrec(programenvironment, byRef, pgmParms);
		}

		return rc;
	}

	private int submit(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;

		if (params.length != 2) {
			rc = 12;
			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}
			throw new RuntimeException("JOBXMIT::SUBMIT::Invalid number of parameters");
		}

		// With no records, return code 4 is stored and returned, and nothing is posted.
		if (recList.isEmpty()) {
			rc = 4;
			if (programenvironment instanceof com.welbenex.ecs.exec.Context) {
				((com.welbenex.ecs.exec.Context) programenvironment).setReturnCode(rc);
			}
			System.err.println("JOBXMIT::SUBMIT::No JES input to submit");
			return rc;
		}

		IDatatype iUrlVar = (IDatatype) params[1];
		String url = iUrlVar.toText().trim();

		if (url.isEmpty()) {
			url = "http://localhost:8080/ebp/submit";
		} else if (url.endsWith("/submit")) {
			// do nothing
		} else if (url.endsWith("/")) {
			url = url + "submit";
		} else {
			url = url + "/submit";
		}

		try {
			File tmpJobFile = File.createTempFile("jobxmit", ".tmp");
			tmpJobFile.deleteOnExit();

			BufferedWriter bw = new BufferedWriter(new FileWriter(tmpJobFile));
			// Each record is trimmed, and records are joined by the platform line separator with
			// none after the last.
			for (int i = 0; i < recList.size(); i++) {
				bw.write(recList.get(i).trim());
				if (i + 1 < recList.size()) {
					bw.write(System.lineSeparator());
				}
			}
			bw.close();

			JUrl jurl = new JUrl();
			String[] args = new String[3];

			args[0] = "-F";
			// The arguments follow curl-style form syntax: field deck carries the temp file as
			// text/plain.
			args[1] = "\"deck=@" + tmpJobFile.getAbsolutePath() + ";type=text/plain\"";
			args[2] = url;
			// The result of exec is printed to standard output; an IOException anywhere in this
			// block yields return code 16.
			System.out.println(jurl.opt(args).exec(null));
		} catch (IOException e) {
			e.printStackTrace();
			rc = 16;
		}
		return rc;
	}
}
