/*
 * Serves pure-JSON calls through a Brillien mediator that it creates lazily and connects in init.
 * call parses the body into a communication and attaches the request cookies. For an asynchronous
 * message type it returns "OK" at once and sends the communication on a background thread, posting
 * the answer or the error to the communication's redirect entity; otherwise it sends it
 * synchronously and returns the answer. API-key and SSO checks follow the liaison's configuration,
 * with the named presences acting as validators, and initMediatorContext and setupMediatorContext
 * are empty hooks that run before the mediator exists.
 */
package com.syravio.brillien.services.web.purity;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.LoaderComplyer;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.apikey.ApiKeyValidator;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.purity.PureServlet;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.sso.SessionValidator;
import com.syravio.streamline.web.HttpServices;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.svenson.SvensonRuntimeException;

public class PurityServlet extends PureServlet {

	protected static PurityServlet servletInstance = new PurityServlet();

	public static PurityServlet getServletInstance() {
		return servletInstance;
	}

	protected BrillienMediator mediator;

	/**
	 * initMediatorContext runs inside the constructor, so an override runs before the subclass's
	 * own field initialisers.
	 */
	public PurityServlet() {
		initMediatorContext();
	}

	protected void initMediatorContext() {
	}

	protected void setupMediatorContext(ServletConfig servletConfig) {
	}

	@Override
	protected boolean checkApiKeyRequired() {
		boolean apiKeyRequired = super.checkApiKeyRequired();
		// With a liaison, an API key is required exactly when the liaison names an API key
		// presence; without a liaison, the parent's answer stands.
		return (BrillienServices.liaison != null ? BrillienServices.liaison.getApiKeyPresenceName() != null : apiKeyRequired);
	}

	@Override
	protected boolean checkSsoRequired() {
		boolean ssoRequired = super.checkSsoRequired();
		return (BrillienServices.liaison != null ? BrillienServices.liaison.getSSOPresenceName() != null : ssoRequired);
	}

	protected ApiKeyValidator getApiKeyValidator() throws ServletException {
		try {
			// The presence named by the liaison is itself returned as the validator; a lookup
			// failure becomes a ServletException.
			return BrillienServices.getPresence(BrillienServices.liaison, BrillienServices.liaison.getApiKeyPresenceName());
		} catch (BrillienException e) {
			throw new ServletException(e);
		}
	}

	protected SessionValidator getSessionValidator() throws ServletException {
		try {
			return BrillienServices.getPresence(BrillienServices.liaison, BrillienServices.liaison.getSSOPresenceName());
		} catch (BrillienException e) {
			throw new ServletException(e);
		}
	}

	protected BrillienMediator getMediator() throws ServletException {
		if (mediator == null) {
			String username = this.getServletConfig().getInitParameter("username");
			String password = this.getServletConfig().getInitParameter("password");
			// Without a username init parameter, the mediator signs in as "dispatcher" plus the
			// class's simple name, for example "dispatcherPurityServlet", with password
			// "dispatcher". A password given without a username is replaced in that case.
			if (username == null) {
				username = "dispatcher" + this.getClass().getSimpleName();
				password = "dispatcher";
			}
			try {
				if (mediator == null) {
					// The setup hook sees the servlet config before the mediator is created.
					setupMediatorContext(getServletConfig());
					mediator = BrillienContext.newMediator(username, password, new LoaderComplyer() {

						@Override
						public ClassLoader getLoader(String reference) {
							try {
								// A presence's payload classes are loaded by the class loader of
								// the presence manager with that name; on failure, the loader of
								// this anonymous class, and so of this module, is used.
								return BrillienServices.getPresenceManagerByName(BrillienServices.liaison, reference).getClassLoader();
							} catch (BrillienException e) {
								e.printStackTrace();
								return this.getClass().getClassLoader();
							}
						}
					});
					mediator.connect();
				}
			} catch (BrillienException e) {
				throw new ServletException(e.getMessage(), e);
			}
		}
		return mediator;
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// The mediator is created and connected during init, so sendError and the call paths,
		// which read the field directly, find it set.
		getMediator();
	}

	protected void sendError(HttpServletRequest req, HttpServletResponse resp,
			int errorCode, String errorMessage, Object errorValue) {
		try {
			// The error is sent as an error communication built by the mediator; a failure while
			// building or sending it is only printed.
			BrillienCommunication comm = mediator.newErrorCommunication(errorCode, errorMessage, errorValue);
			if (logger != null) {
				logger.error("Sending error message:" + comm);
			}
			HttpServices.sendJSONMessage(req, resp, comm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void processAsyncCall(final BrillienCommunication comm) {
		// Runs on ThreadServices' shared scheduled executor; by then the HTTP caller has already
		// been answered with "OK".
		ThreadServices.getStpe().execute(new Runnable() {

			@Override
			public void run() {
				comm.setSender(mediator.mediatorEntity());
				try {
					Object response = mediator.sendCommunication(comm);
					try {
						// The answer, or the JsonRpcError below, is posted as JSON to the redirect
						// entity name; a failure to post is printed and the message is lost.
						HttpServices.sendMessage(comm.getRedirectEntityName(), JsonServices.toJSON(response));
					} catch (StreamLineException e) {
						e.printStackTrace();
					}
				} catch (BrillienException e) {
					JsonRpcError error = new JsonRpcError(e.getErrorCode(), e.getMessage(), e.getValue());
					if (logger != null) {
						logger.debug("Sending async error message:" + error);
					}
					try {
						HttpServices.sendMessage(comm.getRedirectEntityName(), JsonServices.toJSON(error));
					} catch (StreamLineException e1) {
						e1.printStackTrace();
					}
				}

			}
		});
	}

	protected Object call(String request, HashMap<String, String> cookies) throws StreamLineException {
		BrillienCommunication comm;
		try {
			comm = JsonServices.parseJSON(request, BrillienCommunication.class);
		} catch (SvensonRuntimeException sre) {
			// The raw request goes back as the error value.
			throw new StreamLineException(-32602, "Message does not PureJSON-conform.", request);
		}
		// The cookies are attached before the branch, so asynchronous calls carry them too.
		comm.addExtension("user_data", cookies);
		// an asynchronous call
		if (comm.getMessageType().intValue() == Communication.TYPE_AGET) {
			processAsyncCall(comm);
			return "OK";
		}

		try {
			comm.setSender(mediator.mediatorEntity());
			return mediator.sendCommunication(comm);
		} catch (BrillienException e) {
			throw new StreamLineException(e.getErrorCode(), e.getMessage(), e.getValue());
		}

	}

	protected boolean checkCallPreconditions(HttpServletRequest req,
			HttpServletResponse resp) {
		// Every call passes here; a subclass may override this to refuse one.
		return true;
	}

}
