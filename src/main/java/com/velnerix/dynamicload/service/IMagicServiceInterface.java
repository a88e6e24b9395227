/*
 * Declares a single method that takes an activity, a path and a report URL.
 */
package com.velnerix.dynamicload.service;

import android.app.Activity;

public interface IMagicServiceInterface {
	void magicRecInit(Activity activity, String path, String reportUrl);
}
