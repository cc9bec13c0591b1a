package com.alvivel.livemotion;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class Exit extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_exit);
            getSupportActionBar().hide();
            Typewriter txt = findViewById(R.id.typewriter);
            txt.setCharacterDelay(100);
            txt.animateText("Thank You.");
            closeWithDelay();
        }

        /**
         * Closes the whole app after a short delay
         */
        private void closeWithDelay() {
            new Handler().postDelayed(new Runnable() {
                /**
                 * Runnable.run() will execute after the delay, defined below. In this
                 * case, it's 1500 milliseconds
                 */
                @Override
                public void run() {
                    // finishAffinity finishes this activity and every activity below it in the
                    // task, so the whole app closes once the text has had 1500 ms to show.
                    finishAffinity ();
                }
            }, 1500);
        }

    /**
     * Left empty so Back cannot cut short the closing delay.
     */
    @Override
    public void onBackPressed() {

    }
    }
