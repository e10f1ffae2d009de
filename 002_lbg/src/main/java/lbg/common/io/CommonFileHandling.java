/*
 * Static helpers for reading and writing text files, copying files, creating and deleting
 * directory trees, loading properties, checking file-name shapes and reading a jar's Main-Class
 * attribute. readFile opens a reader with openBR, pulls lines through readLine until it returns
 * null, and always releases the reader through closeBR. The name predicates all go through two
 * private checks, one for a trailing extension and one for a leading prefix. Most failures are
 * rethrown as GridException, but writeFile(String, String) reports an open failure by printing it
 * and returning false, and the read and remove variants with a flag can suppress errors. No state
 * is kept between calls.
 */
package lbg.common.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import lbg.common.exception.GridException;

public abstract class CommonFileHandling
{
    public final static String FILE_SEP = File.separator;

    public final static String CLASS_EXT = ".class";
    public final static String CSV_EXT = ".csv";
    public final static String JAR_EXT = ".jar";
    /**
     * Equal to TXT_EXT, so every name accepted by isLogFilename is also accepted by
     * isTextFileName.
     */
    public final static String LOG_EXT = ".txt";
    public final static String LOG_PREFIX = "log-";
    public final static String OUTPUT_DATA_EXT = ".dat";
    public final static String PDF_EXT = ".pdf";
    public final static String TXT_EXT = ".txt";

    /**
     * A missing or unreadable file surfaces as GridException wrapping FileNotFoundException; the
     * caller owns the returned reader and must close it, for example through closeBR.
     */
    public static BufferedReader openBR(String fn) throws GridException
    {
        FileReader fr = null;
        try
        {
            fr = new FileReader(fn);
            if( fr == null) throw new FileNotFoundException();
        }
        catch( FileNotFoundException e)
        {
            throw new GridException(e);
        }
        return new BufferedReader(fr);
    }

    /**
     * A null reader is reported as a GridException rather than a NullPointerException.
     */
    public static void closeBR(BufferedReader br, String fn) throws GridException
    {
        try
        {
            if( br == null) throw new IOException("null BufferedReader");
            br.close();
        }
        catch( IOException e)
        {
            throw new GridException(e);
        }
    }

    /**
     * Returns null at end of stream, which is the condition that ends the loop in readFile.
     */
    public static String readLine(BufferedReader br, String fn) throws GridException
    {
        String s = null;
        try
        {
            s = br.readLine();
        }
        catch( IOException e)
        {
            throw new GridException(e);
        }
        return s;
    }

    /**
     * Every line, including the last, gets a trailing "\n", so a file holding "a\r\nb" comes back
     * as "a\nb\n": line endings are normalised and a final newline is always added.
     */
    public static String readFile(String fn) throws GridException
    {
        BufferedReader br = openBR(fn);
        StringBuilder sb = new StringBuilder();
        String s = null;
        try
        {
            while( (s = readLine(br, fn)) != null)
            {
                sb.append(s);
                sb.append("\n");
            }
        }
        finally
        {
            closeBR(br, fn);
        }

        return sb.toString();
    }

    /**
     * With dont_complain set, any GridException, whether from a missing file or a read error,
     * becomes a null return. Callers must tell null apart from "", which an empty file yields.
     */
    public static String readFile(String fn, boolean dont_complain) throws GridException
    {
        String retval = null;

        try
        {
            retval = readFile(fn);
        }
        catch( GridException e)
        {
            if( !dont_complain) throw e;
            retval = null;
        }

        return retval;
    }

    /**
     * Overwrites any existing file. Only a failure to open is detected; PrintWriter records later
     * write errors in checkError, which is not consulted, so true means the file could be opened.
     */
    public static boolean writeFile(String fn, String data) throws GridException
    {
        BufferedWriter bw = null;
        PrintWriter pw = null;
        FileWriter fw = null;

        try
        {
            fw = new FileWriter(fn);
        }
        catch( IOException e)
        {
            System.out.println("Error : cannot open (wo) " + fn);
            return false;
        }
        bw = new BufferedWriter(fw);
        pw = new PrintWriter(bw);
        pw.print(data);
        pw.flush();
        pw.close();

        return true;
    }

    /**
     * Unlike the String overload, this one throws on any IOException. The inner finally closes the
     * writer before the exception is wrapped.
     */
    public static void writeFile(File f, String data) throws GridException
    {
        try
        {
            FileWriter fw = new FileWriter(f);
            try
            {
                fw.write(data);
                fw.flush();
            }
            finally
            {
                fw.close();
            }
        }
        catch( IOException e)
        {
            throw new GridException(e);
        }
    }

