/*
 * Configures the COBOL source viewer's syntax colouring, content assist, reconciling, hovers and
 * tab handling. One CobolCodeScanner, built lazily from the text tools' colour manager, is shared
 * by every damager/repairer of the presentation reconciler. Both the scanner and the reconciler
 * are cached until resetReconciler clears the reconciler. Tab width and tab character come from
 * the CobolTextTools given at construction, with 8 and a tab as fallbacks. Content assist and the
 * reconciling strategy are both tied to the CobolEditor passed in, and content assist registers
 * its completion processor back on that editor.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.CobolAnnotationHover;
import com.welbenex.ecd.internal.ui.text.HTMLTextPresenter;
import com.welbenex.ecd.internal.ui.text.cobol.CobolCodeScanner;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolContentAssistant;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolSourceViewerConfiguration extends SourceViewerConfiguration {
	
	/**
	 * May be null, which leaves the tab settings at their defaults; getColorManager, and with it
	 * all colouring, needs it non-null.
	 */
	private CobolTextTools myCobolTextTools;
	private CobolEditor myCobolTextEditor;
	/**
	 * Fallback used when no text tools are given, and also when reading the widget's tab width
	 * throws.
	 */
	private int defaultTabWidth = 8;
	private char tabChar = '\t';
	
	/**
	 * Cached presentation reconciler; resetReconciler sets it to null so the next
	 * getPresentationReconciler call builds a new one, while the cached scanner is kept.
	 */
	private PresentationReconciler reconciler;
	private RuleBasedScanner codeScanner;
	private CobolTextHover textHover;

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		// Without an editor no content assist is offered, since the completion processor is built
		// around that editor.
		if(myCobolTextEditor == null) return null;
    	CobolContentAssistant assistant= new CobolContentAssistant();
    	CobolCompletionProcessor processor = new CobolCompletionProcessor(myCobolTextEditor, assistant);
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		
		IPreferenceStore prefStore  = null;
		// A failure to reach the plugin's preference store is swallowed so the configuration still
		// works outside a running plugin; the else branch then turns auto-activation off with a
		// 500 ms delay.
		try {
			prefStore = CobolPlugin.getDefault().getPreferenceStore();
		}
		catch(Exception e) {
			// do nothing, just in case we're not running the plugin
		}
		if(prefStore != null) {
			assistant.enableAutoActivation(prefStore.getBoolean("CobolEditorPreferencePage.auto_enabled"));
			assistant.setAutoActivationDelay(prefStore.getInt("CobolEditorPreferencePage.auto_delay"));
		} else {
			assistant.enableAutoActivation(false);
			assistant.setAutoActivationDelay(500);
		}
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		// The editor keeps the same processor the assistant uses, so each call replaces the
		// editor's processor with a fresh one.
		myCobolTextEditor.setCompletionProcessor(processor);
    	return assistant;
	}

	public CobolSourceViewerConfiguration(CobolTextTools textetools, CobolEditor editor) {
		myCobolTextTools = textetools;
		myCobolTextEditor = editor;
		if(myCobolTextTools != null) {
			defaultTabWidth = myCobolTextTools.getDefaultTabWidth();
			tabChar = myCobolTextTools.getTabChar();
		}
	}

    public IColorManager getColorManager() {
        return myCobolTextTools.getColorManager();
    }

	/**
	 * Builds the scanner once and returns that instance afterwards; on later calls the viewer
	 * argument is ignored.
	 */
	public RuleBasedScanner getCodeScanner(CobolSourceViewer sourceViewer) {
		if (codeScanner != null) {
			return codeScanner;
		}
		codeScanner = new CobolCodeScanner(getColorManager(), sourceViewer);
		return codeScanner;
	}
	
	protected ITextEditor getEditor() {
		return myCobolTextEditor;
	}
	
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[] { "__dftl_partition_content_type",
		"__cobol_multi_line_comment", "__cobol_single_line_comment",
		"__cobol_id_division", "__cobol_env_division",
		"__cobol_env_division_section", "__cobol_data_division",
		"__cobol_data_division_section", "__cobol_data_division_group",
		"__cobol_proc_division", "__cobol_proc_division_section", "__cobol_proc_division_paragraph",
		"__cobol_string", "__cobol_string", "__cobol_ignore_area" };
	}
	
	/**
	 * The same prefix is returned for every content type.
	 */
	public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType) {
		return "|";
	}
	
	/**
	 * Indent prefixes are offered in this order: a tab, four spaces, then the empty string.
	 */
	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
		return new String[] { "\t", "    ", "" };
	}
	
	public void resetReconciler() {
		reconciler = null;
	}

	/**
	 * A new MonoReconciler is built on every call, unlike the cached presentation reconciler. Its
	 * strategy reports to the editor, and incremental mode hands it the changed regions rather
	 * than the whole document.
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		CobolReconcilingStrategy strategy = new CobolReconcilingStrategy();
		strategy.setEditor(myCobolTextEditor);
		MonoReconciler reconciler = new MonoReconciler(strategy, false);
		reconciler.setIsIncrementalReconciler(true);
		return reconciler;
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		if (reconciler != null) {
			return reconciler;
		}
		IColorManager colorManager = getColorManager();
		RuleBasedScanner codeScanner = getCodeScanner((CobolSourceViewer)sourceViewer);
		// Text that no scanner rule matches gets the cbl_default colour.
		codeScanner.setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor("cbl_default"))));
		reconciler = new PresentationReconciler();
		
		// Each content type gets its own DefaultDamagerRepairer, but all of them wrap the one
		// scanner, so every partition is coloured by the same rules.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_ignore_area");
		reconciler.setRepairer(dr, "__cobol_ignore_area");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_id_division");
		reconciler.setRepairer(dr, "__cobol_id_division");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_env_division");
		reconciler.setRepairer(dr, "__cobol_env_division");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_env_division_section");
		reconciler.setRepairer(dr, "__cobol_env_division_section");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_data_division");
		reconciler.setRepairer(dr, "__cobol_data_division");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_data_division_section");
		reconciler.setRepairer(dr, "__cobol_data_division_section");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_data_division_group");
		reconciler.setRepairer(dr, "__cobol_data_division_group");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_proc_division");
		reconciler.setRepairer(dr, "__cobol_proc_division");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_proc_division_section");
		reconciler.setRepairer(dr, "__cobol_proc_division_section");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_proc_division_paragraph");
		reconciler.setRepairer(dr, "__cobol_proc_division_paragraph");
		
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_single_line_comment");
		reconciler.setRepairer(dr, "__cobol_single_line_comment");

		// the literals that the partitioner sets apart take the literal colour from the scanner
		dr = new DefaultDamagerRepairer(codeScanner);
		reconciler.setDamager(dr, "__cobol_string");
		reconciler.setRepairer(dr, "__cobol_string");

		return reconciler;
	}
	
	/**
	 * Reads the live tab width from the viewer's text widget and clamps it to 20, writing the
	 * clamp back to the widget. For example, a widget at 32 is set to 20 and 20 is returned. With
	 * no viewer, or if reading the width throws, the default from the constructor is returned.
	 */
	public int getTabWidth(ISourceViewer sv) {
		int width = defaultTabWidth;
		if(sv != null) {
			try {
				width = sv.getTextWidget().getTabs();
				if(width > 20) {
					width = 20;
					sv.getTextWidget().setTabs(width);
				}
			}
			catch(Exception e) {
				width = defaultTabWidth;
			}
		}
		return width;
	}
	
	public char getTabChar() {
		return tabChar;
	}
	
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return new CobolAnnotationHover();
	}
	
    /**
     * One hover is created lazily and shared across all content types.
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
    	if(textHover == null) {
    		textHover = new CobolTextHover();
    	}
    	return textHover;
    }

    public 	IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		return getInformationControlCreator(sourceViewer, true);
    }
    
    /**
     * Each control shows HTML through an HTMLTextPresenter given the cutDown flag; the
     * one-argument overload, which content assist uses, passes true.
     */
    public 	IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer, final boolean cutDown) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, new HTMLTextPresenter(cutDown));
			}
		};
    }

}
