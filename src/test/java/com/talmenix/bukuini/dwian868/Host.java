/*
 * One Host is created per test, before the test touches the app. The constructor clears static
 * state, starts the file server once for the whole JVM, and builds AudioService and
 * AudioCacheService up front, so that binds, service() and later started intents all reach the
 * same instances. Tests then use deliver when a worker must stay busy mid-step, or settle to run
 * everything until no intent is queued and no worker had work.
 */
package com.talmenix.bukuini.dwian868;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

import stub.StubServer;

/**
 * Does the Android host's part under Robolectric, which starts and binds no service by itself:
 * it creates the bound services and hands their binders to bindService, delivers each started
 * intent to its service (one live instance per class, as the system keeps it), waits for the
 * IntentService workers and runs the main looper. It also plays the device's part (mounted
 * storage, media durations for MediaPlayer) and keeps the stand-in server of stubs/ running.
 * Nothing of the app's own work is done here.
 */
public final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * There is one controller per service class. deliver replaces an entry whose service has
	 * stopped itself.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The id keeps rising across all services, so each onStartCommand gets a new one.
	 */
	private int startId;
	/** Each track's length as the device's player reports it. */
	public static final int TRACK_MILLIS = 1000;

	/**
	 * The server is static, so it is shared by every Host in the JVM and started at most once.
	 */
	private static StubServer server;

	public Host()
	{
		// A fresh process: no local broadcast receivers or cache maps left from an earlier one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// A device with its shared storage mounted, whose player knows each track's length
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source is given the same info, so each track lasts TRACK_MILLIS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		startServer();
		bindable(AudioService.class, "com.talmenix.bukuini.dwian868.audio.action.START",
				"com.talmenix.bukuini.dwian868.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.talmenix.bukuini.dwian868.AudioCache.action.START");
	}

	/** Creates the service and answers the screens' bind intents (by action) with its binder. */
	private void bindable(Class<? extends Service> cls, String... actions)
	{
		ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
		running.put(cls, controller);
		ComponentName component = new ComponentName(app, cls);
		// onBind is called once, and that one binder answers every action listed for the class.
		IBinder binder = controller.get().onBind(new Intent(app, cls));
		for(String action : actions)
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, app, cls), component, binder);
		}
	}

	private static synchronized void startServer()
	{
		// After a successful start, later Hosts do nothing here.
		if(server != null) return;
		try
		{
			server = new StubServer(StubServer.PORT, new File("stubs/files")).start();
		}
		catch(BindException e)
		{
			// Another run on this machine serves the same files already
		}
		catch(IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Starts a screen the way a launcher does, and lets it settle. */
	public <T extends Activity> ActivityController<T> start(Class<T> screen)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> controller = running.get(cls);
		// This is null for a class that was neither made bindable nor ever delivered an intent.
		return controller == null ? null : (T) controller.get();
	}

	/** Delivers the started intents without waiting for the workers. */
	public void deliver()
	{
		Intent intent;
		// getNextStartedService removes each intent from the queue, unlike the peek in settle.
		// Every started intent must name its class in its component.
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				ServiceController<? extends Service> controller = running.get(cls);
				// A service that has stopped itself is replaced by a fresh instance, as the system
				// would create one for the next start.
				if((controller == null) || shadowOf(controller.get()).isStoppedBySelf())
				{
					controller = Robolectric.buildService(cls).create();
					running.put(cls, controller);
				}
				controller.get().onStartCommand(intent, 0, ++startId);
			}
			catch(ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Delivers started intents, waits for the workers and runs the main looper until all is quiet. */
	public void settle()
	{
		// settle gives up silently after 50 rounds, even if intents are still queued.
		for(int round = 0; round < 50; ++round)
		{
			// The main looper runs first, because its posted work may start services that this
			// round should see.
			shadowOf(Looper.getMainLooper()).idle();
			if(shadowOf(app).peekNextStartedService() == null && !awaitWorkers()) return;
			deliver();
		}
	}

	/** Waits for every running IntentService worker; true when one of them had work. */
	public boolean awaitWorkers()
	{
		boolean worked = false;
		for(ServiceController<? extends Service> controller : running.values())
		{
			Service service = controller.get();
			// Only IntentService has a worker looper to wait for; other services are skipped.
			if(!(service instanceof IntentService)) continue;
			Looper looper = workerLooper((IntentService) service);
			if((looper != null) && !shadowOf(looper).isIdle())
			{
				// idle returns once the worker's queued work is done, which may itself queue
				// further started intents.
				shadowOf(looper).idle();
				worked = true;
			}
		}
		// Running the main looper again handles whatever the workers posted back to it.
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	private static Looper workerLooper(IntentService service)
	{
		try
		{
			// mServiceLooper is a private field of IntentService and is read by reflection.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
