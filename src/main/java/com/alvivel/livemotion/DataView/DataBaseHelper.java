/*
 * Keeps the app's projects and their points in two SQLite tables, linked by the points' project_id
 * column. Every public method opens the database through the overridden getters, which first give
 * the helper a usable context and then let SQLiteOpenHelper create or open the file. Writes turn a
 * Projecto or Ponto into column values with projectValues or pointValues. Reads go through
 * readProject, which loads one project row and then all of its points.
 */
package com.alvivel.livemotion.DataView;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvivel.livemotion.myPonto.Ponto;
import com.alvivel.livemotion.myPonto.Projecto;

import java.io.ByteArrayOutputStream;

/**
 * The app's database: the projects and their points. One instance serves the whole app.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "livemotion.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created once, under the class lock, by the first getInstance call; the context of that first
     * call is the one kept, and contexts passed later are ignored.
     */
    private static DataBaseHelper instance;
    private final AppContext appContext;

    /**
     * getInstance is called from a field initializer, before the activity has a base context, so
     * the context is kept as it is and its application context is taken when the database is
     * first opened.
     */
    private static class AppContext extends ContextWrapper {
        private final Context origin;

        AppContext(Context origin) {
            // The wrapper starts with no base context, and resolve attaches one only while none is
            // set, so the first application context stays attached.
            super(null);
            this.origin = origin;
        }

        void resolve() {
            if (getBaseContext() == null) {
                attachBaseContext(origin.getApplicationContext());
            }
        }
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DataBaseHelper(new AppContext(context));
        }
        return instance;
    }

    private DataBaseHelper(AppContext context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Must run before super opens the database, because SQLiteOpenHelper reaches the context
        // only when it first opens the file.
        appContext.resolve();
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        appContext.resolve();
        return super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing ties points to projects at the database level, so deleteProject removes a
        // project's points itself; fixo holds 0 or 1, and mask holds PNG bytes or NULL.
        db.execSQL("CREATE TABLE projects (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image_path TEXT,"
                + " mask BLOB, scale REAL, max_size INTEGER, frame INTEGER)");
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER,"
                + " x REAL, y REAL, dest_x REAL, dest_y REAL, fixo INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertProject(Projecto projecto) {
        // Returns the new row id, or -1 when the insert fails; the id is not written back into
        // projecto.
        return getWritableDatabase().insert("projects", null, projectValues(projecto));
    }

    public void updateProject(Projecto projecto) {
        // Rewrites only the project row matched by its id; its points are saved one by one through
        // insertPoint and updatePoint.
        getWritableDatabase().update("projects", projectValues(projecto), "id = ?",
                new String[]{String.valueOf(projecto.getId())});
    }

    public void deleteProject(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Points go first, then the project row, as two separate deletes.
        db.delete("points", "project_id = ?", new String[]{String.valueOf(id)});
        db.delete("projects", "id = ?", new String[]{String.valueOf(id)});
    }

    public long insertPoint(long projectId, Ponto ponto) {
        ContentValues values = pointValues(ponto);
        // Added here rather than in pointValues, so that updatePoint can reuse those values
        // without touching which project owns the point.
        values.put("project_id", projectId);
        return getWritableDatabase().insert("points", null, values);
    }

    public void updatePoint(Ponto ponto) {
        getWritableDatabase().update("points", pointValues(ponto), "id = ?",
                new String[]{String.valueOf(ponto.getId())});
    }

    /** The project with its points, or null when there is none with that id. */
    public Projecto getProject(long id) {
        return readProject("id = ?", new String[]{String.valueOf(id)});
    }

    /** The project with the lowest id, or null when there is none. */
    public Projecto getFirstProject() {
        // With no filter, ordering by id with a limit of 1 yields the lowest id.
        return readProject(null, null);
    }

    private Projecto readProject(String where, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Projecto projecto = null;
        // The column indexes read below (0 to 6) follow the order of this array.
        Cursor c = db.query("projects", new String[]{"id", "name", "image_path", "mask", "scale", "max_size", "frame"},
                where, args, null, null, "id", "1");
        try {
            if (c.moveToFirst()) {
                projecto = new Projecto(c.getString(1), null, c.getString(2));
                projecto.setId(c.getLong(0));
                byte[] mask = c.getBlob(3);
                // A NULL mask column leaves the project's mask unset.
                if (mask != null) {
                    projecto.setMaskBitmap(BitmapFactory.decodeByteArray(mask, 0, mask.length));
                }
                projecto.setScale(c.getFloat(4));
                projecto.setMaxSize(c.getInt(5));
                projecto.setFrame(c.getInt(6));
            }
        } finally {
            // Closed in finally, so the points query below never runs while this cursor is open,
            // even when reading a column throws.
            c.close();
        }
        if (projecto != null) {
            Cursor p = db.query("points", new String[]{"id", "x", "y", "dest_x", "dest_y", "fixo"}, "project_id = ?",
                    new String[]{String.valueOf(projecto.getId())}, null, null, "id");
            try {
                while (p.moveToNext()) {
                    // Column 5 is fixo, stored as 0 or 1 and read back as a boolean; columns 1 and
                    // 2 are the origin.
                    Ponto ponto = new Ponto(p.getFloat(1), p.getFloat(2), p.getInt(5) != 0);
                    ponto.setId(p.getLong(0));
                    ponto.setDestination(p.getFloat(3), p.getFloat(4));
                    // Points are appended in ascending id order, so they come back in the order
                    // they were inserted.
                    projecto.getPoints().add(ponto);
                }
            } finally {
                p.close();
            }
        }
        return projecto;
    }

    private static ContentValues projectValues(Projecto projecto) {
        ContentValues values = new ContentValues();
        values.put("name", projecto.getName());
        values.put("image_path", projecto.getImagePath());
        Bitmap mask = projecto.getMaskBitmap();
        if (mask != null) {
            // The mask is stored as PNG bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so a stored mask decodes back to the same pixels; the quality value
            // does not apply to PNG.
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("mask", out.toByteArray());
        } else {
            // Writing NULL explicitly means updateProject clears a mask that was stored earlier.
            values.putNull("mask");
        }
        values.put("scale", projecto.getScale());
        values.put("max_size", projecto.getMaxSize());
        values.put("frame", projecto.getFrame());
        return values;
    }

    private static ContentValues pointValues(Ponto ponto) {
        ContentValues values = new ContentValues();
        values.put("x", ponto.getX());
        values.put("y", ponto.getY());
        values.put("dest_x", ponto.getDestX());
        values.put("dest_y", ponto.getDestY());
        // Stored as 1 or 0, matching the != 0 test in readProject.
        values.put("fixo", ponto.isFixo() ? 1 : 0);
        return values;
    }
}
