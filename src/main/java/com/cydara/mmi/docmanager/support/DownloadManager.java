/*
 * Runs document downloads one at a time on a MessageQueue whose worker calls processMessage for
 * each queued Download. Each item first passes two cancel checks, then gets an HttpAgent for
 * http(s) URLs or a URL handler for other schemes, gets custom request headers from its metadata,
 * and runs the request. On a 2xx status the response stream either goes to the item's listener or
 * goes through saveDocument, which writes the file under a per-document folder and adds or updates
 * the record in the DocumentStore. saveDocumentAndRaiseEvents does the same saving but reports
 * through component events instead, and makeHeadRequest returns the response headers of a separate
 * request.
 */
package com.cydara.mmi.docmanager.support;

import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageProcessor so that the queue built in the constructor hands each queued
 * Download to processMessage, one item at a time.
 */
public class DownloadManager implements MessageProcessor
{
    private DocumentManagerComponent mComponent_ = null;
    /**
     * Read in saveDocument to check whether a document id already exists, and written there
     * through addDocument or updateDocument.
     */
    private DocumentStore mDocumentStore_ = null;
    private Logger mLogger_ = null;

    /**
     * Keys and values are both the canceled URL. An entry is removed when that URL is queued again
     * through download or downloadAndSave, so a later request lifts the cancel even for an earlier
     * item with the same URL that is still waiting.
     */
    private Hashtable<String, String> mCanceledUrls_ = new Hashtable<String, String>();
    /**
     * Set by cancellAll and cleared by every new download or downloadAndSave call; processMessage
     * checks it before the per-URL set.
     */
    private boolean cancelAll_ = false;

    /**
     * Used to resolve non-HTTP URLs into handlers and to write saved files.
     */
    private IApplicationContext mAppContext_ = null;
    /**
     * Stamped on each document record built by DocumentHelper.createDocument.
     */
    private String mAppName_ = null;

    private MessageQueue mQueue_;

    /**
     * startRunning is the last step, so the worker starts only after the logger, store, context
     * and app name that processMessage reads have all been assigned.
     */
    public DownloadManager(String appName, DocumentManagerComponent component, DocumentStore documentStore, IApplicationContext appContext, Logger logger)
    {
        mComponent_ = component;
        mDocumentStore_ = documentStore;
        mLogger_ = logger;

        mQueue_ = new MessageQueue(this);
        mAppContext_ = appContext;
        mAppName_ = appName;
        mQueue_.startRunning();
    }

    /**
     * Queues an item that is saved into the store when its status is 2xx. Queuing it clears both
     * the URL's cancel mark and the global cancel flag, so a new request overrides any earlier
     * cancel.
     */
    public void downloadAndSave(String url, JSONObject metaData, boolean isReplaceIfExist, IDocumentDownloadListener listener)
    {
        if (mCanceledUrls_.containsKey(url)) mCanceledUrls_.remove(url);
        cancelAll_ = false;

        Download download = new Download(url, metaData, true, isReplaceIfExist, listener);
        mQueue_.addMessageToQueue(download);
    }

    /**
     * Queues an item that is not saved. On a 2xx status the listener receives the open response
     * stream through onDownloadComplete and must read and close it itself.
     */
    public void download(String url, JSONObject metaData, IDocumentDownloadListener listener)
    {
        if (mCanceledUrls_.containsKey(url)) mCanceledUrls_.remove(url);
        cancelAll_ = false;

        Download download = new Download(url, metaData, listener);
        mQueue_.addMessageToQueue(download);
    }

    /**
     * Only marks the URL. The mark takes effect when the item reaches processMessage, which
     * compares it with the untrimmed URL before any trimming, so the string must match getUrl
     * exactly. An item already past that check runs to the end.
     */
    public void cancelDownload(String url)
    {
        mCanceledUrls_.put(url, url);
    }

    /**
     * The waiting items are dropped and reported through onCancel at once. The flag stays set until
     * the next download() or downloadAndSave() call, so any item that reaches processMessage before
     * then is reported through onCancel too.
     */
    public void cancellAll()
    {
        cancelAll_ = true;
        // clearQueue hands back the removed items, and each one is cast to Download so its
        // listener hears about the cancel.
        for (Object download : mQueue_.clearQueue())
        {
            ((Download) download).onCancel("All downloads were canceled");
        }
    }

