package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.text.cobol.CobolCodeScanner;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

/*
 * Source viewer for COBOL documents. A horizontal ruler above the
 * text shows the columns and marks the sequence, indicator, A, B and
 * identification areas of the current document format.
 */
public class CobolSourceViewer extends ProjectionViewer {

	private static final int HRULER_GAP_SIZE = 0;

	/**
	 * Creates a COBOL source viewer without an overview ruler.
	 * 
	 * @param parent the SWT parent widget
	 * @param vertialRuler the vertical ruler 
	 * @param styles the SWT style bits
	 */
	public CobolSourceViewer(Composite parent, IVerticalRuler vertialRuler, int styles) {
		this(parent, vertialRuler, null, false, styles);
	}
	/**
	 * Creates the COBOL source viewer with the specified SWT widget.
	 * 
	 * @param parent the SWT parent widget
	 * @param rulerColumn the vertical ruler
	 * @param overviewRuler the overview ruler
	 * @param showOverviewRuler to decide whether or not to show the overview ruler
	 * @param styles the SWT style bits
	 */
	public CobolSourceViewer(
		Composite parent, 
		IVerticalRuler rulerColumn, 
		IOverviewRuler overviewRuler, 
		boolean showOverviewRuler, 
		int styles 
	) {
		super(parent, rulerColumn, overviewRuler, showOverviewRuler, styles);
		/*
		 * Save each flag to the field. The flag is used when 
		 * calculating the space to show a ruler
		 */
		vRuler = rulerColumn;
		isVRulerVisible = rulerColumn != null;
		oRuler = overviewRuler;
		isORulerVisible = showOverviewRuler  &&  (oRuler != null);
	}

	static boolean CTRL_KEY_DOWN;
	/**
	 * <code>true</code> if Control key is pushed down. 
	 */
	public boolean isCtrlKeyDown() {
		return CTRL_KEY_DOWN;
	}

	/** Parent of the horizontal ruler and the text window */
	private Composite composite;
	/** Flag to turn off the view of the horizontal ruler */
	private boolean isHorizontalRulerVisible = true;
	/** Column ruler shown above the text */
	private HorizontalRuler	horizontalRuler;	
	private IVerticalRuler vRuler;
	private boolean isVRulerVisible;
	private IOverviewRuler oRuler;
	private boolean isORulerVisible;

	/** Columns definition for FIXED document */
	private int seqAreaStart = 1;
	private int seqAreaEnd = 6;
	private int indAreaStart = 7;
	private int indAreaEnd = 7;
	private int areaAStart = 8;
	private int areaAEnd = 11;
	private int areaBStart = 12;
	private int areaBEnd = 72;
	private int idAreaStart = 73;
	private int idAreaEnd = 80;
	private int format = 0;

	/** To keep presentation information */
	private CobolSourceViewerConfiguration viewerConfig = null;

	/**
	 * A Flag to replace each tab with spaces.
	 */
	private boolean tabsAreSpaces;

	/** Target for renumbering the sequence area */
	private IRenumberTarget fRenumberTarget;

	public void setTabsAreSpaces(boolean tabsAreSpaces) {
		this.tabsAreSpaces = tabsAreSpaces;
	}
	public boolean getTabsAreSpaces() {
		return tabsAreSpaces;
	}

	/**
	 * @return	An integer value indicates the document format: 0 unknown,
	 * 1 fixed, 2 free, 3 variable.
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * Set document format to use (Fixed, Free, Variable)
	 * 
	 * @param format An integer value indicates the document format: 0 unknown
	 * (detected from the document), 1 fixed, 2 free, 3 variable.
	 */
	public void setFormat(int format) {
		// Setting 0 always detects again, even when the current value is 0; any other value is
		// applied only when it changes.
		if (this.format == format && this.format != 0) {
			return ;
		}
		this.format = format;
		updateAreaSettings();
	}

	/**
	 * Get a column that is a start 
	 * column of the sequence number area.
	 * 
	 * @return A column index.
	 */
	public int getSequenceAreaStart() {
		return seqAreaStart;
	}

	/**
	 * Set a column that is a start 
	 * column of the sequence number area.
	 * 
	 * @param col A column index.
	 */
	public void setSequenceAreaStart(int col) {
		seqAreaStart = col;
	}

	/**
	 * Get a column that is an end 
	 * column of the sequence number area.
	 * 
	 * @return A column index.
	 */
	public int getSequenceAreaEnd() {
		return seqAreaEnd;
	}

	/**
	 * Set a column that is an end 
	 * column of the sequence number area.
	 * 
	 * @param col A column index.
	 */
	public void setSequenceAreaEnd(int col) {
		seqAreaEnd = col;
	}

	/**
	 * Get a column that is a start 
	 * column of the indicator area.
	 * 
	 * @return A column index.
	 */
	public int getIndicatorAreaStart() {
		return indAreaStart;
	}

	/**
	 * Set a column that is a start 
	 * column of the indicator area.
	 *  
	 * @param col A column index.
	 */
	public void setIndicatorAreaStart(int col) {
		indAreaStart = col;
	}

	/**
	 * Get a column that is an end 
	 * column of the indicator area.
	 * 
	 * @return A column index.
	 */
	public int getIndicatorAreaEnd() {
		return indAreaEnd;
	}

