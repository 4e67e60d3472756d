package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceService;
import com.welbenex.persistence.JobPersistenceServiceImpl;
import com.welbenex.persistence.dto.JobInputDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Base for objects written to and read back from a two-file XML store. All store state is static,
 * so every subclass instance shares one open pair of files.
 */
public abstract class EBPPersistent
{
	// The properties are used to control the physical storage

	// Setting this flag to true disables the persistent store.
	// It can be changed at runtime using the class's methods
	private static boolean PersistenceDisabled = true;

	// These variables are used to keep track of the persistence store
	private static boolean StoreIsOpen = false;

	private static BufferedReader StoreFileIn = null;
	private static PrintStream StoreFileOut = null;
	private static String StoreFileNameIn = null;
	private static int ObjectCountInStore = 0;
	/**
	 * Once more than this many objects are saved, CheckSwap() rolls writing over to the other file
	 * of the pair.
	 */
	private static final int MAXOBJECTCOUNTINSTORE = 1000;
	protected static JobPersistenceService persistenceService=new JobPersistenceServiceImpl();

	////////////////////// Methods for persistence ///////////////////////////

	// Turns persistence on
	@Deprecated
	public synchronized static void TurnOn()
	{
		PersistenceDisabled = false;
	}
	// Turns persistence off
	@Deprecated
	public synchronized static void TurnOff()
	{
		PersistenceDisabled = true;
	}

