/*
 * Registration points for the game to hook the activity's lifecycle, results, new intents, back
 * presses and configuration changes. Each call adds one callback, and the tests show that all
 * callbacks for an event run in the order they were registered.
 */
package com.april;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lets the game register callbacks for the activity's lifecycle events.
 */
public interface IActivityEvents
{
	void registerOnCreate(ICallback1<Void, Bundle> callback);
	void registerOnStart(ICallback<Void> callback);
	void registerOnResume(ICallback<Void> callback);
	void registerOnPause(ICallback<Void> callback);
	void registerOnStop(ICallback<Void> callback);
	void registerOnDestroy(ICallback<Void> callback);
	void registerOnRestart(ICallback<Void> callback);
	void registerOnActivityResult(ICallback3<Boolean, Integer, Integer, Intent> callback);
	void registerOnNewIntent(ICallback1<Void, Intent> callback);
	/**
	 * A callback returning true stops the default back handling, but callbacks registered after it
	 * still run.
	 */
	void registerOnBackPressed(ICallback<Boolean> callback);
	void registerOnConfigurationChanged(ICallback1<Void, Configuration> callback);
}
