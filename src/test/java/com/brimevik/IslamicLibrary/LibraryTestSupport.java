package com.brimevik.IslamicLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brimevik.IslamicLibraryMain.favouritebook.Utils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.BookServer;

/** Starts the stand-in book server, points Utils.server at it and resets the app's shared state. */
public abstract class LibraryTestSupport {
	/**
	 * The server is shared by every test of a class, started once before them and stopped after
	 * them.
	 */
	static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.start(new File(System.getProperty("stubs.data", "stubs/data")));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetState() {
		// Tests change Utils.server, so it is set back before each one.
		Utils.server = server.base();
		// These lists and flags are static and would otherwise carry one test's catalogue and
		// favourites into the next.
		Utils.categories.clear();
		Utils.UrduBooks.clear();
		Utils.EnglishAndArabicBooks.clear();
		Utils.name.clear();
		Utils.desc.clear();
		Utils.flag.clear();
		FragmentMain.favouriteAdded = 0;
		FragmentMain.favouriteRemoved = 0;
	}

	/** Runs the main looper, with background work going on, until done holds. */
	static void waitFor(BooleanSupplier done) {
		// Twenty seconds at most, then the test fails as timed out.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Running the looper lets results posted from background threads arrive, and the short
			// sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app from its launcher activity and waits until Splash hands on to FragmentMain. */
	static Splash startSplash() {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> splash.isFinishing());
		return splash;
	}

	static FragmentMain startMain() {
		ActivityController<FragmentMain> main = Robolectric.buildActivity(FragmentMain.class).setup();
		// This runs work posted during setup before the activity is used.
		shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}
}
