/*
 * Turns a still image into an editable looping animation: the user places motion points, paths,
 * anchors and a freeze mask on a zoomable image. TouchHandler maps each touch into image
 * coordinates and acts on the tool selected in Tools_control. Each change goes into the current
 * Projecto, its database rows through dbHelper, the Anim_control renderer and the Hist_control
 * history. refreshCanvas then rebuilds the shown frame from the renderer and the tool overlay.
 * Touch handling and canvas refreshes are gated by projectLoaded, which only openProject sets to
 * true. Saving hands the project to SaveActivity, sometimes through the ad step in refresh.
 */
package com.alvivel.livemotion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvivel.livemotion.DataView.DataBaseHelper;
import com.alvivel.livemotion.controllers.Anim_control;
import com.alvivel.livemotion.controllers.AppInitializer;
import com.alvivel.livemotion.controllers.Hist_control;
import com.alvivel.livemotion.controllers.Tools_control;
import com.alvivel.livemotion.controllers.Utils;
import com.alvivel.livemotion.myPonto.Ponto;
import com.alvivel.livemotion.myPonto.Projecto;
import com.alvivel.livemotion.views.LupaImageView;
import com.alvivel.livemotion.views.ZoomImageView;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Some views and the activity itself are kept in static fields so that static code such as
 * setPlayicon can reach them. Each onCreate replaces them through init and the instance
 * assignment.
 */
public class JavaActivity extends AppCompatActivity {

    /**
     * Set in init, so they hold views only after setContentView and init have run in onCreate.
     * setPlayicon reads play from a static context and depends on that.
     */
    public static ImageView previewImage,btnback,play,save,svimage,gal_btn;
    public static JavaActivity instance;
    public Projecto projecto;
    /**
     * currentBitmap is the last frame built by refreshCanvas, and the two preview callbacks size
     * their bitmaps from it. backupBitmap is a copy of the mask taken on touch-down with the
     * freeze or unfreeze tool, and becomes the before-state of the history entry on release.
     */
    public Bitmap currentBitmap,backupBitmap;
    /**
     * The point being created or dragged by the current gesture. It is set on ACTION_DOWN and read
     * by the ACTION_MOVE and ACTION_UP branches of TouchHandler.
     */
    public Ponto ponto;
    public Menu menu;
    public ZoomImageView zoomImage;

    static {
        // Runs once when the class loads, before any layout of this activity is inflated, so
        // vector drawable resources can be used through AppCompat in the image views and buttons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private HorizontalScrollView horizonScroll;
    LinearLayout layscroll,imageContainer,lnr;
    LinearLayout.LayoutParams layoutParams;

    @SuppressLint("WrongConstant")
    public void init(){
        laybanner = findViewById(R.id.laybanner);
        btnback =findViewById(R.id.back);
        relativeLayout = findViewById(R.id.layoutPrincipal);
        zoomImage = findViewById(R.id.imageView);
        previewImage = findViewById(R.id.imageDetalhesTools);
        svimage = findViewById(R.id.svimge);
        svimage.setVisibility(View.GONE);
        extraLayout=findViewById(R.id.sp_ext);
        imageContainer  = findViewById(R.id.imageee);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        extraLayout.setVisibility(View.VISIBLE);
        titleIcon = findViewById(R.id.ivNomeTopo);
        titleIcon.setOnClickListener(new TitleClick());
        gal_btn = findViewById(R.id.chooseimg);
        horizonScroll = findViewById(R.id.toolBar);
        layscroll=findViewById(R.id.layscroll);
        play = findViewById(R.id.play);
        save = findViewById(R.id.save);
        laytop=findViewById(R.id.laytop);
    }

    RelativeLayout laybanner;
    Context cn = this;
    /**
     * The action to run once the permission request with code 2 is fully granted. onCreate sets it
     * to load the last project and pickImage swaps it for the image picker, so the most recent
     * request decides what happens.
     */
    private PermissionCallback permissionCallback;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("");
        // Stored in a static field before the layout is set, so it is available from static code
        // for the rest of the activity's life.
        displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_java);
        getSupportActionBar().hide();
        lnr=findViewById(R.id.lnr);
        spin_kit=findViewById(R.id.spin_kit);

