/*
 * Runs a modal SWT dialog that manages JDBC driver jars and a list of named SQL connection
 * settings for the plugin. OpenDialog builds the widgets with createContents, restores the saved
 * driver paths and connections from the preference store, then blocks in its own event loop until
 * the shell is disposed. The upper table edits the nine attributes of one connection. Save copies
 * them into storeConnSettings and into the lower table. Activating a connection publishes its
 * values as System properties named "sql.<name>.<attribute>", records its name in the preference
 * store and, when runtime method handles were supplied, registers it with the runtime. Closing
 * writes the connections and driver paths back to the preference store as delimited strings.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.CustomDialog;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The fields are shared by the anonymous listeners built in createContents. Modify Connection info
 * reads storeConnSettings at the selected row's index, so it relies on that list and
 * activeConnTable holding their entries in the same order.
 */
public class SqlConnDialog {

	Label activeConn;
	/**
	 * Also used as a sentinel: the handlers compare the activeConn label text with this string to
	 * decide whether any connection is currently active.
	 */
	String NoConn = "No Active Connection Selected"; 

	static String SQLCONN_TITLE = "VDB/VSQL Connection Settings";

	Shell sqlShell;
	Font monoCourier12;

	private Button nextBttn;
	private Button prevBttn;
	private Table sqlconnTable;
	/**
	 * Filled by loadProperties when a file is imported; each entry is a nine-slot array in the
	 * same layout as storeConnSettings.
	 */
	ArrayList<String[]> propFileValues = new ArrayList<String[]>(0);
	/**
	 * Index of the imported entry shown in the upper table; the < and > handlers step it between 0
	 * and propFileValues.size() - 1.
	 */
	int cntr = 0;
	String[] result;

	String driverText;
	List driversList;
	private Table activeConnTable;
	/**
	 * The Load button adds each chosen jar to this loader's search path through reflection, so
	 * driver classes become loadable through it.
	 */
	URLClassLoader editorClassLoader;
	/** The runtime's VDB.getGlobalSqlConnections and SqlConnections.add/removeConnection, or null. */
	Method _VDB_getGlobalSqlConnections, _SqlConnections_addConnection, _SqlConnections_removeConnection;

	/**
	 * Jar paths kept in the same order as the driversList items, so Unload can remove the same
	 * index from both.
	 */
	ArrayList<String> storeDrivers = new ArrayList<String>();

	IPreferenceStore store;
	static String COBOLPLUGIN_SQLCONN_DRIVERS = "COBOLPLUGIN_SQLCONN_DRIVERS";
	static String COBOLPLUGIN_SQLCONN_SETTINGS = "COBOLPLUGIN_SQLCONN_SETTINGS";
	static String COBOLPLUGIN_SQLACTIVECONN_NAME = "COBOLPLUGIN_SQLACTIVECONN_NAME";

	/**
	 * Slot i of each array, row i of sqlconnTable and column i of activeConnTable all hold the
	 * same attribute. Slots stay null when nothing was entered or parsed for them.
	 */
	ArrayList<String[]> storeConnSettings = new ArrayList<String[]>(); // 9 values: name@user@pwd@url@driver@autocommit@isolation@catalog@readonly
	/**
	 * When isTransform is false and isFileOpen is true, Unload asks for confirmation first. reset
	 * becomes true once any driver is unloaded, and OpenDialog returns it.
	 */
	boolean isTransform = false;
	boolean isFileOpen = false;
	boolean reset = false;

	/**
	 * Separates whole connections in the saved settings string; the fields inside a connection are
	 * separated by commas. The field is static and every constructor overwrites it, so all
	 * instances share the value set last.
	 */
	static String delim = ";";

	/**
	 * These colours are resolved when the class is initialised. Display.getCurrent() returns null
	 * off the UI thread, so the class must first be loaded on that thread.
	 */
	static Color colorRed = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	static Color colorBlack = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

	/**
	 * Only these four words are accepted for the isolation attribute. setActiveConnProperty,
	 * loadProperties and loadUI replace anything else with "uncommitted".
	 */
	public static String ISOLATION_LEVEL_UNCOMMITTED = "uncommitted";
	public static String ISOLATION_LEVEL_COMMITTED = "committed";
	public static String ISOLATION_LEVEL_REPEATREAD = "repeatable";
	public static String ISOLATION_LEVEL_SERIALIZABLE = "serializable";

