package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.io.configuration.ConfigurationReader;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A presence able to load a given flow assembly into brillien. Loading will :
 * <ul>
 * <li>Seek all contained {@link PresenceService} annotated or
 * {@linkplain SuperPresence subclassing} Presences ..</li>
 * <li>When those classes are found : register them for activation</li>
 * <li>Then activate them: instantiate the resident ones, test the data
 * sources and spawn the main class if any is given</li>
 * </ul>
 */
@PresenceService(logLevel = "CONFIG")
@Resident
public class PresenceLoader<R> extends SuperPresence<R> {

	/**
	 * Recursively search for all {@code .class} files, starting from the given location
	 *
	 * @param f The top file location to start search
	 * @param files given output list, to which higher level search results will
	 * be merged
	 * @return All {@code .class} files contained in the given file location
	 */
	protected InnerList<File> getFiles(
			File f,
			InnerList<File> files
	) {
		// Anything that is not a directory, such as a plain file or a missing path, adds nothing
		// and returns the list unchanged.
		if (f.isDirectory()) {
			// Only the direct .class children of this directory are collected here. Deeper ones
			// come from the recursive calls below, so each file is added once.
			File[] classes = f.listFiles(new ClassFilter());
			files.add(classes);
			// Every child is visited, but plain files return at once because only directories
			// contribute entries.
			for (File child : f.listFiles()) {
				getFiles(child, files);
			}
		}
		return files;
	}

