package com.alvivel.livemotion.controllers;

import android.graphics.Bitmap;

import com.alvivel.livemotion.myPonto.Ponto;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit history: each entry keeps copies of the points an edit made or changed, or the mask
 * before and after a stroke. Nothing reads it back yet: there is no undo.
 */
public class Hist_control {
    private static Hist_control instance;
    private final List<Entry> entries = new ArrayList<>();

    /** One edit. */
    public static class Entry {
        public final List<Ponto> points = new ArrayList<>();
        public final boolean created;
        public final Bitmap maskBefore;
        public final Bitmap maskAfter;

        Entry(List<Ponto> points, boolean created, Bitmap maskBefore, Bitmap maskAfter) {
            for (Ponto ponto : points) {
                this.points.add(new Ponto(ponto));
            }
            this.created = created;
            this.maskBefore = maskBefore;
            this.maskAfter = maskAfter;
        }
    }

    public static synchronized Hist_control getInstance() {
        if (instance == null) {
            instance = new Hist_control();
        }
        return instance;
    }

    public void clear() {
        entries.clear();
    }

    public void addPoint(Ponto ponto, boolean created) {
        List<Ponto> points = new ArrayList<>();
        points.add(ponto);
        addPoints(points, created);
    }

    public void addPoints(List<Ponto> points, boolean created) {
        entries.add(new Entry(points, created, null, null));
    }

    /** painted is true for a freeze stroke, false for an erase. */
    public void addMaskChange(Bitmap before, Bitmap after, boolean painted) {
        entries.add(new Entry(new ArrayList<Ponto>(), painted, before,
                after == null ? null : after.copy(Bitmap.Config.ARGB_8888, false)));
    }
}
