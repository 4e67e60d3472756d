package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {

	public static String CURR_PROF_VERSION = "1";
	
	String activeConnInfo = "";
	Button ebcBinaryCol;
	Button appendBttn;
	private Button logBttn;
	private Text activeConnText;
	private Text logText;
	RecordEditorView editorView;
	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Button allRadioBttn;
	private Text datalocText;
	private Text countText;
	private Text fromText;
	private Text toText;
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text tblNameText;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	
	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	String autocommit= "FALSE";
	String catalog = "";
	String isolation = "uncommitted";
	String readonly = "FALSE";
	
	String profFileLoc;
	String profDirLoc;	

	private static final String[] RECFORMAT_VALUES = {
		"F - Fixed",
		"V - Variable",
		"U - Unknown",
		"FB - Fixed block",
		"VB - Variable block",
		"FBS - Fixed Block Spanned",
		"VBS - Variable Block Spanned",
		"FBA - Fixed Block ASA",
		"VBA - Variable Block ASA"
	};

	static String TRANSFORM_TITLE = "Record Editor Transform";

	/**
	 * Finds the active SQL connection in the preference store, registers it with the runtime and
	 * shows its settings; with no stored settings the info text is cleared.
	 */
	private void setSqlConn() {
		IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
		String settings = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
		String activeName = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
		String connName = null;
		if (!settings.isEmpty()) {
			String separator = "";
			// plugin versions before 17.12.18 (other than 0.0.0) separate stored connections with ';'
			if (CobolPlugin.getVersion().compareTo("17.12.18") < 0 && CobolPlugin.getVersion().compareTo("0.0.0") != 0)  {
				separator = ";";
			}
			else {
				separator = "#";
			}
			// Each stored connection ends with a true/false field followed by the separator, so
			// swapping only that separator for a newline splits connections without touching
			// commas inside a record.
			settings = settings.replaceAll("(?i:(true|false)("+separator+"))", "$1\n");
			for (String connLine : settings.split("\n")) {
				connName = "";
  				// Field order is name, user, password, url, driver, autocommit, isolation,
  				// catalog, readonly; a short line simply leaves the later fields at their current
  				// values.
  				String[] fields = connLine.split(",");
				if(activeName.equalsIgnoreCase(fields[0])) {
					// Only these three are reset to defaults before parsing; user, password, url,
					// driver and catalog keep whatever an earlier load set when their field is
					// empty.
					autocommit = "FALSE";
					isolation = "uncommitted";
					readonly = "FALSE";
					for (int ii=0;ii<fields.length;ii++) {
						if(ii==0) {
							connName = fields[ii];
							activeConnInfo+="Conn name="+fields[ii]+", ";
						}
						else if(ii==1) {
							if(!(fields[ii].isEmpty())) {
								user = fields[ii];
								activeConnInfo+="user="+fields[ii]+", ";
							}
						}
						else if(ii==2) {
							if(fields[ii].isEmpty()) {
								password = "";
								activeConnInfo+="password=, ";
							}
							else {
								password = fields[ii];
								activeConnInfo+="password="+fields[ii]+", ";
							}
						}
						else if (ii == 3) {
							if (!(fields[ii].isEmpty())) {
								url = fields[ii];
								activeConnInfo+="url="+fields[ii]+", ";
							}
						}
						else if (ii == 4) {
							if (!(fields[ii].isEmpty())) {
								driver = fields[ii];
								activeConnInfo+="driver="+fields[ii]+", ";
							}
						}
						else if (ii == 5) {
							if (!(fields[ii].isEmpty())) {
								autocommit = fields[ii];
								activeConnInfo+="autocommit="+fields[ii]+", ";
							}
						}
						else if (ii == 6) {
							if (!(fields[ii].isEmpty())) {
								activeConnInfo+="isolation="+fields[ii]+", ";
								// The display label is mapped to the runtime keyword; a label not
								// listed here leaves isolation at "uncommitted".
								if (fields[ii].equals("Repeatable Read")) {
									isolation = "repeatable";
								}
								if (fields[ii].equals("Read Uncommitted")) {
									isolation = "uncommitted";
								}
								if (fields[ii].equals("Read Committed")) {
									isolation = "committed";
								}
								if (fields[ii].equals("Serializable")) {
									isolation = "serializable";
								}
							}
						}
						else if (ii == 7) {
							if (!(fields[ii].isEmpty())) {
								catalog = fields[ii];
								activeConnInfo+="catalog="+fields[ii]+", ";
							}
						}
						else if (ii == 8) {
							if (!(fields[ii].isEmpty())) {
								readonly = fields[ii];
								activeConnInfo+="readonly="+fields[ii]+", ";
							}
						}
					}
					try {
						// The runtime's connection registry is reached by reflection through
						// handles held by the editor view; a failure is reported but the dialog
						// still shows the parsed info.
						Object connections = editorView._VDB_getGlobalSqlConnections.invoke(null);
						editorView._SqlConnections_addConnection.invoke(connections,
							connName,
							user,
							password,
							driver,
							url,
							catalog,
							autocommit,
							isolation,
							readonly);
					} catch (InvocationTargetException e) {
        				ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",e.getTargetException());
					} catch (Exception e) {
        				ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",e);
					}
					// Only the first stored connection whose name matches the active name
					// (case-insensitive) is registered.
					break;
				}
			}
		}
		activeConnText.setText(activeConnInfo);
	}

	/**
	 * Load a profile containing all the parameters for the data load. This is using Java properties.
	 * @param filename
	 */
	private void loadProfile(String filename) {
		Properties props = new Properties();

		try {
			// Relative LOGFILE and OUTFILE-DSNPATH values are resolved against the profile's
			// directory; without a separator the whole location is used as the directory.
			if(profFileLoc.indexOf(File.separatorChar) != -1) {
				profDirLoc = profFileLoc.substring(0,profFileLoc.lastIndexOf(File.separatorChar));
			}
			else
				profDirLoc = profFileLoc;
			InputStream is = new FileInputStream(new File(filename));
			if (is == null) {
				return;
			}
			props.load(is);
			String profVers = null;
			// A missing PROF-VERSION or one other than CURR_PROF_VERSION rejects the whole profile
			// before any control is changed.
			if ((profVers = props.getProperty("PROF-VERSION")) == null || !profVers.equals(CURR_PROF_VERSION)) {
				ECErrorDialog.openError("Transform", "Load Profile Version Error", new Throwable("PROF-VERSION="+profVers));
				is.close();
				return;
			}

			Set<Map.Entry<Object, Object>> entries = props.entrySet();
			String primOffs = null;
			String primLens = null;
			Map<String, String> kLists = new HashMap<String, String>();
			String altOffs = null;			
			String altLens = null;			
			String altDups = null;			
			String altGroups = null;

			// Controls are reset to "all records", empty key trees and no table name, so settings
			// absent from the profile do not carry over from a previous load.
			allRadioBttn.setSelection(true);
			countRadioBttn.setSelection(false);
			rangeRadioBttn.setSelection(false);
			Event ev = new Event();
			allRadioBttn.notifyListeners(SWT.Selection,ev);

			primaryItem.removeAll();
			alternateItem.removeAll();

			tblNameText.setText("");
			
			// Keys are processed in sorted order, so every OUTFILE-* entry is applied before the
			// SQL and VDB-IDXINFO-* entries; the key tree is built only after the loop, when all
			// parts are known.
			SortedMap<String,String> sortedMap = new TreeMap<String,String>();
			for (Map.Entry<Object, Object> ent : entries) {
				sortedMap.put((String)ent.getKey(),(String)ent.getValue());
			}
			String actConn = null;
			String newSettings = null;
			String connName = null;
			IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
			// Connection defaults are reset here; the other connection fields keep their last
			// values unless the profile sets them.
			autocommit= "FALSE";
			isolation = "uncommitted";
			readonly = "FALSE";
			for (Map.Entry<String, String> ent : sortedMap.entrySet()) {
				if (ent.getKey().equals("CONVERTCOUNT")) {
					countRadioBttn.setSelection(true);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.setSelection(false);
					ev = new Event();
					countRadioBttn.notifyListeners(SWT.Selection,ev);
					countText.setText(ent.getValue());
				}
				else if (ent.getKey().equals("CONVERTRANGE")) {
					rangeRadioBttn.setSelection(true);
					countRadioBttn.setSelection(false);
					allRadioBttn.setSelection(false);
					ev = new Event();
					rangeRadioBttn.notifyListeners(SWT.Selection,ev);
					// range is given as "from-to"
					String[] fromTo = ent.getValue().split("-");
					if(fromTo.length == 2) {
						fromText.setText(fromTo[0]);
						toText.setText(fromTo[1]);
						continue;
					}
		    		ECErrorDialog.openError("Transform", "Load Profile Error", new Throwable(ent.getKey()+"="+ent.getValue()));
				}
				else if (ent.getKey().equals("LOGFILE")) {
					File fl = new File(ent.getValue());
					if (fl.isAbsolute()) {
						logText.setText(ent.getValue());
					}
					else {
						fl = new File(profDirLoc,ent.getValue());
						logText.setText(fl.getCanonicalPath());
					}
					logBttn.setSelection(true);
					ev = new Event();
					logBttn.notifyListeners(SWT.Selection,ev);
				}
				else if (ent.getKey().equals("OUTFILE-DSNPATH")) {
					File fl = new File(ent.getValue());
					if (fl.isAbsolute()) {
						datalocText.setText(ent.getValue());
					}
					else {
						fl = new File(profDirLoc,ent.getValue());
						datalocText.setText(fl.getCanonicalPath());
					}
					ev = new Event();
					datalocText.notifyListeners(SWT.Modify,ev);
				}
				else if (ent.getKey().equals("OUTFILE-ORIENT")) {
					orientationCmb.setText(ent.getValue());
					ev = new Event();
					orientationCmb.notifyListeners(SWT.Modify,ev);
				}
				else if(ent.getKey().equals("OUTFILE-FORMAT")) {
					String code = ((String)ent.getValue());
					// The profile stores only the format code, matched by prefix against the combo
					// labels; the first label starting with the code wins, so "F" selects "F -
					// Fixed" before "FB - Fixed block", and an unknown code leaves the combo
					// unchanged.
					for (String s : RECFORMAT_VALUES) {
						if(s.startsWith(code)) {
							recFormatCmb.setText(s);
							ev = new Event();
							recFormatCmb.notifyListeners(SWT.Modify,ev);
							break;
						}
					}
				}
				else if(ent.getKey().equals("OUTFILE-PRIMARY-OFFSETS")) {
					// List values are written with one enclosing bracket pair, e.g. "[0, 8]",
					// which is stripped here before splitting on commas.
					primOffs = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-PRIMARY-LENGTHS")) {
					primLens = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-RELKEY-LENGTH")) {
					lenText.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-OFFSETS")) {
					altOffs = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-LENGTHS")) {
					altLens = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-DUPS")) {
					altDups = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-GROUPS")) {
					altGroups = ((String)ent.getValue()).substring(1,((String)ent.getValue()).length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-REC-MINIMUM")) {
					recMin.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-REC-MAXIMUM")) {
					recMax.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-REC-AVG")) {
					recAvg.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-PROTOCOL")) {
					protocolCombo.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-CHARSET")) {
					charsetCombo.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-APPEND")) {
					appendBttn.setSelection(((String)ent.getValue()).equalsIgnoreCase("true"));
				}
				else if(ent.getKey().equalsIgnoreCase("sql.file.useEbcdicBinaryColumn")) {
					ebcBinaryCol.setSelection(((String)ent.getValue()).equalsIgnoreCase("true"));
				}
				else if(ent.getKey().startsWith("VDB-IDXINFO-")) {
					// Expected form "[cols][types]" or "[cols][types][unique]"; column i and type
					// i are paired, e.g. "[0,10][8,4]" gives the key "0:8,10:4", matching the
					// offset:length keys built for alternate keys below.
					String[] secs = ent.getValue().split("\\]\\[");
					String[] cols = secs[0].substring(1).split(",");
					String[] typs;
					String unique = "";
					if(secs.length == 2) {
						typs = secs[1].substring(0,secs[1].length()-1).split(",");
					}
					else {
						typs = secs[1].split(",");
						unique = secs[2].substring(0, secs[2].length()-1);
					}
					String key = "";
					for(int ii=0;ii<cols.length;ii++) {
						if(ii != 0)
							key+=",";
						key+=cols[ii].trim()+":"+typs[ii].trim();
					}
					if(!unique.isEmpty()) {
						// The map value is the index name with an optional ",unique" suffix, later
						// split into tree columns 4 and 5.
						kLists.put(key, ent.getKey().replaceFirst("VDB-IDXINFO-", "")+","+unique);
					}
					else {
						kLists.put(key, ent.getKey().replaceFirst("VDB-IDXINFO-", ""));
					}
				}
				else if(ent.getKey().toLowerCase().matches("sql\\..*\\.user|sql\\..*\\.password|sql\\..*\\.url|sql\\..*\\.driver|sql\\..*\\.autocommit|sql\\..*\\.isolation|sql\\..*\\.catalog|sql\\..*\\.readonly")) {
					// The connection name is the second dotted part of the first matching sql.*
					// key, so a profile is expected to describe one connection only.
					if(actConn == null) {
						String[] tmp = ent.getKey().split("\\.");
						actConn = "Conn name="+tmp[1];
						connName = tmp[1];
						preferenceStore.putValue(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME,tmp[1]);
						String settings = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
						if(settings.isEmpty()) {
							newSettings = tmp[1];
						}
						else {
							String lookup = "^"+connName+",.*";
							String lookup2 = ".*#"+connName+",.*";
							// An empty newSettings marks a connection already stored under that
							// name, which is then not appended again.
							if(settings.matches(lookup) || settings.matches(lookup2)) {
								newSettings = "";
							} else {
								newSettings = settings+"#"+tmp[1];
							}
						}
					}
					String val = ent.getKey().toLowerCase();
					actConn+=", "+val.substring(val.lastIndexOf('.')+1)+"="+ent.getValue();
					String mval = ent.getValue();
					if(val.endsWith(".user")) {
						user = mval;
					}
					else if (val.endsWith(".password")) {
						password = mval;
					}
					else if (val.endsWith(".url")) {
						url = mval;
					}
					else if (val.endsWith(".driver")) {
						driver = mval;
					}
					else if (val.endsWith(".autocommit")) {
						autocommit = mval;
					}
					else if (val.endsWith(".isolation")) {
						isolation = mval; 
					}
					else if (val.endsWith(".catalog")) {
						catalog = mval;
					}
					else if (val.endsWith(".readonly")) {
						readonly = mval;
					}
				}
			}

			if(actConn != null) {
				Object connections = editorView._VDB_getGlobalSqlConnections.invoke(null);
				editorView._SqlConnections_addConnection.invoke(connections,
						connName,
						user,
						password,
						driver,
						url,
						catalog,
						autocommit,
						isolation,
						readonly);
				// The appended record follows the stored field order of name, user, password, url,
				// driver, autocommit, isolation, catalog, readonly.
				if(!newSettings.isEmpty()) {
					newSettings+=","+user;
					newSettings+=","+password;
					newSettings+=","+url;
					newSettings+=","+driver;
					newSettings+=","+autocommit;
					newSettings+=","+isolation;
					newSettings+=","+catalog;
					newSettings+=","+readonly;

					preferenceStore.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS,newSettings);
				}
				activeConnInfo = actConn;
				activeConnText.setText(activeConnInfo);
			}

			if(primOffs != null) {
				String[] pos = primOffs.split("\\s*,\\s*");
				String[] lens = primLens.split("\\s*,\\s*");
				// Primary key parts are added only when the offset and length lists have the same
				// count; otherwise they are silently skipped.
				if(pos.length == lens.length) {
					for(int ii=0;ii<pos.length;ii++) {
						TreeItem it = new TreeItem(primaryItem, SWT.NONE);
						it.setText(0,"["+pos[ii]+","+lens[ii]+"]");
						it.setText(1,pos[ii]);
						it.setText(2,lens[ii]);
					}
					
					ev = new Event();
					ev.item = primaryItem;
					primaryItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand,ev);
				}
			}
			
			if(altOffs != null) {
				String[] pos = altOffs.split("\\s*,\\s*");
				String[] lens = altLens.split("\\s*,\\s*");
				String[] dup = altDups.split("\\s*,\\s*");
				String[] grup = altGroups.split("\\s*,\\s*");
				// Alternate keys are built only when all four lists have the same count. Group -1
				// marks a single-part key; equal consecutive group numbers form one "Composite"
				// node.
				if((pos.length == lens.length) && (pos.length == dup.length) && (pos.length == grup.length)) {
					TreeItem secondLevel = null;
					String group = "-1";
					String actKey = "";
					for(int ii=0;ii<pos.length;ii++) {
						if(grup[ii].equals("-1")) {
							if(protocolCombo.getText().equals("VDB")) {
								// Before starting a new key, the composite just finished gets its
								// index name, looked up by its accumulated offset:length key; the
								// table name plus ".IDX" is the fallback.
								if(!group.equals("-1")) {
									String ik = kLists.get(actKey);
									if(ik == null) {
										secondLevel.setText(4, tblNameText.getText()+".IDX");
									}
									else if(ik.indexOf(',') == -1)
										secondLevel.setText(4, ik);
									else {
										String iksplit[] = ik.split(",",2);
										secondLevel.setText(4, iksplit[0]);
										secondLevel.setText(5, iksplit[1]);
									}
								}
								actKey = "";
							}
							group = grup[ii];
							secondLevel =  null;
							TreeItem it = new TreeItem(alternateItem, SWT.NONE);
							it.setText(0,"["+pos[ii]+","+lens[ii]+","+(dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N")+"]");
							it.setText(1,pos[ii]);
							it.setText(2,lens[ii]);
							it.setText(3,dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N");
							if(protocolCombo.getText().equals("VDB")) {
								String ik = kLists.get(pos[ii]+":"+lens[ii]);
								if(ik == null) {
									it.setText(4, tblNameText.getText()+".IDX");
								}
								else if(ik.indexOf(',') == -1)
									it.setText(4, ik);
								else {
									String iksplit[] = ik.split(",",2);
									it.setText(4, iksplit[0]);
									it.setText(5, iksplit[1]);
								}
							}
						}
						else {
							// A new composite node starts on the first grouped part or whenever
							// the group number changes.
							if((secondLevel != null && group.equals(grup[ii])) == false) {
								if(protocolCombo.getText().equals("VDB")) {
									if(!group.equals("-1")) {
										String ik = kLists.get(actKey);
										if(ik == null) {
											secondLevel.setText(4, tblNameText.getText()+".IDX");
										}
										else if(ik.indexOf(',') == -1)
											secondLevel.setText(4, ik);
										else {
											String iksplit[] = ik.split(",",2);
											secondLevel.setText(4, iksplit[0]);
											secondLevel.setText(5, iksplit[1]);
										}
									}
									actKey = "";
								}
								group = grup[ii];
								secondLevel =  new TreeItem(alternateItem, SWT.NONE);
								secondLevel.setText("Composite");
								secondLevel.setText(3, dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N");
								ev = new Event();
								ev.item = secondLevel;
								secondLevel.setExpanded(true);
								keyTree.notifyListeners(SWT.Expand,ev);
							}
							if(actKey.isEmpty()) {
								actKey = pos[ii]+":"+lens[ii];
							}
							else {
								actKey+=","+pos[ii]+":"+lens[ii];
							}
							TreeItem it = new TreeItem(secondLevel, SWT.NONE);
							it.setText(0,"["+pos[ii]+","+lens[ii]+"]");
							it.setText(1,pos[ii]);
							it.setText(2,lens[ii]);
						}
					}
					// The last composite still needs its index name, since no following key closed
					// it inside the loop.
					if(protocolCombo.getText().equals("VDB")) {
						if(!group.equals("-1")) {
							String ik = kLists.get(actKey);
							if(ik == null) {
								secondLevel.setText(4, tblNameText.getText()+".IDX");
							}
							else if(ik.indexOf(',') == -1)
								secondLevel.setText(4, ik);
							else {
								String iksplit[] = ik.split(",",2);
								secondLevel.setText(4, iksplit[0]);
								secondLevel.setText(5, iksplit[1]);
							}
						}
						actKey = "";
					}
					ev = new Event();
					ev.item = alternateItem;
					alternateItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand,ev);
				}
			}
			ev = new Event();
			// Fired last so protocol-dependent controls update after every value has been loaded.
			protocolCombo.notifyListeners(SWT.Modify,ev);

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
    		ECErrorDialog.openError("Transform", "Load Profile", e);
		}
	}
}
