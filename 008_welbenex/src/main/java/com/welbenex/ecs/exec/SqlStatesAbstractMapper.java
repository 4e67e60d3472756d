/*
 * Keeps a list of SqlStateMap entries that a subclass's initialize fills, and looks entries up by
 * source state or by numeric error code, returning the first match or null. getMessage finds an
 * entry by the exception's error code. It then fills a new SqlStateMap's target message with
 * values taken from the exception text, using the entry's source message as a template with ${n}
 * placeholders. getStateFromErrorCode searches the list first and falls back to a fixed table of
 * codes and ranges when nothing matches.
 */
package com.welbenex.ecs.exec;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SqlStatesAbstractMapper implements SqlStatesMapper {

	/**
	 * Entries are scanned in insertion order and the first match wins, so a later entry with the
	 * same source state or code is never returned.
	 */
	protected ArrayList<SqlStateMap> sqlStatesMap = new ArrayList<SqlStateMap>();
	
	/**
	 * Must run before any lookup; until the list is filled every list search misses, and
	 * getStateFromErrorCode answers only from the fixed table.
	 */
	@Override
	abstract public void initialize();	
	
	@Override
	public SqlStateMap getStateMap(String srcState) {
		for(SqlStateMap ssm : this.sqlStatesMap) {
			if(ssm.getSourceState().equals(srcState)) return ssm;
		}
		return null;
	}
	
	public SqlStateMap getStateMap(int srcErrorCode) {
		for(SqlStateMap ssm : this.sqlStatesMap) {
			// The null check is needed because comparing the Integer with an int unboxes it, which
			// would throw for an entry that has no code.
			if(ssm.getSourcecode() != null && ssm.getSourcecode() == srcErrorCode) return ssm;
		}
		return null;
	}
	
	@Override
	public SqlStateMap getMessage(SQLException e) {
		// Only the vendor error code is used here, not the exception's SQL state; null comes back
		// when no entry has that code or the exception has no message.
		SqlStateMap ssm = getStateMap(e.getErrorCode());
		if(ssm != null) {
			// The target message is written on this new instance, not on the list entry that was
			// found.
			ssm = new SqlStateMap(ssm);
			String givenMessage = e.getMessage();
			if(ssm != null && givenMessage != null) {
				return transferMessageVariables(ssm, givenMessage.trim());
			}
		}
		return null;
	}
	
	private SqlStateMap transferMessageVariables(SqlStateMap statemap, String inputMessage) {
		String srcMsg = statemap.getSourceMessage().trim();
		if(srcMsg == null || srcMsg.length() == 0 || inputMessage.length() == 0) return statemap;
		// Text around a placeholder is limited to these characters, so a $ or any other character
		// outside the class ends the prefix or suffix; the same class becomes the capture group in
		// each built regex.
		final String ALLCHARS="([a-zA-Z0-9()_/:\\.\\- ]*)";
		Pattern allSubs = Pattern.compile(ALLCHARS + "\\$\\{(\\d)}" + ALLCHARS);
		StringBuffer sb = new StringBuffer();
		Matcher m = null;
		try {
			HashMap<Integer,String> hmap = new HashMap<Integer,String>();
			char[] outBuffer = new char[72];
			Arrays.fill(outBuffer, ' ');
			int outIdx=0;
			m = allSubs.matcher(srcMsg);
			// Each find yields one placeholder with its surrounding text; with two placeholders
			// the first match's suffix runs up to the next $, so the second match's prefix can be
			// empty.
			while (m.find()) {
				m.groupCount();
				m.group(1);
				m.group(2);
				m.group(3);
				if(m.groupCount() == 3) {
					sb.append(m.group(1));
					sb.append(ALLCHARS);
					sb.append(m.group(3));
					// Keyed by the single placeholder digit; a digit used twice keeps only the
					// later pattern.
					hmap.put(Integer.parseInt(m.group(2)), sb.toString());
					sb = new StringBuffer();
				}
			}
			if(hmap.size() > 0) {
				// Placeholders are fetched as 1 through the map size, so they must be numbered
				// consecutively from 1; a gap makes get return null, Pattern.compile throw, and
				// the catch below leave the target message unchanged.
				for(int idx = 1; idx <= hmap.size(); idx++) {
					String pattern = hmap.get(idx);
					Pattern p = Pattern.compile(pattern);
					m = p.matcher(inputMessage);
					m.groupCount();
					while (m.find()) {
						String str = m.group(1);
						int strIdx = 0;
						for(; outIdx < outBuffer.length && strIdx < str.length();) outBuffer[outIdx++] = str.charAt(strIdx++);
						// buffer full: mark the end in the last position
						if(outIdx >= outBuffer.length) {
							outBuffer[outIdx - 1] = '\u00ff';
							// This leaves only the while loop; later placeholders copy nothing and
							// just mark the last position again, so the buffer stays full.
							break;
						}
						else outBuffer[outIdx++] = '\u00ff';
					}
				}
				// Reached only when the template had at least one placeholder; otherwise the entry
				// keeps the target message it already had.
				statemap.setTargetMessage(new String(outBuffer));
			}
		}catch (Exception e) {
			// Any failure is logged, and the entry is returned without a new target message.
			SqlContext.log(e);
		}
		return statemap;
	}
	
	/**
	 * Unlike getMessage, a list hit returns the stored entry itself rather than a new instance.
	 */
	@Override
	public SqlStateMap getStateFromErrorCode(int errorCode) {
		for(SqlStateMap stm : this.sqlStatesMap) {
			if(stm.getSourcecode() != null && stm.getSourcecode().equals(errorCode)) return stm;
		}
		return getStatesFromOriginalErrorCode(errorCode);
	}

	/**
	 * Exact codes in the switch are tested before any range, so a listed code inside a range takes
	 * the listed state: 1403 gives "02000" even though 1400–1489 maps to "72000". Each call
	 * returns a new SqlStateMap whose target state is the only value set here.
	 */
	public SqlStateMap getStatesFromOriginalErrorCode(int errorCode) {
		SqlStateMap stm = new SqlStateMap();
		switch (errorCode) {
		case 0:
			return stm.setTargetState("00000");
		case 1:
			return stm.setTargetState("23000");
		case 22:
		case 251:
		case 1031:
		case 1490:
		case 1491:
		case 1492:
		case 1493:
			return stm.setTargetState("42000");
		case 911:
		case 1425:
			return stm.setTargetState("22019");
		case 1001:
		case 1002:
		case 1003:
		case 1410:
		case 2114:
		case 2117:
		case 2118:
		case 2122:
			return stm.setTargetState("24000");
		case 1024:
		case 1488:
			return stm.setTargetState("22023");
		case 1095:
		case 1403:
			return stm.setTargetState("02000");
		case 1401:
		case 1406:
			return stm.setTargetState("22001");
		case 1402:
			return stm.setTargetState("44000");
		case 1405:
		case 2124:
			return stm.setTargetState("22002");
		case 1411:
			return stm.setTargetState("22022");
		case 1424:
			return stm.setTargetState("22025");
		case 1426:
		case 1438:
		case 1455:
		case 1457:
			return stm.setTargetState("22003");
		case 1427:
		case 2112:
			return stm.setTargetState("21000");
		case 1476:
			return stm.setTargetState("22012");
		case 1479:
		case 1480:
			return stm.setTargetState("22024");
		case 2091:
		case 2092:
			return stm.setTargetState("40000");
		case 2100:
			return stm.setTargetState("82100");
		case 2101:
			return stm.setTargetState("82101");
		case 2102:
			return stm.setTargetState("82102");
		case 2103:
			return stm.setTargetState("82103");
		case 2104:
			return stm.setTargetState("82104");
		case 2105:
			return stm.setTargetState("82105");
		case 2106:
			return stm.setTargetState("82106");
		case 2107:
			return stm.setTargetState("82107");
		case 2108:
			return stm.setTargetState("82108");
		case 2109:
			return stm.setTargetState("82109");
		case 2110:
			return stm.setTargetState("82110");
		case 2111:
			return stm.setTargetState("82111");
		case 2113:
			return stm.setTargetState("82112");
		case 2115:
			return stm.setTargetState("82113");
		case 2116:
			return stm.setTargetState("82114");
		case 2119:
			return stm.setTargetState("82115");
		case 2120:
			return stm.setTargetState("82116");
		case 2121:
			return stm.setTargetState("08003");
		case 2123:
			return stm.setTargetState("82118");
		case 2125:
			return stm.setTargetState("82119");
		case 2126:
			return stm.setTargetState("07008");
		case 2127:
			return stm.setTargetState("81120");
		case 2129:
			return stm.setTargetState("82121");
		case 2130:
			return stm.setTargetState("82122");
		}
		// check ranges
		if (errorCode >= 3000 && errorCode <= 3099)
			return stm.setTargetState("0A000");
		// The ranges below don't overlap one another, so their order doesn't change the result;
		// 2128 is handled as a single value among them.
		if (errorCode >= 1800 && errorCode <= 1899)
			return stm.setTargetState("22008");
		if (errorCode >= 4000 && errorCode <= 4019)
			return stm.setTargetState("22023");
		if (errorCode >= 2290 && errorCode <= 2299)
			return stm.setTargetState("23000");
		if (errorCode >= 900 && errorCode <= 999)
			return stm.setTargetState("42000");
		if (errorCode >= 1700 && errorCode <= 1799)
			return stm.setTargetState("42000");
		if (errorCode >= 1900 && errorCode <= 2099)
			return stm.setTargetState("42000");
		if (errorCode >= 2140 && errorCode <= 2289)
			return stm.setTargetState("42000");
		if (errorCode >= 2420 && errorCode <= 2424)
			return stm.setTargetState("42000");
		if (errorCode >= 2450 && errorCode <= 2499)
			return stm.setTargetState("42000");
		if (errorCode >= 3276 && errorCode <= 3299)
			return stm.setTargetState("42000");
		if (errorCode >= 4040 && errorCode <= 4059)
			return stm.setTargetState("42000");
		if (errorCode >= 4070 && errorCode <= 4099)
			return stm.setTargetState("42000");
		if (errorCode >= 370 && errorCode <= 429)
			return stm.setTargetState("60000");
		if (errorCode >= 600 && errorCode <= 899)
			return stm.setTargetState("60000");
		if (errorCode >= 6430 && errorCode <= 6449)
			return stm.setTargetState("60000");
		if (errorCode >= 7200 && errorCode <= 7999)
			return stm.setTargetState("60000");
		if (errorCode >= 9700 && errorCode <= 9999)
			return stm.setTargetState("60000");
		if (errorCode >= 18 && errorCode <= 35)
			return stm.setTargetState("61000");
		if (errorCode >= 50 && errorCode <= 68)
			return stm.setTargetState("61000");
		if (errorCode >= 2376 && errorCode <= 2399)
			return stm.setTargetState("61000");
		if (errorCode >= 4020 && errorCode <= 4039)
			return stm.setTargetState("61000");
		if (errorCode >= 100 && errorCode <= 120)
			return stm.setTargetState("62000");
		if (errorCode >= 440 && errorCode <= 569)
			return stm.setTargetState("62000");
		if (errorCode >= 150 && errorCode <= 159)
			return stm.setTargetState("63000");
		if (errorCode == 2128)
			return stm.setTargetState("63000");
		if (errorCode >= 2700 && errorCode <= 2899)
			return stm.setTargetState("63000");
		if (errorCode >= 3100 && errorCode <= 3199)
			return stm.setTargetState("63000");
		if (errorCode >= 6200 && errorCode <= 6249)
			return stm.setTargetState("63000");
		if (errorCode >= 200 && errorCode <= 369)
			return stm.setTargetState("64000");
		if (errorCode >= 1100 && errorCode <= 1250)
			return stm.setTargetState("64000");
		if (errorCode >= 6500 && errorCode <= 6599)
			return stm.setTargetState("65000");
		if (errorCode >= 6000 && errorCode <= 6149)
			return stm.setTargetState("66000");
		if (errorCode >= 6250 && errorCode <= 6429)
			return stm.setTargetState("66000");
		if (errorCode >= 6600 && errorCode <= 6999)
			return stm.setTargetState("66000");
		if (errorCode >= 12100 && errorCode <= 12299)
			return stm.setTargetState("66000");
		if (errorCode >= 12500 && errorCode <= 12599)
			return stm.setTargetState("66000");
		if (errorCode >= 430 && errorCode <= 439)
			return stm.setTargetState("67000");
		if (errorCode >= 570 && errorCode <= 599)
			return stm.setTargetState("69000");
		if (errorCode >= 7000 && errorCode <= 7199)
			return stm.setTargetState("69000");
		if (errorCode >= 1000 && errorCode <= 1099)
			return stm.setTargetState("72000");
		if (errorCode >= 1400 && errorCode <= 1489)
			return stm.setTargetState("72000");
		if (errorCode >= 1495 && errorCode <= 1499)
			return stm.setTargetState("72000");
		if (errorCode >= 1500 && errorCode <= 1699)
			return stm.setTargetState("72000");
		if (errorCode >= 2400 && errorCode <= 2419)
			return stm.setTargetState("72000");
		if (errorCode >= 2425 && errorCode <= 2449)
			return stm.setTargetState("72000");
		if (errorCode >= 4060 && errorCode <= 4069)
			return stm.setTargetState("72000");
		if (errorCode >= 8000 && errorCode <= 8190)
			return stm.setTargetState("72000");
		if (errorCode >= 12000 && errorCode <= 12019)
			return stm.setTargetState("72000");
		if (errorCode >= 12300 && errorCode <= 12499)
			return stm.setTargetState("72000");
		if (errorCode >= 12700 && errorCode <= 21999)
			return stm.setTargetState("72000");
		if (errorCode >= 10000 && errorCode <= 10999)
			return stm.setTargetState("90000");
		
		// Codes outside every case and range, such as negative codes or 5000, give null.
		return null;
	}
}
