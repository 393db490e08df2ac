package com.xiaomi.gamecenter.sdk.robust;

/** A hot patch implements this; PatchProxy asks it before each patched method runs. */
public interface ChangeQuickRedirect {
    /**
     * For instance methods, args ends with the receiver object, because PatchProxy appends it.
     */
    boolean isSupport(int methodNumber, Object[] args);

    Object accessDispatch(int methodNumber, Object[] args);
}
