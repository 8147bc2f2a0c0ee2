/*
 * Acts as the central registry of presence managers and runs as a periodic flow that sends a
 * heartbeat. Managers are kept in two queues, and every lookup searches the primordial queue
 * before the service queue. The primordial queue holds managers that are themselves
 * presence-manager classes. The service queue holds managers of ordinary presences. A service
 * presence gets its manager from a registered primordial manager chosen by the presence's type or
 * annotation, so that manager has to be registered first. The same registry is also offered as a
 * management bean with read-only views and a delayed shutdown.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.AbstractPresenceManager;
import com.syravio.brillien.core.component.PrimordialManager;
import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.component.SuperUnit;
import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.component.io.Logger;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.CouchDBServices;
import com.syravio.brillien.core.management.component.PresenceServices;
import com.syravio.brillien.core.management.jmx.LiaisonMXBean;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Consonant;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Commander;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.ThreadServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

@PresenceService(
        periodical = true,
        logLevel = "CONFIG"
)
@Resident
public class Liaison<P extends PresenceManager, R> extends SuperFlow<P, R>
        implements Commander<P, BrillienCommunication, R>, LiaisonMXBean {

    /**
     * Set only through setSSOPresenceName, which ignores null, so once set it cannot be cleared.
     */
    protected String ssoPresenceName;

    /**
     * Holds PrimordialManager instances for classes that subclass AbstractPresenceManager.
     */
    protected ConcurrentLinkedQueue<P> primordialPresenceManagers;

    /**
     * Holds managers of service presences. Only this queue is reported by getPresenceNames,
     * getPresenceManagers and getPublishedPresencesNames.
     */
    protected ConcurrentLinkedQueue<P> PresenceManagers;

    public Liaison() {
        primordialPresenceManagers = new ConcurrentLinkedQueue();
        PresenceManagers = new ConcurrentLinkedQueue();
        periodical = true;
        name = "Liaison";

        waitingForInputData = true;
    }

    @Override
    public String getSSOPresenceName() {
        return ssoPresenceName;
    }

    public void setSSOPresenceName(String PresenceName) {
        if (PresenceName != null) {
            this.ssoPresenceName = PresenceName;
        }
    }

    /**
     * On each periodic run this logs at FINE, sends a CouchDB heartbeat and returns no result.
     */
    @Override
    protected R innerCall() throws BrillienException {
        BrillienContext.systemLog(Level.FINE, "Bip... Bip... Bip...");
        CouchDBServices.heartBeat();
        return null;
    }

    protected <T extends Presence> String initPresenceManager(
            PresenceManager manager,
            String presenceName,
            Class<T> Presence)
            throws BrillienException {
        // Steps run in this order: initialise with the requested name, which may be null, then
        // create an account under the name the manager ends up with, activate it, and finally add
        // it to this flow's presences.
        manager.initPresenceManager(presenceName, Presence);
        BrillienContext.createAccountFor(manager.getName());
        manager.activatePresenceManager();
        addPresences((P) manager);

        BrillienContext.systemLog(Level.FINE, "Registered Presence with new manager associated::" + manager.getClass() + " For presenceClass::" + Presence);
        return manager.getName();
    }

    /**
     * Returns the first manager whose name or presence class name matches, ignoring case. A null
     * argument drops that test, so when both arguments are null nothing matches and the result is
     * null.
     */
    protected PresenceManager getPresenceManagerOf(String presenceName, Class Presence) {
        for (PresenceManager primordialPresenceManager : primordialPresenceManagers) {
            if ((presenceName != null && primordialPresenceManager.getName().equalsIgnoreCase(presenceName))
                    || (Presence != null && primordialPresenceManager.
                    getPresenceClass().
                    getName().
                    equalsIgnoreCase(Presence.getName()))) {
                return primordialPresenceManager;
            }
        }
        for (PresenceManager presenceManager : PresenceManagers) {
            if ((presenceName != null && presenceManager.getName().equalsIgnoreCase(presenceName))
                    || (Presence != null && presenceManager.
                    getPresenceClass().
                    getName().
                    equalsIgnoreCase(Presence.getName()))) {
                return presenceManager;
            }
        }
        return null;
    }

    public P getPresenceManagerOf(String name) {
        return (P) getPresenceManagerOf(name, null);
    }

    protected <T extends Presence> String registerPresenceManager(
            String presenceName,
            Class<T> Presence)
            throws BrillienException {

        if (Presence == null) {
            throw new BrillienException("Null class reference received!");
        }
        // The class must carry at least one of the three lifecycle annotations.
        if (!Presence.isAnnotationPresent(Consonant.class)
                && !Presence.isAnnotationPresent(Resident.class)
                && !Presence.isAnnotationPresent(Sparkle.class)) {
            throw new BrillienException("Invalid Presence type: " + Presence + " :: Not convenient instantiation annotation present!");
        }
        PresenceManager mng = getPresenceManagerOf(presenceName, Presence);
        // An existing manager is reused only when no name was asked for or when its name equals
        // the requested one exactly. For example, a clone "B" of a class already published as "A"
        // matches by class, but the names differ, so a new manager is created.
        if (mng != null && (presenceName == null || presenceName.equals(mng.getName()))) {
            BrillienContext.systemLog(Level.CONFIG, "Already published Presence::" + mng.getName());
            return mng.getName();
        }
        PresenceManager manager = new PrimordialManager<>();
        initPresenceManager(manager, presenceName, Presence);
        primordialPresenceManagers.add((P) manager);
        log("Registered: " + manager.getName());
        // The registration is printed to standard output as well as logged.
        System.out.println("Registered: " + manager.getName());
        return manager.getName();
    }

    protected <T extends Presence> String registerServicePresence(
            String presenceName,
            Class<T> Presence)
            throws BrillienException {

        if (Presence == null) {
            throw new BrillienException("Null class reference received!");
        }
        if (!Presence.isAnnotationPresent(PresenceService.class)) {
            throw new BrillienException("Invalid Presence type: " + Presence + " :: No presence annotation present!");
        }
        // Beyond the annotation, the class must extend SuperPresence or Logger.
        if (!(SuperPresence.class.isAssignableFrom(Presence)
                || Logger.class.isAssignableFrom(Presence))) {
            throw new BrillienException("Invalid Presence type: " + Presence + ". Not a convenient superclass!");
        }
        PresenceManager mng = getPresenceManagerOf(presenceName, Presence);
        if (mng != null && (presenceName == null || presenceName.equals(mng.getName()))) {
            BrillienContext.systemLog(Level.CONFIG, "Already published Presence::" + mng.getName());
            return mng.getName();
        }
        // The default manager name is picked from the first matching type, in this order:
        // DataSource, SuperFlow, SuperUnit, and otherwise the generic manager. A SuperFlow
        // subclass, for instance, gets "SuperFlowManager".
        String managerName = DataSource.class.isAssignableFrom(Presence)
                ? "DataSourceManager"
                : SuperFlow.class.isAssignableFrom(Presence)
                ? "SuperFlowManager"
                : SuperUnit.class.isAssignableFrom(Presence)
                ? "SuperUnitManager"
                : "SuperPresenceManager";

        if (Presence.isAnnotationPresent(PresenceService.class)) {
            PresenceService p = (PresenceService) Presence.getAnnotation(PresenceService.class);
            // A non-empty presenceManager value in the annotation overrides the default choice.
            if (p != null && p.presenceManager() != null && !p.presenceManager().equals("")) {
                managerName = p.presenceManager();
            }
        }
        // The chosen manager name is resolved across both queues, and that manager's getInstance
        // call yields the new manager. The named manager must already be registered, or the lookup
        // returns null.
        PresenceManager manager = (PresenceManager) getPresenceManagerOf(managerName).getInstance(this);
        initPresenceManager(manager, presenceName, Presence);
        PresenceManagers.add((P) manager);
        log("Registered: " + manager.getName());
        System.out.println("Registered: " + manager.getName());
        return manager.getName();
    }

    public <T extends Presence> String registerPresence(Class<T> Presence)
            throws BrillienException {
        // The name comes from the class, and publishing a second presence under the same name is
        // refused. A null name is passed on, so the manager settles its own name.
        String PresenceName = PresenceServices.getPresenceName(Presence);
        PresenceManager manager = this.getPresenceManagerOf(PresenceName, null);
        if (manager != null) {
            throw new BrillienException(
                    "A Presence has been already published with this name : "
                    + PresenceName);
        }
        // Subclasses of AbstractPresenceManager go to the primordial queue, and all other classes
        // go to the service queue.
        return AbstractPresenceManager.class.isAssignableFrom(Presence) ? registerPresenceManager(null, Presence) : registerServicePresence(null, Presence);
    }

    public String registerPresence(String originalName, String cloneName)
            throws BrillienException {
        // Finds the original by name and clones it through its presence class.
        PresenceManager manager = this.getPresenceManagerOf(originalName, null);
        if (manager == null) {
            throw new BrillienException("Cannot found original published presence with name::" + originalName);
        }
        return registerPresence(manager.getPresenceClass(), cloneName);
    }

    public <T extends Presence> String registerPresence(Class<T> Presence, String cloneName)
            throws BrillienException {
        // The class must already be published. The clone then goes through the same duplicate
        // check with the new name.
        PresenceManager manager = this.getPresenceManagerOf(null, Presence);
        if (manager == null) {
            throw new BrillienException("Cannot found original published presence with class::" + Presence.getName());
        }
        return AbstractPresenceManager.class.isAssignableFrom(Presence) ? registerPresenceManager(cloneName, Presence) : registerServicePresence(cloneName, Presence);
    }

    public void unregisterPresence(String PresenceName) throws BrillienException {
        PresenceManager manager = this.getPresenceManagerOf(PresenceName);
        if (manager == null) {
            throw new BrillienException("Cannot found published presence with name::" + PresenceName);
        }
        // All instances are passivated first. The manager is then removed from both queues,
        // although it sits in only one of them, and finally detached from this flow.
        manager.passivateAll();
        primordialPresenceManagers.remove(manager);
        PresenceManagers.remove(manager);
        removePresences((P) manager);
        BrillienContext.systemLog(Level.CONFIG, "UnRegistered Presence::" + manager.getName());
    }

    public Collection<String> getPresenceNames() {
        List<String> names = new ArrayList<String>(PresenceManagers.size());
        for (PresenceManager pm : PresenceManagers) {
            names.add(pm.getName());
        }
        return names;
    }

    public boolean hasPresence(String name) {
        return getPresenceManagerOf(name) != null;
    }

    /**
     * Returns the live queue itself rather than a copy.
     */
    public Collection<P> getPresenceManagers() {
        return PresenceManagers;
    }

    @Override
    public String[][] getConfigProperties() {
        return BrillienContext.configuration;
    }

    @Override
    public String[] getPublishedPresencesNames() {
        List<String> l = new LinkedList<String>();
        for (P manager : PresenceManagers) {
            l.add(manager.getName());
        }
        return l.toArray(new String[l.size()]);
    }

    @Override
    public String[] getPresenceStateSpace(String PresenceName) {
        // Always returns an empty array, whatever the name.
        return new String[0];
    }

    @Override
    public Float getServerVersion() {
        return BrillienContext.SERVER_VERSION;
    }

    @Override
    public void shutDown() {
        // The stop is scheduled about 500 ms later on a separate task, so this call returns before
        // services stop. A failure during the stop is only logged.
        ThreadServices.scheduleSingleTask(new TimerTask() {
            @Override
            public void run() {
                try {
                    BrillienServices.stopServices();
                } catch (BrillienException e) {
                    exceptionLog("LiaisonWS", "shutDown", e);
                }
            }
        }, 500);
    }
}
