/*
 * Answers discovery queries about deployed code: application names and versions from MetaServices,
 * presence names grouped by API version, each presence's service methods with protection flags,
 * parameter names and types, a sample message for a service, and a Definition for the code
 * generator. Lookups go through BrillienServices.liaison by presence name and API version, and
 * getPresencesServices and getDefinition both build on getPresenceServices. A service counts as
 * SSO or API key protected when its presence is and the method lacks the Authenticator or Revealed
 * annotation.
 */
package com.syravio.brillien.core.component.server.discover;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.component.server.discover.generator.Definition;
import com.syravio.brillien.core.component.server.discover.generator.Entity;
import com.syravio.brillien.core.component.server.discover.generator.MetaInfo;
import com.syravio.brillien.core.component.server.discover.generator.Parameter;
import com.syravio.brillien.core.component.server.discover.generator.Service;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.NullResponseAllowed;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.apikey.Revealed;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.annotations.sso.Authenticator;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@PresenceService(logLevel = "FINE")
@Resident
@Authenticator
@Revealed
public class Discover<R> extends SuperPresence<R> {

    /**
     * Returns the first method with the given name, so among overloads the collection's order
     * decides. No match throws code -32009.
     */
    private Method getMethod(Collection<Method> methods, String service) throws BrillienException {
        for(Method method:methods){
            if(method.getName().equals(service))
                return method;
        }
        throw new BrillienException(-32009,"Service is not known by this entity.",service);
    }

    @Override
    @NullResponseAllowed
    public String getSSOPresenceName() {
        // The liaison's answer may be null, as NullResponseAllowed permits; getSampleCall adds a
        // session only when it is not null.
        return BrillienServices.liaison.getSSOPresenceName();
    }

    @Override
    @NullResponseAllowed
    public String getApiKeyPresenceName() {
        // A null answer means the sample call carries no API key and getPresenceNames flags no
        // reference as API key protected.
        return BrillienServices.liaison.getApiKeyPresenceName();
    }

    public List<String> getApplicationNames() {
        // One entry per jar reference, so an application loaded in two versions appears twice.
        InnerList<String> res=new InnerList<>();
        for (String jarReference : MetaServices.getJarReferences())
            res.add(MetaServices.getMetaInfo(jarReference).getApplicationName());
        return res;
    }

    public List<String> getApplicationVersions(@P(name = "applicationName") String applicationName) {
        // Names are compared ignoring case, so "Shop" matches an application named "shop".
        InnerList<String> res=new InnerList<>();
        for (String jarReference : MetaServices.getJarReferences())
            if(MetaServices.getMetaInfo(jarReference).getApplicationName().equalsIgnoreCase(applicationName))
                res.add(MetaServices.getMetaInfo(jarReference).getApplicationVersion());
        return res;
    }

    /**
     * Lists the registered presences per api version, skipping the built-in ones except this one.
     */
    public Map<String,List<DiscoverReference>> getPresenceNames() throws BrillienException {
        // Only classes outside the com.syravio.brillien packages are listed, plus Discover itself;
        // a presence of class app.shop.Cart is kept. A flag is true only when the matching SSO or
        // API key presence name is known and the manager reports that protection.
        Map<String,List<DiscoverReference>> names = new InnerMap<>();
        Map<String,List<String>> pms=BrillienServices.liaison.getPresenceNames();
        for(String versionNumber:pms.keySet()){
            List<DiscoverReference> references=new InnerList<>();
            for(String presenceName:pms.get(versionNumber)) {
                PresenceManager pm=BrillienServices.liaison.getPresenceManagerOf(presenceName,versionNumber);
                if(!pm.getPresenceClass().getName().startsWith("com.syravio.brillien") || pm.getPresenceClass().equals(Discover.class))
                    references.add(new DiscoverReference(pm.getName(), pm.getPresenceClass().getName(), BrillienServices.liaison.getSSOPresenceName()!=null && pm.isSSOProtected(),BrillienServices.liaison.getApiKeyPresenceName()!=null && pm.isApiKeyProtected()));
            }
            names.put(versionNumber,references);
        }
        return names;
    }

    /**
     * Get the service names of all presences, per api version.
     */
    public Map<String,Map<String,List<DiscoverReference>>> getPresencesServices() throws BrillienException {
        // Each presence's services come from getPresenceServices, so one unknown presence makes
        // the whole call throw.
        Map<String,Map<String,List<DiscoverReference>>> names = new InnerMap<>();
        Map<String,List<String>> pms=BrillienServices.liaison.getPresenceNames();
        for(String versionNumber:pms.keySet()) {
            Map<String,List<DiscoverReference>> references = new InnerMap<>();
            for (String presenceName : pms.get(versionNumber))
                references.put(presenceName, this.getPresenceServices(presenceName,versionNumber));
            names.put(versionNumber,references);
        }
        return names;
    }

    /**
     * Get the presence service names of a presence.
     */
    public List<DiscoverReference> getPresenceServices(@P(name = "presence") String presence, @P(name = "apiVersion") String apiVersion) throws BrillienException {
        // Only the presence is checked; a null apiVersion is passed to the liaison as it is.
        if(presence==null)
            throw new BrillienException("A not null presence and version must be given.");

        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(presence,apiVersion);
        if(manager==null)
            throw new BrillienException("This presence is not known:"+presence);

        Collection<Method> methods=manager.getServiceMethods();
        List<DiscoverReference> services = new InnerList<>();
        for(Method method :methods)
            services.add(new DiscoverReference(method.getName(),method.getReturnType().getName(),method.getAnnotation(Authenticator.class)==null && manager.isSSOProtected(),method.getAnnotation(Revealed.class)==null && manager.isApiKeyProtected()));
        return services;
    }

