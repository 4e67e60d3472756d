package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;

/**
 * Builds Form objects from the info models and merges successive sends to one partition when
 * accumulating.
 */
public interface FormProducer
{
    public abstract FormSetBundleInfoProducer getFormSetBundleInfoProducer();
    /**
     * Called by BasicFormPresenter only after getForm returned null for the same infos.
     */
    public abstract Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo);
    public abstract Form getForm(FormSetInfo formSetInfo, FormInfo formInfo);

    /**
     * Pass in the incoming (newest) objects, and the previously
     * sent objects.  The combined info will be returned.  This is used
     * to accumulate presentations.  In addition,
     * the FormProducer is responsible for merging the post actions as well.
     * 
     * @param newObjects Array of FormSetBundleInfo, FormSetInfo, FormInfo
     *                   and the map of symbol names to symbol values.
     * @param previousObjects Array with the same structure as newObjects.
     * 
     * @return Array with structure identical to newObjects and previousObjects.
     */
    public abstract Object[] mergeInfo(Object[] newObjects, Object[] previousObjects);
    
    /**
     * Called with the new text first and the previously stored text second; the result replaces
     * the stored text.
     */
    public abstract String mergeText(String newText, String previousText);

    /**
     * Update the current post action.
     * 
     * @param postAction String
     */
    public abstract void updatePostAction(String postAction);
}
