/*
 * Static file-system and serialization helpers. Process launching and resource lookup find a
 * presence's directory by asking the liaison for its presence manager and turning that into a jar
 * reference name. They then try fixed subdirectories in order before falling back to the working
 * directory. Configuration reading adds one more fallback to another library's stream loader. The
 * remaining helpers turn dotted names into paths, delete trees, sanitize names for storage, create
 * directory chains, and pack several serializable objects into one byte array and back.
 */
package com.syravio.brillien.core.management.io;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class IOServices {

	/**
	 * Runs the command in the relative lib directory with the current environment inherited (null
	 * envp), and wraps any launch failure in BrillienException.
	 */
	public static Process exec(String[] cmdarray) throws BrillienException{
		File f= new File("lib"+File.separator);
		try {
			return Runtime.getRuntime().exec(cmdarray, null, f);
		}catch(Exception e){
			throw new BrillienException(e.getMessage(),e);
		}
	}
	
	public static Process exec(Presence s,String[] cmdarray) throws BrillienException{
		File f= new File(MetaServices.getJarReferenceName(BrillienServices.liaison.getPresenceManagerOf(s.getName()))+File.separator+"lib"+File.separator);
		// Checks for the directory up front, so a missing presence library is reported by name
		// instead of surfacing as an exec failure.
		if(!f.exists()) throw new BrillienException("No library directory exists for the given Presence:"+s.getName());
		try {
			return Runtime.getRuntime().exec(cmdarray, null, f);
		}catch(Exception e){
			throw new BrillienException(e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the absolute path of the first candidate that exists: the presence's res, then its
	 * bin, then res under the working directory, then the path as given.
	 */
	public static String getResourcePath(Presence s,String path) throws FileNotFoundException, BrillienException{
		File f = new File(MetaServices.getJarReferenceName(BrillienServices.liaison.getPresenceManagerOf(s.getName()))+File.separator+"res"+File.separator+path);
		if(f.exists()) return f.getAbsolutePath();
		
		f = new File(MetaServices.getJarReferenceName(BrillienServices.liaison.getPresenceManagerOf(s.getName()))+File.separator+"bin"+File.separator+path);
		if(f.exists()) return f.getAbsolutePath();
		
		f = new File("res"+File.separator+path);
		if(f.exists()) return f.getAbsolutePath();
		
		f=new File(path);
		if(f.exists()) return f.getAbsolutePath();
		
		throw new FileNotFoundException("No resource found...");
	}
	
	/**
	 * Tries the candidates in order; for jar reference name X and path a.txt that is
	 * activator/X/res/a.txt, activator/X/bin/a.txt, res/a.txt, then a.txt. The caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream getResource(String presenceName,String path) throws FileNotFoundException, BrillienException{
		File f = new File("activator"+File.separator+MetaServices.getJarReferenceName(BrillienServices.liaison.getPresenceManagerOf(presenceName))+File.separator+"res"+File.separator+path);
		if(f.exists()) return new FileInputStream(f);
		
		f = new File("activator"+File.separator+MetaServices.getJarReferenceName(BrillienServices.liaison.getPresenceManagerOf(presenceName))+File.separator+"bin"+File.separator+path);
		if(f.exists()) return new FileInputStream(f);
		
		f = new File("res"+File.separator+path);
		if(f.exists()) return new FileInputStream(f);
		
		f=new File(path);
		if(f.exists()) return new FileInputStream(f);
		
		
		throw new FileNotFoundException("No resource found:"+path);
	}
	
	public static InputStream getResource(Presence s,String path) throws FileNotFoundException, BrillienException{
		return getResource(s.getName(), path);
	}
	
	public static InputStream getConfigurationStream(String presenceName, String fileName) throws BrillienException{
		try{
			return getResource(presenceName, fileName);
		}catch(Exception e){
			// Any exception from the presence lookup leads here, and a failure of this loader is
			// replaced by one generic BrillienException.
			try{return com.syravio.streamline.services.IOServices.getInputStream(fileName);}catch(Exception e2){throw new BrillienException("Cannot read configuration file.");}
		}
	}
	
	/**
	 * Writes all objects into one stream that shares a single header, so only deSerializeAll can
	 * split them again. Closing before toByteArray flushes the buffered data.
	 */
	public static <T extends Serializable> byte[] serializeAll(T...ss) throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		for(T s:ss) out.writeObject(s);
		out.close();
		return bout.toByteArray();
	}
	
	public static<T extends Serializable> List<T> deSerializeAll(byte[] b) throws IOException, ClassNotFoundException{
		ByteArrayInputStream bin=new ByteArrayInputStream(b);
		ObjectInputStream in=new ObjectInputStream(bin);
		LinkedList<T> list = new LinkedList<T>();
		// reads objects until the stream is exhausted; a missing class or corrupt data is thrown
		try{
			while(bin.available()>0){
				// The cast is unchecked because of erasure, so a wrong element type only fails
				// where the caller uses the element.
				T t=(T)in.readObject();
				list.add(t);
			}
			return list;
		}finally{
			in.close();
		}
	}
	
	public static String getClassNameAsPath(String name){
		// The dot is escaped as a regex and the separator is quoted, because a backslash separator
		// would otherwise act as an escape in the replacement. For example, a.b.C becomes a/b/C.
		return name.replaceAll("\\.", Matcher.quoteReplacement(File.separator));
	}
	
	public static String getPackageNameAsPath(String name){
		// Drops the last segment, so a.b.C becomes a/b. A name with no dot makes lastIndexOf
		// return -1, and substring then throws.
		return getClassNameAsPath(name.substring(0, name.lastIndexOf('.')));
	}
	
	public static boolean delete(File f){
		// listFiles returns null for a plain file, which stops the recursion. The result reflects
		// only the deletion of f itself.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return f.delete();
	}
	
	public static String conformToStorage(String name){
		// For example, a/b:c becomes a_b-c.
		return name.replaceAll("/", "_").replaceAll(":", "-");
	}
	
	public static String createDirectory(String... path){
		StringBuilder sb = new StringBuilder();
		// Each part is followed by a separator, so ("x","y") yields x/y/ with a trailing
		// separator.
		for(String p:path) sb.append(p+File.separator);
		new File(sb.toString()).mkdirs();
		return sb.toString();
	}
	
	
}
