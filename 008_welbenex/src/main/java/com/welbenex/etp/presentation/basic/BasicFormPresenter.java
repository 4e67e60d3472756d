package com.welbenex.etp.presentation.basic;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.PartitionSet;
import com.welbenex.etp.presentation.api.PartitionSetProducer;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.controller.bms.html.HTMLForm;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is the abstract class which implements the "basic" Form Presenter
 * object. The "basic" objects care about Partition Sets, Forms,
 * and such, without worrying about the specific (non-BMS) format
 * being employed to render the data.
 */
public abstract class BasicFormPresenter implements FormPresenter {

    /**
     * Key used in place of a null partition name by every per-partition getter, setter and clear.
     * A null name and "*BASE" therefore address the same saved entry.
     */
    protected static final String DEFAULT_PARTITION_NAME = "*BASE";

    protected boolean isTrace = false;
    //
    // The PartitionSetProducer takes information about the current PartitionSet
    // object and resolves it to an object which has the contents of the
    // String objects on the display.
    //
    protected PartitionSetProducer partitionSetProducer = null;
    //
    // The FormProducer takes information about a particular Form on the
    // display and resolves it to an object which has the definition of that
    // Form
    //
    protected FormProducer formProducer = null;
    //
    // Information about the current PartitionSet
    //
    protected PartitionSetInfo currentPartitionSetInfo = null;
    //
    // We keep track of symbolic information that is used to build up
    // proper Forms, such as SymbolicMap objects (the keys and values).
    //
    private HashMap<String, String> currentSymbols = new HashMap<String, String>();
    //
    // We keep track of previously presented information (FormSet, et al)
    // in order to make updating of formatted data (i.e. field positioning)
    // easier for the controller.
    //
    private HashMap<String, Object[]> previousFormInfo = new HashMap<String, Object[]>();
    /**
     * Last text sent to each partition, keyed like previousFormInfo. flush outputs it only when no
     * partition has saved form info.
     */
    private HashMap<String, String> previousTextInfo = new HashMap<String, String>();
    //
    // The FormRequest object that was previously returned which contained
    // symbol information, but no updated Form display object stream.
    //
    protected FormRequest previousFormRequest = null;
    //
    // Indicates whether the display has changed since the last flush,
    // indicating whether the flush should be done at all.
    //
    protected boolean hasChanged = false;
    //
    // If the map has been sent, then set this to true
    //
    protected boolean map_send = false;

    /**
     * Creates a new <code>BasicFormPresenter</code> instance.
     *
     * @param formProducer The FormProducer implementation that
     * will be used to create Form objects for a particular FormSet
     * and Form name combination. Cannot be null.
     */
    public BasicFormPresenter(FormProducer formProducer) {
	this(formProducer, null, false);
    }

    /**
     * Creates a new <code>BasicFormPresenter</code> instance.
     *
     * @param formProducer The FormProducer implementation that
     * will be used to create Form objects for a particular FormSet
     * and Form name combination. Cannot be null.
     * @param isTrace Tracing should be enabled
     */
    public BasicFormPresenter(FormProducer formProducer, boolean isTrace) {
	this(formProducer, null, isTrace);
    }

    /**
     * Creates a new <code>BasicFormPresenter</code> instance.
     *
     * @param formProducer The FormProducer implementation that
     * will be used to create Form objects for a particular FormSet
     * and Form name combination. Cannot be null.
     * @param partitionSetProducer The PartitionSetProducer implementation that
     * will be used to create PartitionSet objects for a particular FormSet
     * a particular PartitionSet name. Can be null (the partition set sending
     * method is ignored)
     */
    public BasicFormPresenter(FormProducer formProducer,
			      PartitionSetProducer partitionSetProducer) {
	this(formProducer, partitionSetProducer, false);
    }

