/*
 * Acts as Unity's host for the plug-ins on Robolectric, driven by a text file of calls. run
 * prepares the device, starts UnityPluginActivity and hands each call line to call, printing the
 * result and idling the main looper before the next line. call resolves a constructor, method or
 * field by reflection and keeps one instance per class in instances, so later instance calls on
 * that class reuse it. pick, convert and value turn the text arguments into the parameters the
 * chosen member needs.
 */
package com.draderel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Unity's part and no more: starts UnityPluginActivity on Robolectric's device and runs each
 * line of a calls file, class|member|arg|arg..., as Unity's AndroidJavaClass and AndroidJavaObject
 * do. Started by: mvn -B test -Dtest=UnityHostExample -Dcalls=FILE (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * One object per class: "new" replaces it, and instance creates one with no arguments the
	 * first time it is needed.
	 */
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	@Test
	public void run() throws Exception {
		// Sends the device log to stdout, so plug-in logging is printed in between the call
		// results.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		// What a phone has and Robolectric lacks: a battery, and the store's billing service.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
		// Read relative to the working directory and handed to the billing service bound below.
		String products = new String(Files.readAllBytes(Paths.get("example/products.json")), "UTF-8");
		// The action and package match what IabHelper.startSetup binds, so its bindService reaches
		// this service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(products));
		// Runs AsyncTask work inline on the calling thread, so it finishes within the call that
		// started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// setup() drives create, start and resume before any line runs, so plug-ins registered by
		// the calls miss those three callbacks.
		ActivityController<UnityPluginActivity> controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			// The limit of -1 keeps trailing empty fields; "a.B|m|1|" gives args ["1", ""], not
			// ["1"].
			String[] parts = line.split("\\|", -1);
			Object result = call(Class.forName(parts[0]), parts[1], Arrays.copyOfRange(parts, 2, parts.length));
			System.out.println(">> " + line + " -> " + result);
			// Runs whatever the call posted to the main looper, such as queryInventoryAsync's
			// work, before the next line.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Lets registered plug-ins receive onPause, onStop and onDestroy at the end.
		controller.pause().stop().destroy();
	}

	private Object call(Class<?> type, String member, String[] args) throws Exception {
		if (member.equals("new")) {
			Constructor<?> constructor = (Constructor<?>) pick(type.getDeclaredConstructors(), member, args.length);
			constructor.setAccessible(true);
			instances.put(type, constructor.newInstance(convert(constructor, args)));
			return instances.get(type);
		}
		// Each class level is searched methods first, then fields; a field in a subclass is found
		// before a same-named method in a superclass.
		for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
			Method method = (Method) pick(owner.getDeclaredMethods(), member, args.length);
			if (method != null) {
				method.setAccessible(true);
				// The instance is always that of the requested type, not of the class that
				// declares the method.
				return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance(type), convert(method, args));
			}
			for (Field field : owner.getDeclaredFields()) {
				if (field.getName().equals(member)) {
					field.setAccessible(true);
					Object target = Modifier.isStatic(field.getModifiers()) ? null : instance(type);
					// Sets the field to the first argument, converted, and returns the value read
					// back; a field line needs at least one argument.
					field.set(target, value(field.getType(), args[0]));
					return field.get(target);
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + member);
	}

	/** The member of that name taking that many args; of several, the one needing fewest proxies. */
	private static Executable pick(Executable[] candidates, String name, int count) {
		// Constructors match on count alone; among equal proxy counts the first in reflection
		// order is kept. Example: f(String, Runnable) and f(String, String) with two args picks
		// the second, needing no proxy.
		Executable best = null;
		int bestProxies = Integer.MAX_VALUE;
		for (Executable candidate : candidates) {
			int params = candidate.getParameterCount();
			// A varargs member fits any count from its fixed parameters upward; e.g. g(String,
			// String...) fits one argument or more.
			boolean fits = candidate.isVarArgs() ? count >= params - 1 : count == params;
			if ((candidate instanceof Constructor || candidate.getName().equals(name)) && fits) {
				int proxies = 0;
				for (Class<?> param : candidate.getParameterTypes()) {
					proxies += param.isInterface() ? 1 : 0;
				}
				if (proxies < bestProxies) {
					best = candidate;
					bestProxies = proxies;
				}
			}
		}
		return best;
	}

	private Object instance(Class<?> type) throws Exception {
		if (!instances.containsKey(type)) {
			// Needs a constructor that takes no arguments.
			call(type, "new", new String[0]);
		}
		return instances.get(type);
	}

	private static Object[] convert(Executable executable, String[] args) {
		Class<?>[] types = executable.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			boolean rest = executable.isVarArgs() && i == types.length - 1;
			// The varargs slot receives the remaining texts as a String[], which fits only a
			// String varargs parameter.
			values[i] = rest ? Arrays.copyOfRange(args, i, args.length) : value(types[i], args[i]);
		}
		return values;
	}

	/** Unity's conversions: text to the parameter's type, its activity for a Context, a proxy for an interface. */
	private static Object value(Class<?> type, String text) {
		if (type == int.class) {
			return Integer.parseInt(text);
		} else if (type == long.class) {
			return Long.parseLong(text);
		} else if (type == boolean.class) {
			// parseBoolean gives true only for "true" in any case; any other text is false.
			return Boolean.parseBoolean(text);
		} else if (type == byte.class) {
			return Byte.parseByte(text);
		} else if (Context.class.isAssignableFrom(type)) {
			// The text is ignored; every Context parameter gets Unity's current activity.
			return UnityPlayer.currentActivity;
		} else if (type.isInterface()) {
			return proxy(type, text);
		}
		// Any other type receives the text itself, except the exact text "null", which becomes
		// null.
		return text.equals("null") ? null : text;
	}

	/** Unity's AndroidJavaProxy: prints each call it receives, with its arguments. */
	private static Object proxy(Class<?> type, final String name) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// toString, equals and hashCode are answered by the name string, so the proxy
				// prints as its name.
				return method.invoke(name, args);
			}
			System.out.println(">> " + name + "." + method.getName() + Arrays.toString(args));
			// Every other call returns null, which only fits void or object return types.
			return null;
		});
	}
}
