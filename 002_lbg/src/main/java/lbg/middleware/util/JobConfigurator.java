/*
 * Builds synthetic JobDescriptors, each holding the classes of one in-memory jar, a batch of
 * FTP-hosted data descriptions and tpj identical tasks that each reference dpt of those data. The
 * constructor validates every setting and fixes the data count once. configureJobDescriptor then
 * adds the classes and describes the data, creating a new batch or reusing the previous one when
 * keep_datas is set. Finally it assigns the data to tasks round-robin. The last batch is kept in
 * fields shared across calls, and every method that touches them is synchronized.
 */
package lbg.middleware.util;

import java.io.File;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.math.CommonMath;
import lbg.common.net.CommonNetHandling;
import lbg.peer.workflow.JobDescriptor;
import lbg.peer.workflow.TaskDescriptor;
import lbg.protocol.data.FTPGridData;
import lbg.protocol.data.GridData;
import lbg.protocol.data.GridDataManager;

/**
 * A helper class to create {@code JobDescriptor}s from specific parameters
 * and a given jar file.
 */
public class JobConfigurator
{
    private        final int               tpj;
    private        final int               dpt;
    private        final int               ddr;
    private        final int               data_size;
    private        final boolean           keep_datas;
    private        final int               ftp_port;
    private              int               data_count;
    private        final SubmissionUtils.MemoryJar mj;
    private        final String            main_class;
    private        final Object[]          parameters;
    private        final String            ftp_host;
    private        final String            data_source_directory;
    /**
     * Data batch from the most recent configureJobDescriptor call, null until the first call; it
     * is reused as-is when keep_datas is true.
     */
    private              GridData[][] last_datas;
    private              String[]          last_dataIDs;
    
    /**
     * A generic c-tor.
     * @param tpj Number of tasks per Job
     * @param dpt Number of data per Task
     * @param ddr Distribution of data requests to Tasks
     * @param data_size Size of data
     * @param keep_datas Whether data are kept the same from a job to another
     * @param ftp_host FTP server host name
     * @param ftp_port FTP server port number
     * @param data_source_directory Data source directory
     * @param mj A memory representation of the jar file
     * @param main_class Name of the main class
     * @throws GridException In case of illegal parameter
     */
    public JobConfigurator (
        final int tpj,
        final int dpt,
        final int ddr,
        final int data_size,
        final boolean keep_datas,
        final String ftp_host,
        final int ftp_port,
        final String data_source_directory,
        final SubmissionUtils.MemoryJar mj,
        final String main_class)
            throws GridException
    {
        if (tpj<=0)
            throw new GridException ("tpj must be strictly positive");
        this.tpj = tpj;

        if (dpt<0)
            throw new GridException ("dpt must be positive");
        this.dpt = dpt;

        if (ddr<0 || ddr>100)
            throw new GridException ("DDR must be an integer percentage");
        this.ddr = ddr;

        if (data_size<1)
            throw new GridException ("illegal data size");
        this.data_size = data_size;

        this.keep_datas = keep_datas;
        
        // FTP host and port are checked only when tasks reference data; with dpt 0 no FTP
        // description is ever built, so they may be left unset.
        if (dpt>0 && ftp_host==null)
            throw new GridException ("illegal FTP host");
        this.ftp_host = ftp_host;
        
        if (dpt>0 && !CommonNetHandling.isValidPort (ftp_port))
            throw new GridException ("illegal FTP port");
        this.ftp_port = ftp_port;

        if (data_source_directory==null)
            throw new GridException ("illegal data source directory");
        this.data_source_directory = data_source_directory;

        if (mj==null)
            throw new GridException ("illegal Grid application jar");
        this.mj = mj;

        if (main_class==null)
            throw new GridException ("illegal Grid application main class");
        this.main_class = main_class;
        
        // A main class whose name ends in GridHasher receives the single argument "SHA-1"; every
        // other application gets no parameters.
        parameters = this.main_class.endsWith ("GridHasher") ?
            new Object[] { "SHA-1" } :
            new Object[0];
        
        data_count = computeDataCount ();
        
        last_datas = null;
    }

    public synchronized int getTasksPerJob () { return tpj; }

    public synchronized int getDataCount () { return data_count; }

    public synchronized JobDescriptor configureJobDescriptor () throws GridException
    {
        final JobDescriptor jd = new JobDescriptor ();

        jd.add (mj.classnames, mj.bytecode);

        // Must run before addTasks, which reads the data IDs from last_datas as set here.
        addDataDescription (jd, data_count);

        addTasks (jd, last_datas);

        return jd;
    }
    
    private synchronized int computeDataCount () throws GridException
    {
        // ddr is a percentage of tpj*dpt. With tpj 10, dpt 4 and ddr 50 this gives 20 data. With
        // ddr 5 it gives 2, which is raised to dpt 4 so each task can still get dpt distinct
        // references.
        int data_count = (tpj * dpt * ddr) / 100;
        if (data_count < dpt)
        {
            data_count = dpt;
            System.err.println
                ("DDR value is too low (" + CommonMath.div_label_2dd (ddr, 100L) + "), using " + (1.0f/tpj) + " instead");
        }
        data_count = (data_count > dpt) ? data_count : dpt;
        
        return data_count;
    }
    
    private synchronized void addDataDescription (final JobDescriptor jd,
        final int data_count) throws GridException
    {
        if (last_datas == null || !keep_datas)
        {
            final GridData[][] datas = new GridData[data_count][3];
            final String[] dataIDs = new String[datas.length];
            byte[] hash = null;

            if (data_count > 0)
            {
                // One hash of the local source file serves every data in the batch, since each
                // describes the same remote file; it is skipped when no data are needed.
                hash = GridDataManager.hash
                    (new File (data_source_directory + CommonFileHandling.FILE_SEP + "random_data_" + data_size + "m"));
            }
            
            for (int k = 0; k < datas.length; k++)
            {
                dataIDs[k] = "AutomaticData_" + CommonMath.sampleUniformDist ();

                for (int j = 0; j < datas[k].length; j++)
                {
                    datas[k][j] = null;
                }
                // Each row has three slots and only slot 1 is filled, with the FTP description
                // that addTasks reads IDs from. The long arithmetic keeps the byte size from
                // overflowing int: data_size 4096 gives 4294967296.
                datas[k][1] =
                    new FTPGridData
                        (dataIDs[k],
                         ((long) data_size) * 1024L * 1024L,
                         ftp_host,
                         ftp_port,
                         "random_data_" + data_size + "m",
                         "anonymous",
                         "",
                         hash);
            }

            jd.add (dataIDs, datas);

            last_dataIDs = dataIDs;
            last_datas = datas;
        }
        else
        {
            jd.add (last_dataIDs, last_datas);
        }

        return;
    }

    private synchronized void addTasks (final JobDescriptor jd, final GridData[][] datas) throws GridException
    {
        int current_data = 0;

        for (int cur_task = 0; cur_task < tpj; cur_task++)
        {
            final String[] related_data = new String[dpt];
            for (int k = 0; k < related_data.length; k++)
            {
                // Data are dealt round-robin across tasks. With 20 data and dpt 4, task 0 gets
                // data 0 to 3, task 1 gets 4 to 7, and task 5 wraps back to 0. With dpt 0 no data
                // is referenced.
                related_data[k] = datas[current_data][1].id;
                current_data = (current_data + 1) % datas.length;
            }
            final TaskDescriptor td = new TaskDescriptor
                (mj.classnames,
                 main_class,
                 parameters,
                 related_data);
            jd.add (td);
        }
    }
}
