package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPluginImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/**
 * The result of a COBOL reference search: matches by line, shown by CobolRefResultPage as
 * project &gt; program &gt; file &gt; line.
 */
public class CobolReferenceResults extends AbstractTextSearchResult
{
	private final CobolReferenceQuery query;

	public CobolReferenceResults(CobolReferenceQuery query)
	{
		this.query = query;
	}

	public String getLabel()
	{
		// The label is rebuilt on every call, so it shows the current match count, for example
		// 'PERFORM' - 3 references.
		return "'" + query.getWord() + "' - " + getMatchCount() + " references";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public String getTooltip()
	{
		// The tooltip is the same text as the label.
		return getLabel();
	}

	public ImageDescriptor getImageDescriptor()
	{
		return CobolPluginImages.DESC_REFERENCE_LINEMATCH;
	}

	public ISearchQuery getQuery()
	{
		return query;
	}

	public IEditorMatchAdapter getEditorMatchAdapter()
	{
		return null;
	}

	public IFileMatchAdapter getFileMatchAdapter()
	{
		return null;
	}
}
