/*
 * Carries out table commands for a calling program against records held in Redis, through one
 * shared RedisUtil built at class load from settings that findProperty resolves.
 * call(parameterList) unpacks the command area and picks the role of the second argument by
 * command code. It then trims the key and dispatches: FK reads one record, FG loads a list of
 * matching keys and reads through it, and GN, GP, GF and GL move over that same list. The list,
 * its cursor and the last generic key live in instance fields, so these commands form a sequence
 * only on one TBCALL instance.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.xio.RedisUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class TBCALL implements ICallableProgramGiving {


	/**
	 * Connection settings and the logging switch, fixed once in the static block and shared by
	 * every instance.
	 */
	final static String HOST;
    final static String PORT;
    final static boolean LOG_ENABLED;
	final static RedisUtil REDIS_UTIL;

	/**
	 * Cursor state kept between calls: the keys from the last generic fetch, the table they belong
	 * to, the index of the current entry, and the key variable and text of the current FG
	 * sequence.
	 */
	List<String> resultsFromFetchKey = null;
	String resTableName = "";
	int fetchKeyIndex = -1;
	Variable firstKey = null;
	String firstKeyText = null;

	static {
		// Each setting falls back to a default when nothing is found; a port that is not a decimal
		// integer makes parseInt throw, and class initialization fails.
		String host = findProperty("tblbase.host");
		HOST = null!=host ? host : "redis://localhost";
		String port = findProperty("tblbase.port");
		PORT = null!=port ? port : "6379";
		String logredis = findProperty("logredis");
		// Boolean.valueOf gives true only for the text true in any letter case, so any other value
		// turns logging off.
		LOG_ENABLED = null!=logredis ? Boolean.valueOf(logredis) : false;
		REDIS_UTIL = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
	}
    
	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallableProgramGiving#callGiving()
	 */
	@Override
	public Object callGiving() {
		// The no-argument form does no work and reports a Numeric of 1.
		return new Numeric(1);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallable#call()
	 */
	@Override
	public void call() {
		// Placeholder required by ICallable interface.
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallableProgramGiving#callGiving(com.welbenex.ecs.exec.parameterList)
	 */
	@Override
	public Object callGiving(parameterList param) {
		// Runs the command, then returns a newly built Numeric that carries no result of the
		// command.
		call(param);
		return new Numeric();
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallable#call(com.welbenex.ecs.exec.parameterList)
	 */
	@Override
	public void call(parameterList param) {
		// Argument count decides what is filled. One argument gives only the command area. Two
		// give the command area and a second area whose role the command code decides below. Three
		// give the command area, the I/O area and the key.
		Variable commandArea = null;
		Variable parm2 = null;
		Variable ioArea = null;
		Variable keyInfo = null;
		Variable tableList = null;
		Variable defineArea = null;
		Variable statusArea = null;
		Variable baseName = null;
		Variable altDefArea = null;
		
		if (param != null) {
			if (param.getLength() == 1) {
				commandArea = param.getVariable(0);
			}else if (param.getLength() == 2) {
				commandArea = param.getVariable(0);
				parm2 = param.getVariable(param.getLength() - 1);
			}else if (param.getLength() == 3) {
				commandArea = param.getVariable(0);
				ioArea = param.getVariable(1);
				keyInfo = param.getVariable(2);
			}
			

			Variable commandCode = null;
			Variable tableName = null;
			Variable tableFound = null;

			Variable errorCode = null;
			Variable count = null;

			// The command area is read by position: its first child is the command code, the next
			// sibling the table name, then the found flag, and the children at indexes 4 and 5
			// receive the error code and the record count.
			if (commandArea != null) {
				commandCode = commandArea.getChild();
				Variable childVar2 = commandCode.getSibling();
				tableName = childVar2;
				childVar2 = childVar2.getSibling();
				tableFound = childVar2;

				errorCode =  commandArea.getChild(4);
				count = commandArea.getChild(5);
				
			}
			
			String commandCodeStr = null;
			if(commandCode != null){
				commandCodeStr = commandCode.toText();
			}else {
				commandCodeStr = "";
			}
			
			// With two arguments the second is the I/O area for the fetch and navigation commands,
			// the define area for GD, the base name for CA, OR and IA, and the status area for LS
			// and CS.
			if (parm2 != null) {
				switch(commandCodeStr) {
				
					case "GF":;
					case "GL":;
					case "GN":;
					case "GP":;
					case "FK":;
					case "FC":;
					case "SK":;
					case "FG": ioArea = parm2; break;
					case "GD": {
						defineArea = parm2; 
						if (defineArea != null) {
							// GD fills three define-area fields and sets the found flag to Y
							// without any lookup.
							defineArea.getChild(1).fromText("S");//ds-table-structure
							defineArea.getChild(24).fromText("R");// TDS-wildcard-table-indicator
							defineArea.getChild(25).fromText("N");// TDS-complete-key-indicator
							tableFound.fromText("Y"); //Set indicator to Yes after gd success
						}
						
						break;
					}
					// keyInfo is only set with three arguments, so here altDefArea is null.
					case "CA": { baseName = parm2; altDefArea = keyInfo; break;}
					case "OR": {baseName = parm2; break;}
					case "IA": {baseName = parm2; break;}
					case "LS":{statusArea = parm2; break;}
					case "CS":{statusArea = parm2; break;}
				}
			}
			
			// FG sequence tracking: a repeated FG with the same key text becomes GN, while a
			// different key drops the cached list so fetchByGeneric queries Redis again.
			if ("FG".equalsIgnoreCase(commandCodeStr)) {
				if (firstKey != null && keyInfo != null) {
					if (!firstKeyText.equals(keyInfo.toText())) {
						firstKey = keyInfo;
						firstKeyText = keyInfo.toText();
						resultsFromFetchKey = null;
					}else {
						System.out.println("Fetch NEXT Generic");
						commandCodeStr = "GN";
					}
			   }else if (firstKey == null && keyInfo != null){
				   if (!keyInfo.toText().equals(firstKeyText)) {
					   resultsFromFetchKey = null;
				   }
				   firstKey = keyInfo;
				   firstKeyText = keyInfo.toText();
			   }else {
				   firstKey = null;
			   }
			}else {
				// Any other command ends the FG sequence but keeps firstKeyText for the comparison
				// above.
				firstKey = null;
			}

			// Trailing whitespace is cut, and a key of leading spaces followed by a single
			// asterisk becomes a bare asterisk, so '   *' becomes '*'.
			String key = (keyInfo != null) ? keyInfo.toText().replaceAll("\\s+$", "") : null;
			
			if (key != null){
				key = key.replaceAll("^(\\s+)(\\*)$", "$2");
			}

			// The check uses contains rather than equals, so any code holding LS or CS skips it; a
			// blank table name is only logged, and processing goes on.
			if(!commandCodeStr.contains("LS") && !commandCodeStr.contains("CS")){
				if(tableName.toText().trim().length() == 0){
					log("** TableName is blank");
				}
			}


			List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey: null;


			// A change of table name empties the shared key list in place; resultList is that same
			// list, so the next FG finds it empty and fetches keys anew.
			if(tableName.toText().trim().length() != 0){
				if( resTableName.compareTo(tableName.toText()) !=0 ){
					if (resultList != null) {
						resultList.clear();
					}
					resTableName = tableName.toText();
				}
			}

			// Codes outside FK, FG, GF, GL, GN and GP only print a label or do nothing.
			switch (commandCodeStr) {

				case "OR":System.out.println("Open For Read");break;
				case "CL":System.out.println("Close Table");break;
				case "RL":System.out.println("Release Table");break;
				case "ST":System.out.println("Store Table");break;
				case "MT":System.out.println("Empty Table");break;
				case "XT":System.out.println("Eliminate Table");break;
				case "DT":System.out.println("Define Table");break;
				case "OW":System.out.println("Open For Write");break;
				case "VS":System.out.println("Virtual System");break;
				case "FK": {
					// The two-argument form has no key argument; the key is in the I/O area.
					fetchByKey(ioArea, key != null ? key : ioArea.toText().replaceAll("\\s+$", ""), tableName, tableFound, errorCode, count);
					break;
				}
			   case "FG":{
			   	fetchByGeneric(ioArea, tableName, tableFound, errorCode, count, key, resultList);
				break;
			   }
			   case "GF": {
				getFirst(ioArea, tableFound, errorCode);
				break;
				}
			   case "GL" :{
				getLast(ioArea, tableFound, errorCode);
				break;
				}
			   case "GN":{
			   	getNext(ioArea, tableFound, errorCode, count);
				break;
			   }
			   case "GP": {
				getPrevious(ioArea, tableFound, errorCode, count);
				break;
			   }
			   case "LS":break;
			}
		}
	}

	//Fetch a single record by its key
	private void fetchByKey(Variable ioArea,String keyInfo, Variable tableName, Variable tableFound, Variable errorCode, Variable count) {

			// On a hit, the found flag is set to Y, error to 0 and count to 1, and the record goes
			// to the I/O area. On a miss, the flag is N, count 0 and error 100, and the I/O area
			// is not written.
			String fetchedRecordByKey = REDIS_UTIL.fetchByKey(tableName.toText().trim(), keyInfo);
			if (Objects.nonNull(fetchedRecordByKey)) {
				log("FK: Record found by key(" + fetchedRecordByKey + ")");
				tableFound.fromText("Y");
				errorCode.fromInt(0);
				count.fromInt(1);
				ioArea.fromText(fetchedRecordByKey);
			} else {
				log("FK: No record found!");
				tableFound.fromText("N");
				count.fromInt(0);
				errorCode.fromInt(100);
			}


	}

	//Fetch ALL Keys by generic or wildcard
	private void fetchByGeneric(Variable ioArea, Variable tableName, Variable tableFound, Variable errorCode, Variable count, String key, List<String> resList) {

			// A non-empty cached list is reused with its cursor where it stands; otherwise the
			// matching keys are fetched for the trimmed table name and the cursor restarts at 0.
			if(resList != null && !resList.isEmpty()) {
				resultsFromFetchKey = resList;
			}else {
				resultsFromFetchKey = REDIS_UTIL.getFetchByGeneric(tableName.toText().trim(), key);
				fetchKeyIndex = 0;
			}
			
			if (Objects.nonNull(resultsFromFetchKey) && !resultsFromFetchKey.isEmpty()) {

				log("FG: Records found. size(" + resultsFromFetchKey.size() + ")");
				log("FG: Records index: " + String.valueOf(fetchKeyIndex));
				// Past the end, the cursor is pinned to the last entry, the flag is set to N and
				// count to the list size, and the error code is left as it was.
				if(fetchKeyIndex >= resultsFromFetchKey.size()) {
					fetchKeyIndex = resultsFromFetchKey.size()-1;
					log("FG: Ran out of records");
					tableFound.fromText("N");
					count.fromInt(resultsFromFetchKey.size());
					return;
				}else {
					tableFound.fromText("Y");
					errorCode.fromInt(0);
				}
				List<String> keyList = resultsFromFetchKey;
				
				// Reads the entry under the cursor, reports its 1-based position as count, then
				// advances. With three keys, a first FG reads key 0, sets count 1 and leaves the
				// cursor at 1. List entries are fetched by key alone, without the table name.
				String nextRecord = REDIS_UTIL.fetchByKey(keyList.get(fetchKeyIndex));
				count.fromInt(fetchKeyIndex + 1);
				log("FG: Fetch By Generic record (" + nextRecord + ")");
				fetchKeyIndex++;
				ioArea.fromText(nextRecord);


			} else {
				// A null or empty key list gives flag N, count 0 and error 100.
				log("FG: No record found!");
				tableFound.fromText("N");
				count.fromInt(0);
				errorCode.fromInt(100);
			}


	}

	//GP
	private void getPrevious(Variable ioArea, Variable tableFound, Variable errorCode, Variable count) {

		// The I/O area is given null first; on the miss path nothing else is written, and the
		// flag, count and error are left unchanged.
		ioArea.fromText(null);

		if (resultsFromFetchKey != null && resultsFromFetchKey != null && !resultsFromFetchKey.isEmpty()) {
			// Steps back one but never below 0, so GP at the first entry rereads it: cursor 0
			// stays 0 and count becomes 1.
			fetchKeyIndex = fetchKeyIndex - 1 < 0 ? 0 : fetchKeyIndex - 1;
			String prevKey = resultsFromFetchKey.get(fetchKeyIndex);
			String prevRecord = REDIS_UTIL.fetchByKey(prevKey);
			log("GP: Get Previous prevKey(" + prevKey + ") prevRecord(" + prevRecord + ")");
			count.fromInt(fetchKeyIndex + 1);
			tableFound.fromText("Y");
			errorCode.fromInt(0);
			ioArea.fromText(prevRecord);
			
		}else {
			log("GP: No record found!");
		}


		
	}

	//GN
	private void getNext(Variable ioArea, Variable tableFound, Variable errorCode, Variable count) {
		ioArea.fromText(null);
		List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey: null;

		if (resultsFromFetchKey != null && resultsFromFetchKey != null && !resultsFromFetchKey.isEmpty()) {
			// Unlike FG, GN advances before reading, so it returns the entry after the current
			// cursor.
			fetchKeyIndex++;
			
			// With three keys and the cursor at 2, the step gives 3, which is set back to 2; count
			// becomes 3, the flag N, and no record is written.
			if(fetchKeyIndex >= resultsFromFetchKey.size()) {
				fetchKeyIndex = resultsFromFetchKey.size()-1;
				log("GN: Ran out of records");
				tableFound.fromText("N");
				count.fromInt(resultsFromFetchKey.size());
				return;
			}

			String nextKey = resultsFromFetchKey.get(fetchKeyIndex);
			String nextRecord = REDIS_UTIL.fetchByKey(nextKey);
			log("GN: Get Next nextKey(" + nextKey + ") nextRecord(" + nextRecord + ")");	
			
			
			count.fromInt(fetchKeyIndex+1);
			tableFound.fromText("Y");
			errorCode.fromInt(0);
			ioArea.fromText(nextRecord);
		}else {
			// Without a list, the flag is N and count 0, and the error code is not touched.
			log("GN: No record found!");
			tableFound.fromText("N");
			count.fromInt(0);
		}
	}

	//GF
	private void getFirst(Variable ioArea, Variable tableFound, Variable errorCode) {
		// The flag starts at N and becomes Y only when the list has entries; GF reads entry 0
		// without moving the cursor or setting the count.
		ioArea.fromText(null);
		tableFound.fromText("N");
		

		if (resultsFromFetchKey != null && resultsFromFetchKey != null && !resultsFromFetchKey.isEmpty()) {
			new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
			String firstKey = resultsFromFetchKey.get(0);
			String firstRecord = REDIS_UTIL.fetchByKey(firstKey);
			log("GF: Get First firstKey(" + firstKey + ") firstRecord(" + firstRecord + ")");
			
			
			tableFound.fromText("Y");
			errorCode.fromInt(0);
			ioArea.fromText(firstRecord);
		}else {
			log("GF: No record found!");
		}
	}

	//GL
	private void getLast(Variable ioArea, Variable tableFound, Variable errorCode) {
		ioArea.fromText(null);
		List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey: null;

		if (resultsFromFetchKey != null && resultsFromFetchKey != null && !resultsFromFetchKey.isEmpty()) {
			// GL reads the final entry through its own RedisUtil built from the same settings,
			// leaving the cursor and count as they were.
			RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
			
			String lastKey = resultsFromFetchKey.get(resultList.size()-1);
			String lastRecord = redisUtil.fetchByKey(lastKey);
			log("GL: Get Last lastKey(" + lastKey + ") lastRecord(" + lastRecord + ")");

			tableFound.fromText("Y");
			errorCode.fromInt(0);
			ioArea.fromText(lastRecord);
		}else {
			log("GL: No record found!");
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallable#cancel()
	 */
	@Override
	public void cancel() {
	
	}
	
	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.ICallable#redirectCall()
	 */
	@Override
	public String redirectCall() {
		return null;
	}
	
	private static void log(String line) {
		// Prints to standard out only when logging was enabled at class load.
		if(LOG_ENABLED) {
			System.out.println(line);
        }
		
	}
	

	private static String findProperty(String key) {
		// Stops at the first hit, in this order: JVM system properties, the runtime's global
		// parameters, then deploy.properties on the classpath.
		String prop = System.getProperty(key);
		if(prop == null) {
			prop = RuntimeEnvironment.getGlobalParameter(key);
			if(prop == null) {
				try (InputStream input = TBCALL.class.getClassLoader().getResourceAsStream("deploy.properties")) {
	                Properties prop2 = new Properties();
	                // A missing file or a read error is reported on standard error and leaves the
	                // result null, so the caller's default applies.
	                if (input == null) {
	                    System.err.println("Unable to find deploy.properties on classpath");
	                } else {
	                    prop2.load(input);
	                    prop = prop2.getProperty(key);
	                }
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
			}
		}
		return prop;
	}
}
