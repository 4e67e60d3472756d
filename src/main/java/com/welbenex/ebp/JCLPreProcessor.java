package com.welbenex.ebp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalises raw JCL lines before building a SingleJCLJob; the whole input always becomes a single
 * job.
 */
public class JCLPreProcessor {

	public List<SingleJCLJob> parse( List<String> jobLines,
            						 String encoding,
            						 EBP.ParmsDict values)
            						 throws IOException {
		List<SingleJCLJob> jobs = new ArrayList<>();

        // Order matters: #JI/#JO filtering needs ID= intact, and truncation at column 72 must run
        // before terminators are added.
        jobLines = removeApostrophesInComments(jobLines);
        jobLines = sanitiseLOGLV(jobLines);
        jobLines = addCommentCardBeforeSETStatement(jobLines);
        jobLines = checkForNullStatement(jobLines);
        jobLines = handleJIJOStatements(jobLines, values);
        jobLines = removeLineNumbers(jobLines);
        jobLines = addEndOfInlineTerminator(jobLines);
		SingleJCLJob jclJob = new SingleJCLJob( jobLines, values, encoding);
		jobs.add(jclJob);
		return jobs;
	}

    /***
     * This method adds a trailing "/*" after any in-stream (DD *) data to segregate it from the following JCL statement
     * @param lines the JCL lines
     * @return the lines with in-stream data terminators added
     */
    public List<String> addEndOfInlineTerminator(List<String> lines) {
    	List<String> processedLines = new ArrayList<>();
         // Pattern to match a "DD *" card
         // This matches lines that:
         // - Start with optional whitespace (^\s*)
         // - Have the JCL statement marker "//" followed by optional whitespace (//\s*)
         // - Have ddname (1-8 alphanumeric characters or $#@)
         // - Followed by DD with whitespace around it
         // - Followed by * (only)
         // - End with optional whitespace (\s*$)
         Pattern ddStarPattern = java.util.regex.Pattern.compile("^\\s*//\\s*[A-Za-z0-9$#@]{1,8}\\s+DD\\s+\\*\\s*$");

         boolean insideInStreamData = false;
         for (int i = 0; i < lines.size(); i++) {
             String line = lines.get(i);

             // Check if this line contains a DD card
             if (ddStarPattern.matcher(line).matches()) {
                 // If we were already inside some DD *, add "/*" to close it
                 if (insideInStreamData) {
                     // Two DD * cards in a row: the first block is closed before the second opens.
                     processedLines.add("/*");
                 }
                 insideInStreamData = true;
                 processedLines.add(line);
             } else {
                 // If we're inside a DD * block
                 if (insideInStreamData) {
                     String trimmedLine = line.trim();

                     // If this is already the terminator, just add it and close block
                     if (trimmedLine.equals("/*")) {
                         insideInStreamData = false;
                         processedLines.add(line);
                     }
                     // If this is a new JCL statement, close the DD * block
                     else if (line.trim().startsWith("//") || line.trim().startsWith("//*") ) {
                         insideInStreamData = false;
                         processedLines.add("/*");
                         processedLines.add(line);
                     }
                     // Otherwise, this is data - keep it as is
                     else {
                         processedLines.add(line);
                     }
                 } else {
                     // Regular line, not inside a DD * block - add without changes
                     processedLines.add(line);
                 }
             }
         }

         // If we ended the file while still in a DD * block, add the terminator
         if (insideInStreamData) {
             processedLines.add("/*");
         }

         return processedLines;
    }

	private List<String> removeLineNumbers(List<String> content) {
		List<String> lines = new ArrayList<>();
		for (String line : content) {
			// Drops columns 73 onward (sequence numbers) on statement lines only; in-stream data
			// keeps its full width.
			if (line.length() > 72 && line.startsWith("//")) {
				try {
					line = line.substring(0,72);
				}
				catch (Exception e) {}
			}
			lines.add(line);
		}
		return lines;
	}

	private List<String> sanitiseLOGLV(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		for (String line : jobLines) {
			if (line.startsWith("//")) {
				// Only the exact text LOGLVL='+T' is rewritten to LOGLVL='T'.
				if (line.contains("LOGLVL='+T'"))	{
					line=line.replace("LOGLVL='+T'", "LOGLVL='T'");
				}
			}
			sanitised.add(line);
		}
		return sanitised;
	}

	private static final Pattern SET_STATEMENT = Pattern.compile("\\/\\/\\s+SET\\s");

	private List<String> addCommentCardBeforeSETStatement(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		boolean commentCardAdded=false;
		for (String line : jobLines) {
			// Only the first SET statement gets a blank comment card before it; later ones are
			// left alone.
			if (line.startsWith("//") && !commentCardAdded) {
				Matcher m = SET_STATEMENT.matcher(line);
				if (m.find()) {
					commentCardAdded = true;
					sanitised.add("//*      ");
				}
			}
			sanitised.add(line);
		}
		return sanitised;
	}

