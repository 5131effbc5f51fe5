/*
 * Sends queued analysis entries as HTTP GET requests to a configured log URL on a background
 * thread. A producer shares the queue and lock object with it: it offers entries to the queue and
 * calls notifyAll on the lock to wake run(). run() then drains the queue through
 * publishHttpRequest and waits again. Each entry becomes one request whose query carries an MD5 of
 * its facade names, the facade and module lists, the page URL and referer, with cookies copied
 * from the original request.
 */
package com.dianping.neocortex.analyze;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.util.CollectionUtils;

public class AnalyzePublisher implements Runnable, Closeable {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(AnalyzePublisher.class);

	private static final String BS_TAG_NAME = "cortex";

	/**
	 * Monitor shared with the producer; wait and notify must both use this same object.
	 */
	private Object lock;

	private ConcurrentLinkedQueue<AnalyzeData> queue;

	private HttpClient client;

	private final AtomicBoolean isClosed = new AtomicBoolean(false);

	public AnalyzePublisher(final Object lock,
			final ConcurrentLinkedQueue<AnalyzeData> queue) {
		this.lock = lock;
		this.queue = queue;

		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, on port 80, so the log URL must use http.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Thread-safe pooled manager; a connection returns to the pool only once its response body
		// is consumed, which publishHttpRequest does in its finally block.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		client = new DefaultHttpClient(cm, params);
		
		client.getParams().setParameter("http.protocol.cookie-policy",
				"compatibility");
	}

	@Override
	public void run() {
		// random thread priority between 1 and 4
		int priority = new Double(Math.random() * 4).intValue() + 1;
		Thread.currentThread().setPriority(priority);

		try {
			while (!isClosed.get()) {
				// Drains everything queued before waiting again, so one notifyAll flushes a whole
				// batch. It waits only on an empty queue, so a notify sent while it drained is not
				// lost.
				while (!queue.isEmpty())
					publishHttpRequest(queue.poll());
				synchronized (lock) {
					if (queue.isEmpty())
						lock.wait();
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag after wait() is interrupted and leaves the loop, so the
			// thread ends.
			Thread.currentThread().interrupt();
		}
	}

	private void publishHttpRequest(AnalyzeData data) {
		Collection<String> facades = data.getFacades();
		Collection<String> modules = data.getModules();
		// Entries without facades or modules, or sent while no log URL is configured, are dropped
		// without logging.
		if (CollectionUtils.isEmpty(facades) || CollectionUtils.isEmpty(modules))
			return;
		String logUrl = ConfigurableSettings.getInstance().getAnalyzeLogURL();
		if (StringUtils.isBlank(logUrl))
			return;

		try {
			// Hashes the facade names in order using the platform default charset, so the same
			// list in the same order yields the same 32-character hex id, and a reordered list
			// yields a different one.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (String facade : data.getFacades())
				digest.update(facade.getBytes());
			byte[] md5 = digest.digest();
			String uuid = new String(Hex.encodeHex(md5));

			// Builds id|facade1,facade2|module1,module2, which is then sent as the JSON object
			// {"cortex": "..."} in the __had parameter.
			StringBuilder had = new StringBuilder();
			had.append(uuid).append("|");
			Joiner.on(",").appendTo(had, facades);
			had.append("|");
			Joiner.on(",").appendTo(had, modules);
			List<NameValuePair> qparams = Lists.newLinkedList();
			qparams.add(new BasicNameValuePair("__mv", data.getMV()));
			qparams.add(new BasicNameValuePair("__hlt", "www.site.example"));
			qparams.add(new BasicNameValuePair("__hlh", data.getRequestUrl()));
			qparams.add(new BasicNameValuePair("__hlr", data.getReferer()));
			qparams.add(new BasicNameValuePair("__had", new ObjectMapper()
					.writeValueAsString(ImmutableMap.of(BS_TAG_NAME, had
							.toString()))));
			
			URI uri = new URI(logUrl + "?"
					+ URLEncodedUtils.format(qparams, "UTF-8"));
			HttpGet httpget = new HttpGet(uri);
			httpget.addHeader("User-Agent", data.getUserAgent());
			httpget.addHeader("Accept", "image/webp,*/*;q=0.8");

			// A fresh cookie store per request keeps the cookies of one entry from being sent with
			// the next.
			BasicCookieStore store = new BasicCookieStore();

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.cookie-store", store);

			LOGGER.debug("hippo analyses url:"+httpget.getURI().toString());

			// Copies whichever of the dper, session and visitor cookies were found; missing ones
			// are null and skipped.
			for (Cookie c : new Cookie[]{data.getDper(), data.getSession(), data.getVisitorId()}) {
				if (c == null)
					continue;
				BasicClientCookie cookie = new BasicClientCookie(
						c.getName(), c.getValue());
				cookie.setDomain(c.getDomain());
				cookie.setPath(c.getPath());
				cookie.setSecure(c.getSecure());
				cookie.setVersion(c.getVersion());
				store.addCookie(cookie);
			}
			
			HttpResponse response = null;
			try {
				response = client.execute(httpget, localContext);
			} catch (RuntimeException e) {
				// Aborting releases the connection when execution fails with an unchecked
				// exception; the rethrow is then caught and logged by the last handler below.
				httpget.abort();
				throw e;
			} finally {
				if (response != null && response.getEntity() != null) {
					// Consuming the body returns the connection to the pool; skipping it would
					// leave the connection leased.
					response.getEntity().consumeContent();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (JsonProcessingException e) {
			LOGGER.warn(e.getMessage(), e);
		} catch (ClientProtocolException e) {
			LOGGER.warn(e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.warn(e.getMessage(), e);
		} catch (Exception e) {
			// Failures are logged and swallowed, so a failed entry does not stop the draining
			// loop.
			LOGGER.warn(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		// Connections are shut down first; the loop exits at its next flag check, and a thread
		// waiting on the lock keeps waiting until it is notified or interrupted.
		client.getConnectionManager().shutdown();
		isClosed.set(true);
	}

}
