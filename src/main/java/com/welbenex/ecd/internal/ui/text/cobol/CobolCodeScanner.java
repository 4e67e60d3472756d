package com.welbenex.ecd.internal.ui.text.cobol;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.IColorManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colours COBOL source for the editor's presentation reconciler: the sequence and identification
 * areas and the comments ('*' or '/' in the indicator column, "*&gt;" to the end of the line) in
 * the comment colour, literals in the literal colour, and the words of each enabled keyword class
 * in that class's colour (case ignored). The areas are the columns of the viewer's current format;
 * initRules builds the rules again after the format or the keyword classes change.
 */
public class CobolCodeScanner extends RuleBasedScanner
{
	public CobolCodeScanner(IColorManager colorManager, CobolSourceViewer viewer)
	{
		initRules(colorManager, viewer);
	}

	/** Builds the rules for the viewer's areas and the keyword classes of the preferences. */
	public void initRules(IColorManager colorManager, CobolSourceViewer viewer)
	{
		IToken comment = token(colorManager, "cbl_comment");	//$NON-NLS-1$
		IToken string = token(colorManager, "cbl_string");	//$NON-NLS-1$
		// The area, comment and literal rules come first. The scanner takes the first rule that
		// matches, so keywords inside comments or literals keep those colours.
		List<IRule> rules = new ArrayList<IRule>(CobolTextTools.areaCommentAndLiteralRules(viewer.getSequenceAreaStart(), viewer.getSequenceAreaEnd(),
				viewer.getIdentificationAreaStart(), viewer.getIndicatorAreaStart(), comment, comment, string));

		// A word that is no keyword is read whole, so the keyword inside a data name such as
		// WS-IF-FLAG keeps the text colour.
		WordRule words = new WordRule(new CobolWordDetector(), token(colorManager, "cbl_default"), true);	//$NON-NLS-1$
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		// Classes are numbered from 0. The colour key uses the index, while the enabled flag is
		// keyed by the class's stored name.
		int classes = store.getInt(CobolTextTools.PREFIX + "num_keyword_classes");	//$NON-NLS-1$
		for (int i = 0; i < classes; i++)
		{
			String key = store.getString(CobolTextTools.PREFIX + "keyword_class_" + i);	//$NON-NLS-1$
			// Words of a skipped class get the default token, like any other word.
			if (key.isEmpty() || !store.getBoolean(key + "_enabled"))	//$NON-NLS-1$
				continue;
			IToken keyword = token(colorManager, "cbl_kywrds_" + i);	//$NON-NLS-1$
			for (String word : tools.getKeywordsFromPreferenceStore(store, key))
				words.addWord(word, keyword);
		}
		rules.add(words);
		setRules(rules.toArray(new IRule[rules.size()]));
	}

	/**
	 * The colour is fetched when the rules are built, so a changed colour shows only after
	 * initRules runs again.
	 */
	private static IToken token(IColorManager colorManager, String key)
	{
		return new Token(new TextAttribute(colorManager.getColor(key)));
	}

	/** COBOL words: letters, digits, hyphens and underscores. */
	private static class CobolWordDetector implements IWordDetector
	{
		/**
		 * A word may start with a digit, so a number such as 123 is also read whole and takes the
		 * default colour.
		 */
		public boolean isWordStart(char c)
		{
			return Character.isLetterOrDigit(c);
		}

		public boolean isWordPart(char c)
		{
			return CobolWordFinder.isCobolWordPart(c);
		}
	}
}
