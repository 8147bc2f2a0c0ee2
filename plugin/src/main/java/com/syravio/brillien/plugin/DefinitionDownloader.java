/*
 * Downloads the service definition of one named presence and saves it as a local JSON file, as a
 * Maven goal. The config file is parsed into a Configuration, which builds the mediator that
 * carries a single GET request to the Discover component's getDefinition. The reply is read back
 * as a Definition, serialized to JSON and written to the working directory. HTTP and thread
 * services are shut down afterwards whether or not the request succeeded.
 */
package com.syravio.brillien.plugin;

import com.syravio.brillien.core.component.server.discover.generator.Definition;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.ignition.transport.pure.PureMediator;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Because requiresProject is false, the goal can run from any directory, with its parameters given
 * as -D properties.
 */
@Mojo(name = "download", requiresProject = false)
public class DefinitionDownloader extends AbstractMojo
{
	@Parameter(property = "configFile", required = true)
	private File configFile;

	@Parameter(property = "presenceName", required = true)
	private String presenceName;

	/**
	 * Optional, so the apiVersion parameter sent to the server is null when this is unset.
	 */
	@Parameter(property = "presenceVersion")
	private String presenceVersion;

	public void execute() throws MojoExecutionException, MojoFailureException
	{
		Configuration configuration = null;
		try
		{
			configuration = JsonServices.parseJSON(IOServices.getStreamAsString(new FileInputStream(configFile)),
				Configuration.class);
		}
		catch (Exception e)
		{
			// MojoFailureException makes Maven report a failed goal instead of an internal error.
			throw new MojoFailureException("Cannot read config file.", e);
		}

		PureMediator mediator = configuration.createPureMediator();
		try
		{
			getLog().info("Config read:" + configuration);
			Map<String, Object> parameters = new InnerMap("presence", presenceName, "apiVersion", presenceVersion);
			BrillienCommunication comm = mediator.prepareNewCommunication("Discover", null, "getDefinition", Communication.TYPE_GET, parameters);
			getLog().info("Getting definition...");
			BrillienCommunication response = mediator.sendCommunication(comm);
			Definition definition = response.acquireResponse(Definition.class);

			getLog().info("Retrieved definition:" + definition);
			// The name is built from the presence, so presenceName "Discover" gives
			// ./DiscoverDefinition.json relative to the working directory.
			IOServices.writeToFile(JsonServices.toJSON(definition), "./" + presenceName + "Definition.json");
			getLog().info("Done.");
		}
		catch (Exception e)
		{
			throw new MojoFailureException("Cannot get the definition of the services of the presence:" + presenceName, e);
		}
		finally
		{
			// Being in finally, this cleanup also runs when reading or sending the definition
			// throws.
			HttpServices.shutdownWebClient();
			ThreadServices.stop();
		}
	}

	/**
	 * Runs the goal without Maven, using clientConfiguration.json from the working directory and
	 * the Discover presence with no version.
	 */
	public static void main(String[] args) throws MojoExecutionException, MojoFailureException
	{
		DefinitionDownloader downloader = new DefinitionDownloader();
		downloader.configFile = new File("clientConfiguration.json");
		downloader.presenceName = "Discover";
		downloader.execute();
	}
}
