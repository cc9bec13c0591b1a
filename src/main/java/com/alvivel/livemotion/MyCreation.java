package com.alvivel.livemotion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivel.livemotion.controllers.AppInitializer;
import com.alvivel.livemotion.controllers.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "My work": a grid of the GIFs saved in Pictures/&lt;app_name&gt;, newest first, each shown as a
 * thumbnail of its first frame with its file name; a line of text when there are none.
 */
public class MyCreation extends AppCompatActivity {

    private static final int THUMB_DP = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        setTitle(R.string.my_work);
        List<File> files = listCreations();
        GridView grid = findViewById(R.id.grid);
        TextView empty = findViewById(R.id.empty);
        grid.setAdapter(new CreationAdapter(files));
        grid.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The .gif files of the saved folder, newest first (by last modified, then by name). */
    private List<File> listCreations() {
        File[] found = AppInitializer.getSavedDir(this).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().toLowerCase().endsWith(".gif");
            }
        });
        List<File> files = found == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(found));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byDate = Long.compare(b.lastModified(), a.lastModified());
                return byDate != 0 ? byDate : b.getName().compareTo(a.getName());
            }
        });
        return files;
    }

    /** The GIF's first frame, sampled down while both sides stay at least size pixels (the cell crops to fill). */
    private static Bitmap decodeThumbnail(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Utils.calculateInSampleSize(options, size, size);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** One cell per saved GIF: thumbnail and file name; thumbnails are decoded once. */
    class CreationAdapter extends BaseAdapter {
        private final List<File> files;
        private final Map<File, Bitmap> thumbs = new HashMap<>();
        private final int thumbSize = Math.round(THUMB_DP * getResources().getDisplayMetrics().density);

        CreationAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_creation, parent, false);
            File file = files.get(position);
            if (!thumbs.containsKey(file)) {
                thumbs.put(file, decodeThumbnail(file, thumbSize));
            }
            ((ImageView) cell.findViewById(R.id.thumb)).setImageBitmap(thumbs.get(file));
            ((TextView) cell.findViewById(R.id.name)).setText(file.getName());
            return cell;
        }
    }
}
