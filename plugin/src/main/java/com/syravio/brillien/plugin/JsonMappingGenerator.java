/*
 * Maven goal that reads a JSON service definition and writes Java sources from it. execute checks
 * the file and passes it to generateJsonFrom. That method parses it into a Definition, checks the
 * package name and, when an apiVersion is set, first rewrites the version in the presence config
 * file and in pom.xml. It then generates structure beans into the .spec subpackage, then presence
 * stubs, transport clients and JUnit testers for each entity, as the metaInfo flags request. Every
 * generator turns type strings into TypeInfo through getType, and manageImport uses a per-file
 * list so each import line is written once.
 */
package com.syravio.brillien.plugin;

import com.syravio.brillien.core.component.server.discover.generator.Definition;
import com.syravio.brillien.core.component.server.discover.generator.Entity;
import com.syravio.brillien.core.component.server.discover.generator.MetaInfo;
import com.syravio.brillien.core.component.server.discover.generator.Parameter;
import com.syravio.brillien.core.component.server.discover.generator.Service;
import com.syravio.brillien.core.component.server.discover.generator.Structure;
import com.syravio.brillien.core.component.server.discover.generator.TypeInfo;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.RegularServices;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.services.json.converters.BooleanConverter;
import com.syravio.streamline.services.json.converters.DateConverter;
import com.syravio.streamline.services.json.converters.DoubleConverter;
import com.syravio.streamline.services.json.converters.LongConverter;
import com.syravio.streamline.services.json.matchers.PatternMatcher;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.svenson.JSONProperty;

/**
 * Generates Java structures, presences, clients and tests from a JSON definition file.
 */
@Mojo(name = "generate")
public class JsonMappingGenerator extends AbstractMojo{

	/**
	 * Required; execute also rejects the run unless this file exists and its name ends with
	 * ".json" (case-sensitive).
	 */
	@org.apache.maven.plugins.annotations.Parameter(property = "jsonFile", required = true)
	private File jsonFile;
	/**
	 * Used only by setVersion, which reads and rewrites pom.xml directly under this directory.
	 */
	@org.apache.maven.plugins.annotations.Parameter(property = "projectDirectory", defaultValue = "${project.basedir}")
	private File projectDirectory;
	/**
	 * Root for all output: generated classes go under main/java or test/java, and setVersion edits
	 * the presence config file under main.
	 */
	@org.apache.maven.plugins.annotations.Parameter(property = "srcDirectory", defaultValue = "${project.basedir}/src")
	private File srcDirectory;
	
	
	public File getJsonFile () {
		return jsonFile;
	}
	public void setJsonFile ( File jsonFile ) {
		this.jsonFile = jsonFile;
	}
	
	public File getSrcDirectory () {
		return srcDirectory;
	}
	public void setSrcDirectory ( File srcDirectory ) {
		this.srcDirectory = srcDirectory;
	}
	
	/**
	 * Maps a base type name, compared case-insensitively, to a boxed Java type plus the converter
	 * class named in generated annotations. For example "Integer", "INT" and "numeric" all become
	 * Long with LongConverter. The same instance is mutated and returned.
	 */
	private TypeInfo comformiseType ( TypeInfo typeInfo ) throws BrillienException{
		String lowReference = typeInfo.getTypeName().toLowerCase();
		//Int types
		if ( lowReference.equals("int") || lowReference.equals("integer") || lowReference.equals("long") || lowReference.equals("number")  || lowReference.equals("numeric")  ) {
			typeInfo.setTypeName( "Long" );
			typeInfo.setConverter( LongConverter.class );
		//boolean
		}else if ( lowReference.equals("boolean") || lowReference.equals("bool")  ) {
			typeInfo.setTypeName( "Boolean" );
			typeInfo.setConverter( BooleanConverter.class );
		//double types
		}else if ( lowReference.equals("double") || lowReference.equals("float")  ) {
			typeInfo.setTypeName( "Double" );
			typeInfo.setConverter( DoubleConverter.class );
		//Date types
		}else if ( lowReference.equals("date") || lowReference.equals("time")  ) {
			typeInfo.setTypeName( "Date" );
			typeInfo.setConverter( DateConverter.class );
			typeInfo.addImportType( Date.class );
		}else {
			// Any other name, including String or a generated structure name, keeps its name and
			// is marked non-JSON; generateJavaType then adds a JSONTypeHint for containers of it.
			typeInfo.setJsonType( false );
		}
		
		return typeInfo;
	}
	
