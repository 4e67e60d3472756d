package com.welbenex.debug;

import com.welbenex.ecs.exec.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data watchpoints of the debugger: the watched items, the watch expressions set per program,
 * and the break raised when a watched item changes.
 */
public final class DataWatchPoint {
    /** The items being watched now. */
    public static List<Variable> watchPointMap = new CopyOnWriteArrayList<>();
    /** Set while a watch break is being handled, so changes made then raise no second break. */
    public static volatile boolean watchBreakEventFired = false;
    /** The qualified name of the item whose change raised the current break. */
    public static volatile String currentWatchpointBreak;
    /**
     * Expressions are kept per program in a concurrent map. getWatchpoints returns the stored list
     * itself, so a caller changing it changes what everyone sees.
     */
    private static final Map<String, ArrayList<String>> WATCHPOINTS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write: firing walks a snapshot, so a listener added while firing runs only from the
     * next event.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private DataWatchPoint() {
    }

    /** Watch expressions by program name. */
    public static Set<String> getWatchpointSet() {
        return WATCHPOINTS.keySet();
    }

    /** The watch expressions set for a program (name:subscripts:...:type:condition). */
    public static ArrayList<String> getWatchpoints(String programName) {
        // Null when no expressions were set for the program.
        return WATCHPOINTS.get(programName);
    }

    public static void setWatchpoints(String programName, ArrayList<String> expressions) {
        WATCHPOINTS.put(programName, expressions);
    }

    /** True when the changed item is watched. */
    public static boolean checkForWatchpointBreaks(Variable changed) {
        // Two different Variable objects count as the same item when they share the same memory
        // object (==) and address.
        for (Variable v : watchPointMap)
            if (v == changed || (v.getMemory() == changed.getMemory() && v.getAddress() == changed.getAddress()))
                return true;
        return false;
    }

    public static void addWatchBreakListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Tells the debugger listeners that a watched item changed. */
    public static void fireWatchBreakEvent() {
        // Listeners run on the caller's thread, in the order they were added.
        for (Runnable r : LISTENERS)
            r.run();
    }
}
