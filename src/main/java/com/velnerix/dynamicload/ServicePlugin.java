package com.velnerix.dynamicload;

/**
 * A service that can be attached to a host (see internal.ServiceAttachable). In this build every
 * service runs in the app's own process, so the type carries no members.
 */
public interface ServicePlugin {
}