	/**
	 * Parses a type reference from the definition. A dotted name is taken as a fully qualified
	 * class and returned as is, skipping container parsing and type mapping. Any other name has
	 * whitespace removed and is capitalized. It is then split into an element name and container
	 * suffixes, and the element name is mapped by comformiseType.
	 */
	private TypeInfo getType ( String reference )throws BrillienException {
		int index = -1;
		//java type
		if ( reference.contains( "." ) ) {
			TypeInfo typeInfo = new TypeInfo();
			typeInfo.setTypeName( reference );
			try {
				// Only a class loadable by the plugin itself gets an import line; an unknown
				// dotted name is still used verbatim as the type name.
				Class c = Class.forName( reference );
				typeInfo.addImportType( c );
			}catch ( ClassNotFoundException  e) {
				//not on the classpath, no import needed
			}
			return typeInfo;
			
		}
		reference = StringServices.capitalize( reference.replaceAll("\\s", "") );
		
		TypeInfo typeInfo = new TypeInfo();
		//we have a regular type
		if ( !RegularServices.matches( reference, "\\p{L}{1,}[\\{\\[\\]\\}]*" ) ) {
			throw new BrillienException( -32009, "Not a proper type:" + reference );
		}
		//find if this is a container
		if ( (index = reference.replace( "{", "[" ).indexOf( "[" ) ) > -1 ) {
			//second part of string
			String containerPart = null;
			//set concrete type
			typeInfo.setTypeName( reference.substring( 0, index ) );
			//set all containers in pattern
			containerPart = reference.substring( index );
			// Suffixes are read in two-character slices classified by the first character. Each
			// slice wraps the print name built so far, so for "Item[]{}" List wraps first and Map
			// is outermost. The pattern becomes "[]{}" and the containers are List then Map.
			for ( int i = 0; i < containerPart.length() - 1; i+= 2 ) {
				String containerTypeDef = containerPart.substring( i, i + 2 );
				if ( containerTypeDef.startsWith( "[" ) ) {
					typeInfo.setPrintName( "List<" + typeInfo.getPrintName() + ">" );
					typeInfo.addContainer( List.class );
					typeInfo.concatContainerPattern("[]");
				}else if ( containerTypeDef.startsWith( "{" ) ) {
					typeInfo.setPrintName( "Map<String, " + typeInfo.getPrintName() + ">" );
					typeInfo.addContainer( Map.class );
					typeInfo.concatContainerPattern("{}");
				}else {
					// Reached when a slice starts with a closing bracket, for example "Item][".
					throw new BrillienException( -32009, "Cannot interpret this type definition:" + reference );
				}
			}
		}else {
			typeInfo.setTypeName( reference );
		}
		
		// Containers are recorded before mapping, so mapping only changes the element name and
		// converter, e.g. "int[]" yields a List of Long with LongConverter.
		return comformiseType ( typeInfo );
	}
	
	/**
	 * Appends import lines for the containers, the converter and extra imports of one TypeInfo,
	 * skipping names already in imports. The caller keeps one list per generated file, so repeated
	 * types across fields or services import once.
	 */
	private void manageImport (TypeInfo info, List<String> imports, StringBuilder sb  ) {
		for ( Class container   : info.getContainers() ) {
			if (!imports.contains( container.getName() ) ) {
				sb.append( "import " + container.getName() + ";" + "\n" );
				imports.add( container.getName() );
			}
		}
		if ( info.getConverter() != null && !imports.contains( info.getConverter().getName() ) ) {
			sb.append( "import " + info.getConverter().getName() + ";" + "\n" );
			imports.add( info.getConverter().getName() );
		}
		for ( Class toImport : info.getToImport() ) {
			if ( !imports.contains( toImport.getName() ) ) {
				sb.append( "import " + toImport.getName() + ";" + "\n" );
				imports.add( toImport.getName() );
			}
		}
	}
	
