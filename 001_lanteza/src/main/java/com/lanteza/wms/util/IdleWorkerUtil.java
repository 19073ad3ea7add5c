/*
 * Runs one background thread that repeatedly calls onIdle on each registered non-null IIdleNotify
 * client, then sleeps so that a cycle lasts about pollFreq milliseconds. Registering,
 * unregistering and halt are synchronized on the instance. The loop copies the client list under
 * that same lock, so callbacks run without it and clients may register or unregister mid-cycle.
 * Each cycle records the last and the maximum processing time and counts cycles that overran. The
 * loop checks running after each callback, before sleeping and after sleeping, so halt ends it at
 * the next of those checks.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread {
    /**
     * Target cycle length in milliseconds. The time spent in callbacks is subtracted from it to
     * get the sleep.
     */
    private int pollFreq = 100;
    /**
     * Floor for the sleep in milliseconds. Any cycle whose leftover time falls below this value
     * counts as having fallen behind.
     */
    private int minimumWaitTime = 5;
    private boolean running = true;
    private List<IIdleNotify> idleNotifyClients = new ArrayList<IIdleNotify>();
    private int lastProcessingTime = 0;
    private int maxProcessingTime = 0;
    private int fellBehindCount = 0;
    private int index = 0;
    
    public IdleWorkerUtil(int index, int pollFreq, int minWaitTime) {
        // The thread name is a fixed prefix followed by index, so each worker can be told apart by
        // its index.
        super(FileChunk.valueOf(29 - -23, "") + index);
        this.index = index;
        this.pollFreq = pollFreq;
    }
    
    public synchronized void halt() {
        this.running = false;
    }
    
    @NoMBean
    public synchronized void registerIdleClient(IIdleNotify idleNotifyClient) {
        this.idleNotifyClients.add(idleNotifyClient);
    }
    
    @NoMBean
    public synchronized void unregisterIdleClient(IIdleNotify idleNotifyClient) {
        this.idleNotifyClients.remove(idleNotifyClient);
    }
    
    public int getMinimumWaitTime() {
        return this.minimumWaitTime;
    }
    
    public void setMinimumWaitTime(int value) {
        this.minimumWaitTime = value;
    }
    
    public int getIndex() {
        return this.index;
    }
    
    public int getLastProcessingTime() {
        return this.lastProcessingTime;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    public int getFellBehindCount() {
        return this.fellBehindCount;
    }
    
    public int getMaxProcessingTime() {
        return this.maxProcessingTime;
    }
    
    public int getPollFreq() {
        return this.pollFreq;
    }
    
    public void setPollFreq(int freq) {
        this.pollFreq = freq;
    }
    
    @Override
    @NoMBean
    public void run() {
        while (true) {
            List<IIdleNotify> removeIdleClientList = new ArrayList<IIdleNotify>();
            try {
                removeIdleClientList.clear();
                // copy the clients so callbacks run without holding the lock
                synchronized (this) {
                    removeIdleClientList.addAll(this.idleNotifyClients);
                }
                
                long startTime = System.currentTimeMillis();
                
                for (IIdleNotify idleNotifyClient : removeIdleClientList) {
                    if (idleNotifyClient == null)
                        continue;
                    try {
                        // All clients in one cycle receive the same startTime, taken before the
                        // first callback. An exception from one client is logged and the loop
                        // moves on to the next client.
                        idleNotifyClient.onIdle(startTime);
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.insert("", 693) + e.toString());
                    }
                    
                    // halt takes effect between callbacks, so the clients left in the copy are
                    // skipped for this cycle.
                    if (!this.running)
                        break;
                }
                
                this.lastProcessingTime = (int) (System.currentTimeMillis() - startTime);
                
                if (this.lastProcessingTime > this.maxProcessingTime) {
                    this.maxProcessingTime = this.lastProcessingTime;
                }
                
                // With pollFreq 100 and 30 ms of processing, the thread sleeps 70 ms. With 98 ms
                // of processing, waitTime would be 2, which is below the default minimum of 5, so
                // it sleeps 5 ms and fellBehindCount rises by one.
                int waitTime = this.pollFreq - this.lastProcessingTime;
                int minWaitTime = getMinimumWaitTime();
                if (waitTime < minWaitTime) {
                    this.fellBehindCount++;
                    waitTime = minWaitTime;
                }
                
                if (!this.running)
                    break;
                
                removeIdleClientList.clear();
                
                // If the minimum wait is zero or negative and processing used up the whole poll
                // period, no sleep happens and the next cycle starts at once.
                if (waitTime > 0) {
                    Thread.sleep(waitTime);
                }
                
                if (!this.running)
                    break;
            } catch (InterruptedException e) {
                WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.valueOf(697 / 162, "") + e.toString());
            }
        }
    }
}
