/*
 * Holds the settings of one queue card: queue type, message class, disposition, destination, job
 * name, priority and two further string fields, with a getter and setter for each. Callers use
 * createParameterMap to pass four of these on as named parameters, and getPdfLibraryFile to find
 * the destination under a list of library folders. A new card starts with message class A,
 * disposition D and priority 0. The no-argument constructor also marks it as a default LST card
 * until a queue type is set explicitly.
 */
package com.welbenex.jcl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QueueCard {

    public enum QueueType {
        LST, PUN
    }

    /**
     * Only this constructor sets isDefaultCard; the other constructors leave it false.
     */
    public QueueCard() {
        this.queueType = QueueType.LST;
        this.isDefaultCard = true;
    }

    public QueueCard(QueueType type) {
        this.queueType = type;
    }
    /**
     * The string must match an enum name exactly, for example "PUN". Any other value, such as
     * "pun", makes valueOf throw IllegalArgumentException.
     */
    public QueueCard(String type) {
        this.queueType = QueueType.valueOf(type);
    }

    public QueueCard(QueueType type, String msgClass, String disposition, String destination, String jnm, String fno, String lst, int priority) {
        this.queueType = type;
        this.msgClass = msgClass;
        this.disposition = disposition;
        this.destination = destination;
        this.jnm = jnm;
        this.fno = fno;
        this.lst = lst;
        this.priority = priority;
    }

    private QueueType queueType;
    /**
     * True only for a card built by the no-argument constructor whose queue type has not since
     * been set through either setQueueType.
     */
    private boolean isDefaultCard;

    private String msgClass = "A";
    private String disposition = "D";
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
     * Parses the text, so "5" gives 5. Non-numeric text throws NumberFormatException.
     */
    public void setPriority(String priority) {
        this.priority = Integer.valueOf(priority);
    }

    public void setPriority(Integer priority) {
        this.priority = Integer.valueOf(priority);
    }

    public QueueType getQueueType() {
        return queueType;
    }

    /**
     * Setting a type explicitly clears the default flag, even when the type is LST again.
     */
    public void setQueueType(String queueType) {
        this.queueType = QueueType.valueOf(queueType);
        this.isDefaultCard = false;
    }
    public void setQueueType(QueueType queueType) {
        this.queueType = queueType;
        this.isDefaultCard = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        QueueCard lstCard = (QueueCard) o;
        // destination, jnm, fno and lst are compared null-safely. isDefaultCard takes no part, so
        // a default card equals an otherwise identical card built with LST.
        return priority == lstCard.priority && queueType == lstCard.queueType && msgClass.equals(lstCard.msgClass) && disposition.equals(lstCard.disposition) && Objects.equals(destination, lstCard.destination) && Objects.equals(jnm, lstCard.jnm) && Objects.equals(fno, lstCard.fno) && Objects.equals(lst, lstCard.lst);
    }

    public boolean isDefaultCard() {
        return isDefaultCard;
    }

    /**
     * Exports only job name, message class, priority and disposition. With the defaults and no job
     * name this gives JNM=null, MSGCLASS=A, PRI=0 and DISP=D.
     */
    public Map<String,String> createParameterMap() {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("JNM", jnm);
        parameterMap.put("MSGCLASS", msgClass);
        parameterMap.put("PRI", String.valueOf(priority));
        parameterMap.put("DISP", disposition);
        return parameterMap;
    }


    /**
     * Tries the folders in list order and returns the first one where folder, separator and
     * destination form a readable path. For folders libA and libB and destination X, it tests
     * libA/X and then libB/X. An empty list, or no readable match, throws
     * IllegalArgumentException.
     */
    public File getPdfLibraryFile(List<String> libFolders) {
        for (String libFolder : libFolders) {
            String path = libFolder + File.separator + destination;
            File file = new File(path);
            if (file.canRead()) {
                return file;
            }
        }
        throw new IllegalArgumentException("Could not find the destination file library: " + destination);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(queueType, msgClass, disposition, destination, jnm, fno, lst, priority);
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
}
