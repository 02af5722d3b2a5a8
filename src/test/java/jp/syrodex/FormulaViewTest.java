/*
 * Robolectric tests that start FormulaView instances against the local AdServer made in setUp,
 * then check the requests it records and what each view shows or opens. Views go through
 * started(), which sizes and starts them and keeps them in views so tearDown stops each one before
 * the server. Requests are read from server.queries, one decoded parameter map per request. Every
 * wait goes through await, which polls while running the main looper's queued tasks so posted work
 * can complete.
 */
package jp.syrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.syrodex.stub.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormulaViewTest {
	private Application app;
	private AdServer server;
	private final List<FormulaView> views = new ArrayList<FormulaView>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new AdServer();
	}

	@After
	public void tearDown() {
		for (FormulaView view : views) view.stop();
		server.stop();
	}

	/**
	 * Records the view for tearDown before starting it, so it is stopped even when the test fails
	 * partway.
	 */
	private FormulaView started(FormulaView view) {
		views.add(view);
		// With left and top at 0, this gives a 320 by 50 area, so x=400 in
		// tapInsideOpensTheLandingPage falls outside the view and x=10 inside.
		view.setRight(320);
		view.setBottom(50);
		view.start();
		return view;
	}

	private FormulaView fromLayout() {
		// Looks up the layout named ad by name; getIdentifier gives 0 when no such layout exists.
		int id = app.getResources().getIdentifier("ad", "layout", "jp.syrodex");
		return (FormulaView) LayoutInflater.from(app).inflate(id, null);
	}

	/**
	 * Checks the condition, then sleeps 50 ms and idles the main looper until it holds, failing
	 * once 15 seconds have passed.
	 */
	private void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Waits for a request whose sak matches, then returns the first such request; later ones with
	 * the same sak are ignored.
	 */
	private Map<String, String> query(String sak) throws Exception {
		await(() -> server.queries.stream().anyMatch(q -> sak.equals(q.get("sak"))));
		return server.queries.stream().filter(q -> sak.equals(q.get("sak"))).findFirst().get();
	}

	@Test
	public void layoutViewAsksForItsSpot() throws Exception {
		started(fromLayout());
		assertEquals("7", query("layoutKey").get("asid"));
	}

	@Test
	public void codeViewAsksForItsSpotWithTheInstallUidAndAgent() throws Exception {
		started(new FormulaView(app, "codeKey", 3));
		started(fromLayout());
		Map<String, String> code = query("codeKey");
		assertEquals("3", code.get("asid"));
		assertEquals(36, code.get("uid").length());
		// Both views send the same uid, because it comes from the one row stored per install
		// rather than from each view.
		assertEquals(code.get("uid"), query("layoutKey").get("uid"));
		assertEquals(new WebView(app).getSettings().getUserAgentString(), code.get("ua"));
	}

	@Test
	public void showsTheCreativeOrNothingWithoutAnAd() throws Exception {
		// Only key/1 has an ad, so the view for asid 2 gets the empty object {} as its answer.
		server.put("key", "1", "ads.example/a.png", "shop.example", 30, 640);
		FormulaView ad = started(new FormulaView(app, "key", 1));
		FormulaView none = started(new FormulaView(app, "key", 2));
		await(() -> "http://ads.example/a.png".equals(shadowOf(ad).getLastLoadedUrl()));
		// Turning on the wide viewport marks the point after which the empty answer has been
		// handled, so a null last URL means nothing was loaded.
		await(() -> none.getSettings().getUseWideViewPort());
		assertNull(shadowOf(none).getLastLoadedUrl());
	}

	@Test
	public void rotatesUntilStoppedWithOneLoop() throws Exception {
		server.put("key", "1", "ads.example/a.png", "shop.example", 1, 640);
		FormulaView view = started(new FormulaView(app, "key", 1));
		// A second start on an already running view must not add a fetch loop, which the single
		// query after 500 ms confirms.
		view.start();
		await(() -> shadowOf(view).getLastLoadedUrl() != null);
		Thread.sleep(500);
		assertEquals(1, server.queries.size());
		// 最初の取得後は10秒、その後は応答の間隔で再取得
		await(() -> server.queries.size() == 2);
		long second = System.currentTimeMillis();
		await(() -> server.queries.size() == 3);
		// The ad's rotation_interval of 1 second sets the third fetch well inside this 3-second
		// bound.
		assertTrue(System.currentTimeMillis() - second < 3000);
		view.stop();
		Thread.sleep(2500);
		// After stop, no further request arrives within 2.5 seconds, longer than the 1-second
		// interval.
		assertEquals(3, server.queries.size());
		// 間隔内に止めて再開しても取得の流れは一つだけ
		view.start();
		await(() -> server.queries.size() == 4);
		view.stop();
		view.start();
		Thread.sleep(2500);
		view.stop();
		Thread.sleep(1500);
		// Seven means three more requests arrived after the fourth, from the restarted run, before
		// this check.
		assertEquals(7, server.queries.size());
	}

	@Test
	public void tapInsideOpensTheLandingPage() throws Exception {
		server.put("key", "1", "ads.example/a.png", "shop.example/item", 30, 640);
		FormulaView view = started(new FormulaView(app, "key", 1));
		await(() -> shadowOf(view).getLastLoadedUrl() != null);
		// Taps at x=400, outside the 320-wide view, so no activity may start.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 400, 10, 0));
		assertNull(shadowOf(app).getNextStartedActivity());
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/item", intent.getDataString());
		// Only FLAG_ACTIVITY_NEW_TASK is set, since the view was built with the application as its
		// context rather than an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}
}
