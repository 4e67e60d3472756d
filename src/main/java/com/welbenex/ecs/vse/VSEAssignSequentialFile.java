/*
 * Opens a sequential file whose current filename is exactly SYSIN or VSEPRINTER against a real
 * operating-system file chosen from global runtime parameters, then hands over to the parent open.
 * SYSIN opens take successive files named by the parameters sysin1, sysin2 and so on, using a
 * counter shared by all instances. Printer and punch opens find a location from the dd cards, may
 * switch to line-sequential or FBA format, and either use that location or create a sibling file
 * ending in SYSLST or SYSPCH. Each resolved path is also stored as the global parameter named by
 * ddName.
 */
package com.welbenex.ecs.vse;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.seqFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class VSEAssignSequentialFile extends seqFile {
	
	public static final String ASSGN_PRINTER_PROTOCOL = "vseprinter:VSEPRINTER"; 
	public static final String SYSIN_PROTOCOL = "vsesysin:SYSIN";
	private static final String TREAT_VSE_ASSIGN_AS_FBA= "treat_vse_assgn_printer_as_fba";
	public static final String SYSIN_ENV_PREFIX="sysin";
	public static final String VSE_ASSGN_CARD_GLOBAL_PARAM="vse_assgn_cards";
	public static final String VSE_ASSGN_LST_PARAM="vse_assign_printer_lst_params";


	/**
	 * Static, so every instance shares one sequence: the first SYSIN open in the process reads
	 * sysin1, the next sysin2, whichever object opens it.
	 */
	private static int  sysinCounter=1;
	private static enum TypeOfFile{SYSIN, VSEPRINTER};
	private TypeOfFile type = null;

    @Override
    public boolean open(int openMode) {
		isVSEAssignFile = true;
		
    	// Computed on first open only, but a null result is recomputed each time, and such files
    	// go straight to the parent open with the caller's mode.
    	if (type == null) type = getType(); 
    	if (TypeOfFile.SYSIN == type) {
    		String actualFileName = RuntimeEnvironment
					.getGlobalParameter(SYSIN_ENV_PREFIX + sysinCounter);
			RuntimeEnvironment.setGlobalParameter(ddName,
					actualFileName);
			// Advances even when sysinN is unset, so one missing entry does not shift later opens.
			sysinCounter++;
			this.setFilename(actualFileName);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer(String.format("SYSIN Params: The actual file for {0} is {1}",ddName, actualFileName));
			}

    	}else if (TypeOfFile.VSEPRINTER==type){
    		// Returns null when no dd card prefix matches or none has a location set.
    		String actualFileName = getAssgnDDCardFileLocation(ddName);		
    		VSEAssignType vseType = getAssignTypeFromDDName(ddName);
    		// Any value of the FBA parameter enables this, including an empty string.
    		if (vseType == VSEAssignType.PRINTER && RuntimeEnvironment.getGlobalParameter(TREAT_VSE_ASSIGN_AS_FBA) != null ) {
    			setLineSequential();
    			setFormatFBA();
    		}
			if(vseType == VSEAssignType.PUNCH){
				setLineSequential();
			}
			
    		//when the assgn printer param is present the os file should be used
    		if(vseType == VSEAssignType.PRINTER && this.assignHasLSTParameter(ddName) ) {
				RuntimeEnvironment.setGlobalParameter(ddName, actualFileName);
				this.setFilename(actualFileName);
				return super.open(4);
			}
			/*A new file must be created with filename pattern sysnnn.SYSxxx
				eg. params -Pvse_assgn_cards=PRINTER="C:\assign.vse"
		    			   -Pfile:/assgn.vse.SYSLST
    		*/				
			try {
				createCombinedAssignedFile(actualFileName,  ddName);
			} catch (IOException e) {
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer(String.format("Cannot create file for ASSGN PRINTER :"+e.getMessage()));
				}
				return false;
			}
			return super.open(4);	
    	}
        return super.open(openMode);
    }
    private String getAssgnDDCardFileLocation(String assignDDName) {
		    	
		String vseSysnnnPrinterDDCards = RuntimeEnvironment
				.getGlobalParameter(VSE_ASSGN_CARD_GLOBAL_PARAM);
		
	List<String> ddCardsNames = Arrays.asList(vseSysnnnPrinterDDCards.split(","));
    // Find out if assignDDName name is in the list
    for(String ddName: ddCardsNames){
    	// Case-insensitive prefix test; the first listed card that prefixes the name and has its
    	// own parameter set wins, and later matches are not checked.
    	if (assignDDName.toLowerCase().startsWith(ddName.toLowerCase()) ) {
        	String ddNameLocation = RuntimeEnvironment.getGlobalParameter(ddName);
        	if (ddNameLocation != null) {
        		return ddNameLocation;
        	}
    	}

    }
	return null;
	}
    /**
     * Checks if the assign contains the lst parameter
     */
    private boolean assignHasLSTParameter(String ddName) {
    	String lstParametersAssigns = RuntimeEnvironment
				.getGlobalParameter(VSE_ASSGN_LST_PARAM);
    	if (lstParametersAssigns == null) return false;
    	
    	// Same case-insensitive prefix rule as the card lookup, so an entry SYS010 matches
    	// sys010x.
    	return Arrays.asList(lstParametersAssigns.split(",")).stream().anyMatch(lst -> ddName.toLowerCase().startsWith(lst.toLowerCase()));          	    	
	}
    /**
     * Create a new assgn file based on the parmeter card
     */
    private void createCombinedAssignedFile( String filepath, String ddname) throws IOException {
    	VSEAssignType assignType = getAssignTypeFromDDName(ddname);
    	if (assignType == null) {
    		throw new IOException("No Printer or Punch ASSIGN found for " + ddname);
    	}
    	
    	String fileTypeName;
    	if (assignType == VSEAssignType.PRINTER) {
    		fileTypeName = "SYSLST";
    	}else {
    		fileTypeName = "SYSPCH";
    	}
    	File currentDDFile = new File(filepath);
    	String extension = getExtensionByStringHandling(currentDDFile.getName()).orElse("");
    	// String.replace removes every occurrence of the extension, not only the last one.
    	String fileName = currentDDFile.getName().replace(extension, "");
    	// Keeps everything up to the last dot and inserts the type before the extension, so
    	// /out/report.a.txt becomes /out/report.SYSLST.txt and /out/report becomes
    	// /out/report.SYSLST.
    	String newAssignFilePath = currentDDFile.getParent() + File.separator 
                + (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".") + 1) : fileName + ".") + fileTypeName + extension;
    	File assignFile = new File(newAssignFilePath);
    	// An existing file is reused as it is, without being truncated here.
    	if (!assignFile.exists()) {
    		assignFile.createNewFile();
    	}
    	RuntimeEnvironment.setGlobalParameter(ddName,assignFile.getAbsolutePath());
		this.setFilename(assignFile.getAbsolutePath() );
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(String.format("ASSGN PRINTER Params: The actual file for {0} is {1}", ddName, assignFile.getAbsolutePath()));
		}	
    }

    public Optional<String> getExtensionByStringHandling(String filename) {
        return Optional.ofNullable(filename)
          .filter(f -> f.contains("."))
          .map(f -> f.substring(filename.lastIndexOf(".")));
    }
	
    private enum VSEAssignType{PRINTER, PUNCH}
    
	private VSEAssignType getAssignTypeFromDDName(String ddname) {
		String vseSysnnnPunchDDCards = RuntimeEnvironment.getGlobalParameter("vse_assgn_punch_cards");
		
		// Punch is checked first, so a name matching both lists is treated as punch; matching here
		// is case-sensitive.
		if (vseSysnnnPunchDDCards != null &&
				Arrays.asList(vseSysnnnPunchDDCards.split(",")).stream().anyMatch(s -> ddname.startsWith(s))) {
			return VSEAssignType.PUNCH;
		}
		
		String vseSysnnnPrinterDDCards = RuntimeEnvironment.getGlobalParameter("vse_assgn_printer_cards");
		
		if (vseSysnnnPrinterDDCards != null && 
				Arrays.asList(vseSysnnnPrinterDDCards.split(",")).stream().anyMatch(s -> ddname.startsWith(s))) {
			return VSEAssignType.PRINTER;
		}
		return null;
	} 


	
	@Override
	public boolean write(Variable inVar, int sourceLength, Numeric curr, boolean trimRhk) {
		// When FBA is on, trailing trimming is forced for every write, whatever the caller passed.
		if (RuntimeEnvironment.getGlobalParameter(TREAT_VSE_ASSIGN_AS_FBA) != null ) {
			return super.write(inVar, sourceLength, curr, true);
		} else {
			return super.write(inVar, sourceLength, curr, trimRhk);
		}
	}
	private TypeOfFile getType() {
		try {
		  // Only a filename that is exactly SYSIN or VSEPRINTER matches; a null file or filename
		  // yields null instead of an exception.
		  return TypeOfFile.valueOf(this.file.getFilename());
		}catch (IllegalArgumentException|NullPointerException e) {
			return null;
		}
	}

}
