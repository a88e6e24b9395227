/*
 * Contract for handing a plugin the PluginManager that manages it.
 */
package com.velnerix.dynamicload.internal;

import com.velnerix.dynamicload.Plugin;

public interface Attachable {

    void attach(Plugin plugin, PluginManager pluginManager);
}
