/*
 * Keeps a JSON key-value store in a local cache and mirrors the whole store into one JSON file on
 * Google Drive, in the app folder or, when useRootFolder is set, in the user's root folder.
 * Nothing remote happens until onSignedInToGooglePlayServices builds the Drive clients and starts
 * a repeating sync loop on a Handler. Successful syncs locate or create the file, keep the
 * earliest-created copy, attach a change listener and compare remote content with the cache.
 * Differences are reported to the delegate as conflicts, or merged and uploaded automatically. put
 * updates the cache at once and, once the file is known, chains read, reopen-for-write and commit
 * tasks to upload the whole cache.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppLifeCycleDelegate so the hosting lifecycle can call onDestroy, the one override here,
 * which cancels the sync loop.
 */
public class GoogleDriveAgent extends AppLifeCycleDelegate {

    /**
     * The same title is used to query for the file and to create it, so several files with this
     * title can exist and the earliest-created one is kept.
     */
    private static final String APP_DATA_FILE_NAME = "appCrossDeviceData.json";
    private static final String TAG = GoogleDriveAgent.class.getSimpleName();
    /**
     * Upper bound in milliseconds (eight minutes) for mSyncDelay when back-off doubles it.
     */
    private static final int mMaxSyncDelay = 480000;


    private final Activity mActivity;
    private final CachedJson mCachedJson;
    /**
     * Null until sign-in; isSignedIn requires both clients.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Set by createNewAppDataFile or updateDriveFileFromMetadataBuffer; while it is null,
     * isSignedInWithFile blocks put uploads and change-triggered reloads.
     */
    private DriveFile mDriveFile;
    /**
     * True from the start of each upload until the next sync tick clears it. While it is true,
     * change events on the file are logged and ignored, so the agent does not reload its own
     * write.
     */
    private boolean mChangeWasCommitted;
    private final GoogleDriveAgentDelegate mDelegate;
    /**
     * Set once a query result has been scanned; until then every successful sync runs
     * ensureFileExists again.
     */
    private boolean mWasFileChecked;
    /**
     * Token of the listener on mDriveFile, kept so the listener can be removed when that file is
     * replaced by an earlier duplicate.
     */
    private ListenerToken mDriveFileListenerToken;
    private Handler mHandler;
    private Runnable mRunnableCode;
    private final boolean mUseRootFolder;
    /**
     * Milliseconds between sync ticks, starting at one minute; doubled on rate-limit failures up
     * to mMaxSyncDelay and never lowered again.
     */
    private int mSyncDelay = 60000;
    /**
     * Keys found by the last compareJsonsAndNotify (conflict keys first, then mutually exclusive
     * ones), reported through onUpdate after a choose method's upload succeeds.
     */
    private String[] mCurrentKeysChanged;


    /**
     * Passed to onDiffDetected; REMOTE_CHANGED_DETECTED is its only value.
     */
    enum Reason{
        REMOTE_CHANGED_DETECTED
    }

    /**
     * Does no Drive work: the local cache is built right away, so get and put work before sign-in,
     * while remote work waits for onSignedInToGooglePlayServices.
     */
    public GoogleDriveAgent(Activity activity, GoogleDriveAgentDelegate delegate, boolean useRootFolder) {
        mActivity = activity;
        mCachedJson = new CachedJson(mActivity);
        mDelegate = delegate;
        mUseRootFolder = useRootFolder;
        mWasFileChecked = false;
        mDriveFileListenerToken = null;
        if(mUseRootFolder){
            Log.w(TAG, "WARNING: YOU ARE IN TEST MODE. In the current configuration the user will be able to see and modify the files we create. For production please have useRootFolder set to false.");
        }
        mChangeWasCommitted = false;
    }

    /**
     * Receives contents opened read-only, releases them, and reopens the same DriveId write-only,
     * so that mWriteToCloudTask gets contents it can write and commit.
     */
    private final Continuation<DriveContents, Task<DriveContents>> mReopenForWrite = new Continuation<DriveContents, Task<DriveContents>>() {
        @Override
        public Task<DriveContents> then(@NonNull Task<DriveContents> task) throws Exception {
            DriveContents driveContents = task.getResult();
            Log.v(TAG, "mReopenForWrite::open for write");
            mDriveResourceClient.discardContents(driveContents);
            return mDriveResourceClient.openFile(driveContents.getDriveId().asDriveFile(), DriveFile.MODE_WRITE_ONLY);
        }
    };

    /**
     * Precondition: mDriveFile and mDriveResourceClient are non-null.
     */
    private Task<DriveContents> getRemoteFileIfRemoteFileExistsTask(){
        return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
    }