	/**
	 * Set a column that is an end 
	 * column of the indicator area.
	 * 
	 * @param col A column index.
	 */
	public void setIndicatorAreaEnd(int col) {
		indAreaEnd = col;
	}

	/**
	 * Get a column that is a start 
	 * column of area A.
	 * 
	 * @return A column index.
	 */
	public int getAreaAStart() {
		return areaAStart;
	}

	/**
	 * Set a column that is a start 
	 * column of area A.
	 * 
	 * @param col A column index.
	 */
	public void setAreaAStart(int col) {
		areaAStart = col;
	}

	/**
	 * Get a column that is an end 
	 * column of area A.
	 * 
	 * @return A column index.
	 */
	public int getAreaAEnd() {
		return areaAEnd;
	}

	/**
	 * Set a column that is an end 
	 * column of area A.
	 * 
	 * @param col A column index.
	 */
	public void setAreaAEnd(int col) {
		areaAEnd = col;
	}

	/**
	 * Get a column that is a start 
	 * column of area B.
	 * 
	 * @return A column index.
	 */
	public int getAreaBStart() {
		return areaBStart;
	}

	/**
	 * Set a column that is a start 
	 * column of area B.
	 * 
	 * @param col A column index.
	 */
	public void setAreaBStart(int col) {
		areaBStart = col;
	}

	/**
	 * Get a column that is an end 
	 * column of area B.
	 * 
	 * @return A column index.
	 */
	public int getAreaBEnd() {
		return areaBEnd;
	}

	/**
	 * Set a column that is an end 
	 * column of area B.
	 * 
	 * @param col A column index.
	 */
	public void setAreaBEnd(int col) {
		areaBEnd = col;
	}

	/**
	 * Get a column that is a start 
	 * column of the identification area.
	 * 
	 * @return A column index.
	 */
	public int getIdentificationAreaStart() {
		return idAreaStart;
	}

	/**
	 * Set a column that is a start 
	 * column of the identification area.
	 * 
	 * @param col A column index.
	 */
	public void setIdentificationAreaStart(int col) {
		idAreaStart = col;
	}

	/**
	 * Get a column that is an end 
	 * column of the identification area.
	 * 
	 * @return A column index.
	 */
	public int getIdentificationAreaEnd() {
		return idAreaEnd;
	}

	/**
	 * Set a column that is an end 
	 * column of the identification area.
	 * 
	 * @param col A column index
	 */
	public void setIdentificationAreaEnd(int col) {
		idAreaEnd = col;
	}

	private boolean isDigit(char ch) {
		if (ch >= '0' && ch <= '9') {
			return true;
		} else {
			return false;
		}
	}

