// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In):
// only named as the type of an unused field, so it has no members.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }
}
