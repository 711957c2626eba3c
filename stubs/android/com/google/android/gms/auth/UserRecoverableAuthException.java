/*
 * Stand-in for Google Play services' recoverable sign-in error; GoogleAccountCredential catches it.
 */
package com.google.android.gms.auth;

/**
 * This carries no Intent, unlike the real class with getIntent().
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
