package com.welbenex.api.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves a path given by a client against a base folder (a data library) and refuses it when
 * it leads outside that folder, e.g. through "..".
 */
public final class SafePath {

    private SafePath() {
    }

    /**
     * @param base the folder the path must stay in
     * @param relative a path relative to base (an absolute path is taken as it is)
     * @return the resolved path
     * @throws IllegalArgumentException when the resolved path is outside base
     */
    public static Path confined(Path base, Path relative) {
        Path root = base.toAbsolutePath().normalize();
        // normalize() removes ".." before the check. For example, base /data with relative
        // "../etc" resolves to /etc and is refused.
        Path resolved = root.resolve(relative).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data2 does not count as inside /data.
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("The path is outside the data library.");
        }
        return resolved;
    }

    /**
     * As {@link #confined(Path, Path)}, with relative joined to base as Paths.get(base, relative)
     * does (a leading separator does not make it absolute).
     */
    public static Path confined(String base, String relative) {
        // Both strings go through Paths.get(base, relative), so "/x" still lands under base. A
        // null relative gives base itself.
        return confined(Paths.get(base), Paths.get(base, relative == null ? "" : relative).toAbsolutePath());
    }
}
