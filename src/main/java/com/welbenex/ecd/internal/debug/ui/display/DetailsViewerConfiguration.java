/*
 * Sets up how a details viewer shows text. A CobolSourceViewer gets the COBOL presentation
 * reconciler from the superclass. Any other viewer gets only a font and no reconciler, so its text
 * is not coloured. The font comes from the plugin preference store under the JFace text-font key;
 * if there is no usable value, the shared JFace text font is used. A font built from preferences
 * is kept in fFont, and the previous one is disposed when it is replaced.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DetailsViewerConfiguration extends CobolSourceViewerConfiguration {
   /**
    * Font this configuration created and owns; null until preference font data has been applied
    * once.
    */
   private Font fFont;
   
   public DetailsViewerConfiguration() 
   {
	   super(CobolPlugin.getDefault().getCobolTextTools(),null);
   } //DetailsViewerConfiguration

   /**
    * Applies the font while keeping the user's view; a new font changes line heights and widths,
    * so selection and scroll position are saved first and restored after.
    */
   private void setFont(ISourceViewer viewer, Font font) 
   {

      if (viewer.getDocument() != null) 
      {	  
         Point p = viewer.getSelectedRange();
         int topLocation = viewer.getTopIndex();

         StyledText styledText = viewer.getTextWidget();
         Control control = styledText;

         // The outer control can differ from the StyledText, for example a composite that also
         // holds rulers; redraw and layout are applied to that outer control.
         if (viewer instanceof ITextViewerExtension) 
         {
            ITextViewerExtension extension = (ITextViewerExtension)viewer;
            control = extension.getControl();
         } 

         // Redraw stays off until the font, selection, top line and layout are all updated, so
         // intermediate states are never painted.
         control.setRedraw(false);
         styledText.setFont(font);

         viewer.setSelectedRange(p.x, p.y);
         viewer.setTopIndex(topLocation);

         // Re-layout lets sibling controls in the composite adjust to the new font size.
         if (control instanceof Composite) 
         {
            ((Composite)control).layout(true);
         } 

         control.setRedraw(true);
      } else 
      {
         // With no document there is no selection or scroll position to keep.
         StyledText styledText = viewer.getTextWidget();
         styledText.setFont(font);
      } 
   } 


   private void initializeViewerFont(ISourceViewer viewer) 
   {
      IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
      Font font = null;

      // check whether the store has the symbolic font name set 
      if (store != null) 
      {
    	  FontData data = null;
    	  
    	  // A value the user changed wins; if the key is missing or still at its default, the
    	  // default font data is read instead.
    	  if (store.contains(JFaceResources.TEXT_FONT) && !store.isDefault(JFaceResources.TEXT_FONT))
    	  {
    		  data = PreferenceConverter.getFontData(store, JFaceResources.TEXT_FONT);
    	  } else
    	  {
    		  data = PreferenceConverter.getDefaultFontData(store, JFaceResources.TEXT_FONT);
    	  }
    	  if (data != null) 
    	  {
    		  // The new font is applied before the old one is disposed, so the widget never holds
    		  // a disposed font.
    		  font = new Font(viewer.getTextWidget().getDisplay(), data);
    		  setFont(viewer, font);

    		  if (fFont != null) 
    		  {
    			  fFont.dispose();
    		  }
    		  fFont = font;
    		  return;
    	  }
      }
      // reach here if there is no store or no valid font data
      setFont(viewer, JFaceResources.getTextFont());
   }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
   @Override
   public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer) 
   {
	   if (viewer instanceof CobolSourceViewer)
	   {
		   return super.getPresentationReconciler(viewer);
	   }
	   
	   // Only a font is applied here; returning null leaves the viewer without syntax colouring.
	   initializeViewerFont(viewer);
	   return null;
   }
}
