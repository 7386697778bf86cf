/*
 * Activity that lets other code hook its lifecycle. Callers register callbacks into one list per
 * event, and each overridden lifecycle method calls its list in registration order. onCreate also
 * writes this instance, the package name, the version code and name, and the APK path into static
 * fields of com.april.NativeInterface before it runs the create callbacks. Start, resume, restart,
 * new-intent and configuration callbacks run after the superclass method, while pause, stop and
 * destroy callbacks run before it. Activity-result and back-press callbacks can claim their event
 * by returning true, which skips the superclass handling.
 */
package com.fentario.xpromo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.april.IActivityEvents;
import com.april.ICallback;
import com.april.ICallback1;
import com.april.ICallback3;
import com.g5e.KDNativeActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityG5KD extends KDNativeActivity implements IActivityEvents {
	/**
	 * Each list keeps insertion order and allows duplicates, so registering the same callback
	 * twice makes it run twice for every event.
	 */
	public List<ICallback1<Void, Bundle>> callbacksOnCreate;
	public List<ICallback<Void>> callbacksOnStart;
	public List<ICallback<Void>> callbacksOnResume;
	public List<ICallback<Void>> callbacksOnPause;
	public List<ICallback<Void>> callbacksOnStop;
	public List<ICallback<Void>> callbacksOnDestroy;
	public List<ICallback<Void>> callbacksOnRestart;
	public List<ICallback3<Boolean, Integer, Integer, Intent>> callbacksOnActivityResult;
	public List<ICallback1<Void, Intent>> callbacksOnNewIntent;
	public List<ICallback<Boolean>> callbacksOnBackPressed;
	public List<ICallback1<Void, Configuration>> callbacksOnConfigurationChanged;

	public ActivityG5KD() {
		callbacksOnCreate = new ArrayList<>();
		callbacksOnStart = new ArrayList<>();
		callbacksOnResume = new ArrayList<>();
		callbacksOnPause = new ArrayList<>();
		callbacksOnStop = new ArrayList<>();
		callbacksOnDestroy = new ArrayList<>();
		callbacksOnRestart = new ArrayList<>();
		callbacksOnActivityResult = new ArrayList<>();
		callbacksOnNewIntent = new ArrayList<>();
		callbacksOnBackPressed = new ArrayList<>();
		callbacksOnConfigurationChanged = new ArrayList<>();
	}

	/**
	 * Registration only appends to the list, so callbacks run in the order they were registered.
	 */
	public void registerOnCreate(ICallback1<Void, Bundle> callback) {
		callbacksOnCreate.add(callback);
	}
	public void registerOnStart(ICallback<Void> callback) {
		callbacksOnStart.add(callback);
	}
	public void registerOnResume(ICallback<Void> callback) {
		callbacksOnResume.add(callback);
	}
	public void registerOnPause(ICallback<Void> callback) {
		callbacksOnPause.add(callback);
	}
	public void registerOnStop(ICallback<Void> callback) {
		callbacksOnStop.add(callback);
	}
	public void registerOnDestroy(ICallback<Void> callback) {
		callbacksOnDestroy.add(callback);
	}
	public void registerOnRestart(ICallback<Void> callback) {
		callbacksOnRestart.add(callback);
	}
	public void registerOnActivityResult(ICallback3<Boolean, Integer, Integer, Intent> callback) {
		callbacksOnActivityResult.add(callback);
	}
	public void registerOnNewIntent(ICallback1<Void, Intent> callback) {
		callbacksOnNewIntent.add(callback);
	}
	public void registerOnBackPressed(ICallback<Boolean> callback) {
		callbacksOnBackPressed.add(callback);
	}
	public void registerOnConfigurationChanged(ICallback1<Void, Configuration> callback) {
		callbacksOnConfigurationChanged.add(callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is set before super.onCreate, so the static reference already points at this
		// activity while the superclass's create logic runs.
		com.april.NativeInterface.activity = this;
		super.onCreate(savedInstanceState);
		com.april.NativeInterface.packageName = getPackageName();
		// If the lookup throws NameNotFoundException, the version and path fields keep their
		// earlier values and creation carries on.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(com.april.NativeInterface.packageName, 0);
			// PackageInfo holds versionCode as an int, and it is stored here as a decimal string,
			// so 42 becomes "42".
			com.april.NativeInterface.versionCode = Integer.toString(info.versionCode);
			com.april.NativeInterface.versionName = info.versionName;
			com.april.NativeInterface.apkPath = info.applicationInfo.sourceDir;
		} catch(PackageManager.NameNotFoundException e) {}
		// The size is read again on every pass, so a callback that registers another create
		// callback during this loop also has the new one run in the same pass.
		for(int i = 0; i < callbacksOnCreate.size(); i++) callbacksOnCreate.get(i).execute(savedInstanceState);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		for(int i = 0; i < callbacksOnStart.size(); i++) callbacksOnStart.get(i).execute();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		for(int i = 0; i < callbacksOnResume.size(); i++) callbacksOnResume.get(i).execute();
	}
	@Override
	protected void onPause()
	{
		// Teardown events call their callbacks before the superclass method, the reverse of the
		// setup events, which call super first.
		for(int i = 0; i < callbacksOnPause.size(); i++) callbacksOnPause.get(i).execute();
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		for(int i = 0; i < callbacksOnStop.size(); i++) callbacksOnStop.get(i).execute();
		super.onStop();
	}
	@Override
	public void onDestroy()
	{
		for(int i = 0; i < callbacksOnDestroy.size(); i++) callbacksOnDestroy.get(i).execute();
		super.onDestroy();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		for(int i = 0; i < callbacksOnRestart.size(); i++) callbacksOnRestart.get(i).execute();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean intercepted = false;
		// Every callback is called even after one returns true, and intercepted only records
		// whether any did. For example, the results false, true, false give true, so
		// super.onActivityResult is skipped.
		for(int i = 0; i < callbacksOnActivityResult.size(); i++)
			if(callbacksOnActivityResult.get(i).execute(requestCode, resultCode, data)) intercepted = true;
		if(!intercepted) super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		for(int i = 0; i < callbacksOnNewIntent.size(); i++) callbacksOnNewIntent.get(i).execute(intent);
	}
	@Override
	public void onBackPressed()
	{
		boolean intercepted = false;
		// As with activity results, every back-press callback runs, and a single true return is
		// enough to skip the superclass's back handling.
		for(int i = 0; i < callbacksOnBackPressed.size(); i++)
			if(callbacksOnBackPressed.get(i).execute()) intercepted = true;
		if(!intercepted) super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		// Configuration callbacks run only after the superclass has handled the change.
		super.onConfigurationChanged(newConfiguration);
		for(int i = 0; i < callbacksOnConfigurationChanged.size(); i++)
			callbacksOnConfigurationChanged.get(i).execute(newConfiguration);
	}
}
