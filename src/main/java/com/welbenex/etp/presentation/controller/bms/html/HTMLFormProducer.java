package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class HTMLFormProducer can create Form instances for a HTML display.
 */
public class HTMLFormProducer implements FormProducer {
    private FormSetBundleInfoProducer formSetBundleInfoProducer;
    private String postAction;
    
    /**
     * Create a HTMLFormProducer given the FormSetBundleInfoProducer.
     * 
     * @param formSetBundleInfoProducer The FormSetBundleInfoProducer used to
     *  produce FormSetBundleInfo instances.
     * @param postAction The post action passed to the created forms.
     */
    public HTMLFormProducer(FormSetBundleInfoProducer formSetBundleInfoProducer, String postAction) {
        this.formSetBundleInfoProducer = formSetBundleInfoProducer;
        this.postAction = postAction;
    }
    
    /**
     * Update the post action.
     * @param value The new post action.
     */
    @Override
    public void updatePostAction(String value) {
        postAction = value;
    }    
    
    /**
     * Return the FormSetBundleInfoProducer used to produce FormSetBundleInfo
     * instances.
     * 
     * @return The FormSetBundleInfoProducer used to produce FormSetBundleInfo
     *  instances.
     */
    @Override
    public FormSetBundleInfoProducer getFormSetBundleInfoProducer() {
        return formSetBundleInfoProducer;
    }
    
    /**
     * Create a Form instance based on a FormInfo and its FormSetInfo.
     * 
     * @param formSetBundleInfo The parent FormSetBundleInfo of the FormSetInfo.
     * @param formSetInfo The parent FormSetInfo of the FormInfo.
     * @param formInfo The FormInfo for which a Form will be created.
     * @return The Form instance created from the given FormInfo.
     */
    @Override
    public Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo,
            FormInfo formInfo) {
        DisplayMapSetObject displayMapSetObject = (DisplayMapSetObject)formSetInfo.getControllerSpecificObject();
        DisplayMapObject displayMapObject = (DisplayMapObject)formInfo.getControllerSpecificObject();
        // The shared display map object is reset before each new form is built over it, so values
        // left from an earlier form do not carry into this one.
        displayMapObject.reinitialize();
        return new HTMLForm(displayMapSetObject, displayMapObject, postAction);
    }
    
    /**
     * Get a Form instance based on a FormSetInfo and a FormInfo. The instance
     * returned is read anew from the template resource.
     * 
     * @param formSetInfo The parent FormSetInfo of the FormInfo.
     * @param formInfo The FormInfo for which a Form will be returned.
     * @return The Form instance created from the given FormInfo.
     */
    @Override
    public Form getForm(FormSetInfo formSetInfo, FormInfo formInfo) {
        // The resource name is formset name and form name joined by an underscore, so formset "A"
        // with form "B" is read from "A_B.html" on the classpath.
        String resourceName = formSetInfo.getName() + "_" + formInfo.getName();
        return getFormByResourceName(resourceName);
    }
    
    /**
     * Return the HTML form stored in the resource named after a formset and
     * its form.
     * 
     * @param resourceName The base name of the HTML resource that contains the
     *  requested form. If the resource is not available it returns null.
     * @return The HTMLForm read from the resource, or null.
     */
    private HTMLForm getFormByResourceName(String resourceName) {
        Optional<URL> resourceURL = getResource(resourceName + ".html");
        if (resourceURL.isPresent()) {
            try {
                // The template is read through the resource URL, so it is found whether it sits
                // in a plain file or inside a jar.
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        resourceURL.get().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                }
                // Lines are rejoined with "\n", so the form text ends without a trailing newline
                // whatever the file had.
                return new HTMLForm(String.join("\n", lines), postAction);
            } catch(IOException ex) {
                System.out.println(ex.getMessage());
                // A read failure is reported the same way as a missing resource, by returning
                // null.
                return null;
            }
        }
        else {
            return null;
        }
    }    
    
    /**
     * Get a resource form the classpath.
     * 
     * @param resourceName The name of the resource.
     * @return The URL of the resource, if found.
     */
    private Optional<URL> getResource(String resourceName) {
        return Optional.ofNullable(getClass().getClassLoader().getResource(resourceName));
    }

    /**
     * Merge one Form into another. The fields within a Form are merged in a
     * hierarchy: formset-bundle, formset, form, fields, field, ...
     * 
     * @param currentInfo Contains formSetBundleInfo, formSetInfo, formInfo and 
     *  the map of field-names associated with the formInfo.
     * @param previousInfo Contains formSetBundleInfo, formSetInfo, formInfo and 
     *  the map of field-names associated with the formInfo.
     * @return The resulting merge as an object[] containing formSetBundleInfo,
     *  formSetInfo, formInfo and the map of field-names associated with the formInfo.
     */
    @Override
    public Object[] mergeInfo(Object[] currentInfo, Object[] previousInfo) {
        // An empty previous slot at index 2 means there is nothing to merge into yet, so the
        // current info is returned unchanged and becomes the base for later merges.
        if (previousInfo[2] == null) {
            return currentInfo;
        }
        FormInfo currentFormInfo = (FormInfo)currentInfo[2];
        Map<String, String> currentMap = (Map<String, String>)currentInfo[3];
        FormSetBundleInfo mergedFormSetBundleInfo = (FormSetBundleInfo)previousInfo[0];
        FormSetInfo mergedFormSetInfo = (FormSetInfo)previousInfo[1];
        FormInfo mergedFormInfo = (FormInfo)previousInfo[2];
        Map<String, String> mergedMap = (Map<String, String>)previousInfo[3];
        // The previous form info is walked four levels down, always taking the first child, to
        // reach the node that receives the appended fields; any level without children here fails
        // rather than skipping the merge.
        PropertyNode mergedForms = mergedFormInfo.getChildNodes().item(0)
            .getChildNodes().item(0)
            .getChildNodes().item(0)
            .getChildNodes().item(0);
        // The current info is walked one level deeper than the previous, so its node sits at the
        // same depth as the nodes held under the previous info's receiving node.
        PropertyNode currentForms = currentFormInfo.getChildNodes().item(0)
            .getChildNodes().item(0)
            .getChildNodes().item(0)
            .getChildNodes().item(0)
            .getChildNodes().item(0);
        // The node is copied through the previous form info before being appended, because it
        // belongs to a different tree and is inserted into the previous one.
        PropertyNode copyCurrentFields = mergedFormInfo.copyNode(currentForms);
        mergedForms.appendChild(copyCurrentFields);
        // On a duplicate field name the current form's value replaces the previous one.
        mergedMap.putAll(currentMap);     
        // The previous bundle, formset and form info are kept, so the merged result carries the
        // first form's identity with the later fields added to it.
        return new Object[]{mergedFormSetBundleInfo, mergedFormSetInfo, mergedFormInfo, mergedMap};
    }
    
    /**
     * Merge one Form's text into another.
     * 
     * @param currentText The current Form text to merge into the previous.
     * @param previousText The previous Form text into which the current is merged.
     * @return The resulting merge of the texts.
     */
    @Override
    public String mergeText(String currentText, String previousText) {
        // Texts are joined with no separator, previous first, matching the order in which fields
        // are appended in mergeInfo.
        return previousText + currentText;
    }    
}
