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
    protected String ssoPresenceName;
    protected String apiKeyPresenceName;

    protected ConcurrentHashMap<String, P> primordialPresenceBoards = new ConcurrentHashMap<String, P>();
    protected ConcurrentHashMap<String, P> PresenceBoards = new ConcurrentHashMap<String, P>();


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

    public PresenceManager getPresenceManagerOf(String PresenceName) throws BrillienException {
        return getPresenceManagerOf(PresenceName, null);
    }

    public PresenceManager getPresenceManagerOf(String PresenceName, String apiVersion) throws BrillienException {
        if(PresenceBoards.containsKey(PresenceName)){
            return PresenceBoards.get(PresenceName).getPresenceManager(apiVersion);
        }
        if(primordialPresenceBoards.containsKey(PresenceName)){
            return primordialPresenceBoards.get(PresenceName).getPresenceManager(apiVersion);
        }

        throw new BrillienException(-32602, "No such presence is known: " + PresenceName);
        
    }

    protected PresenceManager registerPresenceManager(String PresenceName, Class Presence, String apiVersion) throws BrillienException{        
        PresenceManager manager = new PrimordialManager<>();
        
        log("Registered: " + manager.getName());
        return manager;
    }

    protected PresenceManager registerServicePresence(String PresenceName, Class Presence, String apiVersion) throws BrillienException {

        String managerName = DataSource.class.isAssignableFrom(Presence) ? DataSourceManager.class.getSimpleName() : SuperFlow.class.isAssignableFrom(Presence) ? SuperFlowManager.class.getSimpleName() : SuperUnit.class.isAssignableFrom(Presence) ? SuperUnitManager.class.getSimpleName() : SuperPresenceManager.class.getSimpleName();

        if(Presence.isAnnotationPresent(PresenceService.class)){
            PresenceService p = (PresenceService) Presence.getAnnotation(PresenceService.class);
            if(p != null){
                if(p.presenceManager() != null && !p.presenceManager().equals("")){
                    managerName = p.presenceManager();
                }
            }
        }

        return (PresenceManager) getPresenceManagerOf(managerName).getInstance(this);
    }

    public Map<String, List<String>> getPresenceNames() throws BrillienException{
        Map<String, List<String>> versions = new InnerMap();

        for (String presenceName : PresenceBoards.keySet()){
            P board = PresenceBoards.get(presenceName);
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
        return getPresenceManagerOf(presenceName).getPresenceClass().getName().startsWith("com.syravio.brillien");
    }

    public boolean isSystemPresence(String presenceName, String apiVersion)throws BrillienException{
        return getPresenceManagerOf(presenceName, apiVersion).getPresenceClass().getName().startsWith("com.syravio.brillien");
    }

    public boolean hasPresence(String name){
        return PresenceBoards.containsKey(name);
    }

    public String registerPresence(Class Presence) throws BrillienException {
        return registerPresence(Presence, null);
    }

    public <T extends Presence> String registerPresence(Class<T> Presence, String apiVersion) throws BrillienException {
        String PresenceName = PresenceServices.getPresenceName(Presence);
        return  registerPresence(PresenceName, Presence, apiVersion);
    }

    public synchronized <T extends Presence> String registerPresence(String PresenceName, Class<T> Presence, String apiVersion) throws BrillienException {
        P board = PresenceBoards.get(PresenceName);
        if (board == null) {
            board = (P) new AbstractPresenceBoard<PresenceBoard>(PresenceName);
            board.activatePresenceBoard();            
            PresenceBoards.put(PresenceName, board);
            addPresence(board);
        }
        PresenceManager manager = AbstractPresenceManager.class.isAssignableFrom(Presence) ? registerPresenceManager(PresenceName, Presence, apiVersion) : registerServicePresence(PresenceName, Presence, apiVersion);
        board.publishPresenceManager(PresenceName, manager, Presence, apiVersion);
        return PresenceName;
    }

    public String registerPresence(String originalName, String cloneName, String apiVersion) throws BrillienException {
        PresenceManager manager = getPresenceManagerOf(originalName);
        return registerPresence(manager.getPresenceClass(), cloneName, apiVersion);
    }

    public <T extends Presence> String registerPresence(Class<T> Presence, String cloneName, String apiVersion) throws BrillienException {
        // fails if the original presence is not known
        getPresenceManagerOf(PresenceServices.getPresenceName(Presence));
        return  registerPresence(cloneName, Presence, apiVersion);
    }

    public void unregisterPresence(String PresenceName, String apiVersion) throws BrillienException {
        if (!PresenceBoards.containsKey(PresenceName)) {
            throw new BrillienException(-32602, "No such presence is known: " + PresenceName);
        }
        P board = PresenceBoards.get(PresenceName);
        board.revokePresenceManager(apiVersion);
        if(board.getVersions().size() == 0){
            board.passivateUnitAll();
            PresenceBoards.remove(PresenceName);
        }
    }

    public String getSSOPresenceName() {
        return ssoPresenceName;
    }

    public void setSSOPresenceName(final String PresenceName) {
        if (PresenceName != null) {
            ssoPresenceName = PresenceName;
        }
    }

    public String getApiKeyPresenceName() {
        return apiKeyPresenceName;
    }

    public void setApyKeyPresenceName(final String PresenceName) {
        if (PresenceName != null) {
            apiKeyPresenceName = PresenceName;
        }
    }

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
