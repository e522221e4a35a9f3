package assistant.android.batman.assistanttouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import assistant.android.batman.assistanttouch.model.SecuredApp;
import assistant.android.batman.assistanttouch.util.DebugLog;

import java.util.ArrayList;

/**
 * Reads and writes Secured_Apps. After the first getAll or store that reads the table, the list is
 * kept in memory and the table is not read again.
 */
public class SecuredAppStore {

    private SQLiteDatabase database = null;
    private SecuredAppsDbHelper dbHelper;
    private ArrayList<SecuredApp> cache = null;
    private String tag = "SecuredAppStore";

    public SecuredAppStore(Context context){
        this.dbHelper = new SecuredAppsDbHelper(context);
    }

    private void openDatabase() {
        try{
            database = dbHelper.getWritableDatabase();
        }catch (Exception e) {
            DebugLog.error(tag, "open Exception: "+e);
        }
    }

    /**
     * Creates the cache before querying. A failed query returns the empty or partial list without
     * keeping it, so the next call queries again. Callers get the cache object itself.
     */
    public ArrayList<SecuredApp> getAll() {
        if(cache == null){
            cache = new ArrayList<SecuredApp>();
            try{
                openDatabase();
                database.beginTransaction();
                String[] columns = null;
                String selection = null;
                String[] selectionArgs = null;
                String groupBy = null;
                String having = null;
                String orderBy = null;

                Cursor cursor = database.query( "Secured_Apps", columns, selection, selectionArgs, groupBy, having, orderBy);
                if(cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int idx_pkg = cursor.getColumnIndex("app_package");
                        String pkgName = cursor.getString(idx_pkg);
                        int idx_name = cursor.getColumnIndex("app_name");
                        String appName = cursor.getString(idx_name);
                        int idx_position = cursor.getColumnIndex("app_position");
                        // app_position is declared as text but is read as an int.
                        int position = cursor.getInt(idx_position);

                        SecuredApp app = new SecuredApp(appName, pkgName, position, null);
                        cache.add(app);
                        cursor.moveToNext();
                    }

                    cursor.close();
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            }catch(Exception e){
                DebugLog.error(tag, "getAll Exception: "+e);
                // A failed read is not kept, so the next call reads the table again.
                ArrayList<SecuredApp> partial = cache;
                cache = null;
                return partial;
            } finally {
                // Closes the database after every call. openDatabase reopens it the next time.
                if(database != null)
                    database.close();
            }

            return cache;

        }
        else{
            return cache;

        }
    }

    /**
     * Adds one row and appends the app to the cache. If the cache does not exist yet, getAll
     * fills it from the table first, so a later getAll returns the stored apps and this one.
     */
    public void store(SecuredApp app) {

        if(cache == null)
            getAll();

        try{
            openDatabase();

            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("app_name", app.getAppName());
            values.put("app_package", app.getPackageName());
            values.put("app_position", app.getPosition());
            database.insert("Secured_Apps", null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
            // The app is cached only after the insert transaction has ended without throwing.
            cache.add(app);

        }catch(Exception e) {
            DebugLog.error(tag, " store Exception: "+e);
        } finally {
            if(database != null)
                database.close();
        }
    }
}