	/**
	 * This will create a very basic test for each service.
	 * 
	 * @param transport
	 * @param tpkg
	 * @param ppkg
	 * @param spkg
	 * @param entity
	 * @param def
	 * @throws IOException
	 * @throws BrillienException
	 */
	private void generateTests (String transport, String tpkg, String ppkg, String spkg, Entity entity, Definition def ) throws IOException, BrillienException {
		//the version used in the service invocation is the api version without the -SNAPSHOT suffix
		String apiVersion = def.getMetaInfo().getApiVersion();
		// The invocation version drops the "-SNAPSHOT" suffix: "1.2-SNAPSHOT" is sent as "1.2".
		// Without an apiVersion the call names none (null), and the server picks the version.
		String brillienVersion = apiVersion != null && apiVersion.endsWith( "-SNAPSHOT" ) ? apiVersion.substring( 0, apiVersion.indexOf( "-SNAPSHOT" ) ) : apiVersion;
		
		// The tester is named from the entity name, the capitalized transport and "Tester", so
		// each transport gets its own test class.
		String className = StringServices.capitalize( entity.getName() + StringServices.capitalize( transport ) + "Tester" );
		// The mediator class depends on the transport; its simple name is also used to form the
		// generated configuration.create... call.
		Class mediatorType = MetaInfo.getMediator( transport );
		StringBuilder sb = new StringBuilder();
		sb.append( "package " + tpkg + ";" + "\n\n" );
		// The spec wildcard import is emitted only when structures exist, because importing an
		// empty package would not compile.
		sb.append( def.getStructures().isEmpty() ? "" : "import " + spkg + ".*;" + "\n" );
		sb.append( "import " + ppkg + ".*;" + "\n" );
		sb.append( "import " + mediatorType.getName() + ";" + "\n" );
		sb.append( "import " + JsonServices.class.getName() + ";" + "\n" );
		sb.append( "import " + Configuration.class.getName() + ";" + "\n" );
		sb.append( "import " + FileInputStream.class.getName() + ";" + "\n" );
		sb.append( "import " + IOServices.class.getName() + ";" + "\n" );
		sb.append( "import " + InnerMap.class.getName() + ";" + "\n" );
		sb.append( "import " + BrillienCommunication.class.getName() + ";" + "\n" );
		sb.append( "import " + Communication.class.getName() + ";" + "\n" );
		sb.append( "import " + StreamLineException.class.getName() + ";" + "\n" );
		sb.append( "import " + BrillienException.class.getName() + ";" + "\n" );
		sb.append( "import " + PatternMatcher.class.getName() + ";" + "\n" );
		sb.append( "import " + List.class.getName() + ";" + "\n" );
		sb.append( "import " + Map.class.getName() + ";" + "\n" );
		sb.append( "import org.junit.BeforeClass;\n" );
		sb.append( "import org.junit.Test;\n" );
		//needs to be changed by user!
		sb.append( "import org.junit.Ignore;\n" );
		sb.append( "import org.junit.AfterClass;\n" );
		sb.append( "\npublic class " + className + " {" + "\n" );
		
		//path to config file
		sb.append( "\n\n\tprotected static String configPath = \"To be filled...\";\n" );
		//mediator connector
		sb.append( "\n\n\tprotected static " + mediatorType.getSimpleName() + " mediator;" + "\n" );
		//setup before the tests
		sb.append( "\n\n\t@BeforeClass" );
		// Generated setup reads the JSON configuration at configPath, builds the mediator from it,
		// and wraps any failure in a BrillienException with the internal error code.
		sb.append( "\n\tpublic static void initTests () throws BrillienException{" );
		sb.append( "\n\t\ttry {" );
		sb.append( "\n\t\t\tConfiguration configuration = JsonServices.parseJSON(" + 
						"IOServices.getStreamAsString(" + 
						"new " + FileInputStream.class.getSimpleName() + "( " + 
						"configPath"  + 
						" )), Configuration.class);" );
        sb.append( "\n\t\t\tmediator = configuration.create" + mediatorType.getSimpleName() + "();" );
        sb.append( "\n\t\t} catch (Exception e) {" );
        sb.append( "\n\t\t\tthrow new BrillienException( "+StreamLineException.class.getSimpleName()+".ERROR_INTERNAL_ERROR, \"Cannot read config file.\", e );" );
        sb.append( "\n\t\t}" );
        sb.append( "\n\t}" );
        //disconnect
        sb.append( "\n\n\t@AfterClass" );
		sb.append( "\n\tpublic static void destructTests ( ) throws BrillienException{" );
		sb.append( "\n\t\tmediator.disconnect();" );
        sb.append( "\n\t}" );
        
		for ( Service service : entity.getServices() ) {
			// The return type is parsed first. Without containers the generated call is
			// acquireResponse(Type.class). With containers it passes a Map from an encapsulation
			// matcher over the container pattern to the element class, plus the outermost
			// container class. For "Item[]{}" that is pattern "[]{}", Item.class and Map.class. An
			// invalid type throws before anything is written.
			TypeInfo sinfo = getType( service.getReturnType() );
			
			sb.append( "\n\n\t@Test" );
			//needs to be changed by user!
			sb.append( "\n\t@Ignore" );
			sb.append( "\n\tpublic void test" + StringServices.capitalize( service.getName() ) + " () throws StreamLineException, BrillienException{" + "" );
			
			//initiate all parameters as null, to be filled by user
			for ( int i = 0; i < service.getParameters().size(); i++ ) {
				Parameter parameter = service.getParameters().get( i );
				//compute the "real" type representation
				TypeInfo info = getType( parameter.getType() );
				
				// Each parameter becomes a null local of its print type, so the test compiles and
				// can then be filled in.
				sb.append("\n\t\t" + info.getPrintName() + " " + parameter.getName() + " = null; " + "\t// to be initiated..." );
			}
			
			//create actual call string
			sb.append( "\n\t\tBrillienCommunication comm = mediator.prepareNewCommunication( \"" + StringServices.capitalize( entity.getName() ) + "\", " + ( brillienVersion == null ? "null" : "\"" + brillienVersion + "\"" ) + ", \"" + service.getName() + "\", "+Communication.class.getSimpleName()+".TYPE_GET, new InnerMap<String, Object>( " );
			//the list of parameters to be sent
			for ( int i = 0; i < service.getParameters().size(); i++ ) {
				Parameter parameter = service.getParameters().get( i );
				//validate the type definition
				getType( parameter.getType() );
				
				// Emits alternating name and value arguments for the InnerMap, each followed by ",
				// ".
				sb.append( "\n\t\t\t\"" + parameter.getName() + "\", " + parameter.getName() + ", " );
			}
			//delete the last comma
			if ( service.getParameters().size() > 0 ) {
				// Removes the ", " after the last pair; with no parameters nothing was appended,
				// so the InnerMap is built with no arguments.
				sb.delete(sb.length() - 2, sb.length() );
			}
			sb.append( "\n\t\t) );" );
			//send communication
			sb.append( "\n\t\tBrillienCommunication responseComm = mediator.sendCommunication( comm );" );
			//get response
			sb.append( "\n\t\t" + sinfo.getPrintName() + " response = responseComm.acquireResponse( " + (sinfo.getContainers().size() == 0 ? sinfo.getTypeName() + ".class" : "Map.of( " + PatternMatcher.class.getSimpleName() + ".createEncapsulationMatcher(\"" + sinfo.getContainerPattern() + "\"), " + sinfo.getTypeName() + ".class ), " + sinfo.getContainers().get(sinfo.getContainers().size() - 1).getSimpleName() + ".class" ) + ");" );
			//show response
			sb.append( "\n\t\tSystem.out.println( \"Response::\"+ response );" );
			//end method
	        sb.append( "\n\t}\n" );
		}
		sb.append( "\n}\n" );
		// The target is src/test/java plus the package path, e.g. package "com.acme.test" writes
		// to src/test/java/com/acme/test/<ClassName>.java.
		IOServices.writeToFile( sb.toString(), srcDirectory.getAbsolutePath() + File.separator + "test" + File.separator + "java" + File.separator + tpkg.replace(".", File.separator ) + File.separator + className + ".java" );
		
	}
	
	
	/**
	 * Applies the current version to all key places in existing generable parts of brillien application.
	 * 
	 * @param appName
	 * @param apiVersion
	 */
	private void setVersion ( String appName, String apiVersion ) throws IOException, BrillienException {
		//the application version is the api version without the -SNAPSHOT suffix
		String brillienVersion = apiVersion.endsWith( "-SNAPSHOT" ) ? apiVersion.substring( 0, apiVersion.indexOf( "-SNAPSHOT" ) ) : apiVersion;
		//get config file
		String configFile = IOServices.getStreamAsString( IOServices.getInputStream( srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE ) );
		// Only called with a non-null apiVersion. The regex below replaces everything from
		// "applicationVersion to the last comma on that line (greedy . stops at a newline).
		// "1.2-SNAPSHOT" is written as "applicationVersion": "1.2_$SYSTEM_TIME", where the escaped
		// dollar keeps $SYSTEM_TIME literal. Without a match the file is written back unchanged.
		getLog().info( "Refining config file:" + srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE );
		configFile = configFile.replaceAll("\"applicationVersion.*\\,", "\"applicationVersion\": \""+brillienVersion+"_"+"\\$SYSTEM_TIME\"," );
		//put new configs
		IOServices.writeToFile( configFile, srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + BrillienStatics.PRESENCE_CONFIG_FILE );
		
		//pom file treatment 
		String mavenVersion = apiVersion.contains( "SNAPSHOT" ) ? apiVersion : apiVersion + "-SNAPSHOT";
		// Every finalName whose content uses only letters, digits, '-', '_' or '.' is set to
		// appName-mavenVersion, e.g. "app-1.2-SNAPSHOT".
		String pomFile = IOServices.getStreamAsString( IOServices.getInputStream( projectDirectory.getAbsolutePath() + File.separator + "pom.xml" ) );
		// Below, ^ without MULTILINE anchors at input start, so at most one version changes. The
		// prefix may only cross whitespace, comments, a parent block or leaf elements such as
		// <groupId>x</groupId>, matched via the backreference. A version nested inside
		// dependencies or plugins can't be reached. Versions using ${...} don't match the
		// character class and are left alone.
		getLog().info( "Refining pom file:" + projectDirectory.getAbsolutePath() + File.separator + "pom.xml" );
		//replace the project's own version, past any <parent> and before any dependency or plugin
		pomFile = pomFile.replaceAll( "(?s)^(.*?<project[^>]*>(?:\\s|<!--.*?-->|<parent>.*?</parent>|<(\\w+)>[^<]*</\\2>)*?)\\<version\\>[\\p{Alnum}\\-\\_\\.]+\\<\\/version\\>", "$1<version>" + mavenVersion + "</version>" );
		
		//replace maven final name
		pomFile = pomFile.replaceAll( "\\<finalName\\>[\\p{Alnum}\\-\\_\\.]+\\<\\/finalName\\>", "<finalName>" + appName + "-" + mavenVersion + "</finalName>" );
		
		//write result
		IOServices.writeToFile( pomFile, projectDirectory.getAbsolutePath() + File.separator + "pom.xml" );
	}
	
