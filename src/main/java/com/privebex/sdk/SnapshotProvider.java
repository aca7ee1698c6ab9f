package com.privebex.sdk;

public interface SnapshotProvider {
    String buildSnapshot();
    void applySnapshot(String snapshotJson);

    /**
     * Hook to migrate a snapshot into the current shape; returns it unchanged by default.
     */
    default String migrateSnapshot(String snapshot) {
        // The default returns its input unchanged; override it to upgrade older snapshots.
        return snapshot;
    }
}
