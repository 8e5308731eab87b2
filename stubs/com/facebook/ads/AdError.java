/* Stand-in for Audience Network's AdError. */
package com.facebook.ads;

public class AdError {

    /** What this stand-in reports for every request: no ad to show. */
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
