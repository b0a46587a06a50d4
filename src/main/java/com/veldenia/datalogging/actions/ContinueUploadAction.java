/*
 * Uploads queued logging folders to S3 one folder at a time and deletes each local file once its
 * upload succeeds. Each intent does one of four things: it does nothing while an upload is in
 * flight, starts a retry timer when the service cannot upload, stops the service when no folder is
 * queued, or starts uploading the first folder found under the queues directory. A handler
 * runnable polls the running transfer until it is done. Then onUploadDone deletes the sent files
 * and any emptied folders, and either asks the service to continue or starts the retry timer.
 * _currUpload is the shared state that marks an upload in flight, and the retry timer calls
 * continueUpload once canUpload turns true.
 */
package com.veldenia.datalogging.actions;

import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.services.s3.util.Mimetypes;
import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.UploadInfo;
import com.veldenia.service.AbstractActionServiceAction;
import com.veldenia.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service action for continuing an upload.
 */
public class ContinueUploadAction extends AbstractActionServiceAction<AbstractDataLoggingService> {

    /**
     * Delay between progress checks of a running transfer, posted on the service handler.
     */
    protected static final long UPLOAD_POLL_RATE_MS = 1000L;
    /**
     * Used both as the first delay and as the period of the retry timer, so the first connectivity
     * check comes ten seconds after the timer starts.
     */
    protected static final long RETRY_POLL_RATE_MS = 10000L;

    protected TransferManager _xferMgr;
    /**
     * Non-null from the assignment in startUpload until the end of onUploadDone, which is what
     * isUploading reports. Volatile because the handler runnable and onHandleIntent may touch it
     * from different threads.
     */
    protected volatile MultipleFileUpload _currUpload;
    /**
     * Null when no retry is scheduled; the synchronized start and stop methods keep at most one
     * timer alive.
     */
    protected Timer _retryTimer;

    public ContinueUploadAction(AbstractDataLoggingService parent) {
        super(parent);

        amendMimeTypes();
    }

    protected void amendMimeTypes() {
        Mimetypes mimeTypes = Mimetypes.getInstance();
        
        // The check uses a sample file name; when .json already maps to application/json both
        // registrations are skipped, so yaml is only registered together with json.
        if (! mimeTypes.getMimetype("foo.json").equals("application/json")) {
            mimeTypes.registerMimetype("json", "application/json");
            mimeTypes.registerMimetype("yaml", "text/yaml");
        }
    }
    
    @Override
    public void onHandleIntent(Intent intent) {
        final UploadInfo uploadInfo = _parentService.getUploadInfo();
        
        // Created lazily on the first intent and reused afterwards; the S3 endpoint is the
        // setting datalogging.endpoint.
        if (_xferMgr == null) {
            _xferMgr = new TransferManager(uploadInfo.getCredentialsProvider(_parentService));
            _xferMgr.getAmazonS3Client().setEndpoint(System.getProperty("datalogging.endpoint", "s3.amazonaws.com"));
        }
        
        // Intents that arrive while a transfer runs are dropped; the queue still advances because
        // onUploadDone calls continueUpload or starts the retry timer when the transfer ends.
        if (isUploading()) {
            _logger.debug("currently uploading");
        } else if (!_parentService.canUpload()) {
            _logger.debug("can't upload; will try later");
            startRetryTimer();
        } else {
            // find the next set of files to upload
            final File uploadFolder = getNextUploadFolderFromQueue();
            
            if (uploadFolder == null) {
                // no more files, so the queue is done
                _logger.debug("no more files to upload; stopping service");
                // An empty queues directory, or one that listFiles cannot read, ends the service
                // here.
                _parentService.stopSelf();
            } else {
                final File uploadQueue = uploadFolder.getParentFile();
                final LinkedList<File> uploadFiles = FileUtils.getSortedFiles(uploadFolder);
    
                if (uploadFiles.size() == 0) {
                    _logger.debug("no files to upload; will try later");
                    startRetryTimer();
                    // The empty folder is removed so the next scan does not pick it again; the
                    // retry timer triggers the next pass once canUpload is true.
                    org.apache.commons.io.FileUtils.deleteQuietly(uploadFolder);
                } else {
                    // The key prefix joins, as a path, the configured key prefix, the queue prefix
                    // derived from the queue folder's name, and the upload folder's own name.
                    final String keyPrefix = FileUtils.joinPaths(
                            new String[]{
                                    uploadInfo.getKeyPrefix(),
                                    uploadInfo.getUploadQueuePrefix(uploadQueue.getName()),
                                    uploadFolder.getName()});
    
                    startUpload(uploadInfo.getBucketName(), keyPrefix, uploadFolder, uploadFiles);
                }
            }
        }
    }

