/*
 * Shows the sign-up screen inside this activity's content frame.
 */
package com.oblero.mobilefibre.messenger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit() only schedules the transaction, so it runs after setContentView below has
        // created content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SignUpFragment()).commit();
        setContentView(R.layout.activity_login);
    }
}
