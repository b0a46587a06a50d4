/*
 * Grants one caller at a time a token for playing audio, and plays local files or streamed URLs
 * through Android's MediaPlayer. All lock state is static, so every AudioPlayer instance competes
 * for the same token. acquireLock asks the current owner's callback to give the token up.
 * releaseLock hands the token back to the earliest owner that gave it up, or else tells the
 * waiting callbacks it is free. playUrl, stopPlaying and releaseLock each require the current
 * token, and the playing itself is done by the inner Player, which downloads remote audio on its
 * own thread and keeps swapping in fresh copies so playback starts before the download ends.
 */
package com.cydara.cueme.platform.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AudioPlayer {
    
    /**
     * Token handed to the owner; callers pass it back to prove ownership, and null means no one
     * holds the player.
     */
    private static Object sLock_ = null;
    private static Date sLockAcquiredTime_ = null;
    /**
     * Callbacks told when the lock frees up; acquireAndAssignLock empties this after telling the
     * others the resource is not available, so they must register again.
     */
    private static List<IResourceAvailableCallback> sWaitingProcesses_ = new ArrayList<IResourceAvailableCallback>();
    /**
     * Former owners that gave the lock up, in order; releaseLock returns the lock to the first of
     * them before any waiter is notified.
     */
    private static List<IPlayerCallback> sRelinquishedProcesses_ = new ArrayList<IPlayerCallback>();
    /**
     * The single Player shared by all instances; playUrl cleans up the old one before replacing
     * it.
     */
    private static Player sPlayer_ = null;
    private static IPlayerCallback sCurrentCallback_ = null;
    
    /**
     * Player is an inner class, so a player started by this instance reports its events to this
     * callback, which also becomes the owner's callback when this instance gets the lock.
     */
    private IPlayerCallback mCallback_ = null;

    private Logger mLogger_ = null;
    private IApplicationContext mAppContext_ = null;
    
    public AudioPlayer(final IPlayerCallback callback, 
            final IApplicationContext appContext,
            final Logger logger) {
        mCallback_ = callback;
        mAppContext_ = appContext;
        mLogger_ = logger;
        mLogger_.debug("AudioPlayer created.");
    }

    /**
     * Returns the new token, or null when the current owner refuses to give it up.
     */
    public Object acquireLock() {
        // The lock state is static, so every instance takes the class's monitor.
        synchronized (AudioPlayer.class) {
            return assignLock();
        }
    }

    /**
     * Must run under the class monitor. If someone holds the lock, its callback decides: on yes
     * the old owner is released, told, and queued in sRelinquishedProcesses_ to get the lock back
     * later; on no this returns null. A held lock with no recorded callback also yields null,
     * because sLock_ stays set.
     */
    private Object assignLock() {
        Object lock = null;
        if (sLock_ != null && sCurrentCallback_ != null) {
            if (sCurrentCallback_.relinquishPlayerLock()) {
                mLogger_.debug("AudioPlayer : relinquished the Lock, so assigning to new process.");
                // release() clears sCurrentCallback_, so keep the previous owner.
                final IPlayerCallback previousCallback = sCurrentCallback_;
                release(); 
                previousCallback.playerLockRelinquished();
                sRelinquishedProcesses_.add(previousCallback);
            } else {
                mLogger_.debug("AudioPlayer : Lock is not relinquished, so can't assign to new process.");
                return null;
            }
        }
        if (sLock_ == null) {
            lock = acquireAndAssignLock(mCallback_); 
        } else {
            mLogger_.debug("AudioPlayer : Currently lock is owned by another process, so can be " +
                    "assigned.");
        }
        
        return lock;
    }
    
    /**
     * Each grant makes a new Object, so the token differs from any earlier one. The new owner
     * leaves both queues, and every other waiter is told the resource is not available and
     * dropped.
     */
    private Object acquireAndAssignLock(final IPlayerCallback callback) {
        sLock_ = new Object();
        sLockAcquiredTime_ = new Date();
        sCurrentCallback_ = callback;
        if (sRelinquishedProcesses_.contains(callback)) {
            sRelinquishedProcesses_.remove(callback);
        }
        if (sWaitingProcesses_.contains(callback)) {
            sWaitingProcesses_.remove(callback);
        }
        for (int i=0; i<sWaitingProcesses_.size(); i++) {
            sWaitingProcesses_.get(i).resourceNotAvailable();
        }
        sWaitingProcesses_.clear();
        return sLock_;
    }
    
 /**
  * Needs the current token, checked by Utils.isMatchingLock against sLock_, or
  * InvalidLockException is thrown. Any earlier Player is cleaned up, stopping its MediaPlayer and
  * deleting its temp files, before a new one starts. The status only says whether the download
  * thread was started; later failures arrive through errorInPlaying.
  */
 public int playUrl(Object lock, final String url) throws InvalidLockException{
        
        mLogger_.debug("AudioPlayer :: playUrl : start");
        
        if(!Utils.isMatchingLock(sLock_, lock)){
            throw new InvalidLockException(
                    "Player Lock is invalid. May not be the owner of the Lock."
            );
        }
        
        if(sPlayer_ !=null){
            sPlayer_.cleanup();
        }
        
        sPlayer_ = new Player();
        return sPlayer_.playUrl(url);
    }
    
    /**
     * Returns -1 when no track was ever started; otherwise the Player's stopPlay result, which
     * reports playStopped and cleans up.
     */
    public int stopPlaying(Object lock) throws InvalidLockException{
        
        mLogger_.debug("AudioPlayer :: stopRecording : start");
        
        if(!Utils.isMatchingLock(sLock_, lock)){
            throw new InvalidLockException(
                  "Recorder Lock is invalid. May not be the owner of the Lock."
            );
        }
        
        return (sPlayer_ != null)? sPlayer_.stopPlay():-1;
    }
    
     
    /**
     * Releases the token and hands it on: the oldest relinquished owner gets a new token at once
     * through playerLockReacquired. Only when none is queued are the waiters told
     * resourceAvailable; they stay registered and must call acquireLock themselves.
     */
    public int releaseLock(final Object lock) throws InvalidLockException {
        mLogger_.debug("AudioPlayer :: stopRecording : start");
        
        synchronized (AudioPlayer.class) {
            if(!Utils.isMatchingLock(sLock_, lock)){
                throw new InvalidLockException(
                        "Recorder Lock is invalid. May not be the owner of the Lock."
                );
            }
            
            int status = release();
            mLogger_.debug("AudioPlayer :: Lock was held from %s to %s",sLockAcquiredTime_, new Date());
            if (sRelinquishedProcesses_ != null && sRelinquishedProcesses_.size() > 0) {
                // Assign to relinquished process.
                final IPlayerCallback callback = sRelinquishedProcesses_.remove(0);
                final Object acquiredLock = acquireAndAssignLock(callback);
                callback.playerLockReacquired(acquiredLock);
            } else if (sWaitingProcesses_ != null && sWaitingProcesses_.size() > 0) {
                for(int i=0; i<sWaitingProcesses_.size(); i++) {
                    sWaitingProcesses_.get(i).resourceAvailable();
                }
            }
            return status;
        }
    }

    /**
     * Clears the owner fields before cleaning up the shared Player, so they are cleared even if
     * cleanup throws; sPlayer_ itself stays set. Returns 0, or -1 when cleanup threw.
     */
    private int release() {
        mLogger_.debug("AudioPlayer :: release : start");
        int status = -1;
        try {
            mLogger_.debug("AudioPlayer :: Lock was held from %s to %s",sLockAcquiredTime_, new Date());
            sLock_ = null;
            sCurrentCallback_ = null;
            sLockAcquiredTime_ = null;
            if(sPlayer_!=null){
                sPlayer_.cleanup();
            }
            status = 0;
        } catch (final Exception e) {
            mLogger_.error(e);
        }
        mLogger_.debug("AudioPlayer :: release : end : status=%d", status);
        return status;
    }

    /**
     * Duplicates are ignored, so each callback is notified once per change.
     */
    public void registerNotifyCallback(final IResourceAvailableCallback callback) {
        synchronized (AudioPlayer.class) {
            if (!sWaitingProcesses_.contains(callback)) {
                sWaitingProcesses_.add(callback);
            }
        }
    }
    
    public void unRegisterNotifyCallback(final IResourceAvailableCallback callback) {
        synchronized (AudioPlayer.class) {
            if (sWaitingProcesses_.contains(callback)) {
                sWaitingProcesses_.remove(callback);
            }
        }
    }
   
    /**
     * Plays one URL. For remote audio, the download thread appends chunks to mDownloadMediaFile_;
     * after each chunk, testMediaBuffer starts a MediaPlayer on a copy once enough is read, or
     * swaps in a newer copy as playback nears the end of the current one. Methods touching the
     * MediaPlayer or the flags from both the download thread and callers are synchronized on this
     * Player.
     */
    private final class Player{
        
        /**
         * File the download is written to; each copy for playing is taken from it.
         */
        private File mDownloadMediaFile_;
        
        private MediaPlayer mMediaPlayer_;
        /**
         * Copy the current MediaPlayer reads; deleted when replaced or at cleanup.
         */
        private File mCurrenPlayingFile_ = null;
        private boolean mDownloadComplete_ = false;
        private boolean mPlaying_ = false;
        /**
         * Volatile because the download loop reads it without holding this Player's monitor while
         * stopPlay and cleanup set it from other threads.
         */
        private volatile boolean mAbortPlay_ = false;
        
        /**
         * Bytes downloaded so far divided by 1000, rounded down; playback starts once it reaches
         * 16.
         */
        private int mTotalKbRead_ = 0;
        
        /**
         * Returns 0 as soon as the thread starts; download and playback run on that thread, and an
         * IOException there is reported through errorInPlaying rather than the return value.
         */
        public int playUrl(final String url){

            mLogger_.debug("Player::PlayUrl : %s", url);
                                   
            int status = -1;
            
            try {
              
                final Runnable r =  new Runnable() {
                    @Override
                    public void run() {
                        try{
                            downloadAudioIncrement(url);
                        } catch(final IOException e){
                            mLogger_.error(e);
                            errorInPlaying("Player: failed to play:");
                        }
                    }
                };
                
                final Thread thread = new Thread(r);
                thread.start();
                
                mLogger_.debug("Player::Play Started :  %s", url);                
                status = 0;
                
            } catch (final Exception e) {
                mLogger_.error(e);                
                errorInPlaying("failed to play:");
            } 
            
            mLogger_.debug("Player::PlayUrl : %s, status:%d", url, status);
            
            return status;
        }

        /**
         * Sets mAbortPlay_ first so the download loop exits at its next check, then stops the
         * MediaPlayer only if onPrepared marked it playing. playStopped then sees the abort flag,
         * so the callback fires and cleanup runs. The result is always 0.
         */
        public synchronized int stopPlay(){
            mLogger_.debug("Player : stopPlay start");
            int status = 0;
            
            mAbortPlay_ = true;
            
            if(mPlaying_){
                mMediaPlayer_.stop();
            }
            
            playStopped();
            
            mLogger_.debug("Player : stopPlay end : %d", status);
            return status;
        }
        
        
        private void errorInPlaying(final String msg){
            mLogger_.debug("Player : errorInPlaying");
            if(mCallback_ != null){
                mCallback_.errorInPlaying(msg);
            }
        }
        
        private void playStarted(){
            mLogger_.debug("Player: PlayStarted : callback : %d",new Date().getTime());
                                
            if(mCallback_ != null){
                mCallback_.playStarted();
            }
            
            mLogger_.debug("Player : playStarted done ");
        }
        
        
        private synchronized void playStopped() {
            mLogger_.debug("Player :: PlayStopped : callback %d",new Date().getTime());
            mLogger_.debug("Player :playStopped callback: mDownloadComplete_=%b, mAbortPlay_=%b", mDownloadComplete_, mAbortPlay_);
            // playStopped is only reported once the download has finished or was aborted; only then
            // does cleanup run, releasing the player, deleting both temp files and resetting the
            // flags. Reaching the end of a partial copy leaves them, so buffering can go on.
            if (mDownloadComplete_ || mAbortPlay_) {
                mPlaying_ = false;
                mLogger_.debug("Player :: PlayStopped : callback to main : %d",new Date().getTime());                                
                if(mCallback_ != null){
                    mCallback_.playStopped();
                }
                cleanup();
            }
            mLogger_.debug("Player :playStopped done ");
        }
        
        /**
         * Builds a MediaPlayer with listeners but no data source; callers set the source and
         * prepare it. Completion goes to playStopped, which ignores the end of a partial copy.
         * Errors here are only logged.
         */
        private void createMediaPlayer(){
            mLogger_.debug("Player :createMediaPlayer start ");
            try{
                mMediaPlayer_ = new MediaPlayer();
                mMediaPlayer_.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            mLogger_.debug("Player :: onPrepared.");
                            mMediaPlayer_.start();
                            if(!mPlaying_){
                                mPlaying_ = true;
                            }
                        } catch (final Exception e) {
                            mLogger_.error(e);                            
                        } 
                    }
                });
                
                mMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        mLogger_.debug("Player :: onCompletion.");
                        playStopped();
                    }
                });
                
                mMediaPlayer_.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    }
                });
                
            }catch (final Exception e) {
                mLogger_.error(e);
            } 
            mLogger_.debug("Player :createMediaPlayer end ");
        }
        
        /**
         * Runs on the download thread. A path starting with '/' is a local file played whole at
         * once; anything else is fetched through UrlAgent's handler and copied to a temp file in
         * 16384-byte chunks. Example: after one full chunk totalBytesRead is 16384, so
         * mTotalKbRead_ is 16 and testMediaBuffer starts the player; a first read of 8000 bytes
         * gives 8, and playback waits for more.
         */
        private void downloadAudioIncrement(final String mediaUrl) throws IOException {
            mLogger_.debug("Player :downloadAudioIncrement start ");
          
            InputStream stream = null;
            FileOutputStream out = null;
            // Clears state left from an earlier run, including a set mAbortPlay_.
            reset();
            
            if(mediaUrl.startsWith("/")) {
                createMediaPlayer();
                try {
                    // Opening by descriptor is tried first; if that throws, the path is handed to
                    // MediaPlayer directly.
                    final FileInputStream fis = new FileInputStream(mediaUrl);
                    final FileDescriptor fd = fis.getFD();
                    mMediaPlayer_.setDataSource(fd);
                    fis.close();
                } catch (Exception e) {
                    mLogger_.error("Player :: downloadAudioIncrement error in reading local file : ", e);
                    mMediaPlayer_.setDataSource(mediaUrl);
                }
                
                // This is not async call, so No call back required.
                mMediaPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer_.prepare();
                mMediaPlayer_.start();
                playStarted();
                // The whole file is the source, so its completion is final and playStopped will
                // report it.
                mDownloadComplete_ = true;
            } else {
                try {
                    final IURLHandler resHandler = UrlAgent.getUrlHandler(mediaUrl, mAppContext_, 
                            mLogger_);
                    resHandler.setProcessOutput(false);
                    resHandler.execute();
                    stream = resHandler.getResponseStream();
                    if(stream ==null){
                        mLogger_.error("Player :: Unable to create InputStream for mediaUrl:%s",mediaUrl);
                    }
                    
                    // playStarted is reported before any bytes arrive; a null stream then throws
                    // at the first read and lands in the catch, which reports errorInPlaying.
                    playStarted();
                    
                    mDownloadMediaFile_ = File.createTempFile("downloadingMedia_",".dat");
                    out = new FileOutputStream(mDownloadMediaFile_);
                    
                    final byte[] buf = new byte[16384];
                    
                    int totalBytesRead = 0;
                    
                    do {
                        final int numread = stream.read(buf);
                        mLogger_.debug("Player :: Downloaded : size:%d",numread);
                        // read() gives -1 at end of stream, which ends the download. A set
                        // mAbortPlay_ from stopPlay or cleanup also ends it, before the chunk is
                        // written.
                        if (numread <= 0 || mAbortPlay_) {
                            break;
                        }
                        out.write(buf, 0, numread);
                        totalBytesRead += numread;
                        mTotalKbRead_ = totalBytesRead/1000;
                        testMediaBuffer();
                    } while (!mAbortPlay_);
                    // Set even on abort, so that playStopped treats the end of the last copy as
                    // final; fireDataFullyLoaded is skipped when aborted.
                    mDownloadComplete_ = true;
                    if(!mAbortPlay_){
                        fireDataFullyLoaded();
                    } 
                    mLogger_.debug("Player :fireDataFullyLoaded ");
        
                } catch (final Exception e) {
                    mLogger_.error(e);                    
                    errorInPlaying("Player: failed to play:");
                } finally{
                    FileUtils.closeQuitely(stream, mLogger_);
                    FileUtils.closeQuitely(out, mLogger_);
                }
                
            }
            mLogger_.debug("Player : downloadAudioIncrement end ");
           
        }

        /**
         * Called after each written chunk. With no player yet it waits for mTotalKbRead_ to reach
         * 16; with a player it swaps in the longer copy once 1000 ms or less remain. Example:
         * duration 8000 ms and position 7200 ms leave 800, so the transfer happens.
         */
        private synchronized void testMediaBuffer(){
            mLogger_.debug("Player :testMediaBuffer ");
            if(mAbortPlay_){
                return;
            }
            if(mMediaPlayer_==null){
                mLogger_.debug("Player :testMediaBuffer mMediaPlayer_ is null");
                if(mTotalKbRead_ >= 16){
                    mLogger_.debug("Player :testMediaBuffer mMediaPlayer_ is null and totalKbRead >= 16");
                    try {
                        startMediaPlayer();
                    } catch (final Exception e) {
                        mLogger_.error(e);
                    }
                }
            }else if (mMediaPlayer_.getDuration()-mMediaPlayer_.getCurrentPosition()<=1000) {              
                mLogger_.debug("Player :testMediaBuffer calling transferBufferToMediaPlayer");
                transferBufferToMediaPlayer();               
            }
        }
        
        /**
         * Plays a copy of the download so far rather than the growing file, starting from its
         * beginning.
         */
        private void startMediaPlayer() {

            mLogger_.debug("Player :startMediaPlayer start.");
            try {
                
                final File bufferedFile = File.createTempFile("playingMedia",".dat");
                mLogger_.debug("Player :: startMediaPlayer : Copying from File : %s :: To file : %s", 
                        mDownloadMediaFile_.getName(),bufferedFile.getName());
                moveFile(mDownloadMediaFile_,bufferedFile);   
                mLogger_.debug("Player : startMediaPlayer : %d, %s", 
                        bufferedFile.length(), bufferedFile.getAbsolutePath());
                createMediaPlayer();
                mMediaPlayer_.setDataSource(bufferedFile.getAbsolutePath());
                mMediaPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer_.prepare();
                
                mMediaPlayer_.start();
                mCurrenPlayingFile_ = bufferedFile;
            } catch (final IOException e) {
                mLogger_.error(e);
            }
            mLogger_.debug("Player :startMediaPlayer end.");
        }
    
            
        /**
         * Copies the download again, replaces the player and resumes from the old position.
         * Example: paused at 7200 ms with a new copy 15000 ms long, it seeks to 7200 and starts
         * because it was playing. If the old copy had already finished, wasPlaying is false, and
         * the new player starts only if it too ends within 1000 ms of that position.
         */
        private void transferBufferToMediaPlayer() {

            mLogger_.debug("Player :transferBufferToMediaPlayer start.");
            try {
                
                boolean wasPlaying = mMediaPlayer_.isPlaying();
                int curPosition = mMediaPlayer_.getCurrentPosition();
                mLogger_.debug("Player : transferBufferToMediaPlayer : pausing MediaPlayer.");
                mMediaPlayer_.pause();
     
                final File bufferedFile = File.createTempFile("playingMedia",".dat");
                mLogger_.debug("Player :: transferBufferToMediaPlayer : Copying from File : %s :: To file : %s size=%d", 
                        mDownloadMediaFile_.getName(),bufferedFile.getName(), mDownloadMediaFile_.length());
                moveFile(mDownloadMediaFile_,bufferedFile);                
                // The paused player and its copy give way to the new ones.
                mMediaPlayer_.release();
                FileUtils.deleteFile(mCurrenPlayingFile_);
                createMediaPlayer();
                mMediaPlayer_.setDataSource(bufferedFile.getAbsolutePath());
                mMediaPlayer_.prepare();                
                mMediaPlayer_.seekTo(curPosition);
                
                mCurrenPlayingFile_ = bufferedFile;  
                boolean atEndOfFile = mMediaPlayer_.getDuration()-mMediaPlayer_.getCurrentPosition() <= 1000;

                if (wasPlaying || atEndOfFile) {
                    mLogger_.debug("Player : transferBufferToMediaPlayer : starting MediaPlayer.");
                    mMediaPlayer_.start();
                }
            } catch (final Exception e) {
                mLogger_.error(e);
            }
        }
        
        private synchronized void fireDataFullyLoaded() {
            // A download that ends below the 16-unit threshold never started a player, so it is
            // started here from the whole file. Otherwise the player is switched to the complete
            // file. A stopped or cleaned-up player starts nothing.
            if (mAbortPlay_) {
                return;
            }
            if (mTotalKbRead_ < 16 && mMediaPlayer_ == null) {
                startMediaPlayer();
            } else {
                transferBufferToMediaPlayer();
            }
        }
    
        /**
         * Copies rather than moves: the download file stays so the download can keep appending to
         * it. Throws IOException when the source is missing, which both callers catch and log.
         */
        private void moveFile(File oldLocation, File newLocation) throws IOException{

            if ( oldLocation.exists( )) {
                FileUtils.writeToFile(new FileInputStream(oldLocation),
                        new FileOutputStream(newLocation,false),
                        null, mLogger_);              
            } else {
                throw new IOException("Old location does not exist when transferring " 
                  + oldLocation.getPath() + " to " + newLocation.getPath());
            }

        }
        
        public synchronized void cleanup(){
            mLogger_.debug("Player : cleanup start ");
            try {
                // Errors from stop and release are only logged, so the files are still deleted and
                // the flags reset.
                if (mMediaPlayer_ != null) {
                    mMediaPlayer_.stop();
                    mMediaPlayer_.release();
                    mMediaPlayer_ = null;
                }
            } catch (final Exception ex) {
                mLogger_.error(ex);
            }
                        
            // Both temp files go; each later copy gets a new name from createTempFile.
            FileUtils.deleteFile(mCurrenPlayingFile_);
            FileUtils.deleteFile(mDownloadMediaFile_);
            reset();
            // A cleaned-up player is over: its download loop stops and stopPlay has no player to stop.
            mAbortPlay_ = true;
            mPlaying_ = false;
            
            mLogger_.debug("Player :cleanup end ");
           
        }
        
        /**
         * Clears per-run state; called at the start of each download and by cleanup, which then
         * sets the abort flag again.
         */
        private void reset(){
            mDownloadComplete_ = false;
            mCurrenPlayingFile_ = null;
            mAbortPlay_ = false;
            mTotalKbRead_ = 0;
        }
      
    }
}
