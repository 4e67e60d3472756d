package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * FileControlProtocolFILE is a FileControlProtocol implementation based on
 * files.
 */
public class FileControlProtocolFILE implements FileControlProtocol {

	/**
	 * key is the filename as passed in
	 */
	private Hashtable<String, FileControlFILE> datasets = new Hashtable<String, FileControlFILE>();
	/**
	 * Shared by every instance; once set TRUE it is never reset, so the "sql." environment pairs
	 * are copied into system properties only once per JVM.
	 */
	private static Boolean EnvInitted = Boolean.FALSE;

	// create datasets where key is external_filename
	// throw error if no DCB can be found for the file
	private FileControlFILE getDataset(String filename, TransactionEnvironment env) {
		FileControlFILE dataset = datasets.get(filename);
		String requestedName = filename;
		if (dataset != null)
			return dataset;

		// The flag is set before the synchronized block, so one thread can skip ahead while
		// another is still copying the "sql." pairs.
		if (!EnvInitted) {
			EnvInitted = Boolean.TRUE;
			// These come from the environment
			synchronized (EnvInitted) {
				// The environment is read as one string of "key=value" pairs joined by ", "; a
				// value that itself contains ", " is split into pieces.
				String[] envKeyValues = env.getAllEnvironmentKeyValuePairs().split(", ");
				for (String aPair : envKeyValues) {
					if (aPair.startsWith("sql.")) {
						// Splitting with limit 2 keeps any '=' inside the value, e.g.
						// "sql.url=a=b" gives key "sql.url" and value "a=b".
						String[] aNameValue = aPair.split("=", 2);
						if (aNameValue.length == 2) {
							System.setProperty(aNameValue[0], aNameValue[1]);
						}
					}
				}
			}
		}
		
		// If we get here, we need to open the file
		String[] tmp;
		// Everything before the last ':' is a protocol list, e.g. "VDB:dir/CUST;x;A=1" gives
		// protocols ["VDB"] and "dir/CUST;x;A=1" as the rest.
		tmp = filename.split(":");
		String[] protocols;
		if (tmp.length > 1)
			protocols = Arrays.copyOfRange(tmp, 0, tmp.length-1);
		else
			protocols = new String[0];
		
		// After ';', element 0 is the path and the rest are DCB attributes; the first attribute is
		// skipped later, so "dir/CUST;x;A=1" yields only A=1.
		tmp = tmp[tmp.length -1].split(";");
		String[] DCBAttrs;
		if (tmp.length > 1)
			DCBAttrs = Arrays.copyOfRange(tmp, 1, tmp.length);
		else
			DCBAttrs = new String[0];
		
		
		// A path without a separator is looked up in the current directory and its whole text
		// becomes the dataset name.
		int index = tmp[0].lastIndexOf(File.separatorChar);
		
		String dcbFilepath;
		String datasetName;
		if (index >= 0) {
			dcbFilepath = tmp[0];
			datasetName = tmp[0].substring(index + 1).toUpperCase();
		} else {
			dcbFilepath = "." + File.separator + tmp[0]; // look in current dir
			datasetName = tmp[0].toUpperCase();
		}
		
		boolean isADatabaseFileProtocol = false;

		// See if its in the envParms. Need to extract the ones
		// that have datasetName in them and => a DCB.
		Properties envDCBprops = new Properties();
		// Environment keys that start with "<DATASETNAME>-" (matched case-insensitively) are taken
		// as DCB properties for this dataset.
		String dsnDCB = datasetName.toUpperCase() + "-"; // concat with "DCBProperty=value"

		String[] envKeyValues = env.getAllEnvironmentKeyValuePairs().split(", ");
		for (String aPair : envKeyValues) {
			if (aPair.toUpperCase().startsWith(dsnDCB)) {
				String[] keyValue = aPair.split("=", 2);
				if (keyValue.length == 2) {
					// Any value starting with "VDB:" collapses to "VDB", so the dataset is treated
					// as database-backed.
					if (keyValue[1].startsWith("VDB:") || keyValue[1].startsWith("vdb:"))
						keyValue[1] = "VDB";
					envDCBprops.setProperty(keyValue[0], keyValue[1]);
					if (keyValue[1].equalsIgnoreCase("VDB") || keyValue[1].equalsIgnoreCase("VSQL"))
						isADatabaseFileProtocol = true;
				}
			} else if (aPair.startsWith("dcb.")) {
				String[] keyValue = aPair.split("=", 2);
				if (keyValue.length == 2)
					System.setProperty(keyValue[0], keyValue[1]);
			}
		}

		DCB dcbInfo;
		// Lookup order for the DCB: environment properties first, then inline ';' attributes, then
		// an existing .dcb file, then the protocol list; with none of these the open fails.
		if (envDCBprops.size() <= 0) {
			// Not a GDS or file in the Environment.
			if (DCBAttrs.length > 1) {
				// Passed in the DCB
				Properties props = new Properties();
				// Starts at 1 because the first attribute after the path is ignored.
				for (int i = 1; i < DCBAttrs.length; i++) {
					String[] nameValue = DCBAttrs[i].split("=", 2);
					if (nameValue.length == 2)
						props.setProperty(datasetName + "-" + nameValue[0], nameValue[1]);
					// Runs once per attribute, and index is the last separator position in the
					// path; when the path had no separator the name is left as is.
					if (index >= 0)
						filename = filename.substring(0, index);
				}

				dcbInfo = DCBFactory.getInstance(datasetName, dcbFilepath);
				dcbInfo.merge(props);
			} else if (DCB.exists(datasetName, filename)) {
				dcbInfo = DCBFactory.getInstance(datasetName, filename, false);
				//merge the new DCB into the system properties
				Properties p = dcbInfo.getProperties();
				// Existing system properties win; DCB values only fill in keys that are not yet
				// set.
				p.forEach((key, value) -> {
					if (System.getProperty((String) key) == null) {
						System.setProperty((String) key, (String) value);
					}
				});
				//merge the DCB properties into the environment
				p.forEach((key, value) -> {
					// Same rule for the environment: parameters already present are kept.
					if (env.getParameter((String) key) == null) {
						env.setParameter((String) key, (String) value);
					}
				});
				
			} else if (protocols.length > 0){
			    // With no .dcb file, the DCB is built only from the protocol names; "VDB" also
			    // forces VS organization and INDEXED orientation.
			    dcbInfo = DCBFactory.getInstance();
			    for (int i = 0; i < protocols.length; i++) {
			    	try {
				        dcbInfo.addProtocol(protocols[i]);
				                if ("VDB".equalsIgnoreCase(protocols[i])) {
				                    dcbInfo.setOrganization(DCB.Organization.VS);
				                    dcbInfo.setOrientation(DCB.Orientation.INDEXED);
				                }
	        		} catch (DCB.InvalidDCBException e) {
					throw new TransactionException("Cannot open .dcb file for dataset '" + dcbFilepath
							+ "', which should be in the FCT entry's directory path"
							+ " or DCB related properties in deploy.properties; "
							+ "use CREaTE from Eclipse or IDCAMS from EBP to DEFINE CLUSTER(NAME(" + datasetName +  ")...",TransactionException.FILENOTFOUND);
					}

			    }
			} else {
				throw new TransactionException("Cannot open .dcb file for dataset '" + dcbFilepath
						+ "', which should be in the FCT entry's directory path"
						+ " or DCB related properties in deploy.properties; "
						+ "use CREaTE from Eclipse or IDCAMS from EBP to DEFINE CLUSTER(NAME(" + datasetName +  ")...",TransactionException.FILENOTFOUND);				}
		
			// Database detection by protocol runs only when no environment DCB properties were
			// found; otherwise it came from the "VDB"/"VSQL" values above.
			for (String aProtocol : protocols) {
			    if (aProtocol.equalsIgnoreCase("VDB") || aProtocol.equalsIgnoreCase("VSQL")) {
			        isADatabaseFileProtocol = true;
			        break;
			    }
			}
		} else {
			dcbInfo = DCBFactory.getInstance(datasetName, dcbFilepath);
			dcbInfo.merge(envDCBprops);
		}
		
		String[] possibleConnectionNames = null;
		if (isADatabaseFileProtocol) {
		    // Connection names to try come from the lowercased dataset name split on '.', followed
		    // by "file"; e.g. "PROD.CUST" gives ["prod", "cust", "file"].
		    tmp = datasetName.toLowerCase().split("\\.");

		    possibleConnectionNames = new String[tmp.length + 1];
		    System.arraycopy(tmp, 0, possibleConnectionNames, 0, tmp.length);
		    possibleConnectionNames[tmp.length] = "file";
		}
		
		// possibleConnectionNames stays null for datasets that are not database-backed.
		FileControlFILE ret = new FileControlFILE(dcbInfo, possibleConnectionNames);
		
		// Now save it
		datasets.put(requestedName, ret);

		return ret;
	}// getDataSet


