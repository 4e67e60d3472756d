/*
 * Declares read access to a stored presentation. A FormSetBundleInfo is obtained first, and it
 * must be passed in to look up form sets by name or index. Both are then needed to look up forms,
 * the partition set is read separately, and close ends use of the file.
 */
package com.welbenex.etp.presentation.api.io;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

public interface PresentationFile
{
    /**
     * The caller supplies the producer used to build the bundle object.
     */
    public abstract FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer fsbiProducer);
    public abstract FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName);
    public abstract FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int formSetIndex);
    public abstract FormInfo   getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName);
    public abstract FormInfo   getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int formIndex);
    public abstract PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer psiProducer);
    public abstract void close();
}