    /**
     * Get the presence services parameters names of a presence.
     */
    public Map<String,String> getPresenceServiceParameters(@P(name = "presence") String presence, @P(name = "service") String service, @P(name = "apiVersion") String apiVersion) throws BrillienException {
        if(presence==null || service==null)
            throw new BrillienException("A not null presence and service must be given.");

        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(presence,apiVersion);
        if(manager==null)
            throw new BrillienException("This presence is not known:"+presence);

        // Parameters are stored per service name, so an unknown service yields null and an error,
        // not an empty map.
        Map<String,String> parameters=manager.getServiceParameters().get(service);
        if(parameters==null)
            throw new BrillienException("This presence has no such method:"+service);

        return parameters;
    }

    /**
     * Builds an example message for one service without sending it. Placeholder text fills the API
     * key and session only when those presences exist, and each parameter gets a new instance from
     * its type's no-argument constructor.
     */
    public BrillienCommunication getSampleCall(@P(name = "presence") String presence,@P(name = "service") String service, @P(name = "apiVersion") String apiVersion) throws BrillienException {
        if(presence==null || service==null)
            throw new BrillienException("A not null presence and service must be given.");

        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(presence,apiVersion);
        if(manager==null)
            throw new BrillienException("This presence is not known:"+presence);

        Method method=this.getMethod(manager.getServiceMethods(),service);
        Class returnType=method.getReturnType();
        Map<String,Class> parameters=manager.getServiceTypedParameters().get(service);

        BrillienCommunication comm = new BrillienCommunication();
        if(this.getApiKeyPresenceName()!=null)
            comm.setApiKey("ApiKey");
        if(this.getSSOPresenceName()!=null)
            comm.setSession(new Session("SessionId"));
        // a set for void services without a response, a get otherwise
        comm.setMessageType(returnType.equals(void.class)&& method.getAnnotation(NullResponseAllowed.class)==null?Communication.TYPE_SET:Communication.TYPE_GET);
        comm.setRecipient(presence);
        comm.setSubject(service);

        Map<String,Object> params=new InnerMap<>();
        for(String parameterName:parameters.keySet()){
            try {
                // A type without a usable no-argument constructor, such as int or
                // java.lang.Integer, fails here with code -32603.
                params.put(parameterName,parameters.get(parameterName).newInstance());
            } catch (Exception e) {
                throw new BrillienException(-32603, "Cannot instantiate this type:"+parameters.get(parameterName).getName());
            }
        }
        comm.setParameters(params);
        return comm;
    }

    public Definition getDefinition(@P(name = "presence") String presence, @P(name = "apiVersion") String apiVersion) throws BrillienException {
        if(presence==null )
            throw new BrillienException("A not null presence must be given.");

        // Both "?" and an empty string mean no version and become null before the lookup.
        if(apiVersion!=null && (apiVersion.equals("?") || apiVersion.length()==0))
            apiVersion=null;
        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(presence,apiVersion);
        if(manager==null)
            throw new BrillienException("This presence is not known:"+presence);

        // Called with the normalised apiVersion, so the references come from the same manager as
        // looked up above.
        List<DiscoverReference> references = this.getPresenceServices(presence,apiVersion);
        Definition def = new Definition();
        MetaInfo metaInfo = new MetaInfo();
        // All three generator flags are switched on, and the package is taken from the presence
        // class.
        metaInfo.setGenerateClient(true);
        metaInfo.setGeneratePresence(true);
        metaInfo.setGenerateTests(true);
        metaInfo.setPackageName(manager.getPresenceClass().getPackage().getName());
        def.setMetaInfo(metaInfo);
        List<Entity> entities=new InnerList<>();
        Entity entity = new Entity();
        entity.setName(presence);
        // A true flag stands for the annotation of that name, which opens the entity or service
        // (the generator writes it). A service gets it only when its entity is protected.
        if(!manager.isSSOProtected())
            entity.setAuthenticator(true);
        if(!manager.isApiKeyProtected())
            entity.setRevealed(true);
        entities.add(entity);
        Map<String, Map<String,Class>> parameters=manager.getServiceTypedParameters();
        List<Service> services=new InnerList<>();

        for(DiscoverReference reference : references){
            Map<String,Class> params=parameters.get(reference.getName());
            Service service = new Service();
            service.setName(reference.getName());
            service.setReturnType(reference.getType());
            // A reference is unprotected under a protected manager only when the method carries
            // the annotation, so this marks those services; an SSO-protected presence with an
            // Authenticator method gets authenticator set on that service.
            if(manager.isSSOProtected() && !reference.isSsoProtected())
                service.setAuthenticator(true);
            if(manager.isApiKeyProtected() && !reference.isApiKeyProtected())
                service.setRevealed(true);
            List<Parameter> mparams=new InnerList<>();
            // Each parameter is written with its type's binary name, such as java.lang.String.
            for(String paramName:params.keySet()){
                Parameter param = new Parameter();
                param.setName(paramName);
                param.setType(params.get(paramName).getName());
                mparams.add(param);
            }
            service.setParameters(mparams);
            services.add(service);
        }
        entity.setServices(services);
        // The definition holds no structures and a single entity for the presence.
        def.setStructures(new InnerList<>());
        def.setEntities(entities);

        return def;
    }

}