    //==============================================================================
    @Override
    public int processMessage(Object downloadItem)
    {
        // Reports every outcome to the item's listener: a cancel, a non-2xx status, an exception
        // (as status -1), the stream itself, or the result of saveDocument. It never rethrows.
        Download download = (Download)downloadItem;
        String downloadUrl = download.getUrl();
        JSONObject metaData = download.getMetaData();

        // The global flag wins over the per-URL set, so after cancellAll the message is "All
        // downloads were canceled" even when the URL was also canceled by itself.
        if (cancelAll_)
        {
            mLogger_.debug("DownloadManager :  processMessage() :  all downloads were canceled : canceling downloading : " + downloadUrl);
            download.onCancel("All downloads were canceled");
        }
        else if (mCanceledUrls_.containsKey(downloadUrl))
        {
            mLogger_.debug("DownloadManager :  processMessage() :  Canceling downloading : " + downloadUrl);
            download.onCancel("Download canceled");
        }
        else
        {
            try
            {
                IURLHandler agent = null;
                // Trimmed only after the cancel checks, so those checks use the URL exactly as
                // queued.
                downloadUrl = downloadUrl.trim();

                // http or https
                if (downloadUrl.toUpperCase().startsWith("HTTP") || downloadUrl.toUpperCase().startsWith("HTTPS"))
                {
                    agent = new HttpAgent(null, downloadUrl, 1, true, mLogger_);
                }
                else
                {
                    // The handler comes from UrlAgent, which gets the application context and the
                    // logger.
                    agent = UrlAgent.getUrlHandler(downloadUrl, 1, mAppContext_, mLogger_);
                }
                agent.setProcessOutput(false); // the raw response stream is used as is

                //==================================
                // set HTTP request headers if any
                //===========================
                JSONObject appMetaData = metaData == null ? null : metaData.optJSONObject("appMetadata");
                // Custom headers are added only for HttpAgent. appMetadata.httpheaders is an array
                // of objects, and every key/value pair becomes one header. Example:
                // [{"A":"1"},{"B":"2","C":"3"}] adds three headers, and entries that are not
                // objects are skipped because optJSONObject returns null for them.
                if (agent instanceof HttpAgent)
                {
                    if (appMetaData != null)
                    {
                        JSONArray customHttpRequestHeaders = appMetaData.optJSONArray("httpheaders");
                        if (customHttpRequestHeaders != null && customHttpRequestHeaders.length() > 0)
                        {
                            mLogger_.debug("DownloadManager :  processMessage() : adding custom http request headers : " + customHttpRequestHeaders.length());
                            for (int j = 0; j < customHttpRequestHeaders.length(); j++)
                            {
                                JSONObject header = customHttpRequestHeaders.optJSONObject(j);
                                if (header != null)
                                {
                                    JSONArray keys = header.names();
                                    for (int i = 0; i < keys.length(); i++)
                                    {
                                        String name = keys.optString(i);
                                        // optString turns non-string values into their text form,
                                        // so {"X-Count":5} adds the header value "5".
                                        String value = header.optString(name);

                                        mLogger_.debug("DownloadManager :  processMessage() : adding header : %s = %s", name, value);
                                        ((HttpAgent) agent).addHeader(name, value);
                                    }
                                }
                            }
                        }
                    }
                }

                // The status, stream, length and type are read only after execute has finished the
                // request.
                agent.execute();
                int respCode = agent.getStatus();
                mLogger_.debug("DownloadManager :  processMessage() : http response code = %d", respCode);

                String remoteFileName = null;
                // Integer division keeps 200 through 299: for example 204 / 100 is 2 and takes
                // this path, while 304 / 100 is 3 and is reported as an error.
                if (respCode / 100 == 2)
                {
                    //=======================================
                    // read response then save document
                    //=================================
                    mLogger_.debug("DownloadManager :  processMessage() : reading response now..");
                    // The stream stays open here. Ownership passes to saveDocument, which closes
                    // it in its finally block, or to the listener through onDownloadComplete.
                    InputStream is = agent.getResponseStream();
                    int contentLength = agent.getContentLength();
                    String contentType = agent.getContentType();
                    mLogger_.debug("DownloadManager :  processMessage() :  contentType=" + contentType + " contentLength=" + contentLength);
                    if (agent instanceof HttpAgent)
                    {
                        Map<String, String> responseHeaders = ((HttpAgent) agent).getResponseHeaders();
                        // The value is looked up under the key exactly as written; when it is
                        // blank or does not match the pattern, remoteFileName stays null.
                        String cdHeader = responseHeaders.get("Content-Disposition");
                        if (StringUtil.isNotBlank(cdHeader))
                        {
                            mLogger_.debug("DownloadManager :  processMessage() : Reading response header 'Content-Disposition' value : %s", cdHeader);
                            // Content-Disposition: attachment; filename="fname.ext"
                            Pattern pattern = Pattern.compile("(.*?); filename\\s*=\"?'?([^\";]*?)\"?'?(;.*)?", Pattern.CASE_INSENSITIVE);
                            // The pattern must match the whole header, with exactly "; " before a
                            // case-insensitive "filename" and an optional ' or " around the value,
                            // which ends at a ";" that starts the next parameter. Example:
                            // attachment; filename="report.pdf"; size=1 gives group 2 =
                            // report.pdf; a header without "; filename=" leaves remoteFileName
                            // null.
                            Matcher matcher = pattern.matcher(cdHeader);
                            if (matcher.matches())
                            {
                                remoteFileName = matcher.group(2);
                            }
                        }
                    }

                    // Stored on the item so that saveDocument, and a listener that receives the
                    // item, can read them through its getters. The outer class can write these
                    // private fields directly.
                    download.contentLength = contentLength;
                    download.contentType = contentType;
                    download.remoteFileName = remoteFileName;

                    mLogger_.debug("DownloadManager :  processMessage() : downloaded FileName=%s   contentType=%s  contentLength=%s", remoteFileName, contentType, contentLength);

                    // Only items queued through downloadAndSave have this flag set.
                    if (download.isSaveOnDownload())
                    {
                        mLogger_.debug("DownloadManager :  processMessage() : saving document...");
                        // saveDocument catches its own exceptions and reports them through
                        // onError, so a save failure does not reach the catch block below.
                        saveDocument(is, download);
                        mLogger_.debug("DownloadManager :  processMessage() : saving document...done");
                    }
                    else
                    {
                        download.onDownloadComplete(respCode, is);
                    }
                }
                else
                {
                    mLogger_.error("DownloadManager :  processMessage() : Failed to download document : %s :  http.status=%s", downloadUrl, respCode);
                    // On a non-2xx status the body is never read.
                    download.onDownloadError(respCode, "Failed to download");
                }
            }
            catch (Exception e)
            {
                mLogger_.error("DownloadManager :  processMessage() : Failed to download document : %s :  exception %s", downloadUrl, e);
                mLogger_.error(e);
                // -1 marks failures that have no HTTP status, such as a connection exception.
                download.onDownloadError(-1, "Failed to download, " + e.getMessage());
            }
        }

        // Returns 0 for every item, whatever the outcome.
        return 0;
    }

