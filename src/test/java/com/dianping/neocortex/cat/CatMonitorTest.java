/*
 * Checks that a sampled performance timer reaches Cat with its duration in microseconds, by
 * capturing the java.util.logging records of the Cat logger. perf.rate is raised to 1 both as a
 * property and through onChange, and it is restored the same two ways afterwards.
 */
package com.dianping.neocortex.cat;

import static org.junit.Assert.assertTrue;

import com.dianping.cat.Cat;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CatMonitorTest {

	@Test
	public void sampledTimingReachesCatInMicroseconds() throws Exception {
		final BlockingQueue<String> logged = new ArrayBlockingQueue<String>(100);
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.offer(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(Cat.class.getName());
		logger.addHandler(handler);
		String key = "neocortex-4j.static.perf.rate";
		String before = System.getProperty(key);
		System.setProperty(key, "1");
		// onChange passes the new rate to the settings instance directly, so the timer below is
		// sampled.
		ConfigurableSettings.getInstance().onChange(key, "1");
		try {
			Performance perf = CatMonitor.perf("Test", "sleep");
			Thread.sleep(20);
			perf.end();
			String line;
			do {
				// Skips other log lines until the one for this timer. poll gives null after five
				// quiet seconds, and the regex check then fails.
				line = logged.poll(5, TimeUnit.SECONDS);
			} while (line != null && !line.contains("type=Test name=sleep"));
			Matcher m = Pattern.compile("domain=Neocortex .* status=0 duration=(\\d+)us").matcher(String.valueOf(line));
			assertTrue(line, m.find());
			long micros = Long.parseLong(m.group(1));
			// The sleep sets a floor of 20000 microseconds. The five-second ceiling rules out
			// another unit: in nanoseconds the same sleep would be at least 20000000.
			assertTrue(line, micros >= 20000 && micros < 5000000);
		} finally {
			logger.removeHandler(handler);
			if (before == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, before);
			}
			ConfigurableSettings.getInstance().onChange(key, before);
		}
	}
}
