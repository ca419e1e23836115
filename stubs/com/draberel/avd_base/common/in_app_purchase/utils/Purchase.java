/*
 * Holds only a SKU string.
 */
package com.draberel.avd_base.common.in_app_purchase.utils;

/**
 * Stand-in for the billing service's purchase (the service is out of reach here).
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
