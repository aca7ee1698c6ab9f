package com.privebex.sdk.bootstrap;

/**
 * The stages BootstrapStateMachine moves through. Each carries the statusKey it emits in
 * BootstrapProgress (the lower-case name, shown as chsdk_stage_&lt;statusKey&gt;) and its progress
 * (0-100). The error stages and IDLE report 0; the overlay never moves its bar backwards.
 */
public enum BootstrapStage {
    /**
     * The overlay never moves its bar backwards, so a progress value must not be lower than that
     * of the stage before it in a normal round.
     */
    IDLE(0),
    CONFIG_VALIDATING(5),
    LEGAL_FETCHING(15),
    TERMS_GATE(25),
    WAITING_TERMS_ACCEPTANCE(30),
    SILENT_SIGNING_IN(40),
    WAITING_INTERACTIVE_LOGIN(45),
    AUTHENTICATING(55),
    BILLING_INITIALIZING(70),
    CLOUD_SYNCING(80),
    ORDER_RECOVERING(90),
    READY(100),
    FAILED(0),
    BLOCKED_PRE_LOGIN(0);

    public final String statusKey;
    public final int progress;

    BootstrapStage(int progress) {
        // Derived from the constant name, so SILENT_SIGNING_IN becomes "silent_signing_in".
        // Renaming a constant changes its key. Locale.ROOT keeps the result the same in every
        // device locale.
        this.statusKey = name().toLowerCase(java.util.Locale.ROOT);
        this.progress = progress;
    }
}
