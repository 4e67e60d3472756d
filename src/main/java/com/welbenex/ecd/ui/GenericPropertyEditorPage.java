package com.welbenex.ecd.ui;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A form for a properties file whose properties a definitions XML describes:
 * &lt;properties&gt;&lt;group name="g" image="file.png"?&gt;&lt;property name="key"
 * type="string|password|integer|boolean|choice|directory|file" values="a,b"? default="v"?/&gt;
 * ...&lt;/group&gt;...&lt;/properties&gt;. Labels come from the resource bundle (the property's key,
 * "group.g" for a group; the name itself when the bundle has none), images from the image files
 * that a group names, directory and file choosers start in the project.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage
{
	private final IProject project;
	private final Element definitions;
	private final ResourceBundle labels;
	private final File[] images;
	private final List<Image> createdImages = new ArrayList<Image>();

	/**
	 * Parses the definitions at once and always closes the stream, whether parsing succeeds or
	 * fails. Any parser or configuration failure is rethrown as an IOException that keeps the
	 * cause.
	 */
	public GenericPropertyEditorPage(IProject project, InputStream definitionsXml, ResourceBundle labels, File[] images) throws java.io.IOException
	{
		// With FLAT the page does not adjust one shared grid over all editors. Each group sets up
		// its own three-column grid below.
		super(FLAT);
		this.project = project;
		this.labels = labels;
		this.images = images;
		try
		{
			this.definitions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definitionsXml).getDocumentElement();
		} catch (Exception e)
		{
			throw new java.io.IOException("Property definitions: " + e.getMessage(), e);	//$NON-NLS-1$
		} finally
		{
			definitionsXml.close();
		}
	}

	/**
	 * Falls back to the key itself when there is no bundle or the bundle lacks the key, so a
	 * missing label shows text such as "group.g".
	 */
	private String label(String key)
	{
		try
		{
			return labels == null ? key : labels.getString(key);
		} catch (MissingResourceException e)
		{
			return key;
		}
	}

	protected void createFieldEditors()
	{
		NodeList groups = definitions.getElementsByTagName("group");	//$NON-NLS-1$
		for (int g = 0; g < groups.getLength(); g++)
		{
			Element groupDef = (Element) groups.item(g);
			Composite parent = getFieldEditorParent();
			// A one-column grid lets each group span the parent's width (FILL, grabbing
			// horizontally).
			parent.setLayout(new GridLayout());
			Group group = new Group(parent, SWT.NONE);
			group.setText(label("group." + groupDef.getAttribute("name")));	//$NON-NLS-1$ //$NON-NLS-2$
			group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// A missing attribute reads as "", and image() returns null for it, so no image label
			// is added.
			Image image = image(groupDef.getAttribute("image"));	//$NON-NLS-1$
			if (image != null)
			{
				Label l = new Label(group, SWT.NONE);
				l.setImage(image);
				// The image label spans all three columns, so it sits on its own row above the
				// editors.
				l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));
			}
			NodeList properties = groupDef.getElementsByTagName("property");	//$NON-NLS-1$
			List<FieldEditor> editors = new ArrayList<FieldEditor>();
			for (int p = 0; p < properties.getLength(); p++)
			{
				Element def = (Element) properties.item(p);
				String name = def.getAttribute("name");	//$NON-NLS-1$
				// The default is registered in the store before the editor exists, so loading and
				// restoring defaults both see it.
				if (def.hasAttribute("default"))	//$NON-NLS-1$
					getPreferenceStore().setDefault(name, def.getAttribute("default"));	//$NON-NLS-1$
				// A missing type reads as "" and falls through to a plain string editor. A missing
				// values attribute also reads as "".
				editors.add(editor(def.getAttribute("type"), name, label(name), def.getAttribute("values"), group));	//$NON-NLS-1$ //$NON-NLS-2$
			}
			// each editor lays the group out for its own controls: lay it out for all of them
			group.setLayout(new GridLayout(3, false));
			for (FieldEditor editor : editors)
			{
				// The column count passed here must match the group's three-column grid. addField
				// registers the editor for load and store.
				editor.fillIntoGrid(group, 3);
				addField(editor);
			}
		}
	}

	/**
	 * Any unknown or empty type gets a plain string editor. Directory and file choosers open in
	 * the project's location, and a password field echoes '*'.
	 */
	private FieldEditor editor(String type, String name, String label, String values, Composite parent)
	{
		switch (type)
		{
		case "boolean":	//$NON-NLS-1$
			return new BooleanFieldEditor(name, label, parent);
		case "integer":	//$NON-NLS-1$
			return new IntegerFieldEditor(name, label, parent);
		case "choice":	//$NON-NLS-1$
			// Each entry's label and stored value are the same trimmed text: "a, b" gives {a,a}
			// and {b,b}. An empty values attribute gives one empty entry.
			String[] v = values.split(",");	//$NON-NLS-1$
			String[][] entries = new String[v.length][];
			for (int i = 0; i < v.length; i++)
				entries[i] = new String[] { v[i].trim(), v[i].trim() };
			return new ComboFieldEditor(name, label, entries, parent);
		case "directory":	//$NON-NLS-1$
			DirectoryFieldEditor dir = new DirectoryFieldEditor(name, label, parent);
			dir.setFilterPath(project.getLocation().toFile());
			return dir;
		case "file":	//$NON-NLS-1$
			FileFieldEditor file = new FileFieldEditor(name, label, parent);
			file.setFilterPath(project.getLocation().toFile());
			return file;
		case "password":	//$NON-NLS-1$
			StringFieldEditor password = new StringFieldEditor(name, label, parent);
			password.getTextControl(parent).setEchoChar('*');
			return password;
		default:
			return new StringFieldEditor(name, label, parent);
		}
	}

	/** The image of the image file with the name, or null. */
	private Image image(String fileName)
	{
		if (images == null || fileName.isEmpty())
			return null;
		for (File f : images)
		{
			if (f != null && f.getName().equals(fileName))
			{
				// Only the first file with the name is used. Each created image is recorded so
				// dispose() frees it, and a file named by two groups is loaded twice.
				Image image = new Image(getShell().getDisplay(), f.getPath());
				createdImages.add(image);
				return image;
			}
		}
		return null;
	}

	/** Stores all fields, after their defaults were restored, without the page's own OK. */
	public void performOkAfterPerformDefaults()
	{
		super.performOk();
	}

	/** Stores the field whose value the event changed. */
	public void performOkAfterPropertyChangeEvent(PropertyChangeEvent event)
	{
		// Only VALUE changes coming from a field editor are stored. Other properties, such as
		// validity changes, are ignored.
		if (FieldEditor.VALUE.equals(event.getProperty()) && event.getSource() instanceof FieldEditor)
			((FieldEditor) event.getSource()).store();
	}

	public void dispose()
	{
		// The images are freed before the page's own disposal.
		for (Image i : createdImages)
			i.dispose();
		super.dispose();
	}
}
