/*
 * Loads an application unpacked into a container directory and then activates it, in two calls
 * keyed by jarReferenceName. load parses the configuration file, registers its meta info, builds a
 * PresenceClassLoader over bin and lib, scans bin for class files and registers the presences,
 * clones, servlets and websocket applications it finds. activatePresences fetches the main class,
 * class loader and presence managers from MetaServices by that name, runs the activator's premain,
 * instantiates resident presences, tests DataSource connections and runs main. reset decides
 * whether a "loaded" notice is sent at the end.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.AbstractPresence;
import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.component.websocket.BrillienWebSocketApplication;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.core.management.component.structure.Configuration;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.ZeroServlet;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.webserver.WebServer;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

@PresenceService(logLevel = "FINE")
@Resident
public class PresenceLoader<R> extends SuperPresence<R> {

    protected final static String KEY_PRESENCE = "presences";
    protected final static String KEY_WEBSOCKETS = "websockets";
    protected final static String KEY_SERVLETS = "servlets";
    /**
     * True only when a publishing recipient name is configured and a presence manager by that name
     * is found at reset. If that lookup throws, the field keeps its previous value, which is false
     * before the first reset.
     */
    private boolean canWatch;

    @Override
    public void reset() {
        super.reset();
        try {
            this.canWatch = BrillienContext.COMPONENT_PUBLISHING_RECIPIENT != null && BrillienServices.getPresenceManagerByName(this, BrillienContext.COMPONENT_PUBLISHING_RECIPIENT)!=null;
        } catch (BrillienException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects .class files depth first into the same list it returns: a directory adds the class
     * files directly inside it, then recurses into every entry, where plain files add nothing. A
     * non-directory argument leaves the list untouched.
     */
    protected InnerList<File> getFiles(File f, InnerList<File> files) {
        if (f.isDirectory()) {
            File[] classes = f.listFiles(new ClassFilter());
            files.add(classes);
            for (File child : f.listFiles())
                getFiles(child, files);
        }
        return files;
    }

    protected class ClassFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // The suffix test is case-sensitive, so a file named A.CLASS is not collected.
            return pathname.getAbsolutePath().endsWith(".class");
        }

    }

    /**
     * Loads every class file under containerDir/bin through loader and sorts the results into
     * three lists under the KEY_ constants. All three keys are always present, and each list is
     * empty when bin is missing or not a directory.
     */
    protected Map<String,List<Class>> getPresencesToActivate(ClassLoader loader, File containerDir, String appversion) throws BrillienException {

        Map<String,List<Class>> res = new InnerMap<>();
        res.put(KEY_PRESENCE, new InnerList<>());
        res.put(KEY_WEBSOCKETS, new InnerList<>());
        res.put(KEY_SERVLETS, new InnerList<>());

        File f = new File(containerDir.getAbsolutePath() + File.separator + "bin");
        if (f.exists() && f.isDirectory()) {
            InnerList<File> classes = getFiles(f,new InnerList<>());

            for (File aclass: classes) {
                String className=StringServices.getClassNameByFileReference(f,aclass);

                Class type=null;
                try {
                    type = loader.loadClass(className);
                } catch (ClassNotFoundException e) {
                    // A class that fails to load is reported, then skipped by the null check
                    // below.
                    e.printStackTrace();
                }
                if (type != null) {
                    // Providers are matched by exact class name before the abstract check, so even
                    // an abstract provider is handed over, and it is still classified below like
                    // any other class.
                    if (BrillienContext.SSO_ACTIVATED) {
                        if (BrillienContext.SSO_PROVIDER.equals(className))
                            BrillienServices.loadSSOPresence(type,appversion);
                        else if (BrillienContext.API_KEY_PROVIDER.equals(className))
                            BrillienServices.loadAPI_KEYPresence(type,appversion);
                    }
                }

                // The branches are tested in order, so a class matching several kinds lands only
                // in the first. A presence needs both the annotation and an AbstractPresence
                // supertype, and classes of none of the three kinds are dropped.
                if (type == null || Modifier.isAbstract(type.getModifiers()))
                    continue;
                else if(type.isAnnotationPresent(PresenceService.class) && AbstractPresence.class.isAssignableFrom(type))
                    res.get(KEY_PRESENCE).add(type);
                else if (BrillienWebSocketApplication.class.isAssignableFrom(type))
                    res.get(KEY_WEBSOCKETS).add(type);
                else if (HttpServlet.class.isAssignableFrom(type))
                    res.get(KEY_SERVLETS).add(type);
            }
        }
        log("Number of found presences:: " + res.get(KEY_PRESENCE).size());
        return res;

    }

    /**
     * Unlike load, failures here are not caught: an exception from a manager or a DataSource test
     * propagates and skips main and the notice. Only premain and main failures are logged and
     * swallowed.
     */
    protected String activatePresences(@P(name = "jarReferenceName")String jarReferenceName) throws BrillienException {
        log("Activation phase for :: " + jarReferenceName);

        //load and run "main" of activator
        PresenceClassLoader classLoader = MetaServices.getClassLoader(jarReferenceName);
        String mainClass = MetaServices.getMainClass(jarReferenceName);

        //run premain method of invoker
        if(mainClass!=null ) {
            //run
            log("Executing activator's premain method:"+mainClass);
            try {
                Class c = classLoader.loadClass(mainClass);
                // premain runs only when ReflectionServices finds premain(String[]) on c; main
                // below is looked up the same way.
                if(ReflectionServices.getMethod(c,"premain",String[].class)!=null)
                    ReflectionServices.simpleInvokeMethod(ReflectionServices.getMethod(c,"premain",String[].class),c,new String[][]{new String[0]});
            } catch (Exception e) {
                // Any failure here, including a loader that cannot find mainClass, is logged and
                // activation carries on.
                BrillienContext.exceptionLog(PresenceLoader.class.getSimpleName(), "activator premain execution", e);
            }
        }

        //activate presences in the library
        List<PresenceManager> managers = MetaServices.getPresenceManager(jarReferenceName);
        if(managers!=null) {

            for (PresenceManager manager : managers) {
                log("Activated presence :: " + manager.getPresenceClass().getName());
                // management type 0: resident
                if (manager.getManagementType() == 0) {
                    // Resident presences are instantiated here, ahead of the activator's main.
                    manager.getInstance(BrillienServices.SERVICES_FLOW);
                    log("Instantiating Resident type: " + manager.getName());
                }
                // Each DataSource presence gets one connection, which is handed straight back
                // through retrieveConnection as a test.
                if (DataSource.class.isAssignableFrom(manager.getPresenceClass())) {
                    DataSource ds = BrillienServices.getPresence(BrillienServices.SERVICES_FLOW, manager.getName());
                    Connection c = ds.getConnection();
                    ds.retrieveConnection(c);
                    log("Successfull DataSource connection test for : " + manager.getName());
                }
            }
        }

        //run main method of invoker
        if(mainClass!=null ) {
            //run
            log("Executing activator's main method:"+mainClass);
            try {
                Class c = classLoader.loadClass(mainClass);
                if(ReflectionServices.getMethod(c,"main",String[].class)!=null)
                    ReflectionServices.simpleInvokeMethod(ReflectionServices.getMethod(c,"main",String[].class),c,new String[][]{new String[0]});
            } catch (Exception e) {
                BrillienContext.exceptionLog(PresenceLoader.class.getSimpleName(), "activator main execution", e);
            }
        }

        if (canWatch)
            sendSet(BrillienContext.COMPONENT_PUBLISHING_RECIPIENT,BrillienContext.COMPONENT_PUBLISHING_RECIPIENT_APIVERSION,"loaded",new InnerMap<>("componentName", jarReferenceName));
        log("Activated: " + jarReferenceName);
        System.out.println("Activated: " + jarReferenceName);
        return "OK";
    }

    /**
     * Every exception, including a missing configuration file, is caught at the end and returned
     * as "Failure". Anything registered before the failure stays registered.
     */
    protected String load(@P(name = "containerDirPath") String containerDirPath, @P(name = "jarReferenceName") String jarReferenceName) throws BrillienException {
        File containerDir=new File(containerDirPath);
        log("Loading phase for :: " + jarReferenceName);
        try {
            //processing package
            if (!(new File(containerDir.getAbsolutePath() + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE)).exists())
                throw new BrillienException("Invalid application archieve. No configuration present!");

            String content = IOServices.getStreamAsString(IOServices.getInputStream(containerDir.getAbsolutePath() + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE));
            content = ReflectionServices.getEnvironmentVariable(content);
            Configuration config = JsonServices.parseJSON(content, Configuration.class);

            log("Processing library with generated config.", new InnerList<>((Object) jarReferenceName, (Object) config));
            //register metaInfo
            MetaServices.registerMetaInfo(jarReferenceName, config);

            //create a new classloader and save it,by giving its version (jarReferenceName)
            //its creation is made with the parent being the primordial one, and the library path
            //with the library name.
            PresenceClassLoader classLoader = new PresenceClassLoader(BrillienContext.primordialClassLoader);
            BrillienContext.primordialClassLoader.addChildPresenceClassLoader(classLoader);
            classLoader.appendURL(new File(containerDir.getAbsolutePath()+File.separator+"bin"));
            classLoader.appendURL(new File(containerDir.getAbsolutePath()+File.separator+"lib"));
            String appversion=MetaServices.getApplicationVersion(jarReferenceName);
            // The loader gets version and name only when meta info exists; appversion is used for
            // every registration below either way.
            if(MetaServices.hasMetaInfo(jarReferenceName)) {
                classLoader.setApiVersion(appversion);
                classLoader.setAppName(jarReferenceName);
            }
            MetaServices.registerClassloader(jarReferenceName, classLoader);
            //look for presences, servlets, services
            Map<String,List<Class>> classes=getPresencesToActivate(classLoader,containerDir, appversion);

            //then load them
            //LOAD PRESENCES
            log("Loading presences of " + jarReferenceName);
            for (Class type : classes.get(KEY_PRESENCE)) {
                // The name returned by registration is used to fetch the manager, which receives
                // this library's loader and its configured parameters. A parameter failure is only
                // printed, and the presence is still registered.
                String presenceName = BrillienServices.liaison.registerPresence(type,appversion);
                PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(presenceName);
                manager.setClassLoader(classLoader);
                try {
                    manager.setParameters(MetaServices.getPresenceParameters(jarReferenceName,type.getName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MetaServices.registerPresenceManager(jarReferenceName,manager);
                log("Successfull loading for:: ", new InnerList<>((Object) type.getName()));
            }

            // Each key is a new presence name and its value the presence it copies. This runs
            // after the loop above, so this library's presences are already registered.
            Map<String,String> clones=MetaServices.getClonePresences(jarReferenceName);
            for (String name : clones.keySet()) {
                log("Cloning: "+name+" of "+clones.get(name));
                BrillienServices.liaison.registerPresence(clones.get(name),name,appversion);
            }

            //LOAD SERVLETS
            if(BrillienContext.WEBSERVER_ON) {
                for (Class type : classes.get(KEY_SERVLETS)) {
                    HttpServlet servletInstance;
                    // A getServletInstance factory is tried first; if it throws, the no-argument
                    // constructor is used, and a failure there ends the load with "Failure".
                    try {
                        servletInstance = (HttpServlet) ReflectionServices.invokeMethod("getServletInstance", type);
                    } catch (Exception e) {
                        servletInstance = (HttpServlet) type.newInstance();
                    }

                    if(servletInstance!=null){
                        // A ZeroServlet supplies its own context and service name. For example
                        // context "api" and service "users" mount at "/api" and "/users", while a
                        // plain servlet class Report gets "" and "/Report".
                        String context=(servletInstance instanceof ZeroServlet)?((ZeroServlet)servletInstance).getContext():null;
                        String service= (servletInstance instanceof ZeroServlet)? ((ZeroServlet) servletInstance).getServiceName() : servletInstance.getClass().getSimpleName();
                        WebServer.addHttpService((context==null)?"":"/"+context,"/"+service, servletInstance, null, new String[0]);
                    }
                }
            }
            //LOAD WEBSOCKETS
            if (BrillienContext.WEBSERVER_WEBSOCKET_ON)
                for (Class type : classes.get(KEY_WEBSOCKETS)) {
                    log("Loading servlet:: " + type.getName());
                    // The URL is the websocket context, then "/" and the deployment name, so "/ws"
                    // and "chat" give "/ws/chat". The application is initialised before its
                    // context is set and it is added.
                    BrillienWebSocketApplication bwsa = (BrillienWebSocketApplication) ReflectionServices.invokeMethod("getWebSocketApplicationInstance", type);
                    String turl = BrillienContext.WEBSERVER_WEBSOCKET_CONTEXT + "/" + bwsa.getDeploymentName();
                    bwsa.initWebSocketApplication();
                    bwsa.setServiceContext(turl);
                    WebServer.addWebSocketApplication(turl, bwsa);
                    log("Successfull loading of servlet:: " + type.getName());
                }

            log(" ApplicationVersion::" + MetaServices.getApplicationVersion(jarReferenceName));
            log(" VendorDescription::" + MetaServices.getVendorDescription(jarReferenceName));
            log(" VendorHomePage::" + MetaServices.getVendorHomePage(jarReferenceName));
            log(" VendorName::" + MetaServices.getVendorName(jarReferenceName));
        } catch (Exception e) {
            exceptionLog(PresenceClassLoader.class.getSimpleName(), "load", e);
            return "Failure";
        }
        log("Loaded: " + jarReferenceName);
        System.out.println("Loaded: " + jarReferenceName);
        return "OK";
    }

}
