/*
 * Implements the platform ThreadMXBean interface over an MBeanServerConnection, so code written
 * against the local thread bean can read another JVM's thread data. The constructor passes the
 * connection and BeanStatics.THREAD_BEAN_NAME to the superclass. Attributes are read through the
 * inherited get and written through set with an Attribute. Operations go through invoke with JMX
 * signature strings. Thread details arrive as CompositeData and are rebuilt into ThreadInfo
 * objects with ThreadInfo.from.
 */
package com.syravio.brillien.ignition.jmx.mbeans;

import com.syravio.brillien.ignition.jmx.BeanStatics;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.openmbean.CompositeData;

public class ThreadImpl extends AbstractBeanWrapper implements ThreadMXBean {

    public ThreadImpl(MBeanServerConnection mbsc) {
        super(mbsc, BeanStatics.THREAD_BEAN_NAME);

    }

    @Override
    public int getThreadCount() {
        return this.get("ThreadCount", -1).intValue();
    }

    @Override
    public int getPeakThreadCount() {
        return this.get("PeakThreadCount", -1).intValue();
    }

    @Override
    public long getTotalStartedThreadCount() {
        return this.get("TotalStartedThreadCount", -1L).longValue();
    }

    @Override
    public int getDaemonThreadCount() {
        return this.get("DaemonThreadCount", -1).intValue();
    }

    @Override
    public long[] getAllThreadIds() {
        // Here the second argument to get is null, not a numeric value like -1.
        return this.get("AllThreadIds", null);
    }

    @Override
    public ThreadInfo getThreadInfo(long id) {
        // The signature "long" (long.class.getName()) makes the server pick the
        // getThreadInfo(long) overload rather than the array one.
        return ThreadInfo.from(this.invoke("getThreadInfo", new Object[]{id}, new String[]{long.class.getName()}, null));
    }

    @Override
    public ThreadInfo[] getThreadInfo(long[] ids) {

        // "[J" is the JVM name for long[] (what long[].class.getName() returns), which selects the
        // getThreadInfo(long[]) overload.
        CompositeData[] data = this.invoke("getThreadInfo", new Object[]{ids}, new String[]{"[J"}, null);

        // A null result becomes an empty array, so callers can loop without a null check.
        // Otherwise each CompositeData maps to one ThreadInfo at the same index.
        ThreadInfo[] infos = new ThreadInfo[data == null ? 0 : data.length];

        for (int i = 0; i < infos.length; i++)
            infos[i] = ThreadInfo.from(data[i]);

        return infos;

    }

    @Override
    public ThreadInfo getThreadInfo(long id, int maxDepth) {
        // The two-entry signature (long, int) selects the overload whose maxDepth limits how many
        // stack frames each ThreadInfo carries.
        return ThreadInfo.from(this.invoke("getThreadInfo", new Object[]{id, maxDepth}, new String[]{long.class.getName(), int.class.getName()}, null));
    }

    @Override
    public ThreadInfo[] getThreadInfo(long[] ids, int maxDepth) {

        CompositeData[] data = this.invoke("getThreadInfo", new Object[]{ids, maxDepth}, new String[]{"[J", int.class.getName()}, null);

        ThreadInfo[] infos = new ThreadInfo[data == null ? 0 : data.length];

        for (int i = 0; i < infos.length; i++)
            infos[i] = ThreadInfo.from(data[i]);

        return infos;

    }

    @Override
    public boolean isThreadContentionMonitoringSupported() {
        return this.get("ThreadContentionMonitoringSupported", false);
    }

    @Override
    public boolean isThreadContentionMonitoringEnabled() {
        return this.get("ThreadContentionMonitoringEnabled", false);
    }

    @Override
    public void setThreadContentionMonitoringEnabled(boolean enable) {
        // This uses the same attribute name that isThreadContentionMonitoringEnabled reads, so a
        // set followed by a read goes through the same remote attribute.
        this.set(new Attribute("ThreadContentionMonitoringEnabled", enable));
    }

    @Override
    public long getCurrentThreadCpuTime() {
        // Over a remote connection, "current thread" is the server thread handling this request,
        // not the caller's thread.
        return this.get("CurrentThreadCpuTime", -1L);
    }

    @Override
    public long getCurrentThreadUserTime() {
        return this.get("CurrentThreadUserTime", -1L);
    }

    @Override
    public long getThreadCpuTime(long id) {
        // The thread id is passed with signature "long", and -1L is handed to invoke as its last
        // argument.
        return this.invoke("getThreadCpuTime", new Object[]{id}, new String[]{long.class.getName()}, -1L);
    }

    @Override
    public long getThreadUserTime(long id) {
        return this.invoke("getThreadUserTime", new Object[]{id}, new String[]{long.class.getName()}, -1L);
    }

    @Override
    public boolean isThreadCpuTimeSupported() {
        return this.get("ThreadCpuTimeSupported", false);
    }

    @Override
    public boolean isCurrentThreadCpuTimeSupported() {
        return this.get("CurrentThreadCpuTimeSupported", false);
    }

    @Override
    public boolean isThreadCpuTimeEnabled() {
        return this.get("ThreadCpuTimeEnabled", false);
    }

    @Override
    public void setThreadCpuTimeEnabled(boolean enable) {
        this.set(new Attribute("ThreadCpuTimeEnabled", enable));
    }

    @Override
    public long[] findMonitorDeadlockedThreads() {
        // This invoke call passes only the operation name and null, with no parameters or
        // signature.
        return this.invoke("findMonitorDeadlockedThreads", null);
    }

    @Override
    public void resetPeakThreadCount() {
        // After a reset, the platform bean reports the current live thread count as the peak,
        // which getPeakThreadCount then reads.
        this.invoke("resetPeakThreadCount", null);
    }

    @Override
    public long[] findDeadlockedThreads() {
        // Unlike findMonitorDeadlockedThreads, this platform operation also counts threads
        // deadlocked on ownable synchronizers, not only on object monitors.
        return this.invoke("findDeadlockedThreads", null);
    }

    @Override
    public boolean isObjectMonitorUsageSupported() {
        return this.get("ObjectMonitorUsageSupported", false);
    }

    @Override
    public boolean isSynchronizerUsageSupported() {
        return this.get("SynchronizerUsageSupported", false);
    }

    @Override
    public ThreadInfo[] getThreadInfo(long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {

        // The two flags ask for locked monitors and locked synchronizers. The platform bean
        // supports them only where isObjectMonitorUsageSupported and isSynchronizerUsageSupported
        // report true.
        CompositeData[] data = this.invoke("getThreadInfo", new Object[]{ids, lockedMonitors, lockedSynchronizers}, new String[]{"[J", boolean.class.getName(), boolean.class.getName()}, null);

        ThreadInfo[] infos = new ThreadInfo[data == null ? 0 : data.length];

        for (int i = 0; i < infos.length; i++)
            infos[i] = ThreadInfo.from(data[i]);

        return infos;

    }

    @Override
    public ThreadInfo[] dumpAllThreads(boolean lockedMonitors, boolean lockedSynchronizers) {
        // No ids are passed: the remote side dumps every live thread, and the result is converted
        // the same way as the getThreadInfo overloads.
        CompositeData[] data = this.invoke("dumpAllThreads", new Object[]{lockedMonitors, lockedSynchronizers}, new String[]{boolean.class.getName(), boolean.class.getName()}, null);

        ThreadInfo[] infos = new ThreadInfo[data == null ? 0 : data.length];

        for (int i = 0; i < infos.length; i++)
            infos[i] = ThreadInfo.from(data[i]);

        return infos;

    }


}
