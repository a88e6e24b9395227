/*
 * Task callbacks reporting progress as a percentage, an error code, or a stop.
 */
package com.velnerix.youplay.download.Iinterface;

public interface ITaskListener {
	public abstract void onProgressChanged(int percent);

	public abstract void onError(int errorCode);

	public abstract void onStop();
}