	/**
	 * Generates a client named from the entity, the transport and "Client", under the .client
	 * package. Its constructor loads the configuration and mediator, and each service gets a void
	 * call method. That method packs its arguments into an InnerMap, sends the communication,
	 * decodes the response as in the tester and prints it.
	 */
	private void generateServiceClient ( String transport, String cpkg, String spkg, Entity entity, Definition def ) throws IOException, BrillienException {
		//the version used in the service invocation is the api version without the -SNAPSHOT suffix
		String apiVersion = def.getMetaInfo().getApiVersion();
		// A null apiVersion stays null and is emitted as the literal null, so the generated call
		// names no version.
		String brillienVersion = apiVersion != null && apiVersion.endsWith( "-SNAPSHOT" ) ? apiVersion.substring( 0, apiVersion.indexOf( "-SNAPSHOT" ) ) : apiVersion;
		
		String className = StringServices.capitalize( entity.getName() + StringServices.capitalize( transport ) + "Client" );
		Class mediatorType = MetaInfo.getMediator( transport );
		StringBuilder sb = new StringBuilder();
		sb.append( "package " + cpkg + ";" + "\n\n" );
		sb.append( def.getStructures().isEmpty() ? "" : "import " + spkg + ".*;" + "\n" );
		sb.append( "import " + mediatorType.getName() + ";" + "\n" );
		sb.append( "import " + JsonServices.class.getName() + ";" + "\n" );
		sb.append( "import " + Configuration.class.getName() + ";" + "\n" );
		sb.append( "import " + FileInputStream.class.getName() + ";" + "\n" );
		sb.append( "import " + IOServices.class.getName() + ";" + "\n" );
		sb.append( "import " + InnerMap.class.getName() + ";" + "\n" );
		sb.append( "import " + BrillienCommunication.class.getName() + ";" + "\n" );
		sb.append( "import " + Communication.class.getName() + ";" + "\n" );
		sb.append( "import " + StreamLineException.class.getName() + ";" + "\n" );
		sb.append( "import " + BrillienException.class.getName() + ";" + "\n" );
		sb.append( "import " + PatternMatcher.class.getName() + ";" + "\n" );
		sb.append( "import " + List.class.getName() + ";" + "\n" );
		sb.append( "import " + Map.class.getName() + ";" + "\n" );
		sb.append( "\npublic class " + className + " {" + "\n" );
		
		//mediator connector
		sb.append( "\n\n\tprotected " + mediatorType.getSimpleName() + " mediator;" + "\n" );
		//constructor
		sb.append( "\n\n\tpublic " + className + "(String configPath) throws BrillienException{" );
		sb.append( "\n\t\ttry {" );
		sb.append( "\n\t\t\tConfiguration configuration = JsonServices.parseJSON(" + 
						"IOServices.getStreamAsString(" + 
						"new " + FileInputStream.class.getSimpleName() + "( " + 
						"configPath"  + 
						" )), Configuration.class);" );
        sb.append( "\n\t\t\tmediator = configuration.create" + mediatorType.getSimpleName() + "();" );
        sb.append( "\n\t\t} catch (Exception e) {" );
        sb.append( "\n\t\t\tthrow new BrillienException( "+StreamLineException.class.getSimpleName()+".ERROR_INTERNAL_ERROR, \"Cannot read config file.\", e );" );
        sb.append( "\n\t\t}" );
        sb.append( "\n\t}" );
        
		for ( Service service : entity.getServices() ) {
			// The return type is parsed before the method text starts, so an invalid type aborts
			// the whole client file.
			TypeInfo sinfo = getType( service.getReturnType() );
			
			sb.append( "\n\tpublic void call" + StringServices.capitalize( service.getName() ) + " ( " );
			
			//the list of method parameters
			for ( int i = 0; i < service.getParameters().size(); i++ ) {
				Parameter parameter = service.getParameters().get( i );
				//compute the "real" type representation
				TypeInfo pinfo = getType( parameter.getType() );
				// Each parameter is written with its print type and a trailing ", " removed after
				// the loop.
				sb.append( pinfo.getPrintName() + " " + parameter.getName() + ", " );
			}
			//delete the last comma
			if ( service.getParameters().size() > 0 ) {
				// Drops the last ", "; with zero parameters the signature is just "( " followed by
				// " )".
				sb.delete(sb.length() - 2, sb.length() );
			}
	        sb.append( " ) throws StreamLineException, BrillienException{" );
			
			//create actual call string
			sb.append( "\n\t\tBrillienCommunication comm = mediator.prepareNewCommunication( \"" + StringServices.capitalize( entity.getName() ) + "\", " + ( brillienVersion == null ? "null" : "\"" + brillienVersion + "\"" ) + ", \"" + service.getName() + "\", "+Communication.class.getSimpleName()+".TYPE_GET, new InnerMap<String, Object>( " );
			//the list of parameters to be sent
			for ( int i = 0; i < service.getParameters().size(); i++ ) {
				Parameter parameter = service.getParameters().get( i );
				
				// No getType call here, since the signature loop above already validated every
				// parameter type.
				sb.append( "\n\t\t\t\"" + parameter.getName() + "\", " + parameter.getName() + ", " );
			}
			//delete the last comma
			if ( service.getParameters().size() > 0 ) {
				sb.delete(sb.length() - 2, sb.length() );
			}
			sb.append( "\n\t\t) );" );
			//send communication
			sb.append( "\n\t\tBrillienCommunication responseComm = mediator.sendCommunication( comm );" );
			//get response
			sb.append( "\n\t\t" + sinfo.getPrintName() + " response = responseComm.acquireResponse( " + (sinfo.getContainers().size() == 0 ? sinfo.getTypeName() + ".class" : "Map.of( " + PatternMatcher.class.getSimpleName() + ".createEncapsulationMatcher(\"" + sinfo.getContainerPattern() + "\"), " + sinfo.getTypeName() + ".class ), " + sinfo.getContainers().get(sinfo.getContainers().size() - 1).getSimpleName() + ".class" ) + ");" );
			//show response
			sb.append( "\n\t\tSystem.out.println( \"Response::\"+ response );" );
			//end method
	        sb.append( "\n\t}\n" );
		}
		sb.append( "\n}\n" );
		// The old file is deleted and rewritten on every run, so edits to a generated client are
		// lost.
		IOServices.delete( new File(  srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + "java" + File.separator + cpkg.replace(".", File.separator ) + File.separator + className + ".java" ) );
		IOServices.writeToFile( sb.toString(), srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + "java" + File.separator + cpkg.replace(".", File.separator ) + File.separator + className + ".java" );
		
	}
	
