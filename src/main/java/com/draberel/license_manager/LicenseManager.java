/*
 * Defines only the three results a licence check can report.
 */
package com.draberel.license_manager;

/**
 * The answers of a licence check.
 */
public class LicenseManager {
    public enum CheckStatus {
        VALID,
        NOT_VALID,
        UNKNOWN
    }
}
