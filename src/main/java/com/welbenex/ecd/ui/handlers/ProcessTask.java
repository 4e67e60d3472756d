package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.compiler.CompilerNative;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One batch of the parallel build: runs its compiler command lines one after the other and
 * returns everything they printed, line by line.
 */
public class ProcessTask implements Callable<List<String>>
{
	private final List<String> commands;

	public ProcessTask(List<String> commands)
	{
		this.commands = commands;
	}

	/**
	 * Commands run one after the other, and their output is kept in command order. An IOException
	 * from one command ends the task, and the remaining commands are not run.
	 */
	public List<String> call() throws IOException, InterruptedException
	{
		List<String> lines = new ArrayList<String>();
		for (String command : commands)
			lines.addAll(CompilerNative.run(CompilerNative.commandLine(command), null));
		return lines;
	}
}
