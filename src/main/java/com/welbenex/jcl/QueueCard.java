/*
 * Holds one $$ LST or $$ PUN queue card for a job step: its queue type, message class,
 * disposition, destination, priority and the JNM, FNO and LST values, plus flags marking default
 * or inherited cards. Cards are built directly, copied, or rebuilt from a QueueCardDTO, and toDTO
 * writes them back under a step name. Callers read a card as a parameter map, as a $$ text line,
 * as a spool-file name prefix, or as a destination library file found in the JCL library folders.
 * Equality and hashing cover the eight card values but neither flag.
 */
package com.welbenex.jcl;

import com.welbenex.persistence.dto.QueueCardDTO;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QueueCard {
    public static enum QueueType {
        LST, PUN;
        /**
         * Matches LST or PUN case-insensitively and returns null for anything else, including
         * null. valueOf, used by the String constructor and setQueueType(String), is
         * case-sensitive and throws IllegalArgumentException instead.
         */
        public static QueueType fromString(String value) {
            if (Objects.toString(value, "").equalsIgnoreCase(LST.name())) {
                return LST;
            } else if (Objects.toString(value, "").equalsIgnoreCase(PUN.name())) {
                return PUN;
            }
            return null;
        }
    }

    public static final String DEFAULT_MSG_CLASS = "A";
    /**
     * Disposition value that, on a PUN card, marks spool output for the reader queue;
     * spoolFileIsForRDRQueue compares it case-insensitively.
     */
    public static final String DISP_ASSGN_RDR_QUEUE = "I";

    /**
     * This is the only constructor that flags its card as default; the card is LST with the field
     * defaults class A, disposition D and priority 0.
     */
    public QueueCard() {
        this.queueType = QueueType.LST;
        this.isDefaultCard = true;
    }

    /**
     * Leaves both flags false and keeps the field defaults for class, disposition and priority.
     */
    public QueueCard(QueueType queueType) {
        this.queueType = queueType;
    }

    public QueueCard(String queueType) {
        this.queueType = QueueType.valueOf(queueType);
    }

    /**
     * Every value is taken as given, so a null class or disposition replaces the A and D defaults;
     * both flags stay false.
     */
    public QueueCard(QueueType queueType, String msgClass, String disposition, String destination, String jnm, String fno, String lst, int priority) {
        this.queueType = queueType;
        this.msgClass = msgClass;
        this.disposition = disposition;
        this.destination = destination;
        this.jnm = jnm;
        this.fno = fno;
        this.lst = lst;
        this.priority = priority;
    }

    /**
     * Copies the default flag along with the eight card values.
     */
    public QueueCard(QueueCard other) {
        this.queueType = other.queueType;
        this.msgClass = other.msgClass;
        this.disposition = other.disposition;
        this.destination = other.destination;
        this.jnm = other.jnm;
        this.fno = other.fno;
        this.lst = other.lst;
        this.priority = other.priority;
        this.isDefaultCard = other.isDefaultCard;
    }

    /**
     * Set only through setIsInheritedCard and never cleared; toDTO passes it on.
     */
    private boolean isInheritedCard = false;
    private QueueType queueType;
    private String msgClass = DEFAULT_MSG_CLASS;
    private String disposition = "D"; // todo make enum

    private String destination;

    private String jnm;
    private String fno;
    private String lst;
    private int priority = 0;

    public String getMsgClass() {
        return msgClass;
    }

    public void setMsgClass(String msgClass) {
        this.msgClass = msgClass;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getJnm() {
        return jnm;
    }

    public void setJnm(String jnm) {
        this.jnm = jnm;
    }

    public String getFno() {
        return fno;
    }

    public void setFno(String fno) {
        this.fno = fno;
    }

    public String getLst() {
        return lst;
    }

    public void setLst(String lst) {
        this.lst = lst;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Integer.valueOf parses the text, so "5" stores 5, while a blank or non-numeric string throws
     * NumberFormatException.
     */
    public void setPriority(String priorityString) {
        this.priority = Integer.valueOf(priorityString);
    }

    /**
     * A null argument throws NullPointerException when it is unboxed.
     */
    public void setPriority(Integer priority) {
        this.priority = Integer.valueOf(priority);
    }

    public QueueType getQueueType() {
        return queueType;
    }

    /**
     * Either queue-type setter clears isDefaultCard, so a default card stops being one once its
     * type is set.
     */
    public void setQueueType(String queueType) {
        this.queueType = QueueType.valueOf(queueType);
        isDefaultCard = false;
    }

    public void setQueueType(QueueType queueType) {
        this.queueType = queueType;
        isDefaultCard = false;
    }

    /**
     * Compares the queue type, the six strings and the priority but ignores the default and
     * inherited flags, which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueueCard lstCard = (QueueCard) o;
        return priority == lstCard.priority &&
                queueType == lstCard.queueType &&
                msgClass.equals(lstCard.msgClass) &&
                disposition.equals(lstCard.disposition) &&
                Objects.equals(destination, lstCard.destination) &&
                Objects.equals(jnm, lstCard.jnm) &&
                Objects.equals(fno, lstCard.fno) &&
                Objects.equals(lst, lstCard.lst);
    }

    public boolean isDefaultCard() {
        return isDefaultCard;
    }

    public void setIsDefaultCard() {
        isDefaultCard = true;
    }

    /**
     * True for cards from the no-argument constructor or setIsDefaultCard and for copies of them;
     * any later setQueueType call makes it false.
     */
    private boolean isDefaultCard;

    /**
     * handleDest in ExtensionProgramDispatcher reads MSGCLASS, TYPE and JNM from this map to build
     * process arguments. Values may be null, except PRI, which is the priority as text, so 0 gives
     * "0". TYPE is left out when no queue type is set.
     */
    public Map<String, String> createParameterMap() {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("JNM", jnm);
        parameterMap.put("MSGCLASS", msgClass);
        parameterMap.put("PRI", String.valueOf(priority));
        parameterMap.put("DISP", disposition);
        if (queueType != null) {
            parameterMap.put("TYPE", queueType.toString());
        }
        return parameterMap;
    }

    public boolean spoolFileIsForRDRQueue() {
        return queueType == QueueType.PUN && Objects.toString(disposition, "").equalsIgnoreCase(DISP_ASSGN_RDR_QUEUE);
    }

    public File getDestLibraryFile() {
        List<String> libFolders = Arrays.asList(JCLJobInterpreter.JCLLib);
        return getDestLibraryFile(libFolders);
    }

    /**
     * Tries the folders in list order and returns the first readable folder/destination file. With
     * folders [a, b] and destination X it checks a/X, then b/X, and throws
     * IllegalArgumentException if neither can be read.
     */
    public File getDestLibraryFile(List<String> libFolders)  {
        for (String libFolder : libFolders) {
            String path = libFolder + File.separator + destination;
            File file = new File(path);
            if (file.canRead()) {
                return file;
            }
        }
        throw new IllegalArgumentException("Could not find the destination file library: " + destination);
    }

    /***
     * returns the file location of Dest file
     * this searches all the locations in JCLJobInterpreter.JCLLib
     * If the dest file can't be found an IllegalArgumentException is thrown
     *
     * @param destination Name of the Dest file
     * @return Dest file, or null if destination is null
     * @throws IllegalArgumentException if the file can't be found
     */
    public static File getDestLibraryFile(String destination) throws IllegalArgumentException {
        if (destination == null) {
            return null;
        }
        List<String> libFolders = Arrays.asList(JCLJobInterpreter.JCLLib);
        for (String libFolder : libFolders) {
            String path = libFolder + File.separator + destination;
            File file = new File(path);
            if (file.canRead()) {
                return file;
            }
        }
        throw new IllegalArgumentException("Could not find the destination file library: " + destination);
    }

    /**
     * Needs a non-null queue type. An LST card with class A, disposition D, JNM PAYROLL and
     * destination X gives "$$ LST CLASS=A,DISP=D,JNM=PAYROLL,DEST=(,X)". JNM and DEST are left out
     * when null, and FNO, LST and priority never appear.
     */
    public String getRepresentation() {
        StringBuffer sb = new StringBuffer();
        sb.append("$$ " + getQueueType().name() + " ");
        sb.append("CLASS=" + getMsgClass());
        sb.append(",DISP=" + getDisposition());
        if (getJnm() != null) {
            sb.append(",JNM=" + getJnm());
        }
        if (getDestination() != null) {
            sb.append(",DEST=(,"+ getDestination() + ")");
        }

        return sb.toString();
    }

    public boolean isLSTQueue() {
        return queueType == QueueType.LST;
    }

    /**
     * Only LST cards can report an LST parameter, and a value of only blanks counts as absent.
     */
    public boolean hasLSTParameter() {
        if (isLSTQueue()) {
            return !Objects.toString(getLst(), "").trim().isEmpty();
        }
        return false;
    }

    public boolean isPUNQueue() {
        return queueType == QueueType.PUN;
    }

    /**
     * Builds through the QueueType constructor, so the card keeps class A and disposition D and
     * both flags stay false.
     */
    public static QueueCard createDefaultPunQueueCard() {
        return new QueueCard(QueueType.PUN);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queueType, msgClass, disposition, destination, jnm, fno, lst, priority);
    }

    /**
     * The DTO type must be exactly LST or PUN, because valueOf is case-sensitive and throws
     * IllegalArgumentException for any other text.
     */
    public QueueCard(QueueCardDTO qcDTO) {
        this(QueueType.valueOf(qcDTO.type),
            qcDTO.msgClass,
            qcDTO.disposition,
            qcDTO.destination,
            qcDTO.jnm,
            qcDTO.fno,
            qcDTO.lst,
            qcDTO.priority);
    }

    /**
     * Needs a non-null queue type; besides the card values, the DTO also carries the step name and
     * both flags.
     */
    public QueueCardDTO toDTO(String stepName) {
        return new QueueCardDTO(stepName, queueType.name(), msgClass, disposition, destination, jnm, fno,
                lst, priority, isDefaultCard, isInheritedCard);
    }

    @Override
    public String toString() {
        return "LSTCard{" +
                "queueType=" + queueType +
                ", msgClass='" + msgClass + '\'' +
                ", disposition='" + disposition + '\'' +
                ", destination='" + destination + '\'' +
                ", jnm='" + jnm + '\'' +
                ", fno='" + fno + '\'' +
                ", lst='" + lst + '\'' +
                ", priority=" + priority +
                '}';
    }


    public boolean isInheritedCard() {
        return isInheritedCard;
    }

    public void setIsInheritedCard() {
        this.isInheritedCard = true;
    }

    /**
     * Returns the text that ExtensionProgramDispatcher looks for inside spool file names. An LST
     * card with lst " list2 " gives "LIST2", a blank or null lst gives "SYSLST", a PUN card gives
     * "SYSPCH", and a card with no queue type throws IllegalArgumentException.
     */
    public String getSpoolFilePrefix() {
        if (isLSTQueue()) {
            if (getLst() == null || getLst().trim().isEmpty()) {
                return "SYSLST";
            }
            return getLst().trim().toUpperCase();
        } else if (isPUNQueue()) {
            return "SYSPCH";
        } else {
            throw new IllegalArgumentException("Spool file is not LST or PUN");
        }

    }
}
