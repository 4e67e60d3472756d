/*
 * Runs a job as a separate Java process. execute resolves the program path, builds a command line,
 * starts the process in the working directory with HCI=EBP set, and connects the job's STDIN,
 * STDOUT and STDERR through pipe threads. pleaseStop, pleaseCheckpoint and getReturnCode act on
 * the theProcess field, so they only make sense after execute has started it. canThisRun accepts
 * every job.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

////////////////////////////////////////////////////////////////////////
//
// CobolJavaJobInterpreter
//
// The CobolJavaJobInterpreter class "manages" the jobprocess, which for 
// this type is a (COBOL) Java program.
//
////////////////////////////////////////////////////////////////////////

public class CobolJavaJobInterpreter extends JobInterpreter
{
	public CobolJavaJobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput)
	{
		super( workingdirectory, jobinput, joboutput );
		exitValue = null;
	}

	
	@Override
	public void pleaseStop() {
		// Ends the child process and blocks until it has exited, so a later getReturnCode sees a
		// finished process.
		theProcess.destroy();
		try {
			theProcess.waitFor();
		} catch( InterruptedException e ) {
		}
	}
	
	
	@Override
	public void pleaseCheckpoint() {
		// A checkpoint is handled exactly like a stop: the process is ended and awaited.
		theProcess.destroy();
		try {
			theProcess.waitFor();
		} catch( InterruptedException e ) {
		}
	}

	
	@Override
	public Integer getReturnCode()
	{
        try {
			// Process.exitValue throws while the child is still running, which leaves the result
			// null.
			exitValue = new Integer(theProcess.exitValue());
		} catch( Exception e ) {
			exitValue = null;
		}
		return( exitValue );
	}
	
	
	public static boolean canThisRun(JobInput candidateJob)
	{
		// allow "anything" to be run through this execution path
	    return( true );
	}

	
	@Override
	public int execute() 
	{
		String inputScriptPathName = jobInput.getJobDatasetPath();
	    
	    // a short job dataset holds the path of the program to run
	    try {
	        File f = new File( inputScriptPathName );
	        if( f.canRead() ){
	            byte[] buf = new byte[200];
	            FileInputStream fis = new FileInputStream( f );
	            int n = fis.read( buf, 0, 200 );
	            fis.close();
	            // Only a read of 1 to 199 bytes counts as a path: a 13-byte file holding
	            // "/opt/app.jar" plus a newline becomes "/opt/app.jar", while a full 200-byte read
	            // keeps the dataset path itself.
	            if( ( n > 0 ) && ( n < 200 ) ) {
	                inputScriptPathName = new String( buf, 0, n ).trim();
	                EBP.log(true, "HCI001D", new Object[]{"CobolJavaJobInterpreter changing command to " + inputScriptPathName } );
	            }
	        }
	    } catch ( Exception e ) {
	        EBP.log(true, "HCI720E", new Object[]{inputScriptPathName } );	        
	    }
	        
	    // Without the javacommand property the program runs as an executable jar; otherwise the
	    // property is the prefix, so "java -cp lib" yields "java -cp lib -DEBP-ENVIRONMENT=1
	    // <path>".
	    String javacmd = EBPConfig.getPropertyString( "javacommand" );
		if( javacmd == null )
			javacmd = "java  -DEBP-ENVIRONMENT=1  -jar " + inputScriptPathName;
		else
			javacmd += " -DEBP-ENVIRONMENT=1 " + inputScriptPathName ; 
		
		jobOutput.allocateDataset( "", "STDOUT", jobInput.getJobMsgClass(), false );
		jobOutput.allocateDataset( "", "STDERR", jobInput.getJobMsgClass(), false );
		int rc = 0;
		// Splits on runs of spaces, so every space-separated token becomes its own argument.
		String[] args = javacmd.trim().split(" +");
		theProcessBuilder = new ProcessBuilder(args);
		Map<String, String> env = theProcessBuilder.environment();
		env.put("HCI", "EBP");
		theProcessBuilder.directory(new File(workingDirectory));
		try
		{
			theProcess = theProcessBuilder.start();
			Thread th1 = Utils.pipe( jobOutput.getInputStream( "",  "STDIN"  ), theProcess.getOutputStream());
			
			Thread th2 = Utils.pipe( theProcess.getInputStream(),  jobOutput.getPrintStream( "", "STDOUT") );
			Thread th3 = Utils.pipe( theProcess.getErrorStream(),  jobOutput.getPrintStream( "", "STDERR") );

			// Waiting for exit and then joining the pipe threads lets all output arrive before the
			// datasets are released below.
			theProcess.waitFor();
			
            if( th1 != null ) th1.join();
            if( th2 != null ) th2.join();
            if( th3 != null ) th3.join();
            // rc only shows whether launching and waiting succeeded; the program's own exit code
            // comes from getReturnCode.
            rc = 0;
			
        } catch (InterruptedException e) {
            EBP.log(true,  "HCI001E", new Object[]{"CobolJavaScript exception: " + e.getMessage() } );    
            rc = 16;
        } catch (IOException e) {
            EBP.log(true,  "HCI001E", new Object[]{"CobolJavaScript exception: " + e.getMessage() } );
            rc = 16;
        } 
		
		// Runs on both the success path and the exception paths.
		jobOutput.deallocateDatasets( null );
		return( rc );
	}

	@Override
	public boolean scan() 
	{
		return (false);
	}
	
	@Override
	public void finish() 
	{
	}

	@Override
	public Map<String, Map<String, String>> outputDirectives() {
	    return( null );
	}
}
