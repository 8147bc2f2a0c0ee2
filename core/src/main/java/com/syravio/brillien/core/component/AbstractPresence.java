/*
 * Base behaviour shared by presences: identity, scheduled execution of call(), message dispatch,
 * access checks, outgoing messages and a small state machine. activateAll schedules call() on the
 * shared scheduled executor (by cron pattern, fixed delay or a single submission) and turns on
 * message listening. Incoming messages go through communicationReceived to a request or result
 * processor, which finds a method named by the message subject, checks API key and SSO access,
 * maps the parameters, invokes the method and replies or sends an error through the manager's
 * mediator. Outgoing sends are built by createBrillienCommunication, which resolves reference
 * paths through the superunits' sharings. State changes notify subscribers by sending
 * presenseChangedState messages. The constructor runs reset, so every field it sets is ready
 * before first use.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.spi.AbstractState;
import com.syravio.brillien.core.component.spi.states.DefaultErrorState;
import com.syravio.brillien.core.component.spi.states.DefaultExitState;
import com.syravio.brillien.core.component.spi.states.DefaultInitState;
import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.core.component.state.Subscription;
import com.syravio.brillien.core.management.BrillienError;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Inheritable;
import com.syravio.brillien.kernel.annotations.NullResponseAllowed;
import com.syravio.brillien.kernel.annotations.apikey.Revealed;
import com.syravio.brillien.kernel.annotations.sso.Authenticator;
import com.syravio.brillien.kernel.annotations.sso.Permission;
import com.syravio.brillien.kernel.annotations.sso.Role;
import com.syravio.brillien.kernel.axiom.atomic.Context;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.atomic.Unit;
import com.syravio.brillien.kernel.axiom.component.State;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.brillien.kernel.axiom.component.Validable;
import com.syravio.brillien.kernel.axiom.scheduling.CronPattern;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.OperationServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**   
This represents the abstract entity, every Presence type must extend this entity in order of correct processing.
Provides basic and interface type message processing and utilities.
*/

