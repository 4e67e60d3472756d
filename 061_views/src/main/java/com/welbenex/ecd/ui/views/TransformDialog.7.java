package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {

    // Widgets that need to be accessed
    private Text logText;
    private static Text recMin, recMax, recAvg;
    private Text lenText;
    private Combo orientationCmb, recFormatCmb, charsetCombo, protocolCombo;
    private boolean isPathsRelative;
    private Path profilePath = null;

    // Key Panel Items
    TreeItem primaryItem;
    TreeItem alternateItem;
    Tree keyTree;

    // PrintWriter used to write new parameters to a profile
    PrintWriter profFile; 

    /*
     * Function to save Output Dataset Control Block (DCB) information, and logging file reference to the profile file...
     */
    private void saveOutputDCBToProfile() {

        // Used for the relative log file reference
        Path path = null;

        // Save the new Output DCB details to the new Profile...
        profFile.println("#Outut DCB attributes follow:");
        // Only the first word of each combo text is stored, e.g. "F Fixed" gives "F".
        profFile.println("OUTFILE-ORIENT=" + orientationCmb.getText().split(" ")[0]);
        profFile.println("OUTFILE-FORMAT=" + recFormatCmb.getText().split(" ")[0]);

        Integer[] primaryOffsets;
        Integer[] primaryLengths;

        // Primary keys and the relative key length are mutually exclusive; if neither the tree nor
        // the length field is visible, no key lines are written.
        if (keyTree.isVisible()) {
            // Save all primary key values
            primaryOffsets = new Integer[primaryItem.getItemCount()];
            primaryLengths = new Integer[primaryItem.getItemCount()];
            int index = 0;
            for (TreeItem item: primaryItem.getItems()) {
                // Offset and length are read from columns 1 and 2; a blank or non-numeric cell
                // throws NumberFormatException and stops the profile partway.
                primaryOffsets[index] = Integer.parseInt(item.getText(1));
                primaryLengths[index] = Integer.parseInt(item.getText(2));
                index++;
            }
            // Arrays.toString writes the bracketed form, e.g. [0, 8], and "[]" when the primary
            // node has no children.
            profFile.println("OUTFILE-PRIMARY-OFFSETS=" + Arrays.toString(primaryOffsets));
            profFile.println("OUTFILE-PRIMARY-LENGTHS=" + Arrays.toString(primaryLengths));
        } else if (lenText.isVisible()) {
            // Connected to a relative key field, just save the length
            profFile.println("OUTFILE-RELKEY-LENGTH=" + Integer.valueOf(lenText.getText()));
        }

        // Build Alternate Key Arrays, now store alt keys IF AND ONLY IF there is at least one entry
        // under the alternate key node...
        if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
            // This loop counts the leaf entries of the tree - which is the size of the array
            int numitems = 0;
            // A group parent contributes one slot per child and a plain key one slot, so two plain
            // keys plus a group of three gives five.
            for (TreeItem item: alternateItem.getItems()) {
                if (item.getItemCount() > 0)
                    numitems += item.getItemCount();
                else
                    numitems++;
            }
            // These four arrays are parallel: index i of each describes the same alternate key,
            // and their sizes come from the leaf count above.
            Integer[] alternateOffsets = new Integer[numitems];
            Integer[] alternateLengths = new Integer[numitems];
            Boolean[] alternateDups = new Boolean[numitems];
            Integer[] alternateGroups = new Integer[numitems];
            int aindex = 0;
            int agroup = 0;

            for (TreeItem item: alternateItem.getItems()) {

                // If this is a simple alt key, just emit information
                if (item.getItemCount() == 0) {
                    alternateOffsets[aindex] = Integer.valueOf(item.getText(1));
                    alternateLengths[aindex] = Integer.valueOf(item.getText(2));
                    alternateDups[aindex] = item.getText(3).equals("Y");
                    // Ungrouped keys carry group -1, while groups are numbered 0, 1, 2 in tree
                    // order.
                    alternateGroups[aindex] = -1;
                    aindex++;
                } else {

                    // Found a group of alt keys under an alt key group parent. First get the duplicate status
                    // on the parent node ("duplicates allowed?" field)
                    boolean isParentDup = item.getText(3).equals("Y");

                    // Drill into the child items, and save the alt key information
                    TreeItem[] altChildren = item.getItems();
                    // Every child of a group takes the parent's duplicates flag and the current
                    // group number, so group members always share one flag.
                    for (TreeItem junk: altChildren) {
                        alternateOffsets[aindex] = Integer.valueOf(junk.getText(1));
                        alternateLengths[aindex] = Integer.valueOf(junk.getText(2));
                        alternateDups[aindex] = isParentDup;
                        alternateGroups[aindex] = agroup;
                        aindex++;
                    }
                    agroup++;
                }
            }
            profFile.println("OUTFILE-ALTKEY-OFFSETS=" + Arrays.toString(alternateOffsets));
            profFile.println("OUTFILE-ALTKEY-LENGTHS=" + Arrays.toString(alternateLengths));
            profFile.println("OUTFILE-ALTKEY-DUPS=" + Arrays.toString(alternateDups));
            profFile.println("OUTFILE-ALTKEY-GROUPS=" + Arrays.toString(alternateGroups));
        }

        // Save min/max, record average record sizes
        if (recMin.isEnabled()) {
            // Fixed formats with the minimum disabled reuse the maximum as the minimum; other
            // formats with the minimum disabled write no minimum line.
            profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMin.getText()));
        } else if (recFormatCmb.getText().startsWith("F")) {
            profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMax.getText()));
        }
        profFile.println("OUTFILE-REC-MAXIMUM=" + Integer.valueOf(recMax.getText()));
        // A blank average falls back to the maximum, so an average line is always written.
        if (recAvg.getText().isEmpty()) {
            profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recMax.getText()));
        } else {
            profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recAvg.getText()));
        }

        // Save Protocol and Charset. Protocol was optional so need to check if blank or not
        if (protocolCombo.getText().isEmpty())
            profFile.println("OUTFILE-PROTOCOL=");
        else
            profFile.println("OUTFILE-PROTOCOL=" + protocolCombo.getText());
        profFile.println("OUTFILE-CHARSET=" + charsetCombo.getText());
        profFile.println("#End of Output DCB attributes.");

        // And now save the current log file reference
        if (!logText.getText().isEmpty()) {
            // When relative, the log path is stored relative to profilePath with forward slashes,
            // e.g. profile dir C:\p and log C:\p\logs\a.log gives "logs/a.log"; paths on another
            // root make relativize throw.
            if (isPathsRelative) {
                path = Paths.get(logText.getText());
                profFile.println("LOGFILE=" + profilePath.relativize(path).toString().replace("\\", "/"));
            } else {
                // Absolute paths keep their separators but each backslash is doubled, so
                // C:\x\a.log is written as C:\\x\\a.log.
                profFile.println("LOGFILE=" + logText.getText().replace("\\", "\\\\"));
            }
        }
    }   // saveOutputDCBToProfile()

}
