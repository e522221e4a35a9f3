/*
 * Opens TouchItemsPosition.db at DatabaseVersion.version; TouchItemStore reads and writes this
 * file. On first open SQLiteOpenHelper calls onCreate, which makes Stage_Items and Secured_Apps
 * with the same columns SecuredAppsDbHelper uses for its own file. A higher version number
 * triggers onUpgrade, which rebuilds both tables empty.
 */
package assistant.android.batman.assistanttouch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import assistant.android.batman.assistanttouch.util.DebugLog;

public class TouchItemsDbHelper extends SQLiteOpenHelper {

    Context context;
    public static boolean torchOn = false;

    public TouchItemsDbHelper(Context context) {
        super(context, "TouchItemsPosition.db", null, DatabaseVersion.version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // touchItem_position is declared text, so loadStage turns it back into a number with
        // Integer.parseInt. touchItem_resource is written by TouchItemStore, but loadStage takes
        // the icons from iconResources instead.
        String query0 = "CREATE TABLE Stage_Items(_id INTEGER PRIMARY KEY autoincrement,touchItem_id text " +
                ",touchItem_resource int " +
                ",touchItem_stage text " +
                ",touchItem_position text " +
                ")";
        DebugLog.debug("TouchItemPosition", "SQLiteDatabase: "+query0);
        db.execSQL(query0);
        String query1 = "CREATE TABLE Secured_Apps(_id INTEGER PRIMARY KEY autoincrement,app_name text " +
                ",app_package text " +
                ",app_position text " +
                ")";
        db.execSQL(query1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when DatabaseVersion.version rises above the stored version. It drops both
        // tables and then runs onCreate, which creates them again.
        if(newVersion > oldVersion) {
            String query0 = "DROP TABLE IF EXISTS Stage_Items";
            db.execSQL(query0);
            db.execSQL("DROP TABLE IF EXISTS Secured_Apps");
            onCreate(db);
            db.setVersion(newVersion);
        }

    }
}
