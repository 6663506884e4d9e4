/*
 * Runs on every test's application create: the superclass setup first, then FileProvider's private
 * static map is emptied by reflection before any test code runs.
 */
package com.brilaria.nav.ges;

import android.app.Application;
import android.support.v4.content.FileProvider;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The tests' application. Robolectric gives each test its own data folder in one process, while
 * FileProvider keeps the files folder it met first in a static cache; a new test starts with it
 * cleared, as a new process of the app would.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A FileProvider with no sCache field fails the test at startup instead of letting
            // tests share stale roots.
            throw new IllegalStateException(e);
        }
    }
}
