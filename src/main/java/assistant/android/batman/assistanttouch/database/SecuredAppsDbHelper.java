/*
 * Creates and upgrades the AppPosition.db SQLite file that SecuredAppStore reads and writes. On
 * first open it makes two tables, Secured_Apps and Stage_Items, with the same columns
 * TouchItemsDbHelper gives its own file. Its version comes from its own static field, not
 * DatabaseVersion.version.
 */
package assistant.android.batman.assistanttouch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import assistant.android.batman.assistanttouch.util.DebugLog;

public class SecuredAppsDbHelper extends SQLiteOpenHelper {

    private String tag = "AppPositionDbHelper";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops both tables
     * and so deletes every stored row.
     */
    public static int version = 1;

    public SecuredAppsDbHelper(Context context) {
        super(context, "AppPosition.db", null, version );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // app_position is declared text, so SQLite stores the int put by SecuredAppStore as text,
        // and the cursor's getInt converts it back on read.
        String query = "CREATE TABLE Secured_Apps(_id INTEGER PRIMARY KEY autoincrement,app_name text " +
                ",app_package text " +
                ",app_position text " +
                ")";
        DebugLog.debug(tag, "SQL: "+query);
        db.execSQL(query);
        String query1 = "CREATE TABLE Stage_Items(_id INTEGER PRIMARY KEY autoincrement,touchItem_id text " +
                ",touchItem_resource int " +
                ",touchItem_stage text " +
                ",touchItem_position text " +
                ")";

        db.execSQL(query1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the version rises. It drops both tables and then reruns onCreate.
        if(newVersion > oldVersion) {
            String query = "DROP TABLE IF EXISTS Secured_Apps";
            db.execSQL(query);
            db.execSQL("DROP TABLE IF EXISTS Stage_Items");
            onCreate(db);
            db.setVersion(newVersion);
        }

    }
}
