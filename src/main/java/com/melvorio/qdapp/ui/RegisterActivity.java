/*
 * Shows a registration form, inflated from a layout, over a full-screen ParticleView, and
 * registers an account only once a server captcha has been loaded. refreshCaptcha fetches a token
 * and an image and stores the token in currentCaptchaToken. doRegister validates the input
 * locally, requires that token and sends it with the typed code. A failed registration calls
 * refreshCaptcha again, and both a successful registration and the login link replace this screen
 * with LoginActivity.
 */
package com.melvorio.qdapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvorio.qdapp.R;
import com.melvorio.qdapp.network.Api;
import com.melvorio.qdapp.ui.particle.ParticleView;

public class RegisterActivity extends AppCompatActivity {

    private EditText inputUsername, inputPassword, inputConfirm, inputCaptcha;
    private Button btnRegister;
    private ImageView imageCaptcha;
    private TextView linkGotoLogin;
    /**
     * An empty string means no usable captcha. It is reset on any fetch or decode failure, and
     * doRegister refuses to submit while it is empty.
     */
    private String currentCaptchaToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        
        // Added before the form so that, in the FrameLayout, it draws behind it.
        ParticleView particle = new ParticleView(this);
        root.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Inflated without attaching so it can be added below with explicit full-size FrameLayout
        // params.
        View form = getLayoutInflater().inflate(R.layout.activity_register, root, false);
        root.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        setContentView(root);

        inputUsername = form.findViewById(R.id.inputUsername);
        inputPassword = form.findViewById(R.id.inputPassword);
        inputConfirm = form.findViewById(R.id.inputConfirm);
        inputCaptcha = form.findViewById(R.id.inputCaptcha);
        btnRegister = form.findViewById(R.id.btnRegister);
        imageCaptcha = form.findViewById(R.id.imageCaptcha);
        linkGotoLogin = form.findViewById(R.id.linkGotoLogin);

        imageCaptcha.setOnClickListener((v) -> refreshCaptcha());
        btnRegister.setOnClickListener((v) -> doRegister());

        linkGotoLogin.setOnClickListener((v) -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        // Loads the first captcha as soon as the views are wired.
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        // Disabled and dimmed while a fetch is pending so taps cannot start overlapping requests;
        // the callback re-enables it whatever the outcome.
        imageCaptcha.setEnabled(false);
        imageCaptcha.setAlpha(0.45f);
        Api.fetchCaptcha((ok, message, data) -> runOnUiThread(() -> {
            imageCaptcha.setEnabled(true);
            imageCaptcha.setAlpha(1f);
            if (ok) {
                try {
                    // Missing or null fields throw into the catch below, so they take the same
                    // failure path as a bad image.
                    if (!data.has("captcha_token") || data.get("captcha_token").isJsonNull()
                            || !data.has("image") || data.get("image").isJsonNull()) {
                        throw new IllegalStateException("验证码响应字段不完整");
                    }
                    currentCaptchaToken = data.get("captcha_token").getAsString();
                    String b64 = data.get("image").getAsString();
                    // Strips a data-URI prefix, so "data:image/png;base64,AAAA" becomes "AAAA";
                    // plain base64 without the prefix passes unchanged.
                    int comma = b64.indexOf(',');
                    if (b64.startsWith("data:image") && comma >= 0) b64 = b64.substring(comma + 1);
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch below handles.
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray returns null for bytes it cannot decode, and images under 2
                    // pixels in either dimension are also rejected.
                    if (bmp == null || bmp.getWidth() < 2 || bmp.getHeight() < 2) {
                        throw new IllegalStateException("验证码图片无效");
                    }
                    imageCaptcha.setImageBitmap(bmp);
                    // The old typed code belonged to the previous image, so it is cleared.
                    inputCaptcha.setText("");
                } catch (Exception e) {
                    // Clearing the token makes doRegister refuse until a later refresh succeeds.
                    currentCaptchaToken = "";
                    imageCaptcha.setImageDrawable(null);
                    Toast.makeText(RegisterActivity.this, "验证码加载失败，点击刷新", Toast.LENGTH_SHORT).show();
                }
            } else {
                currentCaptchaToken = "";
                imageCaptcha.setImageDrawable(null);
                Toast.makeText(RegisterActivity.this, "获取验证码失败：" + message, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void doRegister() {
        // The checks run in order, and the first one that fails shows a toast and returns:
        // username of at least 4 characters after trimming, password of at least 8, matching
        // confirmation, captcha of exactly 4 characters, and a loaded token.
        String username = inputUsername.getText().toString().trim();
        // The password is not trimmed, so spaces count toward its length and toward the match with
        // confirm.
        String password = inputPassword.getText().toString();
        String confirm = inputConfirm.getText().toString();
        String captcha = inputCaptcha.getText().toString().trim();

        if (TextUtils.isEmpty(username) || username.length() < 4) {
            Toast.makeText(this, "用户名至少 4 位字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 8) {
            Toast.makeText(this, "密码至少 8 位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirm)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(captcha) || captcha.length() != 4) {
            Toast.makeText(this, "请填写 4 位验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentCaptchaToken.isEmpty()) {
            Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled for the duration of the request and re-enabled on either outcome.
        btnRegister.setEnabled(false);
        Api.register(username, password, confirm, currentCaptchaToken, captcha, (ok, msg, data) -> runOnUiThread(() -> {
            btnRegister.setEnabled(true);
            if (ok) {
                Toast.makeText(RegisterActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                finish();
            } else {
                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
                // Each failure fetches a new captcha, which also clears the typed code once the
                // image loads.
                refreshCaptcha();
            }
        }));
    }
}
