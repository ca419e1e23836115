/*
 * toString gives, for example, "IabResult: Setup successful. (response: 0)".
 */
package com.draberel.avd_base.common.in_app_purchase.utils;

/**
 * Stand-in for the billing service's result (the service is out of reach here): a response code,
 * 0 for success, and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