        // The instance is published before AppInitializer.init and init run, so anything reaching
        // the activity through the static field during those calls sees this one.
        instance = this;
        AppInitializer.init(this);
        init();
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Any selection is cleared first, so playback does not start with a pending selection. The
        // button then toggles playback and swaps its icon to match the new state.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools_control.clearSelection();
                if (tools_control.isPlaying()) {
                    tools_control.stopPlayback();
                    play.setImageResource(R.drawable.play);
                } else {
                    tools_control.startPlayback();
                    play.setImageResource(R.drawable.pause);


                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Splash.res_ads){
                    // when the save counter is reached, go through the ad flow before saving
                    if(Splash.counter==Splash.increment) {
                        // Example: with Splash.counter at 3 and increment at 1, the first two
                        // presses fail the test, save directly and raise increment to 2 and then
                        // 3. The third press matches, resets increment to 1 and goes through
                        // refresh, so every third save takes the ad step.
                        Splash.increment=1;
                        spin_kit.setVisibility(View.VISIBLE);
                        lnr.setVisibility(View.VISIBLE);
                        // Shows the spinner and the overlay, and makes the window ignore touches
                        // while refresh decides what to do. Each refresh branch that opens
                        // SaveActivity clears this flag again.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        refresh();

                    } else {
                        Splash.increment++;
                        // Before handing the project over, the direct save shows svimage, stops
                        // playback, resets the play icon, clears the selection and resets the
                        // zoom. The same steps are repeated in every refresh branch that saves.
                        svimage.setVisibility(View.VISIBLE);
                        play.setImageResource(R.drawable.play);
                        tools_control.clearSelection();
                        tools_control.stopPlayback();
                        zoomImage.resetZoom();
                        Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                        intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                        JavaActivity.this.startActivity(intent);
                    }
                } else {
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    tools_control.clearSelection();
                    tools_control.stopPlayback();
                    zoomImage.resetZoom();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                    JavaActivity.this.startActivity(intent);

                }
            }
        });

        // Stays false until openProject succeeds, so touches and canvas refreshes do nothing
        // before a project is open.
        projectLoaded =false;
        Log.w("-------2","sdfwef");

        imageContainer.setOnClickListener(new ImageContainerClick());
        gal_btn.setOnClickListener(new PickImageClick());

        // The tool bar and the preview stay hidden until openProject makes them visible.
        horizonScroll.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.INVISIBLE);

        lupaImageView = findViewById(R.id.imageZoom);
        lupaImageView.setVisibility(View.INVISIBLE);

        zoomImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Both controllers are obtained through getInstance, and ToolCallback is registered so
        // tool and playback events come back to this activity.
        history = Hist_control.getInstance();
        tools_control = Tools_control.getInstance(this);
        tools_control.setToolEventListener(new ToolCallback());

        zoomImage.setScaleListener(new ScaleListener());

        zoomImage.setOnTouchListener(new TouchHandler());

        // Zoom gestures on the image are enabled only when the selected tool is the zoom tool. Any
        // other tool turns them off.
        int toolId = tools_control.getSelectedTool();
        if (toolId == Tools_control.TOOL_ZOOM) {
            zoomImage.setZoomAtivado(true);
        } else {
            zoomImage.setZoomAtivado(false);
        }


        // Only on a fresh start: an ACTION_SEND intent carrying an image MIME type loads the
        // shared stream as a new project. The early return skips the permission request and the
        // loading of the last project.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    history.clear();
                    loadImageFromUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    return;
                }
            }
        }

        permissionCallback = new LoadLastProjectCallback();

            // Asks for storage access with request code 2. When every permission is granted,
            // onRequestPermissionsResult runs LoadLastProjectCallback through permissionCallback.
            Utils.checkPermissions(this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE },
                    getResources().getText(R.string.permissao_titulo).toString(),
                    getResources().getText(R.string.permissao_texto).toString(),
                    2, this.permissionCallback);

        onStartup();
    }

    /**
     * Resets the play button to its play image. It reads the static play field, so it needs init
     * to have run.
     */
    public static void setPlayicon(){
        play.setImageResource(R.drawable.play);
    }

    public static DisplayMetrics displayMetrics;
    public LupaImageView lupaImageView;

    RelativeLayout laytop;
    ImageView titleIcon;


    ProgressBar spin_kit;
    /**
     * Finishes a save that takes the ad step. With no active network, a dialog that cannot be
     * cancelled offers only Retry, which calls refresh again. Otherwise the branch follows
     * Splash.adtype. If ads are off, it hides the spinner and overlay, restores touches and opens
     * SaveActivity. If the ad is loaded, it does the same and then shows the ad over SaveActivity.
     * If the ad is not loaded yet, it polls again later.
     */
    private void refresh() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null result means there is no active default network. Only whether a network exists is
        // checked, not whether it is connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            new AlertDialog.Builder(JavaActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("Please check your internet connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refresh();
                        }
                    })
                    .show()
                    .setCancelable(false);
        }else if(Splash.adtype.equals("facebook")) {
            if(!Splash.ads){

                spin_kit.setVisibility(View.INVISIBLE);
                lnr.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                svimage.setVisibility(View.VISIBLE);
                play.setImageResource(R.drawable.play);
                tools_control.clearSelection();
                tools_control.stopPlayback();
                zoomImage.resetZoom();
                Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                JavaActivity.this.startActivity(intent);
            }else {
                if (Splash.interstitialAd.isAdLoaded()) {


                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    tools_control.clearSelection();
                    tools_control.stopPlayback();
                    zoomImage.resetZoom();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                    JavaActivity.this.startActivity(intent);
                    // The ad is shown only after startActivity for SaveActivity, so it appears on
                    // top of the save screen.
                    Splash.interstitialAd.show();
                } else if (Splash.ads) {
                    // ad not loaded yet, try again shortly
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 500);
                } else{

                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    tools_control.clearSelection();
                    tools_control.stopPlayback();
                    zoomImage.resetZoom();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                    JavaActivity.this.startActivity(intent);

                }
            }
        } else if (Splash.adtype.equals("admob")) {

            if(!Splash.ads){

                spin_kit.setVisibility(View.INVISIBLE);
                lnr.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                svimage.setVisibility(View.VISIBLE);
                play.setImageResource(R.drawable.play);
                tools_control.clearSelection();
                tools_control.stopPlayback();
                zoomImage.resetZoom();
                Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                JavaActivity.this.startActivity(intent);
            }else{

                // Works like the other ad type, but polls every 1000 ms instead of 500 ms while
                // the ad is not loaded.
                if (Splash.ginterstitialAd.isLoaded()) {

                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    tools_control.clearSelection();
                    tools_control.stopPlayback();
                    zoomImage.resetZoom();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                    JavaActivity.this.startActivity(intent);
                    Splash.ginterstitialAd.show();
                } else if (Splash.ads) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 1000);
                } else {
                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    tools_control.clearSelection();
                    tools_control.stopPlayback();
                    zoomImage.resetZoom();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                    JavaActivity.this.startActivity(intent);
                }
            }
        }
    }


    // moves the magnifier to the other side when the touch gets close to it
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void moveLupa(float x, float y) {
        // The margin is half the magnifier width. Example: view width 1000 and magnifier 200×200
        // give a margin of 100. A touch with x > 700 and y < view top + 300 moves the magnifier to
        // the start side. A touch with x < 300 in the same band moves it to the end side.
        int margemExtra = lupaImageView.getWidth() / 2;
        if (x > (zoomImage.getWidth() - lupaImageView.getWidth() - margemExtra) && y < zoomImage.getY() + lupaImageView.getHeight() + margemExtra) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
            // removeRule needs API 17, which is why the method carries the RequiresApi annotation.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            lupaImageView.setLayoutParams(layoutParams);
        }
        if (x < (lupaImageView.getWidth() + margemExtra) && y < zoomImage.getY() + lupaImageView.getHeight() + margemExtra) {
            lupaLayoutParams = (RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
            lupaLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lupaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            lupaImageView.setLayoutParams(lupaLayoutParams);
        }
    }

    /**
     * The working mask is at display size. It is stored at project scale, and openProject divides
     * by the same scale to restore it. Example: scale 0.5 turns a 2000×1500 mask into 1000×750.
     * When the bitmap is null, nothing is stored or saved.
     */
    public void saveEditedBitmap(Bitmap bitmap) {

        if (bitmap != null) {

            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    Math.round(bitmap.getWidth() * projecto.getScale()),
                    Math.round(bitmap.getHeight() * projecto.getScale()),
                    true);
            projecto.setMaskBitmap(bitmap);
            // Writes the project to the database off the main thread. The task reads the projecto
            // field when it runs and returns no result.
            SaveProjectTask task = new SaveProjectTask();
            task.execute();
        }
    }

    /**
     * Stops any running animation, marks no project as loaded, resets Tools_control state and the
     * zoom. The projecto field itself is kept until openProject replaces it.
     */
    private void closeCurrentProject() {
        if (anim_control != null) {
            anim_control.stop(this);
            tools_control.stopPlayback();
        }

        projectLoaded = false;
        tools_control.anotherInit();
        tools_control.setProjectOpen(false);
        zoomImage.resetZoom();
    }


    @SuppressLint("WrongConstant")
    public void loadImageFromUri(Uri selectedImageUri) {

        projectLoaded = false;

        history.clear();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            InputStream input = getContentResolver().openInputStream(selectedImageUri);

            BitmapFactory.decodeStream(input, null, options);
            // A stream that has been decoded cannot be rewound, so this one is closed and a second
            // stream is opened for the real decode.
            input.close();


            // Longest side of the image, capped at SaveActivity.MAX_IMAGE_SIZE. Example: a
            // 4000×3000 image gives 4000, reduced to MAX_IMAGE_SIZE when that is smaller. The same
            // value is used as the target width and height for the sample size.
            int tamanho = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            tamanho = tamanho > SaveActivity.MAX_IMAGE_SIZE ? SaveActivity.MAX_IMAGE_SIZE : tamanho;

            options.inSampleSize = Utils.calculateInSampleSize(options, tamanho, tamanho);

            options.inJustDecodeBounds = false;
            // Full ARGB, no dithering and no density scaling, so the pixel size is the file's size
            // divided by inSampleSize.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inScaled = false;

            InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);


            // The project name is the project_name string, an underscore and a random integer from
            // 0 to 999999.
            String caminhoImagem = this.getResources().getString(R.string.project_name) + "_" + String.valueOf((int) (Math.random() * 1000000));

            int neededRotate = Utils.getRotation(selectedImageUri, this);

            inputStream.close();

            // Rotates about the origin. createBitmap with a matrix returns a new bitmap, and for
            // 90 or 270 degrees the width and height swap.
            if (neededRotate > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(neededRotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // The project gets its own mutable ARGB copy of the bitmap, while the original bitmap
            // is written out through Utils.saveBitmap to give the stored path.
            Projecto projeto = new Projecto(caminhoImagem, bitmap.copy(Bitmap.Config.ARGB_8888, true), Utils.saveBitmap(this, bitmap, caminhoImagem));
            projeto.setMaxSize(tamanho);
            // The project is inserted before openProject so that it has an id for the
            // idUltimoProjeto preference.
            projeto.insert(dbHelper);

            openProject(projeto);



        } catch (Exception e) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        }

    }
    private RelativeLayout.LayoutParams lupaLayoutParams;
    /**
     * pointsBuffer collects the points one path stroke creates and is replaced on each path
     * touch-down. smoothMode is passed to renderFrame and stays false in this class. isTouching is
     * true between touch-down and release, and moves outside that window are ignored.
     */
    public List<Ponto> pointsBuffer = new CopyOnWriteArrayList<>();
    private boolean smoothMode = false;
    public Tools_control tools_control;
    public Hist_control history;
    public boolean isTouching = false;
    /**
     * The image coordinates of the last ACTION_DOWN. The point created on touch-down starts here.
     */
    public float touchDownX;
    public float touchDownY;
    public Anim_control anim_control;
    /**
     * Obtained when the activity object is constructed, before onCreate runs.
     */
    public DataBaseHelper dbHelper = DataBaseHelper.getInstance(this);
    public boolean projectLoaded = false;
    RelativeLayout relativeLayout,extraLayout;


    @SuppressLint("WrongConstant")
    public void refreshCanvas() {
        if (projectLoaded) {

            extraLayout.setVisibility(View.INVISIBLE);
            currentBitmap = anim_control.renderFrame(smoothMode, zoomImage.getZoomScale());
            tools_control.drawOverlay(currentBitmap, zoomImage.getZoomScale());
            if (tools_control.getSelectedTool() == Tools_control.TOOL_FREEZE
                    || tools_control.getSelectedTool() == Tools_control.TOOL_UNFREEZE
                    || tools_control.getSelectedTool() == Tools_control.TOOL_ANCHOR) {
                lupaImageView.setSourceBitmap(currentBitmap, zoomImage.getZoomScale());
            }

            zoomImage.setImageBitmap(currentBitmap);
            zoomImage.invalidate();
        }
    }

    /**
     * Run from onRequestPermissionsResult only when every permission of request code 2 was
     * granted.
     */
    public interface PermissionCallback {
        public void onPermissionGranted();
    }

    class LoadLastProjectCallback implements PermissionCallback {



        @Override
        public void onPermissionGranted() {
            Log.i("INFO", "LOADING ULTIMO PROJETO ....");
            loadLastProject();
        }
    }

    class PickImageCallback implements PermissionCallback {



        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
            }
        }
    }

    /**
     * Turns Tools_control events into changes to the renderer, the project, the zoom state and the
     * menu.
     */
    class ToolCallback implements Tools_control.ToolEventListener {



        @Override
        public void onFrameChanged(int index) {
            anim_control.setFrame(index);
            projecto.setFrame(index);
            projecto.update(dbHelper);
        }

        @Override
        @SuppressLint("WrongConstant")
        public void showOverlayPreview(int i, Bitmap bitmap) {
            Bitmap ivCommitDesenho;

            if(bitmap!=null) {

                ivCommitDesenho = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas tela = new Canvas(ivCommitDesenho);

                float x = ivCommitDesenho.getWidth() / 2f - bitmap.getWidth() / 2f;
                float y = ivCommitDesenho.getHeight() / 2f - bitmap.getHeight() / 2f;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setAlpha(Tools_control.getOverlayAlpha());
                tela.drawBitmap(bitmap, x, y, paint);
                previewImage.setImageBitmap(ivCommitDesenho);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        previewImage.setVisibility(View.GONE);
                    }
                }, 1000);

                Log.w("------imagemCirculo", "" + ivCommitDesenho);
            }
        }

        @Override
        @SuppressLint("WrongConstant")
        public void showCircleIndicator(int i, final Bitmap bitmap) {
            if(bitmap!=null) {
                // This is a strip 50 px high across the frame width. The indicator is centered
                // both ways: horizontally, and vertically about the strip's midline (y = 25).
                Bitmap bitmap2 = Bitmap.createBitmap(currentBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap2);
                canvas.drawColor(Color.argb(Tools_control.getOverlayAlpha(), 0, 0, 0));
                // Integer division is used throughout. Example: frame width 1080 and a 40×40
                // indicator give x = 540 − 20 = 520 and y = 25 − 20 = 5.
                canvas.drawBitmap(bitmap, (bitmap2.getWidth() / 2) - (bitmap.getWidth() / 2), (bitmap2.getHeight() / 2) - (bitmap.getHeight() / 2), null);
                previewImage.setImageBitmap(bitmap2);
                previewImage.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        previewImage.setVisibility(View.GONE);
                    }
                }, 1000);

                Log.w("--------imagemCirculo", "" + bitmap2);
            }else {
                // Without an indicator bitmap, the call only turns off zoom gestures and redraws
                // the canvas.
                zoomImage.setZoomAtivado(false);
                refreshCanvas();
            }
        }

        @Override
        public void onToolStarted() {
            zoomImage.resetZoom();

            if (tools_control.getSelectedTool() == Tools_control.TOOL_ZOOM) {
                zoomImage.setZoomAtivado(false);
            }

            projecto.reload(dbHelper);

            tools_control.setFrame(projecto.getFrame());
            anim_control.setFrame(projecto.getFrame());

            anim_control.start();

            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_preview);
                item.setIcon(R.drawable.pause);
            }
        }

        @Override
        public void onToolStopped() {
            if (tools_control.getSelectedTool() == Tools_control.TOOL_ZOOM) {
                zoomImage.setZoomAtivado(true);
            }

            if (anim_control != null) {
                anim_control.stop(JavaActivity.this);
            }

            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_preview);
                item.setIcon(R.drawable.play);
            }

            refreshCanvas();
        }

        @Override
        public void onSelectionStarted() {
            zoomImage.setZoomAtivado(true);
            refreshCanvas();
        }

        @Override
        public void onSelectionMoved() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onSelectionEnded() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onSelectionCleared() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onRotateStarted() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onRotateEnded() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onScaleStarted() {
            zoomImage.setZoomAtivado(false);
            refreshCanvas();
        }

        @Override
        public void onFrameSelected(int index) {
            anim_control.setFrame(index);
        }

        @Override
        public void onCommitEdits() {
            List<Ponto> modified = anim_control.getModifiedPoints();
            if (modified != null && !modified.isEmpty()) {
                projecto.updatePoints(dbHelper, modified);
                anim_control.clearModifiedPoints();
                history.addPoints(modified, false);
            }

            tools_control.setHasSelection(false);
            zoomImage.setZoomAtivado(false);

            refreshCanvas();
            updateMenuIcons(menu);

        }
    }

    /**
     * Both items are visible only while projecto is set. The save item gets the back image, and
     * the preview item is reset to play. Nothing happens before onCreateOptionsMenu has stored a
     * menu.
     */
    public void updateMenuIcons(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setIcon(R.drawable.back);
            item.setVisible(projecto != null);

            item = menu.findItem(R.id.action_preview);
            item.setIcon(R.drawable.play);
            item.setVisible(projecto != null);
        }
    }

    @SuppressLint("WrongConstant")
    private void openProject(Projecto projeto) {
        closeCurrentProject();

        if (projeto.getBitmap() != null || projeto.loadBitmap(this, dbHelper)) {


            previewImage.setClickable(false);
            SharedPreferences sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("idUltimoProjeto", projeto.getId());
            // commit writes the preference synchronously, so loadLastProject finds this id even
            // right after.
            editor.commit();

            projecto = projeto;
            projectLoaded = true;
            tools_control.setProjectOpen(true);

            if (projeto.getMaskBitmap() != null) {

                // Undoes the scaling applied in saveEditedBitmap. Example: scale 0.5 and a stored
                // 1000×750 mask give a 2000×1500 working mask.
                tools_control.setMaskBitmap(
                        Bitmap.createScaledBitmap(
                                projeto.getMaskBitmap(),
                                Math.round(projeto.getMaskBitmap().getWidth() * (1f / projeto.getScale())),
                                Math.round(projeto.getMaskBitmap().getHeight() * (1f / projeto.getScale())),
                                true));
            }

            horizonScroll.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);



            updateMenuIcons(menu);

            anim_control = Anim_control.create(this.projecto);
            anim_control.setFrameListener(new AnimFrameCallback());

            refreshCanvas();

        } else {

            projeto.delete(dbHelper);
        }
    }

    /**
     * Tries the project id saved in the preferences, where −1 means none. If that row is gone, the
     * key is removed and the first project in the database is tried. With no project at all, it
     * replays the pick result kept on StartScreenActivity and makes the preview clickable.
     */
    public void loadLastProject() {
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        long lastProjId = sharedPref.getLong("idUltimoProjeto", -1);

        if (lastProjId != -1) {

            Projecto proj = dbHelper.getProject(lastProjId);

            if (proj != null) {

                openProject(proj);
                Log.w("-----5-----dfgre","dfgerfg");
                return;
            } else {
                sharedPref.edit().remove("idUltimoProjeto").commit();
            }
        }

        Projecto proj = dbHelper.getFirstProject();
        if (proj != null) {

            Log.w("-----6-----dfgre","dfgerfg");
            openProject(proj);
        } else {

            handlePickResult(StartScreenActivity.pickData,StartScreenActivity.pickRequestCode,StartScreenActivity.pickResultCode);
            previewImage.setClickable(true);
        }
    }

    @SuppressLint("WrongConstant")
    public void handlePickResult(Intent data, int requestCode, int resultCode){
        tools_control.stopPlayback();
        zoomImage.resetZoom();
        previewImage.setVisibility(View.GONE);
        if(data!=null){
            if (data.hasExtra("idProjeto")) {

                history.clear();
                openProject(dbHelper.getProject(data.getLongExtra("idProjeto", -1)));

            }else{

                if (requestCode == 1 && resultCode == RESULT_OK) {

                    history.clear();
                    loadImageFromUri(data.getData());
                }
            }
        }
        if(projecto != null){
            Projecto p = dbHelper.getProject(projecto.getId());
            if (p == null) {

                history.clear();
                loadLastProject();
            }
        }

    }

    /**
     * Stops playback and resets the zoom before asking for storage access again. This time
     * permissionCallback is PickImageCallback, so a full grant opens the picker.
     */
    public void pickImage() {
        tools_control.stopPlayback();
        zoomImage.resetZoom();

        permissionCallback = new PickImageCallback();

        Utils.checkPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE },
                getResources().getText(R.string.permissao_titulo).toString(),
                getResources().getText(R.string.permissao_texto).toString(),
                2, this.permissionCallback);
    }

    /**
     * Frames pushed by the renderer are shown only while a project is loaded and playback runs.
     * Outside playback, refreshCanvas sets the image instead.
     */
    class AnimFrameCallback implements Anim_control.AnimFrameListener {

        @Override
        public void onFrameRendered(Bitmap bitmap) {
            if (projectLoaded && tools_control.isPlaying()) {
                zoomImage.setImageBitmap(bitmap);

            }
        }
    }

    class TitleClick implements View.OnClickListener {


        @Override
        public void onClick(View v) {

        }
    }

    class PickImageClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Either way, the gallery button calls pickImage and then resets the play icon,
            // because pickImage stops playback.
            if (projectLoaded) {

                pickImage();

            } else {
                pickImage();


            }
            setPlayicon();
        }
    }

    class ImageContainerClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no project loaded, tapping the empty image area opens the picker. Once a
            // project is open, the tap does nothing.
            if (!projectLoaded) {
                pickImage();
            }
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onNewIntent(Intent intent) {
        // Only shows a toast. The new intent is not passed to setIntent, so getIntent keeps
        // returning the intent that started the activity.
        super.onNewIntent(intent);
        Toast.makeText(this, "NEW INTENT", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Toggles playback like the play button but leaves that button's icon alone. The menu
            // icon is changed in onToolStarted and onToolStopped.
            case R.id.action_preview: {
                tools_control.clearSelection();
                if (tools_control.isPlaying()) {
                    tools_control.stopPlayback();
                } else {
                    tools_control.startPlayback();
                }
                return true;
            }
            // Saves straight away, without the ad counter and without showing svimage.
            case R.id.action_save: {
                tools_control.clearSelection();
                tools_control.stopPlayback();
                zoomImage.resetZoom();
                Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                intent.putExtra(SaveActivity.EXTRA_PROJECT, projecto);
                JavaActivity.this.startActivity(intent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {

        // Back returns to StartScreenActivity with the task cleared and finishes this activity.
        // super is not called, so the default back handling is replaced.
        Intent intent = new Intent(JavaActivity.this, StartScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data!=null){
            if (data.hasExtra("idProjeto")) {

                history.clear();
                openProject(dbHelper.getProject(data.getLongExtra("idProjeto", -1)));
            }else{

                if (requestCode == 1 && resultCode == RESULT_OK) {

                    history.clear();
                    loadImageFromUri(data.getData());
                }
            }}

        if(projecto != null){
            Projecto p = dbHelper.getProject(projecto.getId());
            if (p == null) {

                history.clear();
                loadLastProject();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        // Asks the runtime for a garbage collection before passing the callback on.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so that updateMenuIcons and ToolCallback can change the items later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_secundario, menu);
        updateMenuIcons(menu);
        return true;
    }

    @Override
    public void onPause() {
        // Stopping playback on pause means the animation does not keep rendering while the
        // activity is not visible; the play button shows play again.
        tools_control.stopPlayback();
        setPlayicon();
        super.onPause();
    }

    private void onStartup() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int i;
        switch (requestCode) {
            case 2:
                // The loop counts the leading granted permissions. When all of them were granted,
                // the stored callback runs: it loads the last project or opens the picker.
                for (i = 0; i < grantResults.length
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED; i++) {

                }
                // Example: two permissions with [GRANTED, DENIED] stop the loop at i = 1, and 1 ≠
                // 2, so nothing runs. [GRANTED, GRANTED] gives i = 2 and runs the callback. An
                // empty result, as after a cancelled request, gives i = 0 and is rejected by i >
                // 0.
                if (i > 0 && i == grantResults.length) {
                    permissionCallback.onPermissionGranted();
                }
                break;
        }
    }

    /**
     * A raw AsyncTask that writes projecto to the database in doInBackground and returns no
     * result.
     */
    class SaveProjectTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] objects) {
            projecto.update(dbHelper);
            return null;
        }
    }

    /**
     * Acts only while a project is loaded and playback is stopped. Otherwise it returns false, and
     * the image view's own touch handling runs. Each handled event is turned into image
     * coordinates and passed to the branch for the selected tool on down, move and release.
     */
    class TouchHandler implements View.OnTouchListener {
        @SuppressLint("WrongConstant")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (projectLoaded) {
                Rect bounds = zoomImage.getDrawable().getBounds();
                int offsetW = (zoomImage.getWidth() - bounds.right) / 2;
                int offsetH = (zoomImage.getHeight() - bounds.bottom) / 2;

                if (!tools_control.isPlaying()) {
                    // getAction is compared whole below, so secondary-pointer events match none of
                    // the branches and reach the final return false.
                    int pointerIndex = event.getActionIndex();
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);

                    float[] p = new float[2];
                    p[0] = x;
                    p[1] = y;

                    // map the touch from view coordinates into image coordinates
                    Matrix m = new Matrix();
                    // The inverse image matrix maps view to image, and the scroll offset is then
                    // added. Example: a matrix scaling by 2 and translating by (100, 50), no
                    // scroll, and a touch at (300, 250) give image point (100, 100).
                    zoomImage.getImageMatrix().invert(m);
                    m.postTranslate(zoomImage.getScrollX(), zoomImage.getScrollY());

                    m.mapPoints(p);

                    x = p[0];
                    y = p[1];

                    Ponto touchPonto = new Ponto(x, y, true);

                    // The tool preview and outline are switched off for every event that reaches
                    // this point.
                    tools_control.setShowPreview(false);
                    tools_control.setShowOutline(false);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setFilterBitmap(true);
                    paint.setColor(Color.RED);

                    paint.setMaskFilter(tools_control.getMaskFilter(zoomImage.getZoomScale()));

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        isTouching = true;
                        touchDownX = x;
                        touchDownY = y;
                        ponto = new Ponto(touchDownX, touchDownY, true);

                        switch (tools_control.getSelectedTool()) {
                            // When no existing point lies under the touch, the new point is stored
                            // in the database and added to the renderer.
                            case Tools_control.TOOL_MOTION: {
                                ponto = new Ponto(touchDownX, touchDownY, false);
                                if (!anim_control.selectPointAt(ponto)) {
                                    projecto.insertPoint(dbHelper, ponto);
                                    anim_control.addPoint(ponto);
                                }
                                break;
                            }
                            // The magnifier follows the touch and a preview point is drawn. The
                            // anchor itself is stored only on release.
                            case Tools_control.TOOL_ANCHOR: {
                                moveLupa(event.getX(), event.getY());
                                refreshCanvas();
                                lupaImageView.moveTo(x, y);
                                lupaImageView.setVisibility(View.VISIBLE);
                                anim_control.setPreviewPoint(touchPonto);
                                break;
                            }
                            case Tools_control.TOOL_FREEZE: {
                                moveLupa(event.getX(), event.getY());
                                tools_control.setMaskEditing(true);
                                // A separate copy of the mask as it was before this stroke. On
                                // release it becomes the before-state in history, next to the
                                // edited mask.
                                backupBitmap = Tools_control.getMaskBitmap();
                                if (backupBitmap != null) {
                                    backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                tools_control.paintMask(touchDownX, touchDownY, zoomImage.getZoomScale());
                                refreshCanvas();
                                lupaImageView.moveTo(x, y);
                                lupaImageView.setVisibility(View.VISIBLE);
                                break;
                            }
                            case Tools_control.TOOL_SELECT: {
                                    tools_control.clearSelection();
                                    break;
                                }
                            case Tools_control.TOOL_PATH: {
                                ponto = new Ponto(touchDownX, touchDownY, false);
                                // A fresh buffer is started for each stroke, also one that starts
                                // on an existing point, and every point the stroke creates is
                                // collected so that release records them as one history entry.
                                pointsBuffer = new CopyOnWriteArrayList<>();
                                if (!anim_control.selectPointAt(ponto)) {
                                    projecto.insertPoint(dbHelper, ponto);
                                    anim_control.addPoint(ponto);
                                    pointsBuffer.add(ponto);
                                }
                                break;
                            }
                            // Mirrors the freeze branch but erases the mask instead of painting
                            // it.
                            case Tools_control.TOOL_UNFREEZE: {
                                moveLupa(event.getX(), event.getY());
                                tools_control.setMaskEditing(true);
                                backupBitmap = Tools_control.getMaskBitmap();
                                if (backupBitmap != null) {
                                    backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                tools_control.eraseMask(touchDownX, touchDownY, zoomImage.getZoomScale());
                                refreshCanvas();
                                lupaImageView.moveTo(x, y);
                                lupaImageView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        refreshCanvas();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moves after a release are consumed but change nothing.
                        if (isTouching) {
                            switch (tools_control.getSelectedTool()) {
                                case Tools_control.TOOL_MOTION: {
                                        // Dragging only changes the point's destination in memory.
                                        // The database update comes on release.
                                        ponto.setDestination(x, y);
                                        break;
                                    }
                                case Tools_control.TOOL_ANCHOR: {
                                    moveLupa(event.getX(), event.getY());
                                    refreshCanvas();
                                    lupaImageView.moveTo(x, y);
                                    anim_control.setPreviewPoint(touchPonto);
                                    break;
                                }
                                case Tools_control.TOOL_FREEZE: {
                                    moveLupa(event.getX(), event.getY());
                                    tools_control.paintMask(x, y, zoomImage.getZoomScale());
                                    refreshCanvas();
                                    lupaImageView.moveTo(x, y);
                                    break;
                                }
                                case Tools_control.TOOL_SELECT:{
                                        // The selection spans from the touch-down point to the
                                        // current touch. The inverse zoom scale is passed along.
                                        tools_control.updateSelection(ponto, touchPonto, 1f / zoomImage.getZoomScale());
                                        if (anim_control.hasSelection()) {
                                            tools_control.setHasSelection(true);
                                        } else {
                                            tools_control.setHasSelection(false);
                                        }
                                        break;
                                    }
                                case Tools_control.TOOL_PATH: {
                                        ponto.setDestination(x, y);
                                        // start a new point once the stroke has moved far enough
                                        float distance = ponto.distanceTo(touchPonto);
                                        // Example: a spacing of 40 at zoom 2 starts a new point
                                        // once the touch is 20 image units from the current one.
                                        // The finished point's destination is saved, and the next
                                        // point starts at the touch.
                                        if (distance >= tools_control.getPointSpacing() / zoomImage.getZoomScale()) {
                                            projecto.updatePoint(dbHelper, ponto);
                                            ponto = new Ponto(x, y, false);
                                            projecto.insertPoint(dbHelper, ponto);
                                            anim_control.addPoint(ponto);
                                            pointsBuffer.add(ponto);
                                        }
                                        break;
                                    }
                                case Tools_control.TOOL_UNFREEZE: {
                                    moveLupa(event.getX(), event.getY());
                                    tools_control.eraseMask(x, y, zoomImage.getZoomScale());
                                    refreshCanvas();
                                    lupaImageView.moveTo(x, y);
                                    break;
                                }
                            }
                            refreshCanvas();
                            return true;
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        isTouching = false;
                        // The magnifier is hidden on every release, whatever the tool.
                        lupaImageView.setVisibility(View.INVISIBLE);

                        switch (tools_control.getSelectedTool()) {
                            case Tools_control.TOOL_MOTION: {
                                // The final destination is saved and recorded in history as a
                                // single point.
                                ponto.setDestination(x, y);
                                projecto.updatePoint(dbHelper, ponto);
                                history.addPoint(ponto, true);
                                break;
                            }
                            case Tools_control.TOOL_ANCHOR: {
                                // The anchor is placed where the finger is lifted, not where it
                                // went down.
                                projecto.insertPoint(dbHelper, touchPonto);
                                anim_control.addPoint(touchPonto);
                                history.addPoint(touchPonto, true);
                                anim_control.setPreviewPoint(null);
                                break;
                            }
                            case Tools_control.TOOL_FREEZE: {
                                // The edited mask is saved through saveEditedBitmap and recorded
                                // with its before-state. Freeze passes true to history, unfreeze
                                // passes false.
                                tools_control.setMaskEditing(false);
                                Bitmap bitmap = Tools_control.getMaskBitmap();
                                saveEditedBitmap(bitmap);
                                history.addMaskChange(backupBitmap, bitmap, true);
                                break;
                            }
                            case Tools_control.TOOL_SELECT: {
                                    tools_control.updateSelection(ponto, touchPonto, 1f / zoomImage.getZoomScale());
                                    tools_control.setSelecting(false);
                                    break;
                                }
                            case Tools_control.TOOL_PATH: {
                                    // Saves the last point's destination, then records every point
                                    // of the stroke as one history entry.
                                    ponto.setDestination(x, y);
                                    projecto.updatePoint(dbHelper, ponto);
                                    history.addPoints(pointsBuffer, true);
                                    break;
                                }
                            case Tools_control.TOOL_UNFREEZE: {
                                tools_control.setMaskEditing(false);
                                Bitmap bitmap = Tools_control.getMaskBitmap();
                                saveEditedBitmap(bitmap);
                                try {
                                    history.addMaskChange(backupBitmap, bitmap, false);
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                        refreshCanvas();
                        updateMenuIcons(menu);
                        return true;
                    }
                }
            }
            // Returning false lets the image view handle the event itself: with no project loaded,
            // during playback and for unmatched actions.
            return false;
        }
    }

    /**
     * Redraws on each scale step, so the rendered frame and the overlay follow the new zoom scale.
     */
    class ScaleListener
    extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            refreshCanvas();
            return super.onScale(detector);
        }
    }
}
