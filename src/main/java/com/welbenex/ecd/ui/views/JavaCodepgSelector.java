/*
 * A modal SWT dialog lets the user pick a Java charset name from a fixed table of names and
 * descriptions, filtered by words typed into a search box. The constructor builds the shell, wires
 * its listeners and starts the first load; OpenDialog then runs the event loop until the shell is
 * disposed and returns whether a row was accepted, and returnCp gives the chosen name afterwards.
 * Each edit of the search box calls loadList, which bumps a generation counter and starts a
 * background thread that clears and refills the list one row at a time through syncExec, so only
 * the newest loader changes the list. Enter, double click and OK each store the text before the
 * first space of the selected row and set retval in the same event that closes the shell.
 */
package com.welbenex.ecd.ui.views;

import java.util.regex.Pattern;

import com.welbenex.ecd.internal.ui.util.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class pops up a dialog box for selecting codepages. 
 * This class can be called directly as follows:
 * 	JavaCodepgSelector cp = new JavaCodepgSelector();
 *	Boolean result = cp.OpenDialog();
 *  String codepg = cp.returnCp();
 */

public class JavaCodepgSelector extends Dialog {

	/**
	 * Modal shell that holds every widget; once it is disposed, the loop in OpenDialog ends.
	 */
	Shell shlCodepageSelection;
	/**
	 * Result of OpenDialog; only the accept handlers set it to true, and each of them also closes
	 * the shell.
	 */
	boolean retval = false;
	/**
	 * Chosen charset name; it stays null unless a row is accepted.
	 */
	String codepg;
	Button OKButton;
	List listtbl;
	/**
	 * Stop flag checked by the loader before each row, alongside the generation number.
	 */
	boolean killThread = false;
	/**
	 * Each row is a charset name, padded with spaces to a fixed column and followed by its
	 * description. No name contains a space, so split(" ", 2)[0] recovers the name: "KOI8-U
	 * KOI8-U, Ukrainian" gives "KOI8-U". Searches match against the whole row, description
	 * included.
	 */
	static String[] javaCodepagelist = {
			"CESU-8                        Unicode CESU-8",
			"IBM00858                      Variant of Cp850 with Euro character",
			"IBM437                        MS-DOS United States, Australia, New Zealand, South Africa",
			"IBM775                        PC Baltic",
			"IBM850                        MS-DOS Latin-1",
			"IBM852                        MS-DOS Latin-2",
			"IBM855                        IBM Cyrillic",
			"IBM857                        IBM Turkish",
			"IBM862                        PC Hebrew",
			"IBM866                        MS-DOS Russian",
			"ISO-8859-1                    ISO-8859-1, Latin Alphabet No. 1",
			"ISO-8859-2                    Latin Alphabet No. 2",
			"ISO-8859-4                    Latin Alphabet No. 4",
			"ISO-8859-5                    Latin/Cyrillic Alphabet",
			"ISO-8859-7                    Latin/Greek Alphabet (ISO-8859-7:2003)",
			"ISO-8859-9                    Latin Alphabet No. 5",
			"ISO-8859-13                   Latin Alphabet No. 7",
			"ISO-8859-15                   Latin Alphabet No. 9",
			"KOI8-R                        KOI8-R, Russian",
			"KOI8-U                        KOI8-U, Ukrainian",
			"US-ASCII                      American Standard Code for Information Interchange",
			"UTF-8                         Eight-bit Unicode (or UCS) Transformation Format",
			"UTF-16                        Sixteen-bit Unicode (or UCS) Transformation Format, byte order  identified by an optional byte-order mark",
			"UTF-16BE                      Sixteen-bit Unicode (or UCS) Transformation Format, big-endian  byte order",
			"UTF-16LE                      Sixteen-bit Unicode (or UCS) Transformation Format,  little-endian byte order",
			"UTF-32                        32-bit Unicode (or UCS) Transformation Format, byte order  identified by an optional byte-order mark",
			"UTF-32BE                      32-bit Unicode (or UCS) Transformation Format, big-endian byte  order",
			"UTF-32LE                      32-bit Unicode (or UCS) Transformation Format, little-endian  byte order",
			"x-UTF-32BE-BOM                32-bit Unicode (or UCS) Transformation Format, big-endian byte  order, with byte-order mark",
			"x-UTF-32LE-BOM                32-bit Unicode (or UCS) Transformation Format, little-endian  byte order, with byte-order mark",
			"windows-1250                  Windows Eastern European",
			"windows-1251                  Windows Cyrillic",
			"windows-1252                  Windows Latin-1",
			"windows-1253                  Windows Greek",
			"windows-1254                  Windows Turkish",
			"windows-1257                  Windows Baltic",
			"UnicodeBig                    Sixteen-bit Unicode (or UCS) Transformation Format, big-endian  byte order, with byte-order mark",
			"x-IBM737                      PC Greek",
			"x-IBM874                      IBM Thai",
			"x-UTF-16LE-BOM                Sixteen-bit Unicode (or UCS) Transformation Format,  little-endian byte order, with byte-order mark",
			"Big5                          Big5, Traditional Chinese",
			"Big5-HKSCS                    Big5 with Hong Kong extensions, Traditional Chinese  (incorporating 2001 revision)",
			"EUC-JP                        JISX 0201, 0208 and 0212, EUC encoding Japanese",
			"EUC-KR                        KS C 5601, EUC encoding, Korean",
			"GB18030                       Simplified Chinese, PRC standard",
			"GB2312                        GB2312, EUC encoding, Simplified Chinese",
			"GBK                           GBK, Simplified Chinese",
			"IBM-Thai                      IBM Thailand extended SBCS",
			"IBM01140                      Variant of Cp037 with Euro character",
			"IBM01141                      Variant of Cp273 with Euro character",
			"IBM01142                      Variant of Cp277 with Euro character",
			"IBM01143                      Variant of Cp278 with Euro character",
			"IBM01144                      Variant of Cp280 with Euro character",
			"IBM01145                      Variant of Cp284 with Euro character",
			"IBM01146                      Variant of Cp285 with Euro character",
			"IBM01147                      Variant of Cp297 with Euro character",
			"IBM01148                      Variant of Cp500 with Euro character",
			"IBM01149                      Variant of Cp871 with Euro character",
			"IBM037                        USA, Canada (Bilingual, French), Netherlands, Portugal, Brazil,  Australia",
			"IBM1026                       IBM Latin-5, Turkey",
			"IBM1047                       Latin-1 character set for EBCDIC hosts",
			"IBM273                        IBM Austria, Germany",
			"IBM277                        IBM Denmark, Norway",
			"IBM278                        IBM Finland, Sweden",
			"IBM280                        IBM Italy",
			"IBM284                        IBM Catalan/Spain, Spanish Latin America",
			"IBM285                        IBM United Kingdom, Ireland",
			"IBM290                        IBM Japanese Katakana Host Extended SBCS",
			"IBM297                        IBM France",
			"IBM420                        IBM Arabic",
			"IBM424                        IBM Hebrew",
			"IBM500                        EBCDIC 500V1",
			"IBM860                        MS-DOS Portuguese",
			"IBM861                        MS-DOS Icelandic",
			"IBM863                        MS-DOS Canadian French",
			"IBM864                        PC Arabic",
			"IBM865                        MS-DOS Nordic",
			"IBM868                        MS-DOS Pakistan",
			"IBM869                        IBM Modern Greek",
			"IBM870                        IBM Multilingual Latin-2",
			"IBM871                        IBM Iceland",
			"IBM918                        IBM Pakistan (Urdu)",
			"ISO-2022-CN                   GB2312 and CNS11643 in ISO 2022 CN form, Simplified and  Traditional Chinese (conversion to Unicode only)",
			"ISO-2022-JP                   JIS X 0201, 0208, in ISO 2022 form, Japanese",
			"ISO-2022-JP-2                 JIS X 0201, 0208, 0212 in ISO 2022 form, Japanese",
			"ISO-2022-KR                   ISO 2022 KR, Korean",
			"ISO-8859-3                    Latin Alphabet No. 3",
			"ISO-8859-6                    Latin/Arabic Alphabet",
			"ISO-8859-8                    Latin/Hebrew Alphabet",
			"JIS_X0201                     JIS X 0201",
			"JIS_X0212-1990                JIS X 0212",
			"Shift_JIS                     Shift-JIS, Japanese",
			"TIS-620                       TIS620, Thai",
			"windows-1255                  Windows Hebrew",
			"windows-1256                  Windows Arabic",
			"windows-1258                  Windows Vietnamese",
			"windows-31j                   Windows Japanese",
			"x-Big5-Solaris                Big5 with seven additional Hanzi ideograph character mappings  for the Solaris zh_TW.BIG5 locale",
			"x-euc-jp-linux                JISX 0201, 0208, EUC encoding Japanese",
			"x-EUC-TW                      CNS11643 (Plane 1-7,15), EUC encoding, Traditional Chinese",
			"x-eucJP-Open                  JISX 0201, 0208, 0212, EUC encoding Japanese",
			"x-IBM1006                     IBM AIX Pakistan (Urdu)",
			"x-IBM1025                     IBM Multilingual Cyrillic: Bulgaria, Bosnia, Herzegovinia,  Macedonia (FYR)",
			"x-IBM1046                     IBM Arabic - Windows",
			"x-IBM1097                     IBM Iran (Farsi)/Persian",
			"x-IBM1098                     IBM Iran (Farsi)/Persian (PC)",
			"x-IBM1112                     IBM Latvia, Lithuania",
			"x-IBM1122                     IBM Estonia",
			"x-IBM1123                     IBM Ukraine",
			"x-IBM1124                     IBM AIX Ukraine",
			"x-IBM1166                     IBM Cyrillic Multilingual with euro for Kazakhstan",
			"x-IBM1364                     IBM EBCDIC KS X 1005-1",
			"x-IBM1381                     IBM OS/2, DOS People's Republic of China (PRC)",
			"x-IBM1383                     IBM AIX People's Republic of China (PRC)",
			"x-IBM300                      IBM Japanese Latin Host Double-Byte",
			"x-IBM33722                    IBM-eucJP - Japanese (superset of 5050)",
			"x-IBM833                       IBM Korean Host Extended SBCS",
			"x-IBM834                      IBM EBCDIC DBCS-only Korean",
			"x-IBM856                      IBM Hebrew",
			"x-IBM875                      IBM Greek",
			"x-IBM921                      IBM Latvia, Lithuania (AIX, DOS)",
			"x-IBM922                      IBM Estonia (AIX, DOS)",
			"x-IBM930                      Japanese Katakana-Kanji mixed with 4370 UDC, superset of 5026",
			"x-IBM933                      Korean Mixed with 1880 UDC, superset of 5029",
			"x-IBM935                      Simplified Chinese Host mixed with 1880 UDC, superset of 5031",
			"x-IBM937                      Traditional Chinese Host miexed with 6204 UDC, superset of 5033",
			"x-IBM939                      Japanese Latin Kanji mixed with 4370 UDC, superset of 5035",
			"x-IBM942                      IBM OS/2 Japanese, superset of Cp932",
			"x-IBM942C                     Variant of Cp942",
			"x-IBM943                      IBM OS/2 Japanese, superset of Cp932 and Shift-JIS",
			"x-IBM943C                     Variant of Cp943",
			"x-IBM948                      OS/2 Chinese (Taiwan) superset of 938",
			"x-IBM949                      PC Korean",
			"x-IBM949C                     Variant of Cp949",
			"x-IBM950                      PC Chinese (Hong Kong, Taiwan)",
			"x-IBM964                      AIX Chinese (Taiwan)",
			"x-IBM970                      AIX Korean",
			"x-ISCII91                     ISCII91 encoding of Indic scripts",
			"x-ISO2022-CN-CNS              CNS11643 in ISO 2022 CN form, Traditional Chinese (conversion  from Unicode only)",
			"x-ISO2022-CN-GB               GB2312 in ISO 2022 CN form, Simplified Chinese (conversion from  Unicode only)",
			"x-iso-8859-11                 Latin/Thai Alphabet",
			"x-JIS0208                     JIS X 0208",
			"x-JISAutoDetect               Detects and converts from Shift-JIS, EUC-JP, ISO 2022 JP  (conversion to Unicode only)",
			"x-Johab                       Korean, Johab character set",
			"x-MacArabic                   Macintosh Arabic",
			"x-MacCentralEurope            Macintosh Latin-2",
			"x-MacCroatian                 Macintosh Croatian",
			"x-MacCyrillic                 Macintosh Cyrillic",
			"x-MacDingbat                  Macintosh Dingbat",
			"x-MacGreek                    Macintosh Greek",
			"x-MacHebrew                   Macintosh Hebrew",
			"x-MacIceland                  Macintosh Iceland",
			"x-MacRoman                    Macintosh Roman",
			"x-MacRomania                  Macintosh Romania",
			"x-MacSymbol                   Macintosh Symbol",
			"x-MacThai                     Macintosh Thai",
			"x-MacTurkish                  Macintosh Turkish",
			"x-MacUkraine                  Macintosh Ukraine",
			"x-MS932_0213                  Shift_JISX0213 Windows MS932 Variant",
			"x-MS950-HKSCS                 Windows Traditional Chinese with Hong Kong extensions",
			"x-MS950-HKSCS-XP              HKSCS Windows XP Variant",
			"x-mswin-936                   Windows Simplified Chinese",
			"x-PCK                         Solaris version of Shift_JIS",
			"x-SJIS_0213                   Shift_JISX0213",
			"x-windows-50220               Windows Codepage 50220 (7-bit implementation)",
			"x-windows-50221               Windows Codepage 50221 (7-bit implementation)",
			"x-windows-874                 Windows Thai",
			"x-windows-949                 Windows Korean",
			"x-windows-950                 Windows Traditional Chinese",
			"x-windows-iso2022jp           Variant ISO-2022-JP (MS932 based)" };
	
