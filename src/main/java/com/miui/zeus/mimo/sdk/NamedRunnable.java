/*
 * A Runnable base that runs execute under a catch-all, so any Throwable it throws is logged under
 * the tag, with the name as the message, instead of reaching the thread.
 */
package com.miui.zeus.mimo.sdk;

public abstract class NamedRunnable implements Runnable {
    private final String tag;
    private final String name;

    public NamedRunnable(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    public abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable t) {
            Logger.e(tag, name, t);
        }
    }
}
