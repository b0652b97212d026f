/*
 * Runs a background loop that calls reload() on a DataListBean, either on every wake-up or once a
 * day at a fixed clock time. The constructor works out the first daily reload moment. run() sleeps
 * for refreshInterval between checks and moves that moment on by a day after each reload.
 * finish(), called from another thread, ends the loop by setting the flag and interrupting any
 * sleep in progress.
 */
package com.melsania.struts.cms;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class DataListLoaderThread extends Thread
{
    static final Logger cat = Logger.getLogger(DataListLoaderThread.class);

    static final boolean debug = cat.isDebugEnabled();


    private boolean finish = false;

    private String reloadTime = null;
    private long refreshInterval = 0;

    /**
     * Set only when reloadTime is given; holds the next moment at which a reload is due.
     */
    private Calendar nextReload = null;

    private DataListBean bean = null;

    public static final String CONTEXT_ATTRIBUTE_NAME = "DataListLoaderThread";


    public DataListLoaderThread(final DataListBean bean,
                                final String reloadTime,
                                final long refreshInterval,
                                final String name)
    {
        super(name);

        this.bean = bean;
        this.reloadTime = reloadTime;
        this.refreshInterval = refreshInterval;

        if(reloadTime != null)
        {
            if(debug) 
               cat.debug("DataListLoaderThread configured to reload DataLists at " + reloadTime);

            // reloadTime is read as "HH:MM". For example, "03:30" at 10:00 first gives today
            // 03:30, which has passed, so a day is added and the first reload falls tomorrow at
            // 03:30. Seconds and milliseconds keep the values of the current time.
            Calendar nextReload = Calendar.getInstance();

            nextReload.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(reloadTime.substring(0, reloadTime.indexOf(":"))));
            nextReload.set(java.util.Calendar.MINUTE, Integer.parseInt(reloadTime.substring(reloadTime.indexOf(":") + 1)));

            Calendar now = Calendar.getInstance();

            if(now.after(nextReload))
                nextReload.add(java.util.Calendar.DAY_OF_MONTH, 1);

            this.nextReload = nextReload;
        }
        else
        {
            if(debug)
                cat.debug("DataListLoaderThread configured to reload DataLists every " + refreshInterval + "ms");
        }
    }


    public void run()
    {
        if(debug)
            cat.debug("Starting DataListLoaderThread");

        while(!finish)
        {
            try
            {
                // In daily mode refreshInterval is only how often the clock is checked, so a
                // reload happens within one interval after nextReload.
                Thread.sleep(refreshInterval);
                
                boolean reload = true;

                if(reloadTime != null)
                {
                    Calendar now = Calendar.getInstance();

                    if(now.before(nextReload))
                        reload = false;
                }
                
                if(reload)
                {
                    if(bean != null)
                    {
                        cat.debug("Reloading datalist");
                        bean.reload();
                        
                        if(reloadTime != null)
                           nextReload.add(java.util.Calendar.DAY_OF_MONTH, 1);
                    }
                    else 
                    {
                        if(debug)
                            cat.debug("DatalistConfigBean is null so stopping");
                        // A null bean ends the loop at the first due reload instead of reloading.
                        finish = true;
                    }
                }
            }
            catch(InterruptedException ex)
            {
                // An interrupt from finish() lands here and the loop test then sees finish set;
                // any other interrupt just starts the next sleep.
                if(debug)
                    cat.debug("DataListLoaderThread Interrupted");
            }
        }

        if(debug)
            cat.debug("DataListLoaderThread Stopping");
    }


    public void finish()
    {
        this.finish = true;
        this.interrupt();
    }
}
