/*
 * Defines two string constants naming registration-complete and token-sent states.
 */
package com.zalsalor.jwquiz.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