    protected void startUpload(String bucketName, final String keyPrefix, final File uploadFolder, 
            final LinkedList<File> uploadFiles) {
        _logger.debug("uploading {} ({} files) => {}/{}", 
                uploadFolder, uploadFiles.size(), bucketName, keyPrefix);
        // uploadFileList keys each file by its path relative to uploadFolder, appended to
        // keyPrefix; onUploadDone reverses this mapping to find the local file.
        _currUpload = _xferMgr.uploadFileList(bucketName, keyPrefix, uploadFolder, uploadFiles);

        // let's check on it periodically
        _parentService.getHandler().post(new Runnable() {
            @Override
            public void run() {
                _logger.debug("progress {}: done? {}, state={}, progress={}", 
                        uploadFolder.getName(),
                        _currUpload.isDone(),
                        _currUpload.getState().toString(),
                        _currUpload.getProgress().getPercentTransferred());
                
                // Polling continues until the whole multi-file transfer is done, whether it
                // completed, failed or was canceled.
                if (_currUpload.isDone()) {
                    onUploadDone(keyPrefix, uploadFolder);
                } else {
                    _parentService.getHandler().postDelayed(this, UPLOAD_POLL_RATE_MS);
                }
            }
        });
    }

    protected void onUploadDone(String keyPrefix, final File uploadFolder) {
        // delete the files
        // and if their parent folder/queue is now empty, delete it too
        final Transfer.TransferState state = _currUpload.getState();
        final Collection<? extends Upload> transfers = _currUpload.getSubTransfers();
        for (Upload transfer : transfers) {
            try {
                // Blocks until this file's upload finishes and throws if it did not succeed; the
                // catch then skips the file, so only files that reached S3 are deleted and the
                // rest stay for the retry.
                UploadResult result = transfer.waitForUploadResult();
                // Example: key logs/q/f1/a/b.txt with keyPrefix logs/q/f1 leaves /a/b.txt, which
                // new File resolves to uploadFolder/a/b.txt.
                String relPath = result.getKey().replace(keyPrefix, "");
                final File uploadFile = new File(uploadFolder, relPath);
                _logger.debug("deleting {}", uploadFile);
                uploadFile.delete();
                deleteEmptyParents(uploadFile.getParentFile());
            } catch (Exception e) {
                // nothing to do; just keep going
            }
        }
        
        // now if it's a failure, we should restart the upload
        // but if it's a success, we can get the next file(s)
        if (state == Transfer.TransferState.Completed) {
            // keep uploading
            _parentService.continueUpload();
        } else {
            try {
                // Logs why the transfer ended. The retry then uploads the folder again, and the
                // files sent successfully were already deleted above, so only the rest go again.
                _logger.error("{}", _currUpload.waitForException()); 
            } catch (InterruptedException e) {
                _logger.error("{}", e);
            }
            startRetryTimer();
        }

        // Clearing the marker last lets the next onHandleIntent start a new upload; until then
        // every intent takes the "currently uploading" branch.
        _currUpload = null;
    }

    protected boolean isUploading() {
        return _currUpload != null;
    }

    protected File getNextUploadFolderFromQueue() {
        // the first upload folder found in any of the queue folders
        File queuesDir = _parentService.getQueuesDir();
        
        File[] queues = queuesDir.listFiles();
        // listFiles returns null when the queues directory does not exist or cannot be read.
        if (queues == null)
            return null;
        
        // listFiles gives no guaranteed order, so "first" is whichever entry the file system lists
        // first; entries that are not directories are skipped.
        for (File queue : queues) {
            if (! queue.isDirectory()) continue;
            
            File[] uploadFolders = queue.listFiles();
            if (uploadFolders != null && uploadFolders.length != 0)
                return uploadFolders[0];
        }
        
        return null;
    }
    
    protected void deleteEmptyParents(File folder) {
        // Deletes the folder and moves up to its parent while the listing is null or empty. It
        // stops at the first ancestor that still has an entry, and at the queues folder.
        while (!folder.equals(_parentService.getQueuesDir())
                && (folder.listFiles() == null || folder.listFiles().length == 0)) {
            _logger.debug("deleting {}", folder);
            // Example: after deleting queues/q1/f1/a/b.txt, an empty a is removed, then f1 and q1
            // if they became empty, and the loop stops at queues. A failed delete leaves the
            // folder in place, so its parent is not empty and the loop stops there.
            org.apache.commons.io.FileUtils.deleteQuietly(folder);
            folder = folder.getParentFile();
        }
    }

    protected synchronized void startRetryTimer() {
        if (_retryTimer == null) {
            _retryTimer = new Timer();
            // The task runs on the Timer's own thread, not on the service handler.
            _retryTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    _logger.debug("checking connectivity");
                    if (_parentService.canUpload()) {
                        // The timer is cleared before continueUpload so that a later failure can
                        // start a fresh one, since startRetryTimer only creates a timer when the
                        // field is null.
                        stopRetryTimer();
                        _parentService.continueUpload();
                    }
                }
            }, RETRY_POLL_RATE_MS, RETRY_POLL_RATE_MS);
        }
    }
    
    protected synchronized void stopRetryTimer() {
        if (_retryTimer != null) {
            _retryTimer.cancel();
            _retryTimer = null;
        }
     }
}
