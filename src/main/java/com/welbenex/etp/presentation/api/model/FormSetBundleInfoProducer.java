/*
 * Creates, reads and writes FormSetBundleInfo objects. Reading takes a string location and may
 * throw IOException, and writing targets either a byte OutputStream or a character Writer.
 */
package com.welbenex.etp.presentation.api.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface FormSetBundleInfoProducer
{
    FormSetBundleInfo createFormSetBundleInfo(String formSetBundleName);
    FormSetBundleInfo readFormSetBundleInfo(String formSetBundleDirDir) throws IOException;
    void writeFormSetBundleInfo(OutputStream outputStream, FormSetBundleInfo formSetBundleInfo) throws IOException;
    void writeFormSetBundleInfo(Writer outputStream, FormSetBundleInfo formSetBundleInfo) throws IOException;
}
