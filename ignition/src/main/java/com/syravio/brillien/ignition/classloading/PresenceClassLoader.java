package com.syravio.brillien.ignition.classloading;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class loader of the server (the primordial one) and of each deployed application. A class not
 * found through the parent and the own URLs is looked up in the child loaders, so the primordial
 * loader also finds the classes of deployed applications.
 */
public class PresenceClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    protected List<PresenceClassLoader> children = new CopyOnWriteArrayList<>();
    protected PresenceClassLoader owner;
    protected String apiVersion;
    protected String appName;

    public PresenceClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public void addChildPresenceClassLoader(PresenceClassLoader child) {
        child.owner = this;
        children.add(child);
    }

    /**
     * Adds a class folder or jar; for a folder, every jar directly inside it is added too.
     */
    public void appendURL(File f) throws MalformedURLException {
        addURL(f.toURI().toURL());
        File[] jars = f.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                addURL(jar.toURI().toURL());
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            // children are asked for their own classes only, never through their parent again
            for (PresenceClassLoader child : children) {
                try {
                    return child.findOwnClass(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw e;
        }
    }

    protected Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Releases the loader of a removed application: it leaves its owner and closes its files.
     */
    public void done() {
        if (owner != null) {
            owner.children.remove(this);
        }
        try {
            close();
        } catch (IOException e) {
        }
    }
}
