/*
 * Shows the login screen and keeps references to its email and password fields. doLogin, a handler
 * that takes the clicked View, opens MainActivity without reading either field.
 */
package com.dalvolix.ekaraoke.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.dalvolix.ekaraoke.R;

public class LoginActivity extends AppCompatActivity {

    private EditText txtEmail;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtEmail = findViewById(R.id.txt_username);
        txtPassword = findViewById(R.id.txt_pasword);
    }

    public void doLogin(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }
}