	/**
	 * Only makes sure the dataset is loaded; no record lock is released here.
	 * 
	 * @param filename name of target dataset.
	 * @param token token returned by read command.
	 */
	@Override
	public void unlock(TransactionEnvironment env, String filename, IDatatype token, String sysId) {
		// Opening the dataset is the only effect; a bad filename still raises the open error.
		getDataset(filename, env);
	}

	@Override
	public void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength,
			boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer(
				"filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength +
				". generic=" + generic + ". reqId=" + reqId + ". sysId=" + sysId +
				". compareMode=" + compareMode + ". keyMode=" + keyMode
			+ ". ");

		// Ending the old browse before starting means the same reqId can be reused for the new
		// position.
		FileControlFILE dataset = getDataset(filename,env);
		dataset.endBr(env, reqId, sysId);
		// the browse now ends
		// and we start from scratch

		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId,
			String sysId, int compareMode, int keyMode) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer(
				"filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength +
				". generic=" + generic + ". reqId=" + reqId + ". sysId=" + sysId +
				". compareMode=" + compareMode + ". keyMode=" + keyMode
			+ ". ");

		FileControlFILE dataset = getDataset(filename, env);
		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void endBr(TransactionEnvironment env, String filename, String reqId, String sysId) {
		FileControlFILE dataset = getDataset(filename,env);
		dataset.endBr(env, reqId, sysId);

	}

	/**
	 * Write a record to the dataset, MassInsert option.
	 */
	@Override
	public void write(TransactionEnvironment env, String filename, boolean massInsert, byte[] from,
			int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		FileControlFILE dataset = getDataset(filename,env);
		dataset.write(env, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);

	}

	/**
	 * Updates a record that has been read for concurrent update.
	 * 
	 * @param filename name of target dataset.
	 * @param token token returned by read command.
	 * @param from contains data to update within the given token record.
	 * @param length number of bytes to update.
	 * @param sysId indicates remote dataset: empty for local.
	 */
	@Override
	public void rewrite(TransactionEnvironment env, String filename, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		FileControlFILE dataset = getDataset(filename,env);
		dataset.rewrite(env, token, from, length, sysId, noSuspend);

	}

	/**
	 * Reads a single record.
	 * 
	 * @param filename name of target dataset.
	 * @param readMode integer value specifying READ_EQUAL, or READ_GENERIC, etc.
	 * @param token token filled with record data.
	 * @param length record length.
	 * @param keyField data used for key-based access modes.
	 * @param keyLength number of bytes within keyField to use.
	 * @param generic pass true if partial-key search is intended, used by datasets
	 *                that support search by generic key.
	 * @param sysId indicates remote dataset: empty for local.
	 * @param keyMode key type used for the access.
	 * @param compareMode FCREADEQUAL,FCREADGTEQUAL,FCREADGT
	 * @return the record read
	 */
	@Override
	public byte[] read(TransactionEnvironment env, String filename, int readMode, IDatatype token, 
		int length, IDatatype keyField, int keyLength, boolean generic, String sysId,
				int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlFILE dataset = getDataset(filename,env);
		return dataset.read(env, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);

	}

	/**
	 * Reads next record from most recent dataset position.
	 * 
	 * @param filename name of target dataset.
	 * @param readMode integer value specifying READ_EQUAL, or READ_GENERIC, etc.
	 * @param token token filled with record data.
	 * @param length record length.
	 * @param keyField data used for key-based access modes.
	 * @param keyLength   original key length to use, typically same as that used
	 *                    for STARTBR.
	 * @param reqId       EndBR reference ID, must match existing BR and dataset,
	 *                    sysId.
	 * @param sysId       indicates remote dataset: empty for local.
	 * @param keyMode key type used for the access.
	 *                
	 * @return the record read
	 */
	@Override
	public byte[] readNext(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.readNext(env, readMode,  token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);

	}

	/**
	 * Reads previous record from most recent dataset position.
	 * 
	 * @param filename    name of target dataset.
	 * @param token       token filled with record data.
	 * @param length      record length.
	 * @param keyField    data used for key-based access modes.
	 * @param keyLength   original key length to use, typically same as that used for STARTBR.
	 * @param reqId       EndBR reference ID, must match existing BR and dataset, sysId.
	 * @param sysId       indicates remote dataset: empty for local.
	 * @param keyMode 	  key type used for the access.
	 * 
	 * @return a byte array
	 */
	@Override
	public byte[] readPrev(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.readPrev(env, readMode,  token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);

	}

	/**
	 * Deletes a single record.
	 * 
	 * @param filename name of target dataset.
	 * @param token token returned by read command.
	 * @param keyField data used for key-based access modes.
	 * @param keyLength number of bytes within keyField to use.
	 * @param generic pass true if partial-key search is intended, used by datasets
	 *                that support search by generic key.
	 * @param sysId indicates remote dataset: empty for local.
	 * @param keyMode key type used for the access.
	 * 
	 * @return return code of the dataset delete
	 */
	@Override
	public int delete(TransactionEnvironment env, String filename, IDatatype token, IDatatype keyField, int keyLength,
			boolean generic, String sysId, boolean noSuspend, int keyMode) {
		FileControlFILE dataset = getDataset(filename,env);
		return dataset.delete(env, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);

	}
}
