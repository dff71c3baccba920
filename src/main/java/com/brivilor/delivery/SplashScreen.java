/*
 * Fills a green progress bar over about 1.5 seconds on a background thread. Then it opens
 * MainActivity if the is_login flag saved by LoginActivity is set, or LoginActivity otherwise, and
 * finishes.
 */
package com.brivilor.delivery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity  {

    private ProgressBar progressBar;
    SharedPreferences prefs;
    private void animateProgress(){
        // i takes the values 0, 20, 40, 60 and 80. Five 300 ms pauses take 1.5 s in total, and the
        // bar stops at 80.
        for (int i = 0; i < 100; i += 20) {
            try {
                Thread.sleep(300);
                progressBar.setProgress(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void openNextScreen(){
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false when nothing is saved, so a fresh install opens LoginActivity.
        Boolean isLogin = prefs.getBoolean("is_login",false);
        if(isLogin){
            Intent intent=new Intent(this, MainActivity.class);
            startActivity(intent);
        }else{
            Intent intent=new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash_screen);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Drawable progressDrawable = progressBar.getProgressDrawable();
        progressDrawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        // The wait runs off the main thread so the splash layout can draw. startActivity and
        // finish are then called from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                animateProgress();
                openNextScreen();
               // Removes the splash so back from the next screen does not return to it.
               finish();

            }
        }).start();

    }

}
