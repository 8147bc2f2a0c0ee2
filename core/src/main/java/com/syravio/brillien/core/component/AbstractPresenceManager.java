/*
 * Creates, tracks and recycles instances of one presence class according to its lifecycle
 * annotations. initPresenceManager must run first: it turns the class's annotations into the
 * management type, logging, scheduling and protection settings, builds the pool for non-resident
 * types and records service methods with their parameter maps. Both getInstance forms dispatch on
 * that type to one lazily created resident, one consonant per reference flow kept in a map, or a
 * new sparkle per request kept in a queue, each set up by initializePresenceInstance. The retrieve
 * methods take consonants and sparkles back out, passivate them and return them to the pool.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.core.management.component.PresenceServices;
import com.syravio.brillien.core.management.pool.PresenceObjectFactory;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Inheritable;
import com.syravio.brillien.kernel.annotations.Inject;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.apikey.Revealed;
import com.syravio.brillien.kernel.annotations.lifecycle.Consonant;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.annotations.sso.Authenticator;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceBoard;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.atomic.Unit;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.brillien.kernel.axiom.scheduling.CronPattern;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.reflection.MethodSelector;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;

@PresenceService(logLevel = "CONFIG")
public class AbstractPresenceManager<P extends Presence> extends SuperUnit<P, Object> implements PresenceManager<P, BrillienCommunication> {

	/**
	 * Target of markMessageToSend and source of the mediator; stays null until setPresenceBoard is
	 * called.
	 */
	protected PresenceBoard presenceBoard;

	protected Class<P> PresenceClass;
	protected String presenceApiVersion;

	/**
	 * The single instance for management type 0, created on the first getResidentInstance call;
	 * the retrieve methods never clear it.
	 */
	protected P resident;
	/**
	 * Consonant instances keyed by the flow ID of their reference flow, so each flow holds at most
	 * one; entries leave only through the retrieve methods.
	 */
	protected ConcurrentHashMap<String, P> consonants = new ConcurrentHashMap<String, P>();
	/**
	 * Sparkles handed out and not yet retrieved; the retrieve methods search this queue with
	 * equals.
	 */
	protected ConcurrentLinkedQueue<P> sparkles = new ConcurrentLinkedQueue<P>();

	/**
	 * 0 resident, 1 consonant, 2 sparkle, as set by initPresenceManager; any other value is served
	 * like a resident by both getInstance forms.
	 */
	protected int managementType;
	protected boolean ssoProtected;
	protected boolean apiKeyProtected;
	protected String flowIDPrefix;
	/**
	 * Copied from the Sparkle annotation; when true, sparkles are placed in the services flow
	 * instead of the caller's flow.
	 */
	protected boolean dorky;
	protected int logType;
	protected Level logLevel;
	protected long messageExpiration ;

	protected ClassLoader classLoader;

	/**
	 * Field name to value pairs pushed into every new instance before injections run.
	 */
	protected Map<String, Object> parameters;

	protected long presenceTimeMeasure ;
	protected String presenceDatePattern ;
	protected CronPattern presenceCronPattern ;

	protected boolean presencePeriodical ;

	/**
	 * Created only for management types 1 and 2; resident instances are built directly with
	 * newInstance and bypass it.
	 */
	protected ObjectPool pool;
	protected PoolableObjectFactory objectFactory;

	protected String ssoPresenceName;
	
	protected boolean strait;

	/**
	 * Filled by initPresenceManager; the two parameter maps are keyed by method name, so a later
	 * method with the same name replaces an earlier one's entry.
	 */
	protected ConcurrentLinkedQueue<Method> serviceMethods;
	protected Map<String, Map<String, String>> serviceParameters;
	protected Map<String, Map<String, Class>> serviceTypedParameters;

	/**
	 * Defaults hold until initPresenceManager reads the annotations; both protections start
	 * enabled, and the manager itself sits in the services flow, which lets it act as a caller
	 * when it asks other managers for instances during injection.
	 */
	public AbstractPresenceManager() {
		super();
		logLevel = BrillienContext.DEFAULT_LEVEL;
		classLoader = getClassLoader();
		strait = true;
		timeMeasure = -1L;
		flow = BrillienServices.SERVICES_FLOW;
		ssoPresenceName = null;
		ssoProtected = true ;
		apiKeyProtected = true ;
		serviceMethods = new ConcurrentLinkedQueue<Method>();
		serviceParameters = new ConcurrentHashMap<String, Map<String, String>>();
		serviceTypedParameters = new ConcurrentHashMap<String, Map<String, Class>>();
	}

	@Override
	public void reset() {
		super.reset();
		needExtraLog = true ;
	}

	@Override
	public void initPresenceManager(String presenceName, Class<P> PresenceClass, String apiVersion) throws BrillienException {
		// Because of this check, service below is not null, so the null branches of the following
		// conditionals are not reached from here.
		if (!PresenceClass.isAnnotationPresent(PresenceService.class))
			throw new BrillienException("PresenceService annotation must be present!");

		this.PresenceClass = PresenceClass;
		this.presenceApiVersion = apiVersion;

		// Sparkle wins over Consonant, which wins over Resident; a class with none of them is
		// treated as a sparkle. For example, Consonant plus Resident yields 1.
		managementType = PresenceClass.isAnnotationPresent(Sparkle.class) ? 2 : PresenceClass.isAnnotationPresent(Consonant.class) ? 1 : PresenceClass
		        .isAnnotationPresent(Resident.class) ? 0 : 2;

		if (PresenceClass.isAnnotationPresent(Sparkle.class))
			dorky = PresenceClass.getAnnotation(Sparkle.class).dorky();

		// The StackObjectPool gets the configured maximum idle count and initial capacity; its
		// instances come from PresenceObjectFactory.
		if (managementType != 0) {
			objectFactory = new PresenceObjectFactory<P>(PresenceClass);
			pool = new StackObjectPool(objectFactory, BrillienContext.MAX_IDLE_PRESENCE_COUNT, BrillienContext.INITIAL_PRESENCE_COUNT);
		}

		// Only consonants use a prefix; it names the flow type the consonant must live under,
		// which getConsonantInstance searches for. Empty for other types.
		flowIDPrefix = managementType == 1 ? PresenceClass.getAnnotation(Consonant.class).flowIDPrefix() : "";

		logType = 1;
		PresenceService service = PresenceClass.getAnnotation(PresenceService.class);
		// An explicit name wins; otherwise PresenceServices derives it from the class.
		setName(presenceName == null ? service == null ? PresenceClass.getSimpleName() : PresenceServices.getPresenceName(PresenceClass) : presenceName);

		setLogType(service == null ? 1 : service.logType());
		setLogLevel(service == null ? "FINE" : service.logLevel());

		setPresenceTimeMeasure(service == null ? -1 : service.timeMeasure());
		setPresenceDatePattern(service == null ? null : service.datePattern().length() > 0 ? service.datePattern() : null);
		// A cron pattern is built only for residents; an empty date pattern was already turned
		// into null above, so no pattern is built then.
		if (managementType == 0)
			setPresenceCronPattern(getPresenceDatePattern() == null || getPresenceDatePattern().length() <= 0 ? null : new CronPattern(getPresenceDatePattern()));
		setPresencePeriodical(service == null ? false : service.periodical()) ;
		setMessageExpiration(service.messageExpiration());
		setStrait(service.strait());
		// The Authenticator marker turns SSO protection off and Revealed turns API key protection
		// off; without them both stay on.
		ssoProtected = PresenceClass.getAnnotation(Authenticator.class) == null;
		apiKeyProtected = PresenceClass.getAnnotation(Revealed.class) == null;

		// The state division is instantiated from the class name in the annotation; any failure is
		// swallowed and leaves the previous state division in place.
		try {
			setStateDivision(service == null ? null : (StateDivision) Class.forName(service.stateDivision()).newInstance());
		} catch (Exception e) {

		}

		try {
			final Class presenceClass = PresenceClass;
			List<Method> methods =
			        ReflectionServices.getServiceMethods(PresenceClass, new MethodSelector() {

				        @Override
				        public boolean isMethodConvenient(Method m) {
					        // Selects nothing when the presence class is itself a PresenceManager;
					        // otherwise takes methods declared in SuperPresence subtypes or marked
					        // Inheritable, excluding those declared directly in the four framework
					        // base classes listed.
					        return !PresenceManager.class.isAssignableFrom(presenceClass) && (SuperPresence.class.isAssignableFrom(m.getDeclaringClass()) || m.getAnnotation(Inheritable.class) != null)
					                && !m.getDeclaringClass().equals(SuperPresence.class) &&
					                !m.getDeclaringClass().equals(AbstractContext.class) &&
					                !m.getDeclaringClass().equals(SuperFlow.class) &&
					                !m.getDeclaringClass().equals(SuperUnit.class);
				        }

			        });
			for (Method m : methods) {
				// The parameter names are not kept; a failure is logged and the method is still
				// registered below.
				try {
					ReflectionServices.getFormalParameterNames(m);
				} catch (Exception e) {
					this.exceptionLog(this.getClass().getName(), "initPresenceManager", e);
				}
				log("Published message processor: " + m.getName() + " associated with: " + getName());
				// Only methods declared outside com.syravio.brillien, or in SubjectPresence subtypes,
				// are registered as publishers. All of them are still recorded below.
				if (!m.getDeclaringClass().getName().startsWith("com.syravio.brillien") || SubjectPresence.class.isAssignableFrom(m.getDeclaringClass()))
					BrillienServices.addPublisher(getName(), m.getName());
				// Each method's parameter name to type map is kept as is and also converted to
				// type names for serviceParameters.
				Map<String, Class> pmap = ReflectionServices.getFormalParameterMap(m);
				Map<String, String> map = new InnerMap();
				for (String parameter : pmap.keySet())
					map.put(parameter, pmap.get(parameter).getName());

				serviceMethods.add(m);
				serviceParameters.put(m.getName(), map);
				serviceTypedParameters.put(m.getName(), pmap);
			}
		} catch (Exception e) {
			log("Error while discovering service methods:" + e.getMessage());
		}
	}

	public long getPresenceTimeMeasure() {
		return presenceTimeMeasure;
	}

	@Override
	public void setPresenceTimeMeasure(long presenceTimeMeasure) {
		this.presenceTimeMeasure = presenceTimeMeasure;
	}

	public String getPresenceDatePattern() {
		return presenceDatePattern;
	}

	public void setPresenceDatePattern(String presenceDatePattern) {
		this.presenceDatePattern = presenceDatePattern;
	}

	public CronPattern getPresenceCronPattern() {
		return presenceCronPattern;
	}

	public void setPresenceCronPattern(CronPattern cronPattern) {
		this.presenceCronPattern = cronPattern;
	}

	public boolean isPresencePeriodical() {
		return presencePeriodical;
	}

	@Override
	public void setPresencePeriodical(boolean presencePeriodical) {
		this.presencePeriodical = presencePeriodical;
	}

	public long getMessageExpiration() {
		return messageExpiration;
	}

	public void setMessageExpiration(long messageExpiration) {
		this.messageExpiration = messageExpiration;
	}

	@Override
	public boolean isStrait() {
		return strait;
	}

	public void setStrait(boolean strait) {
		this.strait = strait;
	}

	@Override
	public String getFlowIDPrefix() {
		return flowIDPrefix;
	}

	@Override
	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	@Override
	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * Reads the static Level field of that name, so "CONFIG" becomes Level.CONFIG; an unknown name
	 * is logged and the previous level stays.
	 */
	public void setLogLevel(String logLevel) {
		try {
			this.logLevel = (Level) ReflectionServices.getFieldValue(Level.class, Level.class, logLevel);
		} catch (Exception e) {
			this.exceptionLog("AbstractPresenceManager", "setLogLevel", e);
		}
	}

	@Override
	public int getManagementType() {
		return managementType;
	}

	@Override
	public boolean isSSOProtected() {
		return ssoProtected;
	}

	@Override
	public boolean isApiKeyProtected() {
		return apiKeyProtected;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Class<P> getPresenceClass() {
		return PresenceClass;
	}

	@Override
	public String getPresenceApiVersion() {
		return presenceApiVersion;
	}

	@Override
	public Collection<Method> getServiceMethods() {
		return serviceMethods;
	}

	@Override
	public Map<String, Map<String, Class>> getServiceTypedParameters() {
		return serviceTypedParameters;
	}

	/**
	 * Registers parameter maps for a service that has no discovered method; serviceMethods is left
	 * unchanged.
	 */
	public void addPresenceService(String service, Map<String, Class> parameters) {
		Map<String, String> params = new InnerMap();
		for (String s : parameters.keySet())
			params.put(s, parameters.get(s).getName()) ;
		serviceParameters.put(service, params);
		serviceTypedParameters.put(service, parameters) ;
	}

	@Override
	public Map<String, Map<String, String>> getServiceParameters() {
		return serviceParameters;
	}

	/**
	 * A field that can be neither set directly nor through a setter is logged and skipped, and
	 * initialization of the instance continues.
	 */
	protected void addFieldValue(P s, String fieldName, Object value) {
		try {
			ReflectionServices.pushFieldValue(s.getClass(), s, fieldName.toString(), value);
		} catch (Exception e) {
			this.exceptionLog(AbstractPresenceManager.class.getSimpleName(), "addFieldValue", new BrillienException("Field " + fieldName
			        + " is not public and has no set method", e));
		}
	}

	@Override
	public String getFullName() {
		return "Manager of " + name;
	}

	/**
	 * Resolves the value for one Inject field: the annotation's entityName, or the field name when
	 * that is empty, is looked up first among the shared values and then as a presence manager
	 * asked for an instance.
	 */
	protected void innerPerformInjections(final P s, final Field f, final long injectionRetryCount) {
		Inject inject = f.getAnnotation(Inject.class);
		String name = inject.entityName();
		if (name == null || name.length() == 0)
			name = f.getName();

		Object sharing = getSharing(name);
		if (sharing == null) {
			try {
				// This manager is passed as caller and passes the caller check because it belongs
				// to the services flow; lookup failures are swallowed and leave sharing null.
				sharing = BrillienServices.liaison.getPresenceManagerOf(name).getInstance(this);
			} catch (Exception e) {
			}
		}

		// A missing value matters only for fields that disallow null. With a count of 3, a
		// resident gets three delayed attempts, each INJECTION_RETRY_INTERVAL milliseconds apart
		// on the shared scheduler, before the failure is logged; such a retry sets the field after
		// the instance was already activated and planned.
		if (sharing == null && !inject.nullAllowed()) 
		{
			// residents retry the injection of this field later, with one retry less
			if(managementType == 0 && injectionRetryCount > 0)
			{
				ThreadServices.getStpe().schedule(new Runnable(){
					@Override
					public void run() {
						innerPerformInjections(s, f, injectionRetryCount - 1);
					}
				}, BrillienContext.INJECTION_RETRY_INTERVAL, TimeUnit.MILLISECONDS);
			}
			else
			{
				this.exceptionLog(this.getClass().getName(), "performInjections", new BrillienException("No shared resource has been found by this name: " + name + "."));
			}
		}

		// The value is set through PresenceClass rather than the runtime class; a failure is
		// logged as an access problem.
		if(sharing != null)
		{
			try {
				ReflectionServices.setFieldValue(PresenceClass, s, f.getName(), sharing);
				this.log("Injected: " + sharing);
			} catch (Exception e) {
				this.exceptionLog(this.getClass().getName(), "performInjections", new BrillienException(
				        "Shared value cannot be set for field (access limitations): " + f.getName()));
			}
		}

	}
	
	/**
	 * Covers Inject fields from both the annotated-field and declared-field lookups, each starting
	 * with the full retry count.
	 */
	protected void performInjections(P s) {

		InnerList<Field> fields = new InnerList<Field>(ReflectionServices.getAnnotatedFields(Inject.class, PresenceClass),
		        ReflectionServices.getAnnotatedDeclaredFields(Inject.class, PresenceClass));
		
		for (final Field f : fields) {
			innerPerformInjections(s, f, BrillienContext.INJECTION_RETRY_COUNT);
		}
	}

	/**
	 * Order matters: identity, flow, manager and schedule settings come first, parameters are
	 * pushed before injections so an injected field overrides a parameter of the same name, and
	 * activation and planning run last on a fully configured instance. Without a name, the manager
	 * name plus a fresh postfix is used.
	 */
	protected void initializePresenceInstance(P s, Flow flow, String name) throws BrillienException {
		s.setName(name == null ? getName() + BrillienServices.newNamePostfix() : name);
		s.setFlow(flow);
		s.setPresenceManager(this);
		s.setStateDivision(this.getStateDivision());
		s.setAspirationTimeMeasure(this.getPresenceTimeMeasure());
		if(presenceCronPattern != null)
			s.setAspirationPattern(presenceCronPattern);
		s.setAspirationPeriodical(this.isPresencePeriodical());
		
		if (parameters != null) {
			for (String fieldName : parameters.keySet())
				addFieldValue(s, fieldName, parameters.get(fieldName));
		}
		// Injection errors are logged and do not stop activation.
		try {
			performInjections(s);
		} catch (Exception ex) {
			this.exceptionLog(this.getClass().getName(), "initializePresenceInstance", new BrillienException("Internal error occurred performing injections", ex));
		}

		s.setApiVersion(presenceApiVersion);
		s.activateAll();
		s.plan();
	}

	@Override
	public P getInstance(Presence caller) throws BrillienException {
		return getInstance(caller, null);
	}

	/**
	 * The caller must be a flow or belong to one. BrillienExceptions reach the caller unchanged;
	 * other exceptions are logged and wrapped.
	 */
	public P getInstance(Presence caller, String name) throws BrillienException {
		P t = null;
		if (caller == null || (!(caller instanceof Flow) && caller.getFlow() == null))
			throw new BrillienException("Caller and Container flow existence is required!");

		log("Request for get an instance of " + PresenceClass + " by caller::" + caller);
		try {
			switch (managementType) {
				case 0:
					t = getResidentInstance(name);
					break;
				case 1:
					t = getConsonantInstance(caller, name);
					break;
				case 2:
					t = getSparkleInstance(caller, name);
					break;
				default:
					t = getResidentInstance(name);
					break;
			}
		} catch (BrillienException e) {
			this.exceptionLog("AbstractPresenceManager", "getInstance " + managementType, e);
			throw e;
		} catch (Exception e) {
			this.exceptionLog("AbstractPresenceManager", "getInstance " + managementType, e);
			throw new BrillienException(e);
		}

		return t;
	}

	@Override
	public P getInstance(String flowID) throws BrillienException {
		return getInstance(flowID, null);
	}

	/**
	 * Resolves the flow from its ID instead of a caller; only residents accept a null flow ID.
	 */
	@Override
	public P getInstance(String flowID, String name) throws BrillienException {
		P t = null;
		if (flowID == null && managementType != 0) // is it correct to separate by management type??
			throw new BrillienException("Proper flow specification is required!");

		log("Request for get an instance for::" + flowID + " of " + getName() + " " + flowIDPrefix);
		try {
			switch (managementType) {
				case 0:
					t = getResidentInstance(name);
					break;
				case 1:
					t = getConsonantInstance(flowID, name);
					break;
				case 2:
					t = getSparkleInstance(flowID, name);
					break;
				default:
					t = getResidentInstance(name);
					break;
			}
		} catch (BrillienException e) {
			// An unknown flow ID reaches the caller, as in getInstance(caller, name).
			this.exceptionLog("AbstractPresenceManager", "getInstance managementtype", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			this.exceptionLog("AbstractPresenceManager", "getInstance managementtype", e);
			throw new BrillienException(e);
		}
		return t;
	}

	/**
	 * Created once in the services flow and registered there as a shared value under its name, so
	 * injections can find it. Later calls return it when the name is null or matches; a different
	 * name throws.
	 */
	protected P getResidentInstance(String name) throws Exception {
		log("Creating resident instance: " + PresenceClass);
		
		if (resident == null) {
			P t = PresenceClass.newInstance();
			initializePresenceInstance(t, BrillienServices.SERVICES_FLOW, name == null ? getName() : name);
			BrillienServices.SERVICES_FLOW.registerSharing(this, t.getName(), t);
			resident = t;
			addPresence(t);
		} else if (name == null || resident.getName().equals(name)) {

		} else
			throw new BrillienException("Instance already created with different name!" + resident.getName() + " " + name);
		return resident;
	}

	/**
	 * Synchronized so the lookup-then-create sequence on consonants cannot produce two instances
	 * for the same flow.
	 */
	protected synchronized P getConsonantInstance(Presence caller, String name) throws Exception {
		log("Getting consonant instance: " + PresenceClass + " by the request of " + caller + " in flow: " + caller.getFlow() + " ");
		
		
		// The search for the reference flow starts at the caller when it is a flow, else at the
		// caller's flow.
		Flow referenceFlow = caller instanceof Flow ? (Flow) caller : caller.getFlow();
		if (flowIDPrefix != null && flowIDPrefix.length() > 0) {
			PresenceManager pm = null;
			try {
				pm = BrillienServices.liaison.getPresenceManagerOf(flowIDPrefix);
			} catch (BrillienException be) {
			}
			// Walks up parent flows until one whose name or flow ID equals the prefix. Example:
			// prefix "Order" whose own manager's prefix is "Session"; meeting a "Session" flow
			// first obtains an Order flow via getPresence, attaches it under that Session flow and
			// uses it. If pm could not be found, only a direct match ends the walk; running out of
			// parents throws below.
			while (referenceFlow != null && !referenceFlow.getName().equals(flowIDPrefix) && !referenceFlow.getFlowID().equals(flowIDPrefix))
			{
				if(pm != null && (referenceFlow.getName().equals(pm.getFlowIDPrefix()) || referenceFlow.getFlowID().equals(pm.getFlowIDPrefix())))
				{
					Flow f = BrillienServices.getPresence(caller, flowIDPrefix);
					
					f.setFlow(referenceFlow);
					referenceFlow = f;
					break;
				}
				referenceFlow = referenceFlow.getFlow();
			}
		}
		if (referenceFlow == null)
			throw new BrillienException("Cannot determine parent flow. This Presence requires this Flow type: " + flowIDPrefix);
		
		// An existing consonant for this flow is reused when no name or its own name is given;
		// another name throws.
		if (consonants.containsKey(referenceFlow.getFlowID())) {
			if (name == null || consonants.get(referenceFlow.getFlowID()).getName().equals(name)) {
				log("Reusing consonant instance: " + PresenceClass + " by the request of " + caller + " in flow: " + caller.getFlow());
			} else
				throw new BrillienException("Instance already created with different name!" + consonants.get(referenceFlow.getFlowID()).getName() + " "
				        + name);
		} else {
			log("Creating consonant instance: " + PresenceClass + " by the request of " + caller + " in flow: " + caller.getFlow());
			// A new consonant comes from the pool, is initialized in the reference flow and joined
			// to that flow as a sub-unit when it is a Unit, else as a plain presence.
			P s = (P) pool.borrowObject();
			initializePresenceInstance(s, referenceFlow, name);
			addPresence(s);
			if (s instanceof Unit)
				referenceFlow.addSubUnit((Unit) s);
			else
				referenceFlow.addPresence(s);
			consonants.put(referenceFlow.getFlowID(), s);
		}
		return consonants.get(referenceFlow.getFlowID());
	}

	/**
	 * Every call yields a fresh pooled instance; nothing is reused between requests until it is
	 * retrieved and returned to the pool.
	 */
	protected P getSparkleInstance(Presence caller, String name) throws Exception {
		log("Creating sparkle instance: " + PresenceClass.getSimpleName() + " " + sparkles.size() + " worker(s) in the queue");
		Flow flow = dorky ? BrillienServices.SERVICES_FLOW : (caller instanceof Flow ? (Flow) caller : caller.getFlow());

		P s = null;
		try {
			// Any Throwable from the pool, errors included, is wrapped in a BrillienException.
			s = (P) pool.borrowObject();
		} catch (Throwable t) {
			throw new BrillienException(t.getMessage(), t);
		}

		initializePresenceInstance(s, flow, name);
		addPresence(s);
		sparkles.add(s);

		return s;

	}

	/**
	 * The found flow is passed as caller, so the reference flow search starts at that flow itself.
	 */
	protected P getConsonantInstance(String flowID, String name) throws Exception {
		Flow flow = FlowServices.getFlow(flowID);
		if (flow == null)
			throw new BrillienException("No flow has been found with the given ID:" + flowID);

		return getConsonantInstance(flow, name);
	}

	/**
	 * With dorky the ID is not looked up, so even an unknown ID yields an instance in the services
	 * flow.
	 */
	protected P getSparkleInstance(String flowID, String name) throws Exception {
		Flow flow = dorky ? BrillienServices.SERVICES_FLOW : FlowServices.getFlow(flowID);
		if (flow == null)
			throw new BrillienException("No flow has been found with the given ID:" + flowID);

		return getSparkleInstance(flow, name);
	}

	/**
	 * Passivates only instances with activity, then returns them to the pool; pool failures are
	 * logged, not thrown.
	 */
	protected void innerRetrieveReference(P t) throws BrillienException {
		if(t.hasActivity())
			t.passivateCallable();
		try {
			pool.returnObject(t);
		} catch (Exception e) {
			this.exceptionLog("AbstractPresenceManager", "retrieveReference", e);
		}
	}

	/**
	 * The consonant's map entry is removed before the instance goes back to the pool, so the next
	 * request in that flow creates a new one. Instances in neither the map nor the queue, such as
	 * the resident, are left alone, and removePresences is not called here.
	 */
	@Override
	public void retrieveReference(P t) throws BrillienException {
		log("Retrieve references ::" + t);
		if(consonants.containsValue(t))
		{
			for (String f : consonants.keySet()) {
				P cons = consonants.get(f);
				if (cons.equals(t)) {
					log("Retrieve consonants reference ::" + cons.getName() + " in flow " + cons.getFlowID());
					
					consonants.remove(f);
					
					innerRetrieveReference(cons);

					break;
				}
			}
		}
		else
		{
			// Sparkles are matched with equals and only the first match is removed.
			for(P spark: sparkles)
			{
				if(spark.equals(t))
				{
					log("Retrieve sparkle reference ::" + spark.getName() + " in flow " + spark.getFlowID());
					sparkles.remove(spark);
					
					innerRetrieveReference(spark);
					break ;
					
				}
			}
		}
	
	}

	/**
	 * Same per-item handling as retrieveReference, after which the whole iterable is passed to
	 * removePresences.
	 */
	public void retrieveReferences(Iterable<P> presences) throws BrillienException {
		log("Retrieve references ::" + StringServices.stringify(new Object[]{ presences }));
		for(P presence: presences)
		{
		    if(consonants.containsValue(presence))
		    {
		    	for (String f : consonants.keySet()) {
					P t = consonants.get(f);
					if (t.equals(presence)) {
						log("Retrieve consonants reference ::" + t.getName() + " in flow " + t.getFlowID());

						consonants.remove(f);
						
						innerRetrieveReference(t);
						break;
					}
				}
		    }
		    else
		    {
		    	for(P t: sparkles)
		    	{
		    		if(t.equals(presence))
		    		{
		    			log("Retrieve sparkle reference ::" + t.getName() + " in flow " + t.getFlowID());
		    			sparkles.remove(t);
		    			
		    			innerRetrieveReference(t);
						break;
		    		}
		    	}
		    }
		}
		removePresences(presences) ;
	}

	/**
	 * Passivating the manager passes its own presences to retrieveReferences, returning consonants
	 * and sparkles to the pool.
	 */
	@Override
	public void passivateCallable() throws BrillienException {
		super.passivateCallable() ;

		retrieveReferences(presences);
	}

	/**
	 * The manager's own name wins; otherwise the liaison supplies it, or null when there is no
	 * liaison.
	 */
	@Override
	public String getSSOPresenceName() {
		return ssoPresenceName == null ? (BrillienServices.liaison != null ? BrillienServices.liaison.getSSOPresenceName() : null) : ssoPresenceName;
	}

	public void setSSOPresenceName(String ssoPresenceName) {
		this.ssoPresenceName = ssoPresenceName;
	}
	
	/**
	 * Requires setPresenceBoard to have been called; the board does the marking.
	 */
	@Override
	public void markMessageToSend(BrillienCommunication shared,	BrillienCommunication message) {
		presenceBoard.markMessageToSend(shared, message) ;
	}

	@Override
	public void setPresenceBoard(PresenceBoard board) {
		presenceBoard = board ;
	}

	public PresenceBoard getPresenceBoard() {
		return presenceBoard;
	}
	
	/**
	 * The cast requires the board's mediator to be a BrillienMediator.
	 */
	@Override
	public BrillienMediator getMediator()
	{
		return (BrillienMediator) getPresenceBoard().getMediator() ;
	}
	
}