	private void updateAreaSettings() {
		int fmt = format;
		boolean useDefaultVertSettings = false;
		if(fmt == 0) {
			/* we will use fixed format unless the first non-empty line
			 * has something other than a digit as its first non-blank
			 * character in 1-6, then it is a free format
			 */
			useDefaultVertSettings = true;
			fmt = 1;
			IDocument doc = getDocument();
			if(doc != null) {
				int lineno = 0;
				String lineContent = null;
				int len = 0;
				// The loop body runs once at most: it always ends at the break below, and the
				// continue on an empty line steps to the next line. Only the first non-empty line
				// decides the format.
				while(true) {
					readLine: {
						try {
							lineContent = doc.get(doc.getLineOffset(lineno), doc.getLineLength(lineno));
						} catch(BadLocationException e) {
							// Reading past the last line leaves the format at fixed.
							break readLine;
						}
						if(lineContent != null) {
							int delimiterLen = 0;
							String delimiter = null;
							try {
								delimiter = doc.getLineDelimiter(lineno);
							} catch(BadLocationException e) {}
							//subtract delimiter length
							if(delimiter != null)
								delimiterLen = delimiter.length();
							len = lineContent.length() - delimiterLen;
							lineContent = lineContent.substring(0, len);
							if(len == 0) {
								lineno++;
								continue;
							}
							// Only columns 1 to 6 are checked: the first non-blank character there
							// decides, where a digit keeps fixed format and anything else selects
							// free. A line of six blanks stays fixed.
							for(int i = 0; i < len && i < 6; i++) {
								char ch = lineContent.charAt(i);
								if (ch == ' ') {
									continue;
								}
								if(!isDigit(ch))
									fmt = 2;
								break;
							}
						}
					}
					// a $SET SOURCEFORMAT directive in column 7 overrides the fixed format
					if(fmt == 1 && len > 6 && lineContent.charAt(6) == '$')
					{
						String lower = lineContent.substring(6).toUpperCase();
						int setIdx = lower.indexOf("SET");
						if(setIdx >= 0) {
							int sfIdx = lower.indexOf("SOURCEFORMAT",setIdx);
							if(sfIdx >= 0 ) {
								int quoteIdx = lower.indexOf('"',sfIdx);
								if(quoteIdx >= 0) {
									try {
										String rem = lower.substring(quoteIdx+1).trim();
										//parse this string to get VAR(IABLE) or FREE
										if(rem.startsWith("FREE")) {
											fmt = 2;
										} else if(rem.startsWith("VAR")) {
											fmt = 3;
										}
									} catch(Exception e) {
									}
								}
							}
						}
					}
					break;
				}
			}
		}

		// Without the plugin preference store the area columns and format stay unchanged, so a
		// detected format is not stored.
		IPreferenceStore pref;
		try {
			pref = CobolPlugin.getDefault().getPreferenceStore();
		} catch (Exception ex) {
			return ;
		}

		switch (fmt) {
		case 2:
			setSequenceAreaStart(pref.getInt("CobolEditorPreferencePage.free_seqAreaStart"));
			setSequenceAreaEnd(pref.getInt("CobolEditorPreferencePage.free_seqAreaEnd"));
			setIndicatorAreaStart(pref.getInt("CobolEditorPreferencePage.free_indAreaStart"));
			setIndicatorAreaEnd(pref.getInt("CobolEditorPreferencePage.free_indAreaEnd"));
			setAreaAStart(pref.getInt("CobolEditorPreferencePage.free_areaAStart"));
			setAreaAEnd(pref.getInt("CobolEditorPreferencePage.free_areaAEnd"));
			setAreaBStart(pref.getInt("CobolEditorPreferencePage.free_areaBStart"));
			setAreaBEnd(pref.getInt("CobolEditorPreferencePage.free_areaBEnd"));
			setIdentificationAreaStart(pref.getInt("CobolEditorPreferencePage.free_idAreaStart"));
			setIdentificationAreaEnd(pref.getInt("CobolEditorPreferencePage.free_idAreaEnd"));
			break;
		case 3:
			setSequenceAreaStart(pref.getInt("CobolEditorPreferencePage.var_seqAreaStart"));
			setSequenceAreaEnd(pref.getInt("CobolEditorPreferencePage.var_seqAreaEnd"));
			setIndicatorAreaStart(pref.getInt("CobolEditorPreferencePage.var_indAreaStart"));
			setIndicatorAreaEnd(pref.getInt("CobolEditorPreferencePage.var_indAreaEnd"));
			setAreaAStart(pref.getInt("CobolEditorPreferencePage.var_areaAStart"));
			setAreaAEnd(pref.getInt("CobolEditorPreferencePage.var_areaAEnd"));
			setAreaBStart(pref.getInt("CobolEditorPreferencePage.var_areaBStart"));
			setAreaBEnd(pref.getInt("CobolEditorPreferencePage.var_areaBEnd"));
			setIdentificationAreaStart(pref.getInt("CobolEditorPreferencePage.var_idAreaStart"));
			setIdentificationAreaEnd(pref.getInt("CobolEditorPreferencePage.var_idAreaEnd"));
			break;
		default:
			setSequenceAreaStart(pref.getInt("CobolEditorPreferencePage.fixed_seqAreaStart"));
			setSequenceAreaEnd(pref.getInt("CobolEditorPreferencePage.fixed_seqAreaEnd"));
			setIndicatorAreaStart(pref.getInt("CobolEditorPreferencePage.fixed_indAreaStart"));
			setIndicatorAreaEnd(pref.getInt("CobolEditorPreferencePage.fixed_indAreaEnd"));
			setAreaAStart(pref.getInt("CobolEditorPreferencePage.fixed_areaAStart"));
			setAreaAEnd(pref.getInt("CobolEditorPreferencePage.fixed_areaAEnd"));
			setAreaBStart(pref.getInt("CobolEditorPreferencePage.fixed_areaBStart"));
			setAreaBEnd(pref.getInt("CobolEditorPreferencePage.fixed_areaBEnd"));
			setIdentificationAreaStart(pref.getInt("CobolEditorPreferencePage.fixed_idAreaStart"));
			setIdentificationAreaEnd(pref.getInt("CobolEditorPreferencePage.fixed_idAreaEnd"));
			break;
		}

		// The detected value is stored, so after the first detection the format is no longer 0 and
		// setDocument does not detect it again.
		format = fmt;
		// re-color the document when the format was detected
		if (useDefaultVertSettings) {
			resetPresentation();
		}
	}

	/**
	 * Does nothing until a CobolSourceViewerConfiguration has been given to configure. Otherwise
	 * the document gets a new partitioner for the current format, the scanner rules are rebuilt,
	 * and every partition is colored again from scratch.
	 */
	public void resetPresentation() {
		if (viewerConfig == null) {
			return ;
		}
		IDocument doc = getDocument();
		CobolTextTools tool = CobolPlugin.getDefault().getCobolTextTools();
		tool.setDocFormat(format);
		IDocumentPartitioner partitioner = tool.createDocumentPartitioner();
		partitioner.connect(doc);
		doc.setDocumentPartitioner(partitioner);

		CobolCodeScanner scanner = (CobolCodeScanner) viewerConfig.getCodeScanner(this);
		scanner.initRules(viewerConfig.getColorManager(), this);

		TextPresentation textPresentation = new TextPresentation();
		viewerConfig.resetReconciler();
		IPresentationReconciler reconciler = viewerConfig.getPresentationReconciler(this);

		ITypedRegion[] regions;
		try {
			regions = doc.computePartitioning(0, doc.getLength());
		} catch (BadLocationException ex) {
			return ;
		}

		for (int i = 0; i < regions.length; i++) {
			ITypedRegion region = regions[i];
			String contentType = region.getType();

			IPresentationRepairer repairer = reconciler.getRepairer(contentType);
			// Partition types without a repairer keep no style in the new presentation.
			if (repairer == null) {
				continue;
			}
			repairer.setDocument(doc);
			repairer.createPresentation(textPresentation, region);
		}

		changeTextPresentation(textPresentation, false);
	}