	 /**
	  * Matches // followed by 70 whitespace characters, i.e. a blank-padded 72 column null
	  * statement.
	  */
	 private static final Pattern NULL_STATEMENT = Pattern.compile("\\/\\/\\s{70}");

	 private List<String> checkForNullStatement(List<String> jobLines) {
		 List<String> sanitised = new ArrayList<>();
		 for (String line : jobLines) {
			 if (line.startsWith("//")) {
				 Matcher m = NULL_STATEMENT.matcher(line);
				 if (line.trim().equals("//") || m.find()) {
					 line="//";
				 }
			 }
			 sanitised.add(line);
		 }
		 return sanitised;
	 }

	 private List<String> removeApostrophesInComments(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		for (String line : jobLines) {
			// All apostrophes are removed from comment cards, since an unpaired quote there could
			// upset later parsing.
			if (line.startsWith("//*") && line.contains("'")) {
				line=line.replace("'","");
            }
			sanitised.add(line);
        }
		return sanitised;
	}

	 private List<String> handleJIJOStatements(List<String> jobLines, EBP.ParmsDict values) {
      // Apply the #JI blocks, then the #JO blocks, then drop the #JI/#JO/#JEND statements
      jobLines = checkForJIncludeOmitStatements(jobLines, values, true);
      jobLines = checkForJIncludeOmitStatements(jobLines, values, false);
      jobLines = removeJIJOStatements(jobLines);

      return jobLines;
	}

	/**
	 * Group 1 holds the ID list, e.g. ID=(3,10-12) gives "3,10-12".
	 */
	private static final Pattern SCHID_STATEMENT = Pattern.compile("ID=\\(?(\\d+(-\\d+)?(,\\d+(-\\d+)?)*)\\)?");
	private static final Pattern NUMBER_RANGE_STATEMENT = Pattern.compile("(\\d+)-(\\d+)");

	private List<String> checkForJIncludeOmitStatements(List<String> jobLines, EBP.ParmsDict values, boolean isInclude) {
		// A missing SCHEDID gives null, so no block matches: #JI blocks are dropped and #JO blocks
		// kept.
		Integer schdId = Optional.ofNullable(values.get("SCHEDID")).map(Integer::parseInt).orElse(null);
		return checkForJIncludeOmitStatements(jobLines, schdId, isInclude);
	}

	/**
	 * One pass handles one kind: include keeps #JI blocks only when the schedule ID is listed,
	 * omit drops #JO blocks when it is; other lines pass through.
	 */
	public List<String> checkForJIncludeOmitStatements(List<String> jobLines, Integer schdId, boolean isInclude) {
		List<String> sanitised = new ArrayList<>();
      Boolean jijoBlock = false;
      Boolean schdIdFound = false;

		for (String line : jobLines) {
         if (isInclude ? line.startsWith("#JI") : line.startsWith("#JO")) {
            // Each #JI/#JO line resets the match, so blocks are judged independently even without
            // a #JEND between them.
            schdIdFound = false;
            jijoBlock = true;
            // check whether the schedule ID is listed (singly or within a range) in the ID= parameter
            Matcher m = SCHID_STATEMENT.matcher(line);
            if (m.find() && m.groupCount() > 0) {
               if (schdId != null) {
                  String[] schids = m.group(1).split(",");
                  for (String schid : schids) {
                     Matcher range_matcher = NUMBER_RANGE_STATEMENT.matcher(schid);
                     // For "10-12" and schedule ID 11, start 10 and end 12 bound the ID
                     // inclusively, so it matches.
                     if (range_matcher.find() && range_matcher.groupCount() > 1) {
                        int start = Integer.valueOf(range_matcher.group(1));
                        int end = Integer.valueOf(range_matcher.group(2));

                        if (schdId >= start && schdId <= end) {
                           schdIdFound = true;
                        }
                     } else {
                        // A plain number is compared directly; a non-numeric entry cannot occur
                        // because the pattern accepts digits only.
                        if (schdId.equals(Integer.valueOf(schid))) {
                           schdIdFound = true;
                        }
                     }
                  }
               }
            }
         }
         // The #JEND line itself is kept by this pass and removed later by removeJIJOStatements.
         if (line.startsWith("#JEND")) {
            jijoBlock = false;
         }

         if (!jijoBlock) {
            sanitised.add(line);
         }
         else if (jijoBlock && schdIdFound && isInclude) {
            sanitised.add(line);
         }
         else if (jijoBlock && !schdIdFound && !isInclude) {
            sanitised.add(line);
         }
		}
		return sanitised;
	}

	 /**
	  * Runs after both include and omit passes, since those rely on the marker lines to find block
	  * bounds.
	  */
	 public List<String> removeJIJOStatements(List<String> jobLines) {
      List<String> sanitised = new ArrayList<>();

      for (String line : jobLines) {
         if (!line.startsWith("#JI") && !line.startsWith("#JO") && !line.startsWith("#JEND"))
            sanitised.add(line);
         }
      return sanitised;
   }
}
