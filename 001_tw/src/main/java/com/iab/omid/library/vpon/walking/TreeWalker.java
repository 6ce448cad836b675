/*
 * Runs a repeating walk over tracked Android views on the main thread, builds JSON for them,
 * passes the results to e and reports each pass's duration and visit count to loggers. c() creates
 * handler i, which posts j at once and k after 200 ms. While i is set, k reposts j and then
 * itself. k() clears i to end that loop. Each pass resets the counters, runs l() and then reports
 * timing. e passes this walker to the builder as its a.a_2 callback.
 */
package com.iab.omid.library.vpon.walking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.iab.omid.library.vpon.c.a;
import com.iab.omid.library.vpon.d.d;
import com.iab.omid.library.vpon.d.f;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TreeWalker implements a.a_2 {

	public interface TreeWalkerTimeLogger {
		public void a(int calls, long millis);
	}

	public interface TreeWalkerNanoTimeLogger extends TreeWalkerTimeLogger {
		public void b(int calls, long nanos);
	}

	/**
	 * The j runnable always walks this shared instance.
	 */
	public static TreeWalker g = new TreeWalker();

	public static Handler h = new Handler(Looper.getMainLooper());

	/**
	 * Stays non-null only while the schedule runs, and k checks it before reposting.
	 */
	public static Handler i = null;

	public static final Runnable j = new Runnable() {
		@Override 
		public void run() {
			TreeWalker.j(TreeWalker.p());
		}
	};
	// Posts one walk and schedules itself again after 200 ms while the timer handler is set.
	public static final Runnable k = new Runnable() {
		@Override 
		public void run() {
			if (m() != null) {
				m().post(n());
				m().postDelayed(o(), 200);
			}
		}
	};

	public List<TreeWalkerTimeLogger> a = new ArrayList<TreeWalkerTimeLogger>();

	public int b_3;

	public long f_2;

	public a_2 d_2 = new a_2();
	public com.iab.omid.library.vpon.c.b c_3 = new com.iab.omid.library.vpon.c.b();
	public b e = new b(new com.iab.omid.library.vpon.walking.a.c());

	/**
	 * Every logger gets milliseconds, truncated, so 2,500,000 ns is reported as 2. Loggers that
	 * implement the nano interface also get the raw nanoseconds.
	 */
	private void d(long nanos) {
		if (a.size() > 0) {
			for (TreeWalkerTimeLogger logger : a) {
				logger.a(b_3, TimeUnit.NANOSECONDS.toMillis(nanos));

				if (logger instanceof TreeWalkerNanoTimeLogger) {
					((TreeWalkerNanoTimeLogger) logger).b(b_3, nanos);
				}
			}
		}
	}

	private void e(View rootView, a builder, JSONObject json, c viewRole) {
		builder.a(rootView, json, this, viewRole == c.PARENT_VIEW);
	}

	private void f(String stateID, View view, JSONObject json) {
		a builder = c_3.b();
		
		String viewState = d_2.b(stateID);
		
		if (viewState != null) {
			JSONObject stateJson = builder.a(view);
			
			com.iab.omid.library.vpon.d.b.f(stateJson, stateID);
			com.iab.omid.library.vpon.d.b.k(stateJson, viewState);
			com.iab.omid.library.vpon.d.b.h(json, stateJson);
		}
	}

	/**
	 * When d_2 returns a state id, only that id is written, and the caller skips the info and the
	 * child walk for this view.
	 */
	private boolean g(View view, JSONObject json) {
		String viewStateId = d_2.a(view);
		
		if (viewStateId != null) {
			com.iab.omid.library.vpon.d.b.f(json, viewStateId);
			d_2.m();
			return true;
		}
		
		return false;
	}

	private void i(View view, JSONObject json) {
		a_2.a info = d_2.g(view);
		
		if (info != null) {
			com.iab.omid.library.vpon.d.b.e(json, info);
		}
	}

	public static void j(TreeWalker walker) {
		walker.q();
	}

	public static Handler m() {
		return i;
	}

	public static Runnable n() {
		return j;
	}

	public static Runnable o() {
		return k;
	}

	public static TreeWalker p() {
		return g;
	}

	/**
	 * The counters must reset before the walk, and the elapsed time is taken after it.
	 */
	private void q() {
		r();
		l();
		s();
	}

	private void r() {
		b_3 = 0;
		f_2 = d.a();
	}

	private void s() {
		long now = d.a();

		d(now - f_2);
	}

	public static b b(TreeWalker walker) {
		return walker.e;
	}

	/**
	 * The null check stops a repeat call from starting a second, overlapping schedule.
	 */
	private void t() {
		if (i == null) {
			i = new Handler(Looper.getMainLooper());

			i.post(j);
			i.postDelayed(k, 200);
		}
	}

	/**
	 * Once i is null, a pending k run finds no handler and does not repost.
	 */
	private void u() {
		if (i != null) {
			i.removeCallbacks(k);
			i = null;
		}
	}

	@Override
	public void a(View view, a builder, JSONObject json) {
		if (!f.d(view)) {
			return;
		}

		// Underlying views are dropped before any JSON is made, so b_3 counts only views that pass
		// both checks.
		c viewRole = d_2.i(view);

		if (viewRole == c.UNDERLYING_VIEW) {
			return;
		}

		JSONObject json2 = builder.a(view);

		com.iab.omid.library.vpon.d.b.h(json, json2);

		if (!g(view, json2)) {
			i(view, json2);
			e(view, builder, json2, viewRole);
		}
		
		b_3++;
	}

	public void c() {
		t();
	}

	/**
	 * Stops the schedule, drops all loggers, then runs e.c() through main-looper handler h.
	 */
	public void h() {
		k();
		a.clear();

		h.post(new Runnable() {
			@Override
			public void run() {
				b(TreeWalker.this).c();
			}
		});
	}

	public void k() {
		u();
	}

	public void l() {
		// Every pass is bracketed by d_2.j() here and d_2.l() at the end.
		d_2.j();
		
		long timeVal = d.a();
		a builder = c_3.a();
		
		// Each state id gets its own JSON and a one-element id set. All of them share timeVal,
		// which is taken once before the loop.
		if (d_2.h().size() > 0) {
			for (String viewId : d_2.h()) {
				JSONObject json = builder.a(null);
				
				f(viewId, d_2.f(viewId), json);
				com.iab.omid.library.vpon.d.b.d(json);
				
				HashSet<String> viewIdSet = new HashSet<String>();
				viewIdSet.add(viewId);
				
				e.e(json, viewIdSet, timeVal);
			}
		}

		// With parent views, a walk from a null root in the PARENT_VIEW role fills json. Otherwise
		// e.c() runs instead.
		if (d_2.c().size() > 0) {
			JSONObject json = builder.a(null);
			
			e(null, builder, json, c.PARENT_VIEW);
			com.iab.omid.library.vpon.d.b.d(json);
			e.d(json, d_2.c(), timeVal);
		} else {
			e.c();
		}

		d_2.l();
	}
}
