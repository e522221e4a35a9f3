package assistant.android.batman.assistanttouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import assistant.android.batman.assistanttouch.model.SecuredApp;
import assistant.android.batman.assistanttouch.util.DebugLog;

import java.util.ArrayList;

/**
 * Reads and writes Secured_Apps. After the first getAll or store, the list is kept in memory and
 * the table is not read again.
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
     * Creates the cache before querying. A failed query still leaves an empty or partial list
     * cached, and that list is returned from then on. Callers get the cache object itself.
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
            } finally {
                // Closes the database after every call. openDatabase reopens it the next time.
                database.close();
            }

            return cache;

        }
        else{
            return cache;

        }
    }

    /**
     * Adds one row and appends the app to the cache. If the cache does not exist yet, it is
     * created here. A later getAll then returns only the apps stored through this instance.
     */
    public void store(SecuredApp app) {

        if(cache == null)
            cache = new ArrayList<SecuredApp>();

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
            database.close();
        }
    }
}
