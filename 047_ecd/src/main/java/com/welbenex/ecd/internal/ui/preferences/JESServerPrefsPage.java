/*
 * Lets the user set the EBP server URL, the refresh interval in milliseconds, the user name and
 * the password. It stores them in the plugin's preference store, except the password, which goes
 * to Eclipse secure storage. createContents builds the fields and fills them from the store,
 * reading the password through getPassword. Listeners keep the interval numeric and above 5000 and
 * copy each password edit into passwd. performOk saves the values, clears any plain password from
 * the preference store and pushes the new settings to the server view when it is open.
 * initDefaults registers the defaults that performDefaults reads back.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.IOException;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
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

/**
 * The preference page for setup of a JES Server.
 */
public class JESServerPrefsPage extends PreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Also the last segment of the secure storage node path, CobolPlugin.PLUGIN_ID + "/" + this
	 * name, which getPassword and performOk share.
	 */
	public static final String PREF_NAME="JESServerPrefsPage";
	public static final String JESSERVER_PREFERENCE="JESServerPrefsPage.JesServer";
	public static final String JESREFRESH_PREFERENCE="JESServerPrefsPage.JesRefresh";
  public static final String JESSERVER_USER="JESServerPrefsPage.JesUser";
	public static final String JESSERVER_PASS="JESServerPrefsPage.JesPass";
  public static final String serverDefault="http://localhost:8080/ebp";
	/**
	 * Default refresh interval in milliseconds; it passes the page's rule that the interval exceed
	 * 5000.
	 */
	public static final int refreshDefault=10000;
	
	private Text serverText;
	private Text serverUser;
	private Text serverPass;
	private Text intervalText;
	/**
	 * Holds the real password being edited, because serverPass may hold only a mask; this value,
	 * not the field text, is what gets saved and passed to the view.
	 */
	private String passwd;
	
	public JESServerPrefsPage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
		//nothing to do
	}
  
  public static void initDefaults(IPreferenceStore prefs) {
    prefs.setDefault(JESSERVER_PREFERENCE, serverDefault);
    prefs.setDefault(JESREFRESH_PREFERENCE, refreshDefault);
    prefs.setDefault(JESSERVER_USER, "");
    prefs.setDefault(JESSERVER_PASS, "");
  }

  /**
   * The server password, which the page keeps encrypted in the secure storage; a password that is
   * still in the preference store is read from there until the page is next applied.
   */
  public static String getPassword(IPreferenceStore store) {
    try {
      // The node path must match the one in performOk; the preference store value is used only
      // when secure storage has no entry for the key.
      return SecurePreferencesFactory.getDefault().node(CobolPlugin.PLUGIN_ID + "/" + PREF_NAME)
          .get(JESSERVER_PASS, store.getString(JESSERVER_PASS));
    } catch (StorageException e) {
      // A storage failure yields an empty password rather than an exception.
      return "";
    }
  }
  
  /**
  * Restore default preferences
  */
  protected void performDefaults()
  {
    // Resets the base page's state before the fields are refilled from the registered defaults.
    super.performDefaults();
    IPreferenceStore store=getPreferenceStore();
    serverText.setText(store.getDefaultString(JESSERVER_PREFERENCE));
    intervalText.setText(String.valueOf(store.getDefaultInt(JESREFRESH_PREFERENCE)));
    serverUser.setText(store.getDefaultString(JESSERVER_USER));
    passwd=store.getDefaultString(JESSERVER_PASS);
    if (passwd.length() > 0)
    {
      serverPass.setText("********");
      // setText fires the modify listener, so restore the real password
      passwd=store.getDefaultString(JESSERVER_PASS);
    }
  }

	public boolean performOk() 
	{
		IPreferenceStore store = getPreferenceStore();
		store.setValue(JESSERVER_PREFERENCE , serverText.getText());
		// The modify listener marks the page invalid for any text that is not an int above 5000.
		store.setValue(JESREFRESH_PREFERENCE  , Integer.valueOf(intervalText.getText()).intValue());
		store.setValue(JESSERVER_USER  , serverUser.getText());
		// The value saved is passwd, not the field text, because the field may show only the mask.
		// It goes encrypted to the secure storage, and the preference store keeps no copy.
		try {
		  ISecurePreferences secure=SecurePreferencesFactory.getDefault().node(CobolPlugin.PLUGIN_ID + "/" + PREF_NAME);
		  secure.put(JESSERVER_PASS, passwd, true);
		  secure.flush();
		} catch (StorageException | IOException e) {
		  // Returning false keeps the dialog open with the storage error shown, and the old
		  // password stays wherever it was held.
		  setErrorMessage(e.getMessage());
		  return false;
		}
		// Runs only after a successful flush, so a failed save never drops the plain fallback
		// value that getPassword still reads.
		store.setToDefault(JESSERVER_PASS);
		
    //Attempt to set server settings on the view if it currently exists
    IViewPart view=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.ui.views.JesServerView");
    if (view != null)
    {
      JesServerView fullView=(JesServerView)view.getAdapter(JesServerView.class);
      // The view gets the values just saved, with the real password taken from passwd rather than
      // the masked field.
      fullView.setServerSettings(serverText.getText(), new Integer(intervalText.getText()), serverUser.getText(), passwd);
    }
		
		return true;
	}

  /**
   * Builds the page controls and fills them from the stored preferences.
   */
	protected Control createContents(Composite parent) {
		// Two-column grid with one row per setting: a right-aligned label on the left and its
		// field on the right.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(2, false);
		container.setLayout(gl_container);
		
		Label url = new Label(container, SWT.NONE);
		GridData gd_label = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		url.setLayoutData(gd_label);
		url.setText("EBP Server Url:");
		
		serverText = new Text(container, SWT.BORDER);
		GridData gd_serverText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		serverText.setLayoutData(gd_serverText);
		
		Label refresh = new Label(container, SWT.NONE);
		refresh.setAlignment(SWT.RIGHT);
		GridData gd_label_1 = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_label_1.widthHint = 52;
		refresh.setLayoutData(gd_label_1);
		refresh.setText("Refresh:");
		
		// The interval row puts the text field and its unit label at fixed pixel bounds inside a
		// nested composite instead of using the grid.
		Composite composite = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		gd_composite.heightHint = 22;
		composite.setLayoutData(gd_composite);
		
		intervalText = new Text(composite, SWT.BORDER);
		intervalText.setBounds(0, 0, 76, 21);
    intervalText.addListener (SWT.Verify, numericVerifyListener);
		
		Label msLabel = new Label(composite, SWT.NONE);
		msLabel.setBounds(79, 3, 288, 15);
		msLabel.setText("ms  (EBP Server Refresh rate should be > 5000ms)");
		
		Label user = new Label(container, SWT.NONE);
		GridData gd_lblUser = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		user.setLayoutData(gd_lblUser);
		user.setText("EBP User:");
		
		serverUser = new Text(container, SWT.BORDER);
		GridData gd_orderText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		serverUser.setLayoutData(gd_orderText);
		
		Label password = new Label(container, SWT.NONE);
		GridData gd_lblPassword = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		password.setLayoutData(gd_lblPassword);
		password.setText("EBP Password:");
		
		serverPass = new Text(container, SWT.BORDER | SWT.PASSWORD);
		GridData gd_serverPass = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		serverPass.setLayoutData(gd_serverPass);
    
    // Mirrors every edit into passwd, including programmatic setText calls.
    serverPass.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) 
      {
        passwd=serverPass.getText();
      }
    });
    
    // Special processing -
    // Echo a character and then replace with '*' after a short delay
    
    serverPass.addKeyListener(new KeyAdapter() {
      
      public void keyPressed(KeyEvent e) {
        // Only printable ASCII, 0x20 through 0x7E, unmasks the field; control keys such as
        // Backspace or the arrows leave the echo char unchanged.
        if (e.character >= 0x20 && e.character < 0x7F) 
        {
          // An echo char of zero shows the whole field text in the clear until the timer masks it
          // again.
          serverPass .setEchoChar('\0');

        }
      }

      public void keyReleased(KeyEvent e) {
        if (e.character >= 0x20 && e.character < 0x7F) 
        {
          // Masks again half a second after the printable key release, without blocking the UI
          // thread, so the typed character stays visible meanwhile.
          serverPass.getDisplay().timerExec(500, new Runnable() {
            public void run() {
              // The timer can fire after the page is closed, so a disposed field is left alone.
              if (!serverPass.isDisposed())
                serverPass .setEchoChar('*');
            }
          });
        }
      }      
    });
    
    intervalText.addModifyListener(
      new ModifyListener()
      {
        public void modifyText(ModifyEvent event)
        {
          Text text=(Text)event.getSource();
          String value=text.getText();
          try
          {
            // For example, 5000 is invalid and 5001 valid; empty text or a number too big for an
            // int throws and also marks the page invalid.
            if (Integer.parseInt(value) > 5000)
              setValid(true);
            else
              setValid(false);
          } 
          catch (NumberFormatException e)
          {
            setValid(false);
          }
        }
      });
    
    //fill in the current values from the stored prefs
    IPreferenceStore store=getPreferenceStore();
    serverText.setText(store.getString(JESSERVER_PREFERENCE));
    serverUser.setText(store.getString(JESSERVER_USER));
    passwd=getPassword(store);
    if (passwd.length() > 0)
    {
      serverPass.setText("*****");
      // setText fires the modify listener, so restore the real password
      passwd=getPassword(store);
    }
    // Set last so the modify listener validates the stored interval; the default of 10000 makes
    // the page valid.
    intervalText.setText(String.valueOf(store.getInt(JESREFRESH_PREFERENCE)));
	
		return null;
	}
  
  /**
   * Vetoes any insertion that contains a non-digit, so pasting 12a is rejected as a whole; a
   * deletion carries empty text, skips the loop and is allowed.
   */
  final Listener numericVerifyListener = new Listener () {
    public void handleEvent (Event e) {
      String string = e.text;
      char [] chars = new char [string.length ()];
      string.getChars (0, chars.length, chars, 0);
      for (int i=0; i<chars.length; i++) {
        if (!('0' <= chars [i] && chars [i] <= '9')) {
          e.doit = false;
          return;
        }
      }
    }
	};

}
