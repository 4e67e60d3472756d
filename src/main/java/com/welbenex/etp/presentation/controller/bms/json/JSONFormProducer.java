package com.welbenex.etp.presentation.controller.bms.json;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

import java.util.Map;

/**
 * A <code>FormProducer</code> implementation that produces
 * <code>JSONForm</code> objects.
 */
public class JSONFormProducer  implements FormProducer
{
	/** The <code>FormSetBundleInfo</code> producer */
	private FormSetBundleInfoProducer formSetBundleInfoProducer;
	/** The name of the post action */
	private String postAction;
	/** The type of transmission to use when communicating with the browser */
	private String outputType = "";

	/**
	 * Constructs a JSON form producer.
	 *
	 * @param formSetBundleInfoProducer The associated <code>FormSetBundleInfo</code> producer.
	 * @param postAction The post action to associate with each form.
	 */
	public JSONFormProducer(FormSetBundleInfoProducer formSetBundleInfoProducer, String postAction)
	{
		this.formSetBundleInfoProducer = formSetBundleInfoProducer;
		this.postAction = postAction;
	}

	/**
	 * Updates the post action that this form producer associates with forms.
	 *
	 * @param action The post action to associate with each form.
	 */
	@Override
	public void updatePostAction(String action)
	{
		this.postAction = action;
	}

	/**
	 * Sets the desired type of output that will be used in conversations with
	 * the browser.  This parameter is merely passed along to the created forms.
	 *
	 * @param output The type of communication to use
	 */
	public void setOutputType(String output)
	{
		outputType = output;
	}

	/**
	 * Returns the associated <code>FormSetBundleInfo</code> producer.
	 *
	 * @return Associated <code>FormSetBundleInfo</code> producer.
	 */
	@Override
	public FormSetBundleInfoProducer getFormSetBundleInfoProducer()
	{
		return formSetBundleInfoProducer;
	}

	/**
	 * Creates a <code>Form</code> object for the form append event.
	 *
	 * @param formSetBundleInfo
	 * @param formSetInfo
	 * @param formInfo
	 * @return The <code>Form</code> object.
	 */
	@Override
	public Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo)
	{
		// The controller-specific objects must be the BMS display map types; any other type fails
		// here with a ClassCastException.
		DisplayMapSetObject displayMapSetObject = (DisplayMapSetObject)formSetInfo.getControllerSpecificObject();
		DisplayMapObject displayMapObject = (DisplayMapObject)formInfo.getControllerSpecificObject();
		// The shared map object is reset before each new form, so values from an earlier form do
		// not carry into this one.
		displayMapObject.reinitialize();
		// Each call builds a new form carrying whatever post action and output type are current at
		// this moment.
		JSONForm form = new JSONForm(displayMapSetObject, displayMapObject,postAction);
		form.setOutputType(outputType);
		return form;
	}

	/**
	 * Retrieve a <code>Form</code> object for the form append event.
	 *
	 * @param formSetInfo
	 * @param formInfo
	 * @return Always null.
	 */
	@Override
	public Form getForm(FormSetInfo formSetInfo, FormInfo formInfo)
	{
		return null;
	}

	/**
	 * Merges two related form set bundle info objects, and returns a new set
	 * that represents the result of the merge.
	 *
	 * @param currentInfo
	 * @param previousInfo
	 * @return New merged set of objects.
	 */
	@Override
	public Object[] mergeInfo(Object[] currentInfo, Object[] previousInfo)
	{
		// First verify that we need to merge information
		if( previousInfo[2] == null )
		{
			// With no previous form there is nothing to merge, so the current array is returned
			// unchanged, not copied.
			return currentInfo;
		}

		// Extract components
		FormInfo currentFormInfo = (FormInfo)currentInfo[2];
		@SuppressWarnings("unchecked")
		Map<String,String> currentMap = (Map<String,String>)currentInfo[3];
		//
		FormSetBundleInfo mergedFormSetBundleInfo = (FormSetBundleInfo)previousInfo[0];
		FormSetInfo mergedFormSetInfo = (FormSetInfo)previousInfo[1];
		FormInfo mergedFormInfo = (FormInfo)previousInfo[2];
		@SuppressWarnings("unchecked")
		Map<String,String> mergedMap = (Map<String,String>)previousInfo[3];
		// Updated properties structure
		PropertyNode mergedForms = mergedFormInfo.getChildNodes().
			item(0).getChildNodes().item(0).getChildNodes().item(0).
			getChildNodes().item(0);
		// The current tree is read one level deeper than the merged tree, so its node lands as a
		// child of the merged node at the matching level.
		PropertyNode currentForms = currentFormInfo.getChildNodes().
			item(0).getChildNodes().item(0).getChildNodes().item(0).
			getChildNodes().item(0).getChildNodes().item(0);
		// The node is copied into the merged info's tree before it is appended, so the appended
		// node belongs to that tree.
		PropertyNode copyCurrentFields = mergedFormInfo.copyNode(currentForms);
		mergedForms.appendChild(copyCurrentFields);

		// Updated input conversion map
		mergedMap.putAll(currentMap);

		// The previous entries are modified in place and returned: the merged tree and map are the
		// same objects held in previousInfo.
		return new Object[]{ mergedFormSetBundleInfo, mergedFormSetInfo, mergedFormInfo, mergedMap };
	}

	/**
	 * Merges two chunks of text using the specific merge rules for the text
	 * chunks.
	 *
	 * @param currentText
	 * @param previousText
	 * @return New merged text.
	 */
	@Override
	public String mergeText(String currentText, String previousText)
	{
		// Merging requires JSON text chunks be simply concatenated together
		return previousText + currentText; 
	}
}