    //-------------------------------------
    //
    // saves the downloaded stream into the document store and records the document in the database
    //===================================================
    private boolean saveDocument(InputStream is, Download download) throws Exception
    {
        // Builds the document id, display name, extension and MIME type, refuses an existing id
        // unless replacing was asked for, writes the file, then adds or updates the record and
        // reports through onSaveComplete. Any failure becomes onError(-1, message), and the stream
        // is closed in every case.
        mLogger_.debug("DownloadManager :  saveDocument() : begin");

        try
        {
            mLogger_.debug("DownloadManager :  saveDocument() : begin");

            String downloadUrl = download.getUrl();
            boolean isReplaceIfExist = download.isReplaceIfExist();
            String remoteFileName = download.getRemoteFileName();
            String contentType = download.getContentType();
            int contentLength = download.getContentLength();
            mLogger_.debug("DownloadManager :  saveDocument() : begin downloaded file=%s   contentType=%s  contentLength=%s", remoteFileName, contentType, contentLength);

            // A null metadata object is replaced with an empty one so optJSONObject can be called,
            // but appMetaData can still be null when no "appMetadata" key exists.
            JSONObject metaData = download.getMetaData();
            if (metaData == null)
            {
                metaData = new JSONObject();
            }
            JSONObject appMetaData = metaData.optJSONObject("appMetadata");

            //---------------------------
            // 1) try to find document id from supplied metadata
            // 2) try to find document id from supplied app meta data
            // 3) use the supplied file url as document id
            //---------------------------------------
            String documentId = DocumentHelper.readDocumentId(metaData, null);
            // When neither the metadata nor appMetadata gives an id, the URL itself becomes the
            // id, so two downloads of the same URL refer to the same record.
            if (StringUtil.isBlankOrNull(documentId))
            {
                documentId = DocumentHelper.readDocumentId(appMetaData, documentId);
            }
            if (StringUtil.isBlankOrNull(documentId))
            {
                documentId = downloadUrl;
            }

            // The name from Content-Disposition, or null, is passed as the second argument.
            String fileName = DocumentHelper.readDisplayName(appMetaData, remoteFileName);
            String mimeType = DocumentHelper.readMimeType(appMetaData, contentType);
            String fileExt = DocumentHelper.getFileExtension(fileName, mimeType, mLogger_);
            // Makes sure the extension has a dot. "pdf" becomes ".pdf", while ".pdf" and "tar.gz"
            // stay as they are because a dot appears somewhere in them. When no extension is
            // found, it is taken from the URL, with ".tmp" passed in as the default.
            if (StringUtil.isBlankOrNull(fileExt))
            {
                fileExt = DocumentHelper.getFileExtensionForUrl(downloadUrl, ".tmp", mLogger_);
            }
            else
            {
                int index = fileExt.indexOf(".");
                if (index == -1)
                {
                    fileExt = "." + fileExt;
                }
            }

            // When no display name is found, a name such as "temp_" plus a timestamp id plus
            // ".pdf" is offered to getFileNameFromUrl, and it is used directly if that call
            // returns a blank name.
            if (StringUtil.isBlankOrNull(fileName))
            {
                String tempName = "temp_" + DocumentHelper.getTimestampID() + fileExt;
                fileName = DocumentHelper.getFileNameFromUrl(downloadUrl, tempName, mLogger_);
                if (StringUtil.isBlankOrNull(fileName))
                {
                    fileName = tempName;
                }
                mLogger_.debug("DownloadManager :  saveDocument() : unable to find displayName : assigning temporary name : " + fileName);
            }

            // The MIME type falls back to one guessed from the final file name.
            if (StringUtil.isBlankOrNull(mimeType))
            {
                mimeType = DocumentHelper.getMimeType(fileName, mLogger_);
            }

            //=============================================
            //  save file, then save document to db
            //============================================
            // An existing document is replaced only when that was asked for.
            if (!isReplaceIfExist && mDocumentStore_.isDocumentExist(documentId))
            {
                throw new Exception("Document already exists : " + documentId);
            }
            // Each document has its own folder, so documents with the same file name keep their
            // own files.
            String saveLocation = "cuemedata://DocStore/" + toFolderName(documentId) + "/" + toStoredFileName(fileName, "temp_" + DocumentHelper.getTimestampID() + fileExt);
            mLogger_.debug("DownloadManager :  saveDocument() :  saving file=%s ...", saveLocation);
            // A false result from saveFile leads to the "Failed to save downloaded file."
            // exception below, and no record is written.
            boolean isFileSaved_ = mAppContext_.saveFile(is, saveLocation, null, true, true, mLogger_);
            mLogger_.debug("DownloadManager :  saveDocument() :  isFileSaved=" + isFileSaved_);

            mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
            JSONObject document = null;
            // Starts as the save result so the check further down also covers the case where the
            // file was not saved.
            boolean isDocumentUpdatedToDatabase_ = isFileSaved_; // no need to update db unless file is saved successfully
            if (isFileSaved_)
            {
                document = DocumentHelper.createDocument(mAppName_, documentId, downloadUrl, saveLocation, fileName, mimeType, contentLength, false, appMetaData, "", "");
                // An existing record is reached here only when replacing was asked for.
                if (mDocumentStore_.isDocumentExist(documentId))
                {
                    mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
                    isDocumentUpdatedToDatabase_ = mDocumentStore_.updateDocument(document);
                    mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...done");
                }
                else
                {
                    mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...");
                    isDocumentUpdatedToDatabase_ = mDocumentStore_.addDocument(document);
                    mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...done");
                }
            }
            else
            {
                mLogger_.error("DownloadManager :  saveDocument() : Failed to save downloaded file.");
                throw new Exception("Failed to save downloaded file.");
            }

            // A failed add or update throws and is reported through onError, even though the file
            // was already written.
            if (!isDocumentUpdatedToDatabase_)
            {
                mLogger_.error("DownloadManager :  saveDocument() : Failed to update databse : " + isDocumentUpdatedToDatabase_);
                throw new Exception("Failed to udpate downloaded document to database.");
            }

            mLogger_.debug("DownloadManager :  saveDocument() : saved document successfully : document : " + document);
            // The listener receives the original URL and the record as stored.
            download.onSaveComplete(document);
        }
        catch (Exception e)
        {
            mLogger_.error("DownloadManager :  saveDocument() : saving document exception : %s ", e);
            mLogger_.error(e);

            download.onError(-1, e.getMessage());
        }
        finally
        {
            // Closes the response stream whether the save succeeded or failed.
            FileUtils.closeQuitely(is, mLogger_);
        }

        mLogger_.debug("DownloadManager :  saveDocument() : end");
        // The outcome reaches the caller through the listener calls; processMessage does not read
        // this return value.
        return false;
    }