	/**
	 * Obtain SourceViewerConfiguration
	 * 
	 * @param config	A SourceViewerConfiguration object to keep presentation
	 * information for COBOL
	 */
	public void configure(SourceViewerConfiguration config) {
		try {
			viewerConfig = (CobolSourceViewerConfiguration) config;
		} catch (Exception ex) {
		}
		super.configure(config);
	}

	/**
	 * Get CobolSourceViewerConfiguration
	 * 
	 * @return A CobolSourceViewerConfiguration object
	 */
	public CobolSourceViewerConfiguration getSourceViewerConfiguration() {
		return viewerConfig;
	}

	/**
	 * Associates the given document with this viewer. 
	 */
	public void setDocument(IDocument doc, IAnnotationModel annotationModel, int visibleRegionOffset, int visibleRegionLength) {
		super.setDocument(doc, annotationModel, visibleRegionOffset, visibleRegionLength);
		if (format == 0) {
			updateAreaSettings();
		}
	}

	/*
	 *	Code for Horizontal Ruler
	 */
	public boolean isHorizontalRulerVisible() {
		return isHorizontalRulerVisible;
	}
	public void setHorizontalRulerVisible(boolean isVisible) {
		isHorizontalRulerVisible = isVisible;
	}
	public int getVerticalRulerWidth() {
		return vRuler != null && isVRulerVisible ? vRuler.getWidth() : 0;
	}
	public int getOverviewRulerWidth() {
		return oRuler != null && isORulerVisible ? oRuler.getWidth() : 0;
	}
	public int getVerticalRulerGapSize() {
		return vRuler != null && isVRulerVisible ? 2 : 0;
	}
	public HorizontalRuler getHorizontalRuler() {
		return horizontalRuler;
	}
	public void setHorizontalRuler(HorizontalRuler horizontalRuler) {
		this.horizontalRuler = horizontalRuler;
	}

	/**
	 * Gets the target for renumbering the sequence area
	 * 
	 * @return the renumber target
	 */
	public IRenumberTarget getRenumberTarget() {
		if (fRenumberTarget == null) {
			fRenumberTarget = new RenumberTarget();
		}
		return fRenumberTarget;
	}

	/**
	 * Returns the 0-based display column of offset, with tabs expanded to the next multiple of
	 * tabWidth, or -1 for a bad offset. E.g. "\tab" with width 4 puts offset 3 at column 6.
	 * tabWidth must be positive.
	 */
	int getRealColumn(IDocument doc, int offset, char tabChar, int tabWidth) {
		try {
			int linenum = doc.getLineOfOffset(offset);
			int charoffset_on_line = doc.getLineOffset(linenum);
			int cnt_cols = offset - charoffset_on_line;
			int real_col = 0;
			if (cnt_cols == 0) {
				return 0;
			}
			String str = doc.get(charoffset_on_line, cnt_cols);
			if (str != null) {
				for (int i = 0; i < str.length(); i++) {
					char ch = str.charAt(i);
					if (ch == tabChar) {
						real_col += (tabWidth - real_col%tabWidth);
					} else {
						real_col++;
					}
				}
			}
			return real_col;
		}
		catch(BadLocationException ex) {
			return -1;
		}
	}

	/**
	 * Create the StyledText that CobolSourceViewer needs.
	 * 
	 * @param	parent the parent composite
	 * @param	style the style of the styled text
	 */
	protected StyledText createTextWidget(Composite parent, int style) {
		final CustomStyledText stext = new CustomStyledText(parent, style);

		IPreferenceStore pref;
		try {
			pref = CobolPlugin.getDefault().getPreferenceStore();
		} catch (Exception ex) {
			return stext;
		}
		setTabsAreSpaces(pref.getBoolean("CobolEditorPreferencePage.tabs_are_spaces"));
		stext.setTabs(pref.getInt("CobolEditorPreferencePage.tab_width"));
		stext.addMouseTrackListener(new org.eclipse.swt.events.MouseTrackListener() {
			public void mouseEnter(org.eclipse.swt.events.MouseEvent e) {
			}
			public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
			}
			// Control is only sampled when the mouse hovers. The flag is static, so all viewers
			// share it.
			public void mouseHover(org.eclipse.swt.events.MouseEvent e) {
				if ((e.stateMask & SWT.CONTROL) != 0) {
					CTRL_KEY_DOWN = true;
				} else {
					CTRL_KEY_DOWN = false;
				}
			}
		});

