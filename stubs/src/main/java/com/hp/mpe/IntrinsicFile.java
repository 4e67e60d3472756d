// Stand-in for com.hp.mpe.IntrinsicFile of HP's MPE/iX intrinsics library (not on Maven Central).
// Opening the file of intrinsic definitions fails: no definitions are available here.
package com.hp.mpe;

public class IntrinsicFile {
    private final String name;

    public IntrinsicFile(String name) {
        this.name = name;
    }

    public void open() throws java.io.IOException {
        throw new java.io.IOException("MPE intrinsic file not available: " + name);
    }

    public Intrinsic loadDefinition(String intrinsicName) {
        return null;
    }
}
