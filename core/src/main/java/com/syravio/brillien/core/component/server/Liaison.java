/*
 * Keeps the server's registry of presences, where each name maps to a board holding one published
 * manager per API version. Registration creates and activates a board on first use and adds it to
 * this flow. It then publishes a manager chosen from the presence's class. Lookups by name check
 * registered boards before primordial ones. Clones register an existing presence's class under
 * another name, and each periodic cycle sends one heartbeat to the flow board.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.AbstractPresenceBoard;
import com.syravio.brillien.core.component.AbstractPresenceManager;
import com.syravio.brillien.core.component.PrimordialManager;
import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.component.SuperFlowManager;
import com.syravio.brillien.core.component.SuperPresenceManager;
import com.syravio.brillien.core.component.SuperUnit;
import com.syravio.brillien.core.component.SuperUnitManager;
import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.component.db.DataSourceManager;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.PresenceServices;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.Commander;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceBoard;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@PresenceService(periodical = true, logLevel = "CONFIG")
@Resident
public class Liaison <P extends PresenceBoard, R> extends SuperFlow<P, R> implements Commander<P, BrillienCommunication, R> {
    /**
     * Both names change only through their setters, which ignore null, so once set they can be
     * replaced but never cleared.
     */
    protected String ssoPresenceName;
    protected String apiKeyPresenceName;

    /**
     * Read only as a fallback in getPresenceManagerOf; this class never adds to it, and
     * hasPresence and getPresenceNames ignore it.
     */
    protected ConcurrentHashMap<String, P> primordialPresenceBoards = new ConcurrentHashMap<String, P>();
    /**
     * Holds one board per name; registerPresence creates a board on demand, and unregisterPresence
     * drops it once its last version is revoked.
     */
    protected ConcurrentHashMap<String, P> presenceBoards = new ConcurrentHashMap<String, P>();


    public Liaison() {
        periodical = true;
        name = "Liaison";
        waitingForInputData = true;
    }

    /**
     * Each cycle reports this node's presence to the flow board.
     */
    @Override
    protected R innerCall() throws BrillienException {
        FlowBoard.heartBeat();
        return null;
    }

    public PresenceManager getPresenceManagerOf(String presenceName) throws BrillienException {
        return getPresenceManagerOf(presenceName, null);
    }

    /**
     * Registered boards win, so if a name is in both maps the primordial board is never reached; a
     * name in neither map throws.
     */
    public PresenceManager getPresenceManagerOf(String presenceName, String apiVersion) throws BrillienException {
        if(presenceBoards.containsKey(presenceName)){
            return presenceBoards.get(presenceName).getPresenceManager(apiVersion);
        }
        if(primordialPresenceBoards.containsKey(presenceName)){
            return primordialPresenceBoards.get(presenceName).getPresenceManager(apiVersion);
        }

        throw new BrillienException(-32602, "No such presence is known: " + presenceName);
        
    }

    /**
     * The arguments are unused: a class that is itself a presence manager always gets a new
     * PrimordialManager.
     */
    protected PresenceManager registerPresenceManager(String presenceName, Class presenceClass, String apiVersion) throws BrillienException{        
        PresenceManager manager = new PrimordialManager<>();
        
        log("Registered: " + manager.getName());
        return manager;
    }

    protected PresenceManager registerServicePresence(String presenceName, Class presenceClass, String apiVersion) throws BrillienException {

        // The order of the tests picks the manager: DataSource, then SuperFlow, then SuperUnit,
        // else SuperPresenceManager. For example, a class that is both a SuperFlow and a SuperUnit
        // gets "SuperFlowManager".
        String managerName = DataSource.class.isAssignableFrom(presenceClass) ? DataSourceManager.class.getSimpleName() : SuperFlow.class.isAssignableFrom(presenceClass) ? SuperFlowManager.class.getSimpleName() : SuperUnit.class.isAssignableFrom(presenceClass) ? SuperUnitManager.class.getSimpleName() : SuperPresenceManager.class.getSimpleName();

        if(presenceClass.isAnnotationPresent(PresenceService.class)){
            PresenceService p = (PresenceService) presenceClass.getAnnotation(PresenceService.class);
            if(p != null){
                // A non-empty presenceManager on the annotation replaces the computed name; an
                // empty string keeps it.
                if(p.presenceManager() != null && !p.presenceManager().equals("")){
                    managerName = p.presenceManager();
                }
            }
        }

        // The manager is looked up as a presence by that name, so it must already be registered or
        // this throws; getInstance(this) yields the manager returned.
        return (PresenceManager) getPresenceManagerOf(managerName).getInstance(this);
    }

    /**
     * Inverts the boards into a map from version to names. For example, board A with versions 1.0
     * and 2.0 and board B with 1.0 give {1.0: [A, B], 2.0: [A]}. Keys are the versions' toString
     * forms.
     */
    public Map<String, List<String>> getPresenceNames() throws BrillienException{
        Map<String, List<String>> versions = new InnerMap();

        for (String presenceName : presenceBoards.keySet()){
            P board = presenceBoards.get(presenceName);
            for(Object version : board.getVersions()){
                if(!versions.containsKey(version)){
                    versions.put(version.toString(), new InnerList());
                }
                versions.get(version.toString()).add(presenceName);
            }
        }
        return versions;
    }

    public boolean isSystemPresence(String presenceName)throws BrillienException{
        // A presence counts as a system presence when its manager's class name starts with
        // com.syravio.brillien; an unknown name throws rather than returning false.
        return getPresenceManagerOf(presenceName).getPresenceClass().getName().startsWith("com.syravio.brillien");
    }

    public boolean isSystemPresence(String presenceName, String apiVersion)throws BrillienException{
        return getPresenceManagerOf(presenceName, apiVersion).getPresenceClass().getName().startsWith("com.syravio.brillien");
    }

    public boolean hasPresence(String name){
        // Checks registered boards only, so a name known only as a primordial presence gives false
        // even though getPresenceManagerOf would find it.
        return presenceBoards.containsKey(name);
    }

    public String registerPresence(Class presenceClass) throws BrillienException {
        return registerPresence(presenceClass, null);
    }

    public <T extends Presence> String registerPresence(Class<T> presenceClass, String apiVersion) throws BrillienException {
        String presenceName = PresenceServices.getPresenceName(presenceClass);
        return  registerPresence(presenceName, presenceClass, apiVersion);
    }

    /**
     * Synchronized so that two registrations of one name cannot both create a board. A repeated
     * name reuses the board and publishes another manager into it.
     */
    public synchronized <T extends Presence> String registerPresence(String presenceName, Class<T> presenceClass, String apiVersion) throws BrillienException {
        P board = presenceBoards.get(presenceName);
        if (board == null) {
            board = (P) new AbstractPresenceBoard<PresenceBoard>(presenceName);
            board.activatePresenceBoard();            
            presenceBoards.put(presenceName, board);
            addPresence(board);
        }
        // Subclasses of AbstractPresenceManager get a PrimordialManager; any other class goes
        // through registerServicePresence, which needs its manager registered beforehand.
        PresenceManager manager = AbstractPresenceManager.class.isAssignableFrom(presenceClass) ? registerPresenceManager(presenceName, presenceClass, apiVersion) : registerServicePresence(presenceName, presenceClass, apiVersion);
        board.publishPresenceManager(presenceName, manager, presenceClass, apiVersion);
        return presenceName;
    }

    public String registerPresence(String originalName, String cloneName, String apiVersion) throws BrillienException {
        PresenceManager manager = getPresenceManagerOf(originalName);
        return registerPresence(manager.getPresenceClass(), cloneName, apiVersion);
    }

    public <T extends Presence> String registerPresence(Class<T> presenceClass, String cloneName, String apiVersion) throws BrillienException {
        // fails if the original presence is not known
        getPresenceManagerOf(PresenceServices.getPresenceName(presenceClass));
        return  registerPresence(cloneName, presenceClass, apiVersion);
    }

    public void unregisterPresence(String presenceName, String apiVersion) throws BrillienException {
        if (!presenceBoards.containsKey(presenceName)) {
            throw new BrillienException(-32602, "No such presence is known: " + presenceName);
        }
        P board = presenceBoards.get(presenceName);
        board.revokePresenceManager(apiVersion);
        // Units are passivated and the board is removed only when no versions remain; otherwise
        // the other versions stay published.
        if(board.getVersions().size() == 0){
            board.passivateUnitAll();
            presenceBoards.remove(presenceName);
        }
    }

    public String getSSOPresenceName() {
        return ssoPresenceName;
    }

    public void setSSOPresenceName(final String presenceName) {
        if (presenceName != null) {
            ssoPresenceName = presenceName;
        }
    }

    public String getApiKeyPresenceName() {
        return apiKeyPresenceName;
    }

    public void setApyKeyPresenceName(final String presenceName) {
        if (presenceName != null) {
            apiKeyPresenceName = presenceName;
        }
    }

    /**
     * Runs stopServices on a scheduled task after 500 ms, so this call returns before services
     * stop; a failure there is only logged.
     */
    public void shutDown() {
        ThreadServices.scheduleSingleTask(new TimerTask() {

            @Override
            public void run() {

                try {
                    BrillienServices.stopServices();
                } catch (BrillienException e) {
                    exceptionLog("Liaison", "shutDown", e);
                }
            }
        }, 500L);
    }
}
