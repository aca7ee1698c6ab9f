/*
 * Holds one catalog row as public final fields with no checks of its own; ProductCatalog.parse
 * trims and validates the values before building it.
 */
package com.privebex.sdk.config;

/** A single parsed product catalog row. */
public final class ProductInfo {
    public final String key;
    public final String productId;
    /** {@code consumable} or {@code non_consumable}. */
    public final String productKind;
    public final boolean enabled;
    public final int sortOrder;
    public final String extraJson;

    public ProductInfo(String key, String productId, String productKind, boolean enabled,
                       int sortOrder, String extraJson) {
        this.key = key;
        this.productId = productId;
        this.productKind = productKind;
        this.enabled = enabled;
        this.sortOrder = sortOrder;
        this.extraJson = extraJson;
    }

    /**
     * Case-sensitive match; any other kind, including non_consumable or a differently cased value,
     * yields false.
     */
    public boolean isConsumable() {
        return "consumable".equals(productKind);
    }
}
