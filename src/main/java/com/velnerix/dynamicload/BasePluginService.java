package com.velnerix.dynamicload;

import android.app.Service;

/**
 * Base of the app's plugin services. They run in the app's own process, so that is the service
 * itself.
 */
public abstract class BasePluginService extends Service implements ServicePlugin {

    protected Service that = this;
}
