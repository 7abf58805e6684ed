package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valmetra.musictube.standin.YouTubeStandInServer;
import com.valmetra.musictube.utimate.youtube.helper.UltimateMusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the stand-in YouTube server, points the app at it and starts the app through its launcher. */
public abstract class AppTestSupport {

	protected YouTubeStandInServer server;
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() carries the port it chose.
		server = YouTubeStandInServer.start(0);
		// This points all of the app's server calls in the test at this server.
		prefs().edit().putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Starts the launcher for the given variant (0, 1 or 2) and the host it opens. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(int variant, Intent extras) {
		// The launcher reads the variant from this key to choose the host it starts.
		prefs().edit().putInt(AppPreferences.KEY_IS_ENABLE_PLAYER, variant).commit();
		Intent start = extras == null ? new Intent() : extras;
		Activity launcher = Robolectric.buildActivity(UltimateLauncherActivity.class, start).setup().get();
		Intent host = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher started no host", host);
		if (variant == 1) {
			// The stream host binds the player service: the binder it gets is that of the one instance.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), UltimateMusicPlayer.class),
					service(UltimateMusicPlayer.class).onBind(new Intent()));
		}
		// The host is built from the class named in the intent, and with the intent, so its extras
		// reach it.
		T activity = (T) Robolectric.buildActivity(type(host), host).setup().get();
		// Services the host started during setup get their start commands now.
		runServices();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static <C> Class<C> type(Intent intent) {
		try {
			return (Class<C>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The one running instance of a service of the app, created when first asked for. */
	@SuppressWarnings("unchecked")
	protected <S extends Service> S service(Class<S> type) {
		ServiceController<S> controller = (ServiceController<S>) services.get(type);
		// Once created, a service stays in the map for the rest of the test, so later starts reach
		// the same instance.
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return controller.get();
	}

	/** Plays the system's part for the services the app started since: each gets its start command. */
	protected void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service(type(intent));
			// Every start gets flags 0 and startId 1.
			services.get(type(intent)).withIntent(intent).startCommand(0, 1);
		}
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	public static void await(String what, Callable<Boolean> condition) {
		// The limit is 20 seconds, and the condition is checked about every 20 ms after the looper
		// has run dry.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				// idle runs what is queued on the main looper, and background threads post more to
				// it during the sleeps.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by the condition ends the wait at once as a failure.
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper and the background work run for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, without failing.
				return;
			}
		}
	}

	/** The texts of each row of a list, one string a row. */
	public static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// The views are new ones from the adapter, so rows off screen are read too.
			texts(adapter.getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	/** The shown lists of an activity's window, in layout order. */
	public static List<AbsListView> shownLists(Activity activity) {
		List<AbsListView> lists = new ArrayList<AbsListView>();
		collect(activity.getWindow().getDecorView(), lists);
		return lists;
	}

	private static void collect(View view, List<AbsListView> lists) {
		// A hidden view hides its whole subtree, so nothing under it is collected.
		if (!view.isShown()) {
			return;
		}
		// The search does not go inside a list, so nested lists are not collected.
		if (view instanceof AbsListView) {
			lists.add((AbsListView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), lists);
			}
		}
	}

	private static void texts(View view, StringBuilder out) {
		// Only visible, non-empty texts are taken. The separator goes between texts, as in "4:05 |
		// Title".
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(out.length() > 0 ? " | " : "").append(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}
}
