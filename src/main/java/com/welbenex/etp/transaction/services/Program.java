package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This program implements the transaction services for the program domain.
 *
 */
public class Program extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Program {

    /**
     * Returned for LENGTH on every program, since no program size is known here.
     */
    private static final String ZERO_LENGTH = "0";
    /**
     * Returned for both RESCOUNT and USECOUNT, so the two always report the same value.
     */
    private static final String JVM_PROGRAM = "-1";
    
    /**
     * CVDA value reported for LANGUAGE on every program, whatever its real language.
     */
    private static final String CVDA_COBOL = "151";
    /**
     * CVDA value reported for PROGTYPE on every program.
     */
    private static final String CVDA_PROGRAM = "154";
    /**
     * CVDA value reported for STATUS, so every program looks enabled.
     */
    private static final String CVDA_ENABLED = "23";
    
    
    /**
     * Sorted, duplicate-free program names built by START and read by NEXT; it stays null until a
     * START has run.
     */
    private List<String> pgmList;  //List to hold list of properties entries with program. as the prefix 
    /**
     * Position of the next name NEXT returns. START without AT resets it to zero, and START with
     * AT sets it to the first name not before the AT value.
     */
    private int pgmListIdx = 0;
    /**
     * Inquire various attributes of a program.
     */
    @Override
    public void inquireProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {

        String InqProgram = null;
		String Language = null;
		String Length = null;
		String ProgType = null;
		String RemoteSystem = null;
		String ResCount = null;
		String Status = null;
		String Transid = null;
		String UseCount = null;
		
		// Validating mandatory parameter for INQUIRE PROGRAM
        int index = tags.indexOf("PROGRAM");
        // PROGRAM is required even for START and END, because NEXT writes the browsed name into
        // that slot.
        if (index < 0) {
        	throw new TransactionException("INQUIRE PROGRAM data-value not specified", TransactionException.PGMIDERR, 1);
        }
        
        //Check for the END parameter
        int EndIdx = tags.indexOf("END");
        // END only closes the browse; the list and position are kept, so a later NEXT without
        // START can still read them.
        if(EndIdx >= 0) {
        	return;        	
        }
        
        //Check for the START parameter
        int StartIdx = tags.indexOf("START");
        // START rebuilds the list from the "program.<name>..." entries, reading the name from
        // offset 8, just after the prefix.
        if(StartIdx >= 0) {
			//Get all system properties and check for "program." token names
			String allPropsPairs[] = env.getAllEnvironmentKeyValuePairs().split(",\\s*");
			// split always returns at least one element, so this test never fails; an empty string
			// still yields a one-element array.
			int maxCnt = allPropsPairs.length;
			
			if(maxCnt > 0) {
				pgmList = new ArrayList<>();
				for(int i=0; i<maxCnt;i++) {				
					if(allPropsPairs[i].startsWith("program.")) {
						//This is a program entry, add to list if not already added
						int endIdx = allPropsPairs[i].indexOf(".", 8);
						// A key with no further dot, such as "program.abc=x", ends its name at the
						// "=". If there is neither a dot nor an "=", indexOf returns -1 and
						// substring throws.
						if(endIdx <=0) {
							endIdx = allPropsPairs[i].indexOf("=", 8);
						}
						//No need to add duplicates, so check for already added program name
						if(!pgmList.contains(allPropsPairs[i].substring(8,endIdx))) {
							// contains is a linear scan, so building the list is quadratic in the
							// number of program entries.
							pgmList.add(allPropsPairs[i].substring(8,endIdx));
						}
					}
				}
				// Sorting gives a stable alphabetical browse order, whatever order the environment
				// listed its entries in.
				Collections.sort(pgmList);
			}
			
			//Check for AT
			int AtIdx = tags.indexOf("AT");
			if(AtIdx < 0) {
				//AT position reference not provided, so reset so browse starts from top
				pgmListIdx = 0;
			}
			else {
				//Position the browse at the requested program, or the next one after it
				String atProgram = ParameterParser.toString(p[AtIdx]).trim().toLowerCase();
				pgmListIdx = 0;
				while(pgmListIdx < pgmList.size() && pgmList.get(pgmListIdx).compareTo(atProgram) < 0) {
					pgmListIdx++;
				}
			}
			
			//No more processing required, return now for START
			return;
        }
        
        //Check for the NEXT parameter
        int NextIdx = tags.indexOf("NEXT");
        // NEXT reads pgmList without a null check, so NEXT before any START throws
        // NullPointerException instead of END OF BROWSE.
        if(NextIdx >= 0) {
        	//Validate the index
        	if(pgmListIdx > (pgmList.size() -1)) {
        		//Invalid index
        		throw new TransactionException("INQUIRE PROGRAM END OF BROWSE", TransactionException.END, 1);
        	}
			// The browsed name keeps its stored case and is not trimmed, unlike a name supplied by
			// the caller.
			InqProgram = pgmList.get(pgmListIdx);
			((IDatatype)p[index]).fromText(InqProgram);
			// Advanced only after a successful read, so the call that passes the last entry raises
			// END OF BROWSE.
			pgmListIdx++;
        }
        else {
        	//Parameter is not NEXT, so safe to process name 
            InqProgram = ParameterParser.toString(p[index]).trim().toLowerCase();           	
        }

        //INQUIRE PROGRAM response data for TRANSID attribute.
        int TransidIdx = tags.indexOf("TRANSID");
        // Of all the attributes, only TRANSID tells whether the program exists: an unknown name
        // fails here and nowhere else.
        if(TransidIdx >= 0) {
        	// Get the name of the Transaction ID from property "program.[name].transid"
            Transid = env.getParameter("program." + InqProgram + ".transid");
            if(Transid == null)
            {
            	// Any attribute already filled in before this throw, such as the browsed name from
            	// NEXT, stays written.
            	throw new TransactionException("INQUIRE PROGRAM '" + InqProgram + "' not found", TransactionException.PGMIDERR, 1);
            }

            ((IDatatype) p[TransidIdx]).fromText(Transid);
        }
        
        //INQUIRE PROGRAM response data for LANGUAGE attribute.
        int LanguageIdx = tags.indexOf("LANGUAGE");
        if(LanguageIdx >= 0) {
        	//Default to COBOL programs
        	Language = CVDA_COBOL;
    		((IDatatype) p[LanguageIdx]).fromText(Language);       	
        }

        //INQUIRE PROGRAM response data for PROGTYPE attribute.
        int ProgTypeIdx = tags.indexOf("PROGTYPE");
        if(ProgTypeIdx >= 0) {
        	//Default to Program
        	ProgType = CVDA_PROGRAM;
    		((IDatatype) p[ProgTypeIdx]).fromText(ProgType);       	
        }

        //INQUIRE PROGRAM response data for STATUS attribute.
        int StatusIdx = tags.indexOf("STATUS");
        if(StatusIdx >= 0) {	
        	//Default status to enabled
        	Status = CVDA_ENABLED;
    		((IDatatype) p[StatusIdx]).fromText(Status);       	
        }

        //INQUIRE PROGRAM response data for LENGTH attribute.
        int LengthIdx = tags.indexOf("LENGTH");
        if(LengthIdx >= 0) {
        	//Set length to value zero
        	Length = ZERO_LENGTH;
    		((IDatatype) p[LengthIdx]).fromText(Length);       	
        }        

        //INQUIRE PROGRAM response data for RESCOUNT attribute.
        int ResCountIdx = tags.indexOf("RESCOUNT");
        if(ResCountIdx >= 0) {
        	//Set resource count to value -1
        	ResCount = JVM_PROGRAM;
    		((IDatatype) p[ResCountIdx]).fromText(ResCount);       	
        }

        //INQUIRE PROGRAM response data for USECOUNT attribute.
        int UseCountIdx = tags.indexOf("USECOUNT");
        if(UseCountIdx >= 0) {
        	//Set use count to value -1
        	UseCount = JVM_PROGRAM;
    		((IDatatype) p[UseCountIdx]).fromText(UseCount);       	
        }
        
        //INQUIRE PROGRAM response data for REMOTESYSTEM attribute.
        int RemoteSystemIdx = tags.indexOf("REMOTESYSTEM");
        // A missing sysid is not an error; the program is taken to be local.
        if(RemoteSystemIdx >= 0) {
        	// Get the remote system id from property "program.[name].sysid"
        	RemoteSystem = env.getParameter("program." + InqProgram + ".sysid");
            if(RemoteSystem == null) {
            	//If system id not found, default to 4 spaces
            	RemoteSystem = "    ";
            }
            ((IDatatype) p[RemoteSystemIdx]).fromText(RemoteSystem);
        }

        // Unsupported options
        index = tags.indexOf("APIST");			if (index < 0)
                index = tags.indexOf("CEDFSTATUS");		if (index < 0)
                index = tags.indexOf("COBOLTYPE");		if (index < 0)
                index = tags.indexOf("COPY");			if (index < 0)
                index = tags.indexOf("CONCURRENCY");	if (index < 0)
                index = tags.indexOf("DATALOCATION");	if (index < 0)
                index = tags.indexOf("DYNAMSTATUS");	if (index < 0)
                index = tags.indexOf("ENTRYPOINT");		if (index < 0)
                index = tags.indexOf("EXECKEY");		if (index < 0)
                index = tags.indexOf("EXECUTIONSET");	if (index < 0)
                index = tags.indexOf("HOLDSTATUS");		if (index < 0)
                index = tags.indexOf("JVMCLASS");		if (index < 0)
                index = tags.indexOf("JVMDEBUG");		if (index < 0)
                index = tags.indexOf("JVMPROFILE");		if (index < 0)
                index = tags.indexOf("LANGDEDUCED");	if (index < 0)
                index = tags.indexOf("LOADPOINT");		if (index < 0)
                index = tags.indexOf("LPASTATUS");		if (index < 0)
                index = tags.indexOf("REMOTENAME");		if (index < 0)
                index = tags.indexOf("RUNTIME");		if (index < 0)
                index = tags.indexOf("SHARESTATUS");	if (index < 0)  return;
        // Reached only when one of the unsupported options above is present. The attributes
        // handled earlier have already been written before this throws.
        throw new TransactionException("INQUIRE PROGRAM '" + tags.getTag(index) + "' not impl", TransactionException.ILLOGIC, 1);
    }

    /**
     * Set various attributes of a program.
     */
    @Override
    public void setProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        // Always throws, so SET PROGRAM cannot be used at all.
        throw new TransactionException("SET PROGRAM not impl", TransactionException.ILLOGIC, 1);
    }

    /**
     * Discard a program.
     */
    @Override
    public void discardProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        // Always throws, so DISCARD PROGRAM cannot be used at all.
        throw new TransactionException("DISCARD PROGRAM not impl", TransactionException.ILLOGIC, 1);
    }
}
