package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The bridge to the COBOL compiler, a program outside the plug-in: runs its command
 * (CobolCore.getElasticCobolCommand()) as "command options source" and reads what it did.
 */
public class CompilerNative
{
	/** The compiler's diagnostic lines carry a code such as " EC1234E " (E, W or S). */
	public static final Pattern DIAGNOSTIC = Pattern.compile(" EC[0-9]{4}(E|W|S) ");	//$NON-NLS-1$

	/**
	 * Compiles the COBOL source with the options in the environment ("name=value" entries).
	 * Returns { dependencies, diagnostic lines, generated Java files, main programs }: the Java
	 * files are those the compiler wrote into the "-out:dir" folder, the main programs their
	 * class names; the compiler reports no dependencies. Null when the command cannot be run.
	 */
	public static String[][] compile(String cobol, String options, String[] env)
	{
		List<String> cmd = commandLine(CobolCore.getPlugin().getElasticCobolCommand());
		cmd.addAll(commandLine(options));
		cmd.addAll(commandLine(cobol));
		String outDir = null;
		// The loop stops one short of the end, so a trailing "-out:dir" with no folder after it is
		// ignored. When the option is given twice, the last one wins.
		for (int i = 0; i + 1 < cmd.size(); i++)
		{
			if ("-out:dir".equals(cmd.get(i)))	//$NON-NLS-1$
				outDir = cmd.get(i + 1);
		}
		// The start is rounded down to a whole second because some file systems keep modification
		// times only to the second. For example, 12345678 ms becomes 12345000, so a file written
		// in that same second still counts.
		long start = System.currentTimeMillis() / 1000 * 1000;
		List<String> problems = new ArrayList<String>();
		try
		{
			for (String line : run(cmd, env))
			{
				// Only lines carrying a diagnostic code are kept, and all other compiler output is
				// dropped.
				if (DIAGNOSTIC.matcher(line).find())
					problems.add(line);
			}
		} catch (IOException e)
		{
			CobolCore.log(e);
			return null;
		} catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			return null;
		}
		List<String> javaFiles = new ArrayList<String>();
		List<String> programs = new ArrayList<String>();
		// With no "-out:dir" option, or a folder that cannot be listed, no Java files or programs
		// are reported.
		File[] files = outDir == null ? null : new File(outDir).listFiles();
		if (files != null)
		{
			// Sorting keeps the Java files, and the program names taken from them, in a stable
			// order, and the two arrays stay index-aligned.
			Arrays.sort(files);
			for (File f : files)
			{
				// Only files written since this compile began are taken, so older output left in
				// the same folder is not reported.
				if (f.getName().endsWith(".java") && f.lastModified() >= start)	//$NON-NLS-1$
				{
					javaFiles.add(f.getAbsolutePath());
					// Drops the 5 characters of ".java", so "Prog.java" gives "Prog".
					programs.add(f.getName().substring(0, f.getName().length() - 5));
				}
			}
		}
		return new String[][] { null, problems.toArray(new String[problems.size()]),
				javaFiles.toArray(new String[javaFiles.size()]), programs.toArray(new String[programs.size()]) };
	}

	/**
	 * Runs the command, its error output merged into its output, and returns all the lines it
	 * printed once it has ended. With an environment ("name=value" entries) the command gets that
	 * one only, else the environment of the IDE.
	 */
	public static List<String> run(List<String> command, String[] env) throws IOException, InterruptedException
	{
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		if (env != null)
		{
			Map<String, String> pe = pb.environment();
			// The environment is emptied first, so the command sees only the given entries.
			pe.clear();
			for (String e : env)
			{
				int eq = e.indexOf('=');
				// An entry with no '=' or with an empty name before it is skipped; "A=" sets A to
				// "".
				if (eq > 0)
					pe.put(e.substring(0, eq), e.substring(eq + 1));
			}
		}
		Process p = pb.start();
		List<String> lines = new ArrayList<String>();
		// All output is read before waitFor, because a process whose output pipe fills up blocks
		// and would never end. The bytes are decoded with the platform default charset.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			for (String line; (line = r.readLine()) != null;)
				lines.add(line);
		}
		p.waitFor();
		return lines;
	}

	/** Splits a command line at blanks outside double quotes; the quotes are dropped. */
	public static List<String> commandLine(String line)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char c : line.toCharArray())
		{
			// A quote starts a word even when nothing follows it, so "" yields one empty word.
			if (c == '"')
			{
				quoted = !quoted;
				if (w == null)
					w = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted)
			{
				if (w != null)
					words.add(w.toString());
				w = null;
			} else
			{
				if (w == null)
					w = new StringBuilder();
				w.append(c);
			}
		}
		// The last word has no blank after it, so it is added here.
		if (w != null)
			words.add(w.toString());
		return words;
	}
}
