/*
 * Checks that StoredData writes values to the app's shared preferences in a form other than the
 * plain text and reads them back unchanged. An unset key must read as null, and CryptUtils.decrypt
 * must give null for input that isn't cipher text.
 */
package me.twig.twigme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import me.twig.twigme.api.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        StoredData.set(context, "uname", "asha@example.com");
        assertEquals("asha@example.com", StoredData.get(context, "uname"));
        // Reads the raw stored string for the same key directly, to show it differs from the plain
        // value.
        String raw = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getString("uname", null);
        assertNotEquals("asha@example.com", raw);
        assertNull(StoredData.get(context, "never-set"));
        assertNull(CryptUtils.decrypt("not a cipher text"));
    }
}
