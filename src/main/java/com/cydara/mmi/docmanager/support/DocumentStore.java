package com.cydara.mmi.docmanager.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydara.mmi.log.Logger;

import org.json.JSONObject;

/**
 * The database of the app's downloaded documents: one SQLite table of the document records
 * (DocumentHelper.createDocument), keyed by docId.
 */
public class DocumentStore {

  private final SQLiteDatabase db;
  private final Logger logger;

  public DocumentStore(Context context, Logger logger) {

    this.logger = logger;
    db = context.openOrCreateDatabase("documents.db", Context.MODE_PRIVATE, null);
    db.execSQL("CREATE TABLE IF NOT EXISTS documents "
        + "(docId TEXT PRIMARY KEY, document TEXT NOT NULL)");
  }

  public boolean isDocumentExist(String docId) {

    try (Cursor cursor = db.rawQuery("SELECT 1 FROM documents WHERE docId = ?",
        new String[] {docId})) {

      return cursor.moveToFirst();
    }
  }

  /**
   * @return true when the document was added
   */
  public boolean addDocument(JSONObject document) {

    long row = db.insert("documents", null, values(document));
    logger.debug("DocumentStore : addDocument : %s : row %d", document.optString("docId"), row);
    return row != -1;
  }

  /**
   * @return true when the document with the same docId was replaced
   */
  public boolean updateDocument(JSONObject document) {

    int rows = db.update("documents", values(document), "docId = ?",
        new String[] {document.optString("docId")});
    logger.debug("DocumentStore : updateDocument : %s : %d rows", document.optString("docId"),
        rows);
    return rows == 1;
  }

  public void close() {

    db.close();
  }

  private static ContentValues values(JSONObject document) {

    ContentValues values = new ContentValues();
    values.put("docId", document.optString("docId"));
    values.put("document", document.toString());
    return values;
  }
}
