/*
 * Host hook that turns local, remote and policy strings into one result string.
 */
package com.privebex.sdk;

public interface MergeCallback {
    String onMerge(String local, String remote, String policy);
}
