package com.velnerix.dynamicload.internal;

import android.content.Intent;

/**
 * An intent that names its target by plugin package and class. PluginManager turns the class into
 * the component of this app before starting it.
 */
public class WXIntent extends Intent {

    private String mPluginPackage;
    private String mPluginClass;

    public WXIntent(String pluginPackage, String pluginClass) {
        mPluginPackage = pluginPackage;
        mPluginClass = pluginClass;
    }

    public WXIntent(String pluginPackage, Class<?> clazz) {
        this(pluginPackage, clazz.getName());
    }

    /**
     * Copies action, data, extras and component of the given intent. Without a plugin class, the
     * component's class is the target.
     */
    public WXIntent(Intent intent) {
        super(intent);
    }

    public void setPluginPackage(String pluginPackage) {
        mPluginPackage = pluginPackage;
    }

    public void setPluginClass(Class<?> clazz) {
        mPluginClass = clazz.getName();
    }

    public String getPluginClass() {
        if (mPluginClass == null && getComponent() != null) {
            return getComponent().getClassName();
        }
        return mPluginClass;
    }
}
