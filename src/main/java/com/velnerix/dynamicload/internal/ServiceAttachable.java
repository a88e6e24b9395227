/*
 * Service counterpart of Attachable, binding a ServicePlugin to its PluginManager.
 */
package com.velnerix.dynamicload.internal;

import com.velnerix.dynamicload.ServicePlugin;

public interface ServiceAttachable {

    void attach(ServicePlugin plugin, PluginManager pluginManager);
}
