// Stand-in for the Facebook SDK's FacebookError (unchecked): what a failed sign-in reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
