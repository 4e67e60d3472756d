package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.IllegalCharsetNameException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * this class is used for a syntax check of a given mfs file 
 * <br>usage: SyntaxCheck [file]
 * <br>exit code: 0 = no errors, 1 = warnings, 2 = usage issue, 3 = i/o error, 4 = fatal error
 * <br>The method parseFiles can also be used from a java calling environment.
 *
 */
public class SyntaxCheck {

	private Logger logger = null;
	private MsgFormatter formatter = null;
	
	/**
	 * This formatter also records whether anything was logged. parseFile treats any logged message
	 * as a warning and returns exit code 1 for that file.
	 */
	private static class MsgFormatter extends Formatter{
		private boolean used = false;
		
		public String format(LogRecord record) {
			used = true;
			if(record.getThrown() != null){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println(record.getMessage());
				record.getThrown().printStackTrace(pw);
				return sw.toString();
			}
			else{
				return record.getMessage() + "\n";
			}
		}

		public boolean isUsed() {
			return used;
		}
		
		public void resetUsedFlag(){
			this.used = false;
		}
	}
	
	private SyntaxCheck(){
		// Resetting the LogManager removes the default handlers, so parser messages are printed
		// only through the console handler added below.
		LogManager.getLogManager().reset();
		
		logger = Logger.getLogger("mfs");
		logger.setLevel(Level.ALL);
		ConsoleHandler ch = new ConsoleHandler();
		formatter  = new MsgFormatter(); 
		ch.setFormatter(formatter);
		
		logger.addHandler(ch);
	}

	private int parseFile(String  file) throws IllegalCharsetNameException, InitializationException {
		File f = new File(file);
		if(!f.exists()){
			System.err.println(f + " does not exist");
			return 3;
		}
		if(!f.canRead()){
			System.err.println("can't read " + f);
			return 3;
		}
		try{
			CharConverter.initialize(ConfigurationHandler.getInitInstance().getTerminalCharset(), ConfigurationHandler.getInitInstance().getEngineCharset());
			// A null description counts as a fatal parser error, exit code 4.
			if(MFSUtil.readMFSDescription(f, logger) == null){
				System.err.println("mfs parser error reading " + f);
				return 4;
			}
		}catch(IOException e){
			System.err.println("i/o error reading " + f);
			return 3;
		}
		// The flag is cleared here so that a warning from one file does not mark the next file
		// checked by parseFiles.
		if(formatter.isUsed()){
			formatter.resetUsedFlag();
			return 1;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * parses all files in given array
	 * @param files
	 * @return max exit code from one file
	 * @throws IllegalCharsetNameException will be thrown if the charset is not valid
	 * @throws InitializationException will be thrown if ConfigurationHandler initialization fails
	 */
	public static int parseFiles(String files[]) throws IllegalCharsetNameException, InitializationException{
		// Exit codes are ordered by severity, so the largest code over all files is returned. An
		// empty array yields 0.
		int result = 0;
		SyntaxCheck instance = new SyntaxCheck();
		for(String s: files){
			int code = instance.parseFile(s);
			if(code > result){
				result = code;
			}
		}
		return result;
	}
	
	public static void main(String[] args) throws IllegalCharsetNameException, InitializationException {
		if(args.length > 0){
			System.exit(parseFiles(args));
		}
		else{
			System.err.println("missing argument");
			System.out.println("usage: mfs_syntaxcheck <mfs file>");
			System.exit(2);
		}
	}
}