    //-------------------------------------
    //
    //===================================================
    private boolean saveDocumentAndRaiseEvents(String downloadUrl, JSONObject metaData, InputStream is, String remoteFileName, String contentType, int contentLength, boolean isReplace) throws Exception
    {
        // Does the same derivation and storage as saveDocument but takes the values as parameters
        // instead of a Download, and reports through component events: replaceSuccess or
        // downloadComplete with the document id and record, or replaceFail or downloadFailed with
        // the URL and a message. There is no existence check before writing, so an existing record
        // is updated whatever isReplace is.
        mLogger_.debug("DownloadManager :  saveDocument() : begin");

        try
        {
            mLogger_.debug("DownloadManager :  saveDocument() : downloaded file=%s   contentType=%s  contentLength=%s", remoteFileName, contentType, contentLength);

            if (metaData == null)
            {
                metaData = new JSONObject();
            }
            JSONObject appMetaData = metaData.optJSONObject("appMetadata");

            //---------------------------
            // 1) try to find document id from supplied metadata
            // 2) try to find document id from supplied app meta data
            // 3) use the supplied file url as document id
            //---------------------------------------
            String documentId = DocumentHelper.readDocumentId(metaData, null);
            if (StringUtil.isBlankOrNull(documentId))
            {
                documentId = DocumentHelper.readDocumentId(appMetaData, documentId);
            }
            if (StringUtil.isBlankOrNull(documentId))
            {
                documentId = downloadUrl;
            }

            String fileName = DocumentHelper.readDisplayName(appMetaData, remoteFileName);
            String mimeType = DocumentHelper.readMimeType(appMetaData, contentType);
            String fileExt = DocumentHelper.getFileExtension(fileName, mimeType, mLogger_);
            if (StringUtil.isBlankOrNull(fileExt))
            {
                fileExt = DocumentHelper.getFileExtensionForUrl(downloadUrl, ".tmp", mLogger_);
            }
            else
            {
                int index = fileExt.indexOf(".");
                if (index == -1)
                {
                    fileExt = "." + fileExt;
                }
            }

            if (StringUtil.isBlankOrNull(fileName))
            {
                String tempName = "temp_" + DocumentHelper.getTimestampID() + fileExt;
                fileName = DocumentHelper.getFileNameFromUrl(downloadUrl, tempName, mLogger_);
                if (StringUtil.isBlankOrNull(fileName))
                {
                    fileName = tempName;
                }
                mLogger_.debug("DownloadManager :  saveDocument() : unable to find displayName : assigning temporary name : " + fileName);
            }

            if (StringUtil.isBlankOrNull(mimeType))
            {
                mimeType = DocumentHelper.getMimeType(fileName, mLogger_);
            }

            //=============================================
            //  save file, save document to db and raise event
            //============================================
            String saveLocation = "cuemedata://DocStore/" + toFolderName(documentId) + "/" + toStoredFileName(fileName, "temp_" + DocumentHelper.getTimestampID() + fileExt);
            mLogger_.debug("DownloadManager :  saveDocument() :  saving file=%s ...", saveLocation);
            boolean isFileSaved_ = mAppContext_.saveFile(is, saveLocation, null, true, true, mLogger_);
            mLogger_.debug("DownloadManager :  saveDocument() :  isFileSaved=" + isFileSaved_);

            mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
            JSONObject document = null;
            boolean isDocumentUpdatedToDatabase_ = isFileSaved_; // no need to update db unless file is saved successfully
            if (isFileSaved_)
            {
                document = DocumentHelper.createDocument(mAppName_, documentId, downloadUrl, saveLocation, fileName, mimeType, contentLength, false, appMetaData, "", "");
                if (mDocumentStore_.isDocumentExist(documentId))
                {
                    mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
                    isDocumentUpdatedToDatabase_ = mDocumentStore_.updateDocument(document);
                    mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...done");
                }
                else
                {
                    mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...");
                    isDocumentUpdatedToDatabase_ = mDocumentStore_.addDocument(document);
                    mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...done");
                }
            }
            else
            {
                mLogger_.error("DownloadManager :  saveDocument() : Failed to save downloaded file.");
                throw new Exception("Failed to save downloaded file.");
            }

            if (!isDocumentUpdatedToDatabase_)
            {
                mLogger_.error("DownloadManager :  saveDocument() : Failed to update databse : " + isDocumentUpdatedToDatabase_);
                throw new Exception("Failed to udpate downloaded document to databse.");
            }

            mLogger_.debug("DownloadManager :  saveDocument() : saved document successfully : document : " + document);

            // isReplace only chooses which event name is raised.
            if (isReplace)
            {
                mComponent_.raiseEvent("replaceSuccess", documentId, document);
            }
            else
            {
                mComponent_.raiseEvent("downloadComplete", documentId, document);
            }
        }
        catch (Exception e)
        {
            mLogger_.error("DownloadManager :  saveDocument() : saving document exception : %s ", e);
            mLogger_.error(e);
            // Failure events carry the URL, because an exception can happen before the document id
            // is worked out.
            if (isReplace)
            {
                mComponent_.raiseEvent("replaceFail", downloadUrl, "Failed to download document, " + e.getMessage());
            }
            else
            {
                mComponent_.raiseEvent("downloadFailed", downloadUrl, "Failed to download document, " + e.getMessage());
            }
        }
        finally
        {
            // The stream is closed on every path, as in saveDocument.
            FileUtils.closeQuitely(is, mLogger_);
        }

        mLogger_.debug("DownloadManager :  saveDocument() : end");
        return false;
    }

