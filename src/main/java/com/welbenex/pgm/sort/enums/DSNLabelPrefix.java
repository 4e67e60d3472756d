/*
 * Maps each constant to a fixed lowercase text prefix, which is set once in the constructor and
 * returned unchanged by getPrefix.
 */
package com.welbenex.pgm.sort.enums;

/**
 * Class to get label prefixes
 */
public enum DSNLabelPrefix
{
    SORTIN("sortin"),
    SORTOUT("sortout"),
    SORTOF("sortof"),
    SORTXSUM("sortxsum"),
    SYMNAMES("symnames"),
    SYMNOUT("symnout"),
    SORTDBIN("sortdbin"),
    SORTJNF("sortjnf"),
    FILE("file");

    private final String prefix;

    DSNLabelPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }
}
