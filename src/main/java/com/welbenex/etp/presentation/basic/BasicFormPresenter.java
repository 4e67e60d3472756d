/*
 * Keeps, per named partition, the last form or text sent plus one shared symbol map, and renders
 * them on flush through abstract output methods a subclass supplies. sendPartitionSet, sendForm
 * and sendText only record state and set a change flag. flush then emits the partition set, then
 * either every recorded form or, when no form is recorded, every recorded text, and resets the
 * flag. receiveRequest hands back a stored request only while nothing is waiting to flush, and
 * otherwise asks the subclass to prompt. A null partition name stands for DEFAULT_PARTITION_NAME,
 * except in clear, where it means every partition.
 */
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The basic form presenter adds processing capabilities to the
 * conversational form presenter.
 */
public abstract class BasicFormPresenter implements FormPresenter
{
    /**
     * Map key used when a null partition name reaches the per-partition helpers, sendForm or
     * sendText, so all such calls share one entry.
     */
    protected static final String DEFAULT_PARTITION_NAME = "*BASE";

    protected boolean isTrace;
    protected PartitionSetProducer partitionSetProducer;
    protected FormProducer formProducer;
    protected PartitionSetInfo currentPartitionSetInfo;

    /**
     * Symbols shared by all partitions. Each sendForm stores a clone of this map as a snapshot,
     * while flush hands this live map to every form.
     */
    private HashMap<String,String> currentSymbols = new HashMap<String,String>();
    /**
     * Per partition, a four-slot array holding the form set bundle, form set, form, and the symbol
     * snapshot taken when it was sent. Whether this map is empty decides, in flush, whether forms
     * or texts are output.
     */
    private HashMap<String,Object[]> previousFormInfo = new HashMap<String,Object[]>();
    /**
     * Per partition, the last text sent, or the merged text when sends accumulate.
     */
    private HashMap<String,String> previousTextInfo = new HashMap<String,String>();
    /**
     * Request stored by updateFormRequest and returned at most once by receiveRequest.
     */
    protected FormRequest previousFormRequest;
    /**
     * Set by every send and by a partition set change. flush outputs nothing while it is false and
     * resets it only after a complete output.
     */
    protected boolean hasChanged;


    public BasicFormPresenter(FormProducer formProducer)
    {
        this(formProducer, null, false);
    }


    public BasicFormPresenter(FormProducer formProducer, boolean isTrace)
    {
        this(formProducer, null, isTrace);
    }


    public BasicFormPresenter(FormProducer formProducer, PartitionSetProducer partitionSetProducer)
    {
        this(formProducer, partitionSetProducer, false);
    }


    /**
     * The partition set producer may be null, in which case flush outputs no partition set at all.
     */
    public BasicFormPresenter(FormProducer formProducer, PartitionSetProducer partitionSetProducer, boolean isTrace)
    {
        this.formProducer = formProducer;
        this.partitionSetProducer = partitionSetProducer;
        this.isTrace = isTrace;
    }


    /**
     * Returns the stored array or, for an unknown partition, a fresh all-null array of four that
     * is not stored, so callers can read slots 0 to 3 without a null check.
     */
    protected Object[] getPreviousFormInfo(String partitionName)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        Object[] result = previousFormInfo.get(partitionName);

