/*
 * Checks app storage without any servers. The mPref typed values must round trip and fall back to
 * the given default. Provider settings written through one QueryMap must be read back by a fresh
 * one. Resetting the provider settings must clear them while the app preferences survive. The
 * map-to-string-array encoding must round trip.
 */
package com.norvaro.pica.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void preferencesRoundTripAndFallBackToTheDefault() {
        // "n" has not been stored yet, so the default comes back; the second put then overwrites
        // the first.
        assertEquals(7, mPref.getInt("n", 7));
        mPref.putInt("n", 3);
        mPref.putInt("n", 4);
        assertEquals(4, mPref.getInt("n", 7));
        // 1L << 40 is 1099511627776, beyond the int range, so this shows the long is stored whole.
        mPref.putLong("l", 1L << 40);
        assertEquals(1L << 40, mPref.getLong("l", 0));
        mPref.putFloat("f", 2.5f);
        assertEquals(2.5f, mPref.getFloat("f", 0), 0);
        // A Cyrillic value checks that non-ASCII text survives.
        mPref.putString("s", "мн");
        assertEquals("мн", mPref.getString("s", null));
        mPref.remove("s");
        assertEquals("d", mPref.getString("s", "d"));
    }

    @Test
    public void providerSettingsWriteThroughAndResetKeepsAppPreferences() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Imps.ProviderSettings.QueryMap settings = query(cr, 1);
        settings.setDomain("chat.messenger.example");
        settings.setPort(5222);
        settings.setRequireTls(true);
        settings.setAllowPlainAuth(false);
        // Closed and reopened, so the asserts read from the provider rather than from the same
        // in-memory map.
        settings.close();
        mPref.putString("app_locale", "en");

        settings = query(cr, 1);
        assertEquals("chat.messenger.example", settings.getDomain());
        assertEquals(5222, settings.getPort());
        assertTrue(settings.getRequireTls());
        assertFalse(settings.getAllowPlainAuth());
        settings.close();

        // After the reset the domain is gone, while app_locale, stored through mPref, must remain.
        ImApp.getInstance().resetProviderSettings();
        settings = query(cr, 1);
        assertNull(settings.getDomain());
        settings.close();
        assertEquals("en", mPref.getString("app_locale", null));
    }

    /**
     * Wraps a cursor over the name/value rows of the provider with this id.
     */
    private static Imps.ProviderSettings.QueryMap query(ContentResolver cr, long provider) {
        Cursor c = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {"name", "value"}, "provider=?",
                new String[] {String.valueOf(provider)}, null);
        return new Imps.ProviderSettings.QueryMap(c, cr, provider, false, null);
    }

    @Test
    public void queryMapsSurviveTheArrayEncoding() {
        Map<String, String> in = new LinkedHashMap<>();
        in.put("class", "event");
        in.put("cmd", "s_event_creategroup");
        // An empty value must come back as empty, and a null array decodes to null.
        in.put("name", "");
        assertEquals(in, GlobalFunc.stringArrayToMap(GlobalFunc.mapToStringArray(in)));
        assertNull(GlobalFunc.stringArrayToMap(null));
    }
}