		/* replace tab with spaces */
		stext.addVerifyKeyListener(new org.eclipse.swt.custom.VerifyKeyListener() {
			public void verifyKey(org.eclipse.swt.events.VerifyEvent e) {
				if (!stext.getEditable()) {
					return ;
				}
				if ( ! getTabsAreSpaces()) {
					return ;
				}
				// A tab with any modifier held, such as Shift+Tab, goes through unchanged.
				if (e.stateMask != 0) {
					return ;
				}
				if (viewerConfig == null) {
					return ;
				}
				char tabChar = viewerConfig.getTabChar();
				int tabWidth = viewerConfig.getTabWidth(CobolSourceViewer.this);
				if (tabWidth <= 0) {
					return ;
				}
				// Width is capped at 20 because padding comes from a string of 21 spaces.
				if (tabWidth > 20) {
					tabWidth = 20;
				}
				if (e.character == tabChar) {
					e.doit = false;

					org.eclipse.swt.graphics.Point sel = stext.getSelection();
					int insertTabCount;
					String tabStr;
					IDocument doc = getVisibleDocument();
					// Inserts just enough spaces to reach the next tab stop, e.g. column 6 with
					// width 4 gives 2 spaces. A -1 column from a bad offset gives tabWidth + 1
					// spaces.
					insertTabCount = tabWidth - (getRealColumn(doc, sel.x, tabChar, tabWidth)%tabWidth);

					try {
						tabStr = "                     ".substring(0, insertTabCount);
					} catch (Exception ex) {
						tabStr = "";
					}
					// The selection is replaced by the spaces and the caret is put after them.
					stext.replaceTextRange(sel.x, sel.y - sel.x, tabStr);
					int after_edit_x = sel.x + tabStr.length();
					stext.setCaretOffset(after_edit_x);
					stext.setSelection(after_edit_x, after_edit_x);
					return ;
				}
			}
		});

		/*
		 * To draw the horizontal ruler correctly.
		 */
		stext.addPaintListener(new org.eclipse.swt.events.PaintListener() {
			public void paintControl(org.eclipse.swt.events.PaintEvent e) {
				if (horizontalRuler != null) {
					horizontalRuler.redraw();
				}
			}});

