/*
 * Builds a modal SWT search dialog over a RecordEditorView and forwards each Find to it, either as
 * a key or record-number lookup through doSearchByKey or as a byte-pattern scan through
 * doSearchAll. The constructor lays out the widgets, wires their listeners, then calls updateUI so
 * the enabled state matches whichever radio button starts selected; OpenDialog must be called
 * afterwards to show it. On Find the input is validated, getBytes turns the search text into bytes
 * according to the string or HEX choice and the view's IBM-1047 flag, and srchOff carries the
 * offset returned by one scan into the next.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchRecordDialog {

	protected Shell shlCobolRecordeditorSearch;
	
	private Text searchKeyText;
	private Text searchText;
	private Text begOffsetText;
	private Text endOffsetText;
	Button searchKeyRadio;
	Button searchAllRadio;
	Button rangeCheck;
	Button resetBttn;
	Label lblBeginOffset;
	Label lblEndOff;
	Button stringRadio;
	Button hexRadio;
	String searchValue;
	
	RecordEditorView _view;
	String msgTitle = "Record Editor Search";
	/**
	 * Result of the previous doSearchAll, passed into the next call; it starts at -1 and is set
	 * back to -1 after each key search.
	 */
	int srchOff = -1;
	
	/**
	 * Verify listener that cancels an insertion when any inserted character is outside the allowed
	 * set: digits only, or digits plus a-f and A-F while the HEX radio is selected at the time of
	 * typing. Because doit is cleared for the whole event, a paste such as "12x" is rejected
	 * entirely rather than trimmed to "12"; deletions carry empty text, so the loop never runs and
	 * they pass.
	 */
	final Listener numericVerifyListener = new Listener() {
		public void handleEvent(Event e) {
			String string = e.text;
			char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				 if(hexRadio.getSelection()){
					 if( (('0' <= chars[i]) && (chars[i] <= '9')) || (('a' <= chars[i]) && (chars[i] <= 'f'))
							 || ( ('A' <=  chars[i]) && (chars[i] <= 'F')) ) {
							continue;
							 }
				 } else {
					 if ('0' <= chars[i] && chars[i] <= '9') {
					      continue;
				    }
				 }
				 e.doit = false;
				 return;
			}
		}
	};

	
	/**
	 * Shows the shell built by the constructor, which only creates it.
	 */
	public void OpenDialog(){
		shlCobolRecordeditorSearch.open();
	}
	
	/**
	 * Create the dialog.
	 * @param view
	 */
	public SearchRecordDialog(RecordEditorView view) {
		
		_view = view;
		// Display.getCurrent returns null off the UI thread, so the dialog must be constructed on
		// the SWT UI thread; APPLICATION_MODAL blocks input to the application's other windows
		// while it is open.
		shlCobolRecordeditorSearch = new Shell(Display.getCurrent().getActiveShell(), SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shlCobolRecordeditorSearch.setSize(402, 401);
		shlCobolRecordeditorSearch.setText("Common RecordEditor Search");
	
		
		searchKeyRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		searchKeyRadio.setBounds(10, 22, 94, 16);
		
		// Indexed files search by key text; other files treat the field as a record number, which
		// is why the numeric verify listener is added to it below only in that case.
		if(view.dcbIsIndexed) {
			searchKeyRadio.setText("Search Key >=");
			
		} else {
			searchKeyRadio.setText("Goto Record# >=");
		}
		
		Group grpSearchOn = new Group(shlCobolRecordeditorSearch, SWT.NONE);
		grpSearchOn.setBounds(20, 39, 366, 64);
		
		searchKeyText = new Text(grpSearchOn, SWT.BORDER);
		searchKeyText.setBounds(10, 21, 215, 21);
				
		searchAllRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		searchAllRadio.setBounds(10, 129, 136, 16);
		searchAllRadio.setText("Search All");
		
		// When the view allows only full scans, the key option is disabled and Search All is
		// preselected; otherwise the key option starts selected, and updateUI at the end of the
		// constructor applies the matching enablement.
		if(_view.searchAllOnly) {
			searchKeyRadio.setEnabled(false);
			searchAllRadio.setSelection(true);
		} else {
			searchKeyRadio.setSelection(true);
		}
		
		Group grpSearchValue = new Group(shlCobolRecordeditorSearch, SWT.NONE);
		grpSearchValue.setBounds(20, 151, 366, 184);
		
		searchText = new Text(grpSearchValue, SWT.BORDER);
		searchText.setBounds(10, 55, 215, 21);
		
		if(!view.dcbIsIndexed) {
			// make into a numeric entry
			searchKeyText.addListener (SWT.Verify, numericVerifyListener);
		}
		
		rangeCheck = new Button(grpSearchValue, SWT.CHECK);
		rangeCheck.setBounds(10, 116, 162, 16);
		rangeCheck.setText("Limit Record Search Range");
		
		Group group = new Group(grpSearchValue, SWT.NONE);
		group.setBounds(10, 131, 346, 50);
		
		lblBeginOffset = new Label(group, SWT.NONE);
		lblBeginOffset.setEnabled(false);
		lblBeginOffset.setBounds(10, 20, 68, 15);
		lblBeginOffset.setText("Begin Offset:");
		
		begOffsetText = new Text(group, SWT.BORDER);
		// Default range values, so both fields are non-empty when the range check is first turned
		// on; Find rejects an empty one.
		begOffsetText.setText("0");
		begOffsetText.setEnabled(false);
		begOffsetText.setBounds(84, 17, 76, 21);
		begOffsetText.addListener (SWT.Verify, numericVerifyListener);
		
		lblEndOff = new Label(group, SWT.NONE);
		lblEndOff.setEnabled(false);
		lblEndOff.setBounds(184, 20, 40, 15);
		lblEndOff.setText("Length:");
		
		endOffsetText = new Text(group, SWT.BORDER);
		endOffsetText.setText("1");
		endOffsetText.setEnabled(false);
		endOffsetText.setBounds(230, 17, 76, 21);
		endOffsetText.addListener (SWT.Verify, numericVerifyListener);
		
		stringRadio = new Button(grpSearchValue, SWT.RADIO);
		stringRadio.setBounds(10, 22, 90, 16);
		stringRadio.setText("ASCII/EBCIDIC");
		stringRadio.setSelection(true);
		
		hexRadio = new Button(grpSearchValue, SWT.RADIO);
		hexRadio.setBounds(141, 22, 90, 16);
		hexRadio.setText("HEX");
		
		resetBttn = new Button(grpSearchValue, SWT.CHECK);
		resetBttn.setBounds(10, 84, 170, 16);
		resetBttn.setText("Search from begining of file");
		// Starts checked; its state is passed to doSearchAll on every Find.
		resetBttn.setSelection(true);
		
		Button btnFind = new Button(shlCobolRecordeditorSearch, SWT.NONE);
		btnFind.setBounds(236, 341, 75, 25);
		btnFind.setText("Find");
		
		Button btnClose = new Button(shlCobolRecordeditorSearch, SWT.NONE);
		btnClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlCobolRecordeditorSearch.close();
			}
		});
		btnClose.setBounds(317, 341, 75, 25);
		btnClose.setText("Close");
		
		// Toggles only the range fields; updateUI repeats this logic so that switching back to
		// Search All restores the state chosen here.
		rangeCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(rangeCheck.getSelection()) {
					lblBeginOffset.setEnabled(true);
					lblEndOff.setEnabled(true);
					begOffsetText.setEnabled(true);
					endOffsetText.setEnabled(true);
				} else {
					lblBeginOffset.setEnabled(false);
					lblEndOff.setEnabled(false);
					begOffsetText.setEnabled(false);
					endOffsetText.setEnabled(false);
				}
			}
		});
		
		// SWT sends a selection event to a radio button both when it becomes selected and when it
		// loses selection, so this one listener also covers switching to the key option.
		searchAllRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUI();
			}
		});
		btnFind.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
                // Stays null unless a range is requested, and null is what doSearchAll receives
                // when no range is set.
                int[] od = null;
			
                // Validation depends on the mode: the key mode only needs non-empty key text (not
                // trimmed, so a lone space passes), while Search All needs non-blank search text,
                // both range fields even when the range check is off, and in HEX mode text that
                // parses as hexadecimal.
                if(searchKeyRadio.getSelection()){
                	if(searchKeyText.getText().isEmpty()) {
    					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Common Record Search", "Search value cannot be empty");
    				return;
                	}
                } else {
                	if((searchText.getText().trim()).isEmpty()){
    					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Common Record Search", "Search value cannot be empty");
    					return;
    				} else if(begOffsetText.getText().isEmpty() || endOffsetText.getText().isEmpty()) {
    					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Common Record Search", "Limit search range values cannot be empty");
    				return;
    				} else {
    					if(hexRadio.getSelection()) {
    						try{
                                    // This only checks that the text is hex. Values of any
                                    // length are accepted, since getBytes converts them pairwise.
                                    new BigInteger(searchText.getText(), 16);
    						}catch(NumberFormatException ne) {
    							MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Common Record Search", "Invalid Hex value");
    						return;
    						}
    					}
    				}
                }
                
                if(searchAllRadio.getSelection()) {
                   
                    if(rangeCheck.getSelection()) {
                        // od[0] holds the begin offset and od[1] the length, in that order.
                        od = new int[2];
                        // Parsed as decimal even though HEX mode lets a-f into these fields, so
                        // such values are reported as invalid.
                        try {
                            od[0] = Integer.valueOf(begOffsetText.getText());
                            od[1] = Integer.valueOf(endOffsetText.getText());
                        } catch(NumberFormatException ne) {
                            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Common Record Search", "Invalid Limit search range value");
                            return;
                        }
                        
                        // The returned offset replaces srchOff, so the next Find passes it back
                        // in.
                        srchOff = _view.doSearchAll(getBytes(searchText.getText()), stringRadio.getSelection(), resetBttn.getSelection(), srchOff, od);
                    } else {
                        srchOff = _view.doSearchAll(getBytes(searchText.getText()), stringRadio.getSelection(), resetBttn.getSelection(), srchOff, null);
                    }
                    
                } else {
                	// The key mode passes false as the second argument and resets srchOff, so a
                	// later Search All starts again with -1.
                	_view.doSearchByKey(searchKeyText.getText(), false);
                	srchOff = -1;
                }
                
			}
		});
		updateUI();
	}
	
	 /**
	  * Converts the trimmed search text into the byte pattern for doSearchAll. In string mode it
	  * encodes with the view's IBM-1047 charset when dcbIsIbm1047 is set and with the platform
	  * default charset otherwise, returning null after showing an error if that charset is
	  * unsupported. In HEX mode it reads two digits per byte, left-padding an odd-length value
	  * with one zero: "ABC" becomes "0ABC", giving 0x0A and 0xBC.
	  */
	 private byte[] getBytes(String str) {
		 
		 byte[] retval;
         String trimmed = str.trim();

         if(stringRadio.getSelection()) {
             if(_view.dcbIsIbm1047) {
                 try {
                     retval = trimmed.getBytes(RecordEditorView.CHARSET_IBM1047);
                 } catch (UnsupportedEncodingException e) {
                     ECErrorDialog.openError(msgTitle, "getBytes(..):", e);
                     e.printStackTrace();
                     return null;
                 }
             } else {
                 retval = trimmed.getBytes();
             }
         } else {
             if((trimmed.length() & 0x1) != 0) {
                 trimmed = "0" + trimmed;
             }

             retval = new byte[trimmed.length()/2];
             int si = 0;
             for(int ii = 0; ii < retval.length; ii++) {
                 // Integer.decode with the 0x prefix reads each pair as hex; values above 0x7F
                 // wrap when cast, so "FF" becomes byte -1.
                 retval[ii] = (byte)Integer.decode("0x" + trimmed.substring(si, si+2)).intValue();
                 si += 2;
             }
         }

         return retval;
	 }
	 
	/**
	 * Sets enablement from the current mode: Search All enables the search-value controls,
	 * disables the key field and enables the range fields only when the range box is checked; the
	 * key mode reverses this and disables every range control regardless of the check box.
	 */
	private void updateUI() {
		if(searchAllRadio.getSelection()) {
			searchKeyText.setEnabled(false);
			resetBttn.setEnabled(true);
			stringRadio.setEnabled(true);
			hexRadio.setEnabled(true);
			searchText.setEnabled(true);
			rangeCheck.setEnabled(true);
			if(rangeCheck.getSelection()){
				lblBeginOffset.setEnabled(true);
				lblEndOff.setEnabled(true);
				begOffsetText.setEnabled(true);
				endOffsetText.setEnabled(true);
			}else {
				lblBeginOffset.setEnabled(false);
				lblEndOff.setEnabled(false);
				begOffsetText.setEnabled(false);
				endOffsetText.setEnabled(false);
			}
		}else{
			searchKeyText.setEnabled(true);
			resetBttn.setEnabled(false);
			stringRadio.setEnabled(false);
			hexRadio.setEnabled(false);
			searchText.setEnabled(false);
			rangeCheck.setEnabled(false);
			lblBeginOffset.setEnabled(false);
			lblEndOff.setEnabled(false);
			begOffsetText.setEnabled(false);
			endOffsetText.setEnabled(false);
		}
	}
}