    /**
     * Creates a new <code>BasicFormPresenter</code> instance.
     *
     * @param formProducer The FormProducer implementation that
     * will be used to create Form objects for a particular FormSet
     * and Form name combination. Cannot be null.
     * @param partitionSetProducer The PartitionSetProducer implementation that
     * will be used to create PartitionSet objects for a particular FormSet
     * a particular PartitionSet name. Can be null (the partition set sending
     * method is ignored)
     * @param isTrace Tracing should be enabled
     */
    public BasicFormPresenter(FormProducer formProducer,
			      PartitionSetProducer partitionSetProducer,
			      boolean isTrace) {
	this.formProducer = formProducer;
	// A null partitionSetProducer makes flush skip partition set output entirely.
	this.partitionSetProducer = partitionSetProducer;
	this.isTrace = isTrace;
    }

    /**
     * Returns the <code>Object</code> array which contains previously-
     * persisted Form (or Form-related) information for display of a
     * particular Form instance.
     *
     * @return An <code>Object[]</code> value which is an array of
     * length 4:
     * <pre>
     *          FormSetBundleInfo bundleInfo = (FormSetBundleInfo)array[0];
     *          FormSetInfo formSetInfo = (FormSetInfo)array[1];
     *          FormInfo formInfo = (FormInfo)array[2];
     *          Map symbolMap = (Map)array[3];
     * </pre>
     */
    protected Object[] getPreviousFormInfo(String partitionName) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	Object[] savedInfo = (Object[])previousFormInfo.get(partitionName);
	if (savedInfo == null) {
	    // A fresh array of four nulls is returned but not stored. A caller that fills it in must
	    // pass it to setPreviousFormInfo for it to persist.
	    return new Object[4];
	} else {
	    return savedInfo;
	}
    }

    /**
     * Set the <code>Object</code> array which will contin previously-
     * persisted Form (or Form-related) information for display of a
     * particular Form instance.
     *
     * @param array The array of size 4 to be persisted for the
     * Form information:
     * <pre>
     *          FormSetBundleInfo bundleInfo = (FormSetBundleInfo)array[0];
     *          FormSetInfo formSetInfo = (FormSetInfo)array[1];
     *          FormInfo formInfo = (FormInfo)array[2];
     *          Map symbolMap = (Map)array[3];
     * </pre>
     */
    protected void setPreviousFormInfo(String partitionName,
				       Object[] array) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	// The array is stored by reference; sendForm's symbol-only update writes slot 3 of the array
	// it got back and stores it again.
	previousFormInfo.put(partitionName, array);
    }

    /**
     * Clears out all persisted Form information
     */
    protected void clearPreviousFormInfo() {
	if (previousFormInfo.size() > 0) {
	    previousFormInfo.clear();
	}
    }

    /**
     * Clears out persisted Form information for a particular partition
     *
     * @param partitionName The name of the partition. If the value is null,
     * then the default partition value (DEFAULT_PARTITION_NAME) will
     * be used.
     */
    protected void clearPreviousFormInfo(String partitionName) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	previousFormInfo.remove(partitionName);
    }

    /**
     * Returns the <code>String</code> which contains previously-
     * persisted request text information for display of
     * a particular partition.
     *
     * @return A <code>String</code> value which contains text
     * that has been sent to a partition 
     */
    protected String getPreviousTextInfo(String partitionName) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	String text = (String)previousTextInfo.get(partitionName);
	if (text == null) {
	    // Returns an empty string rather than null, so mergeText always receives a non-null
	    // previous text for a partition that has none yet.
	    return "";
	} else {
	    return text;
	}
    }

    /**
     * Set the <code>String</code> which will contain previously-
     * persisted request text information for display of
     * a particular partition
     *
     * @param text The <code>String</code> to be persisted for the partition
     */
    protected void setPreviousTextInfo(String partitionName,
				       String text) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	previousTextInfo.put(partitionName, text);
    }

    /**
     * Clears out all persisted text information
     */
    protected void clearPreviousTextInfo() {
	if (previousTextInfo.size() > 0) {
	    previousTextInfo.clear();
	}
    }

    /**
     * Clears out persisted text information for a particular partition
     *
     * @param partitionName The name of the partition. If the value is null,
     * then the default partition value (DEFAULT_PARTITION_NAME) will
     * be used.
     */
    protected void clearPreviousTextInfo(String partitionName) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	previousTextInfo.remove(partitionName);
    }

    /**
     * Accessor method to get the current tracing setting.
     *
     * @return The current tracing setting of the Presenter. 
     */
    public boolean isTrace() {
	return isTrace;
    }

    /**
     * Set the tracing setting.
     *
     * @param isTrace The new tracing setting
     */
    public void setTrace(boolean isTrace) {
	this.isTrace = isTrace;
    }

    /**
     * This is called by a Controller object which has sent previously
     * generated Form or Form-related information (such as text) to
     * the client. The previous FormRequest object is passed which 
     * contains all the symbolic information the client had previously
     * given back to the Controller.
     *
     * @param previousFormRequest The previous
     * <code>FormRequest</code> object.
     */
    public void updateFormRequest(FormRequest previousFormRequest) {
	this.previousFormRequest = previousFormRequest;
    }

    /**
     * Return the symbol names
     *
     * @return An <code>Iterator</code> which yields the symbol names
     */
    public Iterator<String> getSymbolNames() {
	// Iterates the live key set, so adding or removing symbols while the iterator is in use makes
	// HashMap's iterator throw ConcurrentModificationException.
	return currentSymbols.keySet().iterator();
    }

    /**
     * Return a map of the current symbols
     *
     * @return A <code>Map</code> of the current symbol names with their
     * values
     */
    public Map<String, String> getSymbolMap() {
	// Shallow copy, so callers can change the returned map without affecting the presenter's
	// symbols.
	return (Map<String, String>)currentSymbols.clone();
    }

    /**
     * Return the symbol value for a particular symbol name
     *
     * @param symbolName The name of the symbol
     *
     * @return The <code>String</code> value associated with the name
     *
     */
    public String getSymbolValue(String symbolName) {
	return (String)currentSymbols.get(symbolName);
    }

    /**
     * Set a symbol name with a value
     *
     * @param symbolName The name of the symbol to be set
     * @param symbolValue The value of the symbol
     */
    public void setSymbolValue(String symbolName, String symbolValue) {
	currentSymbols.put(symbolName, symbolValue);
    }

    /**
     * Remove a symbol with a particular name from the persisted Form
     * information
     *
     * @param symbolName The name of the symbol to be removed
     */
    public void removeSymbol(String symbolName) {
	currentSymbols.remove(symbolName);
    }

    /**
     * Clears all persisted Form information symbols
     */
    public void clearSymbols() {
	currentSymbols.clear();
    }

    /**
     * Symbols are always cleared. A null name clears saved form and text info for every partition,
     * while a non-null one clears only that partition. clearPartition still receives the null.
     */
    public void clear(String partitionName) {
	clearSymbols();
	if (partitionName != null) {
	    clearPreviousFormInfo(partitionName);
	    clearPreviousTextInfo(partitionName);
	} else {
	    clearPreviousFormInfo();
	    clearPreviousTextInfo();
	}
	clearPartition(partitionName);
    }

    /**
     * Sets if the screen has changed
     */
    public void setHasChanged(boolean hasChanged) {
	// Only the first call after init_hasChanged takes effect. flush also sets map_send, so once
	// output has happened, later calls are ignored until init_hasChanged runs again.
	if (!map_send) {
	    this.hasChanged = hasChanged;
	    map_send = true;
	}
    }

    /**
     * Initialize this variable. 
     */
    public void init_hasChanged() {
	map_send = false;
    }

    /**
     * Sets the current partition set object to be used for rendering
     * Partitions on the display.
     *
     * @param partitionSetInfo The PartitionSetInfo object
     * which describes the PartitionSet to be used to render the
     * particular Partition on the display.
     *
     */
    public void sendPartitionSet(PartitionSetInfo partitionSetInfo) {
	// Reference comparison: a different but equal PartitionSetInfo still counts as a change and
	// discards saved form and text info for every partition.
	if (partitionSetInfo != currentPartitionSetInfo) {
	    hasChanged = true;
	    currentPartitionSetInfo = partitionSetInfo;
	    //
	    // Since the partition set is changing for an
	    // entire set of partitions, then all previous information
	    // is invalidated.
	    //
	    clearPreviousFormInfo();
	    clearPreviousTextInfo();
	}
    }

    /**
     * Send a form to a particular Partition.
     *
     * @param partitionName The name of the partition within the
     * partition set to receive the Form and symbolic data.
     * @param formSetBundleInfo The information about the bundle.
     * @param formSetInfo The information about the set of Forms which
     * includes the Form to be rendered.
     * @param formInfo The information about the Form to be rendered.
     * @param merge Indicates whether merge should be performed if
     * needed
     */
    public void sendForm(String partitionName,
			 FormSetBundleInfo formSetBundleInfo,
			 FormSetInfo formSetInfo,
			 FormInfo formInfo,
			 boolean merge) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	//
	// First, get the previous (saved) bundle, set, form info
	//
	Object[] lastFormInfo = getPreviousFormInfo(partitionName);
	FormSetBundleInfo previousFormSetBundleInfo =
	    (FormSetBundleInfo)lastFormInfo[0];
	FormSetInfo previousFormSetInfo = (FormSetInfo)lastFormInfo[1];
	FormInfo previousFormInfo = (FormInfo)lastFormInfo[2];
	Map oldCurrentSymbols = (Map)lastFormInfo[3];
	boolean formsDifferent = false;
	// Identity comparison again. When all three info objects are the same ones, only the symbol
	// snapshot in slot 3 is refreshed.
	if ((previousFormInfo != formInfo) ||
	    (previousFormSetInfo != formSetInfo) ||
	    (previousFormSetBundleInfo != formSetBundleInfo)) {
	    formsDifferent = true;
	}
	if (formsDifferent) {
	    //
	    // If a new form is being set and merge is needed,
	    // then we need to save off the existing form and
	    // pass both along to the producer's merge method
	    // in order to determine which fields were modified
	    // and so to show those proper fields on the screen.
	    //
	    if (merge) {
		// Symbols are cloned so that later setSymbolValue calls do not alter the saved snapshot
		// the next merge compares against.
		Object[] newFormInfo = new Object[]
		    { formSetBundleInfo, formSetInfo, 
		      formInfo, (Map)currentSymbols.clone() };
		Object[] oldFormInfo = new Object[]
		    { previousFormSetBundleInfo, previousFormSetInfo, 
		      previousFormInfo, oldCurrentSymbols };
		// Whatever mergeInfo returns is stored as the partition's info. It must keep the four-slot
		// layout that getFormByPartition and this method read.
		setPreviousFormInfo(partitionName,
				    formProducer.mergeInfo(newFormInfo, oldFormInfo));
	    } else {
		Object[] newFormInfo = new Object[]
		    { formSetBundleInfo, formSetInfo, 
		      formInfo, (Map)currentSymbols.clone() };
		setPreviousFormInfo(partitionName, newFormInfo);
	    }
	} else {
	    //
	    // Here, we are only updating the symbol map
	    //
	    lastFormInfo[3] = (Map)currentSymbols.clone();
	    setPreviousFormInfo(partitionName, lastFormInfo);
	}
	
	// Set even when nothing differs, so the next flush always outputs again after any sendForm.
	hasChanged = true;
    }

    /**
     * Send text to a particular Partition.
     *
     * @param partitionName The name of the partition within the
     * partition set to receive the String data.
     * @param text The text to be sent.
     * @param merge The merge indicator.
     */
    public void sendText(String partitionName, String text, boolean merge) {
	if (partitionName == null) {
	    partitionName = DEFAULT_PARTITION_NAME;
	}
	String previousText = getPreviousTextInfo(partitionName);
	if (merge) {
	    // When the partition has no saved text, mergeText is given an empty string as the previous
	    // text.
	    setPreviousTextInfo(partitionName,
				formProducer.mergeText(text, previousText));
	} else {
	    setPreviousTextInfo(partitionName, text);
	}
	
	hasChanged = true;
    }

    /**
     * Flushes a set of Forms/text to respective Partitions
     */
    public void flush()
	throws IOException {
	if (isTrace) {
	    trace("Called flush(), hasChanged=" + hasChanged);
	}
	// Returning here leaves map_send untouched, so setHasChanged can still take effect.
	if (!hasChanged) {
	    return;
	}
	// Blocks setHasChanged until init_hasChanged is called.
	map_send = true;
	if (partitionSetProducer != null) {
	    //
	    // Look up the producer to create the partition
	    // set to be output
	    //
	    PartitionSet partitionSet =
		partitionSetProducer.getPartitionSet(currentPartitionSetInfo);
	    if (partitionSet == null) {
		//
		// It doesn't exist so create it.
		//
		partitionSet =
		    partitionSetProducer.createPartitionSet(currentPartitionSetInfo);
	    }
	    // If the producer neither finds nor creates a set, outputPartitionSet is still called,
	    // with null.
	    outputPartitionSet((partitionSet == null) ? null : partitionSet.getDisplayObject());
	}
	int previousFormInfoSize = previousFormInfo.size();
	// Forms take precedence. When any partition has saved form info, no saved text is output in
	// this flush, even for partitions that only have text; that text stays saved.
	if (previousFormInfoSize > 0) {
	    if (isTrace) {
		trace("Flushing form objects, size=" + previousFormInfoSize);
	    }
	    //
	    // Output each Form to its respective partition.
	    //
	    Set partitionNames = previousFormInfo.keySet();
	    if (partitionNames != null) {
		String partitionName = null;
		for (Iterator i = partitionNames.iterator(); i.hasNext();) {
		    partitionName = (String)i.next();
		    Form curForm = getFormByPartition(partitionName);
		    if (curForm != null) {
			// Every form gets the full current symbol map, not the per-partition snapshot held in
			// slot 3.
			curForm.setSymbolValues(currentSymbols);
			// The nonce is copied only when both this presenter and the form are the HTML
			// variants.
			if ((curForm instanceof HTMLForm) && (this instanceof HTMLFormPresenter)) {
			    ((HTMLForm)curForm).setNonce(((HTMLFormPresenter)this).getNonce());
			}
			// The boolean result is not checked. An IOException here skips the reset of hasChanged
			// below, so the next flush outputs everything again.
			outputFormToPartition(partitionName,
					      curForm.getDisplayObject(true));
		    }
		} // end for (Iterator i = partitionNames.iterator(); ...
	    } // end if (partitionNames != null)
	} else {
	    if (isTrace) {
		trace("Flushing text objects, size=" + previousTextInfo.size());
	    }
	    //
	    // There are no forms found yet there is text, so it
	    // must be output to the respective partitions.
	    Set partitionNames = previousTextInfo.keySet();
	    if (partitionNames != null) {
		String partitionName = null;
		for (Iterator i = partitionNames.iterator(); i.hasNext();) {
		    partitionName = (String)i.next();
		    outputTextToPartition(partitionName,
					  (String)previousTextInfo.get(partitionName));
		} // end for (Iterator i = partitionNames.iterator(); ...
	    } // end if (partitionNames != null)
	} // end if (previousFormInfo.size() > 0)
	// Reached only after all output has completed without an exception.
	hasChanged = false;
    }

    /**
     * Creates/returns a Form associated with the partition.
     */
    protected Form getFormByPartition(String partitionName) {
	Form theForm = null;
	//
	// Again, look up the current formSetInfo
	// associated with the current partition
	//
	Object[] lastFormInfo = getPreviousFormInfo(partitionName);
	FormSetBundleInfo formSetBundleInfo =
	    (FormSetBundleInfo)lastFormInfo[0];
	FormSetInfo formSetInfo = (FormSetInfo)lastFormInfo[1];
	FormInfo formInfo = (FormInfo)lastFormInfo[2];
	// The cached form is looked up by set and form only; the bundle is used only when a new form
	// must be created. A partition with no saved info passes nulls for all three.
	theForm = formProducer.getForm(formSetInfo, formInfo);
	if (theForm == null) {
	    theForm = formProducer.createForm(formSetBundleInfo, formSetInfo, formInfo);
	}
	if (isTrace) {
	    trace("current partition name='" + partitionName +
		  "', currentForm=" + theForm);
	}	
	return theForm;
    }


    /**
     * Called by the Controller to receive a FormRequest via some
     * conversational input mechanism. The implementation will get
     * its FormRequest and return it so that the Controller can
     * then do its preliminary analysis of which Form and which
     * FormSet the Form is from, et al, to determine how to get
     * the specific FormController.
     *
     * @return The FormRequest object based on client data
     */
    public FormRequest receiveRequest() {
	// A stored request is handed back once, and only while hasChanged is false. It is then cleared
	// so the next call reads conversational input. While hasChanged is true the stored request is
	// kept and conversational input is read instead.
	if (this.previousFormRequest != null &&
	    !hasChanged) {
	    FormRequest preReq = previousFormRequest;
	    previousFormRequest = null;
	    return preReq;
	} else {
	    return receiveRequestConversational();
	}
    }

    /**
     * Return the previous form request we have.
     *
     * @return The <code>FormRequest</code>
     */
    public FormRequest getPreviousFormRequest() {
	return this.previousFormRequest;
    }

    /**
     * Return the internal FormProducer.
     *
     * @return The <code>FormProducer</code>
     */
    public FormProducer getFormProducer() {
	return formProducer;
    }

    /**
     * Return the internal PartitionSetProducer.
     *
     * @return The <code>PartitionSetProducer</code>
     */
    public PartitionSetProducer getPartitionSetProducer() {
	return partitionSetProducer;
    }

    /**
     * Trace an exception.
     *
     * @param e The exception
     */
    protected void trace(Exception e) {
	trace("An exception occurred, e=");
	dump(e);
    }

    /**
     * Trace a message.
     *
     * @param intro The message to be traced.
     */
    protected void trace(String intro) {
	// Every traced message carries the "FormPresenter: " prefix and goes out through dump.
	dump("FormPresenter: " + intro);
    }

    /**
     * Clear out a partition.
     *
     * @param partitionName The partition name
     * @return true if the partition was found; false otherwise
     */
    protected abstract boolean clearPartition(String partitionName);

    /**
     * Send a partition set
     *
     * @param partitionSetDisplayObject The object
     * @exception IOException if an I/O error occurs
     */
    protected abstract boolean outputPartitionSet(Object partitionSetDisplayObject)
				     throws IOException;

    /**
     * Send a form to a partition
     *
     * @param partitionName The partition
     * @param formDisplayObject The object to be output
     * @exception IOException if an I/O error occurs
     */
    protected abstract boolean outputFormToPartition(String partitionName,
					       Object formDisplayObject)
	                                               throws IOException;

    /**
     * Send text to a partition
     *
     * @param partitionName The partition
     * @param text The text to be output
     * @exception IOException if an I/O error occurs
     */
    protected abstract boolean outputTextToPartition(String partitionName,
						     String text)
	                                             throws IOException;

    /**
     * Obtain a FormRequest object based on some conversational
     * method (e.g. console input)
     *
     * @return The <code>FormRequest</code>
     */
    protected abstract FormRequest receiveRequestConversational();

}
