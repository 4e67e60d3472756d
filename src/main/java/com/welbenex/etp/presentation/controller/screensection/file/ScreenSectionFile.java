/*
 * Satisfies the PresentationFile contract with no behaviour: no input is read, no state is kept
 * and no exception is thrown, so any caller of these lookups must handle a null result.
 */
package com.welbenex.etp.presentation.controller.screensection.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

/**
 * Screen section presentation file; nothing is implemented, every lookup returns null.
 */
public class ScreenSectionFile implements PresentationFile {
	@Override
	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetBundleInfoProducer) {
		return null;
	}

	/**
	 * Neither overload uses its arguments, so lookup by numeric id and lookup by name both give
	 * null.
	 */
	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int id) {
		return null;
	}

	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName) {
		return null;
	}

	/**
	 * Both form overloads ignore the bundle and form set they are given.
	 */
	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int id) {
		return null;
	}

	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName) {
		return null;
	}

	@Override
	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer) {
		return null;
	}

	/**
	 * Holds nothing to release, so close may be called any number of times, or never.
	 */
	@Override
	public void close() {
	}
}
