// Stand-in for Google Drive's DriveResourceClient (Drive is a server): keeps each account's files in a folder on this machine.
// A file <id> has its metadata beside it in <id>.properties; a commit is kept as a change event for the change listeners
// that OTHER clients added on that file, and each hears it on the main looper when its app instance next calls
// DriveClient.requestSync (as a device learns of remote changes when it syncs). The work is done when called; the
// results are real Tasks.
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;

public class DriveResourceClient {
    private static final String METADATA = ".properties";
    private static final Executor NOW = Runnable::run;
    private static final Object LOCK = new Object();
    /** The change listeners of every client of this process; guarded by LOCK. */
    private static final List<Registration> sListeners = new ArrayList<>();

    private final Activity mActivity;
    private final File mAccountFolder;

    private static final class Registration implements ListenerToken {
        final DriveResourceClient mClient;
        final DriveId mDriveId;
        final OnChangeListener mListener;
        /** what other clients changed since this listener's last sync, or null */
        ChangeEvent mPending;

        Registration(DriveResourceClient client, DriveId driveId, OnChangeListener listener) {
            mClient = client;
            mDriveId = driveId;
            mListener = listener;
        }
    }

    DriveResourceClient(Activity activity, File accountFolder) {
        mActivity = activity;
        mAccountFolder = accountFolder;
    }

    public Task<DriveFolder> getRootFolder() {
        return folder("root");
    }

    public Task<DriveFolder> getAppFolder() {
        return folder("appfolder");
    }

    private Task<DriveFolder> folder(String name) {
        return Tasks.call(NOW, () -> {
            File dir = new File(mAccountFolder, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create folder " + dir);
            }
            return new DriveFolder(new DriveId(dir));
        });
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return Tasks.call(NOW, () -> {
            List<Metadata> found = new ArrayList<>();
            synchronized (LOCK) {
                File[] children = folder.getDriveId().mFile.listFiles();
                if (children == null) {
                    throw new FileNotFoundException("no folder " + folder.getDriveId());
                }
                for (File child : children) {
                    String name = child.getName();
                    if (name.endsWith(METADATA)) {
                        File file = new File(child.getParentFile(), name.substring(0, name.length() - METADATA.length()));
                        Metadata metadata = new Metadata(new DriveId(file), readMetadata(file));
                        if (query.matches(metadata)) {
                            found.add(metadata);
                        }
                    }
                }
            }
            return new MetadataBuffer(found);
        });
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null, null));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return Tasks.call(NOW, () -> {
            if (contents.getDriveId() != null || contents.mClosed) {
                throw new IllegalArgumentException("contents are not new contents");
            }
            // The stub names the new file by a random UUID and stamps createdDate from this
            // machine's clock in milliseconds, whereas Drive assigns the file id and creation date
            // itself.
            File file = new File(parent.getDriveId().mFile, UUID.randomUUID().toString());
            Properties metadata = new Properties();
            metadata.setProperty("createdDate", String.valueOf(System.currentTimeMillis()));
            metadata.putAll(changeSet.mValues);
            synchronized (LOCK) {
                write(file, contents.mOut.toByteArray());
                writeMetadata(file, metadata);
            }
            contents.mClosed = true;
            return new DriveFile(new DriveId(file));
        });
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return Tasks.call(NOW, () -> {
            File path = file.getDriveId().mFile;
            synchronized (LOCK) {
                if (!path.isFile()) {
                    throw new FileNotFoundException("no file " + file.getDriveId());
                }
                if (mode == DriveFile.MODE_READ_ONLY) {
                    return new DriveContents(file.getDriveId(), Files.readAllBytes(path.toPath()));
                }
                if (mode == DriveFile.MODE_WRITE_ONLY) {
                    return new DriveContents(file.getDriveId(), null);
                }
                throw new IllegalArgumentException("unknown mode " + mode);
            }
        });
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        return Tasks.call(NOW, () -> {
            if (contents.getDriveId() == null || contents.mOut == null || contents.mClosed) {
                throw new IllegalStateException("contents are not open for writing a file");
            }
            File file = contents.getDriveId().mFile;
            boolean metadataChanged = changeSet != null && !changeSet.mValues.isEmpty();
            synchronized (LOCK) {
                if (!file.isFile()) {
                    throw new FileNotFoundException("no file " + contents.getDriveId());
                }
                write(file, contents.mOut.toByteArray());
                if (metadataChanged) {
                    Properties metadata = readMetadata(file);
                    metadata.putAll(changeSet.mValues);
                    writeMetadata(file, metadata);
                }
                contents.mClosed = true;
                tellOtherClients(new ChangeEvent(contents.getDriveId(), true, metadataChanged), contents.getDriveId());
            }
            return null;
        });
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.mClosed = true;
        return Tasks.forResult(null);
    }

    public Task<Void> delete(DriveResource resource) {
        return Tasks.call(NOW, () -> {
            File file = resource.getDriveId().mFile;
            synchronized (LOCK) {
                Files.delete(file.toPath());
                Files.deleteIfExists(new File(file.getPath() + METADATA).toPath());
            }
            return null;
        });
    }

    public Task<ListenerToken> addChangeListener(DriveResource resource, OnChangeListener listener) {
        Registration registration = new Registration(this, resource.getDriveId(), listener);
        synchronized (LOCK) {
            sListeners.add(registration);
        }
        return Tasks.forResult(registration);
    }

    public Task<Boolean> removeChangeListener(ListenerToken token) {
        synchronized (LOCK) {
            return Tasks.forResult(sListeners.remove(token));
        }
    }

    /** Called with LOCK held. */
    private void tellOtherClients(ChangeEvent event, DriveId driveId) {
        for (Registration registration : sListeners) {
            if (registration.mClient != this && registration.mDriveId.equals(driveId)
                    && !registration.mClient.mActivity.isDestroyed()) {
                ChangeEvent pending = registration.mPending;
                registration.mPending = pending == null ? event : new ChangeEvent(driveId,
                        pending.hasContentChanged() || event.hasContentChanged(),
                        pending.hasMetadataChanged() || event.hasMetadataChanged());
            }
        }
    }

    /**
     * The sync of one app instance (activity) and account: each of its listeners hears, as one event, what other
     * clients changed in its file since the last sync.
     */
    static void deliverChanges(Activity activity, File accountFolder) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        synchronized (LOCK) {
            for (Registration registration : sListeners) {
                ChangeEvent event = registration.mPending;
                if (event != null && registration.mClient.mActivity == activity
                        && registration.mClient.mAccountFolder.equals(accountFolder)) {
                    registration.mPending = null;
                    mainHandler.post(() -> {
                        synchronized (LOCK) {
                            if (!sListeners.contains(registration)) {
                                return;
                            }
                        }
                        registration.mListener.onChange(event);
                    });
                }
            }
        }
    }

    private static Properties readMetadata(File file) throws IOException {
        Properties metadata = new Properties();
        try (FileInputStream in = new FileInputStream(file.getPath() + METADATA)) {
            metadata.load(in);
        }
        return metadata;
    }

    private static void writeMetadata(File file, Properties metadata) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        metadata.store(bytes, null);
        write(new File(file.getPath() + METADATA), bytes.toByteArray());
    }

    /** Writes a whole file: to a temporary file first, then moved in place. */
    private static void write(File file, byte[] bytes) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
