/*
 * Maps IdentityObject subclasses onto tables of one SQLite database. Reads build objects by
 * reflection from the matching rows, and writes delete the matching rows and insert new ones in
 * one transaction. Each table is created the first time its class is used after Open. Open must
 * run before any other call, because every method uses db. Reads and SetObject run on the caller's
 * thread, while SetListAsync and the closing of a replaced database go to one background writer,
 * so those jobs run in the order they were submitted.
 */
package ru.telrolio.core_lib.Store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * The app's SQLite store: a table per stored class, a TEXT column per public field. The where
 * clauses are the callers' own, their values go as parameters.
 */
public class StoreBase {
    /**
     * The application context that the current db belongs to; Open compares against it by
     * identity.
     */
    private static Context app;
    private static SQLiteDatabase db;
    /**
     * Simple class names whose CREATE TABLE has already run against the current db.
     */
    private static final Set<String> tables = new HashSet<>();
    /**
     * A single thread, so queued writes and closes never overlap and run in submission order.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Finds each "column = ?" term in a where clause; group 1 is the column name, e.g. " accountId
     * = ? " gives accountId.
     */
    private static final Pattern CLAUSE_COLUMN = Pattern.compile("(\\w+)\\s*=\\s*\\?");

    /**
     * Opens the store of the running application; a new application gets its own database.
     */
    public static synchronized void Open(Context ctx) {
        Context a = ctx.getApplicationContext();
        // With the same application context, the open database and the known tables are kept.
        if (a == app) return;
        app = a;
        final SQLiteDatabase old = db;
        // The close is queued on the writer rather than done here, so list writes already queued
        // against the old database finish before it closes.
        if (old != null) writer.execute(old::close);
        db = a.openOrCreateDatabase("store.db", Context.MODE_PRIVATE, null);
        // The new database may lack tables made before, so table() creates each one again on its
        // next use.
        tables.clear();
    }

    /** The first row that matches, or null. */
    public static IdentityObject GetObject(Class<? extends IdentityObject> cls, String where, String[] args) {
        ArrayList<IdentityObject> lst = query(cls, where, args, " LIMIT 1");
        return lst.isEmpty() ? null : lst.get(0);
    }

    /** Every row that matches, in the order they were stored. */
    public static ArrayList<IdentityObject> GetObjectList(Class<? extends IdentityObject> cls, String where, String[] args) {
        return query(cls, where, args, "");
    }

    /** Replaces the rows that match with obj, or adds it when none does. */
    public static void SetObject(Class<? extends IdentityObject> cls, IdentityObject obj, String where, String[] args) {
        List<IdentityObject> one = new ArrayList<>();
        one.add(obj);
        write(db, table(cls), values(cls, one, where, args), where, args);
    }

    /**
     * Off the main thread, replaces every row that matches with the list. Each row is stored under
     * the clause's values, so the same clause reads the list back.
     */
    public static void SetListAsync(Class<? extends IdentityObject> cls, List<? extends IdentityObject> list, String where, String[] args) {
        final String t = table(cls);
        final List<ContentValues> rows = values(cls, list, where, args);
        final SQLiteDatabase target = db;
        writer.execute(() -> write(target, t, rows, where, args));
    }

    /**
     * The delete and the inserts commit together. If anything throws, endTransaction runs without
     * success and the delete is rolled back as well.
     */
    private static void write(SQLiteDatabase target, String t, List<ContentValues> rows, String where, String[] args) {
        target.beginTransaction();
        try {
            target.delete(t, where, args);
            for (ContentValues cv : rows) target.insert(t, null, cv);
            target.setTransactionSuccessful();
        } finally {
            target.endTransaction();
        }
    }

    private static ArrayList<IdentityObject> query(Class<? extends IdentityObject> cls, String where, String[] args, String limit) {
        ArrayList<IdentityObject> res = new ArrayList<>();
        // The where text goes into the SQL as is and must not be empty; its values are bound from
        // args. Rows come back in rowid order, and limit is " LIMIT 1" or "".
        try (Cursor c = db.rawQuery("SELECT * FROM \"" + table(cls) + "\" WHERE " + where + " ORDER BY rowid" + limit, args)) {
            while (c.moveToNext()) {
                // The class needs a no-argument constructor that can be called; otherwise the
                // failure surfaces as IllegalStateException.
                IdentityObject obj = cls.getDeclaredConstructor().newInstance();
                for (Field f : fields(cls)) {
                    // A field added after its table was created has no column and keeps its
                    // default.
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0) setField(obj, f, c.getString(i));
                }
                res.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    private static List<ContentValues> values(Class<? extends IdentityObject> cls, List<? extends IdentityObject> list, String where, String[] args) {
        List<ContentValues> rows = new ArrayList<>();
        ContentValues clause = new ContentValues();
        Matcher m = CLAUSE_COLUMN.matcher(where);
        // The n-th "= ?" term is paired with args[n], so the terms must come in argument order.
        // For example, " KeyType = ? " with {"rate_us"} puts KeyType=rate_us into every row.
        for (int i = 0; m.find() && i < args.length; i++) clause.put(m.group(1), args[i]);
        List<Field> columns = fields(cls);
        for (IdentityObject obj : list) {
            ContentValues cv = new ContentValues();
            try {
                for (Field f : columns) cv.put(f.getName(), toText(f.get(obj)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Clause values go in last and override field values, so every row matches the where
            // clause it was written under and the same clause reads it back.
            cv.putAll(clause);
            rows.add(cv);
        }
        return rows;
    }

    /**
     * synchronized guards tables, because table() is reached from both the caller's thread and
     * SetListAsync.
     */
    private static synchronized String table(Class<? extends IdentityObject> cls) {
        String t = cls.getSimpleName();
        // add returns true only the first time, so CREATE TABLE runs once per class for each
        // opened database.
        if (tables.add(t)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + t + "\" (");
            // Each public instance field becomes a quoted TEXT column. setCharAt turns the
            // trailing comma into ")", so the class needs at least one such field.
            for (Field f : fields(cls)) sql.append('"').append(f.getName()).append("\" TEXT,");
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
        }
        return t;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> res = new ArrayList<>();
        // getFields also returns public fields inherited from superclasses.
        for (Field f : cls.getFields())
            if (!Modifier.isStatic(f.getModifiers())) res.add(f);
        return res;
    }

    /**
     * A Date is stored as epoch milliseconds, a Boolean as "1" or "0", an enum by its name, and
     * anything else through String.valueOf. A null value stays SQL NULL.
     */
    private static String toText(Object v) {
        if (v == null) return null;
        if (v instanceof Date) return String.valueOf(((Date) v).getTime());
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Enum) return ((Enum<?>) v).name();
        return String.valueOf(v);
    }

    /**
     * Reverses toText according to the field's declared type. Types other than int, double,
     * boolean, Date and enums receive the raw string.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setField(Object obj, Field f, String s) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (s == null) {
            // A NULL column leaves a primitive field at its default, e.g. false for a boolean.
            if (!t.isPrimitive()) f.set(obj, null);
        } else if (t == int.class) f.setInt(obj, Integer.parseInt(s));
        else if (t == double.class) f.setDouble(obj, Double.parseDouble(s));
        else if (t == boolean.class) f.setBoolean(obj, s.equals("1"));
        else if (t == Date.class) f.set(obj, new Date(Long.parseLong(s)));
        else if (t.isEnum()) f.set(obj, Enum.valueOf((Class) t, s));
        else f.set(obj, s);
    }
}
