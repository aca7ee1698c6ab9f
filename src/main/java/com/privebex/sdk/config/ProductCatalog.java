/*
 * Turns the bundled catalog JSON text into an immutable list of product rows plus two lookup maps,
 * one by key and one by productId. parse either accepts every row or throws SdkInitException with
 * code CATALOG_INVALID on the first problem, so no partial catalog is ever built. Rows keep their
 * order in the JSON array. The byKey and byProductId lookups return null for a null or unknown
 * argument.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable view of the bundled product catalog.
 *
 * <p>Callers only ever see {@link ProductInfo} records and enumerate {@link #getProducts()}.
 * Validation runs once in {@link #parse(String)}; the catalog fails fast rather than exposing a
 * partial list.
 */
public final class ProductCatalog {

    private final List<ProductInfo> products;
    private final Map<String, ProductInfo> byKey;
    private final Map<String, ProductInfo> byProductId;

    /** Parsed catalog rows in declaration order. Unmodifiable. */
    public List<ProductInfo> getProducts() {
        return products;
    }

    private ProductCatalog(List<ProductInfo> products,
                           Map<String, ProductInfo> byKey,
                           Map<String, ProductInfo> byProductId) {
        // The wrapped collections are locals built inside parse and not kept anywhere else, so
        // these read-only views cannot change after construction.
        this.products = Collections.unmodifiableList(products);
        this.byKey = Collections.unmodifiableMap(byKey);
        this.byProductId = Collections.unmodifiableMap(byProductId);
    }

    public static ProductCatalog parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            throw fail("product catalog is empty");
        }
        JSONObject root;
        try {
            // Any parse failure maps to one error, including text whose top level is a JSON array
            // rather than an object.
            root = new JSONObject(raw);
        } catch (Exception ex) {
            throw fail("product catalog is not a valid JSON object");
        }
        JSONArray rawProducts = root.optJSONArray("products");
        if (rawProducts == null || rawProducts.length() == 0) {
            throw fail("product catalog must contain a non-empty products array");
        }
        List<ProductInfo> products = new ArrayList<>();
        Map<String, ProductInfo> byKey = new HashMap<>();
        Map<String, ProductInfo> byProductId = new HashMap<>();
        boolean hasEnabled = false;
        for (int i = 0; i < rawProducts.length(); i++) {
            JSONObject item = rawProducts.optJSONObject(i);
            if (item == null) {
                throw fail("products[" + i + "] is not an object");
            }
            // Key and productId are trimmed before the emptiness and duplicate checks, so " gems "
            // and "gems" count as the same key.
            String key = item.optString("key", "").trim();
            String productId = item.optString("productId", "").trim();
            String productKind = item.optString("productKind", "").trim();
            // A row without enabled counts as enabled. Disabled rows are still listed, indexed and
            // checked for duplicates.
            boolean enabled = item.optBoolean("enabled", true);
            // A missing sortOrder falls back to the row's array index; for example, the third row
            // gets 2. The list itself is never re-sorted by this value.
            int sortOrder = item.optInt("sortOrder", i);
            // A present extra value is kept as its JSON text, and an absent one becomes "{}".
            String extraJson = item.has("extra") ? String.valueOf(item.opt("extra")) : "{}";
            if (key.isEmpty() || productId.isEmpty()) {
                throw fail("products[" + i + "] requires non-empty key and productId");
            }
            // The marker check ignores case, so a productId such as "com.example.gems" is
            // rejected.
            String markerId = TemplateValueGuard.markerIn(productId);
            if (markerId != null) {
                throw fail("products[" + i + "] productId still holds the template value "
                        + "(matched \"" + markerId + "\"): " + productId);
            }
            // The comparison is exact after trimming, so "Consumable" fails.
            if (!"consumable".equals(productKind) && !"non_consumable".equals(productKind)) {
                throw fail("products[" + i + "] productKind must be consumable or non_consumable");
            }
            if (byKey.containsKey(key)) {
                throw fail("duplicate product key: " + key);
            }
            if (byProductId.containsKey(productId)) {
                throw fail("duplicate productId: " + productId);
            }
            hasEnabled = hasEnabled || enabled;
            ProductInfo info = new ProductInfo(key, productId, productKind, enabled, sortOrder, extraJson);
            products.add(info);
            byKey.put(key, info);
            byProductId.put(productId, info);
        }
        // The check runs only after every row has passed, so a per-row error is reported before
        // this one.
        if (!hasEnabled) {
            throw fail("product catalog must contain at least one enabled product");
        }
        return new ProductCatalog(products, byKey, byProductId);
    }

    public ProductInfo byKey(String key) {
        return key == null ? null : byKey.get(key);
    }

    public ProductInfo byProductId(String productId) {
        return productId == null ? null : byProductId.get(productId);
    }

    /**
     * Returns rather than throws, so each call site writes throw fail(...), and the compiler
     * treats that branch as ending.
     */
    private static SdkInitException fail(String message) {
        return new SdkInitException("CATALOG_INVALID", message);
    }
}
