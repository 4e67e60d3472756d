package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Finds the word around an offset of a document: a COBOL word (letters, digits, hyphens,
 * underscores) or a Java identifier.
 */
public class CobolWordFinder
{
	/** The region of the word around the offset, of length 0 when there is none. */
	public static IRegion findWord(IDocument document, int offset, boolean cobol)
	{
		try
		{
			int start = offset, end = offset;
			// Goes back while the character before start is a word part. Example: "MOVE WS-A TO"
			// at offset 6 gives offset 5, length 4 ("WS-A").
			while (start > 0 && isWordPart(document.getChar(start - 1), cobol))
				start--;
			// end may reach the document length, so a word at the end of the document is found
			// whole.
			while (end < document.getLength() && isWordPart(document.getChar(end), cobol))
				end++;
			return new Region(start, end - start);
		} catch (BadLocationException e)
		{
			// An offset outside the document gives an empty region at that offset.
			return new Region(offset, 0);
		}
	}

	/** The region of the COBOL word around the offset, of length 0 when there is none. */
	public static IRegion findCobolWord(IDocument document, int offset)
	{
		return findWord(document, offset, true);
	}

	private static boolean isWordPart(char c, boolean cobol)
	{
		return cobol ? isCobolWordPart(c) : Character.isJavaIdentifierPart(c);
	}

	/** Letters, digits, hyphens and underscores make up COBOL words. */
	public static boolean isCobolWordPart(char c)
	{
		// isLetterOrDigit also accepts letters and digits outside ASCII.
		return Character.isLetterOrDigit(c) || c == '-' || c == '_';
	}
}
