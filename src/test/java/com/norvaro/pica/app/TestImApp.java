package com.norvaro.pica.app;

import android.content.pm.ProviderInfo;

import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.app.im.provider.ImpsProvider;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;

/**
 * The app as Robolectric starts it for each test (Robolectric takes "Test" + the manifest's
 * application class). The tests of a class share one JVM: a thread the previous test left running
 * can reach the content provider between two tests, and Robolectric then binds the provider to
 * the previous test's app and database. So each app binds the provider to itself first, and
 * signs its connections out when its test ends.
 */
public class TestImApp extends ImApp implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = Imps.AUTHORITY;
        ImpsProvider provider = new ImpsProvider();
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(Imps.AUTHORITY, provider);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        stopService();
    }
}