		return stext;
	}

	private class CustomStyledText extends StyledText {
		public CustomStyledText(Composite parent, int style) { 
			super(parent, style);
		}
		@Override
		public void scroll(int destX, int destY, int x, int y, int width, int height, boolean all) {
			super.scroll(destX, destY, x, y, width, height, all);
			if (horizontalRuler != null) {
				horizontalRuler.redraw();
			}
		}
		@Override
		public void setFont(Font font) {
			super.setFont(font);
			// Changing the font changes the line height and so the ruler height, so the enclosing
			// layout is run again.
			try {
				((Composite) getControl()).layout();
			} catch (Exception ex) {}
		}
	}

	/*
	 * Create LayoutComposit to show horizontal ruler and the text window in its children.
	 */
	protected void createControl(Composite parent, int style) {
		horizontalRuler = new HorizontalRuler();

		// The border is dropped from the text widget because it is placed inside the composite
		// below the ruler.
		style = (style & ~SWT.BORDER);// the text window gets no border

		composite = new Canvas(parent, SWT.NULL);
		composite.setLayout(new HorizontalRulerLayout(HRULER_GAP_SIZE));

		// The superclass builds its controls in the composite before the ruler canvas exists, so
		// the text control is child 0, which HorizontalRulerLayout relies on.
		super.createControl(composite, style);

		horizontalRuler.createControl(composite, this);
	}

	/**
	 * Gets the composite that is the direct 
	 * child object of this viewer. 
	 * 
	 * @return The composite that is the direct child of this viewer
	 */
	public Control getControl() {
		// Callers get the outer composite, so laying out or disposing it covers both the ruler and
		// the text.
		return (composite != null) ? composite : super.getControl();
	}

	/**
	 * Disposes the resources of this viewer. 
	 */
	protected void handleDispose() {
		super.handleDispose();

		horizontalRuler = null;
		vRuler = null;
		oRuler = null;
		composite = null;
	}

	/**
	 * Answers the width of the horizontal rule mark in pixels.
	 * The default value is 1px. Subclasses may override.
	 */
	public int getHorizontalRulerMarkWidth() {
		return 1;
	}
	/**
	 * Helps to answer whether grid lines should be displayed or not.
	 */
	public boolean isGridLinesEnabled() {
		return true;
	}
	/**
	 * The ruler flag is kept in step so that width sums used to place the tick marks match what is
	 * shown, and the layout runs only when visibility really changes.
	 */
	public void showAnnotations(boolean show) {
		boolean wasVisible = isVRulerVisible;
		isVRulerVisible = show  &&  vRuler != null;
		super.showAnnotations(show);
		if (wasVisible != isVRulerVisible  &&  composite != null  &&  !composite.isDisposed()) {
			composite.layout();
		}
	}
	public void showAnnotationsOverview(boolean show) {
		boolean wasVisible = isORulerVisible;
		isORulerVisible = show  &&  oRuler != null;
		super.showAnnotationsOverview(show);
		if (wasVisible != isORulerVisible  &&  composite != null  &&  !composite.isDisposed()) {
			composite.layout();
		}
	}
	/**
	 * Nested class responsible for Cobol-specific layout 
	 */
	class HorizontalRulerLayout extends Layout {

		protected int rulerGap;

		protected HorizontalRulerLayout(int horizontalRulerGap) {
			rulerGap = horizontalRulerGap;
		}

		protected Point computeSize(Composite c, int wHint, int hHint, boolean flush) {
			// Child 0 is the text area; the ruler height and gap are added above it only while the
			// ruler is shown.
			Point p = c.getChildren()[0].computeSize(-1, -1, flush);
			HorizontalRuler hruler = getHorizontalRuler();
			if (hruler != null  &&  isHorizontalRulerVisible) {
				p.y += hruler.getHeight() + rulerGap;
			}
			return p;
		}

		protected void layout(Composite c, boolean flush) {
			Rectangle r = c.getClientArea();
			Composite child = (Composite) c.getChildren()[0];

			HorizontalRuler hruler = getHorizontalRuler();
			if (hruler != null  &&  isHorizontalRulerVisible) {
				int im = hruler.getHeight();
				// The text area goes below a ruler of one line height plus top inset, and gets the
				// rest of the client area.
				child.setBounds(0, im + rulerGap, r.width, r.height - (im + rulerGap));
				hruler.getControl().setBounds(0, 0, r.width, im);
			} else {
				child.setBounds(0, 0, r.width, r.height);
			}
			child.layout(flush);
		}
	}

	/**
	 * Column ruler drawn above the text
	 */
	class HorizontalRuler {
		private ITextViewer	myTextViewer;
		private Canvas		myCanvas;
		/** The text viewer's listener */
		private InternalListener myInternalListener = new InternalListener();
		private Image myBuffer;

		public HorizontalRuler() {}
		public int getHeight() {
			if(myTextViewer == null)
				return 0;
			StyledText textWidget = myTextViewer.getTextWidget();
			if(textWidget == null) {
				return 0;
			}
			return textWidget.getLineHeight() + myTextViewer.getTopInset();
		}
		public Control getControl() {
			return myCanvas;
		}
		public Control createControl(Composite parent, ITextViewer viewer) {
			myTextViewer = viewer;
			myCanvas = new Canvas(parent, SWT.NO_BACKGROUND);
			myCanvas.addPaintListener(
				new PaintListener() {
					public void paintControl(PaintEvent event) {
						if (myTextViewer != null) {
							doubleBufferPaint(event.gc);
						}
					}
				});
			myCanvas.addDisposeListener(
				new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) {
						// The viewer listeners and the buffer image are released together with the
						// canvas.
						handleDispose();
						myTextViewer = null;
					}
				}
			);

			if (myTextViewer != null) {
				myTextViewer.addViewportListener(myInternalListener);
				myTextViewer.addTextListener(myInternalListener);
			}

			return myCanvas;
		}
		private void handleDispose() {
			if (myTextViewer != null) {
				myTextViewer.removeViewportListener(myInternalListener);
				myTextViewer.removeTextListener(myInternalListener);
				myTextViewer = null;
			}
			if (myBuffer != null) {
				myBuffer.dispose();
				myBuffer = null;
			}
		}

		public int toDocumentColumnNumber(int offset) {
			return 1;
		}

		private void drawTickMarks(GC gc, int charWidth, int x, int xshift, int xrange, int rulerHeight, int ylocation) {
			int lx;
			int nx;
			// Ticks are drawn for columns 1 to 80 only, with taller ticks every 5 columns and the
			// tens digit every 10, e.g. "3" at column 30. Ticks scrolled outside the visible pixel
			// range are skipped.
			for (int ix = 1; ix <= 80; ix++) {
				nx = ix * charWidth + x;
				if (nx < xshift || nx > xrange) {
					continue;
				}
				lx = nx - xshift + x;
				// To make the ruler easier to read, put a number every 10 columns
				if (ix > 0  &&  ix % 10 == 0) {
					String no = String.valueOf(ix / 10);
					int numlen = gc.stringExtent(no).x / 2;
					gc.drawString(no, lx - charWidth/2 - numlen, 0, true);
					gc.drawLine(lx, ylocation - rulerHeight - 2, lx, ylocation - 1);
				} else if (ix > 0  &&  ix % 5 == 0) {
					gc.drawLine(lx, ylocation - rulerHeight - 2, lx, ylocation - 1);
				} else {
					gc.drawLine(lx, ylocation - rulerHeight, lx, ylocation - 1);
				}
			}

		}

		private void drawRulerMark(GC gc, int colm, int charWidth, int x, int xn, int xrange, int rulerHeight, int ylocation) {
			// Columns are 1-based; a mark for column c goes at the left edge of that column, so 0
			// or negative columns are not drawn.
			colm--;
			if (colm < 0) {
				return ;
			}
			int nx = colm * charWidth + x;
			if (nx < xn || nx > xrange) {
				return ;
			}
			int lx = nx - xn + x;
			lx++;
			int lalw = gc.getLineWidth();
			gc.setLineWidth(lalw + 1);
			gc.drawLine(lx, ylocation - rulerHeight, lx, ylocation - 1);		// Draw line mark
			gc.setLineWidth(lalw);
		}

		private void doPaint(GC gc) {
			if (myTextViewer == null) {
				return ;
			}
			StyledText textWidget = myTextViewer.getTextWidget();
			if (textWidget == null) {
				return ;
			}
			int rulerHeight = getHeight();
			Rectangle clientArea = textWidget.getClientArea();
			int x = textWidget.getHorizontalPixel();
			int scrollBarSelect = textWidget.getHorizontalBar().getSelection();
			// The scroll bar selection is used as the horizontal offset, so the ruler follows the
			// scroll bar position.
			int hscrv = scrollBarSelect - x;
			x += hscrv;

			int colm1 = getSequenceAreaStart();
			// End columns are given one more so the mark falls after the last column of the area;
			// a mark equal to the one before is not drawn twice, e.g. indicator end 7 gives 8,
			// which is area A start.
			int colm2 = getSequenceAreaEnd() + 1;
			int colm3 = getIndicatorAreaStart();
			int colm4 = getIndicatorAreaEnd() + 1;
			int colm5 = getAreaAStart();
			int colm6 = getAreaAEnd() + 1;
			int colm7 = getAreaBStart();
			int colm8 = getAreaBEnd() + 1;
			int colm9 = getIdentificationAreaStart();
			int colm10 = getIdentificationAreaEnd() + 1;

			// Marks use the text widget's average character width, so they match the text only
			// with a fixed-pitch font.
			GC aGc = new GC(textWidget);
			int charWidth = aGc.getFontMetrics().getAverageCharWidth();
			gc.setFont(aGc.getFont());
			aGc.dispose();

			int tx =  CobolSourceViewer.this.getVerticalRulerWidth() 
			+ CobolSourceViewer.this.getVerticalRulerGapSize();
			int xshift = x + tx;
			int xrange = xshift + clientArea.width - 1;
			int lalw = gc.getLineWidth();
			gc.setLineWidth(CobolSourceViewer.this.getHorizontalRulerMarkWidth());
			gc.setLineStyle(SWT.LINE_SOLID);
			int rulerMarkHeight = 2;
			int rulerNumberHeight = rulerHeight/2;
			drawTickMarks(gc, charWidth, tx, xshift, xrange, rulerMarkHeight, rulerHeight);

			if (colm1 > 0) {
				drawRulerMark(gc, colm1, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm2 > 0  &&  colm2 != colm1) {
				drawRulerMark(gc, colm2, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm3 > 0  &&  colm3 != colm2) {
				drawRulerMark(gc, colm3, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm4 > 0  &&  colm4 != colm3) {
				drawRulerMark(gc, colm4, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm5 > 0  &&  colm5 != colm4) {
				drawRulerMark(gc, colm5, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm6 > 0  &&  colm6 != colm5) {
				drawRulerMark(gc, colm6, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm7 > 0  &&  colm7 != colm6) {
				drawRulerMark(gc, colm7, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm8 > 0  &&  colm8 != colm7) {
				drawRulerMark(gc, colm8, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm9 > 0  &&  colm9 != colm8) {
				drawRulerMark(gc, colm9, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			if (colm10 > 0  &&  colm10 != colm9) {
				drawRulerMark(gc, colm10, charWidth, tx, xshift, xrange, rulerNumberHeight, rulerHeight);
			}
			gc.setLineWidth(lalw);
		}
		private void doubleBufferPaint(GC dest) {
			Point size = myCanvas.getSize();
			if (size.x <= 0  ||  size.y <= 0) {
				return ;
			}
			// The buffer is kept between paints and made again only when the canvas size changes,
			// to avoid flicker.
			if (myBuffer != null) {
				Rectangle r = myBuffer.getBounds();
				if (r.width != size.x  ||  r.height != size.y) {
					myBuffer.dispose();
					myBuffer = null;
				}
			}
			if (myBuffer == null) {
				myBuffer = new Image(myCanvas.getDisplay(), size.x, size.y);
			}
			GC gc = new GC(myBuffer);
			try {
				gc.setBackground(myCanvas.getBackground());
				gc.setForeground(
					Display.getDefault().getSystemColor(
						SWT.COLOR_BLACK
					)
				);
				gc.fillRectangle(0, 0, size.x, size.y);
				doPaint(gc);
			} finally {
				gc.dispose();
			}
			dest.drawImage(myBuffer, 0, 0);
		}
		public void update() {
			if (myCanvas == null  ||  myCanvas.isDisposed()) {
				return ;
			}
			Display d = myCanvas.getDisplay();
			if (d != null) {
				d.asyncExec(
					new Runnable() {
						public void run() {
							redraw();
						}
					}
				);
			}
		}
		private void redraw() {
			if (myCanvas == null  ||  myCanvas.isDisposed()) {
				return ;
			}
			GC gc = new GC(myCanvas);
			doubleBufferPaint(gc);
			gc.dispose();
		}

		private class InternalListener implements IViewportListener, ITextListener {
			/**
			 * Scrolling and edits redraw the ruler right away, since its tick marks depend on the
			 * horizontal scroll offset.
			 */
			public void viewportChanged(int topIndex) {
				redraw();
			}
			public void textChanged(TextEvent event) {
				if (HorizontalRuler.this.myTextViewer != null) {
					redraw();
				}
			}
		}
	}

	/*
	 * Writes new sequence numbers into the sequence area of lines
	 */
	class RenumberTarget implements IRenumberTarget {
		public RenumberTarget() {
		}
		public boolean canPerformRenumber() {
			// Free format has no sequence area, so renumbering is refused for it as well as for
			// read-only text.
			if (isEditable() == false  ||  getFormat() == 2) {
				return false;
			} else {
				return true;
			}
		}
		public boolean isEditable() {
			return CobolSourceViewer.this.isEditable();
		}

		private String getSequenceNumber(int newno) {
			String str = "" + newno;
			int numlen = str.length();

			/* this is a Integer*/
			if (numlen < 6) {
				String expstr = "0000000";
				String shortstr = expstr.substring(0, (6-numlen));
				str = shortstr + str;
				return str;
			} else if (numlen == 6) {
				return str;
			}
			return null; // in case that the number is bigger than the area can hold.
		}

		private int getVisibleLinesInViewportA(int top) {
			StyledText widget = getTextWidget();
			if (widget == null) {
				return -1;
			}

			Rectangle clArea = widget.getClientArea();
			if (clArea.isEmpty()) {
				return -1;
			}

			int lineCount = widget.getLineCount();
			int viewPortHeight = clArea.height;
			int accumulatedHeight = 0;
			int numVisibleLines = -1;

			// Counts the whole lines that fit below the top line; a line that reaches the viewport
			// height is not counted, and the result starts at -1, so one line that fits gives 0.
			for (int i = top; i < lineCount; i++) {
				int topOffsetA = widget.getOffsetAtLine(i);

				accumulatedHeight = accumulatedHeight + widget.getLineHeight(topOffsetA);
				if (accumulatedHeight >= viewPortHeight) {
					break;
				}
				numVisibleLines = numVisibleLines + 1;			
			}
			return numVisibleLines;
		}

		public int renumber(int prefno, int increment, int lineno_top, int lineno_bottom) {
			String newno = null;
			int cnt = 0;
			int linesInViewport = 1;
			int countr = lineno_top;
			int newnum = prefno;
			int tabWidth = 0;

			IDocument doc = getVisibleDocument();
			StyledText st = getTextWidget();
			tabWidth = st.getTabs();

			String areaSaveStr = null;
			int validTextLen = 0;

			// Lines are renumbered from lineno_top through lineno_bottom inclusive; the return
			// value is the count of lines written, which is smaller when a number overflows six
			// digits or an edit fails.
			while (countr <= lineno_bottom) {
				// The viewport is scrolled to the current line once per screenful so the edits
				// stay visible; linesInViewport starts at 1 so the first pass always scrolls. If
				// the visible count comes back as 0 or -1, the modulo here scrolls every line.
				if (cnt % Math.max(linesInViewport, 1) == 0) {
					setTopIndex(countr);
					//get visible lines
					linesInViewport = getVisibleLinesInViewportA(countr);
				}
				newno = getSequenceNumber(newnum);
				if (newno == null) {
					// getSequenceNumber() fails.
					return cnt;
				}
				// Remove original line numbers if any.
				try{
					String delimeterlast=null;
					int delimetelenoflast = 0;
					delimeterlast=doc.getLineDelimiter(countr);
			        /** The length of the line delimiter. */
			        if(delimeterlast!=null)
			        	delimetelenoflast = delimeterlast.length();
			        
					// Sequence-area width is capped at six characters or the line's length without
					// its delimiter, whichever is smaller, so a short line is never read past its
					// end; an empty line gives a zero-length range.
					int seqAreaEnd = (doc.getLineLength(countr) - delimetelenoflast) < 6
						? (doc.getLineLength(countr) - delimetelenoflast)
						: 6;
					areaSaveStr = st.getTextRange(doc.getLineOffset(countr), seqAreaEnd);
					if (areaSaveStr == null)
					{	// No text in the sequence area.
						return cnt;
					}

					// there may be '\t' between seq area, take the tab width into account
					// use of TAB is strictly discouraged in seq area
					int col=0;
					int curSegLen = areaSaveStr.length();

					// Columns are counted with tabs expanded, so a tab near the start can cover
					// several sequence columns; the scan stops at the first character that reaches
					// column 6 and only that much text is replaced.
					for (int inlineCount = 0; inlineCount < curSegLen; inlineCount++) {
						if (areaSaveStr.charAt(inlineCount)=='\t') {
							col += tabWidth;
						} else {
							col++;
						}

						if (col >= 6) {
							// Pad the number with spaces when a tab reaches past the seq area
							if (col > 6) {
								// When a tab carries the count past column 6, spaces are appended
								// so later text keeps its column; e.g. tab width 8 at position 0
								// gives col 8, so two spaces follow the six-digit number.
								newno += "      ".substring(0, (col-6));
							}
							validTextLen = inlineCount + 1;
							break; // This is the point where it must start for the real document.
						}
					}
					// A line shorter than six columns has its whole leading segment replaced,
					// which makes the line longer.
					if (col < 6) {
						validTextLen = curSegLen; // --> Replace all of the segment area.
					}

					st.replaceTextRange(doc.getLineOffset(countr), validTextLen, newno);
					countr++;
					newnum = newnum + increment;
					cnt++;
				}catch (Exception ex){
					return cnt;
				}
			}
			return cnt;
		}
	}
}
