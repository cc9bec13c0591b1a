package com.alvivel.livemotion;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivel.livemotion.DataView.DataBaseHelper;
import com.alvivel.livemotion.controllers.Anim_control;
import com.alvivel.livemotion.controllers.AppInitializer;
import com.alvivel.livemotion.myPonto.Projecto;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The save screen: renders the project the editor passes as a looping animated GIF in
 * Pictures/&lt;app_name&gt;, then shows its first frame and where it was written.
 */
public class SaveActivity extends AppCompatActivity {

    /** Intent extra holding the (Serializable) Projecto to save. */
    public static final String EXTRA_PROJECT = "com.alvivel.livemotion.EXTRA_PROJECT";
    /** Longest side, in pixels, of an image opened in the editor. */
    public static final int MAX_IMAGE_SIZE = 1080;

    /** Longest side of the saved GIF. */
    private static final int GIF_SIZE = 480;
    private static final int FRAME_DELAY_MS = 40;
    /** 4x4 ordered-dither thresholds (0..15). */
    private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

    private ImageView preview;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        preview = findViewById(R.id.save_preview);
        status = findViewById(R.id.save_status);
        status.setText(R.string.saving);
        new SaveTask((Projecto) getIntent().getSerializableExtra(EXTRA_PROJECT)).execute();
    }

    /** The bar's back arrow returns to the editor, as Back does. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Reloads the project, renders its frames and writes the GIF off the main thread. */
    class SaveTask extends AsyncTask<Void, Void, File> {
        private final Projecto passed;
        private Bitmap firstFrame;
        private Exception error;

        SaveTask(Projecto passed) {
            this.passed = passed;
        }

        @Override
        protected File doInBackground(Void... params) {
            File file = null;
            try {
                DataBaseHelper db = DataBaseHelper.getInstance(SaveActivity.this);
                Projecto projecto = db.getProject(passed.getId());
                if (projecto == null) {
                    projecto = passed;
                }
                if (!projecto.loadBitmap(SaveActivity.this, db)) {
                    throw new IOException(getString(R.string.load_image_fail));
                }
                File dir = AppInitializer.getSavedDir(SaveActivity.this);
                dir.mkdirs();
                file = new File(dir, getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".gif");
                writeGif(Anim_control.create(projecto), file);
                MediaScannerConnection.scanFile(SaveActivity.this,
                        new String[] { file.getAbsolutePath() }, new String[] { "image/gif" }, null);
                return file;
            } catch (Exception e) {
                if (file != null) {
                    file.delete();
                }
                error = e;
                return null;
            }
        }

        /** Every frame of the loop, smooth and without markers, scaled to at most GIF_SIZE. */
        private void writeGif(Anim_control anim, File file) throws IOException {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                GifEncoder encoder = null;
                ImageOptions options = new ImageOptions().setDelay(FRAME_DELAY_MS, TimeUnit.MILLISECONDS);
                for (int i = 0; i < Anim_control.FRAMES; i++) {
                    Bitmap frame = anim.renderFrame(i, true);
                    float scale = Math.min(1f, (float) GIF_SIZE / Math.max(frame.getWidth(), frame.getHeight()));
                    int w = Math.max(1, Math.round(frame.getWidth() * scale));
                    int h = Math.max(1, Math.round(frame.getHeight() * scale));
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
                    if (encoder == null) {
                        encoder = new GifEncoder(out, w, h, 0); // 0 = loop forever
                        firstFrame = scaled.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    int[] pixels = new int[w * h];
                    scaled.getPixels(pixels, 0, w, 0, 0, w, h);
                    reduceColors(pixels, w);
                    encoder.addImage(pixels, w, options);
                }
                encoder.finishEncoding();
            } finally {
                out.close();
            }
        }

        /**
         * Ordered-dithers the pixels onto a fixed 6x7x6 colour cube (252 colours), so the encoder
         * skips its own per-frame quantizing (minutes for 30 photo frames) and colours do not flicker.
         */
        private void reduceColors(int[] pixels, int w) {
            for (int i = 0; i < pixels.length; i++) {
                int d = BAYER[(i / w % 4) * 4 + i % w % 4];
                int c = pixels[i];
                pixels[i] = level(c >> 16 & 255, 5, d) << 16 | level(c >> 8 & 255, 6, d) << 8 | level(c & 255, 5, d);
            }
        }

        /** v (0..255) rounded to one of steps + 1 levels, the threshold d (0..15) deciding. */
        private int level(int v, int steps, int d) {
            return (v * steps * 32 + (2 * d + 1) * 255) / (255 * 32) * 255 / steps;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                status.setText(error.getMessage() != null ? error.getMessage() : error.toString());
                return;
            }
            preview.setImageBitmap(firstFrame);
            status.setText(getString(R.string.saved, file.getAbsolutePath()));
        }
    }
}
