/*
 * Describes an index key (flags, part count, per-part start/length/type, total length and root
 * node) and converts it to and from a byte layout of 10 + 6 × capacity bytes. Flags sit at 0 and
 * the part count at 2, part i occupies 4+6i to 9+6i, then the key length and root node follow the
 * last slot. The capacity is fixed at construction (20 by default), and getData and setData always
 * cover every slot rather than only k_nparts of them.
 */
package com.welbenex.isam;

public class ISAMKey
    implements ISAMConstants
{
    public int k_flags;
    public int k_nparts;
    public int kp_start[];
    public int kp_leng[];
    public int kp_type[];
    public int k_len;
    public long k_rootnode;

    /**
     * Array capacity, not the number of parts in use; it sizes the byte layout.
     */
    private int KEY_NPARTS;

    public ISAMKey()
    {
        this(20);
    }

    public ISAMKey(int nparts)
    {
        KEY_NPARTS = nparts;
        kp_start = new int[KEY_NPARTS];
        kp_leng = new int[KEY_NPARTS];
        kp_type = new int[KEY_NPARTS];
    }

    public byte[] getData()
    {
        try {
            int nparts = KEY_NPARTS;
            // With the default 20 slots this is 130 bytes, with k_len at offset 124 and the root
            // node at 126.
            byte[] data = new byte[10 + nparts * 6];

            ISAM.setNativeShort(data, 0, k_flags);
            ISAM.setNativeShort(data, 2, k_nparts);
            for (int i = 0; i < nparts; i++) {
                ISAM.setNativeShort(data, 4 + i * 6, kp_start[i]);
                ISAM.setNativeShort(data, 6 + i * 6, kp_leng[i]);
                ISAM.setNativeShort(data, 8 + i * 6, kp_type[i]);
            }
            ISAM.setNativeShort(data, 4 + 6 * nparts, k_len);
            // Only the low 32 bits of the root node are written.
            ISAM.setNativeInt(data, (4 + 6 * nparts) + 2, (int)k_rootnode);

            return data;
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * A short buffer throws partway and is swallowed, so fields read before the failure keep their
     * new values and the rest keep their old ones.
     */
    public void setData(byte[] data)
    {
        try {
            int nparts = KEY_NPARTS;
            k_flags = ISAM.getNativeShort(data, 0);
            k_nparts = ISAM.getNativeShort(data, 2);
            for (int i = 0; i < nparts; i++) {
                kp_start[i] = ISAM.getNativeShort(data, 4 + i * 6);
                kp_leng[i] = ISAM.getNativeShort(data, 6 + i * 6);
                kp_type[i] = ISAM.getNativeShort(data, 8 + i * 6);
            }
            k_len = ISAM.getNativeShort(data, 4 + 6 * nparts);
            k_rootnode = ISAM.getNativeInt(data, (4 + 6 * nparts) + 2);
        }
        catch (Throwable e) {
        }
    }

    public int getFlags() { return k_flags; }
    public void setFlags(int value) { k_flags = value; }

    public int getParts() { return k_nparts; }
    public void setParts(int value) { k_nparts = value; }

    public int getStart(int index) { return kp_start[index]; }
    public void setStart(int index, int value) { kp_start[index] = value; }

    public int getLength(int index) { return kp_leng[index]; }
    public void setLength(int index, int value) { kp_leng[index] = value; }

    public int getType(int index) { return kp_type[index]; }
    public void setType(int index, int value) { kp_type[index] = value; }

    public int getLen() { return k_len; }
    public void setLen(int value) { k_len = value; }

    public long getRootNode() { return k_rootnode; }
    public void setRootNode(long value) { k_rootnode = value; }

    /**
     * Lists only the first k_nparts parts; a k_nparts above the capacity would index past the
     * arrays.
     */
    public String toString()
    {
        String result = "ISAMKey [k_flags=" + k_flags;
        result += ", k_nparts=" + k_nparts;
        result += ", k_len=" + k_len;
        result += " ";
        for (int i = 0; i < k_nparts; i++) {
            if (i > 0)
                result += ",";
            result += "{" + i + ":kp_start=" + kp_start[i] + ", kp_leng=" + kp_leng[i] + ", kp_type=" + kp_type[i] + "}";
        }
        result += "]";
        return result;
    }
}