	// Protected EBPPersistent constructor will open persistence store
	protected EBPPersistent()
	{
		// if persistence is disabled, we just return because we have nothing to initialize
		if (PersistenceDisabled)
			return;
		// Only the first instance built after TurnOn() opens the store. Later instances share it.
		synchronized (EBPPersistent.class)
		{
			if (!StoreIsOpen)
				Init();
		}
		
	}
	// Open persistence store
	@Deprecated
	public synchronized static void Init()
	{
		// Calling Init() while a store is open first runs Finish(), which deletes the current
		// input file.
		if (PersistenceDisabled)
			return;
		// close an already-open persistence store
		if (StoreIsOpen)
			Finish();
		try
		{
			// compute the store path/filename
			String work = EBPConfig.getPropertyString("objectstore");
			// A missing or blank "objectstore" property falls back to the EBP home directory. A
			// directory that is set but unusable also falls back there, with a warning.
			if (work == null || work.trim().isEmpty())
				work = EBP.getHome();
			else
			{
				try
				{
					Path folderPath = Paths.get(work);
					if (!Files.isDirectory(folderPath) || !Files.isWritable(folderPath))
					{
						work = EBP.getHome();
						EBP.log(true,"HCI830W"); // Configured objectstore directory does not exist, has no write permissions, or is not of valid type. Defaulting store to the EBP home location.
					}
				}
				catch (Throwable e)
				{
					work = EBP.getHome();
					EBP.log(true,"HCI830W"); 
				}
			}
			// The files of the pair are this base name with "1.xml" and "2.xml" appended. For
			// example, base "store" in "/w" gives "/w/store1.xml" and "/w/store2.xml".
			String storepathname = work + File.separator + EBPConfig.getPropertyString("storefilename");
			// create and open both files
			File inFile = null;
			File outFile = null;
			String name1 = storepathname + "1.xml";
			String name2 = storepathname + "2.xml";
			File swap1 = new File(name1);
			File swap2 = new File(name2);
			// open in existing files
			if (swap1.exists() && swap2.exists() && swap1.length() > 0 && swap2.length() > 0)
			// if there are two nonzero files in this pair, use the latest to populate store
			{
				// When both files have content, the newer one is read and the older one is
				// written. On equal timestamps, file 2 is read.
				if (swap1.lastModified() > swap2.lastModified())
				// read from 1 and write to 2
				{
					inFile = swap1;
					outFile = swap2;
					StoreFileNameIn = name1;
				}
				else
				{
					inFile = swap2;
					outFile = swap1;
					StoreFileNameIn = name2;
				}
			}
			else if (swap1.exists() && swap1.length() > 0)
			// if only 1 is there, that's the read store
			{
				inFile = swap1;
				outFile = swap2;
				StoreFileNameIn = name1;
				// we need to create the contender with no contents
				outFile.createNewFile();
				ObjectCountInStore = 0;
			}
			else if (swap2.exists() && swap2.length() > 0)
			// if only 2 is there, that's the read store
			{
				inFile = swap2;
				outFile = swap1;
				StoreFileNameIn = name2;
				// we need to create the contender with no contents
				outFile.createNewFile();
				ObjectCountInStore = 0;
			}
			// neither file has contents: start with two empty files
			else
			{
				// With no content in either file, both are created empty, file 2 is read and file
				// 1 is written.
				inFile = swap2;
				outFile = swap1;
				StoreFileNameIn = name2;
				inFile.createNewFile();
				outFile.createNewFile();
				ObjectCountInStore = 0;
			}
			StoreFileIn = new BufferedReader(new InputStreamReader(new FileInputStream(inFile),Charset.forName("UTF-8")));
			// PrintStream(File) truncates the output file, so whatever the older file held is
			// replaced by objects saved from now on.
			StoreFileOut = new PrintStream(outFile, "UTF-8");
			StoreIsOpen = true;
			// Clears any partly parsed line left over from a store read earlier.
			RestoredLine = "";
		}
		catch (IOException e)
		{
			EBP.log(true,"HCI001E","EBPPersistent.Init() could not open the object store. Error:"+e.getLocalizedMessage());
		}
	}
	// Reinitialize persistence store into which objects are restored
	@Deprecated
	public synchronized static void ReInit()
	{
		RestoredLine = "";
	}
	// close persistence store
	@Deprecated
	public synchronized static void Finish()
	{
		if (PersistenceDisabled)
			return;
		// Close failures are swallowed, so the store can end up closed with StoreIsOpen still
		// true.
		try
		{
			if (StoreFileIn != null)
			{
				// close and delete the "in" file
				StoreFileIn.close();
				StoreFileIn = null;
				try
				{
					// The input file is deleted on close, leaving only the file just written. The
					// next Init() then reads that file.
					new File(StoreFileNameIn).delete();
				}
				catch (SecurityException e)
				{
				}
			}
			if (StoreFileOut != null)
			{
				// close and save the "out" file
				StoreFileOut.close();
				StoreFileOut = null;
			}
			StoreIsOpen = false;
		}
		catch (Exception e)
		{
		}
	}
	// Swap the persistence store; that is, close and reopen the other
	// file in the current pair. There are already names set up so that
	// this is easy to do (see Init).
	@Deprecated
	public synchronized static void Swap()
	{
		if (PersistenceDisabled)
			return;
		// Finish deletes the file just read, so Init() treats the file just written as the only
		// one with content, reads it, and writes the other.
		Finish();
		ReInit();
		Init();
		// Init() only zeroes the count on some of its branches, so it is reset here after every
		// swap.
		ObjectCountInStore = 0;
	}
	// Swap the persistence store if necessary; that is, if the current
	// store file has more than MAXOBJECTCOUNTINSTORE objects
	@Deprecated
	public synchronized static void CheckSwap()
	{
		if (PersistenceDisabled)
			return;
		// The threshold is strict, so a swap happens only at 1001 saved objects or more.
		if (ObjectCountInStore > MAXOBJECTCOUNTINSTORE)
			Swap();
	}
	// "Marshall" the objects
	@Deprecated
	public synchronized boolean save()
	{
		// return if persistence is disabled, success, because we have nothing to do
		if (PersistenceDisabled)
			return true;

		if (StoreIsOpen)
		{
			// Locks the class, the lock Init, Finish and Swap hold, because the method-level
			// lock only covers this instance. The store is checked again under that lock.
			synchronized (EBPPersistent.class)
			{
				if (!StoreIsOpen)
					return true;
				// Each object is written on one line, wrapped in a tag named for its type.
				// restore() reads these tag names back to pick the class to rebuild.
				if (this instanceof JobClass)
				{
					JobClass aJobClass = (JobClass) this;
					String aJobClassRepr = aJobClass.repr();
					StoreFileOut.print("<jobclass>");
					StoreFileOut.print(aJobClassRepr);
					StoreFileOut.println("</jobclass>");
				}
				else if (this instanceof Initiator)
				{
					Initiator anInitiator = (Initiator) this;
					String anInitRepr = anInitiator.repr();
					StoreFileOut.print("<initiator>");
					StoreFileOut.print(anInitRepr);
					StoreFileOut.println("</initiator>");
				}
				else if (this instanceof JobInput)
				{
					JobInput aJobInput = (JobInput) this;
					String aJobInputRepr = aJobInput.repr();
					StoreFileOut.print("<jobinput>");
					StoreFileOut.print(aJobInputRepr);
					StoreFileOut.println("</jobinput>");
				}
				else if (this instanceof JobGroup)
				{
					JobGroup aJobGroup = (JobGroup) this;
					String aJobGRepr = aJobGroup.repr(true);
					StoreFileOut.print("<jobgroup>");
					StoreFileOut.print(aJobGRepr);
					StoreFileOut.println("</jobgroup>");
				}
				else if (this instanceof JobOutput)
				{
					JobOutput aJobOutput = (JobOutput) this;
					String jobOutRepr = aJobOutput.repr("");
					StoreFileOut.print("<joboutput>");
					StoreFileOut.print(jobOutRepr);
					StoreFileOut.println("</joboutput>");
				}
				else
				{
					EBP.log(true,"HCI001E","EBPPersistent.save() unknown object");
					// The return value here means "nothing written", not failure. false below
					// means an object was written.
					return true;
				}
				// Flush the object out to file
				StoreFileOut.flush();
				ObjectCountInStore++;
			}
			return false;
		}
		return true;
	}
	// "Unmarshall" the objects
	@Deprecated
	public synchronized static Object restore()
	{
		// return if persistence is disabled, success, because we have nothing to do
		if (PersistenceDisabled)
			return null;

		if (StoreIsOpen)
		{
			return restore(StoreFileIn);
		}
		return null;
	}
	
