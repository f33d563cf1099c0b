package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the tables CardDatabase reads. Card and receipt columns are
 * in the order CardDatabase reads them by position; the config rows it updates are seeded here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wallet.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by every caller within the process.
     */
    private static DatabaseHelper instance;

    private final Context appContext;

    /** One helper per application; a new application (a fresh process) gets its own. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Rebuilt only when a different application context appears.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A schema change needs a higher DATABASE_VERSION and matching steps in onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CardDatabase reads these columns by position, so new columns go at the end.
        db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, cardId INTEGER, cardHint TEXT, "
                + "drawLine TEXT, needCvv INTEGER, cardType TEXT, isDefault INTEGER, method TEXT, imageId INTEGER, "
                + "product TEXT, authed3ds INTEGER, issuer TEXT, allowCnp INTEGER, balance TEXT)");
        // deleted defaults to 0, so inserts may omit it.
        db.execSQL("CREATE TABLE receipts (_id INTEGER PRIMARY KEY AUTOINCREMENT, receiptId INTEGER, "
                + "deleted INTEGER DEFAULT 0, body TEXT, viewed INTEGER, preview1 TEXT, preview2 TEXT, status TEXT, amount TEXT)");
        db.execSQL("CREATE TABLE config (configId INTEGER PRIMARY KEY, configValue INTEGER)");
        db.execSQL("CREATE TABLE card_images (_id INTEGER PRIMARY KEY AUTOINCREMENT, imageId INTEGER, image BLOB)");
        // No key, so duplicate securityId rows are possible.
        db.execSQL("CREATE TABLE security_table (securityId INTEGER, securityData BLOB)");
        // Seeded with 0 because an UPDATE on a missing configId changes no row.
        for (int configId : new int[]{1, 3, 4, 5, 6}) {
            db.execSQL("INSERT INTO config (configId, configValue) VALUES (?, 0)", new Object[]{configId});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
