/*
 * Stand-in for the part of the Android system that Robolectric does not play: it binds the app's
 * real DataService when the app binds it, runs the services the app starts (UpdateDataService),
 * starts the activity the app asks for with its intent, hands activity results back to the
 * caller, closes finished activities and lets background work finish. A new host is a new app
 * process: the app's singletons start empty. Intents for other apps (ACTION_VIEW links) are only
 * recorded. The start command and the tests both use it.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveza.sider.services.DataService;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public final class AndroidHost {

	/** One activity of the task, with who started it and how. */
	private static final class Task {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;
		boolean resumed = true;

		Task(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private static final String[] SINGLETONS = { "ArticleDatabase", "InseeDatabase", "ItemDatabase", "OrderDatabase",
			"PackageDatabase", "RepositoryDatabase", "UserDatabase" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Task> tasks = new ArrayList<>();
	private final List<Intent> otherApps = new ArrayList<>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private final PrintStream log;
	private int startId;

	public AndroidHost() {
		this(null);
	}

	/**
	 * @param log where each screen reached is printed, or null
	 */
	public AndroidHost(PrintStream log) {
		this.log = log;
		for (String name : SINGLETONS) {
			try {
				Class<?> type = Class.forName("com.zalveza.sider.databases." + name);
				java.lang.reflect.Field instance = type.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
				// made at once for this process, so that late work of an earlier one can't make it
				type.getMethod("getInstance", android.content.Context.class).invoke(null, app);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// DataService is created and bound at once, before the app asks for it; Android creates a
		// bound service only on its first bindService with BIND_AUTO_CREATE.
		DataService dataService = Robolectric.buildService(DataService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
				dataService.onBind(new Intent(app, DataService.class)));
	}

	/** Starts an activity as the launcher or another app would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		launch(null, intent, -1);
		return (T) top();
	}

	public <T extends Activity> T start(Class<T> activity) {
		return start(new Intent(app, activity));
	}

	/** The activity on top of the task, or null when none is left. */
	public Activity top() {
		return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).controller.get();
	}

	/** Intents that other apps would handle (links, tracking pages), oldest first. */
	public List<Intent> otherAppIntents() {
		return otherApps;
	}

	/** Lets the app run for this long (app time and real time alike). */
	public void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Lets the app run until the condition holds; fails after the timeout. */
	public void runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		step();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + timeoutMillis + " ms; on screen: " + describe(top()));
			}
			step();
		}
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		IntentForResult started;
		// each start, with its request code (-1 when no result is wanted); the list of plain
		// intents, filled first, is kept in step
		while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			launch(top(), started.intent, started.requestCode);
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			run(service);
		}
		closeFinished();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void launch(Activity caller, Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		// Any intent without an explicit component counts as another app's here, whereas Android
		// resolves implicit intents against every app's filters, this app's included.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			otherApps.add(intent);
			print("opens in another app: " + intent);
			return;
		}
		// The existing instance always gets the intent through onNewIntent, unlike Android, which
		// finishes and recreates a standard-mode target unless FLAG_ACTIVITY_SINGLE_TOP is also
		// set.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = tasks.size() - 1; i >= 0; i--) {
				if (tasks.get(i).controller.get().getComponentName().equals(component)) {
					while (tasks.size() > i + 1) {
						close(tasks.remove(tasks.size() - 1));
					}
					Task task = tasks.get(i);
					task.controller.newIntent(intent);
					resume(task);
					return;
				}
			}
		}
		pauseTop();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			tasks.add(new Task(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		print(describe(top()));
	}

	private void pauseTop() {
		if (!tasks.isEmpty()) {
			Task task = tasks.get(tasks.size() - 1);
			// The covered activity is only paused, never stopped; Android also stops it once the
			// new one covers it.
			if (task.resumed && !task.controller.get().isFinishing()) {
				task.controller.pause();
				task.resumed = false;
			}
		}
	}

	private void resume(Task task) {
		if (!task.resumed) {
			task.controller.resume();
			task.resumed = true;
			print(describe(task.controller.get()));
		}
	}

	private void closeFinished() {
		boolean topClosed = false;
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task task = tasks.get(i);
			if (task.controller.get().isFinishing()) {
				topClosed |= i == tasks.size() - 1;
				tasks.remove(i);
				close(task);
				if (task.requestCode >= 0 && task.caller != null && !task.caller.isFinishing()) {
					Activity finished = task.controller.get();
					shadowOf(task.caller).receiveResult(task.intent, shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
			}
		}
		if (topClosed && !tasks.isEmpty()) {
			resume(tasks.get(tasks.size() - 1));
		}
	}

	private void close(Task task) {
		if (task.resumed) {
			task.controller.pause();
		}
		task.controller.stop().destroy();
	}

	private void run(Intent intent) {
		try {
			// Services are never stopped or destroyed here, so one that calls stopSelf keeps its
			// instance and gets later starts through it, where Android would destroy it; startId
			// also counts across all services, where Android numbers each service's starts on its
			// own.
			ServiceController<? extends Service> controller = services.get(intent.getComponent());
			if (controller == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				controller = Robolectric.buildService(type, intent).create();
				services.put(intent.getComponent(), controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void print(String line) {
		if (log != null) {
			log.println(line);
		}
	}

	/** The activity's name and the texts it shows. */
	public static String describe(Activity activity) {
		if (activity == null) {
			return "(no activity)";
		}
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		collectTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectTexts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText().toString().replace('\n', ' ')).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
