/*
 * Polls a directory for .jar archives on each cycle and keeps the running presences in step with
 * them. Each cycle of innerCall first unloads archives that vanished or changed. It then validates
 * and unpacks each unseen archive into activator/<name> and sends one load job per archive to
 * PresenceLoader. It blocks on a latch until processMessage has been called once for each sent
 * job, then sends an activation job for each loaded archive. knownFiles holds a name, time and
 * size snapshot of every archive loaded so far, and setFileToWatch must run before the first cycle
 * because it creates the filter and knownFiles.
 */
package com.syravio.brillien.core.component.io;

import com.syravio.brillien.core.component.time.CyclicPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.core.management.io.IOServices;
import com.syravio.brillien.core.management.io.jar.JarUnpacker;
import com.syravio.brillien.core.management.io.jar.JarValidator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@PresenceService(logLevel = "CONFIG", periodical = true, strait = false)
@Resident
public class FileWatcher<R> extends CyclicPresence<R> {

    /**
     * Created anew each cycle with one count per unseen archive; each count is released either by
     * a failed load in innerCall or by processMessage, and innerCall waits for zero.
     */
    protected CountDownLatch jobCountDownLatch;
    protected File fileToWatch;
    protected FileFilter filter;
    /**
     * Snapshots of loaded archives; a snapshot matches a live file only on equal name,
     * modification time and length, so a touched or resized file no longer counts as known.
     */
    protected List<VFile> knownFiles;

    @Override
    public void reset() {
        // After the superclass reset, the inherited waitingForInputData flag is set again.
        super.reset();
        waitingForInputData = true;
    }

    /**
     * Snapshot of a file's name, lastModified and length taken at construction, against which
     * later changes on disk are detected.
     */
    protected static class VFile {

        private String name;
        private long modificationDate;
        private long size;

        public VFile(File f) {
            name = f.getName();
            modificationDate = f.lastModified();
            size = f.length();
        }

        /**
         * Reads the file's current state on disk, so any change in time or length makes the file
         * unequal to the snapshot.
         */
        public boolean equals(File f) {
            return f.getName().equals(name) && f.lastModified() == modificationDate && size == f.length();
        }

        public boolean equals(VFile f) {
            return f.name.equals(name) && f.modificationDate == modificationDate && size == f.size;
        }

        @Override
        public boolean equals(Object obj) {
            // Lets List.contains, indexOf and remove match a snapshot against either another
            // snapshot or a File; any other object is unequal.
            return obj instanceof VFile ? equals((VFile) obj) : obj instanceof File ? equals((File) obj) : false;
        }

        public String getName() {
            return name;
        }

        public long getModificationDate() {
            return modificationDate;
        }

        public long getSize() {
            return size;
        }

        /**
         * Matches on name only, so a same-named archive counts as a version of this one whatever
         * its time or size.
         */
        public boolean isModified(File f) {
            return f.getName().equals(name);
        }

        public boolean isModified(VFile f) {
            return f.getName().equals(name);
        }

        @Override
        public String toString() {
            return name + " " + modificationDate + " " + size;
        }
    }

    /**
     * Drops the last extension to get the unpack directory, e.g. plugins/core-1.2.jar gives
     * activator/core-1.2, relative to the working directory; its own name, core-1.2, is the
     * reference name used for the presence registry and class loader. The filter ensures a dot is
     * present.
     */
    protected String extractDir(File file) {
        return "activator" + File.separator + file.getName().substring(0, file.getName().lastIndexOf("."));
    }

    protected String extractDir(VFile file) {
        return "activator" + File.separator + file.getName().substring(0, file.getName().lastIndexOf("."));
    }

    /**
     * The path is stored before it is checked, so after a rejection fileToWatch still holds it
     * while filter and knownFiles are unchanged; a successful call starts knownFiles empty,
     * forgetting every loaded archive.
     */
    public void setFileToWatch(File fToWatch) throws BrillienException {
        fileToWatch = fToWatch;
        if (!fileToWatch.isDirectory()) {
            throw new BrillienException("Only Directory changes is allowed to monitor..." + fToWatch.getAbsolutePath());
        }

        filter = new FileFilter() {
            public boolean accept(File file) {
                // A zero-length, read-only or unreadable .jar is skipped until it becomes
                // non-empty, readable and writable.
                return !file.isDirectory() && file.getName().endsWith(".jar") && file.length() > 0 && file.canRead() && file.canWrite();
            }
        };
        knownFiles = new LinkedList<VFile>();
    }