    /**
     * FileOutputStream creates or truncates the destination, and transferTo copies from position 0
     * for the source's size. The nested finally blocks close the destination channel first, then
     * the source channel.
     */
    public static void copyFile(String fn1, String fn2) throws GridException
    {
        try
        {
            File f_in = new File(fn1);
            File f_out = new File(fn2);

            FileChannel src_channel = new FileInputStream(f_in).getChannel();
            try
            {
                FileChannel dst_channel = new FileOutputStream(f_out).getChannel();
                try
                {
                    src_channel.transferTo(0, src_channel.size(), dst_channel);
                }
                finally
                {
                    dst_channel.close();
                }
            }
            finally
            {
                src_channel.close();
            }
        }
        catch( IOException e)
        {
            throw new GridException(e);
        }
    }

    /**
     * Returns f itself if it does not exist; otherwise it appends ".0", ".1" and so on to the
     * absolute path. Example: if "out.dat" and "out.dat.0" exist, offset goes from -1 to 0 and
     * then 1, and "out.dat.1" is returned.
     */
    public static File getFirstMatchingFile(File f)
    {
        String base_filename = f.getAbsolutePath();
        int offset = -1;

        while( f.exists())
            f = new File(base_filename + "." + (++offset));

        return f;
    }

    /**
     * Succeeds silently if the directory already exists; mkdirs also creates any missing parent
     * directories.
     */
    public static void createDirectory(String target_dir) throws GridException
    {
        if( target_dir == null)
            throw new GridException("createDirectory(): illegal target directory");

        File f = new File(target_dir);
        if( f.exists())
        {
            if( !f.isDirectory())
            {
                throw new GridException("createDirectory(): " + target_dir +
                                        " already exists, " +
                                        "but is not a directory");
            }
        }
        else
        {
            if( !f.mkdirs())
            {
                throw new GridException("createDirectory(): " +
                                        "cannot create " +
                                        target_dir);
            }
        }
    }

    public static void removeDirectory(String target_dir) throws GridException
    {
        removeDirectory(target_dir, false);
    }

    /**
     * fail_silently swallows only GridException: an empty or null name, a missing target, or a
     * file that cannot be deleted.
     */
    public static void removeDirectory(String target_dir, boolean fail_silently)
        throws GridException
    {
        try
        {
            if(
                (target_dir == null) ||
                (target_dir.length() < 1)
                )
            {
                throw new GridException("removeDirectory(): " +
                                        "illegal target directory");
            }

            removeDirectoryHelper(new File(target_dir));
        }
        catch( GridException e)
        {
            if( !fail_silently) throw e;
        }
    }

    /**
     * Deletes depth first, children before their parent, because File.delete removes only empty
     * directories. The first failure stops the walk and leaves the rest of the tree in place.
     */
    private static void removeDirectoryHelper(File f) throws GridException
    {
        if( f == null)
            throw new GridException("removeDirectoryHelper(): illegal file");
        if( !f.exists())
            throw new GridException("removeDirectoryHelper(): " +
                                    "file " + f.getPath() + " not found");

        // listFiles never returns "." or "..", so this guard only fires on the starting path. For
        // example, new File("tmp/.").getName() is ".", so removeDirectory("tmp/.") returns without
        // deleting anything.
        String fn = f.getName();
        if(
            (fn.compareTo(".") == 0) ||
            (fn.compareTo("..") == 0)
            )
            return;

        if( f.isDirectory())
        {
            File[] dir_contents = f.listFiles();

            for( int i = 0; i < dir_contents.length; i++)
                removeDirectoryHelper(dir_contents[i]);
        }

        if( !f.delete())
        {
            throw new GridException("removeDirectoryHelper(): " +
                                    "cannot delete " + f.getPath());
        }

        return;
    }

