package com.welbenex.ecd.internal.ui.text;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * The hover of the COBOL editor's ruler: the texts of the line's annotations (problems, COPY
 * members not found, breakpoints).
 */
public class CobolAnnotationHover extends DefaultAnnotationHover
{
}
