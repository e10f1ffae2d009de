package lbg.middleware.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lbg.common.exception.GridException;

/**
 * Various helper methods to manage submissions.
 */
public class SubmissionUtils
{
	/**
	 * The vectors start with room for one element and grow by two.
	 */
	private static final int V_INIT = 1;
	private static final int V_INCR = 2;

	/**
	 * Clients could create an in-memory image of a large
	 * jar by storing all classes belonging to it into a
	 * byte array.
	 * @param path Jar path
	 * @return The in-memory image of the jar file
	 * @throws GridException If the jar cannot be read
	 */
	@SuppressWarnings({"all"})
    public static MemoryJar loadJar (final String path) throws GridException
    {
        final JarFile jar;
        Vector<byte[]> bytecodes_v = null;
        Vector<String>        names_v     = null;
        try {
            jar = new JarFile (path);
            try {

            // Initializes in-memory resources. Number of provided classes is
            // unknown, so growable vectors are used
            bytecodes_v = new Vector<>(SubmissionUtils.V_INIT, SubmissionUtils.V_INCR);
            names_v     = new Vector<>(SubmissionUtils.V_INIT, SubmissionUtils.V_INCR);

            // For each jar entry, do...
            final Enumeration e = jar.entries ();
            while (e.hasMoreElements ())
            {
                final JarEntry je = (JarEntry) e.nextElement ();

                // Only consider classes. Package, resources, etc,
                // are supposed to be well-managed by the jar and the classloader.
                if (!je.getName ().endsWith (".class"))
                    continue;
                
                // Class name
                final int i = je.getName ().lastIndexOf (".class");

                // Read class bytecode
                final DataInputStream dis = new DataInputStream (jar.getInputStream (je));
                final byte[] bytes = new byte[(int) je.getSize ()];
                dis.readFully (bytes);
                dis.close ();
                
                // Stores class name and bytecode
                bytecodes_v.add (bytes);
                // Cuts at the index found before the replace, which keeps the length the same.
                // "a/b/C$D.class" becomes "a.b.C$D".
                final String name = je.getName ().replace ('/', '.').substring (0, i);
                names_v.add (name);
            }
            } finally {
                jar.close ();
            }
        } catch (final IOException ioe) {
            throw new GridException ("Failed to open jar " + path, ioe);
        }
        
        // Fix the vectors into arrays in order to save memory
        final MemoryJar mj = new MemoryJar ();
        mj.classnames = new String[names_v.size ()];
        mj.classnames = names_v.toArray (mj.classnames);
        names_v = null;
        
        mj.bytecode = new byte[bytecodes_v.size ()][];
        mj.bytecode = bytecodes_v.toArray (mj.bytecode);
        bytecodes_v = null;
        
        return mj;
    }

	/**
	 * In-memory jar made of two parallel arrays: class names and their bytecode.
	 */
	public static class MemoryJar
	{
	    public String[] classnames;
	    public byte[][] bytecode;
	    
	    MemoryJar ()
	    {
	        classnames = null;
	        bytecode = null;
	    }
	}

}