    /**
     * Properties.load(InputStream) decodes the file as ISO-8859-1. The stream is closed in
     * finally, and a missing file arrives as a wrapped FileNotFoundException.
     */
    public static Properties loadProperties(String fn) throws GridException
    {
        Properties props =  null;

        try
        {
            FileInputStream fis = new FileInputStream(fn);
            try
            {
                props = new Properties();
                props.load(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch( IOException e)
        {
            throw new GridException(e);
        }

        return props;
    }

    /**
     * Prints through print(Object), so null appears as "null"; the result reports only whether obj
     * was non-null.
     */
    public static boolean dump(Object obj)
    {
        System.out.print(obj);
        return (obj != null);
    }

    /**
     * println("\n") emits two line breaks on each side; the loop prints 16 × "====", a
     * 64-character rule.
     */
    public static boolean dumpSeparator()
    {
        System.out.println("\n");
        for( int i = 0; i < 16; i++)
            System.out.print("====");
        System.out.println("\n");

        return true;
    }

    /**
     * Splits only on the platform separator. With "/" as the separator, "dir/sub/a.csv" gives
     * "a.csv", a name with no separator is returned unchanged, and a trailing separator gives "".
     */
    public static String extractFileNameFromPath(String fn) throws GridException
    {
        if( fn == null)
            throw new GridException("extractFileNameFromPath(): illegal target filename");

        int idx = fn.lastIndexOf(FILE_SEP);
        if( idx == -1) return fn;
        return fn.substring(idx + 1);
    }

    /**
     * Cuts at the last occurrence of ext anywhere in the name, not only at its end: "a.txt.bak"
     * with ".txt" gives "a". An empty ext matches at the string's length, so the whole name is
     * returned.
     */
    public static String extractBaseFileNameFromFileName(
        String fn, String ext
        ) throws GridException
    {
        if( fn == null)
            throw new GridException("extractBaseFileNameFromFileName(): illegal target filename");
        if( ext == null)
            throw new GridException("extractBaseFileNameFromFileName(): illegal target extension");

        int idx = fn.lastIndexOf(ext);
        if( idx == -1)
        {
            throw new GridException("extractBaseFileNameFromFileName(): " +
                                    "target extension not present");
        }

        return fn.substring(0, idx);
    }

    /**
     * Strips the directory part first, so an ext that appears inside a directory name is not
     * matched.
     */
    public static String extractBaseFileNameFromPath(
        String fn, String ext
        ) throws GridException
    {
        if( fn == null)
            throw new GridException("extractBaseFileNameFromPath(): illegal target filename");
        if( ext == null)
            throw new GridException("extractBaseFileNameFromPath(): illegal target extension");

        String fn_tmp = extractFileNameFromPath(fn);
        return extractBaseFileNameFromFileName(fn_tmp, ext);
    }

    /**
     * Requires ext at the very end with at least one character before it: ".jar" is false and
     * "a.jar" is true.
     */
    private static boolean hasLicitExtension(String fn, String ext)
    {
        if( (ext == null) || (fn == null)) return false;

        int fn_len = fn.length();
        int ext_len = ext.length();

        return (
            (fn_len >= ext_len + 1) &&
            (fn.lastIndexOf(ext) == fn_len - ext_len)
            );
    }

    /**
     * Requires pfx at position 0 with at least one character after it: "log-" is false and
     * "log-1.txt" is true.
     */
    private static boolean hasLicitPrefix(String fn, String pfx)
    {
        if( (pfx == null) || (fn == null)) return false;
        int fn_len = fn.length();
        int pfx_len = pfx.length();

        return (
            (fn_len >= pfx_len + 1) &&
            (fn.indexOf(pfx) == 0)
            );
    }

    public static boolean isAbsolutePath(String path)
    {
        return new File(path).isAbsolute();
    }

    public static boolean isJarFileName(String fn)
    {
        return hasLicitExtension(fn, JAR_EXT);
    }

    public static boolean isTextFileName(String fn)
    {
        return hasLicitExtension(fn, TXT_EXT);
    }

    public static boolean isCSVFileName(String fn)
    {
        return hasLicitExtension(fn, CSV_EXT);
    }

    public static boolean isPDFFileName(String fn)
    {
        return hasLicitExtension(fn, PDF_EXT);
    }

    /**
     * Both checks must hold; for example, "log-.txt" passes both and is accepted.
     */
    public static boolean isLogFilename(String fn)
    {
        return (
            hasLicitPrefix(fn, LOG_PREFIX) &&
            hasLicitExtension(fn, LOG_EXT)
            );
    }

    /**
     * The name check looks only at the extension, not the file content. The result is null when
     * there is no manifest or no Main-Class attribute. Any IOException other than a missing file
     * is reported as a corrupted jar, and errors while closing are ignored.
     */
    public static String extractMainClass(String jarfn) throws GridException
    {
        if( !isJarFileName(jarfn))
            throw new GridException("extractMainClass(): illegal jar file name");

        String main_class = null;
        JarInputStream jar = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(jarfn);
            jar = new JarInputStream(fis);

            Manifest mf = jar.getManifest();
            if( mf == null) main_class = null;
            else
            {
                Attributes att = mf.getMainAttributes();
                main_class = att.getValue("Main-Class");
            }
        }
        catch( FileNotFoundException e)
        {
            throw new GridException("extractMainClass(): jar not found");
        }
        catch( IOException e)
        {
            throw new GridException("extractMainClass(): corrupted jar");
        }
        finally
        {
            try
            {
                if( jar != null) jar.close();
                if( fis != null) fis.close();
            }
            catch( IOException ignore_me) {}
        }

        return main_class;
    }
}