    /**
     * Runs when the query found no file. It waits for the folder lookup and an empty contents
     * buffer, writes "{}", creates the file with this title and a JSON MIME type, stores it in
     * mDriveFile and attaches the change listener. It returns the file opened read-only, so the
     * chain goes on into mLoadRemoteAndCompare. mWasFileChecked stays false, so the next
     * successful sync queries again and can adopt an earlier duplicate.
     */
    @NonNull
    private Task<DriveContents> createNewAppDataFile() {
        Log.v(TAG, "mEnsureRemoteFileExistsTask:: no files named " + APP_DATA_FILE_NAME + " found. will create new one." );
        final Task<DriveFolder> rootFolderTask = getFolderTask();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
        // Both lookups run in parallel; if either fails, getResult in the continuation throws, and
        // the failure is logged at the end of the chain.
        return Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {
                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents contents = createContentsTask.getResult();
                        OutputStream outputStream = contents.getOutputStream();
                        Writer writer = new OutputStreamWriter(outputStream);
                        // Seeds the file with an empty JSON object so the first read parses to an
                        // empty object.
                        writer.write("{}");
                        writer.close();

                        MetadataChangeSet changeSet =
                                new MetadataChangeSet.Builder()
                                        .setTitle(APP_DATA_FILE_NAME)
                                        .setMimeType("application/json")
                                        .setStarred(false)
                                        .build();

                        return mDriveResourceClient.createFile(parent, changeSet, contents);
                    }
                })
                .continueWithTask(new Continuation<DriveFile, Task<DriveContents>>() {
                    @Override
                    public Task<DriveContents> then(@NonNull Task<DriveFile> task) throws Exception {
                        Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
                        mDriveFile = task.getResult();
                        // Registration is not awaited: the file is opened at the same time, and
                        // the token is stored only if registration succeeds.
                        mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(),
                                new OnChangeListener() {
                                    @Override
                                    public void onChange(ChangeEvent changeEvent) {
                                        Log.v(TAG, "onChange - " + changeEvent.toString());

                                        // Uploads from mWriteToCloudTask change both content and
                                        // metadata, which is why mChangeWasCommitted must suppress
                                        // them here.
                                        if (!mChangeWasCommitted){
                                            if(changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged()) {
                                                fileContentHasChanged();
                                            }
                                        } else {
                                            Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                                        }
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                                    @Override
                                    public void onSuccess(ListenerToken listenerToken) {
                                        mDriveFileListenerToken = listenerToken;
                                        Log.v(TAG, "Added Listener to file ");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.v(TAG, "Failed to add Listener to file ");
                                    }
                                });

                        return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
                    }
                })
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveContents>() {
                            @Override
                            public void onSuccess(DriveContents driveContents) {
                                Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "unable to create file", e);
                    }
                });

    }
    /**
     * Picks the file from the query result. If no file is known and nothing matched, it creates
     * one. Otherwise it adopts the earliest match and opens it read-only. The buffer is released
     * before each return or throw, after its metadata has been read.
     */
    private final Continuation<MetadataBuffer, Task<DriveContents>> mEnsureRemoteFileExistsTask = new Continuation<MetadataBuffer, Task<DriveContents>>() {
        @Override
        synchronized public Task<DriveContents> then(@NonNull Task<MetadataBuffer> task) throws Exception {
            MetadataBuffer metadataBuffer = task.getResult();
            // First launch with no file: mDriveFile null and count 0, so a file is created. If
            // mDriveFile was created on an earlier sync and the count is 0, the else branch keeps
            // mDriveFile and opens it.
            if (mDriveFile == null && metadataBuffer.getCount() == 0) {
                metadataBuffer.release();
                return createNewAppDataFile();
            } else {
                updateDriveFileFromMetadataBuffer(metadataBuffer);

                // Reached when the buffer had entries but none with exactly this title, and no
                // file was known before.
                if (mDriveFile == null) {
                    metadataBuffer.release();
                    throw new Exception("failed to open drive file");
                }

                Task<DriveContents> openTask =
                        mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
                metadataBuffer.release();
                return openTask;
            }
        }
    };

    /**
     * Marks the file as checked, then keeps the matching entry with the earliest created date.
     * Ties keep the first one seen, because after() is strict. If that entry is not the current
     * mDriveFile, the current file's listener is removed, the file is deleted, and the earliest
     * entry becomes mDriveFile with a new listener. Example: this device created file A, but file
     * B from another device has an earlier date; the next query returns both, so A is deleted and
     * B adopted.
     */
    private void updateDriveFileFromMetadataBuffer(MetadataBuffer metadataBuffer) {
        // Set even when nothing matches, so ensureFileExists is not run again after the first
        // scan.
        mWasFileChecked = true;
        Log.v(TAG, APP_DATA_FILE_NAME + " already exists.");
        Metadata earliestCreatedFile= null;
        Date earliestCreatedDate = null;
        for (Metadata md :  metadataBuffer) {
            if(md.getTitle().equals(APP_DATA_FILE_NAME)) {
                if(earliestCreatedDate == null ||
                        earliestCreatedDate.after(md.getCreatedDate())) {
                    earliestCreatedDate = md.getCreatedDate();
                    earliestCreatedFile = md;
                }
            }
        }
        if(earliestCreatedFile != null &&
                (mDriveFile == null || !mDriveFile.getDriveId().equals(earliestCreatedFile.getDriveId()))) {
            if (mDriveFile != null) {
                // Removing the listener first means events from the deleted duplicate no longer
                // reach fileContentHasChanged.
                mDriveResourceClient.removeChangeListener(mDriveFileListenerToken);
                // The delete is not awaited; the completion log runs whether it succeeded or
                // failed.
                mDriveResourceClient.delete(mDriveFile.getDriveId().asDriveResource())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.v(TAG, "deleted duplicate app file");
                            }
                        });
            }
            mDriveFile = earliestCreatedFile.getDriveId().asDriveFile();

            mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(),
                            new OnChangeListener() {
                                @Override
                                public void onChange(ChangeEvent changeEvent) {
                                    Log.v(TAG, "onChange - " + changeEvent.toString());

                                    if(!mChangeWasCommitted) {
                                        if (changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged()) {
                                            fileContentHasChanged();
                                        }
                                    } else {
                                        Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                                    }
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                                @Override
                                public void onSuccess(ListenerToken listenerToken) {
                                    mDriveFileListenerToken = listenerToken;
                                    Log.v(TAG, "Added Listener to file ");

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.v(TAG, "Failed to add Listener to file ");
                                }
                            });
        }
    }

    /**
     * Sets mChangeWasCommitted before committing, so the resulting change events are ignored until
     * the next sync tick. It replaces the file's content with the whole cache as UTF-8 bytes. The
     * commit also stars the file and sets its last-viewed time to now.
     */
    private final Continuation<DriveContents, Task<Void>> mWriteToCloudTask = new Continuation<DriveContents, Task<Void>>() {
        @Override
        public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
            mChangeWasCommitted = true;
            Log.v(TAG, "mWriteToCloudTask:: mCachedJson = " + mCachedJson.toString());
            DriveContents driveContents = task.getResult();

            OutputStream out = driveContents.getOutputStream();
            out.write(mCachedJson.toString().getBytes(Charset.forName("UTF-8")));
            out.close();

            final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setStarred(true)
                    .setLastViewedByMeDate(new Date())
                    .build();

            return mDriveResourceClient.commitContents(driveContents, changeSet);
        }
    };

    /**
     * Lists children of the chosen folder whose title equals APP_DATA_FILE_NAME; the result feeds
     * mEnsureRemoteFileExistsTask.
     */
    private final Continuation<DriveFolder, Task<MetadataBuffer>> mQueryConfigFileTask = new Continuation<DriveFolder, Task<MetadataBuffer>>() {
        @Override
        public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) throws Exception {
            DriveFolder parentFolder = task.getResult();
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, APP_DATA_FILE_NAME))
                    .build();
            return mDriveResourceClient.queryChildren(parentFolder, query);
        }
    };

    /**
     * Parses the remote contents, releases the read handle and compares the result with the cache.
     * Because this is a continueWith, an earlier failure surfaces here when getResult throws.
     */
    private final Continuation<DriveContents, Void> mLoadRemoteAndCompare = new Continuation<DriveContents, Void>() {
        @Override
        public Void then(@NonNull Task<DriveContents> task) throws Exception {

            DriveContents driveContents = task.getResult();
            Log.v(TAG, "mLoadRemoteAndCompare:: driveContents - " + driveContents.getDriveId());
            InputStream in = driveContents.getInputStream();
            JSONObject remoteJson = jsonFromInputStream(in);
            in.close();
            mDriveResourceClient.discardContents(driveContents);

            compareJsonsAndNotify(mCachedJson.getJsonObject(), remoteJson);

            return null;
        }
    };

    /**
     * Returns false only when the cache rejects the value. Otherwise it returns true, even before
     * sign-in or if the upload later fails, which is only logged. Each upload sends the whole
     * cache, not just this key.
     */
    public boolean put(final String key, final Object value) {
        Log.v(TAG, "put:: " + key + ", " + String.valueOf(value));

        if (!mCachedJson.writeObject(key, value)) {
            return false;
        }
        if(isSignedInWithFile()) {
            getRemoteFileIfRemoteFileExistsTask()
                    .continueWithTask(mReopenForWrite)
                    .continueWithTask(mWriteToCloudTask)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.v(TAG, "put:: " + key + " : " + String.valueOf(value) + " success");
                        }
                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "put:: failed. e - " + e.getMessage(), e);
                        }
                    });
        }
        return true;
    }

    /**
     * Reads only the local cache. A JSONException is logged and turned into null, so null can mean
     * a failed lookup or a stored null.
     */
    public Object get(String key) {
        Object result = null;
        try {
            result = mCachedJson.get(key);
        } catch (JSONException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return result;
    }

    private boolean isSignedIn(){
        return (mDriveClient != null && mDriveResourceClient != null);
    }

    /**
     * Upload and reload paths need both clients and a resolved file.
     */
    private boolean isSignedInWithFile(){
        return (mDriveFile != null && isSignedIn());
    }

    /**
     * Only the first call with a GoogleSignInAccount has an effect. After mDriveClient is set,
     * later calls are ignored, so the sync loop starts once. A null argument or another type is
     * logged and leaves the clients unset, so a later call can still sign in.
     */
    public void onSignedInToGooglePlayServices(Object googleSignInAccount) {
        Log.i(TAG, "onSignedInToGooglePlayServices");
        if (null == mDriveClient) {
            if(googleSignInAccount != null && googleSignInAccount instanceof GoogleSignInAccount) {
                mDriveClient = Drive.getDriveClient(mActivity, (GoogleSignInAccount)googleSignInAccount);
                mDriveResourceClient = Drive.getDriveResourceClient(mActivity, (GoogleSignInAccount)googleSignInAccount);
                requestSyncForever();
            } else {
                Log.e(TAG, "did not receive account details from gpg unity plugin.");
            }
        }
    }

    /**
     * Returns an empty JSONObject when no bytes are available or when reading or parsing throws.
     * Lines are rejoined with "\n" before parsing. The finally block closes the stream on every
     * path, including early returns.
     */
    private JSONObject jsonFromInputStream(InputStream inputStream) {
        try {
            if(inputStream.available() == 0){
                return new JSONObject();
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            String result = sb.toString();
            return new JSONObject(result);
        } catch (Exception e) {
            Log.v(TAG, "failed to parse json. exception - " + e.getMessage());
        } finally {
            try{
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception squish ){
                // do nothing
            }
        }

        return new JSONObject();
    }

    /**
     * Chains folder lookup, title query, find-or-create, and read-and-compare. The outcome is only
     * logged, and a failure at any step skips the remaining steps.
     */
    private void ensureFileExists() {
        getFolderTask()
                .continueWithTask(mQueryConfigFileTask)
                .continueWithTask(mEnsureRemoteFileExistsTask)
                .continueWith(mLoadRemoteAndCompare)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "ensureFileExists:: success");
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "ensureFileExists:: failed", e);
                    }
                });
    }

    /**
     * A requestSync already in flight still completes, and its callbacks may still call
     * ensureFileExists.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCode);
        }
    }

    /**
     * The root folder is visible to the user; the app folder is not.
     */
    private Task<DriveFolder> getFolderTask() {
        return mUseRootFolder ? mDriveResourceClient.getRootFolder() : mDriveResourceClient.getAppFolder();
    }

    /**
     * Builds a new array with a's component type holding a's elements, then b's. Example: {"x"}
     * and {"y","z"} give {"x","y","z"}. A null argument throws NullPointerException.
     */
    public <T> T[] concatenate (T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * If there is any conflict key, the delegate is told and nothing is merged automatically. If
     * there are only mutually exclusive keys, chooseLocalJson merges and uploads without asking.
     * With neither kind, nothing happens. Example: conflicts {"a"} and mutually exclusive {"b"}
     * give mCurrentKeysChanged {"a","b"}, and onDiffDetected receives both.
     */
    private void compareJsonsAndNotify(JSONObject local, JSONObject remote) {

        Log.v(TAG, "compareJsonsAndNotify..... \n " +
                "Local json :\n" + local.toString() + "\n... remote:\n " + remote.toString());
        String[] conflictKeys = Utils.getJsonsConflictKeysChanged(local, remote);
        String[] mutuallyExKeys = Utils.getJsonsMutuallyExclusiveKeys(local, remote);

        // Stored before branching, so the onUpdate that follows a later choose call reports this
        // set.
        mCurrentKeysChanged = concatenate(conflictKeys, mutuallyExKeys);
        if (conflictKeys.length > 0 ) {
            // With no delegate, conflicts are neither reported nor merged.
            if(mDelegate != null) {
                mDelegate.onDiffDetected(Reason.REMOTE_CHANGED_DETECTED, mCurrentKeysChanged);
            }
        } else if (mutuallyExKeys.length > 0) {
            Log.v(TAG, "automatic sync - no conflict");
            chooseLocalJson();
        }
     }

    /**
     * Called from the change listener; rereads the remote file and compares it with the cache, and
     * does nothing until the clients and the file exist.
     */
    private void fileContentHasChanged(){
        if(this.isSignedInWithFile()) {
            getRemoteFileIfRemoteFileExistsTask()
                    .continueWith(mLoadRemoteAndCompare)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.v(TAG, "updated cached json");
                        }
                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "not updated cached json", e);
                            Log.v(TAG, "not updated cached json: failed");
                        }
                    });
        }
    }

    /**
     * The runnable posts itself again on every run, so ticks continue until onDestroy removes it.
     * new Handler() binds to the calling thread's Looper, so sign-in must happen on a thread that
     * has one.
     */
    private void requestSyncForever () {

            mHandler = new Handler();

            // Define the code block to be executed
            mRunnableCode = new Runnable() {
                @Override
                public void run() {

                    // Clearing the flag here limits the suppression of self-caused change events
                    // to the time before the next tick.
                    mChangeWasCommitted = false;
                    mDriveClient.requestSync().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.v(TAG, "Failed to sync " + e.getMessage());
                            if(e instanceof ApiException) {
                                ApiException ex = (ApiException)e;
                                // sync rate limit hit: back off
                                if(ex.getStatusCode() == 1507) {
                                    // Example: 60000 becomes 120000, then 240000, then 480000; the
                                    // next doubling, 960000, is capped back to 480000.
                                    mSyncDelay = mSyncDelay * 2;
                                    if( mSyncDelay > mMaxSyncDelay) {
                                        mSyncDelay = mMaxSyncDelay;
                                    }
                                    Log.v(TAG, "New delay = " + mSyncDelay);
                                }

                            }

                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Running ensureFileExists only after a successful sync means the
                            // query sees freshly synced remote state.
                            if(!mWasFileChecked) {
                                ensureFileExists();
                            }
                            Log.v(TAG, "Sync success");
                        }
                    });

                    // The next tick is scheduled right away, before requestSync finishes, so a
                    // delay changed by the failure callback takes effect one tick later.
                    mHandler.postDelayed(mRunnableCode, mSyncDelay);
                }
            };

            // Start execution
            mHandler.post(mRunnableCode);
    }

    /**
     * Reads the remote file, merges it into the cache with Utils.mergeJsons(..., false), uploads
     * the merged cache and reports mCurrentKeysChanged through onUpdate. It differs from
     * chooseLocalJson only in that flag. The read contents are passed on, so mReopenForWrite can
     * release them and open the file write-only.
     */
    public void chooseRemoteJson() {
        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        InputStream in = driveContents.getInputStream();
                        JSONObject remoteJson = jsonFromInputStream(in);
                        in.close();
                        // The merge result replaces the cache before the upload, so
                        // mWriteToCloudTask writes the merged object.
                        JSONObject resultJson = Utils.mergeJsons(mCachedJson.getJsonObject(), remoteJson, false);
                        mCachedJson.setJson(resultJson);
                        return driveContents;
                    }
                }).continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        if (mDelegate != null) {
                            mDelegate.onUpdate(mCurrentKeysChanged);
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - ", e);
                    }
                });
    }

    /**
     * Also called by compareJsonsAndNotify when only mutually exclusive keys differ. onUpdate
     * fires only after a successful commit. If a later step fails, the cache keeps the merge but
     * the file does not.
     */
    public void chooseLocalJson() {
        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        InputStream in = driveContents.getInputStream();
                        JSONObject remoteJson = jsonFromInputStream(in);
                        in.close();
                        JSONObject resultJson = Utils.mergeJsons(mCachedJson.getJsonObject(), remoteJson, true);
                        mCachedJson.setJson(resultJson);
                        return driveContents;
                    }
                }).continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        if (mDelegate != null) {
                            mDelegate.onUpdate(mCurrentKeysChanged);
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - ", e);
                    }
                });
    }
}