        if (result == null)
        {
            return new Object[4];
        }
        else
        {
            return result;
        }
    }


    /**
     * The array reference itself is stored, so later writes to it by the caller show in the entry.
     */
    protected void setPreviousFormInfo(String partitionName, Object[] info)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        previousFormInfo.put(partitionName, info);
    }


    /**
     * Drops the form entries of every partition; the size check only skips clearing an already
     * empty map.
     */
    protected void clearPreviousFormInfo()
    {
        if (previousFormInfo.size() > 0)
        {
            previousFormInfo.clear();
        }
    }


    protected void clearPreviousFormInfo(String partitionName)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        previousFormInfo.remove(partitionName);
    }


    /**
     * An unknown partition yields an empty string rather than null, so sendText can pass it to
     * mergeText as the previous text.
     */
    protected String getPreviousTextInfo(String partitionName)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        String result = previousTextInfo.get(partitionName);

        if (result == null)
        {
            return "";
        }
        else
        {
            return result;
        }
    }


    protected void setPreviousTextInfo(String partitionName, String text)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        previousTextInfo.put(partitionName, text);
    }


    protected void clearPreviousTextInfo()
    {
        if (previousTextInfo.size() > 0)
        {
            previousTextInfo.clear();
        }
    }


    protected void clearPreviousTextInfo(String partitionName)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        previousTextInfo.remove(partitionName);
    }


    public boolean isTrace()
    {
        return isTrace;
    }


    public void setTrace(boolean value)
    {
        isTrace = value;
    }


    /**
     * The stored request is returned by receiveRequest only if no send has happened since the last
     * flush.
     */
    public void updateFormRequest(FormRequest formRequest)
    {
        this.previousFormRequest = formRequest;
    }


    /**
     * Obtain an iterator to Symbol Name Strings.  A Symbol is a persistent
     * property name that can be used in a FormTemplate as a substitutable
     * parameter.  The Strings returned from this iterator are the names
     * of the symbols.
     */
    public Iterator<String> getSymbolNames()
    {
        // Iterates the live key set, so adding or removing symbols during iteration makes the
        // HashMap iterator fail.
        return currentSymbols.keySet().iterator();
    }


    public Map<String,String> getSymbolMap()
    {
        // Shallow copy, so callers may change the returned map without affecting the presenter's
        // symbols.
        return (Map) currentSymbols.clone();
    }


    public String getSymbolValue(String symbolName)
    {
        return currentSymbols.get(symbolName);
    }


    public void setSymbolValue(String symbolName, String symbolValue)
    {
        currentSymbols.put(symbolName, symbolValue);
    }


    public void removeSymbol(String symbolName)
    {
        currentSymbols.remove(symbolName);
    }


    public void clearSymbols()
    {
        currentSymbols.clear();
    }


    /**
     * Clears all symbols even when a single partition is named. With a name, only that partition's
     * form and text are dropped; with null, every partition's are. The name as given, possibly
     * null, is then passed to clearPartition.
     */
    public void clear(String partitionName)
    {
        clearSymbols();

        if (partitionName != null)
        {
            clearPreviousFormInfo(partitionName);
            clearPreviousTextInfo(partitionName);
        }
        else
        {
            clearPreviousFormInfo();
            clearPreviousTextInfo();
        }

        clearPartition(partitionName);
    }


    /**
     * Compares by reference, so sending the same object again changes nothing. A different object,
     * including null, marks a change and drops the recorded forms and texts of every partition.
     */
    public void sendPartitionSet(PartitionSetInfo partitionSetInfo)
    {
        if (partitionSetInfo != currentPartitionSetInfo)
        {
            hasChanged = true;
            currentPartitionSetInfo = partitionSetInfo;

            clearPreviousFormInfo();
            clearPreviousTextInfo();
        }
    }


    public void sendForm(String partitionName, FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo, boolean accumulate)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        // Missing entries come back as an all-null array, so a first send is treated as a new form
        // unless all three passed infos are null as well.
        Object[] previousInfo = getPreviousFormInfo(partitionName);
        FormSetBundleInfo previousFormSetBundleInfo = (FormSetBundleInfo) previousInfo[0];
        FormSetInfo previousFormSetInfo = (FormSetInfo) previousInfo[1];
        FormInfo previousFormInfo = (FormInfo) previousInfo[2];
        Map<String,String> previousSymbols = (Map<String,String>) previousInfo[3];
        // Identity comparison: an equal but distinct FormInfo object still counts as a different
        // form.
        boolean notTheCurrentForm = ((previousFormInfo != formInfo) ||
                                     (previousFormSetInfo != formSetInfo) ||
                                     (previousFormSetBundleInfo != formSetBundleInfo));

        if (notTheCurrentForm)
        {
            // Example: form A is recorded and form B arrives with accumulate true. mergeInfo
            // receives B's infos with a symbol clone, then A's infos with A's snapshot, and its
            // returned array becomes the entry. flush reads slots 0 to 2 of it, so the merge must
            // keep the four-slot layout.
            if (accumulate)
            {
                Object[] info = formProducer.mergeInfo(new Object[] {  // new
                                                          formSetBundleInfo,
                                                          formSetInfo,
                                                          formInfo,
                                                          currentSymbols.clone()
                                                       },
                                                       new Object[] {  // old
                                                          previousFormSetBundleInfo,
                                                          previousFormSetInfo,
                                                          previousFormInfo,
                                                          previousSymbols
                                                       });
                setPreviousFormInfo(partitionName, info);
            }
            else
            {
                // Without accumulation, the new form replaces whatever was recorded for the
                // partition.
                Object[] info = new Object[] {
                                                          formSetBundleInfo,
                                                          formSetInfo,
                                                          formInfo,
                                                          currentSymbols.clone()
                                            };
                setPreviousFormInfo(partitionName, info);
            }
        }
        else
        {
            // The same form was resent, so only the symbol snapshot is refreshed, in the existing
            // array.
            previousInfo[3] = currentSymbols.clone();
            setPreviousFormInfo(partitionName, previousInfo);
        }

        // Set even when only symbols changed, so the next flush redraws the partition.
        hasChanged = true;
    }


    public void sendText(String partitionName, String text, boolean accumulate)
    {
        if (partitionName == null)
        {
            partitionName = DEFAULT_PARTITION_NAME;
        }

        // Empty when nothing was sent yet, so the first accumulated text is merged with an empty
        // string.
        String previousText = getPreviousTextInfo(partitionName);

        if (accumulate)
        {
            // The new text goes first and the previous text second, and the merged result is what
            // gets stored.
            text = formProducer.mergeText(text, previousText);
            setPreviousTextInfo(partitionName, text);
        }
        else
        {
            setPreviousTextInfo(partitionName, text);
        }

        hasChanged = true;
    }


    /**
     * Output order is partition set first, then partition contents. If any output call throws,
     * hasChanged stays true, so a later flush tries again.
     */
    public void flush() throws IOException
    {
        if (isTrace)
        {
            trace("Called flush(), hasChanged=" + hasChanged);
        }

        if (!hasChanged)
        {
            return;
        }

        if (partitionSetProducer != null)
        {
            // An existing partition set is reused, and one is created only when the producer
            // returns null. If creation also yields null, outputPartitionSet is still called with
            // null.
            PartitionSet currentPartitionSet = partitionSetProducer.getPartitionSet(currentPartitionSetInfo);

            if (currentPartitionSet == null)
            {
                currentPartitionSet = partitionSetProducer.createPartitionSet(currentPartitionSetInfo);
            }

            outputPartitionSet((currentPartitionSet != null) ? currentPartitionSet.getDisplayObject() : null);
        }

        // Forms take precedence: when any partition has a recorded form, no recorded text is
        // output in this flush, even for partitions without a form.
        int size = previousFormInfo.size();

        if (size > 0)
        {
            if (isTrace)
            {
                trace("Flushing form objects, size=" + size);
            }

            Set<String> keySet = previousFormInfo.keySet();

            if (keySet != null)
            {
                Iterator<String> iterator = keySet.iterator();

                while (iterator.hasNext())
                {
                    String currentPartitionName = iterator.next();
                    // A null result skips this partition without any output.
                    Form currentForm = getFormByPartition(currentPartitionName);

                    if (currentForm != null)
                    {
                        // Every form receives the shared live symbol map, not the snapshot stored
                        // with it at send time.
                        currentForm.setSymbolValues(currentSymbols);

                        // Passing true asks the form to run its field resolution step before
                        // output.
                        outputFormToPartition(currentPartitionName, currentForm.getDisplayObject(true));
                    }
                }
            }
        }
        else
        {
            if (isTrace)
            {
                trace("Flushing text objects, size=" + previousTextInfo.size());
            }

            Set<String> keySet = previousTextInfo.keySet();

            if (keySet != null)
            {
                Iterator<String> iterator = keySet.iterator();

                while (iterator.hasNext())
                {
                    String currentPartitionName = iterator.next();
                    String text = previousTextInfo.get(currentPartitionName);

                    outputTextToPartition(currentPartitionName, text);
                }
            }
        }

        // Reached only when every output call has returned without throwing.
        hasChanged = false;
    }


    /**
     * Reuses the producer's Form for the recorded set and form, creating one only when none
     * exists. For an unknown partition, nulls are passed to both producer calls.
     */
    protected Form getFormByPartition(String currentPartitionName)
    {
        Object[] info = getPreviousFormInfo(currentPartitionName);

        FormSetBundleInfo currentFormSetBundleInfo = (FormSetBundleInfo) info[0];
        FormSetInfo currentFormSetInfo = (FormSetInfo) info[1];
        FormInfo currentFormInfo = (FormInfo) info[2];
        Form currentForm = formProducer.getForm(currentFormSetInfo, currentFormInfo);

        if (currentForm == null)
        {
            currentForm = formProducer.createForm(currentFormSetBundleInfo, currentFormSetInfo, currentFormInfo);
        }

        if (isTrace)
        {
            trace("current partition name='" + currentPartitionName + "', currentForm=" + currentForm);
        }

        return currentForm;
    }


    //------------------------------------------------------------------------
    //
    // request handling
    //
    public FormRequest receiveRequest()
    {
        // A stored request is handed out once and then forgotten. If sends are pending or no
        // request is stored, the subclass prompts instead.
        if ((previousFormRequest != null) && !hasChanged)
        {
            FormRequest result = previousFormRequest;
            previousFormRequest = null;
            return result;
        }
        else
        {
            return receiveRequestConversational();
        }
    }


    public FormRequest getPreviousFormRequest()
    {
        return previousFormRequest;
    }


    public FormProducer getFormProducer()
    {
        return formProducer;
    }


    public PartitionSetProducer getPartitionSetProducer()
    {
        return partitionSetProducer;
    }


    //------------------------------------------------------------------------
    //
    // convenience methods
    //
    protected void trace(Exception e)
    {
        // Writes a heading line, then the exception itself, through the two dump overloads.
        trace("An exception occurred, e=");
        dump(e);
    }


    protected void trace(String text)
    {
        // Every trace line gets the FormPresenter prefix before it is dumped.
        dump("FormPresenter: " + text);
    }


    //------------------------------------------------------------------------
    //
    // methods which will be overridden for conversational output
    //
    /**
     * Special call which will be used to clear a partition.
     * This may not be implemented on all derivatives.
     * It is here so that some cleanup activities can be done.
     * If there is no partition name given, then the whole 
     * screen can be cleared!
     * 
     * @param partitionName String Name of the partition to clear.
     * 
     * @return boolean True if the partition was indeed cleared.
     */
    protected abstract boolean clearPartition(String partitionName);

    /**
     * Called by flush only when a partition set producer exists, and the display object may be
     * null.
     */
    protected abstract boolean outputPartitionSet(Object displayObject) throws IOException;
    /**
     * Called by flush once for each partition whose form was found or created, with that form's
     * resolved display object.
     */
    protected abstract boolean outputFormToPartition(String partitionName, Object output) throws IOException;
    /**
     * Called by flush once for each recorded text, and only when no form is recorded in any
     * partition.
     */
    protected abstract boolean outputTextToPartition(String partitionName, String text) throws IOException;

    /**
     * This is a receive prompt for conversational platforms.
     * You will implement this if you need to prompt the user
     * on a conversational platform for an incoming request.
     * 
     * @return An object which encapsulates this incoming request.
     */
    protected abstract FormRequest receiveRequestConversational();
}
