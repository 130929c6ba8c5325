/*
 * Checks Preferences against the raw "DataLock" shared preferences. setValue stores a string in
 * some form other than its plain text, while getString returns the original, and a key never
 * written reads back as an empty string. Values put in plain text straight into the file are
 * returned as they are on repeated reads, through getBaseURL and getSsoURL as well as getString.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesStringsEncryptedAndReadsThemBack() {
        Preferences.setValue(context, "COMMAND_UNLOCK_PASS", "Secret#2024");

        // Read straight from the file, past Preferences, to see the form actually stored.
        String stored = context.getSharedPreferences("DataLock", Context.MODE_PRIVATE).getString("COMMAND_UNLOCK_PASS", "");
        assertNotEquals("Secret#2024", stored);
        assertEquals("Secret#2024", Preferences.getString(context, "COMMAND_UNLOCK_PASS"));
        // A key that was never written gives "" rather than null.
        assertEquals("", Preferences.getString(context, "STR_REMEMBER_AABBCCDDEEFF"));
    }

    @Test
    public void legacyPlainValueIsReturnedAndStaysReadable() {
        // Written with commit, in plain text, so the values are in place before Preferences reads
        // them.
        context.getSharedPreferences("DataLock", Context.MODE_PRIVATE).edit().putString("STR_IDENTIFIER", "com.datalockbt.renranor")
                .putString("BASE_URL", "http://localhost:8765/").putString("SSO_URL", "http://localhost:8765/sso/").commit();

        assertEquals("com.datalockbt.renranor", Preferences.getString(context, "STR_IDENTIFIER"));
        // Each read is repeated to show that the first read leaves the plain value readable.
        assertEquals("com.datalockbt.renranor", Preferences.getString(context, "STR_IDENTIFIER"));
        assertEquals("http://localhost:8765/", Preferences.getBaseURL(context));
        assertEquals("http://localhost:8765/", Preferences.getBaseURL(context));
        assertEquals("http://localhost:8765/sso/", Preferences.getSsoURL(context));
        assertEquals("http://localhost:8765/sso/", Preferences.getSsoURL(context));
    }
}
