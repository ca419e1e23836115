/*
 * Fixed settings for the license check: an on/off switch, a product id and the endpoint.
 */
package com.draberel.license_manager;

public class Config {
    public static final boolean CHECK_LICENSE = false;

    public static final String PRODUCT_ID = "YOUR_PRODUCT_ID";
    public static final String API_URL = "http://www.binpress.com/api/license/verify";
}
