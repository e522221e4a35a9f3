/*
 * Holds the schema version TouchItemsDbHelper opens its database with.
 */
package assistant.android.batman.assistanttouch.database;

public class DatabaseVersion {
    public static int version = 1;
}
