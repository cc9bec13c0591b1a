package com.alvivel.livemotion.myPonto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvivel.livemotion.DataView.DataBaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A project: a photo kept in the projects folder, its points, its freeze mask and the frame it
 * shows. It travels between screens as a Serializable, so the bitmaps are transient and are
 * loaded again from the file and the database.
 */
public class Projecto implements Serializable {
    private long id = -1;
    private String name;
    private String imagePath;
    /** The factor the mask is stored at. */
    private float scale = 0.5f;
    private int maxSize;
    private int frame;
    private List<Ponto> points = new ArrayList<>();
    private transient Bitmap bitmap;
    private transient Bitmap maskBitmap;

    public Projecto(String name, Bitmap bitmap, String imagePath) {
        this.name = name;
        this.bitmap = bitmap;
        this.imagePath = imagePath;
    }

    /** Decodes the photo from its file; true when it loaded. */
    public boolean loadBitmap(Context context, DataBaseHelper db) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath, options);
        return bitmap != null;
    }

    public void insert(DataBaseHelper db) {
        id = db.insertProject(this);
    }

    public void update(DataBaseHelper db) {
        db.updateProject(this);
    }

    /** Reads this project's fields and points back from the database. */
    public void reload(DataBaseHelper db) {
        Projecto stored = db.getProject(id);
        if (stored != null) {
            name = stored.name;
            imagePath = stored.imagePath;
            scale = stored.scale;
            maxSize = stored.maxSize;
            frame = stored.frame;
            maskBitmap = stored.maskBitmap;
            points = stored.points;
        }
    }

    public void delete(DataBaseHelper db) {
        db.deleteProject(id);
    }

    public void insertPoint(DataBaseHelper db, Ponto ponto) {
        ponto.setId(db.insertPoint(id, ponto));
        points.add(ponto);
    }

    public void updatePoint(DataBaseHelper db, Ponto ponto) {
        db.updatePoint(ponto);
    }

    public void updatePoints(DataBaseHelper db, List<Ponto> pontos) {
        for (Ponto ponto : pontos) {
            db.updatePoint(ponto);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public List<Ponto> getPoints() {
        return points;
    }
}