public class AbstractPresence<R>
         implements Presence<BrillienCommunication,R>
{
	
	// presence's general properties
	protected String                      name;
	/**
	 * Returned by getApiVersion and stamped into every outgoing communication as the sender's API
	 * version in createBrillienCommunication.
	 */
	protected String                      apiVersion;
	
	// aspiration
	protected long                        timeMeasure;
	/**
	 * When non-null it wins over periodical in innerSchedule; the pattern is tested against the
	 * current time once per 60000 ms run of a fixed-delay task.
	 */
	protected CronPattern                 cronPattern;
	/**
	 * reset sets it false. With a cron pattern it keeps the task alive after the first match.
	 * Without one it selects a fixed-delay run every timeMeasure ms. It also suppresses the
	 * timeout task.
	 */
	protected boolean                     periodical;
	
	// activity
	protected Future<R>                   future;
	/**
	 * Guards activateCallable against scheduling twice; passivateCallable only cancels the future
	 * while this is set.
	 */
	protected boolean                     submited;
	// is waiting for content
	protected boolean                     waitingForInputData;
	// is listening for messages
	protected boolean                     messageListening;

	// loggin fiels
	protected boolean					  needToLog;
	protected boolean					  needToSystemLog;
	/**
	 * When true, exceptionLog also prints the stack trace to standard error on top of the logger
	 * entry.
	 */
	protected boolean					  needExtraLog;
	
	// reporting place
	protected boolean                     needToReport;
	
	// working place
	protected Flow						  flow;
	
	// sharings
	protected ConcurrentLinkedQueue<Unit> superUnits;
	
	// management place
	protected PresenceManager<AbstractPresence,BrillienCommunication>	          presenceManager;
	
	// state fields
	protected AbstractState              		          defaultInitState;
	protected AbstractState              		          defaultExitState;
	/**
	 * panic renames this state and adds it to actualStates, which makes isInValidStates false and
	 * causes communicationReceived to answer with error -32006.
	 */
	protected AbstractState              		          defaultErrorState;	
	/**
	 * Potential states. addState and the notification registration methods accept only members of
	 * this queue.
	 */
	protected ConcurrentLinkedQueue<State>                states;
	/**
	 * One subscription queue per potential state, created in buildStateSpace; innerChangeState
	 * notifies the queue of the target state. Keys are State objects, so panic re-keys the error
	 * state's entry after renaming it.
	 */
	protected ConcurrentHashMap<State,ConcurrentLinkedQueue<Subscription>>	stateNotifyQueue;
	/**
	 * Current states; several can be held at once. Starts with the single state from
	 * getDefaultState.
	 */
	protected ConcurrentLinkedQueue<State>                actualStates;
	
	/**
	 * Optional transition rules for changeState; when null, any transition between held states is
	 * allowed.
	 */
	protected StateDivision               stateDivision;
	
	// waiting for helper
	protected boolean 					  waitingForResponse;
	


	/**
	 * Creates the presence with its default configuration.
	 */
	public AbstractPresence()
	{
		// Overrides reached through reset (initStateMashine, buildStateStructure, getDefaultState)
		// run here, before subclass constructors and field initializers. flow is still null at
		// this point, so the log in reset goes nowhere.
		reset();
	}
	
	/**
	 * The unchecked cast lets the ScheduledFuture from scheduleWithFixedDelay be stored as
	 * Future<R>. Only the single-submission branch yields an actual R from get().
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Future> void setFuture(T newFuture)
	{
		future = (Future<R>)newFuture;
	}
	
	public PresenceManager<AbstractPresence,BrillienCommunication> getPresenceManager()
	{
		return presenceManager;
	}
	
	@Inheritable
	@Authenticator
	public String getApiVersion()
	{
		return apiVersion;
	}
	
	@Override
	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void setPresenceManager(PresenceManager manager)
	{
		// Stored raw. The manager supplies the mediator for every send and the protection flags
		// read by the validation methods.
		presenceManager = manager;
	}
	
	@Override
	public Flow getFlow()
	{
		return flow;
	}
	
	@Override
	public String getFlowID()
	{
		// A null flow gives a null ID, which toString and createBrillienCommunication pass along
		// unchanged.
		return flow == null ? null : flow.getFlowID();
	}
	
	@Override
	public void setFlow(Flow flow) throws BrillienException
	{
		// A null argument is ignored and the current flow stays. The presence is added to the new
		// flow before the field changes, so if addPresence throws, the old flow is kept.
		if (flow != null)
		{
			flow.addPresence(this);
			this.flow = flow;
		}
	}
	
	public Collection<Unit> getSuperUnits()
	{
		return superUnits;
	}
	
	@Override
	public void addSuperUnits(Unit... units) throws BrillienException
	{
		systemlog("Adding superunits to:: "+getName());
		
		for (Unit e : units)
		{
			// Skips units already present by equals, so each unit appears at most once and
			// getSharing consults it once.
			if (!superUnits.contains(e)) 
			{
				superUnits.add(e);
			}	
		}
	}
	
	@Override
	public void removeSuperUnits(Unit... units) throws BrillienException
	{
		systemlog("Removing superunits to:: "+getName());
		
		for (Unit e : units)
		{
			// A single remove per unit is enough because addSuperUnits never stores duplicates.
			superUnits.remove(e);
		}
	}
	
	/**
	 * Clear superUnits
	 *
	 */
	public void clearSuperUnits() throws BrillienException
	{
		superUnits.clear();
	}
	
	/**
	 * Retrieves Presence reference on the presence manager
	 *
	 */
	@Override
	public void retrieve() throws BrillienException
	{
		// Gives this presence's reference back to its manager. The message processors make the
		// same call in their finally blocks when the manager's management type is 2.
		presenceManager.retrieveReference(this);
	}
	
	@Override
	public void activateAll() throws BrillienException
	{
		// activate execution service
		if (!waitingForInputData) activateCallable();
		
		// activate communication
		activateMessaging();
	}
	
	/**
	 * Cancels the scheduled work first (interrupting a running call) and then stops accepting
	 * messages, which communicationReceived then rejects.
	 */
	public void passivateAll() throws BrillienException
	{
		// deactivate execution service
		passivateCallable();
		
		// deactivate communication
		passivateMessaging();
	}
	
	
	/**
	 * Gets the name of the Presence
	 * @return String
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the full name of the Presence
	 * @return String
	 */
	public String getFullName()
	{
		// Returns the same value as getName here; subclasses may override it to add qualifiers.
		return name;
	}
	
	/**
	 * Sets the name of the Presence
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getAspirationTimeMeasure()
	{
		return timeMeasure;
	}
	
	@Override
	public void setAspirationTimeMeasure(long timeMeasure)
	{
		// Milliseconds. It serves as the fixed delay for periodical runs and as the timeout delay
		// for one-shot runs; -1 disables the timeout.
		this.timeMeasure = timeMeasure;
	}
	
	public CronPattern getAspirationPattern()
	{
		return cronPattern;
	}
	
	@Override
	public void setAspirationPattern(CronPattern cronPattern)
	{
		this.cronPattern = cronPattern;
	}
	
	public boolean isAspirationPeriodical()
	{
		return periodical;
	}
	
	@Override
	public void setAspirationPeriodical(boolean periodical)
	{
		this.periodical = periodical;
	}
	
	/**
	 * Invoked by the timeout task from innerActivateCallable. Here it only logs; it does not
	 * cancel the future, so a still-running call continues.
	 */
	public void aspirationTimeIsUp()
	{
		systemlog("Time is up by "+getName());
	}
	
	
	/**
	 * Forces the entity to resets an previous configuration to it's default
	 */
	@Override
	public void reset()
	{
		// reset leaves submited, future, messageListening, timeMeasure, cronPattern, apiVersion
		// and stateDivision untouched, so calling it on an active presence does not stop scheduled
		// work. The state machine and superunits are rebuilt from scratch, which drops existing
		// subscriptions and actual states.
		systemlog("Resting presence: "+getName());
		
		// set entity behaviour
		periodical 			= false;
		// needToReport gates both log and systemlog; report bypasses it.
		needToReport		= true;
		needToLog			= true;
		needToSystemLog		= false;
		needExtraLog		= false;
		waitingForInputData	= false;
		waitingForResponse  = false;
		// set reporting place
		flow = BrillienServices.SUPREME_FLOW;
		
		// define state aspect
		initStateMashine();
		
		// define name
		name = (getClass().getSimpleName());
		
		// define sharings
		superUnits = new ConcurrentLinkedQueue<Unit>();
	}
	

	/**
	 * This method lets the entity share log informations with it's owner. 
	 * @param event the message
	 */
	protected void report(String event)
	{
		// Unlike log, report ignores needToReport and sends to the flow whenever one is set.
		report(event,null);
	}
	
	protected void report(String event,List<Object> parameters)
	{
		if (flow != null) flow.report(this,event,parameters);
	}
	
	/**
	 * With a main logger, the exception is logged at SEVERE when exceptionsMustBeSeen is set;
	 * otherwise it goes through Logger.throwing, which java.util.logging records at FINER. Without
	 * a logger, it always goes to standard error.
	 */
	protected void exceptionLog(String sourceClass, String sourceMethod,Throwable thrown)
	{
		if (BrillienContext.mainLogger != null)
		{
			if (BrillienContext.exceptionsMustBeSeen)
				BrillienContext.mainLogger.logp(Level.SEVERE, sourceClass, sourceMethod, thrown.getMessage(), thrown);
			else
				BrillienContext.mainLogger.throwing(sourceClass, sourceMethod,thrown);
			
			if (needExtraLog) thrown.printStackTrace();
		}
		else
			thrown.printStackTrace();
	}
	
	/**
	 * This method lets the entity share log informations with it's owner. 
	 * @param event the message
	 */
	protected void log(String event)
	{
		log(event,null);
	}
	
	protected void log(String event,List parameters)
	{
		// Reports are dropped when there is no flow or reporting is off.
		if (flow != null && needToReport) flow.report(this,event,parameters);
	}
	
	/**
	 * This method lets the entity share log informations with it's owner. 
	 * @param event the message
	 */
	protected void systemlog(String event)
	{
		systemlog(event,null);
	}
	
	protected void systemlog(String event,List parameters)
	{
		// Applies the same flow and needToReport checks as log; needToSystemLog is not consulted.
		if (flow != null && needToReport) flow.report(this,event,parameters);
	}

	/**
	 * Planning hook called by the framework; empty here.
	 */
	@Override
	public void plan() throws BrillienException
	{
		
	}
	

	public boolean isWaitingForInputData()
	{
		return waitingForInputData;
	}
	
	/**
	 * Schedules the callable process by cron pattern, by period or as a single submission.
	 *
	 */
	protected void innerSchedule()
	{
		// Cron branch: a task runs immediately and then 60000 ms after each run ends. Each run
		// tests the pattern; on a match it calls call(), and a non-periodical presence cancels its
		// own future after that first matching run. The task reads the field future, set by
		// setFuture. When neither cron nor periodical applies, the presence itself is submitted
		// once, and only then does get() return call()'s result.
		if (cronPattern != null)
		{
			setFuture(ThreadServices.getStpe().scheduleWithFixedDelay(new Runnable()
			{
				@Override
				public void run()
				{
					if (cronPattern.match(System.currentTimeMillis()))
					{
						call();
						
	    				if (!periodical) future.cancel(false);
					}
				}
			}
			,0
			,60000
			,TimeUnit.MILLISECONDS));
		}
		else 
		if (periodical)
		{
			// Fixed-delay branch: call() runs at once and then timeMeasure ms after each run
			// finishes. For example, with 5000 ms and 2 s runs, the starts fall at 0 s, 7 s, 14 s.
			// ScheduledThreadPoolExecutor rejects a delay of zero or less with
			// IllegalArgumentException.
			setFuture(ThreadServices.getStpe().scheduleWithFixedDelay(new Runnable()
			{
				@Override
				public void run()
				{
					call();
				}
			}
			,0
			,timeMeasure
			,TimeUnit.MILLISECONDS));
		}
		else setFuture(ThreadServices.getStpe().submit(this));
	}
	
	protected void innerActivateCallable()
	{
		// schedule simple callable process
		innerSchedule();
		
		systemlog("Single callable process activated...");

		// The timeout applies only to non-periodical runs (one-shot or cron) with timeMeasure
		// other than -1, and it fires after timeMeasure ms whether or not call() has finished. Its
		// future is not kept, so passivateCallable cannot cancel it.
		if (!periodical && timeMeasure != -1)
		{
			systemlog("Timout scheduling activated...");
			
			ThreadServices.getStpe().schedule(new Runnable()
			{
				@Override
				public void run()
				{
					aspirationTimeIsUp();
				}
			}
			,timeMeasure
			,TimeUnit.MILLISECONDS
			);
		}
	}
	
	@Override
	public void activateCallable() throws BrillienException
	{
		// Logs the two flags that decide what activation does, before the duplicate check.
		systemlog("Trying to activate.",new InnerList(new Object[]{submited,waitingForInputData}));
		
		// A second activation is a no-op until passivateCallable clears the flag.
		if (submited) return;
		
		// schedule simple callable process
		innerActivateCallable();
		
		// Set only after scheduling returns; if scheduling throws, the presence stays unsubmitted
		// and can be activated again.
		submited = true;
	}
	
	@Override
	public void passivateCallable() throws BrillienException
	{
		// cancel(true) interrupts a call() in progress. The flag is cleared even when nothing was
		// submitted.
		if (submited) future.cancel(true);
		submited = false;
	}
	
	@Override
	public boolean hasActivity()
	{
		// A periodical or cron task stays active until cancelled, because fixed-delay futures
		// never complete on their own.
		return (submited) && !future.isDone() && !future.isCancelled();
	}
	
	/**
	 * Returns with future callable result to the caller, 
	 * possibly can return null if the callable is not done yet.
	 * 
	 * @return The result of the call
	 */
	public R getResult()
	{
		try
		{
			// Returns null until the future is done. A cancelled future counts as done, and get()
			// then throws CancellationException, so reading the result after passivateCallable
			// panics the presence and returns null.
			return future.isDone() ? future.get() : null;
		}
		catch(Exception e)
		{
			panic("getResult calling exception");
		}
		
		return null;
	}
	
	/**
	 * Contains the full process and scenario description. This should be 
	 * implemented by all Brillien entity that tend to have process content to 
	 * execute continously or one time.
	 *  
	 * @return an Object as the result of the process.
	 */
	protected R innerCall() throws BrillienException
	{
		// Hook for the actual work scheduled by activateCallable; returns null here.
		return null;
	}
	
	
	/**
	 * Process entry point to the process.
	 * @return a casted R object.
	 */
	@Override
	public R call()
	{
		R result= null;
		
        systemlog("Starting acting.",new InnerList(new Object[]{toString()}));

        try
        {
        	// Every Throwable from innerCall is logged, not rethrown, so the executor never sees a
        	// failure and a failed run returns null just like a run that produced nothing.
        	result = innerCall();
        }
        catch (Throwable t)
		{
        	exceptionLog(getClass().getName(),"call", t);
		}
        
        systemlog("Acting process finished",new InnerList(new Object[]{toString()}));
        
        return	result;
	}
	
	protected String getSubject(Communication message)
	{
		// For a result message, the redirect message names the local method that handles the reply
		// (the redirectMessage given to sendAGet); for other types, the subject is the method
		// name.
		return ((message.getMessageType() == Communication.TYPE_RESULT) ? message.getRedirectMessage() : message.getSubject());
	}
	
	protected void validateMessage(Object... parameters) throws BrillienException
	{
		for (Object o : parameters)
		{
			// Null arguments and non-Validable arguments are skipped; checkValidity is expected to
			// throw to reject a message.
			if (o != null && Validable.class.isAssignableFrom(o.getClass())) ((Validable)o).checkValidity();
		}
	}
	
	protected void validate(BrillienCommunication comm,String errorMessage) throws BrillienException
	{
		// The response must be a Boolean. A null response fails on unboxing with
		// NullPointerException instead of raising the given message.
		Boolean b = (Boolean)comm.getResponse();
		
		if (!b) throw new BrillienException(errorMessage);
	}
	
	protected void validateApiKey(String sender,String apiKey,Method m) throws BrillienException
	{
		String apiKeyPresence = null;
		
		// Without a liaison there is no API key presence name, so no API key check happens at all.
		if ((apiKeyPresence = getApiKeyPresenceName()) != null)
		{
			// skip presence itself from this...
			if (getName().equalsIgnoreCase(apiKeyPresence)) return;
			else
			if (!presenceManager.isApiKeyProtected() || m.getAnnotation(Revealed.class) != null) return ;
			else
			if (apiKey == null)
			{
				// system entities may communicate without an API key
				if (!BrillienServices.isSystemEntity(this,sender)) 
					throw new BrillienException("Missing API_KEY for communication : "+getName()+":"+m.getName());
			}
			else
			{
				// Asks the API key presence synchronously, with the default reply timeout, whether
				// the key is valid; a false answer throws "Not authenticated!".
				validate(sendGet(apiKeyPresence,null,"isValid",new InnerMap("apiKey",apiKey)),"Not authenticated!");
			}	
		}
	}
	
	protected void validateSession(String sender,Session session,Method m) throws BrillienException
	{
		String ssoPresence = null;
		
		// Mirrors validateApiKey, but uses the SSO presence, the manager's SSO flag and the
		// @Authenticator exemption.
		if ((ssoPresence = getSSOPresenceName()) != null)
		{
			// skip presence itself from this...
			if (getName().equalsIgnoreCase(ssoPresence)) return;
			else
			if (!presenceManager.isSSOProtected() || m.getAnnotation(Authenticator.class) != null) return ;
			else
			if (session == null)
			{
				// system entities may communicate without a session
				if (!BrillienServices.isSystemEntity(this,sender)) 
					throw new BrillienException("Missing Session for communication : "+getName()+":"+m.getName());
			}
			else
			{
				// Checks run in this order: authentication, then role, then permission, each a
				// separate synchronous sendGet to the SSO presence. For example, a method marked
				// @Role with two identifiers sends hasARole with both in roleIdentifiers.
				validate(sendGet(ssoPresence,null,"isAuthenticated",new InnerMap("session",session)),"Not authenticated!");
				
				Role r  	  = m.getAnnotation(Role.class);
				Permission p  = m.getAnnotation(Permission.class);
				
				if (r != null)
				{
					validate(sendGet(ssoPresence,null,"hasARole",new InnerMap("session",session,"roleIdentifiers",new InnerList(r.value()))),"Has no proper role for communication : "+getName() +":"+m.getName());
				}
				
				if (p != null)
				{
					validate(sendGet(ssoPresence,null,"hasAPermission",new InnerMap("session",session,"permissions",new InnerList(p.value()))),"Has not proper permission for communication : "+getName() +":"+m.getName());
				}
			}
		}
	}

	protected void authorizeCall(String sender,String apiKey,Session session,Method m) throws BrillienException
	{
		// A null method skips both checks; otherwise the API key is checked before the session.
		if (m != null)
		{
			validateApiKey(sender,apiKey,m);
			
			validateSession(sender,session,m);
		}
	}
	
	protected Object invokeRequestProcessor(BrillienCommunication message) throws BrillienException 
	{
		try
		{
			Object[] parameters;
			Object		result = null;
			Method		m;
			String subject     = getSubject(message);
			
			// The message subject is used as the method name on this presence's class; if nothing
			// matches, processing falls through to the generic processMessage shell.
			m =  ReflectionServices.getMethod(getClass(), subject);
			
			systemlog("Received communication.",new InnerList(new Object[]{message}));
			
			// get proper method and try call it
			if (m != null)
			{
				// Authorization comes before parameter mapping, so a rejected caller never has its
				// parameters decoded.
				authorizeCall(message.getSender(),message.getApiKey(),message.getSession(),m);
				
				try
				{
					// Mapping failures are re-thrown as BrillienException, keeping the original
					// error code and value where there is one.
					parameters = message.acquireParameters(m);
				}
				catch(BrillienException be)
				{
					throw new BrillienException(be.getErrorCode(),"Cannot map parameters. "+be.getMessage(),be.getValue());
				}
				catch(Throwable t)
				{
					throw new BrillienException("Cannot map parameters",t);
				}
				
				validateMessage(parameters);
								
				result = ReflectionServices.invokeMethodALike(m, this, parameters);
			}
			else
			if (getPresenceManager().isStrait()) throw new BrillienException(-32600, "Wrong message processor has been invoked.", subject); 
			else
			{
				// use generic one as a shell
				m = ReflectionServices.getMethod(getClass(), "processMessage");
				
				authorizeCall(message.getSender(),message.getApiKey(),message.getSession(),m);
				
				// processMessage receives the subject plus the parameters mapped against
				// processMessage's own signature.
				result = ReflectionServices.invokeMethod(
				           m, 
				           this, 
				           new InnerList(new Object[]{subject,message.acquireParameters(m)}).asArray()
				        );
			}
			
			// A null result becomes the NULL_ANSWER marker only when the method actually invoked
			// (processMessage in the fallback path) carries @NullResponseAllowed.
			// communicationReceived then replies with null; for a plain null it sends no reply.
			Object res = result != null ? result : (m.getAnnotation(NullResponseAllowed.class) != null ? BrillienServices.NULL_ANSWER : null);
			
			systemlog("Answered communication.",new InnerList(new Object[]{res}));
			
			return res;
		}
		catch(StreamLineException se)
		{
			// Failures from the reflection helpers become BrillienException, keeping error code,
			// message, cause and payload.
			throw new BrillienException(se.getErrorCode(),se.getMessage(),se.getCause(),se.getPayLoad());
		}
		catch(BrillienException be)
		{
			throw be;
		}
		catch(Throwable t)
		{
			// Unwraps one level of cause, for example the wrapper reflection puts around a
			// BrillienException thrown by the processor, so the processor's own error code reaches
			// the caller; anything else maps to -32099.
			if (t.getCause() != null)
			{
				if ((t.getCause()) instanceof BrillienException) throw (BrillienException)t.getCause();
				else
				if ((t.getCause()) instanceof StreamLineException)
				{
					StreamLineException se = (StreamLineException)t.getCause();
					
					throw new BrillienException(se.getErrorCode(),se.getMessage(),se.getPayLoad());
				}
				else throw new BrillienException(-32099,t.getCause());
			}
			else
			{
				throw new BrillienException(-32099,t);
			}
		}
		finally
		{
			// give the reference back to the presence manager
			if (getPresenceManager() != null 
			 && getPresenceManager().getManagementType() == 2)
				getPresenceManager().retrieveReference(this);	
		}
	}
	
	/**
	 * Handles replies: the handler named by the redirect message receives the decoded response as
	 * its only argument.
	 */
	protected Object invokeResultProcessor(BrillienCommunication message) throws BrillienException 
	{
		try
		{
			Method   m;
			String method = getSubject(message);
			
			m =  ReflectionServices.getMethod(getClass(),method);
			
			// The asynchronous conversation opened by sendAGet is reported closed before the
			// handler runs, whatever the handler's outcome.
			if (message.getOriginalType() == Communication.TYPE_AGET) flow.report(this,BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);
			
			// get proper method and try call it
			if (m != null)
			{
				authorizeCall(message.getSender(),message.getApiKey(),message.getSession(),m);
				
				Object response = null;
				
				try
				{
					// The handler's first parameter type decides how the response is decoded. A
					// handler with no parameters fails here and surfaces as "Cannot map
					// parameters".
					Class responseType = m.getParameterTypes()[0];
					
					response = message.acquireResponse(responseType);
				}
				catch(BrillienException be)
				{
					throw new BrillienException(be.getErrorCode(),"Cannot map parameters. "+be.getMessage(),be.getValue());
				}
				catch(Throwable t)
				{
					throw new BrillienException("Cannot map parameters",t);
				}
				
				validateMessage(response);

				return ReflectionServices.invokeMethodALike(m, this, new Object[]{response});
			}
			else
			if (getPresenceManager().isStrait()) throw new BrillienException(-32600,"Wrong message processor has been invoked.",method);
			else
			{
				m =  ReflectionServices.getMethod(getClass(), "processMessage");
				
				authorizeCall(message.getSender(),message.getApiKey(),message.getSession(),m);
				
				// The fallback passes the handler name and a one-element array holding the raw,
				// undecoded response.
				return ReflectionServices.invokeMethod(
				           			m, 
				           			this, 
				           			new InnerList(
				           			  new Object[]{
				           					  method,
				           					  new Object[]{message.getResponse()}}).asArray());
			}
		}
		catch(StreamLineException se)
		{
			throw new BrillienException(se.getErrorCode(),se.getMessage(),se.getCause(),se.getPayLoad());
		}
		catch(BrillienException be)
		{
			throw be;
		}
		catch(Throwable t)
		{
			if (t.getCause() != null)
			{
				if ((t.getCause()) instanceof BrillienException) throw (BrillienException)t.getCause();
				else
				if ((t.getCause()) instanceof StreamLineException)
				{
					StreamLineException se = (StreamLineException)t.getCause();
					
					throw new BrillienException(se.getErrorCode(),se.getMessage(),se.getPayLoad());
				}
				else throw new BrillienException(-32099,t.getCause());
			}
			else
			{
				throw new BrillienException(-32099,t);
			}
		}
		finally
		{
			// give the reference back to the presence manager
			if (getPresenceManager() != null 
			 && getPresenceManager().getManagementType() == 2)
				getPresenceManager().retrieveReference(this);	
		}
	}
	
	protected Object invokeMessageProcessor(BrillienCommunication message) throws BrillienException
	{
		// Result messages go to the result processor; every other type is treated as a request.
		return (message.getMessageType() == Communication.TYPE_RESULT) ? invokeResultProcessor(message) : invokeRequestProcessor(message);
	}
	
	@Override
	public Object communicationReceived(BrillienCommunication message) throws BrillienException
	{
		Object result = null;
		
		// return if the presence is NOT interested in messaging
        if (!messageListening)
        	throw new BrillienException("This Presence is not interested in messaging.");
        
        // When not listening, the exception is thrown before the try block, so no error reply is
        // sent to the sender.
        systemlog("Communication received : "+message.getSubject());

        
        try
        {
        	result = invokeMessageProcessor(message);
        	
        	// if it is panicing, to critical situation then the valid states are not respected, disable result retrieval
        	if (!isInValidStates()) throw new BrillienException(-32006,"Presence is not in valid states",defaultErrorState.getName());
        }
        catch(BrillienException be)
        {
        	// Errors are answered to the sender and returned as a BrillienError rather than
        	// thrown. If sendError itself throws, that exception leaves this method.
        	sendError(message,be.getErrorCode(),be.getMessage(),be.getValue());
        	
        	exceptionLog(getClass().getSimpleName(), "communicationReceived",be);
        	
    		return new BrillienError(be.getErrorCode(),be.getMessage(),be.getValue());
        }
        catch(Throwable t)
        {
        	sendError(message,-32099,t.getMessage());
        	
        	exceptionLog(getClass().getSimpleName(),"communicationReceived", t);
        	
    		return new BrillienError(-32099,t.getMessage());
        }
        
        // Replies are sent only for GET, AGET and DELEGATED_SET with a non-null result; the
        // NULL_ANSWER marker is turned back into a null response. SET and RESULT never produce a
        // reply.
        if (message.getMessageType() == Communication.TYPE_GET || message.getMessageType() == Communication.TYPE_AGET)
        {
    		if (result !=  null) sendResponse(message,(result != BrillienServices.NULL_ANSWER ? result : null));
        }
        else
		if (message.getMessageType() == Communication.TYPE_DELEGATED_SET)
		{
    		if (result !=  null) sendResponse(message,(result != BrillienServices.NULL_ANSWER ? result : null));
		}
		else
		if (message.getMessageType() == Communication.TYPE_SET || message.getMessageType() == Communication.TYPE_RESULT)
		{
			// do nothing
		}
		
        return result;
	}
	
	@Override
	public Object errorReceived(BrillienCommunication message) throws BrillienException
	{
		// The error text travels in the response field and is cast to String.
		exceptionLog(getClass().getName(), "errorReceived",new BrillienException((String)message.getResponse()));
		
		// Closes the asynchronous conversation counted by sendAGet, as the result processor does
		// for a successful reply.
		if (message.getOriginalType() == Communication.TYPE_AGET) flow.report(this,BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);
		
		return new BrillienError(message.getErrorCode(),(String)message.getResponse(),message.getErrorValue());
	}
	
	@Override
	public void activateMessaging() throws BrillienException
	{
		// communicationReceived checks this flag on every incoming message.
		messageListening = true;
	}
	
	@Override
	public void passivateMessaging() throws BrillienException
	{
		messageListening = false;
	}
	
	/**
	 * Expected to have a communication message processor for {@link Communication#getMessageType()} == 3
	 * @param entityName
	 * @param oldState
	 * @param newState
	 */
	public void presenseChangedState(
			@P(name="entityName") String entityName,
			@P(name="oldState") State oldState,
			@P(name="newState") State newState
	) throws BrillienException
	{
		// Target of the notifications sent by innerChangeState of the presences this one
		// subscribed to; here it only logs them.
		systemlog("presenseChangedState",new InnerList(new Object[]{entityName,oldState,newState}));
	}
	
	public boolean hasStateMachine()
	{
		// Returns false here; subclasses that define their own states may override it.
		return false;
	}
	
	/**
	 * Builds the default state structure used to determine the state properties.
	 */
	protected void initStateStructure()
	{
		
		// set up states
		states = new ConcurrentLinkedQueue<State>();
		// add default states
		states.add(defaultExitState  = new DefaultExitState("CallableExit"));
		// The three default states are always potential states, so changeState can reach them
		// regardless of stateDivision, and panic can add the error state.
		states.add(defaultInitState  = new DefaultInitState("CallableInit"));
		states.add(defaultErrorState = new DefaultErrorState("CallableError"));
	}
	
	/**
	 * Can build the inner state structure. All inherited presence should implement for
	 * complete structure, if you want the default.
	 */
	protected void buildStateStructure()
	{
		
	}
	
	/**
	 * The initial actual state; by default the exit state, so a freshly reset presence reports
	 * isInExitState as true.
	 */
	protected State getDefaultState()
	{
		return defaultExitState;
	}
	
	
	/**
	 * Every potential state must already be in states when this runs, because only those states
	 * get a subscription queue.
	 */
	protected void buildStateSpace()
	{
		// set up state notify queue
		stateNotifyQueue = new ConcurrentHashMap<State, ConcurrentLinkedQueue<Subscription>>();

		for (State state : states)
		{
			stateNotifyQueue.put(state,new ConcurrentLinkedQueue<Subscription>());
		}

		// set up actual states
		actualStates = new ConcurrentLinkedQueue<State>();	
		actualStates.add(getDefaultState());
	}
	
	/**
	 * Initialize the inner used state mashine description.
	 * 
	 *  Builds the default structure and space by default methods implemented by it's sub presences
	 *  To full presence state mashine just implement this from sub presences.
	 */
	public void initStateMashine()
	{
		// Order matters: defaults first, subclass states next, then queues and actual states built
		// from the completed set.
		initStateStructure();
		buildStateStructure();
		buildStateSpace();
	}
	
	public Collection<State> getPotentialStates()
	{
		return states;
	}
	
	@Override
	public String printErrorStates()
	{
		StringBuilder sb = new StringBuilder();
		
		// Only error states are listed. For example, manager name M and one error state named boom
		// give "M{  boom }"; with no error states the result is the empty string.
		for (State state:actualStates) if (state.isError()) sb.append(" "+state.getName());
		
		return (sb.length() > 0)?((getPresenceManager().getName())+"{ "+sb.toString()+" }"):("");
	}
	
	public String getSSOPresenceName()
	{
		// Without a liaison this returns null, which turns off session checks and makes loginUser
		// and getLoggedUser throw -32603.
		return (BrillienServices.liaison != null) ? getPresenceManager().getSSOPresenceName() : null;
	}
	
	public String getApiKeyPresenceName()
	{
		return (BrillienServices.liaison != null) ? BrillienServices.liaison.getApiKeyPresenceName() : null;
	}
	
	/**
	 * Logs in the given user for the session through the SSO presence.
	 */
	public <T> void loginUser(String sessionId, T user) throws BrillienException
	{
		if (getSSOPresenceName() == null) throw new BrillienException(-32603,"No SSO presence is available.");
		
		// Calls the SSO presence directly through its reference instead of sending a message.
		SubjectPresence presence = BrillienServices.getPresence(this, getSSOPresenceName());
		
		presence.loginUser(sessionId, user);
	}
	
	/**
	 * Gets the user logged in for the session of the current message through the SSO presence.
	 */
	public <T> T getLoggedUser() throws BrillienException
	{
		if (getSSOPresenceName() == null) throw new BrillienException(-32603,"No SSO presence is available.");
		
		String sessionId = null;
		
		try
		{
			// The session comes from the message shared for the current thread. Any failure,
			// including no shared message or no session, becomes error -32603.
			sessionId = getSharedMessage().getSession().getId();
		}
		catch(Exception e)
		{
			throw new BrillienException(-32603,"Session cannot be determined.");
		}

		SubjectPresence presence = BrillienServices.getPresence(this, getSSOPresenceName());
		
		// Unchecked cast; a mismatched T surfaces only where the caller uses the value.
		T t = (T) presence.getLoggedUser(sessionId);
		
		if (t == null) throw new BrillienException(-32603,"No Logged entity is present.");
		
		return t;
	}
	
	/**
	 * Gets the logged user and checks that it is of the given type.
	 */
	public <T> T getLoggedUser(Class<T> type) throws BrillienException
	{
		T t = getLoggedUser();
		
		// Rejects a logged user that is not of the requested type with error -32007.
		if (!type.isAssignableFrom(t.getClass())) throw new BrillienException(-32007,"Logged entity cannot assigned from authorized circle.");
		
		return t;
	}
	
	/**
	 * Gets the reference of the presence from the proper presence manager
	 * @param name
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Presence> T getPresence(String name)  throws BrillienException
	{
		return BrillienServices.getPresence(this,name);
	}
	
	/**
	 * Gets a sharing from the entity hierarchical context
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <S> S getSharing(Object key)
	{
		// Superunits are asked in insertion order and the first hit wins. Contexts are asked with
		// this presence as requester; other units are asked by key only, and a null value there
		// counts as absent.
		for (Unit u : superUnits)
		{
			if (u instanceof Context)
			{
				Context c = (Context)u;
				
				if (c.hasSharing(this, key))
					return (S)c.getSharing(this, key);
			}
			else
			{
				Object o = null;
				
				if ((o = u.getSharing(key)) != null)
					return (S)o;
			}
		}
		
		return null;
	}
	

	@Override
	public boolean isInValidStates()
	{
		// A single error state among the actual states makes the presence invalid.
		for (State state : actualStates) if (state.isError()) return false;
		
		return true;
	}
	
	@Override
	public boolean isInExitState()
	{
		for (State state : actualStates) if (state.isExit()) return true;

		return false;
	}
	
	public boolean isInState(State state)
	{
		return actualStates.contains(state);
	}
	
	public Collection<State> getActualStates()
	{
		return actualStates;
	}
	
	public StateDivision getStateDivision()
	{
		return stateDivision;
	}
	
	@Override
	public void setStateDivision(StateDivision stateDivision)
	{
		this.stateDivision = stateDivision;
	}
	
	/**
	 * Inner state changing routine
	 * @param from
	 * @param to
	 * @throws BrillienException
	 */
	protected void innerChangeState(State from,State to) throws BrillienException
	{
		// Removes then adds without checks; changeState performs the validation. The target must
		// have had a queue built in buildStateSpace, and only subscribers of the target state are
		// notified, each by a fire-and-forget sendSet.
		actualStates.remove(from);
		actualStates.add(to);

		// enumerate the queue and notify the holders
		for (Subscription signer : stateNotifyQueue.get(to))
		{
			sendSet(signer.getRecipient(),signer.getRecipientApiVersion(), "presenseChangedState",new InnerMap(
							"entityName" , getName(),
							"oldState"   ,        from ,
							"newState"   ,          to
							));
		}
	}

	public void changeState(State from,State to) throws BrillienException
	{
		 // The move happens only if from differs from to and is currently held, and the target is
		 // one of the three defaults, no division is set, or the division allows it. For example,
		 // an invalid A to B is silently ignored, while A to the error state always succeeds.
		 if (!from.equals(to) && actualStates.contains(from) && 
				 (stateDivision == null || to.equals(defaultExitState) || to.equals(defaultInitState) || to.equals(defaultErrorState) ||
				 stateDivision.isValidTransition(from, to)))
		 {
			 innerChangeState(from, to);
		 }
	}
	
	
	public void addState(State state) throws BrillienException
	{
		// Adds a potential state alongside the current ones, ignoring duplicates, and notifies no
		// one.
		if (!actualStates.contains(state) && states.contains(state))
		{
			actualStates.add(state);
		}
	}
	
	public void panic(String message)
	{
		try
		{
			// states hash by name: the error state's subscriptions move with its new name
			ConcurrentLinkedQueue<Subscription> subscriptions = stateNotifyQueue.remove(defaultErrorState);
			// The entry is removed before renaming and put back after, because the key's identity
			// depends on the name. Each panic overwrites the previous message.
			defaultErrorState.setName(message);
			stateNotifyQueue.put(defaultErrorState, subscriptions);
			addState(defaultErrorState);
		}
		catch (BrillienException e)
		{
			exceptionLog(getClass().getName(), "panic", e);
		}
		
		// Logged whether or not the state change succeeded.
		exceptionLog(getClass().getName(), "panic", new BrillienException("Presence is panicing : "+message));
	}
	
	public void removeState(State state) throws BrillienException
	{
		// Removes the state without notifying subscribers.
		if (actualStates.contains(state))
		{
			actualStates.remove(state);
		}
	}
	
	
	public void registerStateChangeNotification(State state,String recipient,String recipientApiVersion) throws BrillienException
	{
		systemlog("Register signer reraccord point...",new InnerList(new Object[]{toString(),state == null ? null : state.getName(),recipient}));
						
		// Only potential states are accepted; a null or unknown state throws "Invalid parameters".
		// The same recipient can be registered more than once.
		if (state != null && states.contains(state))
		{
			stateNotifyQueue.get(state).add(new Subscription(recipient,recipientApiVersion));
		}
		else
			throw new BrillienException("Invalid parameters");
		
	}
	
	public void unregisterStateChangeNotification(State state,String recipient,String recipientApiVersion) throws BrillienException
	{
		systemlog("Unregister signer reraccord point...",new InnerList(new Object[]{toString(),state == null ? null : state.getName(),recipient}));
						
		if (state != null &&  states.contains(state))
		{
			// Removes every subscription whose recipient and API version both match; the version
			// comparison treats two nulls as equal.
			stateNotifyQueue.get(state).removeIf(signer -> signer.getRecipient().equals(recipient) && Objects.equals(signer.getRecipientApiVersion(),recipientApiVersion));
		}
		else
			throw new BrillienException("Invalid parameters");
	}
	
	protected BrillienCommunication getSharedMessage()
	{
		// The message being processed is shared on SERVICES_FLOW under the current thread, so only
		// that thread sees it; elsewhere this returns whatever that flow holds for the thread,
		// possibly null.
		return (BrillienCommunication)BrillienServices.SERVICES_FLOW.getSharing(this,Thread.currentThread());
	}
	
	protected Map<String,String> getClientData() 
	{

		BrillienCommunication comm = getSharedMessage();
		
		// Client data is read from the "user_data" extension of the current message, or null when
		// there is no message.
		return comm != null ? (Map)comm.getExtension("user_data") : null;
	}
	
	protected Object getReference(Object o,String ref, String to) throws BrillienException
	{	
		// One path step. A Context must hold a String or Presence under the step name. A Unit is
		// searched by exact name, first among its sub units, then among its presences. Anything
		// else fails with the whole path in the message.
		if (o instanceof Context)
		{
			Context c = (Context)o;
			
			if (c.hasSharing(this,ref))
			{
				Object r = c.getSharing(this, ref);
				
				if (r instanceof String || r instanceof Presence)
				{
					return r;
				}
			}
		}
		else
		if (o instanceof Unit)
		{
			Unit u = (Unit)o;
			
			Collection<Unit> subs = u.getSubUnits();
			
			for (Unit su : subs) if (su.getName().equals(ref)) return su;
			
			Collection<Presence> presences = u.getPresences();
			
			for (Presence p : presences) if (p.getName().equals(ref)) return p;
		}
		
		throw new BrillienException("Cannot found required path: "+to);
	}
	
//	==========================================================================================
	/******************************************************************************************

	 Communication related methods

	******************************************************************************************/  
//	==========================================================================================	
	
	
	/**
	 * Resolves a reference path using the sharings in the hierarchical context of the
	 * presence's superunits.
	 * 
	 * @param to the reference path
	 * 
	 * @return
	 * @throws BrillienException
	 */
	protected String getReference(String to) throws BrillienException
	{
		// The first character is dropped and the rest is split, with the delimiter treated as a
		// regular expression. The first element is a key into this presence's sharings, and each
		// further element is one getReference step.
		String[] path = to.substring(1).split(BrillienServices.REFERENCE_DELIMETER);
		
		if (path.length == 0) throw new BrillienException("Invalid path: "+to);
		
		// throw exception if not any
		Object o = getSharing(path[0]);
		
		// The path must start from a sharing visible through the superunits.
		if (o == null) throw new BrillienException("First point of the reference path must be available on the context of the presence: "+to);
		
		String[] rPath = (String[])OperationServices.tail(path, 1, String.class);
		
		for (String ref : rPath) o = getReference(o, ref, to);
		
		// The path must end in a String, which becomes the recipient name; ending on a Presence or
		// Unit is an error.
		if (o instanceof String)
			return o.toString();
		else
			throw new BrillienException("Inconvenient sharing found: "+o.toString());
	}
	
	/**
	 * Checks whether the recipient is given as a reference path.
	 * 
	 * @param to the recipient
	 * 
	 * @return
	 * @throws BrillienException
	 */
	protected boolean isReference(String to) throws BrillienException
	{
		// A recipient starting with the delimiter is a reference path, resolved by getReference
		// before sending.
		return to.startsWith(BrillienServices.REFERENCE_DELIMETER);
	}

	/**
	 * The flow that receives the new-async-conversation report; subclasses may redirect it.
	 */
	protected Flow getFlowToReport()
	{
		return getFlow();
	}
	
	protected boolean containsKey(Map<String,Object> parameters,String key)
	{
		// Key matching is case-insensitive; the first match in key-set iteration order wins.
		for (String s : parameters.keySet()) if (s.equalsIgnoreCase(key)) return true;
		
		return false;
	}
	
	protected Object get(Map<String,Object> parameters,String key)
	{
		for (String s : parameters.keySet()) if (s.equalsIgnoreCase(key)) return parameters.get(s);
		
		return null;
	}
	
	@Override
	public BrillienCommunication sendGet(String to,String apiVersion,String message,Map<String,Object> parameters) throws BrillienException
	{
		// use default timout
		return sendGet(BrillienContext.COMMUNICATION_REPLY_TIMEOUT,to,apiVersion,message,parameters);
	}
	
	@Override
	public BrillienCommunication sendGet(long timeout,String to,String apiVersion,String message,Map<String,Object> parameters) throws BrillienException
	{
		// attahc remotable shared message cookie specified parts 
		BrillienCommunication sharedMessage = getSharedMessage();
		
		// The outgoing message is built from the message being processed on this thread, and
		// markMessageToSend links the two before sending. The synchronous send then returns the
		// reply communication.
		BrillienCommunication rpc = createBrillienCommunication(Communication.TYPE_GET,sharedMessage, to,apiVersion, message,null,null,parameters);

		// write chaining stuff
		getPresenceManager().markMessageToSend(sharedMessage, rpc);

		return (BrillienCommunication)presenceManager.getMediator().sendCommunication(timeout,rpc);
	}
	
	/**
	 * redirectMessage names the local method that later receives the TYPE_RESULT reply (see
	 * getSubject). Each call is reported as a new asynchronous conversation, matched by a closed
	 * report in the result processor or in errorReceived.
	 */
	public void sendAGet(String to,String apiVersion,String message,String redirectMessage,Map<String, Object> parameters) throws BrillienException
	{
		// attahc remotable shared message cookie specified parts 
		BrillienCommunication sharedMessage = getSharedMessage();
		
		BrillienCommunication rpc = createBrillienCommunication(Communication.TYPE_AGET, sharedMessage, to, apiVersion, message,null,redirectMessage,parameters);
		
		// write chaining stuff
		getPresenceManager().markMessageToSend(sharedMessage, rpc);

		presenceManager.getMediator().sendCommunication(rpc);
		
		getFlowToReport().report(this,BrillienServices.REPORT_NEW_ASYNC_COMMUNICATION);
	}
	
	/**
	 * Unlike the GET variants, the new message is not marked against the current shared message.
	 */
	public void sendDelegatedSet(String to,String apiVersion,String message,String redirectEntityName,String redirectMessage,Map<String, Object> parameters) throws BrillienException
	{
		// attahc remotable shared message cookie's specified parts 
		BrillienCommunication sharedMessage = getSharedMessage();
		
		BrillienCommunication rpc = createBrillienCommunication(Communication.TYPE_DELEGATED_SET, sharedMessage, to, apiVersion, message,redirectEntityName,redirectMessage,parameters);
		
		presenceManager.getMediator().sendCommunication(rpc);
	}
	
	public void sendSet(String to,String apiVersion,String message,Map<String,Object> parameters) throws BrillienException
	{
		// send only when a mediator is available
		if (presenceManager != null && presenceManager.getMediator() != null)
		{
			BrillienCommunication rpc = createBrillienCommunication(Communication.TYPE_SET, getSharedMessage(), to, apiVersion, message,null,null,parameters);
			
			presenceManager.getMediator().sendCommunication(rpc);
		}
	}
	
	protected BrillienCommunication createBrillienCommunication(int messageType,BrillienCommunication sharedMessage,String to,String apiVersion,String message,String redirectEntityName,String redirectMessage,Map<String, Object> parameters) throws BrillienException
	{
		// resolve the recipient if it is given as a reference
		String reference = isReference(to) ? getReference(to) : null;
		
		// write the data and completes the filing and prepare for sending
		BrillienCommunication rpc = (BrillienCommunication)presenceManager.getMediator()
		                  .prepareNewCommunication
		                   (
							 sharedMessage,
							 getPresenceManager().getMediator().mediatorEntity(),
							 getApiVersion(),
							 getFlowID(), 
							 reference == null ? to : reference,
							 apiVersion,
							 message,
							 messageType, 
							 parameters
						   );

		// Redirect fields are set only when given, leaving the mediator's defaults otherwise.
		if (redirectEntityName != null) rpc.setRedirectEntityName(redirectEntityName);
		if (redirectMessage != null) rpc.setRedirectMessage(redirectMessage);
		
		// Messages to a recipient named logger (any case) are not logged here.
		if (!to.equalsIgnoreCase("logger")) systemlog("Creating message.",new InnerList(new Object[]{rpc}));
		
		return rpc;
	}
	
	@Override
	public void sendResponse(BrillienCommunication request,Object response) throws BrillienException
	{
		// The request itself builds the reply that goes back to its sender.
		BrillienCommunication respT = (BrillienCommunication)request.prepareForResponse(response);
		
		systemlog("Sending Response message.",new InnerList(new Object[]{respT.toString()}));
		
		presenceManager.getMediator().sendCommunication(respT);
	}
	
	@Override
	public void sendError(BrillienCommunication request,String message) throws BrillienException
	{
		// Errors without an explicit code use -32603.
		sendError(request, -32603, message, null);
	}
	
	@Override
	public void sendError(BrillienCommunication request, int errorCode,String message) throws BrillienException
	{
		sendError(request,errorCode,message,null);
	}
	
	@Override
	public void sendError(BrillienCommunication request, int errorCode,String message,Object value) throws BrillienException
	{
		BrillienCommunication respT = (BrillienCommunication)request.prepareForError(errorCode,message,value);
		
		// Logs the original request, not the prepared error message.
		systemlog("Sending Error message.",new InnerList(new Object[]{request.toString()}));
		
		presenceManager.getMediator().sendCommunication(respT);
	}
	
	@Override
	public BrillienCommunication sendUnitGet(
			String to,String apiVersion,String message,Map<String, Object> parameters) throws BrillienException
	{
		// Sends processUnitGet to `to`, carrying the target name, message and parameters inside
		// the parameter map.
		return sendGet(to,apiVersion, "processUnitGet",new InnerMap("to",to,"message",message,"parameters",parameters));
	}

	@Override
	public BrillienCommunication sendUnitGet(int timeout,String to,String apiVersion,String message,Map<String, Object> parameters) throws BrillienException
	{
		// The timeout travels as a parameter for processUnitTGet; the outer sendGet still waits
		// with the default timeout.
		return sendGet(to, apiVersion,"processUnitTGet",new InnerMap("timeout",timeout,"to",to,"message",message,"parameters",parameters));
	}
	
	public void sendUnitAGet(String to,String apiVersion,String message,String redirectMessage,Map<String, Object> parameters) throws BrillienException
	{
		// Sends processUnitAGet asynchronously, with the reply redirected to redirectMessage.
		sendAGet(to,apiVersion,"processUnitAGet",redirectMessage,new InnerMap("to",to,"message",message,"redirectMessage",redirectMessage,"parameters",parameters));
	}
	
	public void sendUnitDelegatedSet(String to,String apiVersion,String message,String redirectEntityName,String redirectMessage,Map<String, Object> parameters) throws BrillienException
	{
		// Sends processUnitDelegatedSet with both redirect fields, so the recipient knows where to
		// send the result.
		sendDelegatedSet(to,apiVersion,"processUnitDelegatedSet",redirectEntityName,redirectMessage,new InnerMap("to",to,"message",message,"redirectEntityName",redirectEntityName,"redirectMessage",redirectMessage,"parameters",parameters));
	}
	
	public void sendUnitSet(String to,String apiVersion,String message,Map<String, Object> parameters) throws BrillienException
	{
		// Sends processUnitSet with the target name, message and parameters; no reply is expected.
		sendSet(to,apiVersion, "processUnitSet",new InnerMap("to",to,"message",message,"parameters",parameters));
	}
	
	@Override
	public boolean isWaitingForResponse()
	{
		return waitingForResponse;
	}
	
	/**
	 * Generic shell used when no method matches the subject on a non-strict manager; returns null
	 * here, so such messages get no reply unless overridden.
	 */
	public Object processMessage(String message,Object... parameters) throws BrillienException
	{
		return null;
	}
	
	/**
	 * Tells whether the named message processor has a non-void return type.
	 */
	@Override
	public boolean hasMessageProcessorReturnValue(@P(name="messageProcessorName") String messageProcessorName) throws BrillienException
	{
		try
		{
			Method m;
			
			if ((m = ReflectionServices.getMethod(getClass(), messageProcessorName)) == null) 
				throw new BrillienException("MessageProcessor does not exist!");  
			
			// True for any return type other than void, including boxed types.
			return !m.getReturnType().equals(Void.TYPE);
		}
		catch(BrillienException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BrillienException(e.getMessage());
		}
	}
	
	/**
	 * Lists the parameter type names of the named message processor.
	 */
	@Override
	@Authenticator
	@Revealed
	public List<String> getMessageProcessorParameterTypes
	(
		@P(name="messageProcessorName") String messageProcessorName
	) throws BrillienException
	{
		try
		{
			Method m;
			
			if ((m = ReflectionServices.getMethod(getClass(), messageProcessorName)) == null) 
				throw new BrillienException("MessageProcessor does not exist!");  
			
			@SuppressWarnings("unchecked")
			Class<Object>[] classes = (Class<Object>[])m.getParameterTypes();
			
			List<String> parameterTypes = new LinkedList<String>();
			
			// Uses fully qualified class names in declaration order, such as java.lang.String.
			for (Class<Object> type : classes) parameterTypes.add(type.getName());
			
			return parameterTypes;
		}
		catch(BrillienException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BrillienException(e.getMessage());
		}
	}
	
	/**
	 * Lists the formal parameter names of the named message processor.
	 */
	@Override
	@Authenticator
	@Revealed
	public List<String> getMessageProcessorParameterNames
	(
		@P(name="messageProcessorName") String messageProcessorName
	) throws BrillienException
	{
		try
		{
			// Reflection and StreamLine failures are converted to BrillienException, keeping the
			// error code where there is one.
			return ReflectionServices.getFormalParameterNames
			(
			    ReflectionServices.getMethod( getClass() , messageProcessorName)
			);
		}
		catch(StreamLineException e)
		{
			throw new BrillienException(e.getErrorCode(),e.getMessage());
		}
		catch(Exception e)
		{
			throw new BrillienException(e.getMessage());
		}
	}
	
	@Override
	public Map<String,Map<String,String>> getInterface() throws BrillienException 
	{
		Map<String,Map<String,String>> parameters = getPresenceManager().getServiceParameters();
		
		InnerMap<String,Map<String,String>> presenceInterface = new InnerMap<String, Map<String,String>>();
		
		for ( String methodName : parameters.keySet() )
		{
			InnerMap<String, String> is = new InnerMap<String,String>();
			
			Map<String,String> params = parameters.get( methodName );
			
			for ( String param : params.keySet() )
			{
				String typename = params.get(param);
				
				// Parameter types are shortened to simple names, such as java.lang.String to
				// String; names without a dot, like int, stay whole.
				is.put(param, typename.substring(typename.lastIndexOf(".")+1));
			}
			
			presenceInterface.put(methodName, is);
		}
		
		return presenceInterface;
	}
	
	protected String getToStringPrefix()
	{
		// Hook for the label that starts toString.
		return "Presence";
	}
	
	@Override
	public String toString()
	{
		// Includes the flow ID, which reads null when no flow is set.
		return getToStringPrefix() + "{" +
				"type='" + getClass().getSimpleName() + '\'' +
				", Instance=" + getName() +
				", FlowID=" + getFlowID() +
				'}';
	}
}