	public synchronized static void restoreAll() {
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			try {
				persistenceService.restoreJobClasses();
				persistenceService.restoreJobInitiators();
				persistenceService.restoreJobInputs();
				persistenceService.restoreJobOutputs();
			}
			catch (Exception e) 
			{
				System.out.println("EBP:  Restore Failed - Error:" + e.getLocalizedMessage());
				System.err.println("EBP:  Restore Failed - Error:" + e.getLocalizedMessage());
				// Both console streams get the message. The rethrow stops a partial restore from
				// being passed over silently.
				throw new RuntimeException("EBP:  Restore incorrect or incomplete - Error:",e);
			}
		}
	}

	public synchronized static void storeDTRSETP(Map<String,String> dtrSetpValues) 
	{		
		persistenceService.storeDTRSETP(dtrSetpValues);
	}


	
	public synchronized static void cleanOldJobInputData(long completedTimeInMillis)
	{
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			try
			{
				List<JobInputDTO> jobInputs=persistenceService.findJobInputsWithLessThanCompleteTimestamp(completedTimeInMillis);
				
				// Rows are removed one at a time. An SQLException stops the loop and is logged, so
				// some rows may already be gone.
				for (JobInputDTO jobInputDTO : jobInputs) {
					persistenceService.removeJobInput(jobInputDTO.persistID);
				}
			}
			catch (SQLException e)
			{
				EBP.log(true,"HCI001E","Clean old jobInput data failed. Error:"+e.getLocalizedMessage());
			}
			
		}
	}

	// "Unmarshall" the objects
	public static String RestoredLine = "";

	@Deprecated
	public synchronized static Object restore(BufferedReader XMLFileReader)
	{
		synchronized (XMLFileReader)
		{
			try
			{
				String newLine;
				StringBuilder restoredPacket = new StringBuilder();
				int startTagStart,
					startTagEnd,
					endTagStart,
					endTagEnd;
				String endTag;
				// A new line is read only when the buffer holds no "<". End of file returns null.
				if (RestoredLine.indexOf("<") < 0)
				{
					newLine = XMLFileReader.readLine();
					if (newLine == null)	// end of file
						return null;
					RestoredLine = newLine + "\n";
				}
				startTagStart = RestoredLine.indexOf("<");
				if (startTagStart < 0)
				{
					return null;
				}
				if (startTagStart > 0)
				{
					// Text before the first tag is discarded.
					RestoredLine = RestoredLine.substring(startTagStart);
					startTagStart = 0;
				}
				startTagEnd = RestoredLine.indexOf(">", startTagStart);
				if (startTagEnd > 0)
				{
					// The closing tag is built from the whole text of the opening tag. For
					// example, "<jobclass>" gives "</jobclass>". An opening tag with attributes
					// would produce a closing tag that never matches.
					endTag = "</" + RestoredLine.substring(startTagStart + 1, startTagEnd) + ">";
					do
					{
						endTagStart = RestoredLine.indexOf(endTag);
						// The test is > 0, not >= 0, so a closing tag at the very start of the
						// buffer does not end the packet. The loop then reads more lines.
						if (endTagStart > 0)
						{
							endTagEnd = endTagStart + endTag.length();
							restoredPacket.append(RestoredLine.substring(0, endTagEnd));
							RestoredLine = RestoredLine.substring(endTagEnd);
							break;
						}
						// The closing tag is not on this line yet, so the line is kept and the
						// next one is read. At end of file, whatever was gathered is parsed as it
						// is.
						restoredPacket.append(RestoredLine);
						newLine = XMLFileReader.readLine();
						if (newLine != null)
							RestoredLine = newLine + "\n";
					}
					while (newLine != null);
				}
				if (restoredPacket.length() == 0)
					return null;
				XMLDoc xmlDoc = new XMLDoc(restoredPacket.toString());
				if ((xmlDoc == null) || !xmlDoc.hasNext())
					return null;
				String aClassName = xmlDoc.nextTag();
				if (aClassName == null)
				{
					// Shows the unread remainder, not the bad packet, and clears it so the next
					// call starts fresh.
					String brokenObjectLine = RestoredLine;
					RestoredLine = "";
					return new String("broken object: " + brokenObjectLine);
				}
				if (aClassName.equals("jobinput"))
				{
					return new JobInput(xmlDoc.nextXMLDoc());
				}
				else if (aClassName.equals("joboutput"))
				{
					return new JobOutput(xmlDoc.nextXMLDoc());
				}
				else if (aClassName.equals("jobgroup"))
				{
					return new JobGroup(xmlDoc.nextXMLDoc());
				}
				else if (aClassName.equals("initiator"))
				{
					return new Initiator(xmlDoc.nextXMLDoc());
				}
				else if (aClassName.equals("jobclass"))
				{
					return new JobClass(xmlDoc.nextXMLDoc());
				}
				else
				{
					// Unknown tag names are dropped and give null, the same result as end of file.
					return null;
				}
			}
			catch (Exception e)
			{
				EBP.log(true,"HCI001E","EBPPersistent.restore() unknown object");
				return null;
			}
		}
	}

	public synchronized static int acquireJobUniqueId() {
		// 0 means "no id" when the database object store is disabled.
		int jobUniqueId=0;
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			jobUniqueId=persistenceService.acquireJobUniqueId();
		}
		return jobUniqueId;
	}
	
	public synchronized static Integer acquireJobUniqueIdFromSequence() {
		return persistenceService.acquireJobUniqueIdFromSequence();
	}
	
	public synchronized static long updateJobUniqueId(Integer uniqueId,String state, String usedBy,long currentJobId,Boolean isAvailable) {
		// 0 is returned without any update when the database object store is disabled.
		long persistId=0;
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			persistId=persistenceService.updateJobUniqueId(uniqueId,state,usedBy,currentJobId,isAvailable);
		}
		return persistId;
	}



}
