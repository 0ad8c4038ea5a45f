/*
 * Gives the whole process one shared SQLite connection. The first getInstance call, or a subclass
 * constructor, builds a DbHelper by reflection and opens a writable database, and every query
 * method then uses that connection. The Files enum also serves as the schema of the Files table:
 * its constants name the columns, and their init strings give the column definitions that DbHelper
 * turns into CREATE TABLE. The methods here map content requests to local paths in that table and
 * wrap raw SQL, transactions and sequence lookups.
 */
package garriRel.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garriRel.ContentCenter.ContentRequest;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.RGBColor;

import java.util.Timer;

import org.json.JSONArray;

public class DatabaseCenter {

    private static final String DB_NAME = "GarleNo.data";
    public static final int DB_VERSION = 1;
    protected static DatabaseCenter instance = null;
    private final SQLiteDatabase connection;
    private DbHelper databaseHelper;
    private int currentTransactionID = -1;
    private Timer transactionTimeoutTimer = null;

    public static boolean hasBeenInstanciated() {
        return instance != null;
    }

    /**
     * The constructor stores itself in instance, so the result of new is not kept here. The method
     * is synchronized so that two threads cannot build two connections.
     */
    public static synchronized DatabaseCenter getInstance() {
        if (instance == null) new DatabaseCenter();
        return instance;
    }

    protected DatabaseCenter() {
        this(DbHelper.class);
    }

    /**
     * Subclasses can pass their own DbHelper subclass, which must declare a (Context, String,
     * CursorFactory, Integer) constructor with a boxed Integer, because getDeclaredConstructor
     * matches those exact types. Opening the writable database runs DbHelper.onCreate when the
     * database file does not exist yet.
     */
    protected DatabaseCenter(Class<? extends DbHelper> databaseHelperClass) {
        instance = this;
        try {
            databaseHelper = databaseHelperClass.getDeclaredConstructor(Context.class, String.class, SQLiteDatabase.CursorFactory.class, Integer.class).newInstance(UniversalGetter.getContext(), DB_NAME, null, DB_VERSION);
        } catch (Exception e) {
            databaseHelper = null;
            e.printStackTrace();
        }
        connection = databaseHelper.getWritableDatabase();
    }

    public enum Files implements DbHelperCreator {
        FIL_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), FIL_RemoteUrl("CHAR(254) UNIQUE"), FIL_LocalPath("CHAR(254) UNIQUE"), FIL_MIME("VARCHAR(50)"), FIL_TMS("DATETIME");

        public String init = "";

        Files(String init) {
            this.init = init;
        }

        @Override
        public String getInit() {
            return init;
        }
    }

    public interface DbHelperCreator {
        String getInit();
    }

    public Cursor retrieveFilesLocations() {
        String sql = "SELECT * FROM " + Files.class.getSimpleName();
        return connection.rawQuery(sql, null);
    }

    public void setLocalFilePath(ContentRequest request, String localPath) {
        // FIL_RemoteUrl and FIL_LocalPath are UNIQUE, so saving a URL that is already stored
        // replaces that row instead of adding a new one. FIL_TMS is left for the insert trigger to
        // fill.
        String sql = "INSERT OR REPLACE INTO " + Files.class.getSimpleName() + " (" + Files.FIL_LocalPath + "," + Files.FIL_RemoteUrl + "," +  Files.FIL_MIME + ")" + "VALUES(?,?,?)";
        connection.execSQL(sql, new String[]{localPath, request.url, request.mime.toString()});
    }

    public void removeLocalFilePath(ContentRequest request) {
        String sql = "DELETE FROM " + Files.class.getSimpleName() + " WHERE " + Files.FIL_RemoteUrl + "= ? AND " + Files.FIL_MIME + " = ?";
        connection.execSQL(sql, new String[]{request.url, request.mime.toString()});
    }

    public enum ClassesEnum {
        STRING(String.class), RGBCOLOR(RGBColor.class), INTEGER(Integer.class), FLOAT(Float.class), DOUBLE(Double.class), JSONARRAY(JSONArray.class), LONG(Long.class);
        private Class enumClass = null;

        private ClassesEnum(Class c) {
            enumClass = c;
        }

        /**
         * Resolves a fully qualified class name to its constant: for example, "java.lang.Integer"
         * gives INTEGER. Unknown names and classes that are not in the list, such as
         * "java.util.Date", both fall back to STRING.
         */
        public static ClassesEnum getClassEnumFromString(String enumStringClass) {
            Class currentSettingClass;
            try {
                currentSettingClass = Class.forName(enumStringClass);
            } catch (ClassNotFoundException e) {
                currentSettingClass = String.class;
            }
            for (ClassesEnum ce : ClassesEnum.values()) {
                if (ce.getInnerClass().equals(currentSettingClass)) return ce;
            }
            return ClassesEnum.STRING;
        }

        public Class getInnerClass() {
            return enumClass;
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return connection.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        connection.execSQL(sql, bindArgs);
    }

    /**
     * sqlite_sequence has a row only for AUTOINCREMENT tables that have had an insert, so in every
     * other case this returns 0.
     */
    public long getLastInsertId(String tableName) {
        long index = 0;
        Cursor cursor = connection.query("sqlite_sequence", new String[]{"seq"}, "name = ?", new String[]{tableName}, null, null, null, null);
        if (cursor.moveToFirst()) index = cursor.getLong(cursor.getColumnIndex("seq"));
        cursor.close();
        return index;
    }

    public void beginTransaction() {
        connection.beginTransaction();
    }

    /**
     * Must follow beginTransaction; ending without setTransactionSuccessful rolls back everything
     * done since the transaction began.
     */
    public void endTransaction(boolean success) {
        if (success) connection.setTransactionSuccessful();
        connection.endTransaction();
    }

    public long getLastUpdate(Class x, Object id) {
        return 0;
    }

    public void saveOrUpdate(Object object) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }
}
