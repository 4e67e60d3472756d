/*
 * Drives CobolCompletionProcessor against a one-program SMAP written into a temporary intermediate
 * folder. It checks three things: the proposals chosen by the verb before the caret, that comments
 * and literals get no proposals, and the hover text of data items. Setup gives the plugin a plain
 * PreferenceStore, builds the workspace resources with stub, which answers named methods with
 * fixed values, and hands the processor an editor whose input is the stubbed file. Each request
 * first reports a started session to the listener that the processor registered with the
 * assistant, as the assistant does before it asks for proposals.
 */
package com.welbenex.ecd.ui.contentassist;

import static com.welbenex.ecd.internal.debug.core.utils.CobolProgramFixture.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;

/**
 * The content assist of the COBOL editor on a compiled program: the processor of an editor on
 * cobol_source/PAYCALC.cbl finds the SMAP that the compiler left in the project's intermediate
 * folder and proposes its paragraphs, files, records and programs after the verb that takes them;
 * the editor's hover describes a data item from the SMAP's variables. The workspace resources are
 * stand-ins that give the folders' locations; the editor is made without its workbench part.
 */
class CobolCompletionProcessorTest {

	static final String SMAP = String.join("\n",
			"SMAP",
			"PAYCALC.java",
			"COBOL",
			"*S COBOL",
			"*F",
			"+ 1 PAYCALC.cbl",
			"cobol_source/PAYCALC.cbl",
			"*L",
			"1:1",
			"*D",
			"@PARA",
			"MAIN-PARA#SHOW_PARA",
			"CALC_TOTAL",
			"@FILE",
			"PAY-FILE",
			"@RECORD",
			"PAY-REC",
			"@PGM",
			"SUBPGM1",
			"@VAR-INFO",
			"#PAYCALC~1[WS-TOTAL:wrk.ws_total:9(4):0:0:4;WS-REC:wrk.ws_rec::0:0:8[WS-A:wrk.ws_a_OF_ws_rec:X(4):0:0:4"
					+ ";WS-B:wrk.ws_b_OF_ws_rec:X(4):0:0:4];WS-REC2:wrk.ws_rec2::0:0:4[WS-A:wrk.ws_a_OF_ws_rec2:X(4):0:0:4]]*E",
			"");

	/**
	 * JUnit creates this directory fresh for each test; it holds the intermediate folder and the
	 * SMAP file.
	 */
	@TempDir
	Path dir;

	/**
	 * The plugin built in setup returns this store, so preference reads by the code under test see
	 * a new store that holds only defaults.
	 */
	IPreferenceStore store = new PreferenceStore();
	CobolCompletionProcessor processor;
	/** The processor's listener of the assistant's sessions */
	ICompletionListener session;

	@BeforeEach
	void editorOnACompiledProgram() throws Exception {
		// The anonymous plugin is built only for what its construction does; its one override
		// sends getPreferenceStore to the test's store.
		new CobolPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		Path intermediate = Files.createDirectories(dir.resolve("intermediate"));
		// The hover test reads the SMAP back by this same path.
		Files.writeString(intermediate.resolve("PAYCALC.java.smap"), SMAP);

		// getLocationURI of the intermediate folder returns the real temporary directory, which is
		// how the SMAP on disk is reached from the stubbed workspace.
		IFolder intermediateFolder = stub(IFolder.class, Map.of("getLocationURI", intermediate.toUri()));
		IWorkspace workspace = stub(IWorkspace.class, Map.of("getRoot", stub(IWorkspaceRoot.class, Map.of("findMember", intermediateFolder))));
		// These are the two .cbl members of the source folder. TAXCALC appears only here, so its
		// presence among the CALL proposals shows that the folder's programs are added to the
		// SMAP's.
		IResource[] sources = { stub(IFile.class, Map.of("getName", "PAYCALC.cbl")), stub(IFile.class, Map.of("getName", "TAXCALC.cbl")) };
		// A HashMap is used because getPersistentProperty maps to null, and Map.of rejects null
		// values.
		Map<String, Object> project = new HashMap<String, Object>();
		project.put("getPersistentProperty", null);
		project.put("getFullPath", new org.eclipse.core.runtime.Path("/pay"));
		project.put("getWorkspace", workspace);
		project.put("getFolder", stub(IFolder.class, Map.of("members", sources)));
		IFile file = stub(IFile.class, Map.of("getProject", stub(IProject.class, project), "getName", "PAYCALC.cbl", "getType", IResource.FILE,
				"getProjectRelativePath", new org.eclipse.core.runtime.Path("cobol_source/PAYCALC.cbl")));

		// newConstructorForSerialization builds a CobolEditor while running only Object's
		// constructor, none of the editor's own or its superclasses', so no workbench is needed
		// and every field those constructors would set keeps its default.
		CobolEditor editor = (CobolEditor) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(CobolEditor.class, Object.class.getDeclaredConstructor()).newInstance();
		// editorInput is set on EditorPart by reflection because no constructor or init ran; this
		// gives the editor the stubbed file.
		Field input = EditorPart.class.getDeclaredField("editorInput");
		input.setAccessible(true);
		input.set(editor, stub(IFileEditorInput.class, Map.of("getFile", file)));
		// The assistant subclass captures the listener that the processor adds, so tests can fire
		// assistSessionStarted on it; the listener still reaches the real assistant through super.
		processor = new CobolCompletionProcessor(editor, new CobolContentAssistant() {
			public void addCompletionListener(ICompletionListener listener) {
				session = listener;
				super.addCompletionListener(listener);
			}
		});
	}

