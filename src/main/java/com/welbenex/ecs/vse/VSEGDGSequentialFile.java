/*
 * Provides a sequential file whose physical path comes from VSE generation data group settings
 * held in runtime global parameters. open reads the mode bits to choose the current generation,
 * the next one, or both. It stores the chosen path under the DD name, clears the parameters for
 * the name's last segment, and then delegates to seqFile. In both-generations mode, each read,
 * write or rewrite records its kind in currentMode, and getFile uses that to send writes to
 * fileNext while reads and rewrites use the base file.
 */
package com.welbenex.ecs.vse;

import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.seqFile;
import com.welbenex.ecs.exec.smartFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBDB;
import com.welbenex.ecs.isamsql.DCBFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class VSEGDGSequentialFile extends seqFile {

    public static final String ASSGN_GDG_PROTOCOL = "vsegdg:VSEGDG";

    public static final String CURRENT_GDG_GEN = "vse_gdg_card_current_gdg";
    public static final String NEXT_GDG_GEN = "vse_gdg_card_next_gdg";

    public static final String GDG_GLOBAL_PARAM = "vse_gdg_card";

    /**
     * Separate file for the next generation; only the I-O branch of open names it, and getFile
     * returns it only in BOTH mode after a write.
     */
    smartFile fileNext = new smartFile();

    private enum GDGGenerationType {CURRENT, NEXT, BOTH}

    private enum Mode {READ, REWRITE, WRITE};

    GDGGenerationType genType;

    Mode currentMode;

    @Override
    public boolean open(int mode) {
        String gdgCurrentGeneration = null;

        String gdgNextGeneration = null;

        // Bits 1 and 2 together (mode 3) select BOTH, bit 1 alone selects CURRENT, and bit 2 or 4
        // selects NEXT; with none of these bits set, genType keeps its previous value and both
        // paths stay null.
        if ((mode & 1) != 0 && (mode & 2) != 0) {
            // input/output mode open, something like COBOL I-O
            gdgCurrentGeneration = hasAssignedVSESpecificDD(CURRENT_GDG_GEN);
            gdgNextGeneration = hasAssignedVSESpecificDD(NEXT_GDG_GEN);

            // The path must be non-null, because new File throws NullPointerException on a null
            // string.
            changeModifiedTime(gdgNextGeneration);

            setFileName(fileNext, gdgNextGeneration);

            genType = GDGGenerationType.BOTH;
            currentMode = Mode.READ;
        } else if ((mode & 1) != 0) {
            // current generation
            gdgCurrentGeneration = hasAssignedVSESpecificDD(CURRENT_GDG_GEN);

            genType = GDGGenerationType.CURRENT;
            currentMode = Mode.READ;
        } else if ((mode & 2) != 0) {
            // next generation
            gdgNextGeneration = hasAssignedVSESpecificDD(NEXT_GDG_GEN);

            changeModifiedTime(gdgNextGeneration);

            genType = GDGGenerationType.NEXT;
            currentMode = Mode.WRITE;
        } else if ((mode & 4) != 0) {
            // next generation
            gdgNextGeneration = hasAssignedVSESpecificDD(NEXT_GDG_GEN);

            changeModifiedTime(gdgNextGeneration);

            genType = GDGGenerationType.NEXT;
            currentMode = Mode.WRITE;
        }
        // CURRENT stores the current path and NEXT stores the next path; BOTH always stores the
        // current path, even if none was found, because fileNext already holds the next one.
        RuntimeEnvironment.setGlobalParameter(ddName, (gdgCurrentGeneration != null || genType == GDGGenerationType.BOTH)?gdgCurrentGeneration:gdgNextGeneration);

        resetResolvedAliasParameters();

        setFilename(ddName);

        return super.open(mode);
    }

    private void resetResolvedAliasParameters() {
        // The alias is the segment after the last '_' or '-', so "IN_GDG1" clears
        // vse_gdg_card_current_gdgGDG1 and vse_gdg_card_next_gdgGDG1; a name without a separator
        // clears nothing.
        String splits[] = ddName.split("[_-]");
        String resolvedAlias = null;
        if (splits.length > 1) {
            resolvedAlias = splits[splits.length-1];
        }

        if (resolvedAlias != null) {
            RuntimeEnvironment.setGlobalParameter(CURRENT_GDG_GEN + resolvedAlias, null);
            RuntimeEnvironment.setGlobalParameter(NEXT_GDG_GEN + resolvedAlias, null);
        }
    }

    private void changeModifiedTime(String path) {
        DCB dcb;
        File fileName = new File(path);
        // Only a database-backed DCB is updated; other DCB types are left untouched.
        dcb = DCBFactory.getInstance(fileName.getName(), fileName.getAbsolutePath());

        if (dcb instanceof DCBDB) {
            dcb.loadDCB(true);
            dcb.setLabel(1);
            dcb.saveDCB();
        }
    }

    private String hasAssignedVSESpecificDD(String gdgGenerationParam) {
        String returnValue = null;

        // vse_gdg_card is a comma-separated list of card names; the first one that matches the
        // start or end of ddName, ignoring case, wins. With cards "PAY,INV" and ddName "inv_out",
        // INV matches and vse_gdg_card_current_gdgINV is read, keeping the card's own case. If no
        // card matches, null is returned.
        String vseDDCards = RuntimeEnvironment.getGlobalParameter(GDG_GLOBAL_PARAM);
        List<String> ddCardsNames = Arrays.asList(vseDDCards.split(","));

        for (String gdgName: ddCardsNames) {
            if (ddName.toLowerCase().startsWith(gdgName.toLowerCase()) ||
                    (ddName.toLowerCase().endsWith(gdgName.toLowerCase()))) {
                returnValue = RuntimeEnvironment.getGlobalParameter(gdgGenerationParam + gdgName);
                break;
            }
        }

        return returnValue;
    }

    @Override
    public int read(byte[] data) {
        // Each read overload switches BOTH mode back to READ, so getFile returns the base file
        // again after any writes.
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.READ;
        }

        return super.read(data);
    }

    @Override
    public boolean read(Variable data, int determineSize) {
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.READ;
        }

        return super.read(data, determineSize);
    }

    @Override
    public boolean read(Variable data) {
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.READ;
        }

        return super.read(data);
    }

    @Override
    public boolean read(Variable data, int mode, Numeric timeout) {
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.READ;
        }

        return super.read(data, mode, timeout);
    }

    @Override
    public boolean write(Variable data, boolean printSequential) {
        // Marks WRITE so that getFile routes this record to fileNext.
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.WRITE;
        }

        return super.write(data, printSequential);
    }

    @Override
    public boolean write(Variable data, int mode, Numeric timeout, boolean printSequential) {
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.WRITE;
        }

        return super.write(data, mode, timeout, printSequential);
    }

    @Override
    public boolean rewrite(Variable data, boolean printSequential) {
        // REWRITE stays on the base file, so in BOTH mode the record is replaced in the current
        // generation.
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.REWRITE;
        }

        return super.rewrite(data, printSequential);
    }

    @Override
    public boolean rewrite(Variable data, int mode, Numeric timeout, boolean printSequential) {
        if (GDGGenerationType.BOTH == genType) {
            currentMode = Mode.REWRITE;
        }

        return super.rewrite(data, mode, timeout, printSequential);
    }

    @Override
    protected smartFile getFile() {
        // In BOTH mode with no operation yet, currentMode is READ from open, so the base file is
        // used.
        if (genType == GDGGenerationType.BOTH) {
            if ((Mode.READ == currentMode) || (Mode.REWRITE == currentMode)) {
                return super.getFile();
            } else if (Mode.WRITE == currentMode) {
                return fileNext;
            }
        }

        return super.getFile();
    }
}
