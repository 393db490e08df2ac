package com.xiaomi.onetrack.cloudconfig;

final class AccountChangeTask implements Runnable {
    private final String accountId;

    // the handler only hands the message over; the manager is a singleton
    AccountChangeTask(ConfigManager.ConfigHandler handler, String accountId) {
        this.accountId = accountId;
    }

    @Override
    public void run() {
        // Runs onAccountChanged on the thread that runs this task.
        ConfigManager.getInstance().onAccountChanged(accountId);
    }
}
