package LorroBex;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class loader which looks for the class in the supplied jar
 * file, before calling its parent class loader.
 *
 */
class JarClassLoader extends URLClassLoader {
   
	/**
	 * Paths of the jar's file entries, '/'-separated, as JarFile reports them.
	 */
	private Set entryNames;
	
	/**
	 * Initializes a new loader which looks for the classes in
	 * the supplied jar file.
	 * 
	 * @param file Path to the jar file.
	 * @param parent Parent class loader; used if the class is 
	 * not found in the jar file.
	 * @throws IOException Path is invalid or refers to a file 
	 * that cannot be read.
	 */
    public JarClassLoader(String file, ClassLoader parent) throws IOException {
    	super(new URL[]{new File(file).toURL()}, parent);       
        
    	// The entry list is read once here and the jar is closed again, so later changes to the
    	// file are not seen.
    	readEntries(file);
    }      
    
    private void readEntries(String jarFile) throws IOException {
    	entryNames = Collections.synchronizedSet(new HashSet());
    	JarFile jf = new JarFile(jarFile);
    	
    	try {
    		Enumeration se = jf.entries();
	    	while(se.hasMoreElements()) {
	    		JarEntry e = (JarEntry) se.nextElement();
	    		// Only file entries are kept; the lookup in loadClass compares against class file
	    		// paths.
	    		if(!e.isDirectory()) {
	    			entryNames.add(e.getName());
	    		}
	    	}
    	}
    	finally {
    		jf.close();
    	}
    }

	private String toResourcePath(String name) {
		// For example, "a.b.C" becomes "a/b/C.class" and a nested class "a.B$C" becomes
		// "a/B$C.class".
		return name.replace('.', '/') + ".class";
	}
	
	@Override
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		
		// Classes not in the jar go through the normal parent-first delegation. Classes in the jar
		// are defined from the jar itself, even if the parent could load them.
		if(!entryNames.contains(toResourcePath(name))) {
			return super.loadClass(name, resolve);
		}
		
		// Returns a class this loader has already defined, so it is not defined twice.
		Class result = findLoadedClass(name);	
		
		if(result == null) {
			result = findClass(name);
		}
		
		if(result != null && resolve) {
			resolveClass(result);
		}
		
		return result;
	}   
}
