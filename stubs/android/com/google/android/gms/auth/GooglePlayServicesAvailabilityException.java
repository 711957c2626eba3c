/*
 * Stand-in for Google Play services' "services missing" sign-in error; GoogleAccountCredential
 * catches it.
 */
package com.google.android.gms.auth;

/**
 * There is no connection status code here, unlike the real getConnectionStatusCode().
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