	/**
	 * Generates the presence class for an entity under .presence. Its imports are collected from
	 * all return and parameter types first, then the class and service annotations driven by
	 * nullable Boolean flags are added, then one stub method per service that returns null.
	 */
	private void generateServiceType ( String ppkg, String spkg, Entity entity, Definition def ) throws IOException, BrillienException {
		String apiVersion = def.getMetaInfo().getApiVersion();
		String brillienVersion = apiVersion != null && apiVersion.endsWith( "-SNAPSHOT" ) ? apiVersion.substring( 0, apiVersion.indexOf( "-SNAPSHOT" ) ) : apiVersion;
		
		// The presence class name is the capitalized entity name, which also matches the component
		// name the generated clients and tests send.
		String className = StringServices.capitalize( entity.getName() );
		
		StringBuilder sb = new StringBuilder();
		sb.append( "package " + ppkg + ";" + "\n\n" );
		sb.append( def.getStructures().isEmpty() ? "" : "import " + spkg + ".*;" + "\n" );
		sb.append( "import com.syravio.brillien.core.component.SuperPresence;\n" );
		sb.append( "import com.syravio.brillien.kernel.BrillienException;\n" );
		sb.append( "import com.syravio.brillien.kernel.annotations.PresenceService;\n" );
		sb.append( "import com.syravio.brillien.kernel.annotations.lifecycle.Resident;\n" );
		sb.append( "import com.syravio.brillien.kernel.annotations.sso.Authenticator;\n" );
		sb.append( "import com.syravio.brillien.kernel.annotations.apikey.Revealed;\n" );
		sb.append( "import com.syravio.brillien.kernel.annotations.NullResponseAllowed;\n" );
		sb.append( "import com.syravio.streamline.annotation.P;\n" );
		//imports for param/return types
		List<String> imports = new InnerList<String>();
		for ( Service service: entity.getServices() ) {
			TypeInfo sinfo = getType( service.getReturnType() );
			manageImport( sinfo, imports, sb );
			for ( Parameter parameter: service.getParameters() ) {
				TypeInfo tinfo = getType( parameter.getType() );
				manageImport( tinfo, imports, sb );
			}
		};
		
		// The log level is inserted as a constant name after "PresenceService.", defaulting to
		// INFO; e.g. "DEBUG" gives PresenceService.DEBUG, and an unknown name only fails when the
		// generated code is compiled.
		sb.append( "\n@PresenceService( logLevel = PresenceService." + ( entity.getLogLevel() == null ? "INFO" : entity.getLogLevel() ) + " )" );
		sb.append( "\n@Resident" );
		// Null and false both omit the annotation; the same rule applies to each flag below.
		if ( entity.getAuthenticator() != null && entity.getAuthenticator() == true ) {
	        sb.append( "\n@Authenticator" );
	    }
		if ( entity.getRevealed() != null && entity.getRevealed() == true ) {
	        sb.append( "\n@Revealed" );
	    }
		sb.append( "\npublic class " + className + "<R> extends SuperPresence<R>{" + "\n" );
		//instance initializer
		sb.append( "\n\t{" );
		// The instance initializer block is always emitted, possibly empty, and only sets
		// needToSystemLog when the flag is true.
		if ( entity.getNeedToSystemLog() != null && entity.getNeedToSystemLog() == true ) {
			sb.append( "\n\tneedToSystemLog = true;" );
		}
		sb.append( "\n\t}\n" );
		for ( Service service : entity.getServices() ) {
			if ( service.getAuthenticator() != null && service.getAuthenticator() == true ) {
		        sb.append( "\n\t@Authenticator" );
		    }
			if ( service.getRevealed() != null && service.getRevealed() == true ) {
		        sb.append( "\n\t@Revealed" );
		    }
			if ( service.getNullResponseAllowed() != null && service.getNullResponseAllowed() == true ) {
		        sb.append( "\n\t@NullResponseAllowed" );
		    }
			
			TypeInfo returnType = getType( service.getReturnType() );
			sb.append( "\n\tpublic " + returnType.getPrintName() + " " + service.getName() + "( " );
			int i = 0;
			for ( Parameter parameter: service.getParameters() ) {
				TypeInfo paramType = getType( parameter.getType() );
				// The first parameter gets no leading comma; @P carries each parameter's
				// definition name.
				sb.append( (i == 0 ? "" : ", " ) + "@P(name = \"" + parameter.getName() + "\")" + paramType.getPrintName() + " " + parameter.getName());
				i++;
			}
			sb.append( " ) throws BrillienException {");
			
			// Every service body is a stub returning null.
			sb.append( "\n\t\treturn null;" );
			sb.append( "\n\t}" );
		}
		sb.append( "\n}\n" );
		// Delete then write means a regenerated presence replaces any implemented method bodies in
		// the earlier file.
		IOServices.delete( new File(  srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + "java" + File.separator + ppkg.replace(".", File.separator ) + File.separator + className + ".java" ) );
		IOServices.writeToFile( sb.toString(), srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + "java" + File.separator + ppkg.replace(".", File.separator ) + File.separator + className + ".java" );
		
	}
	
