// Stand-in for com.hp.mpe.Intrinsic of HP's MPE/iX intrinsics library (not on Maven Central).
// It carries only what the runtime's MPEIntrinsic calls; no intrinsic definitions are available,
// so loading one gives null.
package com.hp.mpe;

public class Intrinsic {
    /** The definition of an intrinsic from a jar of definitions; none are available here. */
    public static Intrinsic loadFromJar(String jar, String name) {
        return null;
    }

    public void setTrace(boolean trace) {
    }

    public Class<?> getParameterClass(int index) {
        return Object.class;
    }

    public void setParameter(int index, Object value) {
    }

    /** A parameter of the intrinsic: how it is passed and its value after the call. */
    public static class Parameter {
        public String getHowPassed() {
            return "VALUE";
        }

        public Object getParmValue() {
            return null;
        }
    }

    public Parameter getParameter(int index) {
        return new Parameter();
    }

    public Class<?> getReturnClass() {
        return Void.class;
    }

    public Object invoke() throws Exception {
        throw new UnsupportedOperationException("MPE intrinsics are not available");
    }
}
