/*
 * handleEvent only queues each incoming event, and the MessageQueue hands it back to
 * processMessage. processMessage reads the JSON data and calls the shared DownloadManager. Each
 * download gets its own Answer listener, which turns the DownloadManager's callbacks into this
 * component's events through raiseEvent and the IM. Calls must come in order: setIMHandler before
 * init, because init reads im.getAppContext(). init must also come before any handleEvent, because
 * the queue only exists after it.
 */
package com.cydara.mmi.docmanager;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.docmanager.support.DocumentHelper;
import com.cydara.mmi.docmanager.support.DocumentStore;
import com.cydara.mmi.docmanager.support.DownloadManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.JSONUtils;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * The document manager (x-docmanager): downloads the app's documents into its DocStore
 * (cuemedata://DocStore/...) and records them in its document store, asks a document's headers,
 * and cancels downloads, through one DownloadManager. Events in, their data a JSON object:
 * <ul>
 * <li>downloadAndSave {"url":..,"metaData":{"docId":..,"appMetadata":{..}},"isReplaceIfExist":b}
 * -> downloadComplete (target the docId, data the document record) or downloadFailed (target the
 * url, data the message); replaceSuccess / replaceFail when isReplaceIfExist is true</li>
 * <li>makeHeadRequest {"url":..,"metaData":..} -> makeHeadRequestResponse (target the url, data
 * the response headers with remoteFileName, or null)</li>
 * <li>cancelDownload {"url":..}, cancellAll -> downloadCanceled (target the url, data the message)
 * for each download canceled</li>
 * </ul>
 */
public class DocumentManagerComponent implements IIMComponent, MessageProcessor {

  private static final String SOURCE_ID = "x-docmanager";

  private IM im;
  private Logger logger;
  private MessageQueue queue;
  private DocumentStore store;
  private DownloadManager downloadManager;

  @Override
  public void setIMHandler(IM im) {

    this.im = im;
  }

  @Override
  public void init(Hashtable<String, Object> props) throws Exception {

    // props must hold an IApplicationContext under "appContext". Otherwise the cast or the
    // getLogger call fails and init throws.
    IApplicationContext appContext = (IApplicationContext) props.get("appContext");
    logger = appContext.getLogger("com.cydara.mmi.docmanager");
    DocumentHelper.populateExension(logger);
    store = new DocumentStore(Application.getContext(), logger);
    downloadManager = new DownloadManager(im.getAppContext(), this, store, appContext, logger);
    // The queue is created and started last, once the logger, store and DownloadManager it relies
    // on exist.
    queue = new MessageQueue(this);
    queue.startRunning();
  }

  @Override
  public void handleEvent(IMEvent event) {

    queue.addMessageToQueue(event);
  }

  @Override
  public int processMessage(Object message) {

    IMEvent event = (IMEvent) message;

    try {

      // If getJsonObject gives null, url and metaData stay null and replace is false. These are
      // passed to the DownloadManager unchanged.
      JSONObject data = JSONUtils.getJsonObject(
          event.getData() == null ? null : event.getData().toString(), logger);
      // optString returns "" when the data has no "url", so url is null only when data itself is
      // null.
      String url = data == null ? null : data.optString("url");
      JSONObject metaData = data == null ? null : data.optJSONObject("metaData");

      switch (event.getTypeStr()) {

        case "downloadAndSave":
          boolean replace = data != null && data.optBoolean("isReplaceIfExist");
          // The Answer keeps url and replace so its callbacks can pick the event names. For
          // example, replace true turns a failure into replaceFail instead of downloadFailed.
          downloadManager.downloadAndSave(url, metaData, replace, new Answer(url, replace));
          break;

        case "makeHeadRequest":
          Map<String, String> headers = downloadManager.makeHeadRequest(url, metaData);
          // A null header map gives the event null data instead of an empty object.
          raiseEvent("makeHeadRequestResponse", url,
              headers == null ? null : new JSONObject(headers));
          break;

        case "cancelDownload":
          // Nothing is raised here; downloadCanceled comes from the canceled download's Answer.
          downloadManager.cancelDownload(url);
          break;

        case "cancellAll":
          downloadManager.cancellAll();
          break;

        default:
          logger.error("DocumentManagerComponent : unknown event %s", event);
      }

    } catch (Exception e) {

      // Any exception is logged and dropped, so the failing event raises nothing and later events
      // are still processed.
      logger.error("DocumentManagerComponent : %s failed", event, e);
    }

    return 0;
  }

  /**
   * Raises an event of this component through the IM.
   */
  public void raiseEvent(String type, String target, Object data) {

    im.addEvent(SOURCE_ID, type, target, data);
  }

  /**
   * Answers one download with the component's events.
   */
  private class Answer implements DownloadManager.IDocumentDownloadListener {

    private final String url;
    private final boolean replace;

    Answer(String url, boolean replace) {

      this.url = url;
      this.replace = replace;
    }

    @Override
    public void onDownloadComplete(int status, InputStream in, DownloadManager.Download item) {

      // Only the stream is closed here; the success event comes from onSaveComplete.
      FileUtils.closeQuitely(in, logger);
    }

    @Override
    public void onDownloadCancel(String message) {

      raiseEvent("downloadCanceled", url, message);
    }

    @Override
    public void onDownloadError(int status, String message) {

      // For a message "timeout", the data reads "Failed to download document, timeout".
      raiseEvent(replace ? "replaceFail" : "downloadFailed", url,
          "Failed to download document, " + message);
    }

    @Override
    public void onSaveComplete(String url, JSONObject document) {

      // The url here is the callback's parameter, which hides the field. It serves as the fallback
      // given to readDocumentId alongside the document.
      raiseEvent(replace ? "replaceSuccess" : "downloadComplete",
          DocumentHelper.readDocumentId(document, url), document);
    }
  }

  @Override
  public void unInit() throws Exception {

    // The queue is stopped before the store is closed, because the DownloadManager called from
    // processMessage holds that store.
    queue.stopQueue();
    store.close();
  }

  @Override
  public void imReady() {
  }

  @Override
  public void clearStateInfo() {
  }

  @Override
  public String getSourceId() {

    return SOURCE_ID;
  }

  @Override
  public String getBase() {

    return null;
  }

  @Override
  public void setBase(String base) {
  }

  @Override
  public boolean addEventListener(String nodeId, String eventType) {

    // Listener requests are accepted without being recorded; events go out through im.addEvent
    // regardless.
    return true;
  }

  @Override
  public boolean removeEventListener(String nodeId, String eventType) {

    return true;
  }

  @Override
  public boolean removeEventListeners() {

    return true;
  }

  @Override
  public void onContainerForeground() {
  }

  @Override
  public void onContainerBackground() {
  }

  @Override
  public void onApplicationForeground() {
  }

  @Override
  public void onApplicationBackground() {
  }

  @Override
  public JSONObject onSaveState() {

    // No state is saved, and onRestoreState reports false to match.
    return null;
  }

  @Override
  public boolean onRestoreState(Hashtable<String, Object> props, JSONObject state) {

    return false;
  }
}
