/*
 * Supplies documents and annotation models for COBOL editors on top of the file document provider.
 * Documents come straight from the superclass. A workspace file input gets a resource marker model
 * that wraps each marker in a CobolMarkerAnnotation, and any other input gets the superclass
 * model.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Document provider for COBOL files that creates COBOL marker annotations.
 */
public class CobolDocumentProvider extends FileDocumentProvider {
    protected IDocument createDocument(Object element) throws CoreException {
        return super.createDocument(element);
    }

    protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
        if (element instanceof IFileEditorInput) {
            IFileEditorInput input = (IFileEditorInput) element;
            // The anonymous subclass overrides only the marker-to-annotation factory, so marker
            // tracking and updating stay with ResourceMarkerAnnotationModel.
            return new ResourceMarkerAnnotationModel(input.getFile()) {
                protected MarkerAnnotation createMarkerAnnotation(IMarker marker) {
                    return new CobolMarkerAnnotation(marker);
                }
            };
        }
        return super.createAnnotationModel(element);
    }

    public void shutdown() {
    }
}