	/**
	 * Generates one bean class for a structure. There is a private field per attribute, and a
	 * getter annotated to skip nulls, with a converter annotation for mapped basic types. The
	 * setter has a type hint when needed. Fields and methods go into separate builders and are
	 * joined after the header, so all fields come before all accessors.
	 */
	private void generateJavaType ( String packageName, Structure structure ) throws IOException, BrillienException {
		
		String className = StringServices.capitalize( structure.getName() );
		
		StringBuilder sb = new StringBuilder();
		StringBuilder fsb = new StringBuilder();
		StringBuilder msb = new StringBuilder();
		sb.append( "package " + packageName + ";" + "\n\n" );
		
		sb.append( "import " + JSONProperty.class.getName() + ";" + "\n" );
		sb.append( "import org.svenson.JSONTypeHint;\nimport org.svenson.converter.JSONConverter;\n" );
		//imports
		List<String> imports = new InnerList<String>();
		// Attributes are walked twice, once for imports and once for members, so every import
		// lands before the class declaration.
		for ( String fieldName : structure.getAttributes().keySet() ) {
			TypeInfo info = getType( structure.getAttributes().get( fieldName ) );
			manageImport( info, imports, sb );
		};
		sb.append( "\npublic class " + className + "{" + "\n" );
		for ( String fieldName : structure.getAttributes().keySet() ) {
			TypeInfo info = getType( structure.getAttributes().get( fieldName ) );
			String capitalizedName= StringServices.capitalize( fieldName );
			fsb.append( "\n\tprivate " + info.getPrintName() + " " + fieldName + ";" );
			//construct getters and setters
			msb.append( "\n\t@JSONProperty( ignoreIfNull = true )" );
			// Only the types mapped in comformiseType carry a converter, so e.g. a "date"
			// attribute gets a DateConverter annotation and a structure reference gets none.
			if ( info.getConverter() != null ) {
				msb.append( "\n\t@JSONConverter( type="+ info.getConverter().getSimpleName() + ".class )" );
			}
			msb.append( "\n\tpublic " + info.getPrintName() + " "+ "get" + capitalizedName + "( ){" );
			msb.append( "\n\t\treturn " + fieldName + ";" );
			msb.append( "\n\t}\n" );
			// For example "string[]" gives List<String> with String marked non-JSON, so the setter
			// gets a JSONTypeHint for String.class; "int[]" maps to Long and gets no hint.
			if ( info.getContainers().size() > 0 && !info.isJsonType() ) {//containers of non-json element types need a type hint
		        msb.append( "\n\t@JSONTypeHint( " + info.getTypeName() + ".class )" );
		    }
			msb.append( "\n\tpublic void "+ "set" + capitalizedName + "( " + info.getPrintName() + " " + fieldName + " ){" );
			msb.append( "\n\t\tthis." + fieldName + " = " + fieldName + ";" );
			msb.append( "\n\t}\n" );
		};
		sb.append( fsb + "\n" );
		sb.append( msb );
		sb.append( "\n}\n" );
		
		// Written under src/main/java plus the spec package path, one file per structure.
		IOServices.writeToFile( sb.toString(), srcDirectory.getAbsolutePath() + File.separator + "main" + File.separator + "java" + File.separator + packageName.replace(".", File.separator ) + File.separator + className + ".java" );
		
	}
	