	public SqlConnDialog(URLClassLoader editorClassLoader, boolean isTransform, boolean isFileOpen) {

		// Picks ";" when the plugin version string sorts below a fixed value by String.compareTo
		// and is not exactly "0.0.0"; in every other case it picks "#".
		if (!(CobolPlugin.getVersion().compareTo("17.12.18") >= 0) && !(CobolPlugin.getVersion().compareTo("0.0.0") == 0))
			delim = ";";
		else
			delim = "#";	

		this.editorClassLoader = editorClassLoader;
		this.isTransform = isTransform;
		this.isFileOpen = isFileOpen;
		// The plugin preference store. Saved drivers and connections are read from it when the
		// dialog opens and written to it when the dialog closes.
		store = CobolPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Builds every widget and listener, and needs a current Display, which means the UI thread.
	 * OpenDialog calls it before opening the shell. The handlers refer to activeConn, which is
	 * created near the end of this method, but they only run after the method has returned.
	 */
	public void createContents() {

		sqlShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		sqlShell.setSize(571, 751);
		Shell activeShell = Display.getCurrent().getActiveShell();
		Rectangle parentSize = (activeShell != null ? activeShell.getBounds() : Display.getCurrent().getBounds());
		Rectangle mySize = sqlShell.getBounds();
		int locationX, locationY;
		// Centres the dialog on the active shell, or on the display when there is none. For
		// example, a parent at x=100 and 1200 wide with a dialog 571 wide gives (1200-571)/2+100 =
		// 314+100 = 414.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		sqlShell.setLocation(new Point(locationX, locationY));
		sqlShell.setText(SQLCONN_TITLE);
		sqlShell.setLayout(new GridLayout(3, false));

		monoCourier12 = new Font(sqlShell.getDisplay(), "COURIER", 12, SWT.NORMAL );

		/** Driver Info *********************************/
		Group group = new Group(sqlShell, SWT.NONE);
		group.setText("Driver Info");
		group.setLayout(new GridLayout(4, false));
		GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		group.setLayoutData(gd_group);

		Label lblLoadedDrivers = new Label(group, SWT.WRAP);
		GridData gd_lblLoadedDrivers = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblLoadedDrivers.widthHint = 54;
		lblLoadedDrivers.setLayoutData(gd_lblLoadedDrivers);
		lblLoadedDrivers.setBounds(0, 0, 55, 15);
		lblLoadedDrivers.setText("Loaded Drivers:");

		driversList = new List(group, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_driversList = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gd_driversList.widthHint = 414;
		gd_driversList.heightHint = 60;
		driversList.setLayoutData(gd_driversList);

		Button buttLoad = new Button(group, SWT.NONE );
		buttLoad.setToolTipText("Load driver jar...");
		buttLoad.setText("Load...");
		buttLoad.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, false, 1, 1));
		new Label(group, SWT.NONE);

		Button buttUnload = new Button(group, SWT.NONE);
		buttUnload.setToolTipText("Unload driver jar");
		buttUnload.setText("Unload");
		buttUnload.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1));

		// Removes the selected jar path from storeDrivers and driversList at the same index and
		// sets reset. When no item is selected, it only shows a message.
		buttUnload.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				if (driversList.getSelectionIndex() != -1)
					if (!isTransform && isFileOpen) {
						boolean answer = MessageDialog.openConfirm(null, SQLCONN_TITLE, "Unloading the driver will close open files. Continue?");
						if (answer) {
							// The selection index is read again on the next line, after
							// storeDrivers is trimmed, so driversList must still hold its
							// selection at that point. Removing the list item first would change
							// what that second read returns.
							storeDrivers.remove(driversList.getSelectionIndex());
							driversList.remove(driversList.getSelectionIndex());
							reset = true;
						}
					} else {
						storeDrivers.remove(driversList.getSelectionIndex());
						driversList.remove(driversList.getSelectionIndex());
						reset = true;
					}

				else
					MessageDialog.openInformation(null, SQLCONN_TITLE, "Select a driver to unload");

			}
		});

		// Asks for a .jar file and refuses paths already in storeDrivers. After confirmation it
		// extends editorClassLoader with the jar, and it records the path in both lists only if
		// that call succeeds.
		buttLoad.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);

				dialog.setText("Select JDBC Driver File");
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]{"*.jar"});

				String path = dialog.open();
				
				if(path == null || path.isEmpty())
					return;

				if(storeDrivers.contains(path))
					MessageDialog.openInformation(null, SQLCONN_TITLE,"Driver is already loaded.");

				else{

					boolean answer = MessageDialog.openConfirm(null, SQLCONN_TITLE, "Are you sure you wish to load this driver?");

					if(answer){

						try{
							File driverFile = new File(path);
							URI u = driverFile.toURI();
							URLClassLoader urlClassLoader = editorClassLoader;
							Class<URLClassLoader> urlClass = URLClassLoader.class;
							// addURL is protected in URLClassLoader, so it is looked up with
							// getDeclaredMethod and made accessible before it is invoked on
							// editorClassLoader. If the runtime refuses that access, the general
							// catch below reports it and the path is not recorded.
							Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
							method.setAccessible(true);
							method.invoke(urlClassLoader, new Object[]{u.toURL()});

							storeDrivers.add(path);
							driversList.add(path);
						}
						catch (InvocationTargetException e) {
							ECErrorDialog.openError(SQLCONN_TITLE, "Driver Load:", e.getTargetException());
						} 
						catch (Exception e) {
							ECErrorDialog.openError(SQLCONN_TITLE, "Driver Load:", e);
							e.printStackTrace();
						}
					}
				}

			}
		});

		Group group_1 = new Group(sqlShell, SWT.NONE);
		GridLayout ad = new GridLayout(3, false);
		group_1.setLayout(ad);

		GridData vd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		group_1.setLayoutData(vd);
		group_1.setText("Connection Info");

		/***** Add Connection *************************************/
		sqlconnTable = new Table(group_1, SWT.BORDER);
		GridData gd_sqlconnTable = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		sqlconnTable.setLayoutData(gd_sqlconnTable);
		sqlconnTable.setSize(392, 209);
		sqlconnTable.setHeaderVisible(true);
		sqlconnTable.setLinesVisible(true);

		TableColumn tblclmnAttribute = new TableColumn(sqlconnTable, SWT.NONE);
		tblclmnAttribute.setResizable(false);
		tblclmnAttribute.setWidth(110);
		tblclmnAttribute.setText("Attribute");

		TableColumn tblclmnValue = new TableColumn(sqlconnTable, SWT.NONE);
		tblclmnValue.setWidth(365);
		tblclmnValue.setText("Value");

		new TableItem(sqlconnTable, SWT.NONE).setText("Connection Name");
		new TableItem(sqlconnTable, SWT.NONE).setText("Username");
		new TableItem(sqlconnTable, SWT.NONE).setText("Password");
		new TableItem(sqlconnTable, SWT.NONE).setText("Connection URL");
		new TableItem(sqlconnTable, SWT.NONE).setText("Driver classname");
		
		TableItem itemAutoCommit = new TableItem(sqlconnTable, SWT.NONE); 
		itemAutoCommit.setText(new String[] {"Auto Commit", "FALSE" });
		
		TableItem itemIsolation = new TableItem(sqlconnTable, SWT.NONE); 
		itemIsolation.setText(new String[] {"Isolation Level", ISOLATION_LEVEL_UNCOMMITTED });
		
		new TableItem(sqlconnTable, SWT.NONE).setText("Catalog");
		
		TableItem itemReadOnly = new TableItem(sqlconnTable, SWT.NONE); 
		itemReadOnly.setText(new String[] {"Read Only", "FALSE" });

		// One listener is shared by every Add Connection submenu item. It tells them apart by the
		// item's text, so each string here must match a setText call below. It resets rows 5, 6
		// and 8 to their defaults and fills a sample URL and driver class into rows 3 and 4; rows
		// 0 to 2 and 7 keep their text.
		SelectionAdapter dbTYPES = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				TableItem jdbcUrlITM = sqlconnTable.getItem(3);
				TableItem driverItm = sqlconnTable.getItem(4);

				TableItem autocommiFlsItm = sqlconnTable.getItem(5);
				TableItem iosolationUncommitItm = sqlconnTable.getItem(6);
				TableItem readOnlyFlsItm = sqlconnTable.getItem(8);

				autocommiFlsItm.setText(1, "FALSE");
				iosolationUncommitItm.setText(1, ISOLATION_LEVEL_UNCOMMITTED);
				readOnlyFlsItm.setText(1, "FALSE");
				
				// Text that matches none of the branches leaves the URL and driver rows as they
				// were.
				if(((MenuItem) e.getSource()).getText().equals("DB2")){
					jdbcUrlITM.setText(1, "jdbc:db2://localhost:50000/SAMPLE:currentSchema=XXXXXX");
					driverItm.setText(1, "com.ibm.db2.jcc.DB2Driver");
				}

				else if(((MenuItem) e.getSource()).getText().equals("H2")){
					jdbcUrlITM.setText(1, "jdbc:h2:~/myDB");
					driverItm.setText(1, "org.h2.Driver");
				}

				else if(((MenuItem) e.getSource()).getText().equals("Oracle")){
					jdbcUrlITM.setText(1, "jdbc:oracle:thin:@localhost:1521:xe");
					driverItm.setText(1, "oracle.jdbc.OracleDriver");
				}

				else if(((MenuItem) e.getSource()).getText().equals("PostgreSQL")){
					jdbcUrlITM.setText(1, "jdbc:postgresql://localhost/dbname");
					driverItm.setText(1, "org.postgresql.Driver");
				}

				else if(((MenuItem) e.getSource()).getText().equals("MariaDB")) {
					jdbcUrlITM.setText(1, "jdbc:mariadb://localhost/dbname");
					driverItm.setText(1, "org.mariadb.jdbc.Driver");

				}

				else if(((MenuItem) e.getSource()).getText().equals("MySQL")) {
					jdbcUrlITM.setText(1, "jdbc:mysql:localhost:3306/dbname");
					driverItm.setText(1, "com.mysql.jdbc.Driver");

				}

				else if(((MenuItem) e.getSource()).getText().equals("SQLServer")) {
					jdbcUrlITM.setText(1, "jdbc:sqlserver://localhost;databaseName=xxxxxxx"); 
					driverItm.setText(1, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				}
			}
		};



		/**** Add connection table menu ************************************/
		Menu conMenu = new Menu(sqlconnTable);
		sqlconnTable.setMenu(conMenu);

		MenuItem mnItmAddConn = new MenuItem(conMenu, SWT.CASCADE);
		mnItmAddConn.setText("Add Connection");

		Menu connTypeSubMenu = new Menu(mnItmAddConn);
		mnItmAddConn.setMenu(connTypeSubMenu);

		MenuItem mntmDB2 = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmDB2.addSelectionListener(dbTYPES);
		mntmDB2.setText("DB2");

		MenuItem mntmH2 = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmH2.addSelectionListener(dbTYPES);
		mntmH2.setText("H2");

		MenuItem mntmOracle = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmOracle.addSelectionListener(dbTYPES);
		mntmOracle.setText("Oracle");

		MenuItem mntmPostgreSql = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmPostgreSql.addSelectionListener(dbTYPES);
		mntmPostgreSql.setText("PostgreSQL");

		MenuItem mntmMariaDB = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmMariaDB.addSelectionListener(dbTYPES);
		mntmMariaDB.setText("MariaDB");

		MenuItem mntmMySQL = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmMySQL.addSelectionListener(dbTYPES);
		mntmMySQL.setText("MySQL");

		MenuItem mntmSQLServer = new MenuItem(connTypeSubMenu, SWT.NONE);
		mntmSQLServer.addSelectionListener(dbTYPES);
		mntmSQLServer.setText("SQLServer");

		// A single TableEditor is reused for every in-place cell editor. Its alignment and grab
		// flags are set at the end of createContents.
		final TableEditor editor = new TableEditor(sqlconnTable);

		/**** table buttons *********************************************************************/

		Composite composite = new Composite(group_1, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginRight = 0;
		rowLayout.marginLeft = 0;
		composite.setLayout(rowLayout);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		composite.setLayoutData(gd_composite);

		Button importBttn = new Button(composite, SWT.CENTER);
		importBttn.setLayoutData(new RowData(25, SWT.DEFAULT));
		importBttn.setToolTipText("Import Settings");
		importBttn.setImage(CobolPluginImages.SQLCONN_SELECT.createImage());

		// Both arrows stay disabled until an import yields more than one connection.
		prevBttn = new Button(composite, SWT.CENTER);
		prevBttn.setLayoutData(new RowData(25, SWT.DEFAULT));
		prevBttn.setToolTipText("Load prev");
		prevBttn.setText("<");
		prevBttn.setEnabled(false);

		nextBttn = new Button(composite, SWT.CENTER);
		nextBttn.setLayoutData(new RowData(25, SWT.DEFAULT));
		nextBttn.setToolTipText("Load next");
		nextBttn.setText(">");
		nextBttn.setEnabled(false);
		new Label(group_1, SWT.NONE);

		Button btnSave = new Button(group_1, SWT.CENTER );
		btnSave.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A connection name in row 0 is required, because the name is the key used to find
				// the stored entry and the lower-table row.
				if(sqlconnTable.getItem(0).getText(1) == null || sqlconnTable.getItem(0).getText(1).isEmpty()) {

					MessageDialog.openError(null, SQLCONN_TITLE, "Connection name not specified");
					return;
				}

				TableItem tableItm = null;

				// Finds the stored array whose name matches exactly. Its lower-table row is then
				// matched without regard to case.
				int cntr = 0;
				for(String[] a : storeConnSettings) {
					if(a[0].equals(sqlconnTable.getItem(0).getText(1)))
						break;
					cntr++;	
				}
				String[] values = null;
				if(cntr < storeConnSettings.size()) {
					values = storeConnSettings.get(cntr);
					for(TableItem tb: activeConnTable.getItems()) {
						if(tb.getText(0).equalsIgnoreCase(values[0])) {
							tableItm = tb;
							break;
						}
					}
				}

				// When no lower-table row matched, a new row and a fresh nine-slot array are
				// appended together, so both lists keep the same order.
				if(tableItm == null) {
					tableItm = new TableItem(activeConnTable, SWT.NONE);
					values = new String[9];
					values[0] = sqlconnTable.getItem(0).getText(1);
					storeConnSettings.add(values);

					// set name

					tableItm.setText(0, sqlconnTable.getItem(0).getText(1));

				}

				// A blank value in row 1 or in rows 3 to 8 leaves the stored value and the cell
				// unchanged, so saving with an empty user keeps the earlier user. For a new
				// connection that slot stays null, and on close it is written as an empty field.
				if(!(sqlconnTable.getItem(1).getText(1) == null || sqlconnTable.getItem(1).getText(1).isEmpty())) {
					tableItm.setText(1, sqlconnTable.getItem(1).getText(1));
					values[1] = sqlconnTable.getItem(1).getText(1);
				}

				// The password, unlike the other fields, is copied even when empty, so it can be
				// cleared.
				if(sqlconnTable.getItem(2).getText(1) == null) {
					tableItm.setText(2, "");
					values[2] = "";
				}

				else {
					tableItm.setText(2, sqlconnTable.getItem(2).getText(1));
					values[2] = sqlconnTable.getItem(2).getText(1);
				}

				if(!(sqlconnTable.getItem(3).getText(1) == null || sqlconnTable.getItem(3).getText(1).isEmpty())) {
					tableItm.setText(3, sqlconnTable.getItem(3).getText(1));
					values[3] = sqlconnTable.getItem(3).getText(1);
				}


				if(!(sqlconnTable.getItem(4).getText(1) == null || sqlconnTable.getItem(4).getText(1).isEmpty())) {
					tableItm.setText(4, sqlconnTable.getItem(4).getText(1));
					values[4] = sqlconnTable.getItem(4).getText(1);
				}

				if(!(sqlconnTable.getItem(5).getText(1) == null || sqlconnTable.getItem(5).getText(1).isEmpty())) {
					tableItm.setText(5, sqlconnTable.getItem(5).getText(1));
					// The stored value is lowercased but the lower-table cell keeps the text as
					// typed. setActiveConnProperty reads the cell and lowercases it again itself.
					values[5] = sqlconnTable.getItem(5).getText(1).toLowerCase();
				}

				if(!(sqlconnTable.getItem(6).getText(1) == null || sqlconnTable.getItem(6).getText(1).isEmpty())) {
					tableItm.setText(6, sqlconnTable.getItem(6).getText(1));
					values[6] = sqlconnTable.getItem(6).getText(1);
				}

				if(!(sqlconnTable.getItem(7).getText(1) == null || sqlconnTable.getItem(7).getText(1).isEmpty())) {
					tableItm.setText(7, sqlconnTable.getItem(7).getText(1));
					values[7] = sqlconnTable.getItem(7).getText(1);
				}

				if(!(sqlconnTable.getItem(8).getText(1) == null || sqlconnTable.getItem(8).getText(1).isEmpty())) {
					tableItm.setText(8, sqlconnTable.getItem(8).getText(1));
					values[8] = sqlconnTable.getItem(8).getText(1).toLowerCase();
				}

				// When the saved connection is the active one, its System properties are
				// republished at once so they match the edited values.
				if(activeConn.getText().equalsIgnoreCase(tableItm.getText(0)))
					setActiveConnProperty(tableItm);
			}
		});
		btnSave.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnSave.setText("Save");
		btnSave.setToolTipText("Save/Add to list of available connections");
		new Label(group_1, SWT.NONE);

		Label lblAvailableConnections = new Label(group_1, SWT.NONE);
		lblAvailableConnections.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblAvailableConnections.setText("Available Connections:- (Double click on a connection to make it the active connection)");

		new Label(group_1, SWT.NONE);

		// One row per saved connection, with nine columns in the same attribute order as the upper
		// table's rows.
		activeConnTable = new Table(group_1, SWT.BORDER | SWT.FULL_SELECTION);

		GridData gd_activeConnTable = new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_activeConnTable.widthHint = 473;
		activeConnTable.setLayoutData(gd_activeConnTable);
		activeConnTable.setHeaderVisible(true);
		activeConnTable.setLinesVisible(true);
		Menu activeConnMenu = new Menu(activeConnTable);
		activeConnTable.setMenu(activeConnMenu);

		MenuItem modMenu = new MenuItem(activeConnMenu, SWT.NONE);
		modMenu.setText("Modify Connection info");
		// Shows the stored array for the selected row in the upper table. loadUI normalises that
		// array in place, so the stored entry takes on the defaults it displays.
		modMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {

				if(activeConnTable.getSelectionIndex() != -1)
					loadUI(storeConnSettings.get(activeConnTable.getSelectionIndex()));
			}
		});

		MenuItem activeMenu = new MenuItem(activeConnMenu, SWT.NONE);
		activeMenu.setText("Toggle Active Connection");
		activeMenu.setImage(CobolPluginImages.SQLCONN_ACTIVE.createImage());
		activeMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {

				// The properties of the currently active connection are always cleared first,
				// whichever row is selected.
				if(! activeConn.getText().equals(NoConn)) {

					// set preference property to ""
					String pre = "sql." + activeConn.getText() + ".";
					System.clearProperty(pre + "user");
					System.clearProperty(pre + "password");
					System.clearProperty(pre + "url");
					System.clearProperty(pre + "driver");
					System.clearProperty(pre + "autocommit");
					System.clearProperty(pre + "isolation");
					System.clearProperty(pre + "catalog");
					System.clearProperty(pre + "readonly");

					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
				}

				// getText() here reads column 0, the name. For a different row, that row is
				// published and registered with the runtime, which also removes the previous
				// connection. For the active row itself, only the label is reset, so the dialog
				// ends with no active connection. For example, with A active, toggling A leaves
				// none active, and toggling B moves activation from A to B.
				if(!activeConn.getText().equals(activeConnTable.getSelection()[0].getText())) {
					String previousConn = activeConn.getText().equals(NoConn) ? "" : activeConn.getText();
					setActiveConnProperty(activeConnTable.getSelection()[0]);
					registerActiveConnection(previousConn, activeConnTable.getSelection()[0].getText(0));
				} else
					setActiveConnection("");


			}});

		// The two items are enabled only when a row is selected, which is why their handlers can
		// index getSelection()[0] without checking it.
		activeConnMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {

				if(activeConnTable.getSelectionIndex() != -1) {
					modMenu.setEnabled(true);
					activeMenu.setEnabled(true);
				}
				else {
					modMenu.setEnabled(false);
					activeMenu.setEnabled(false);	
				}
			}
		});

		activeConnMenu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {}
			public void menuShown(MenuEvent e) {}	
		});

		TableColumn tbclnmnName = new TableColumn(activeConnTable, SWT.NONE);
		tbclnmnName.setWidth(78);
		tbclnmnName.setText("Name");

		TableColumn tbclnmnUser = new TableColumn(activeConnTable, SWT.NONE);
		tbclnmnUser.setWidth(79);
		tbclnmnUser.setText("User");

		TableColumn tbclnmnPassword = new TableColumn(activeConnTable, SWT.NONE);
		tbclnmnPassword.setWidth(68);
		tbclnmnPassword.setText("Password");

		TableColumn tbclnmnNewColumn = new TableColumn(activeConnTable, SWT.NONE);
		tbclnmnNewColumn.setWidth(164);
		tbclnmnNewColumn.setText("Url");

		TableColumn tbclnmnDriver = new TableColumn(activeConnTable, SWT.NONE);
		tbclnmnDriver.setWidth(105);
		tbclnmnDriver.setText("Driver");

		TableColumn tblclmnAutocommit = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnAutocommit.setWidth(90);
		tblclmnAutocommit.setText("Auto Commit");

		TableColumn tblclmnIsolation = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnIsolation.setWidth(59);
		tblclmnIsolation.setText("Isolation");

		TableColumn tblclmnNewColumn = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnNewColumn.setWidth(100);
		tblclmnNewColumn.setText("Catalog");

		TableColumn tblclmnReadOnly = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnReadOnly.setWidth(100);
		tblclmnReadOnly.setText("Read Only");

		/**** add buttons *********************************************************************/

		Composite composite_1 = new Composite(group_1, SWT.NONE);
		RowLayout rl_composite_1 = new RowLayout(SWT.VERTICAL);
		rl_composite_1.marginHeight = 3;
		rl_composite_1.marginLeft = 0;
		rl_composite_1.marginRight = 0;
		composite_1.setLayout(rl_composite_1);

		Button deleteBttn = new Button(composite_1, SWT.CENTER);
		// Removes the first stored array whose name matches the selected row exactly, then
		// disposes that row. If the row was the active connection, its properties and the saved
		// active name are also cleared. Nothing happens when no row is selected.
		deleteBttn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if(activeConnTable.getSelectionIndex() != -1) {

					TableItem tableItem = activeConnTable.getSelection()[0];

					int cntr = 0;
					for(String[] a : storeConnSettings) {
						if(a[0].equals(tableItem.getText(0)))
							break;
						cntr++;	
					}

					if(cntr < storeConnSettings.size())
						storeConnSettings.remove(cntr);

					if(tableItem.getText(0).equalsIgnoreCase(activeConn.getText())) {
						// clear active db properties 
						String pre = "sql." + tableItem.getText(0) + ".";
						System.clearProperty(pre + "user");
						System.clearProperty(pre + "password");
						System.clearProperty(pre + "url");
						System.clearProperty(pre + "driver");
						System.clearProperty(pre + "autocommit");
						System.clearProperty(pre + "isolation");
						System.clearProperty(pre + "catalog");
						System.clearProperty(pre + "readonly");

						store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");

						tableItem.dispose();

						setActiveConnection("");

					}

					else
						tableItem.dispose();
				}

			}
		});
		deleteBttn.setToolTipText("Delete connection");
		deleteBttn.setImage(CobolPluginImages.SQLCONN_DEL.createImage());

		Button deleteAllBttn = new Button(composite_1, SWT.CENTER);
		// Every connection is removed, but a row must still be selected for the handler to go on.
		// Any active connection's properties and saved name are cleared before both lists are
		// emptied.
		deleteAllBttn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if(activeConnTable.getSelectionIndex() == -1) {
					MessageDialog.openInformation(null, SQLCONN_TITLE, "Select a connection to delete");
					return;
				}

				if(! activeConn.getText().equals(NoConn)) {

					// set preference property to ""
					String pre = "sql." + activeConn.getText() + ".";
					System.clearProperty(pre + "user");
					System.clearProperty(pre + "password");
					System.clearProperty(pre + "url");
					System.clearProperty(pre + "driver");
					System.clearProperty(pre + "autocommit");
					System.clearProperty(pre + "isolation");
					System.clearProperty(pre + "catalog");
					System.clearProperty(pre + "readonly");

					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");

					setActiveConnection("");
				}

				storeConnSettings.clear();
				activeConnTable.removeAll();
			}
		});
		deleteAllBttn.setToolTipText("Delete All Connection Info");
		deleteAllBttn.setImage(CobolPluginImages.SQLCONN_DELALL.createImage());

		Button toggleBttn = new Button(composite_1, SWT.CENTER);
		// Same logic as the Toggle Active Connection menu item, with an explicit check that a row
		// is selected.
		toggleBttn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if(activeConnTable.getSelectionIndex() == -1) {
					MessageDialog.openInformation(null, SQLCONN_TITLE, "Select a connection first");
					return;
				}

				if(! activeConn.getText().equals(NoConn)) {

					// set preference property to ""
					String pre = "sql." + activeConn.getText() + ".";
					System.clearProperty(pre + "user");
					System.clearProperty(pre + "password");
					System.clearProperty(pre + "url");
					System.clearProperty(pre + "driver");
					System.clearProperty(pre + "autocommit");
					System.clearProperty(pre + "isolation");
					System.clearProperty(pre + "catalog");
					System.clearProperty(pre + "readonly");

					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
				}

				if(!activeConn.getText().equals(activeConnTable.getSelection()[0].getText())) {
					String previousConn = activeConn.getText().equals(NoConn) ? "" : activeConn.getText();
					setActiveConnProperty(activeConnTable.getSelection()[0]);
					registerActiveConnection(previousConn, activeConnTable.getSelection()[0].getText(0));
				} else
					setActiveConnection("");

			}
		});
		toggleBttn.setToolTipText("Toggle active connection");
		toggleBttn.setImage(CobolPluginImages.SQLCONN_ACTIVE.createImage());

		// Advances to the next imported entry when one exists, then enables > only if yet another
		// one remains. For example, with 3 entries and cntr at 1, entry 2 is loaded and > is
		// disabled because 3 < 3 is false.
		nextBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				if(cntr + 1 < propFileValues.size())
					loadUI(propFileValues.get(++cntr));

				prevBttn.setEnabled(true);

				if(cntr + 1 < propFileValues.size())
					nextBttn.setEnabled(true);

				else
					nextBttn.setEnabled(false);

			}

		});

		// Mirror of the > handler. For example, with cntr at 1, entry 0 is loaded and < is
		// disabled because 0 - 1 < 0.
		prevBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				if(cntr - 1 >= 0) 
					loadUI(propFileValues.get(--cntr));

				nextBttn.setEnabled(true);

				if(cntr - 1 >= 0)
					prevBttn.setEnabled(true);

				else
					prevBttn.setEnabled(false);
			}
		});

		// Parses the chosen file into propFileValues and shows the first entry. The > button is
		// enabled only when the file held more than one connection. When none were found, all nine
		// value cells are blanked, including the defaults, and both arrows are disabled.
		importBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dialog.setText("Select file to import Sql Connection Settings: ");
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]{"*"});

				String temp = dialog.open();

				if(temp == null || temp.isEmpty())
					return;

				loadProperties(temp);

				if(propFileValues.size() >= 1) {
					cntr = 0;

					if(propFileValues.size() > 1) {
						nextBttn.setEnabled(true);
						prevBttn.setEnabled(false);
					}

					loadUI(propFileValues.get(cntr));			    
				}

				else {
					for(int i = 0; i < 9; i++) {
						sqlconnTable.getItem(i).setText(1, "");
					}

					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), SQLCONN_TITLE, "Connection Info not found");
					nextBttn.setEnabled(false);
					prevBttn.setEnabled(false);
				}

			}
		});

		// A left-button press opens an in-place editor on the value cell under the pointer. The
		// scan starts at the top visible row and tests each cell's bounds. Clicks on column 0 only
		// end the scan. Rows 3 to 6 and row 8 get a Combo, and rows 0 to 2 and row 7 get a Text.
		sqlconnTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				if(event.button != 1)
					return;

				Rectangle clientArea = sqlconnTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = sqlconnTable.getTopIndex();

				while (index < sqlconnTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = sqlconnTable.getItem(index);

					for (int i = 0; i < sqlconnTable.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);

						if (rect.contains(pt)) {
							final int column = i;

							if (column == 1) {

								final int sel = index;
								if(sqlconnTable.indexOf(item) > 2 && sqlconnTable.indexOf(item) != 7) {

									// Rows 3 and 4 (URL and driver class) get an editable Combo
									// with sample values; rows 5, 6 and 8 get a read-only Combo
									// limited to the allowed choices.
									int style = 0;

									// JDBC URL and driver class name stay editable
									if(sqlconnTable.indexOf(item) == 3 || sqlconnTable.indexOf(item) == 4)
										style = SWT.NONE;
									else
										style = SWT.READ_ONLY;

									final Combo combo = new Combo(sqlconnTable, style);
									// Focus-out or Return writes the combo text into the cell, and
									// Escape discards it. Tab and Shift+Tab write it and then open
									// the editor on the next or previous row. On the last or first
									// row they return before writing, so the editor stays open.
									Listener comboListener = new Listener() {
										@Override
										public void handleEvent(Event e) {
											switch (e.type) {
											case SWT.FocusOut:
												item.setText(column, combo.getText());
												combo.dispose();
												break;
											case SWT.Traverse:
												switch (e.detail) {
												case SWT.TRAVERSE_RETURN:
													item.setText(column, combo.getText());
													combo.dispose();
													// doit is set to false so the traversal does not
													// also move keyboard focus away from the table.
													e.doit = false;
													break;

												case SWT.TRAVERSE_ESCAPE:
													combo.dispose();
													e.doit = false;
													break;

												case SWT.TRAVERSE_TAB_NEXT:
													TableItem item1 = null;

													if (sel + 1 >= sqlconnTable.getItemCount())
														return;
													else {
														item1 = sqlconnTable.getItem(sel + 1);
													}

													item.setText(column, combo.getText());
													combo.dispose();
													e.doit = false;

													Rectangle rect = item1.getBounds(1);
													// The synthesised press uses button 1 and a point
													// one pixel inside the target row's value cell, so
													// rect.contains matches it. notifyListeners runs
													// this same MouseDown listener synchronously, and
													// that opens the next editor.
													Event event = new Event();
													event.button = 1;
													event.x = rect.x + 1;
													event.y = rect.y + 1;
													sqlconnTable.notifyListeners(SWT.MouseDown, event);
													
													return;

												case SWT.TRAVERSE_TAB_PREVIOUS:

													item1 = null;

													if (sel - 1 < 0)
														return;
													else {
														item1 = sqlconnTable.getItem(sel - 1);
													}

													item.setText(column, combo.getText());
													combo.dispose();
													e.doit = false;

													rect = item1.getBounds(1);
													event = new Event();
													event.button = 1;
													event.x = rect.x + 1;
													event.y = rect.y + 1;
													sqlconnTable.notifyListeners(SWT.MouseDown, event);
													
													return;

												default:
													return;
												} 
												
											}
										}
									};
									// Fills the choices by row. Autocommit and read-only take
									// FALSE or TRUE, isolation takes the four level words, and the
									// URL and driver rows take sample values.
									if(sqlconnTable.indexOf(item) == 5 || sqlconnTable.indexOf(item) == 8)
										combo.setItems(new String[] {"FALSE", "TRUE" });
									if(sqlconnTable.indexOf(item) == 6)
										combo.setItems(new String[] {ISOLATION_LEVEL_REPEATREAD, ISOLATION_LEVEL_UNCOMMITTED, ISOLATION_LEVEL_COMMITTED, ISOLATION_LEVEL_SERIALIZABLE });
									if(sqlconnTable.indexOf(item) == 3)
										combo.setItems(new String[] {"jdbc:postgresql://localhost/dbname", "jdbc:oracle:thin:@localhost:1521:xe" , "jdbc:mariadb://localhost/dbname", "jdbc:db2://localhost:50000/SAMPLE:currentSchema=XXXXXX", "jdbc:h2:~/myDB", "jdbc:mysql:localhost:3306/dbname", "jdbc:sqlserver://localhost;databaseName=xxxxxxx"});
									if(sqlconnTable.indexOf(item) == 4)
										combo.setItems(new String[] {"org.postgresql.Driver", "oracle.jdbc.OracleDriver", "org.mariadb.jdbc.Driver", "com.ibm.db2.jcc.DB2Driver", "org.h2.Driver", "com.mysql.jdbc.Driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"});	
									
									combo.addListener(SWT.FocusOut, comboListener);
									combo.addListener(SWT.Traverse, comboListener);
									editor.setEditor(combo, item, i);
									combo.setText(item.getText(i));
									combo.setFocus();
								}
								
								else {
									// Free-text editor for the name, user, password and catalog
									// rows. Its listener follows the same commit, cancel and Tab
									// rules as the Combo listener.
									final Text text = new Text(sqlconnTable, 0);
									Listener textListener = new Listener() {
										public void handleEvent(final Event e) {
											switch (e.type) {
											case SWT.FocusOut:
												item.setText(column, text.getText());
												text.dispose();
												break;
											case SWT.Traverse:
												switch (e.detail) {
												case SWT.TRAVERSE_RETURN:
													item.setText(column, text.getText());
													text.dispose();
													e.doit = false;
													break;

												case SWT.TRAVERSE_ESCAPE:
													text.dispose();
													e.doit = false;
													break;

												case SWT.TRAVERSE_TAB_NEXT:
													TableItem item1 = null;

													if (sel + 1 >= sqlconnTable.getItemCount())
														return;
													else {
														item1 = sqlconnTable.getItem(sel + 1);
													}

													item.setText(column, text.getText());
													text.dispose();
													e.doit = false;

													Rectangle rect = item1.getBounds(1);
													Event event = new Event();
													event.button = 1;
													event.x = rect.x + 1;
													event.y = rect.y + 1;
													sqlconnTable.notifyListeners(SWT.MouseDown, event);

													return;

												case SWT.TRAVERSE_TAB_PREVIOUS:

													item1 = null;

													if (sel - 1 < 0)
														return;
													else {
														item1 = sqlconnTable.getItem(sel - 1);
													}

													item.setText(column, text.getText());
													text.dispose();
													e.doit = false;

													rect = item1.getBounds(1);
													event = new Event();
													event.button = 1;
													event.x = rect.x + 1;
													event.y = rect.y + 1;
													sqlconnTable.notifyListeners(SWT.MouseDown, event);

													return;

												default:
													return;

												}

											}
										}
									};

									text.addListener(SWT.FocusOut, textListener);
									text.addListener(SWT.Traverse, textListener);
									editor.setEditor(text, item, i);
									text.setText(item.getText(i));
									// The whole current value is selected, so typing replaces it
									// instead of appending to it.
									text.selectAll();
									text.setFocus();
								}
							}
							return;
						}
						// The scan records whether any cell of this row intersects the visible
						// client area.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					// The first row with no visible cell ends the scan, because every row below it
					// is out of view too.
					if (!visible)
						return;
					index++;
				}

			}
		});

		Label lblActiveConnection = new Label(group_1, SWT.NONE);
		lblActiveConnection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblActiveConnection.setText("Active Connection:");

		activeConn = new Label(group_1, SWT.NONE);

		// The label starts as the no-connection text; loadAllConnectionInfo later replaces it with
		// the saved active name.
		setActiveConnection("");
		activeConn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		new Label(group_1, SWT.NONE);
		
		new Label(sqlShell, SWT.NONE);
		new Label(sqlShell, SWT.NONE);

		Button buttonClose = new Button(sqlShell, SWT.CENTER);
		buttonClose.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonClose.setText("Close");
		buttonClose.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {

				// With the prompt preference on and no active connection, a confirmation is shown.
				// answer[1] being true turns the prompt off for later, and answer[0] being false
				// cancels the close.
				if(store.getBoolean("SQLCONN_ACTIVE_SETTINGS_PROMPT")) {
					if(activeConn.getText().equals(NoConn)) {
						
						boolean[] answer = (boolean[]) new CustomDialog(Display.getDefault().getActiveShell(), 1).open(
								new Object[]{"SQL Connection Settings", "No Active Connection selected. Are you sure you wish to exit?"});
						
						store.setValue("SQLCONN_ACTIVE_SETTINGS_PROMPT", !answer[1]);

						if(!answer[0])
							return;
					}
				}

				String value = "";

				if(storeConnSettings.size() >  0) {
					int cntr = 0;
					for(String[] connVlus: storeConnSettings) {
						int idx = 0;
						for(String vlus: connVlus){	
							// Each connection becomes its nine slots joined by commas, with null
							// written as empty, and delim goes between connections. For example,
							// ["A","u",null,"jdbc:x","D","false","uncommitted",null,"false"]
							// becomes "A,u,,jdbc:x,D,false,uncommitted,,false". No value may
							// contain a comma or delim, because loading splits on both.
							value += (vlus != null ? vlus : "") + (idx == connVlus.length - 1 ? "" : ",");
							idx++;
						}

						cntr++;

						if(cntr < storeConnSettings.size())
							value += delim;
					}

				}

				store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS, value);

				value = "";
				// Driver paths are joined by commas, so a path that contains a comma would come
				// back split into two entries.
				for(int i = 0; i < storeDrivers.size(); i++){
					value += (storeDrivers.get(i)) + (i == storeDrivers.size() - 1 ? "" : ",");
				}
				store.putValue(COBOLPLUGIN_SQLCONN_DRIVERS, value);

				// Disposing the shell ends the event loop in OpenDialog, which then returns reset.
				sqlShell.dispose();
			}
		});

		// Closing from the title bar comes here instead of through the Close button. It saves the
		// same two strings but does not show the no-active-connection prompt.
		sqlShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {

				String value = "";

				if(storeConnSettings.size() >  0) {
					int cntr = 0;
					for(String[] connVlus: storeConnSettings) {
						int idx = 0;
						for(String vlus: connVlus){	
							value += (vlus != null ? vlus : "") + (idx == connVlus.length - 1 ? "" : ",");
							idx++;
						}

						cntr++;

						if(cntr < storeConnSettings.size())
							value += delim;
					}

				}

				store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS, value);

				value = "";
				for(int i = 0; i < storeDrivers.size(); i++){
					value += (storeDrivers.get(i)) + (i == storeDrivers.size() - 1 ? "" : ",");
				}
				store.putValue(COBOLPLUGIN_SQLCONN_DRIVERS, value);


			}
		});

		// A double click always makes the selected row active, even if it already is. In that case
		// previousConn equals the new name, so registerActiveConnection does not remove it.
		activeConnTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent arg0) {

				// Set Active Connection...

				if(activeConnTable.getSelectionIndex() == -1)
					return;

				String previousConn = activeConn.getText().equals(NoConn) ? "" : activeConn.getText();
				if(! activeConn.getText().equals(NoConn)) {

					// clear preference properties

					String pre =  "sql." + activeConn.getText() + ".";
					System.clearProperty(pre + "user");
					System.clearProperty(pre + "password");
					System.clearProperty(pre + "url");
					System.clearProperty(pre + "driver");
					System.clearProperty(pre + "autocommit");
					System.clearProperty(pre + "isolation");
					System.clearProperty(pre + "catalog");
					System.clearProperty(pre + "readonly");

					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");

				}

				setActiveConnProperty((activeConnTable.getSelection()[0]));
				registerActiveConnection(previousConn, activeConnTable.getSelection()[0].getText(0));

			}

			@Override
			public void mouseDown(MouseEvent arg0) {
			}
			@Override
			public void mouseUp(MouseEvent arg0) {
			}
		});

		// initialize editor
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
	}

	/**
	 * Publishes the row's cells as System properties named "sql.<name>.<attribute>" and stores the
	 * name as the active connection. Autocommit and read-only become "true" or "false", with
	 * anything else turning into "false", and isolation falls back to "uncommitted". For example,
	 * "TRUE " becomes "true" and "yes" becomes "false". The user, password, URL, driver and
	 * catalog are copied unchanged.
	 */
	private void setActiveConnProperty(TableItem actvTblItm) {

		setActiveConnection(actvTblItm.getText(0));

		// set preference property to name

		String pre = "sql." + actvTblItm.getText(0) + ".";
		System.setProperty(pre + "user", actvTblItm.getText(1));
		System.setProperty(pre + "password", actvTblItm.getText(2));
		System.setProperty(pre + "url", actvTblItm.getText(3));
		System.setProperty(pre + "driver", actvTblItm.getText(4));
		
		if(actvTblItm.getText(5).trim().toLowerCase().matches("true|false"))
			System.setProperty(pre + "autocommit", actvTblItm.getText(5).trim().toLowerCase());

		else
			System.setProperty(pre + "autocommit", "false");
		
		if(actvTblItm.getText(6).trim().toLowerCase().matches("repeatable|uncommitted|committed|serializable"))
			System.setProperty(pre + "isolation", actvTblItm.getText(6).trim().toLowerCase());

		else
			System.setProperty(pre + "isolation", "uncommitted");
		
		System.setProperty(pre + "catalog", actvTblItm.getText(7));
		
		if(actvTblItm.getText(8).trim().toLowerCase().matches("true|false"))
			System.setProperty(pre + "readonly", actvTblItm.getText(8).trim().toLowerCase());

		else
			System.setProperty(pre + "readonly", "false");

		store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, actvTblItm.getText(0));
	}

	/**
	 * With the runtime's handles (the three-argument OpenDialog), the connection just made active
	 * goes into the runtime's global SQL connections with the values published above, and the one
	 * that was active before leaves them.
	 */
	private void registerActiveConnection(String previousConn, String connName) {
		// With no handles, that is after the no-argument OpenDialog, nothing is registered with
		// the runtime.
		if (_VDB_getGlobalSqlConnections == null)
			return;
		String pre = "sql." + connName + ".";
		try {
			// invoke(null) calls the method with no receiver, which requires it to be static.
			Object connections = _VDB_getGlobalSqlConnections.invoke(null);
			// The values are read back from the System properties that setActiveConnProperty has
			// just set, so that call must come first. The argument order puts the driver before
			// the URL, unlike the table's column order.
			_SqlConnections_addConnection.invoke(connections, connName, System.getProperty(pre + "user"),
					System.getProperty(pre + "password"), System.getProperty(pre + "driver"), System.getProperty(pre + "url"),
					System.getProperty(pre + "catalog"), System.getProperty(pre + "autocommit"),
					System.getProperty(pre + "isolation"), System.getProperty(pre + "readonly"));
			// The previous connection is removed only after the new one has been added, and only
			// when the two names differ.
			if (!previousConn.isEmpty() && !previousConn.equals(connName))
				_SqlConnections_removeConnection.invoke(connections, previousConn);
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections:", e.getTargetException());
		} catch (Exception e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections:", e);
		}
	}

	/**
	 * An empty name shows the no-connection text in red; any other name is shown in black.
	 */
	private void setActiveConnection(String connName) {

		if(connName.isEmpty()) {
			activeConn.setText(NoConn);
			activeConn.setForeground(colorRed);
		}

		else {
			activeConn.setText(connName);
			activeConn.setForeground(colorBlack);
		}

	}

	/**
	 * Rebuilds storeConnSettings and the lower table from the saved string. The row for the saved
	 * active name is inserted at index 0 of both, so their order stays in step.
	 */
	private void loadAllConnectionInfo(){

		storeConnSettings.clear();

		String connInfos = store.getString(COBOLPLUGIN_SQLCONN_SETTINGS);
		String activeCon = store.getString(COBOLPLUGIN_SQLACTIVECONN_NAME);

		setActiveConnection(activeCon);

		if(! connInfos.isEmpty()) {
			
			// Neither ";" nor "#" has a special meaning in a regular expression, so the split is
			// literal. split drops trailing empty strings, so "A,u,,jdbc:x,D,false,uncommitted,,"
			// yields 7 parts, and slots 7 and 8 stay null.
			String[] connStrings = connInfos.split(delim);
			for(String a: connStrings) {
				String[] connVlus = a.split(",");
				String[] values = new String[9];
				TableItem item = null;

				//check if this connection is active
				if(connVlus[0].equalsIgnoreCase(activeCon)) {
					// A connection whose name equals the saved active name, ignoring case, goes to
					// the top of both the table and the list.
					item = new TableItem(activeConnTable, SWT.NONE, 0);
					storeConnSettings.add(0, values);
				}
				else {
					item = new TableItem(activeConnTable, SWT.NONE);
					storeConnSettings.add(values);
				}

				int i = 0;
				// Copies at most nine parts. Any extra parts are ignored, and missing ones leave
				// both the cell and the slot empty.
				for(; i < connVlus.length && i < values.length; i++) {
					item.setText(i, connVlus[i]);
					values[i] = item.getText(i);
				}

			}

		}

	}

	/**
	 * fileName is not used here. The values are only shown in the upper table, which must already
	 * exist through createContents.
	 */
	public void loadToDialog(String fileName, String[] values) {

		loadUI(values);
	}

	/**
	 * Reads a properties file into propFileValues. Keys must have two or three dot-separated
	 * segments. The segment before the last one names the connection, and the last one picks the
	 * attribute slot. Keys are sorted first so that each name's keys sit next to each other.
	 */
	private void loadProperties(String fpath) {

		propFileValues.clear();
		Properties props = new Properties();
		FileInputStream propsIn;
		try {
			propsIn = new FileInputStream(fpath);
			props.load(propsIn);
			propsIn.close();
			Enumeration<Object> nSet = props.keys();
			if (nSet.hasMoreElements()) {
				// Properties.load produces String keys only, so the raw list sorts as Strings.
				java.util.List keysList = Collections.list(nSet);
				Collections.sort(keysList);

				// now that the keys are sorted, we load the values
				// in the table items

				String curSqlName = "";
				String[] values = null;
				int propIndex=0;
				boolean newprop = false;

				Iterator<String> en1 = keysList.iterator();
				while (en1.hasNext()){
					String key = en1.next();

					String pieces[] = key.split("\\.");

					int len = pieces.length - 1;

					// len is the index of the last segment. With len 1 a key has the form
					// "name.attr", and with len 2 it has the form "prefix.name.attr"; other keys
					// are skipped.
					if( len < 1 || len > 2) 
						continue;

					// A change of name closes the previous group. That group is kept only if it
					// received at least one recognised attribute and is not named "default" in any
					// case.
					if(!curSqlName.equals(pieces[len - 1])) {

						if(values != null) {
							if(newprop)
								if(!values[0].equalsIgnoreCase("default"))
									propFileValues.add(values);
						}
						values = new String[9]; //name@user@pwd@url@driver@autocommit@isolation@catalog@readonly
						// values[0] = vdbname1, 1 = user, 2 = password, 3 = url, 4 = driver
						newprop = false;
						values[0] = pieces[len - 1];
						curSqlName = pieces[len - 1];
					}

					if (pieces[len].equalsIgnoreCase("user")){
						propIndex = 1;
					}
					else if (pieces[len].equalsIgnoreCase("password")) {
						propIndex = 2;
					}
					else if (pieces[len].equalsIgnoreCase("url")) {
						propIndex = 3;
					}
					else if (pieces[len].equalsIgnoreCase("driver")){
						propIndex = 4;
					}
					else if (pieces[len].equalsIgnoreCase("autocommit")){
						propIndex = 5;
					}
					else if (pieces[len].equalsIgnoreCase("isolation")){
						propIndex = 6;
					}
					else if (pieces[len].equalsIgnoreCase("catalog")){
						propIndex = 7;
					}
					else if (pieces[len].equalsIgnoreCase("readonly")){
						propIndex = 8;
					}
					else
						continue;
					
					String val = props.getProperty(key);
					// An isolation value that is not one of the four words becomes "uncommitted".
					// A matching value is stored as written and is lowercased later by loadUI.
					if(propIndex == 6) {
						if(! val.trim().toLowerCase().matches("repeatable|uncommitted|committed|serializable"))
							val = "uncommitted";
					}
					
					// Autocommit and read-only are uppercased so they match the FALSE/TRUE combo
					// choices.
					if(propIndex == 5 || propIndex == 8)
						val = val.toUpperCase();

					values[propIndex] = val;
				
					newprop = true;
				}

				// Closes the last group with the same rules. For example, the sorted keys
				// sql.db1.url, sql.db1.user and sql.default.url give one entry, db1 with a URL and
				// a user.
				if(newprop)
					if(values != null)
						if(!values[0].equalsIgnoreCase("default"))
							propFileValues.add(values);
			}

		} catch (IOException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "Load Properties:", e);
		}

	}

	/**
	 * Fills the nine value cells from values and writes the normalised value back into the array,
	 * so the array must have at least nine slots. For example, an autocommit of "yes" becomes
	 * "YES" and then "FALSE", an isolation of " Committed " becomes "committed", and a null
	 * catalog becomes "".
	 */
	private void loadUI(String[] values) {

		if(values == null)
			return;

		int i = 0; 
		for(; i < 9; i++) {
			
			if(values[i] == null || values[i].trim().isEmpty()) {
				if(i == 5 || i == 8)
					values[i] = "FALSE";
				
				else if(i == 6) {
					values[i] = ISOLATION_LEVEL_UNCOMMITTED;
				}
				
				else
					values[i] = "";
			}
			
			else if(i == 5 || i == 8) {
				values[i] = values[i].toUpperCase();
				
				if(!values[i].matches("TRUE|FALSE"))
					values[i] = "FALSE";
			}
			
			else if(i == 6) {
				if(values[i].trim().toLowerCase().matches("repeatable|uncommitted|committed|serializable"))
					values[i] = values[i].trim().toLowerCase();

				else
					values[i] = "uncommitted";
			}
			
			sqlconnTable.getItem(i).setText(1, values[i]);
		}
	}

	/**
	 * The three handles must be stored before OpenDialog() runs, because that call blocks until
	 * the dialog closes and registerActiveConnection reads them while it is open.
	 */
	public boolean OpenDialog(Method getGlobalSqlConnections, Method addConnection, Method removeConnection) {
		_VDB_getGlobalSqlConnections = getGlobalSqlConnections;
		_SqlConnections_addConnection = addConnection;
		_SqlConnections_removeConnection = removeConnection;
		return OpenDialog();
	}

	/**
	 * Blocks the caller in a nested event loop until the shell is disposed. It returns true if any
	 * driver was unloaded during the session.
	 */
	public boolean OpenDialog() {
		// Create, layout and open the message dialog
		Display display = Display.getDefault();
		createContents();
		sqlShell.open();
		// pack resizes the shell to its preferred size after the centring in createContents, which
		// used the size of 571 by 751.
		sqlShell.pack();

		String temp = store.getString(COBOLPLUGIN_SQLCONN_DRIVERS);

		String[] tmp = null;

		// The empty case is skipped because "".split(",") yields one empty string, which would
		// otherwise be listed as a driver. Only the paths are restored into the two lists here.
		if(!temp.isEmpty()) {
			tmp = temp.split(",");
			for(String a: tmp){
				driversList.add(a);
				storeDrivers.add(a);
			}
		}

		loadAllConnectionInfo();

		while (!sqlShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return reset;
	}
}
