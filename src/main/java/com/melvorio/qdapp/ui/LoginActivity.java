package com.melvorio.qdapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvorio.qdapp.R;
import com.melvorio.qdapp.network.Api;
import com.melvorio.qdapp.ui.captcha.CaptchaGenerator;
import com.melvorio.qdapp.ui.particle.ParticleView;

/**
 * Login screen: the form is layered over a particle background, and the captcha is drawn on the
 * phone, so only a matching answer lets a login reach the server.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String PREF = "qd_app_login";
    private static final String K_REMEMBER = "remember_password";
    private static final String K_USERNAME = "username";
    private static final String K_PASSWORD = "password";

    private EditText inputUsername, inputPassword, inputCaptcha;
    private CheckBox checkRememberPassword;
    private Button btnLogin;
    private ImageView imageCaptcha;
    private TextView linkGotoRegister;
    private SharedPreferences prefs;
    /** The code drawn in imageCaptcha; the typed answer is compared with it ignoring case. */
    private String currentCaptchaCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        ParticleView particle = new ParticleView(this);
        root.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the particle view, so the form is drawn on top.
        View form = getLayoutInflater().inflate(R.layout.activity_login, root, false);
        root.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        inputUsername = form.findViewById(R.id.inputUsername);
        inputPassword = form.findViewById(R.id.inputPassword);
        inputCaptcha = form.findViewById(R.id.inputCaptcha);
        checkRememberPassword = form.findViewById(R.id.checkRememberPassword);
        btnLogin = form.findViewById(R.id.btnLogin);
        imageCaptcha = form.findViewById(R.id.imageCaptcha);
        linkGotoRegister = form.findViewById(R.id.linkGotoRegister);

        // A remembered login fills the form with the box ticked.
        prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs.getBoolean(K_REMEMBER, false)) {
            inputUsername.setText(prefs.getString(K_USERNAME, ""));
            inputPassword.setText(prefs.getString(K_PASSWORD, ""));
            checkRememberPassword.setChecked(true);
        }

        imageCaptcha.setOnClickListener((v) -> refreshCaptcha());
        btnLogin.setOnClickListener((v) -> doLogin());

        linkGotoRegister.setOnClickListener((v) -> {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        });

        refreshCaptcha();
    }

    /** Draws a new code and clears the answer typed for the previous one. */
    private void refreshCaptcha() {
        currentCaptchaCode = CaptchaGenerator.generateCode();
        imageCaptcha.setImageBitmap(CaptchaGenerator.render(currentCaptchaCode));
        inputCaptcha.setText("");
    }

    private void doLogin() {
        String username = inputUsername.getText().toString().trim();
        // The password is sent as typed, not trimmed.
        String password = inputPassword.getText().toString();
        String captcha = inputCaptcha.getText().toString().trim();

        if (TextUtils.isEmpty(username) || username.length() < 4) {
            Toast.makeText(this, "用户名至少 4 位字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (captcha.length() != 4) {
            Toast.makeText(this, "请填写 4 位验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!captcha.equalsIgnoreCase(currentCaptchaCode)) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            refreshCaptcha();
            return;
        }

        // Disabled while the request runs; either outcome re-enables it.
        btnLogin.setEnabled(false);
        Api.login(username, password, (ok, msg, data) -> runOnUiThread(() -> {
            btnLogin.setEnabled(true);
            if (ok) {
                rememberLogin(username, password);
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                refreshCaptcha();
            }
        }));
    }

    /** Keeps the login for the next opening when the box is ticked, and forgets it otherwise. */
    private void rememberLogin(String username, String password) {
        if (checkRememberPassword.isChecked()) {
            prefs.edit()
                    .putBoolean(K_REMEMBER, true)
                    .putString(K_USERNAME, username)
                    .putString(K_PASSWORD, password)
                    .apply();
        } else {
            prefs.edit().clear().apply();
        }
    }
}