	@Test
	void theVerbBeforeTheTypedSpaceChoosesTheProgramsNamesToPropose() {
		// The caret is placed at the end of the text, after the space that follows PERFORM.
		String text = "       PROCEDURE DIVISION.\n       MAIN-PARA.\n           PERFORM ";
		Document doc = new Document(text);
		session.assistSessionStarted(null);
		ICompletionProposal[] paragraphs = processor.computeCompletionProposals(viewer(doc), text.length());
		assertArrayEquals(new String[] { "CALC-TOTAL", "MAIN-PARA", "SHOW-PARA" }, names(paragraphs));
		// Applying the first proposal inserts CALC-TOTAL at the caret, so the document then ends
		// with the verb and the name.
		paragraphs[0].apply(doc);
		assertTrue(doc.get().endsWith("PERFORM CALC-TOTAL"), doc.get());

		// READ proposes the SMAP's files and WRITE proposes its records.
		assertArrayEquals(new String[] { "PAY-FILE" }, names(propose("           READ ")));
		assertArrayEquals(new String[] { "PAY-REC" }, names(propose("           WRITE ")));
		// the programs of the SMAP and of the COBOL source folder, quoted
		assertArrayEquals(new String[] { "\"PAYCALC\"", "\"SUBPGM1\"", "\"TAXCALC\"" }, names(propose("           CALL ")));
	}

	/**
	 * PERFORM appears in a fixed-format comment line (asterisk in column 7), after a floating *>
	 * comment, and inside an open string literal; each case gets null, not an empty array.
	 */
	@Test
	void commentsAndLiteralsGetNoProposals() {
		assertNull(propose("      * PERFORM ", "\n           STOP RUN.\n"));
		assertNull(propose("           ADD 1 TO WS-TOTAL *> PERFORM ", "\n"));
		assertNull(propose("           DISPLAY \"PERFORM ", " \"."));
	}

	@Test
	void theHoverDescribesADataItemAndRefusesAnAmbiguousName() throws Exception {
		String smap = dir.resolve("intermediate").resolve("PAYCALC.java.smap").toString();
		// This polls up to 100 times at 50 ms, about five seconds, until the variable map is
		// loaded; if it never loads, the assertions below fail.
		for (int i = 0; i < 100 && CobolCore.getSmapProgInfo(smap).getVariableMap() == null; i++) {
			Thread.sleep(50);	// the variables are read on a thread of their own
		}
		// Size is the item's length from its SMAP entry: 4 for WS-TOTAL with picture 9(4). WS-REC
		// has no picture, so it shows GROUP and its 8 bytes.
		assertEquals("WS-TOTAL=>Working Storage Section, 9(4), Size= 4 Byte(s)", processor.getVariableHoverInfo("WS-TOTAL", "", false));
		assertEquals("WS-REC=>Working Storage Section, GROUP, Size= 8 Byte(s)", processor.getVariableHoverInfo("WS-REC", "", false));
		// Qualifying WS-A by WS-REC picks the item under that group, and the text names it as WS-A
		// OF WS-REC.
		assertEquals("WS-A OF WS-REC=>Working Storage Section, X(4), Size= 4 Byte(s)", processor.getVariableHoverInfo("WS-A", "WS-REC", false));
		// Asked without a qualifier, WS-A matches two items, so the hover gives the plugin's
		// ambiguity message instead of a description.
		assertEquals(CobolPlugin.getResourceString("CobolTextHover.ambigous_variable"), processor.getVariableHoverInfo("WS-A", "", false));
		// A name found nowhere in the variables gives null.
		assertNull(processor.getVariableHoverInfo("WS-NONE", "", false));
	}

	/** The proposals with the caret after the text typed, more text after it. */
	ICompletionProposal[] propose(String typed, String... after) {
		session.assistSessionStarted(null);	// the assistant starts a session for the request
		return processor.computeCompletionProposals(viewer(new Document(typed + String.join("", after))), typed.length());
	}

	/**
	 * This viewer stub answers getDocument with the given document.
	 */
	static ITextViewer viewer(Document doc) {
		return stub(ITextViewer.class, Map.of("getDocument", doc));
	}

	/**
	 * The display strings are kept in proposal order, so the array assertions also check the
	 * processor's ordering.
	 */
	static String[] names(ICompletionProposal[] proposals) {
		return Arrays.stream(proposals).map(ICompletionProposal::getDisplayString).toArray(String[]::new);
	}
}
