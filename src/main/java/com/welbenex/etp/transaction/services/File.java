/*
 * Answers FILE inquiries by treating a named file as present when it can be opened as a class-path
 * resource or from the file system, then filling each requested output from that result.
 * inquireFile maps the caller's name through getFilename, which may redirect it through
 * environment parameters. It then strips a prefix and suffix, probes three locations, and writes a
 * value into each params slot whose tag appears in tags. Present files get fixed attribute values.
 * Absent files take key, record and relation attributes from DCB properties when
 * DCBFactory.isModeDcbDB() holds, else from environment parameters, else from defaults. The other
 * service methods keep no state, and dump adds a note saying so after the inherited dump.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;

import java.util.Properties;

public class File extends com.welbenex.etp.transaction.services.DefaultTransactionService implements com.welbenex.etp.transaction.api.File {

    /**
     * Null stays null; otherwise the trimmed name is looked up as parameter "file.<name>", then
     * "file.<lowercased name>", and returned as is when neither is set.
     */
    private String getFilename(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename) {
        if (com.welbenex.ecs.exec.LogSetup.IS_LOGGING) {
            com.welbenex.ecs.exec.LogSetup.LOGGER.finer("Hello. filename=" + filename + ". ");
        }

        if (filename == null) {
            return null;
        }

        // Trimming first keeps padding out of the parameter key; example: " CUST " tries
        // "file.CUST", then "file.cust".
        filename = filename.trim();

        // An exact-case key takes precedence over the lowercase one.
        String redirectFilename = env.getParameter("file." + filename);
        if (redirectFilename != null) {
            return redirectFilename;
        }

        redirectFilename = env.getParameter("file." + filename.toLowerCase());
        if (redirectFilename != null) {
            return redirectFilename;
        }

        return filename;
    }

    /**
     * Accepts SET FILE requests without acting on any tag.
     */
    @Override
    public void setFile(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params) {
    }

    @Override
    public void inquireFile(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params) {
        Properties dcbProps = null;

        // DATASET is accepted when FILE is absent; with neither tag, no output is written.
        int index = tags.indexOf("FILE");
        if (index < 0) {
            index = tags.indexOf("DATASET");
        }
        if (index >= 0) {
            String filename = ParameterParser.toString(params[index]);
            // fileparm keeps the caller's untrimmed, unredirected text for the outputs of a found
            // file, while filename goes on as the redirected and stripped name.
            String fileparm = filename;
            filename = getFilename(env, filename);

            // When redirection yields null or an empty name, every output is left untouched.
            if (filename == null || filename.isEmpty()) {
                return;
            }

            // Strip any prefix up to the first ':' and any suffix from the last ';'
            int i = filename.indexOf(':');
            // Example: "DD:CUST;1" becomes "CUST;1", then "CUST"; since ':' uses the first match
            // and ';' the last, "A:B:C;1;2" becomes "B:C;1".
            if (i >= 0) {
                filename = filename.substring(i + 1);
            }

            i = filename.lastIndexOf(';');
            if (i >= 0) {
                filename = filename.substring(0, i);
            }

            // search classloader for file
            java.io.InputStream is = null;
            // The system and file-system lookups run when the class loader lookup returns null or
            // throws.
            try {
                is = getClass().getClassLoader().getResourceAsStream(filename);
                // Each probe runs only when the one before returned null; only whether a stream
                // exists matters, since it is never read and is closed at the end.
                if (is == null) is = ClassLoader.getSystemResourceAsStream(filename);
                // A FileNotFoundException here leaves is null, so the file is reported as absent.
                if (is == null) is = new java.io.FileInputStream(filename);
            } catch (java.io.FileNotFoundException e) {
            } catch (RuntimeException e) {
                // search system for file
                try {
                    is = ClassLoader.getSystemResourceAsStream(filename);
                } catch (RuntimeException f) {
                    // search fs for file
                    try {
                        is = new java.io.FileInputStream(filename);
                    } catch (java.io.FileNotFoundException e1) {
                    }
                }
            }

            // The properties are fetched whether or not the file was found, but only the
            // absent-file branches below read them; filename serves as both name arguments.
            if (DCBFactory.isModeDcbDB()) {
                DCB dcb = DCBFactory.getInstance(filename, filename, false);
                dcbProps = dcb.getProperties();
            }

            // From here on, each output is written only when its tag is present; other params
            // slots are left as the caller passed them.
            index = tags.indexOf("ACCESSMETHOD");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(6);  //File.ACCESSMETHOD.VSAM
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(1);  //File.ACCESSMETHOD.UNKNOWN
                }
            }

            index = tags.indexOf("ADD");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(41);  //File.ADD.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(42);  //File.ADD.NO
                }
            }

            index = tags.indexOf("BASEDSNAME");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(fileparm);
                } else {
                    // Example: for "CUST" the key "CUST-relate" is read from DCB properties,
                    // defaulting to the environment parameter of the same key; with neither, the
                    // name itself is returned.
                    String rslt = null;
                    if(dcbProps != null) {
                    	rslt = dcbProps.getProperty(filename+"-relate", env.getParameter(filename+"-relate"));
                    } else {
                    	rslt = env.getParameter(filename+"-relate");
                    }
                    if (rslt != null) {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(rslt);
                    } else {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(filename);
                    }
                }
            }

            // BASENAME is written only for a found file.
            index = tags.indexOf("BASENAME");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(fileparm);
                }
            }

            index = tags.indexOf("BLOCKFORMAT");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(16);  //File.BLOCKFORMAT.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(17);  //File.BLOCKFORMAT.NO
                }
            }

            // BLOCKKEYLEN and BLOCKSIZE are 0 whether or not the file was found.
            index = tags.indexOf("BLOCKKEYLEN");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("BLOCKSIZE");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("BROWSE");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(39);  //File.BROWSE.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(40);  //File.BROWSE.NO
                }
            }

            index = tags.indexOf("DELETE");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(43);  //File.DELETE.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(44);  //File.DELETE.NO
                }
            }

            // DISPOSITION and EMPTYSTATUS are written only for a found file.
            index = tags.indexOf("DISPOSITION");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(27);  //File.DISPOSITION.SHARE
                }
            }

            // Example: caller passes "CUST" and file.CUST is "data/cust.dat"; if found the output
            // is "CUST", otherwise "data/cust.dat".
            index = tags.indexOf("DSNAME");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(fileparm);
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromText(filename);
                }
            }

            index = tags.indexOf("EMPTYSTATUS");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(32);  //File.EMPTYSTATUS.NOTEMPTY
                }
            }

            index = tags.indexOf("ENABLEDSTATUS");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(23);  //File.ENABLEDSTATUS.ENABLED
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(24);  //File.ENABLEDSTATUS.DISABLED
                }
            }

            // This and the outputs through JOURNALNUM are constants that do not depend on whether
            // the file was found.
            index = tags.indexOf("EXCLUSIVE");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(1);  //File.EXCLUSIVE.YES
            }

            index = tags.indexOf("FWDRECSTATUS");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(361);  //File.FWDRECSTATUS.PERMITTED
            }

            index = tags.indexOf("JOURNALNUM");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            // A found file reports 1; otherwise "-keylen" is used, and a non-numeric value makes
            // Integer.valueOf throw NumberFormatException out of inquireFile, leaving later
            // outputs unwritten.
            index = tags.indexOf("KEYLENGTH");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(1);
                } else {
                    String rslt = null;
                    if(dcbProps != null) {
                    	rslt = dcbProps.getProperty(filename+"-keylen", env.getParameter(filename+"-keylen"));
                    } else {
                    	rslt = env.getParameter(filename+"-keylen");
                    }
                    if (rslt != null) {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(Integer.valueOf(rslt));
                    } else {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);   
                    }
                }
            }

            // Same pattern with key "-keyoff"; a found file reports 2.
            index = tags.indexOf("KEYPOSITION");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(2);
                } else {
                    String rslt = null;
                    if(dcbProps != null) {
                    	rslt = dcbProps.getProperty(filename+"-keyoff", env.getParameter(filename+"-keyoff"));
                    } else {
                    	rslt = env.getParameter(filename+"-keyoff");
                    }
                    if (rslt != null) {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(Integer.valueOf(rslt));
                    } else {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);   
                    }
                }
            }

            // LSRPOOLID, MAXNUMRECS, OBJECT and the rest up to TYPE, except OPENSTATUS, READ,
            // RECORDFORMAT, RECORDSIZE and RECOVSTATUS, are fixed values.
            index = tags.indexOf("LSRPOOLID");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("MAXNUMRECS");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("OBJECT");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(10);  //File.OBJECT.RESOURCE
            }

            index = tags.indexOf("OPENSTATUS");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(18);  //File.OPENSTATUS.OPEN
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(19);  //File.OPENSTATUS.CLOSED
                }
            }

            index = tags.indexOf("READ");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(35);  //File.READ.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(36);  //File.READ.NO
                }
            }

            // A found file, and an absent one with no "-recfm" value, both get 13, the same as
            // "V"; "f" matches case-insensitively to 12, and any other text, such as "U", gives
            // 14.
            index = tags.indexOf("RECORDFORMAT");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(13);
                } else {
                    String rslt = null;
                    if(dcbProps != null) {
                    	rslt = dcbProps.getProperty(filename+"-recfm", env.getParameter(filename+"-recfm"));
                    } else {
                    	rslt = env.getParameter(filename+"-recfm");
                    }
                    if (rslt != null) {
                        if (rslt.equalsIgnoreCase("V")) {
                            ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(13);	// VARIABLE
                        } else if (rslt.equalsIgnoreCase("F")) {
                            ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(12);	// FIXED
                        } else {
                            ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(14);	// UNKNOWN
                        }
                    } else {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(13);   // DEFAULT TO VARIABLE
                    }
                }
            }

            // A found file reports 2000; otherwise "-lrecl" is used, so "CUST-lrecl" set to 80
            // reports 80, and an unset key reports 0.
            index = tags.indexOf("RECORDSIZE");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(2000);
                } else {
                    String rslt = null;
                    if(dcbProps != null) {
                    	rslt = dcbProps.getProperty(filename+"-lrecl", env.getParameter(filename+"-lrecl"));
                    } else {
                    	rslt = env.getParameter(filename+"-lrecl");
                    }
                    if (rslt != null) {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(Integer.valueOf(rslt));
                    } else {
                        ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);   
                    }
                }
            }

            index = tags.indexOf("RECOVSTATUS");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(29);  //File.RECOVSTATUS.RECOV
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(30);  //File.RECOVSTATUS.NORECOV
                }
            }

            index = tags.indexOf("RELTYPE");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(1);
            }

            index = tags.indexOf("REMOTENAME");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("REMOTESYSTEM");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
            }

            index = tags.indexOf("STRINGS");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(1);
            }

            index = tags.indexOf("TABLE");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(100);  //File.TABLE.EMPTY
            }

            index = tags.indexOf("TYPE");
            if (index >= 0) {
                ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(8);  //File.TYPE.BASE
            }

            index = tags.indexOf("UPDATE");
            if (index >= 0) {
                if (is != null) {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(37);  //File.UPDATE.YES
                } else {
                    ((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(38);  //File.UPDATE.NO
                }
            }

            // Closes the probe stream; a close failure is ignored since nothing was read from it.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (java.io.IOException e) {
            }
        }
    }

    /**
     * Accepts DISCARD FILE requests without changing anything.
     */
    @Override
    public void discardFile(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params) {
    }

    /**
     * The transaction lifecycle hooks below have empty bodies because inquireFile keeps no state
     * between calls.
     */
    @Override
    public void prepare() throws com.welbenex.etp.transaction.exception.TransactionException {
    }

    @Override
    public void abort() throws com.welbenex.etp.transaction.exception.TransactionException {
    }

    @Override
    public void commit() throws com.welbenex.etp.transaction.exception.TransactionException {
    }

    @Override
    public void rollback() throws com.welbenex.etp.transaction.exception.TransactionException {
    }

    @Override
    public void end() {
    }

    @Override
    public void abend() {
    }

    @Override
    public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params) {
        super.dump(env, tags, params);

        // The runtime class name labels the dump entry, so a subclass reports under its own name.
        String module = this.getClass().getName();

        env.dump(module, "INQUIRE FILE - no state'");
    }
}