	/**
	 * Search box; each edit triggers a reload of the list.
	 */
	Text keywordsText;
    /**
     * Most recently started loader; each loadList call replaces it, and older loaders stop through
     * the generation check, not through a join.
     */
    Thread loadThread;
    /**
     * Incremented only on the UI thread and read by loader threads; volatile makes the new value
     * visible to a running loader.
     */
    volatile int loadGeneration;

	
	/**
	 * Must run on the UI thread while a shell is active, because Display.getCurrent() is null on
	 * other threads and the active shell is both the parent and the centering reference.
	 */
	public JavaCodepgSelector()
	{
		// The active shell becomes the Dialog parent; OpenDialog later takes its display from it.
		super(Display.getCurrent().getActiveShell(), SWT.NONE);		

		// Shell
		shlCodepageSelection = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		// The size is set before centering, because the getBounds call below reads this width and
		// height.
		shlCodepageSelection.setSize(700, 300);
		
		// Center on the active shell
		Rectangle parentBounds = Display.getCurrent().getActiveShell().getBounds();
		Rectangle shellBounds = shlCodepageSelection.getBounds();
		// Centers the dialog over the parent: a 1000-pixel-wide parent at x = 100 gives (1000 -
		// 700) / 2 + 100 = 250.
		int x = ((parentBounds.width - shellBounds.width) / 2) + parentBounds.x;
		int y = ((parentBounds.height - shellBounds.height) / 2) + parentBounds.y;
		shlCodepageSelection.setLocation(new Point(x, y));
		
		shlCodepageSelection.setText("Codepage Selection");
		// Two columns: the label and search box share the first row, the list spans both columns
		// below them, and a filler label plus the button row come last.
		shlCodepageSelection.setLayout(new GridLayout(2, false));
		
		// Key Listener
		shlCodepageSelection.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Close on escape (traverse on all items)
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					// Escape leaves retval false, so OpenDialog reports a cancel.
					shlCodepageSelection.close();
				}
			}
		});
		
		// Label
		Label label = new Label(shlCodepageSelection, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Search:");
		
		// Search text
		keywordsText = new Text(shlCodepageSelection, SWT.BORDER);
		// Fires on every edit, so each keystroke starts a fresh loader. The text is trimmed, so
		// leading spaces do not produce an empty first search word.
		keywordsText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
            	// The previous loader is not waited for, since it may be blocked in syncExec.
            	// loadList gives the new loader a new generation, so the old one stops and its
            	// pending rows are dropped on the UI thread.
            	if (loadThread != null && loadThread.isAlive()){
        			// Stop if still running
                    killThread = true;
        		}
            	// The flag is cleared so the new thread does not stop at once.
            	killThread = false;
            	
            	// Refresh list
            	loadList(keywordsText.getText().trim());
            }
        });
		// The search box takes all remaining width in the second column.
		keywordsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Listtbl
		listtbl = new List(shlCodepageSelection, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		// A monospaced font keeps the padded description column aligned.
		listtbl.setFont(SWTResourceManager.getFont("Courier New", 9, SWT.NORMAL));
		
		// Listen for enter key
		listtbl.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Enter is pressed
				if (e.detail == SWT.TRAVERSE_RETURN) {
					// Enter with no row selected does nothing and leaves the dialog open.
					if (listtbl.getSelectionIndex() != -1) {
						// Close dialog
						codepg = listtbl.getSelection()[0].split(" ", 2)[0];
						shlCodepageSelection.close();
						// Set after close, but still inside the same event, so the OpenDialog loop
						// sees true before it rechecks isDisposed.
						retval = true;
					}
				}
			}
		});
		
		// Capture selections
		listtbl.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps the OK button's enabled state in step with the list selection.
				validate();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection (Enter or double click on a row) also updates OK, although the
				// traverse and mouse listeners do the actual accepting.
				validate();
			}
		});
		
		// Open on double click
		listtbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click that selects nothing, such as one on empty space below the rows,
				// is ignored.
				if (listtbl.getSelectionIndex() == -1) {
					return;
				}
				// Same name extraction as the Enter handler.
				codepg = listtbl.getSelection()[0].split(" ", 2)[0];
				retval = true;
				shlCodepageSelection.close();
			}
		});
		
		// The list spans both columns and takes all spare vertical space, so resizing the shell
		// grows the list.
		listtbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 5));
		
		// Empty filler in the first column pushes the button row into the second column.
		new Label(shlCodepageSelection, SWT.NONE);
		
		Composite composite = new Composite(shlCodepageSelection, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		// Right alignment keeps OK and Cancel at the right edge.
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		OKButton = new Button(composite, SWT.NONE);
		// Starts disabled because no row is selected yet; validate enables it.
		OKButton.setEnabled(false);
		OKButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Close dialog
				codepg = listtbl.getSelection()[0].split(" ", 2)[0];
				retval = true;
				shlCodepageSelection.close();
			}
		});
		OKButton.setText("OK");
		
		Button CancelButton = new Button(composite, SWT.CENTER);
		CancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel reports false even though the shell closes.
				retval = false;
				shlCodepageSelection.close();
			}
		});
		CancelButton.setText("Cancel");
		
		// The initial fill goes through the same threaded path with an empty search, which adds
		// every row.
		loadList("");
	}
	
	/**
	 * Runs on the UI thread, from selection events and from the loader's clear step, since
	 * removeAll drops the selection without firing a selection event.
	 */
	private void validate() {
		// Gray out if nothing is selected
		if (listtbl.getSelectionIndex() == -1) {
			OKButton.setEnabled(false);
		} else {
			OKButton.setEnabled(true);
		}

	}
	
	/**
	 * Called on the UI thread. Each call takes a new generation, so any earlier loader skips its
	 * remaining UI updates and exits at its next check.
	 */
	private void loadList(String srchString) {
		// Split into search words
		String[] srchWords = srchString.split("\\s+");
		// Numbered on the UI thread; a loader whose number is no longer current stops.
		final int gen = ++loadGeneration;

		// Thread
    	loadThread = new Thread() {
            // The index is a field of the thread so the inner Runnables can read it. syncExec
            // blocks the loader until each Runnable has run, so i cannot advance before the UI
            // thread reads it.
            int i;
            // Order matters: the list is cleared first, then rows are added one by one, each add
            // waiting for the UI thread.
            public void run() { 
            	
            	// Remove all
            	Display.getDefault().syncExec(new Runnable() {
            		public void run() {
    	            	// A loader that has been superseded skips the clear, so it cannot wipe
    	            	// rows a newer loader has already added.
    	            	if (gen == loadGeneration) {
    	            		listtbl.removeAll();
    	            		// Clearing the list drops the selection, so OK is updated to match.
    	            		validate();
    	            	}
    	       	    }
            	});
            	
            	// An empty search adds every row in table order.
            	if (srchString.isEmpty()) {
	            	// Add all to list table
	            	for (i = 0; i < javaCodepagelist.length; i++) {
	    	    		//See if thread is to be killed
	    	    		if (killThread || gen != loadGeneration) {
	    	    			// Checked before each row, so a superseded loader stops after at most
	    	    			// the row it is adding.
	    	    			break;
	    	    		}
	    	    		
	    	    		// One syncExec per row, so rows appear progressively and the UI stays
	    	    		// responsive between them.
	    	    		Display.getDefault().syncExec(new Runnable() {
	                		public void run() {
	       	                	 // Checked again on the UI thread, because a newer loadList may
	       	                	 // have run between the loop check and this Runnable.
	       	                	 if (gen == loadGeneration) listtbl.add(javaCodepagelist[i]);
	           	       	    }
	                	});
	    	       	}
            	} else {
					// List table search
					for (i = 0; i < javaCodepagelist.length; i++) {
	        			//See if thread is to be killed
	    	    		if (killThread || gen != loadGeneration) {
	    	    			// Same per-row stop check as the unfiltered loop.
	    	    			break;
	    	    		}
	    	    		
	    	    		// Add the item only if every search word starts a word in it
	    	    		for (int k = 0; k < srchWords.length; k++) {
	    	    			// The match is case-insensitive, and \b means the word must begin at a
	    	    			// word boundary. Pattern.quote makes symbols literal. With "utf 16",
	    	    			// "x-UTF-16LE-BOM ..." matches both words (each follows a '-'), but
	    	    			// "UTF-8 ..." fails on "16".
	    	    			if (javaCodepagelist[i].matches("(?i).*\\b(" + Pattern.quote(srchWords[k]) + ").*")){
		    	    			// A row is added only when the last word also matches; earlier
		    	    			// matches just move on to the next word.
		    	    			if(k == srchWords.length - 1) {
			    	    			Display.getDefault().syncExec(new Runnable() {
				                		public void run() {
				       	                	 // Same generation recheck as in the unfiltered add.
				       	                	 if (gen == loadGeneration) listtbl.add(javaCodepagelist[i]);
				           	       	    }
				                	});
		    	    			}
	    	    			} else {
	    	    				// The first word that fails rejects the row without testing the
	    	    				// remaining words.
	    	    				break;
	    	    			}
		           		}
	    	       	}
            	}
		    };
	    };
	    
	    
	    // The loader starts after loadThread is assigned, so the modify listener can always see
	    // the current thread.
	    loadThread.start();
		
	}
	
	// Open dialog and return user cancelled or not
	public boolean OpenDialog (){
		// The shell is opened and laid out before the loop so the list can be filled and shown
		// while the caller waits.
		shlCodepageSelection.open();
		shlCodepageSelection.layout();
		// The display comes from the parent shell captured in the constructor.
		Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed by Escape, Enter, a double click, OK,
        // Cancel or the window close control.
        while (!shlCodepageSelection.isDisposed()) {
                if (!display.readAndDispatch())
                        display.sleep();
        }
        // True only when a row was accepted; codepg holds its name.
        return retval;
	}
	
	/**
	 * Returns null if the dialog ended without an accepted row.
	 */
	public String returnCp(){
		return codepg;
	}
	
}
