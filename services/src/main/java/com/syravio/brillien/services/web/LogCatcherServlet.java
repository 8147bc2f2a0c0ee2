/*
 * Streams captured log records to browsers by Comet long polling. init hooks a Handler into the
 * main logger that feeds publish, which trims and fills a shared queue and notifies the Comet
 * context registered under contextPath. Each pending GET is held as a LogHandler that, once
 * notified, sends the waiting records as JSON and is resumed. POST changes the shared minimum
 * level, and ready is set only after the context is registered, so publish skips notification
 * before that.
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.ZeroServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.web.HttpServices;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.grizzly.comet.CometContext;
import org.glassfish.grizzly.comet.CometEngine;
import org.glassfish.grizzly.comet.CometEvent;
import org.glassfish.grizzly.comet.DefaultCometHandler;

public class LogCatcherServlet extends ZeroServlet {

	/**
	 * Wraps the response of one suspended GET.
	 */
	protected class LogHandler extends DefaultCometHandler<HttpServletResponse> {

		private HttpServletResponse httpResponse;

		public LogHandler(HttpServletResponse resp) {
			this.httpResponse = resp;
		}

		protected void sendData(CometEvent event) throws IOException {
			// the first handler of a notification takes the waiting records; the others send the same ones
			if (event.attachment() == null) {
				// Drains the whole shared queue; records offered after this loop wait for the next
				// notification.
				InnerList<LogRecord> taken = new InnerList<LogRecord>();
				for (LogRecord record = records.poll(); record != null; record = records.poll()) {
					taken.add(record);
				}
				event.attach(taken);
			}
			InnerList<LogRecord> recordsToSend = (InnerList<LogRecord>) event.attachment();
			try {
				HttpServices.sendJSONMessage(null, httpResponse, recordsToSend);
			} catch (StreamLineException e) {
				// A JSON failure is reported on the same response instead of the records.
				sendError(null, httpResponse, StreamLineException.ERROR_INTERNAL_ERROR, e.getMessage(), null);
			}
		}

		/**
		 * Callback invoked when a CometEvent occurs.
		 * 
		 * @throws IOException
		 */
		@Override
		public void onEvent(final CometEvent event) throws IOException {
			if (CometEvent.Type.NOTIFY == event.getType()) {
				sendData(event);
				// Resuming ends this long poll, so the client needs a new GET to receive further
				// records.
				event.getCometContext().resumeCometHandler(this);
			}
		}

		/**
		 * Callback invoked when an Exception occurs.
		 * 
		 * @throws IOException
		 */
		@Override
		public void onInterrupt(final CometEvent event) throws IOException {
			// Interrupted handlers, for example on expiry, are resumed without sending data.
			event.getCometContext().resumeCometHandler(this);
		}
	}

	protected static LogCatcherServlet servletInstance = new LogCatcherServlet();

	public static LogCatcherServlet getServletInstance() {
		return servletInstance;
	}

	/**
	 * Static and shared: doPost writes it, while publish and the logger Handler read it.
	 */
	protected static Level interstedLevel = Level.INFO;

	/**
	 * Kept near BrillienContext.LOGVIEWER_RECORD_CACHE by the trimming in publish.
	 */
	protected ConcurrentLinkedQueue<LogRecord> records;
	protected String contextPath;
	protected boolean ready;

	@Override
	public void init() throws ServletException {
		super.init();
		ready = false;
		records = new ConcurrentLinkedQueue<>();
		logger.info(this.getClass().getSimpleName() + " just joined to the log handlers..."); //$NON-NLS-1$
		frameBasedValidation = false;
		// Exceptions from the outer publish are swallowed so logging through the main logger never
		// fails because of this servlet; level filtering happens in that publish.
		BrillienContext.mainLogger.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				try {
					LogCatcherServlet.this.publish(record);
				} catch (StreamLineException e) {
					// ignore
				} catch (IOException e) {
					// ignore
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() throws SecurityException {
			}

			@Override
			public synchronized Level getLevel() {
				return interstedLevel;
			}

		});
		BrillienContext.basicLog(Level.INFO, this.getClass().getSimpleName() + " is capturing logs...");
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// For example "/app" plus the servlet name "LogCatcher" gives "/appLogCatcher"; doGet and
		// publish look up the context by this same string.
		contextPath = config.getServletContext().getContextPath() + this.getServletName(); // determine
																							// the
																							// URL
																							// to
																							// use;
		CometEngine engine = CometEngine.getEngine();
		CometContext cc = engine.register(contextPath);
		cc.setExpirationDelay(5 * 30 * 1000L); // two and a half minute expiration; you
												// might want to implement a
												// sweeping task to reap dead
												// CometContexts
		ready = true;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// init sets frameBasedValidation to false, so every GET is suspended without a
		// precondition check.
		if (!frameBasedValidation || checkCallPreconditions(req, resp)) {
			CometEngine engine = CometEngine.getEngine();
			CometContext<HttpServletResponse> context = engine.getCometContext(contextPath);
			// The response stays open until a notification or an interrupt resumes this handler.
			context.addCometHandler(new LogHandler(resp));
		}

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			String requestString = HttpServices.getRequestBody(req);
			logger.info("Attempt to set log level:" + requestString); //$NON-NLS-1$
			if (requestString != null && requestString.length() > 0) {
				// Accepts names such as "WARNING" or numbers such as "900"; any other text throws
				// IllegalArgumentException, answered with -32602 below.
				interstedLevel = Level.parse(requestString);
				sendResponse(req, resp, "OK. Level: " + interstedLevel.getLocalizedName());
			} else {
				throw new BrillienException(-32602, "Not proper posted value."); //$NON-NLS-1$
			}
		} catch (StreamLineException e) {
			sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
		} catch (BrillienException e) {
			sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getValue());
		} catch (IllegalArgumentException e) {
			sendError(req, resp, -32602, e.getMessage(), null);
		}

	}

	public void publish(final LogRecord record) throws StreamLineException, IOException {
		// Trimming happens before the offer, so with a cache of 100 and 101 queued, one is polled,
		// and the offer brings the queue back to 101.
		while (records.size() > BrillienContext.LOGVIEWER_RECORD_CACHE) {
			records.poll();
		}
		// A record with a throwable is kept at any level, so a FINE record with an exception still
		// passes an INFO threshold.
		if (record.getLevel().intValue() >= interstedLevel.intValue() || record.getThrown() != null) {
			records.offer(record);
			if (ready) {
				CometEngine engine = CometEngine.getEngine();
				CometContext<HttpServletResponse> context = engine.getCometContext(contextPath);
				// The null attachment is what sendData tests, so the first notified handler drains
				// the queue and the rest reuse its list.
				context.notify(null);
			}
		}
	}
}
