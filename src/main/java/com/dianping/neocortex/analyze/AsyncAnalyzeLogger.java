/*
 * Samples servlet requests and hands their analysis data to one AnalyzePublisher, which runs on a
 * single-thread executor started when the class loads. log() runs on the request thread. It copies
 * the relevant cookies, headers, facade entries and module names into an AnalyzeData, offers it to
 * the shared queue and counts it. Once the count reaches the threshold, it resets the count and
 * notifies the publisher under the shared lock. close() stops the publisher and the executor.
 */
package com.dianping.neocortex.analyze;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.springframework.util.CollectionUtils;

public class AsyncAnalyzeLogger {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(AsyncAnalyzeLogger.class);

	/**
	 * Zero means the configured queue size from ConfigurableSettings is read on each log call
	 * instead.
	 */
	private static int threshold = 0;

	private static byte[] lock = new byte[0];

	private static AnalyzePublisher publisher;

	private static ConcurrentLinkedQueue<AnalyzeData> queue;

	/**
	 * Counts entries offered since the last wake-up, not the queue length; it is reset to zero
	 * under the lock when the publisher is notified.
	 */
	private static AtomicInteger qSize = new AtomicInteger(0);

	private static AtomicBoolean isClosed = new AtomicBoolean(false);

	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	private AsyncAnalyzeLogger() {

	}

	static {
		queue = new ConcurrentLinkedQueue<AnalyzeData>();
		publisher = new AnalyzePublisher(lock, queue);
		executor.execute(publisher);
	}

	public static void setThreshold(int threshold) {
		AsyncAnalyzeLogger.threshold = threshold;
	}

	/**
	 * Runs once; later calls do nothing. Closes the publisher and interrupts its wait, so its
	 * thread and connections are released.
	 */
	public static void close() {
		if (!isClosed.get()) {
			try {
				publisher.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
			executor.shutdownNow();
			isClosed.set(true);
		}
	}

	public static void log(HttpServletRequest request,
			Collection<Facade> facades, Collection<CortexModule> modules) {

		// only a sampled share of requests is logged
		if (RandomUtils.nextInt(100) >= ConfigurableSettings.getInstance()
				.getAnalyzeProfileRate())
			return;
		// With a rate of 30, nextInt(100) returns 0 to 99 and only 0 to 29 pass, so about 30 in
		// 100 calls continue; a rate of 0 logs nothing.
		if (request == null || CollectionUtils.isEmpty(facades)
				|| CollectionUtils.isEmpty(modules))
			return;

		try {
			AnalyzeData data = new AnalyzeData();

			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (StringUtils.equals(cookie.getName(), "_hc.s")) {
						data.setSession(cookie);
					} else if (StringUtils.equals(cookie.getName(), "_hc.v")) {
						data.setVisitorId(cookie);
					} else if (StringUtils.equals(cookie.getName(), "dper")) {
						data.setDper(cookie);
					} else if (StringUtils.equals(cookie.getName(), "cy")) {
						// An empty cy cookie value is stored as "0".
						data.setCy(StringUtils.defaultIfEmpty(cookie.getValue(), "0"));
					}
				}
			}
			Collection<String> fds = Lists.newArrayListWithCapacity(facades
					.size());
			Collection<String> mds = Lists.newArrayListWithCapacity(modules
					.size());
			for (Facade f : facades)
				fds.add(f.getEntry());
			for (CortexModule m : modules)
				mds.add(m.toString());

			data.setFacades(fds);
			data.setModules(mds);
			data.setRequestUrl(StringUtils.defaultIfEmpty(request.getRequestURL().toString(), ""));
			// Each header lookup falls back to the upper-case name only when the first lookup
			// returns null or empty.
			data.setUserAgent(StringUtils.defaultIfEmpty(request.getHeader("User-Agent"), request.getHeader("USER-AGENT")));
			data.setReferer(StringUtils.defaultIfEmpty(request.getHeader("Referer"), request.getHeader("REFERER")));

			queue.offer(data);
			int size = qSize.addAndGet(1);
			// With threshold 0 and a configured size of 50, the 50th call since the last reset
			// wakes the publisher; earlier entries wait in the queue until then.
			int t = threshold;
			if (t == 0) {
				t = ConfigurableSettings.getInstance().getAnalyzeQueueSize();
			}
			// wake the publisher once enough entries are queued
			if (size >= t) {
				synchronized (lock) {
					qSize.set(0);
					lock.notifyAll();
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
