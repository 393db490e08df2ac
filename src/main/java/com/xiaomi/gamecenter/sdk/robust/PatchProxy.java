package com.xiaomi.gamecenter.sdk.robust;

public final class PatchProxy {
    private PatchProxy() {
    }

    /** Runs the patch for the method when one is installed and takes it; else the original body runs. */
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect, boolean isStatic,
                                         int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult result = new PatchProxyResult();
        // With no patch installed, isSupported stays false and the caller runs its own body.
        if (redirect == null) {
            return result;
        }
        Object[] all = args;
        // Instance methods get the receiver as the last element: two args become an array of
        // three.
        if (!isStatic) {
            all = new Object[args.length + 1];
            System.arraycopy(args, 0, all, 0, args.length);
            all[args.length] = current;
        }
        // accessDispatch gets the same array that isSupport accepted.
        if (redirect.isSupport(methodNumber, all)) {
            result.isSupported = true;
            result.result = redirect.accessDispatch(methodNumber, all);
        }
        return result;
    }
}