    //-------------------------------------
    // returns the folder name of a document id: the hex SHA-256 of its UTF-8 bytes
    //===================================================
    private static String toFolderName(String documentId) throws Exception
    {
        // BigInteger(1, digest) reads the 32-byte SHA-256 as a positive number, and toString(16)
        // drops leading zeros, so a digest whose first byte is 0x0f gives 63 hex digits instead of
        // 64. The same id always gives the same folder.
        return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(documentId.getBytes("UTF-8"))).toString(16);
    }

    //-------------------------------------
    // returns the last path segment of the given name, or the fallback if none is usable
    //===================================================
    private static String toStoredFileName(String fileName, String fallback)
    {
        // Keeps whatever follows the last '/' or '\\'. For "a/b\\c.pdf" the indexes are 1 and 3,
        // so "c.pdf" is kept; with no separator the index is -1, so the whole name is kept after
        // trimming.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1).trim();
        // Names that would be empty or point to the current or parent folder, such as "docs/" or
        // "..", are replaced with the fallback.
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
        {
            return fallback;
        }
        return name;
    }

    /**
     * Makes head request for a file to find out information about file
     * This function will returns null if file not found or the supplied url is not pointing to HTTP server
     *
     * @return list of headers found in response if request is successfull otherwise returns null
     */
    public Map<String, String> makeHeadRequest(String documentUrl, JSONObject metaData)
    {
        // Returns null for a null or blank URL, a non-HTTP URL, a non-2xx status or any exception.
        // On a 2xx status it returns the agent's response header map, with an extra
        // "remoteFileName" entry when Content-Disposition gives a file name.
        mLogger_.debug("DownloadManager :  makeHeadRequest() : begin : documentUrl=" + documentUrl);

        Map<String, String> responeHeader = null;

        if (documentUrl != null && documentUrl.trim().length() > 0)
        {
            // An empty object stands in for null metadata so optJSONObject can be called on it.
            if (metaData == null) metaData = new JSONObject();

            HttpAgent agent = null;
            try
            {
                documentUrl = documentUrl.trim();
                if (documentUrl.toUpperCase().startsWith("HTTP") || documentUrl.toUpperCase().startsWith("HTTPS"))
                {
                    agent = new HttpAgent(null, documentUrl, 5, true, mLogger_);
                }
                else
                {
                    mLogger_.debug("DownloadManager :  makeHeadRequest() : head request is not supported for url.type=" + documentUrl);
                    // Returning here still runs the finally block, but agent is null, so nothing
                    // is disconnected.
                    return responeHeader;
                }
                agent.setProcessOutput(false); // the raw response is used as is

                //==================================
                // set HTTP request headers if any
                //===========================
                JSONObject appMetaData = metaData.optJSONObject("appMetadata");
                if (agent instanceof HttpAgent)
                {
                    if (appMetaData != null)
                    {
                        JSONArray customHttpRequestHeaders = appMetaData.optJSONArray("httpheaders");
                        if (customHttpRequestHeaders != null && customHttpRequestHeaders.length() > 0)
                        {
                            mLogger_.debug("DownloadManager :  makeHeadRequest() : adding custom http request headers : " + customHttpRequestHeaders.length());
                            for (int j = 0; j < customHttpRequestHeaders.length(); j++)
                            {
                                JSONObject header = customHttpRequestHeaders.optJSONObject(j);
                                if (header != null)
                                {
                                    JSONArray keys = header.names();
                                    for (int i = 0; i < keys.length(); i++)
                                    {
                                        String name = keys.optString(i);
                                        String value = header.optString(name);

                                        mLogger_.debug("DownloadManager :  processMessage() : adding header : %s = %s", name, value);
                                        agent.addHeader(name, value);
                                    }
                                }
                            }
                        }
                    }
                }
                // The same header rules as processMessage apply: each key/value pair in each
                // object of appMetadata.httpheaders becomes a request header.
                agent.execute();
                int respCode = agent.getStatus();
                mLogger_.debug("DownloadManager :  makeHeadRequest() : http response code = %d", respCode);
                if (respCode / 100 == 2)
                {
                    //=======================================
                    // read response headers
                    //=================================
                    mLogger_.debug("DownloadManager :  makeHeadRequest() : reading response now..");
                    if (agent instanceof HttpAgent)
                    {
                        // The map from the agent is returned, and the "remoteFileName" entry is
                        // put into that same map.
                        responeHeader = agent.getResponseHeaders();

                        String cdHeader = responeHeader.get("Content-Disposition");
                        if (StringUtil.isNotBlank(cdHeader))
                        {
                            mLogger_.debug("DownloadManager :  makeHeadRequest() : Reading response header 'Content-Disposition' value : %s", cdHeader);
                            // Content-Disposition: attachment; filename="fname.ext"
                            Pattern pattern = Pattern.compile("(.*?); filename\\s*=\"?'?([^\";]*?)\"?'?(;.*)?", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(cdHeader);
                            if (matcher.matches())
                            {
                                String remoteFileName = matcher.group(2);
                                // The parsed file name is stored under a key that is not an HTTP
                                // header name, next to the real headers.
                                responeHeader.put("remoteFileName", remoteFileName);
                            }
                        }
                    }
                }
                else
                {
                    // Any non-2xx status, for example 404, gives null, the same as a failure.
                    responeHeader = null;
                }
            }
            catch (Exception e)
            {
                mLogger_.error("DownloadManager :  makeHeadRequest() : Failed to download document : %s :  exception %s", documentUrl, e);
                mLogger_.error(e);
                // Errors are only logged; the caller sees null.
                responeHeader = null;
            }
            finally
            {
                // The connection is closed on every path where an agent was created, because this
                // method does not hand the response on to anyone.
                if (agent != null) agent.disconnect();
            }
        }

        return responeHeader;
    }

    //=====================================
    //
    //=================================================
    public class Download
    {
        /**
         * An inner (non-static) class of the manager. processMessage fills its response fields,
         * and its listener methods forward each outcome to the IDocumentDownloadListener.
         */
        private String url;
        private JSONObject metaData;
        /**
         * Both flags are true only when set through the five-argument constructor.
         */
        private boolean isSaveOnDownload = false;
        private boolean isReplaceIfExist = false;
        private IDocumentDownloadListener mListener;

        /**
         * These stay at null, null and -1 until processMessage sees a 2xx status and sets them
         * from the response.
         */
        private String remoteFileName = null;
        private String contentType = null;
        private int contentLength = -1;

        public Download(String url, JSONObject metaData, boolean saveDocument, boolean replaceIfExist, IDocumentDownloadListener listener)
        {
            this.url = url;
            this.metaData = metaData;
            isSaveOnDownload = saveDocument;
            isReplaceIfExist = replaceIfExist;
            mListener = listener;
        }

        /**
         * Used by download(): the item is not saved, and replacing is off.
         */
        public Download(String url, JSONObject metaData, IDocumentDownloadListener listener)
        {
            this(url, metaData, false, false, listener);
        }

        public String getUrl()
        {
            return url;
        }

        public JSONObject getMetaData()
        {
            return metaData;
        }

        public boolean isSaveOnDownload()
        {
            return isSaveOnDownload;
        }

        public boolean isReplaceIfExist()
        {
            return isReplaceIfExist;
        }


        public String getContentType()
        {
            return contentType;
        }

        public int getContentLength()
        {
            return contentLength;
        }

        public String getRemoteFileName()
        {
            return remoteFileName;
        }

        /**
         * Every forwarder does nothing when no listener was given.
         */
        void onCancel(String errorMessage)
        {
            if (mListener != null) mListener.onDownloadCancel(errorMessage);
        }

        /**
         * Passes the item itself so the listener can read the content type, length and remote file
         * name.
         */
        void onDownloadComplete(int statuscode, InputStream is)
        {
            if (mListener != null) mListener.onDownloadComplete(statuscode, is, this);
        }

        void onDownloadError(int statusCode, String errorMessage)
        {
            if (mListener != null) mListener.onDownloadError(statusCode, errorMessage);
        }

        /**
         * Forwards to onDownloadError just as the method above does; saveDocument uses this one,
         * while processMessage uses onDownloadError.
         */
        void onError(int statusCode, String errorMessage)
        {
            if (mListener != null) mListener.onDownloadError(statusCode, errorMessage);
        }

        /**
         * Reports the URL as queued, untrimmed, together with the saved record.
         */
        void onSaveComplete(JSONObject savedDocumentJson)
        {
            if (mListener != null) mListener.onSaveComplete(url, savedDocumentJson);
        }
    }

    //================================================
    // Listener interface for download item
    //======================================== 
    public interface IDocumentDownloadListener
    {
        /**
         * statuscode is a 2xx value. The implementation receives the open stream and is
         * responsible for reading and closing it.
         */
        public void onDownloadComplete(int statuscode, InputStream is, Download downloadItem);

        /**
         * The message is "All downloads were canceled" after cancellAll, or "Download canceled"
         * for a single canceled URL.
         */
        public void onDownloadCancel(String errormessage);

        /**
         * statusCode is the non-2xx HTTP status, or -1 for an exception during the request or a
         * failure while saving.
         */
        public void onDownloadError(int statusCode, String errorMessage);

        /**
         * url is the URL as queued, before trimming.
         */
        public void onSaveComplete(String url, JSONObject savedDocument);
    }
}
