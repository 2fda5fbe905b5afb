/*
 * Keeps the privacy answer as one boolean under the key "privacy" in a private preferences file; a
 * null context reads as not accepted and makes a write do nothing.
 */
package it.weblink.privacy;

import android.content.Context;
import android.content.SharedPreferences;

public class GestionePrivacy {

    private static final String PREF_NAME = "PRIVACY_PREFERENCES";

    public static boolean isPrivacyAccepted(Context ctx) {

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean("privacy", false);
        } else {
            return false;
        }
    }

    public static void setPrivacyAccepted(Context ctx, boolean privacy) {

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("privacy", privacy);
            // commit writes synchronously, so a read right after sees the new value.
            editor.commit();
        }
    }
}
