package com.velnerix.dynamicload.internal;

/**
 * A loaded plugin. Plugins are classes of this app, so its class loader is the app's.
 */
public class PluginPackage {

    public final ClassLoader classLoader;

    PluginPackage(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