    /**
     * True only when some snapshot agrees on name, time and length.
     */
    protected boolean contains(File file) {
        for (VFile vfile : knownFiles) {
            if (vfile.equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters every presence registered under the archive's reference name, logging and
     * skipping any that fails, then calls done on its class loader, deletes its unpack directory
     * and drops the snapshot from knownFiles.
     */
    protected void removePresence(VFile file) {

        File extractDir = new File(extractDir(file));
        String archiveReferenceName = extractDir.getName();

        List<PresenceManager> presenceManagers = MetaServices.getPresenceManager(archiveReferenceName);

        log("Getting activated presences: ", presenceManagers);

        for (PresenceManager manager : presenceManagers) {
            log("Removing presence: " + manager.getName());
            try {
                BrillienServices.liaison.unregisterPresence(manager.getName(), manager.getPresenceApiVersion());
            } catch (Exception e) {
                exceptionLog(FileWatcher.class.getSimpleName(), "removePresence", e);
            }
        }

        MetaServices.getClassLoader(archiveReferenceName).done();

        IOServices.delete(extractDir);

        knownFiles.remove(file);
    }

    /**
     * Unloads each known archive whose name is among the current files but whose recorded time
     * differs; matches are collected first and unloaded afterwards, since removePresence edits
     * knownFiles while the inner loop iterates it.
     */
    protected void checkReplacement(File[] files) {

        List<VFile> references = new LinkedList<VFile>();

        for (File file : files) {
            VFile current = new VFile(file);
            VFile ref = null;

            for (VFile f : knownFiles) {
                if (f.isModified(current)) {
                    ref = f;
                    break;
                }
            }

            if (ref != null
                    && ref.getSize() > 0
                    && ref.getModificationDate() != current.getModificationDate()) {
                references.add(ref);
            }
        }

        for (VFile removedFile : references) {
            log("Module removing for republishing process: " + removedFile);
            removePresence(removedFile);
        }
    }

    /**
     * Starts from a copy of all snapshots and strikes out each one that still matches a current
     * file exactly; the rest were deleted or changed on disk. E.g. known a.jar and b.jar with only
     * a.jar unchanged leaves b.jar to unload.
     */
    protected void checkDeletion(File[] files) {
        List<VFile> references = new LinkedList<VFile>();

        for (VFile f : knownFiles) {
            references.add(f);
        }

        for (File file : files) {
            VFile current = new VFile(file);

            if (references.contains(current)) {
                references.remove(references.indexOf(current));
            }
        }

        for (VFile removedFile : references) {
            log("Module removing caused by archieve deletion: " + removedFile);
            removePresence(removedFile);
        }
    }

    @Override
    protected R innerCall() throws BrillienException {

        File[] files = fileToWatch.listFiles(filter);

        // First check whether any of the current files have been deleted
        log("Checking deletion...");
        checkDeletion(files);

        // Now check whether any of the current files have been replaced
        log("Checking replacement...");
        checkReplacement(files);

        // Now search for new files
        log("Searching for new files...");
        LinkedList<File> list = new LinkedList<File>();

        for (File file : files) {
            // Only exact matches count as known, so an archive changed in place is picked up here
            // again.
            if (!contains(file)) {
                list.add(file);
            }
        }

        // With no unseen archives the count is zero and the await below returns at once.
        jobCountDownLatch = new CountDownLatch(list.size());
        LinkedList<File> failed = new LinkedList<File>();

        for (File file : list) {
            log("New unregistered archieve found:: ", new InnerList(file));

            VFile vFile = null;
            // A same-named snapshot means an older version is loaded; it is unloaded below only
            // after the new file passes validation.
            for (VFile vfile : knownFiles) {
                if (vfile.isModified(file)) {
                    log("Modified archieve found:: ", new InnerList(file.getName()));
                    vFile = vfile;
                    break;
                }
            }

            try {
                log("Archieve validation checking...");
                if (!JarValidator.isValid(file)) {
                    throw new IOException("Invalid Jar file:: " + file);
                }
                log("Archieve is valid.");
                File extractDir = new File(extractDir(file));
                if (vFile != null) {
                    removePresence(vFile);
                }

                JarUnpacker.unArchive(file, extractDir);
                String archiveReferenceName = extractDir.getName();

                String jobID = BrillienServices.nextJobID();

                //send module load job
                sendAGet("PresenceLoader", null, "load", jobID, new InnerMap("containerDirPath", extractDir.getAbsolutePath(), "jarReferenceName", archiveReferenceName));
                log("Archieve loading job is sent:"+jobID);
            } catch (IOException e) {
                exceptionLog("FileWatcher", "innerRun", e);
                // no load job was sent for this archive, so nothing will report back for it
                jobCountDownLatch.countDown();
                failed.add(file);
            }
        }
        // an archive that was not loaded is neither activated nor known, so it is tried again
        list.removeAll(failed);
        

        // wait until every load job has reported back
        try {
            // If interrupted, the error is logged and activation goes ahead without waiting for
            // the remaining replies.
            jobCountDownLatch.await();
        } catch (InterruptedException e) {
            exceptionLog(FileWatcher.class.getName(), "innerCall", e);
        }

        for (File file : list) {
            log("Activating archieve:: ", new InnerList(file.getName()));

            // Same path that extractDir(File) builds.
            File extractDir = new File("activator" + File.separator + file.getName().substring(0, file.getName().lastIndexOf(".")));
            String archiveReferenceName = extractDir.getName();

            String jobID = BrillienServices.nextJobID();

            //send module activation job
            sendAGet("PresenceLoader", null, "activatePresences", jobID, new InnerMap("jarReferenceName", archiveReferenceName));
            log("Archieve activation job is sent:"+jobID);
        }

        // Snapshots are added only after activation jobs are sent, so a failed archive stays
        // unknown; each records the file as it is at this moment.
        for (File file : list) {
            knownFiles.add(new VFile(file));

        }

        return null;
    }

    @Override
    public Object processMessage(String message, Object... parameters){
        // Any incoming message counts the current latch down once, whatever its text; before the
        // first cycle the latch is null and nothing is counted.
        log("Archieve job is done:"+message);
        if(jobCountDownLatch != null){
            jobCountDownLatch.countDown();
        }
        return null;
    }
}
