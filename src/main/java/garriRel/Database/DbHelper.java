/*
 * Creates the schema when the database file is first made, turning a DbHelperCreator enum into SQL
 * by reflection. createFromEnum writes one column for each constant, and createTrigger adds an
 * insert trigger that stamps the timestamp column.
 */
package garriRel.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * The boxed Integer parameter matches the reflective constructor lookup in DatabaseCenter.
     */
    protected DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, Integer version) {
        super(context, name, factory, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Calls the enum's static values() and each constant's getInit by reflection. For Files the
     * result is "CREATE TABLE Files ( FIL_ID INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT
     * NULL,FIL_RemoteUrl CHAR(254) UNIQUE,...)", with the columns in declaration order. Reflection
     * errors are printed, and the closing parenthesis is still added.
     */
    protected String createFromEnum(Class<? extends DatabaseCenter.DbHelperCreator> enumClass) {
        StringBuffer sql = new StringBuffer("CREATE TABLE ");
        sql.append(enumClass.getSimpleName() + " ( ");
        try {
            Method m = enumClass.getDeclaredMethod("values", null);
            if (m != null) {
                Object[] objects = (Object[]) m.invoke(null, null);
                boolean doneFirst = false;
                for (Object obj : objects) {
                    if (doneFirst) sql.append(",");
                    // A constant named _EXTRA adds only its init text, which lets the enum append
                    // a clause that has no column name.
                    if (!obj.toString().equals("_EXTRA")) {
                        sql.append(obj.toString());
                        sql.append(" ");
                    }
                    Method mObj = enumClass.getDeclaredMethod("getInit", null);
                    if (mObj != null) {
                        String initString = (String) mObj.invoke(obj, null);
                        sql.append(initString);
                    }
                    doneFirst = true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Searches the public fields, which for an enum include its constants, for the first name
     * ending in TMS and then the first ending in ID. For Files this gives "CREATE TRIGGER
     * TMS_Files AFTER INSERT ON Files BEGIN UPDATE Files SET FIL_TMS = datetime('now') WHERE
     * FIL_ID = new.FIL_ID; END;". If either field is missing, it returns an empty string.
     */
    protected String createTrigger(Class<? extends DatabaseCenter.DbHelperCreator> enumClass) {
        String name = enumClass.getSimpleName();
        Field[] fields = enumClass.getFields();
        String tmsField = "";
        String ID = "";
        for (Field field : fields) {
            if (field.getName().endsWith("TMS")) {
                tmsField = field.getName();
                break;
            }
        }
        if (!tmsField.equals("")) {
            for (Field field : fields) {
                if (field.getName().endsWith("ID")) {
                    ID = field.getName();
                    break;
                }
            }
            if (!ID.equals("")) {
                return "CREATE TRIGGER TMS_" + name + " AFTER INSERT ON " + name + " BEGIN UPDATE " + name + " SET " + tmsField + " = datetime('now') WHERE " + ID + " = new." + ID + "; END;";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Runs once when the database file is first created; only the Files table and its timestamp
     * trigger are made, and failures are swallowed, leaving the database without tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            List<String> queryes = new ArrayList<String>();
            queryes.add(createFromEnum(DatabaseCenter.Files.class));
            // The trigger is added after the table it refers to, because CREATE TRIGGER needs that
            // table to exist already.
            queryes.add(createTrigger(DatabaseCenter.Files.class));
            for (String query : queryes) {
                db.execSQL(query);
            }

        } catch (Exception e) {

        }
    }

}
