package lbg.middleware.execution;

import java.lang.reflect.Constructor;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.api.GridApplication;
import lbg.task.Task;

/**
 * The {@code GridClassLoader} class is a specific {@code ClassLoader}
 * used to load classes dynamically and instantiates the Grid Application
 * encoded as the target Task.<br>
 * Basically, a Task is made of a {@code byte[][]} representing the jar
 * content and a {@code String[]} for the corresponding class names.
 * This class isolates the loaded classes from the underlying client
 * Java Virtual Machine by separating the name spaces, thus it could
 * avoid unwilling sharing or modification of a loaded class and avoid
 * class name crashing also.
 */
public class GridClassLoader
    extends ClassLoader
{
	/** To record class name dependencies */
	private final TreeSet<String> loadingStack = new TreeSet<>();
	
    public GridClassLoader ()
    {
        // Do nothing
    }

	/**
	 * Loads dynamically the classes provided by a Job
	 * @param jd Job description
	 * @throws GridException If a class or one of its requisite are missing or corrupted
	 */
	public synchronized void load (final JobDescriptor jd) throws GridException
	{
		@SuppressWarnings({"all"})
        final Task[] tasks = jd.toTasks ("dummy", 0, 0);
		int i = 0;

		for(final Task task : tasks)
		{
			try
			{
			// i counts the Tasks loaded so far, so the message gives the index of the failing
			// Task.
			load (task);
			i++;
			}
			catch (final GridException e)
			{
				throw new GridException
					("load(): Failed to load Task " + i, e);
			}
		}

		return;
	}

    /**
     * Loads dynamically the classes encoded in the specified Task
     *
     * @param task The task to load
     * @return The instantiated Grid application
     * @throws GridException If a class or one of its requisite are missing or corrupted
     */
	public synchronized GridApplication load (final Task task) throws GridException
	{
		GridApplication gapp = null;
		final String mainClassName = task.mainClass ();
		final String names[] = task.names ();

		int i = 0;
		while (i < names.length)
        {
            try
            {
                // i advances only after a successful load, so names[i] names the failing class.
                load (task, i);
                i++;
            }
            catch (final Error err)
            {
                throw new GridException ("Failed to load class " + names[i], err);
            }
        }

		try
		{
            // Initializing is true, so static initializers of the main class run now, resolved
            // through this loader.
            final Class<?> mainClass = Class.forName (mainClassName, true, this);
            final Constructor<?> constructor = mainClass.getConstructor ();
            if (constructor == null)
            	throw new GridException
            		("load(): target Task is not a legal GridApplication (argument-less constructor not found)");

            final Object o = constructor.newInstance ();

            // Checks if the loaded class corresponds
            // to a valid Grid application
            if (! (o instanceof GridApplication))
            	throw new GridException
            		("load(): target Task is not a GridApplication");

			gapp = (GridApplication) o;
		}
		catch (final ClassNotFoundException cnfe)
		{
		    throw new GridException
		        ("load(): could not load main class " + mainClassName, cnfe);
		}
		catch (final Exception e)
		{
		    // The GridExceptions thrown inside this try are also caught here and wrapped again.
		    throw new GridException
		        ("load(): could not load GridApplication", e);
		}

		return gapp;
	}

	
    /**
     * Makes sure the class at class_index is defined in this loader, first defining any class of
     * the same Task that it needs. Classes the parent or this loader can already find are skipped.
     */
    private synchronized void load (final Task task, final int class_index) throws NoClassDefFoundError, ClassCircularityError
    {
        int i;

		final byte[][] classes = task.jars ();
		final String names[] = task.names ();

		// loadingStack holds every class whose definition is waiting on a dependency. Meeting one
		// of them again means a dependency cycle.
		if (loadingStack.contains (names[class_index]))
			throw new ClassCircularityError
				(names[class_index] + " (in)directly depends on itself");

        try
        {
            // Goes through parent delegation and classes this loader already defined. Success
            // leaves nothing to define, so a Task listing a class twice defines it once.
            super.loadClass (names[class_index]);
        }
        catch (final ClassNotFoundException cnfe)
        {
            while (true)
            {
                try
                {
                    super.defineClass (names[class_index], classes[class_index], 0, classes[class_index].length);
                    break;
                }
                catch (final NoClassDefFoundError ncdf)
                {
                	// Loads the missing dependency first if it belongs to the Task, then retries
                	final String string = ncdf.getMessage ().replace ('/', '.');
                    // Looks up the missing class by name, from the end. i < 0 means the class is
                    // not part of this Task, so the error goes to the caller.
                    for(i=names.length-1; i>=0 && !names[i].equals (string); i--);

                    if (i<0)
                        throw ncdf;

                    // Marks only the class waiting on the recursive load, then unmarks it, so the
                    // set holds just the current dependency chain.
                    loadingStack.add (names[class_index]);
                    try
                    {
                        load (task, i);
                    }
                    finally
                    {
                        loadingStack.remove (names[class_index]);
                    }
                }
            }
        }

        return;
    }
}
