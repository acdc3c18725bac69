package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services in Robolectric as Android would: each intent the app starts goes to the
 * one instance of its service, made on first use, and the local broadcasts of the given actions
 * are kept for the test.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	
	/**
	 * Copy-on-write, so await can remove an intent while iterating over the list.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	
	private final Map<Class<?>, Service> services = new HashMap<>();
	
	/**
	 * Rises with each start, so every start gets a new id.
	 */
	private int startId;
	
	Host(String... actions)
	{
		// The support library's instance outlives the test's application: each test gets its own.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}
	
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}
	
	void start(Intent intent)
	{
		try
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class);
			// onStartCommand is called directly, and its return value is ignored.
			service(type).onStartCommand(intent, 0, ++startId);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Hands on what the app starts and runs the main looper until the condition holds, for at
	 * most ten seconds.
	 */
	void runUntil(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			Intent started;
			// Intents the app starts are sent through start, so they reach the instance the test
			// holds.
			while ((started = shadowOf(app).getNextStartedService()) != null)
				start(started);
			// Local broadcasts are delivered on the main looper, so they only arrive while it is
			// idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// The short sleep lets worker threads make progress between checks.
			Thread.sleep(5);
		}
		throw new AssertionError("Still waiting; broadcasts: " + broadcasts);
	}
	
	/**
	 * Runs until a broadcast of the action comes, and takes it from the list.
	 */
	Intent await(String action) throws InterruptedException
	{
		Intent[] found = new Intent[1];
		runUntil(() -> {
			for (Intent intent : broadcasts)
			{
				if (action.equals(intent.getAction()))
				{
					// Removed so that a later await for the same action finds the next broadcast,
					// not this one.
					broadcasts.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
