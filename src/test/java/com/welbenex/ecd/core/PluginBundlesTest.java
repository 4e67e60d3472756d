package com.welbenex.ecd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The IDE plug-in bundles as the build makes them (src/main/plugin/<bundle>: manifest and class
 * list): each Eclipse or plug-in package that a bundle's classes use is one that the bundle's
 * Require-Bundle lets it load, so no class of it ends in ClassNotFoundException in the IDE.
 */
class PluginBundlesTest {

	static final Path PLUGINS = Paths.get("src/main/plugin");
	static final Path CLASSES = Paths.get("target/classes");

	/** Exported packages and re-exported required bundles by symbolic name. */
	final Map<String, Set<String>> exports = new HashMap<>();
	final Map<String, List<String>> reexports = new HashMap<>();

	@Test
	void eachBundleReachesThePackagesThatItsClassesUse() throws Exception {
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(entry)) {
					if (jar.getManifest() != null) {
						addBundle(jar.getManifest().getMainAttributes());
					}
				}
			}
		}
		List<Path> bundles = new ArrayList<>();
		try (Stream<Path> s = Files.list(PLUGINS)) {
			s.sorted().forEach(bundles::add);
		}
		Map<Path, Attributes> manifests = new HashMap<>();
		for (Path bundle : bundles) {
			try (InputStream in = Files.newInputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
				manifests.put(bundle, new Manifest(in).getMainAttributes());
			}
			addBundle(manifests.get(bundle));
		}
		Set<String> missing = new TreeSet<>();
		for (Path bundle : bundles) {
			Attributes manifest = manifests.get(bundle);
			Set<String> visible = new HashSet<>();
			for (String required : clauses(manifest.getValue("Require-Bundle"))) {
				addVisible(name(required), visible, new HashSet<>());
			}
			List<String> patterns = Files.readAllLines(bundle.resolve("bundle.classes"));
			Set<String> own = new HashSet<>();
			List<Path> classFiles = new ArrayList<>();
			try (Stream<Path> s = Files.walk(CLASSES)) {
				s.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
					String rel = CLASSES.relativize(p).toString().replace(File.separatorChar, '/');
					if (patterns.stream().anyMatch(g -> rel.matches(glob(g)))) {
						classFiles.add(p);
						own.add(rel.substring(0, rel.lastIndexOf('/')).replace('/', '.'));
					}
				});
			}
			assertTrue(classFiles.size() > 0, bundle.toString());
			for (Path classFile : classFiles) {
				for (String pkg : usedPackages(classFile)) {
					if ((pkg.startsWith("org.eclipse.") || pkg.startsWith("com.welbenex.ecd.") || pkg.startsWith("com.welbenex.ece."))
							&& !own.contains(pkg) && !visible.contains(pkg)) {
						missing.add(bundle.getFileName() + ": " + CLASSES.relativize(classFile) + " uses " + pkg);
					}
				}
			}
		}
		assertEquals("", String.join("\n", missing));
	}

	private void addBundle(Attributes manifest) {
		String symbolicName = manifest.getValue("Bundle-SymbolicName");
		String host = manifest.getValue("Fragment-Host");
		if (symbolicName == null) {
			return;
		}
		String name = name(host != null ? host : symbolicName);
		for (String export : clauses(manifest.getValue("Export-Package"))) {
			exports.computeIfAbsent(name, k -> new HashSet<>()).add(name(export));
		}
		for (String required : clauses(manifest.getValue("Require-Bundle"))) {
			if (required.replace(" ", "").contains("visibility:=reexport")) {
				reexports.computeIfAbsent(name, k -> new ArrayList<>()).add(name(required));
			}
		}
	}

	private void addVisible(String bundle, Set<String> visible, Set<String> seen) {
		if (seen.add(bundle)) {
			visible.addAll(exports.getOrDefault(bundle, Set.of()));
			for (String r : reexports.getOrDefault(bundle, List.of())) {
				addVisible(r, visible, seen);
			}
		}
	}

	/** The clauses of a manifest header, split at the commas outside quotes. */
	static List<String> clauses(String header) {
		List<String> clauses = new ArrayList<>();
		if (header == null) {
			return clauses;
		}
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < header.length(); i++) {
			char c = header.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			}
			else if (c == ',' && !quoted) {
				clauses.add(header.substring(start, i).trim());
				start = i + 1;
			}
		}
		clauses.add(header.substring(start).trim());
		return clauses;
	}

	static String name(String clause) {
		int semi = clause.indexOf(';');
		return (semi < 0 ? clause : clause.substring(0, semi)).trim();
	}

	static String glob(String pattern) {
		return pattern.trim().replace(".", "\\.").replace("**", "\u0000").replace("*", "[^/]*").replace("\u0000", ".*");
	}

	/** The packages of the classes that the class file's constant pool names. */
	static Set<String> usedPackages(Path classFile) throws IOException {
		Set<String> packages = new HashSet<>();
		try (DataInputStream in = new DataInputStream(Files.newInputStream(classFile))) {
			in.readInt();
			in.readUnsignedShort();
			in.readUnsignedShort();
			int count = in.readUnsignedShort();
			String[] utf8 = new String[count];
			List<Integer> classNames = new ArrayList<>();
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				switch (tag) {
				case 1: utf8[i] = in.readUTF(); break;
				case 7: classNames.add(in.readUnsignedShort()); break;
				case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
				case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
				case 5: case 6: in.readLong(); i++; break;
				default: in.readInt(); break;
				}
			}
			for (int index : classNames) {
				String name = utf8[index].replaceAll("^\\[*L?", "").replace(";", "");
				if (name.lastIndexOf('/') > 0) {
					packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
				}
			}
		}
		return packages;
	}
}