	/**
	 * Drives a whole run. Any BrillienException keeps its message in the MojoExecutionException,
	 * and every other exception becomes "Invalid JSON structure" with the cause attached.
	 */
	private void generateJsonFrom ( File jsonFile ) throws MojoExecutionException {
		try {
			Definition def = JsonServices.parseJSON( IOServices.getStreamAsString( new FileInputStream( jsonFile ) ), Definition.class );
			getLog().info("Definition mapped.");
			//is a packagename given?
			if ( def.getMetaInfo() == null || def.getMetaInfo().getPackageName() == null || def.getMetaInfo().getPackageName().length() == 0 ||  !RegularServices.matches( def.getMetaInfo().getPackageName(), "\\p{L}+(\\.\\p{L}+)*" ) ) {
				// The package name must be dot-separated runs of letters, so "com.acme" passes
				// while "com.acme2" or "com_acme" is rejected.
				throw new BrillienException( -32009, "Proper Java-conform packagename need to be given." );
			}
			String packageName = def.getMetaInfo().getPackageName();
			
			
			//set the version if given
			String apiVersion = def.getMetaInfo().getApiVersion();
			// Version rewriting runs before any source is generated, so a missing config file or
			// pom aborts the run before output is written.
			if ( apiVersion != null ) {
				setVersion( def.getMetaInfo().getAppName(), apiVersion );
			}
			
			// Tests, structures, presences and clients each go to a fixed subpackage of the given
			// package name.
			String tpkg = packageName + ".test";
			String spkg = packageName + ".spec";
			
			// Structures are generated before entities, so the spec classes that presences,
			// clients and tests import are written first.
			for ( Structure structure : def.getStructures() ) {
				getLog().info("Generating Java structure: " + structure.getName() );
				generateJavaType( spkg, structure );
			}
			//generate services/entities
			String ppkg = packageName + ".presence";
			String cpkg = packageName + ".client";
					
			// Each kind of output has its own Boolean flag where null means off; clients and tests
			// are written once per listed transport.
			for ( Entity entity : def.getEntities() ) {
				// autogenerate service modules
				if ( def.getMetaInfo().getGeneratePresence() != null && def.getMetaInfo().getGeneratePresence() == true ) {
					getLog().info("Generating Presence: " + entity.getName() );
					generateServiceType( ppkg, spkg, entity, def );
				}
				//generate (classic) Java client
				if ( def.getMetaInfo().getGenerateClient() != null && def.getMetaInfo().getGenerateClient() == true ) {
					for ( String transport : def.getMetaInfo().getTransports() ) {
						getLog().info("Generating client: " + entity.getName() );
						generateServiceClient( transport, cpkg, spkg, entity, def );
					}
				}
				//autogenerate test units...
				if ( def.getMetaInfo().getGenerateTests() != null && def.getMetaInfo().getGenerateTests() == true ) {
					for ( String transport : def.getMetaInfo().getTransports() ) {
						getLog().info("Generating Test for Presence: " + entity.getName() );
						generateTests ( transport, tpkg, ppkg, spkg, entity, def );
					}
				}
				
				
			}
			getLog().info("Definition processed.");
			
		}catch (BrillienException e) {
			// Validation errors from getType and the package check arrive here, with their message
			// passed to Maven.
			throw new MojoExecutionException(e.getMessage(), e);
		} catch (Exception e) {
			// Parse, I/O and other runtime errors are reported under one generic message, with the
			// original exception as the cause.
			throw new MojoExecutionException( "Invalid JSON structure", e );
		}
	}
	
	
	@Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info( "Directory where to start: " + jsonFile );
        // A null, missing or non-.json file fails the build before anything is parsed or written.
        if (jsonFile != null && jsonFile.exists() && jsonFile.getName().endsWith(".json")) {
			getLog().info( "Found file to process: " + jsonFile.getAbsolutePath() );
			//generate sources from the definition
			generateJsonFrom( jsonFile );
			//log done
			getLog().info( "Done." );
       
        }else {
        	throw new MojoFailureException( "A proper json file need to be set to be parsed." );
        }
        
    }
	
}
