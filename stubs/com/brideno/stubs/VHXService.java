package com.brideno.stubs;

/**
 * STAND-IN for the VHX sign-in and video service, which is not rebuilt here. It refuses every
 * sign-in unless a test's own call allows it, and serves a VHX video's file from the server it is
 * given (the data file's video URL setting, on this machine).
 */
public class VHXService {

    static boolean signInAllowed = false;

    public static void allowSignInForTest(boolean allowed) {
        signInAllowed = allowed;
    }

    public static boolean signIn(String email, String password) {
        return signInAllowed && !email.isEmpty() && !password.isEmpty();
    }

    public static String getDownloadUrl(String server, String filename) {
        return server + filename;
    }
}
