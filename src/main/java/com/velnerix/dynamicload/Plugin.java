package com.velnerix.dynamicload;

/**
 * A screen that can be attached to a host (see internal.Attachable). In this build every screen
 * runs in the app's own process, so the type carries no members.
 */
public interface Plugin {
}
