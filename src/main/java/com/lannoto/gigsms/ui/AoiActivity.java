package com.lannoto.gigsms.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AOI marks screen opened from HomeActivity; it hosts the same AoiFragment as the shell's AOI tab.
 */
public class AoiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AoiFragment())
                    .commit();
    }
}
