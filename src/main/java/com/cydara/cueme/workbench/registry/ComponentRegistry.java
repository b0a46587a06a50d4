package com.cydara.cueme.workbench.registry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * The registry of the installed components' resources, one SQLite database: each encrypted
 * resource (a resource:// URI) with its component and status, "1" when it is encrypted with the
 * online key and "0" with the offline key, and the patches applied to the resources with their
 * backups.
 */
public class ComponentRegistry {

  private final SQLiteDatabase db;

  public ComponentRegistry(Context context) {

    db = context.openOrCreateDatabase("registry.db", Context.MODE_PRIVATE, null);
    db.execSQL("CREATE TABLE IF NOT EXISTS resources "
        + "(uri TEXT PRIMARY KEY, componentId TEXT, status TEXT NOT NULL)");
    db.execSQL("CREATE TABLE IF NOT EXISTS patches "
        + "(componentId TEXT, version TEXT, uri TEXT, backupUri TEXT)");
  }

  /**
   * @return a new set of the ids of the components that have resources with that status
   */
  public Set<String> getComponentsByStatus(String status) {

    return strings("SELECT DISTINCT componentId FROM resources "
        + "WHERE status = ? AND componentId IS NOT NULL", status);
  }

  /**
   * @return the id of the component that the resource belongs to, or null
   */
  public String getComponentId(String uri) {

    return string("SELECT componentId FROM resources WHERE uri = ?", uri);
  }

  /**
   * Records the resource as encrypted, with its component and status.
   */
  public void setResourceStatus(String componentId, String uri, String status) {

    ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("componentId", componentId);
    values.put("status", status);
    db.insertWithOnConflict("resources", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * @return a new set of the URIs of the component's resources
   */
  public Set<String> getComponentResources(String componentId) {

    return strings("SELECT uri FROM resources WHERE componentId = ?", componentId);
  }

  /**
   * @return the version of the last patch before assetVersion that changed the resource, or null
   */
  public String getResourceVersion(String uri, String assetVersion) {

    return string("SELECT version FROM patches WHERE uri = ? AND version <> ? "
        + "ORDER BY rowid DESC LIMIT 1", uri, assetVersion);
  }

  /**
   * @return the status of the resource when it is recorded as encrypted, else null
   */
  public String getEncryptedResource(String uri) {

    return string("SELECT status FROM resources WHERE uri = ?", uri);
  }

  public void insertPatchFileEntry(String componentId, String version, String uri,
      String backupUri) {

    ContentValues values = new ContentValues();
    values.put("componentId", componentId);
    values.put("version", version);
    values.put("uri", uri);
    values.put("backupUri", backupUri);
    db.insert("patches", null, values);
  }

  private Set<String> strings(String sql, String... args) {

    Set<String> values = new HashSet<>();

    try (Cursor cursor = db.rawQuery(sql, args)) {

      while (cursor.moveToNext()) {

        values.add(cursor.getString(0));
      }
    }

    return values;
  }

  private String string(String sql, String... args) {

    try (Cursor cursor = db.rawQuery(sql, args)) {

      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }
}
