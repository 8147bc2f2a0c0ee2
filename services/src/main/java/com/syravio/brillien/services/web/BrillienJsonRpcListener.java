/*
 * Forwards JSON-RPC calls to the presence that serves each method. A method name is looked up
 * first in the references map and then among the published processors. Parameter names and type
 * names are fetched from that presence, and the type names are turned into classes through several
 * class loaders. call sends the request's named params through the mediator and wraps the reply.
 * Any failure during sending becomes a JSON-RPC internal error.
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class BrillienJsonRpcListener extends JsonRpcListener {

    /**
     * Primitive names are mapped here because a class loader cannot load names such as "int".
     */
    protected static final Map<String, Class> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class, "char", char.class,
	    "short", short.class, "int", int.class, "long", long.class, "float", float.class, "double", double.class);

    protected BrillienMediator mediator;
    protected HashMap<String, String> references;

    public BrillienJsonRpcListener(boolean ssoRequired, Logger logger, BrillienMediator mediator,
	    HashMap<String, String> references) {
	super(ssoRequired, logger);
	this.mediator = mediator;
	this.references = references;
    }

    @Override
    protected boolean isSsoRequired() {
	// When a liaison exists, SSO is required exactly when it has an SSO presence name, and the
	// constructor flag is ignored.
	return BrillienServices.liaison != null ? BrillienServices.liaison.getSSOPresenceName() != null
		: super.isSsoRequired();
    }

    protected boolean isMethodReckognised(String methodname) {
	return references.containsKey(methodname) || BrillienServices.publishedProcessors.containsKey(methodname);
    }

    protected String getPresenceName(String methodname) {
	// References win over published processors when a name is in both, and the result is null when
	// the name is in neither.
	return references.containsKey(methodname) ? references.get(methodname)
		: BrillienServices.publishedProcessors.get(methodname);
    }

    @SuppressWarnings("unchecked")
    protected List<String> getParameterNames(String sessionId, String methodname) throws StreamLineException {
	if (!isMethodReckognised(methodname)) {
	    throw new StreamLineException("Method " + methodname + " cannot be recognised!");
	}
	try {
	    // A session is always built from sessionId here, unlike call, which may send none.
	    return mediator
		    .sendGet(com.syravio.brillien.kernel.axiom.sso.Session.createSession(sessionId), getPresenceName(methodname), null,
			    "getMessageProcessorParameterNames", new InnerMap<String, Object>("messageProcessorName", methodname))
		    .acquireResponse();
	} catch (BrillienException e) {
	    throw new StreamLineException(e);
	}
    }

    @SuppressWarnings("unchecked")
    protected List<Class> getParameterTypes(String sessionId, String methodname) throws StreamLineException {
	if (!isMethodReckognised(methodname)) {
	    throw new StreamLineException("Method " + methodname + " cannot be recognised!");
	}
	try {
	    List<String> res = mediator
		    .sendGet(com.syravio.brillien.kernel.axiom.sso.Session.createSession(sessionId), getPresenceName(methodname), null,
			    "getMessageProcessorParameterTypes", new InnerMap<String, Object>("messageProcessorName", methodname))
		    .acquireResponse();
	    LinkedList<Class> result = new LinkedList<Class>();
	    // A primitive type name stands for itself. Each other is tried in turn with the presence
	    // manager's loader, the primordial loader, then the mediator's loader. The first that
	    // loads wins, and earlier failures are dropped.
	    for (String classname : res) {
		Class type = PRIMITIVES.get(classname);
		if (type == null) {
		    try {
			// The presence name is looked up again for each class name.
			type = BrillienServices
				.getPresenceManagerByName(BrillienServices.liaison, getPresenceName(methodname))
					.getClassLoader().loadClass(classname);
		    } catch (Exception e) {
		    }
		}
		if (type == null) {
		    try {
			type = BrillienContext.primordialClassLoader.loadClass(classname);
		    } catch (Exception e) {
		    }
		}
		if (type == null) {
		    try {
			type = mediator.getClass().getClassLoader().loadClass(classname);
		    } catch (Exception e) {
		    }
		}
		// Outside the try, and wrapped again by the outer catch, so callers see a
		// StreamLineException whose cause is the first one.
		if (type == null) {
		    throw new StreamLineException("Cannot load class: " + classname);
		}
		result.add(type);
	    }
	    return result;
	} catch (Exception e) {
	    throw new StreamLineException(e);
	}
    }

    /**
     * Pairs names and types by position, for example [a, b] with [int, String] gives {a=int,
     * b=String}, using two remote round trips.
     */
    protected Map<String, Class> getParameterMap(String sessionId, String methodname) throws StreamLineException {
	if (!isMethodReckognised(methodname)) {
	    throw new StreamLineException("Method " + methodname + " cannot be recognised!");
	}
	List<String> names = getParameterNames(sessionId, methodname);
	List<Class> types = getParameterTypes(sessionId, methodname);
	Map<String, Class> res = new HashMap<String, Class>();
	// The types list must have at least as many entries as names, and a repeated name keeps its
	// last type.
	for (int i = 0; i < names.size(); i++) {
	    res.put(names.get(i), types.get(i));
	}
	return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JsonRpcResponse call(String sessionId, JsonRpcRequest typisedRequest) throws StreamLineException {
	logger.debug(BrillienDispatcherServlet.class.getName() + " has been called with " + typisedRequest
		+ " in session: " + sessionId);
	if (!isMethodReckognised(typisedRequest.getMethod())) {
	    throw new StreamLineException("Method " + typisedRequest.getMethod() + " cannot be recognised!");
	}
	// Without SSO, the request is sent with no session at all.
	Session session = (isSsoRequired() ? com.syravio.brillien.kernel.axiom.sso.Session.createSession(sessionId) : null);

	// Params must be a named map, and since this cast is outside the try, a mismatch is not turned
	// into an internal error.
	final HashMap<String, Object> map = (HashMap<String, Object>) typisedRequest.getParams();
	try {
	    logger.debug("Calling Presence " + getPresenceName(typisedRequest.getMethod()) + " via "
		    + typisedRequest.getMethod() + " using: " + map);
	    // Unlike the parameter queries, this send passes the reconnection timeout.
	    BrillienCommunication communication = mediator.sendGet(session, BrillienContext.RECONNECTION_TIMEOUT,
		    getPresenceName(typisedRequest.getMethod()), null, typisedRequest.getMethod(), map);
	    Object payload = communication.acquireResponse();
	    JsonRpcResponse response = JsonRpcResponse.createResponse(typisedRequest, payload);
	    logger.debug("Response received: " + response);
	    return response;
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    throw new StreamLineException(JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(),
		    JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), e.getMessage());
	}
    }

}
