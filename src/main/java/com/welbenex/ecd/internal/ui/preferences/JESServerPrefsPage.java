package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class JESServerPrefsPage extends PreferencePage implements
		IWorkbenchPreferencePage {
	
	
	public JESServerPrefsPage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}
	
	public static final String PREF_NAME 			 = "JESServerPrefsPage";
	public static final String JESSERVER_PREFERENCE  = PREF_NAME + ".JesServer";
	public static final String JESSERVERNAME_PREFERENCE  = PREF_NAME + ".JesServerName";
	public static final String JESSERVER_HISTORY  = PREF_NAME + ".JesServerHist";
	public static final String JESREFRESH_PREFERENCE = PREF_NAME + ".JesRefresh";
	public static final String JESSERVER_USER = PREF_NAME + ".JesUser";
	public static final String JESSERVER_PASS = PREF_NAME + ".JesPass";

	public static final String serverDefault = "http://localhost:8080/ebp";
	public static final String serverNameDefault = "DEFAULT";
	public static final int 	refreshDefault = 10000;
	
	private Combo  serverText;
	private Text   serverName;
	private Text   serverUser;
	private Text   serverPass;
	private Text   intervalText;
	private String passwd;
	
	private HashMap<String,String> url2NameHistory = new LinkedHashMap<String, String>(1);
	
	final Listener numericVerifyListener = new Listener() {
        public void handleEvent(Event e) {        	    	
        	String string = e.text;
        	char [] chars = new char [string.length()];
        	string.getChars(0, chars.length, chars, 0);
        	for (int i = 0; i < chars.length; i++) {
        		if (!('0' <= chars [i] && chars [i] <= '9')) {
        			e.doit = false;
        			return;
        		}
        	}        	   
        }
    };

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Initialize the preference defaults
	 * 
	 * @param store
	 */
	public static void initDefaults(IPreferenceStore store) {

		store.setDefault(JESSERVER_PREFERENCE, serverDefault);
		store.setDefault(JESSERVERNAME_PREFERENCE, serverNameDefault);
		store.setDefault(JESREFRESH_PREFERENCE, refreshDefault);
		store.setDefault(JESSERVER_USER, "");
		store.setDefault(JESSERVER_PASS, "");
	}

	/**
	 * The server password, which the page keeps encrypted in the secure storage; a password that
	 * is still in the preference store is read from there until the page is next applied.
	 */
	public static String getPassword(IPreferenceStore store) {
		try {
			return SecurePreferencesFactory.getDefault().node(CobolPlugin.PLUGIN_ID + "/" + PREF_NAME)
					.get(JESSERVER_PASS, store.getString(JESSERVER_PASS));
		} catch (StorageException e) {
			return "";
		}
	}
	
	@Override
	protected void performDefaults()
	{
		super.performDefaults();
		IPreferenceStore store = getPreferenceStore();
		serverText.setText(store.getDefaultString(JESSERVER_PREFERENCE));
		serverName.setText(store.getDefaultString(JESSERVERNAME_PREFERENCE));
		intervalText.setText(String.valueOf(store.getDefaultInt(JESREFRESH_PREFERENCE)));
		serverUser.setText(store.getDefaultString(JESSERVER_USER));
		String defaultPass = store.getDefaultString(JESSERVER_PASS);
		if (defaultPass.length() > 0)
			serverPass.setText("********");
		// set after the mask text, which the modify listener would copy into passwd
		passwd = defaultPass;
	}

	protected void performApply()
	{		
		performOk();
	}
	@Override
	public boolean performOk()
	{
		String serverUrl = serverText.getText().trim();
		String serverAlias = serverName.getText().trim().toUpperCase();
		if(serverUrl.isEmpty()||serverAlias.isEmpty())
			serverAlias = serverUrl;
		
		IPreferenceStore store = getPreferenceStore();
		store.setValue(JESSERVER_PREFERENCE, serverUrl);
		store.setValue(JESSERVERNAME_PREFERENCE, serverAlias);
		if(!serverUrl.isEmpty()){
			if(url2NameHistory.containsKey(serverUrl)==false){
				if(url2NameHistory.size()==10){
					String oldest = url2NameHistory.keySet().iterator().next();
					url2NameHistory.remove(oldest);
					serverText.remove(oldest);
				}
				url2NameHistory.put(serverUrl, serverAlias);
				serverText.add(serverUrl);
			}
			else
				url2NameHistory.put(serverUrl, serverAlias);
			
			String key = url2NameHistory.toString();
			key=key.substring(1, key.length()-1);
			store.setValue(JESSERVER_HISTORY,key);
		}		
		store.setValue(JESREFRESH_PREFERENCE, Integer.valueOf(intervalText.getText()));
		store.setValue(JESSERVER_USER, serverUser.getText());
		try {
			ISecurePreferences secure = SecurePreferencesFactory.getDefault().node(CobolPlugin.PLUGIN_ID + "/" + PREF_NAME);
			secure.put(JESSERVER_PASS, passwd, true);
			secure.flush();
		} catch (StorageException | IOException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		store.setToDefault(JESSERVER_PASS);

        IViewPart vp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().
        		findView("com.welbenex.ecd.ui.views.JesServerView");

        if (vp!=null) {
        	JesServerView serverView = vp.getAdapter(JesServerView.class);
        	serverView.setServerSettings(serverUrl, serverAlias, Integer.valueOf(intervalText.getText()), serverUser.getText(), passwd);
        }
	
		return true;
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2,false);
		composite.setLayout(gl_composite);
		
		Label lblEbpServerUrl = new Label(composite, SWT.NONE);
		lblEbpServerUrl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblEbpServerUrl.setText("EBP Server Url:");
		
		serverText = new Combo(composite, SWT.DROP_DOWN);
		serverText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		serverText.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				serverName.setText(url2NameHistory.get(serverText.getText()));									
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}});
		
		Label lblEbpServerName = new Label(composite, SWT.NONE);
		lblEbpServerName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblEbpServerName.setText("EBP Server Name:");
		
		serverName = new Text(composite, SWT.BORDER);
		GridData gd_text_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text_1.widthHint = 100;
		serverName.setLayoutData(gd_text_1);
		
		Label lblRefresh = new Label(composite, SWT.NONE);
		lblRefresh.setAlignment(SWT.LEFT);
		GridData gd_lblRefresh = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblRefresh.widthHint = 52;
		lblRefresh.setLayoutData(gd_lblRefresh);
		lblRefresh.setText("Refresh:");
		
		Composite composite_1 = new Composite(composite, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		gd_composite_1.heightHint = 22;
		composite_1.setLayoutData(gd_composite_1);
		
		intervalText = new Text(composite_1, SWT.BORDER);
		intervalText.setBounds(0, 0, 76, 21);
		intervalText.addListener (SWT.Verify, numericVerifyListener);
		
		Label lblNewLabel = new Label(composite_1, SWT.NONE);
		lblNewLabel.setBounds(79, 3, 288, 15);
		lblNewLabel.setText("ms  (EBP Server Refresh rate should be > 5000ms)");
		
		Label lblUser = new Label(composite, SWT.NONE);
		lblUser.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblUser.setText("EBP User:");
		
		serverUser = new Text(composite, SWT.BORDER);
		serverUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPass = new Label(composite, SWT.NONE);
		lblPass.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblPass.setText("EBP Password:");
		
		serverPass = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		serverPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		serverPass.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				JESServerPrefsPage.this.passwd = serverPass.getText();
			}
		});
		
		serverPass.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if(e.character >= 32 && e.character < 127)    // control keys (ESCAPE, DELETE, BACKSPACE, ENTER, INSERT) do not get through here
				    serverPass.setEchoChar('\u0000');
			}

			public void keyReleased(KeyEvent e) {
				if(e.character >= 32 && e.character < 127)    // control keys (ESCAPE, DELETE, BACKSPACE, ENTER, INSERT) do not get through here
				{
					serverPass.getDisplay().timerExec(500, new Runnable() {
						public void run() {
							if (!serverPass.isDisposed())
								serverPass.setEchoChar('*');
						}
					});
				}
			}
		});
		
		intervalText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				
				String interval = ((Text)e.getSource()).getText();
				try{
					Integer intervalInt = Integer.parseInt(interval);
					if (intervalInt>5000)
						JESServerPrefsPage.this.setValid(true);
					else
						JESServerPrefsPage.this.setValid(false);
				}
				catch(NumberFormatException ex){
					JESServerPrefsPage.this.setValid(false);
				}
			}
		});
		
		IPreferenceStore store = getPreferenceStore();
		String combolist = store.getString(JESSERVER_HISTORY);  
		int i = 0;
		if(!combolist.isEmpty()){
			for(String key:combolist.split(", ")){
				String[] nvp = key.split("=");
				if(nvp.length == 2){
					serverText.add(nvp[0]);
					url2NameHistory.put(nvp[0], nvp[1]);
				}
				else if(nvp.length == 1){
					serverText.add(key);
					url2NameHistory.put(key, "Server"+(i++));
				}					
			}
		}
		serverText.setText(store.getString(JESSERVER_PREFERENCE));
		if(url2NameHistory.containsKey(store.getString(JESSERVER_PREFERENCE)))
			serverName.setText(url2NameHistory.get(store.getString(JESSERVER_PREFERENCE)));
		else
			serverName.setText(serverNameDefault);
		serverUser.setText(store.getString(JESSERVER_USER));
		String storedPass = getPassword(store);
		if (storedPass.length() > 0)
			serverPass.setText("*****");
		// set after the mask text, which the modify listener would copy into passwd
		passwd = storedPass;
		intervalText.setText(String.valueOf(store.getInt(JESREFRESH_PREFERENCE)));

		return null;
	}

}
