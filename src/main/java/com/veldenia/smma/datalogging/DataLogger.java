package com.veldenia.smma.datalogging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.veldenia.datalogging.DataLoggingService;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.ContextUtils;

import java.io.File;

/**
 * DataLogger sets up the DataLoggingService to receive logs and enrollments during enrollment or authentication.
 *
 * When an enrollment is completed, the enrollment store, media store,
 * authentication state, and log file will be queued for upload.
 *
 * When an authentication is performed, the log file for authentication will be queued for upload.
 *
 * With all data offloading done with a BroadcastReceiver,
 * the uploading process will be in the background thus it will not interfere with enrollment or authentication process.
 */

public class DataLogger extends BroadcastReceiver {

	public DataLogger(Context ctx){
		this(ctx, new EnrollParams(ctx), new AuthParams(ctx));
	}

	/**
	 * Registers this receiver for both the enroll and auth broadcast names. The caller must call
	 * destroy() to unregister it.
	 */
	public DataLogger(Context ctx, EnrollParams enrollParams, AuthParams authParams){
		_mgr = LocalBroadcastManager.getInstance(ctx);
		// Fails before registering, so a logger without an identity pool never receives
		// broadcasts.
		if (DataLoggingService.getAwsIdentityPool(ctx).length() == 0){
			throw new IllegalArgumentException("logger needs aws identity pool but none supplied");
		}

		_enrollBroadcast = enrollParams.getBroadcastName();
		_authBroadcast = authParams.getBroadcastName();

		IntentFilter filter = new IntentFilter();
		filter.addAction(_enrollBroadcast);
		filter.addAction(_authBroadcast);
		_mgr.registerReceiver(this, filter);
	}
	public void destroy(){
		_mgr.unregisterReceiver(this);
	}

	@Override public void finalize() throws Throwable {
		super.finalize();
		destroy();
	}

	String _enrollBroadcast;
	String _authBroadcast;

	LocalBroadcastManager _mgr;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast on these actions must carry a RecognizerSessionResult, or the lines
		// below throw a NullPointerException.
		RecognizerSessionResult result = intent.getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
		SmmaParams params = result.getParams();
		File log = result.getSessionLogPath();
		if (log == null) {
			// the engine wrote no log (a session that ended before the recognizer loaded)
			return;
		}

		//update the json file with metadata
		ContextUtils.writeAppMetadataJSON(context, log);

		// The enroll name is checked first, so if both broadcast names are equal, every result is
		// handled as an enrollment.
		if (intent.getAction().equals(_enrollBroadcast)) {
			//always upload the log
			DataLoggingService.moveFileToQueue(context, "enrollLogs", log, log.getName());

			// Only a completed enrollment also queues the enrollment data. Other exit reasons
			// upload just the log.
			if (result.getExitReason() == ExitReason.Completed){
				//also upload the enrollment, media and auth state if stored in files
				if (params.getEnrollmentStore() instanceof FileEnrollmentStore) {

					// The cast to EnrollParams relies on this being the enroll broadcast. The
					// log's name is reused so the uploads can be matched to their log.
					uploadEnrollments(context, (EnrollParams)params, log.getName());

				}

			}

		} else if(intent.getAction().equals(_authBroadcast)) {
			//always upload the log for an auth attempt
			DataLoggingService.moveFileToQueue(context, "authLogs", log, log.getName());
		}
	}

	/**
	 * Queues the enrollment, media and auth state files for upload, using the params' encryptor.
	 */
	public static void uploadEnrollments(Context context, EnrollParams params, String desiredName){
		// The media store is cast as well, so it must also be a FileEnrollmentStore, even though
		// only the enrollment store is checked by the caller.
		File enroll = ((FileEnrollmentStore) params.getEnrollmentStore()).getFile();
		File media = ((FileEnrollmentStore) params.getMediaStore()).getFile();
		File authState = params.getAuthStatePath();
		File[] files = new File[] {enroll, media, authState};
		DataLoggingService.addFilesToQueue(context, "enrollments", files, desiredName, false, params.getEncryptor());
	}

	File getFileExtra(Intent intent, String name) {
		String path = intent.getStringExtra(name);
		// Returns null when the extra is absent.
		return path != null ? new File(path) : null;
	}

}