	/**
	 * Filter {@code .class} files from other ordinary ones
	 */
	protected class ClassFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			// The match is on the full path suffix and is case-sensitive, so a name ending in
			// ".CLASS" is not accepted.
			return pathname.getAbsolutePath().endsWith(".class");
		}
	}

	/**
	 * Seek all Presences in the given container-directory, and return the list of
	 * their names
	 *
	 * @param loader The given classloader
	 * @param containerDir The dir contained or holding elements
	 *
	 * @return The presences of the given container
	 */
	protected List<String> getPresencesToActivate(
			ClassLoader loader,
			File containerDir
	) {
		List<String> res = new LinkedList<>();
		// Only the "bin" subfolder is scanned, and class names are computed relative to this
		// folder.
		File f = new File(containerDir.getAbsolutePath() + File.separator + "bin");
		if (f.exists() && f.isDirectory()) {
			// If bin is missing or is not a directory, the result is empty and the logged count is
			// 0.
			InnerList<File> classes = getFiles(f, new InnerList(new File[0]));
			for (File aclass : classes) {
				String className = StringServices.getClassNameByFileReference(f, aclass);
				Class presence = null;
				try {
					// A class that cannot be loaded is reported and skipped, and the scan
					// continues with the remaining files.
					presence = loader.loadClass(className);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// Abstract classes and interfaces are excluded because both carry the abstract
				// modifier. A class qualifies either by the annotation or by subclassing
				// SuperPresence.
				if (presence != null && !Modifier.isAbstract(presence.getModifiers())
						&& (presence.isAnnotationPresent(PresenceService.class)
						|| SuperPresence.class.isAssignableFrom(presence))) {
					res.add(className);
				}
			}
		}
		log("Number of found presences:: " + res.size());
		return res;
	}

	/**
	 * Take contained presences and activate them.
	 *
	 * @param jarReferenceName
	 * @return "OK"
	 * @throws BrillienException
	 */
	protected String activatePresences(
			String jarReferenceName
	) throws BrillienException {

		//load presences and classloader for the given .jar reference
		log("Activation phase for :: " + jarReferenceName);
		// The loader and the manager list are the ones that load() registered under this reference
		// name, so load must have run first.
		final PresenceClassLoader classLoader = MetaServices.getClassLoader(jarReferenceName);
		List<PresenceManager> managers = MetaServices.getSourceInfo(jarReferenceName);
		for (PresenceManager manager : managers) {
			//management type 0 :: resident presence
			if (manager.getManagementType() == 0) {
				// Resident presences are instantiated here eagerly, before the main class is
				// submitted below.
				manager.getInstance(BrillienServices.SERVICES_FLOW);
				log("Instantiating Resident type: " + manager.getName());
			}
			//Test connexion if any, of datasource type
			if (DataSource.class.isAssignableFrom(manager.getPresenceClass())) {
				DataSource ds = BrillienServices.getPresenceByName(BrillienServices.SERVICES_FLOW, manager.getName());
				// A connection is taken and handed straight back only to prove that the data
				// source can connect.
				Connection c = ds.getConnection();
				ds.retrieveConnection(c);
				log("Successfull DataSource connection test for : " + manager.getName());
			}
		}

		//extract the main class
		final String mainClass
				= MetaServices.getMainClass(jarReferenceName);
		//call & spawn the main method if any is given
		if (mainClass != null) {
			// main runs on the shared pool, so activation returns without waiting for it.
			ThreadServices.getStpe().submit(
					new Runnable() {
						@Override
						public void run() {
							try {
								// The class is resolved through the container classloader so that
								// classes from bin and lib are visible.
								Class c = classLoader.loadClass(mainClass);
								// A class without a main(String[]) is skipped silently. Otherwise
								// main is called with an empty argument array, and any exception
								// is only logged.
								if (ReflectionServices.getMethod(c, "main", new Class[]{String[].class}) != null) {
									ReflectionServices.simpleInvokeMethod(
											ReflectionServices.getMethod(c, "main", new Class[]{String[].class}),
											c,
											new String[][]{
												new String[0]
											}
									);
								}

							} catch (Exception e) {
								BrillienContext.exceptionLog(PresenceLoader.class.getSimpleName(), "activator execution", e);
							}
						}
					}
					);
		}

		//notify loading success
		if (BrillienContext.COMPONENT_PUBLISHING_RECIPIENT != null) {
			// Loading is published only when a recipient is configured.
			sendSet(BrillienContext.COMPONENT_PUBLISHING_RECIPIENT, BrillienServices.COMPONENT_LOADED, jarReferenceName);
		}
		log("Activated: " + jarReferenceName);
		System.out.println("Activated: " + jarReferenceName);
		return "OK";
	}

	/**
	 * Loading phase: reads the flow-specific meta information if present, builds
	 * the container classloader and registers the contained presences and clones
	 *
	 * @param containerDirPath
	 * @param jarReferenceName
	 * @return "OK" or "Failure"
	 * @throws BrillienException
	 */
	protected String load(
			final String containerDirPath,
			final String jarReferenceName
	) throws BrillienException {
		final File containerDir = new File(containerDirPath);
		//Load phase
		log("Loading phase for :: " + jarReferenceName);
		try {
			//Load configured mappings for the given .jar reference
			if (new File(containerDir.getAbsolutePath() + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE).exists()) {
				ConfigurationReader reader = ConfigurationReader.readConfig(
						new FileInputStream(
								containerDir.getAbsolutePath() + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE
						));
				log("Processing library:: " + jarReferenceName);
				MetaServices.registerMetaInfo(jarReferenceName, reader);
			}

			//Build the container classloader
			PresenceClassLoader classLoader = new PresenceClassLoader(BrillienContext.primordialClassLoader);
			BrillienContext.primordialClassLoader.addChildPresenceClassLoader(classLoader);
			classLoader.appendURL(new File(containerDir.getAbsolutePath() + File.separator + "bin"));//append bin repository from jar library
			classLoader.appendURL(new File(containerDir.getAbsolutePath() + File.separator + "lib"));//append lib repository from jar library
			// The loader is registered before the scan so that activatePresences can later fetch
			// the same one by reference name.
			MetaServices.registerClassloader(jarReferenceName, classLoader);
			//Register all presences inside the jar assembly contained by the classloader
			List<String> Presences = getPresencesToActivate(classLoader, containerDir);
			log("Loading presences of " + jarReferenceName);
			for (String key : Presences) {
				Class presence = classLoader.loadClass(key);
				String PresenceName = BrillienServices.liaison.registerPresence(presence);
				PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(PresenceName);
				manager.setClassLoader(classLoader);
				// Parameter lookup failures are swallowed so that a presence without configured
				// parameters still loads.
				try {
					manager.setParameters(MetaServices.getPresenceParameters(jarReferenceName, key));
				} catch (Exception e) {
				}
				try {
					manager.setParameterLists(MetaServices.getPresenceParameterLists(jarReferenceName, key));
				} catch (Exception e) {
				}
				try {
					manager.setParameterMaps(MetaServices.getPresenceParameterMaps(jarReferenceName, key));
				} catch (Exception e) {
				}
				MetaServices.registerSourceInfo(jarReferenceName, manager);
				log("Successfull loading for:: ", key);
			}

			//If Presences have clones :: it's time to create them altogether
			HashMap<String, String> clones = MetaServices.getClonePresences(jarReferenceName);
			for (String name : clones.keySet()) {
				log("Cloning: " + name + " of " + clones.get(name));
				BrillienServices.liaison.registerPresence(clones.get(name), name);
			}

			//Log vendor data
			log(" DescriptionInfo::" + MetaServices.getDescriptionInfo(jarReferenceName));
			log(" VendorDescription::" + MetaServices.getVendorDescription(jarReferenceName));
			log(" VendorHomePage::" + MetaServices.getVendorHomePage(jarReferenceName));
			log(" VendorName::" + MetaServices.getVendorName(jarReferenceName));

		} catch (Exception e) {
			// Any failure aborts the whole load with "Failure". Presences registered before the
			// failure stay registered.
			exceptionLog(PresenceClassLoader.class.getSimpleName(), "load", e);
			return "Failure";
		}
		log("Loaded: " + jarReferenceName);
		System.out.println("Loaded: " + jarReferenceName);
		return "OK";
	}

}
