/*
 * Application subclass that enables MultiDex before the app's classes load and keeps static
 * references to the app resources and context. On creation it forces the core singleton into
 * existence, runs the startup tasks, and then does the same for the component manager.
 */
package com.draletro.dosendev;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context context;

	private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Reads the singleton instances so they are created at startup
		CoreManager coreManager = CoreManager.Holder.INSTANCE;
		StartupTasks.run();
		ComponentManager componentManager = ComponentManager.Holder.INSTANCE;
    }
}
