/*
 * The SKUs are copied when it is built, so later marks leave it unchanged.
 */
package com.draberel.avd_base.common.in_app_purchase.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the billing service's inventory (the service is out of reach here): the SKUs
 * bought.
 */
public class Inventory {
    private final Set<String> purchasedSkus;

    Inventory(Collection<String> purchasedSkus) {
        this.purchasedSkus = new HashSet<>(purchasedSkus);
    }

    public boolean hasPurchase(String sku) {
        return purchasedSkus.contains(sku);
    }
}
