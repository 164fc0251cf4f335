/*
 * Runs a purchase screen that takes a typed passphrase as payment for a package chosen on an
 * earlier screen, then polls the server until the order's delivery text arrives. onCreate picks
 * one of two pages: showForm builds the entry form, and showSubmitted builds the waiting page once
 * an order id exists, either from a submit reply or from saved state. A main-thread Handler
 * reposts fulfillmentTask every 3 seconds while the activity is started; showFulfilled ends the
 * loop. The flags waitingForFulfillment and fulfilled are shared by the poll, the back controls
 * and basePage, and they decide when leaving the screen is allowed.
 */
package com.melvorio.qdapp.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.melvorio.qdapp.network.Api;

import java.util.Locale;

public class PassphrasePaymentActivity extends AppCompatActivity {
    /**
     * Intent extra keys. Only the shelf number is checked; the other three only feed the form's
     * summary rows.
     */
    public static final String EXTRA_SHELF_NO = "shelf_no";
    public static final String EXTRA_PACKAGE_TYPE = "package_type";
    public static final String EXTRA_THREADS = "threads";
    public static final String EXTRA_PRICE_USDT = "price_usdt";

    /**
     * Used for the CNY figure until loadExchangeRate gets an accepted server rate, and kept if
     * that request fails or returns an out-of-range value.
     */
    private static final double FALLBACK_EXCHANGE_RATE = 6.60D;

    private LinearLayout root;
    private EditText passphraseInput;
    private Button submitButton;
    /**
     * Bound to the main looper, so fulfillmentTask and its reposts always run on the UI thread.
     */
    private final Handler fulfillmentHandler = new Handler(Looper.getMainLooper());
    private TextView paymentAmountView;
    private TextView fulfillmentStatus;
    private TextView fulfillmentHint;
    private TextView fulfillmentBox;
    private Button copyButton;
    private Button returnButton;
    private TextView headerBack;
    private int shelfNo;
    private long orderId;
    /**
     * The two flags are set together: showSubmitted sets waiting and clears fulfilled, and
     * showFulfilled does the reverse. "Waiting and not fulfilled" is the state that locks every
     * exit control.
     */
    private boolean waitingForFulfillment;
    private boolean fulfilled;
    private String fulfillmentContent = "";
    private double exchangeRate = FALLBACK_EXCHANGE_RATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so an intent without a shelf number ends the screen before
        // any page is built.
        shelfNo = getIntent().getIntExtra(EXTRA_SHELF_NO, 0);
        if (shelfNo < 1) {
            Toast.makeText(this, "套餐信息无效，请重新选择", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Only the order id survives recreation. With it, onCreate goes straight to the waiting
        // page and resumes polling instead of showing the form again.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong("passphrase_order_id", 0L);
        }
        if (orderId > 0L) {
            showSubmitted(orderId);
        } else {
            showForm();
        }
    }

    private void showForm() {
        root = basePage("口令支付");
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(24), dp(18), dp(24));
        String packageType = getIntent().getStringExtra(EXTRA_PACKAGE_TYPE);
        int threads = getIntent().getIntExtra(EXTRA_THREADS, 0);
        // Missing extras show as an empty package name, 0 threads and 0.00 U = 0.00 CNY.
        double usdt = getIntent().getDoubleExtra(EXTRA_PRICE_USDT, 0D);
        LinearLayout info = panel();
        info.addView(infoRow("购买套餐：", packageType == null ? "" : packageType));
        info.addView(divider());
        info.addView(infoRow("购买线程数：", String.valueOf(threads)));
        info.addView(divider());
        // At the fallback rate, 10 USDT shows as "10.00 U = 66.00 CNY".
        info.addView(infoRow("USDT：", String.format(Locale.US, "%.2f U = %.2f CNY", usdt, exchangeRate * usdt)));
        content.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run after the info rows exist, because the callback rewrites paymentAmountView,
        // which infoRow set while building the USDT row.
        loadExchangeRate(usdt);

        TextView label = text("口令", 15, 0xFF22252B);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = dp(22);
        labelLp.bottomMargin = dp(8);
        content.addView(label, labelLp);

        passphraseInput = new EditText(this);
        passphraseInput.setTextSize(15);
        passphraseInput.setTextColor(0xFF17191F);
        passphraseInput.setHintTextColor(0xFFA0A5AE);
        passphraseInput.setHint("请输入支付宝口令");
        passphraseInput.setSingleLine(false);
        passphraseInput.setGravity(Gravity.TOP | Gravity.LEFT);
        passphraseInput.setPadding(dp(13), dp(12), dp(13), dp(12));
        passphraseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        passphraseInput.setBackground(round(0xFFFFFFFF, 6, 0xFFE1E4E8));
        content.addView(passphraseInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));

        submitButton = new Button(this);
        submitButton.setText("立即提交");
        submitButton.setTextSize(16);
        submitButton.setTextColor(0xFFFFFFFF);
        submitButton.setTypeface(Typeface.DEFAULT_BOLD);
        submitButton.setAllCaps(false);
        submitButton.setBackground(round(0xFFE4A11B, 24, 0xFFE4A11B));
        submitButton.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        submitLp.topMargin = dp(28);
        content.addView(submitButton, submitLp);
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take all the space left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void loadExchangeRate(double usdt) {
        Api.fetchUsdtCnyRate((ok, message, data) -> runOnUiThread(() -> {
            // The rate must be present and a JSON primitive. Anything else keeps the current rate
            // with no message to the user.
            if (!ok || data == null || !data.has("rate") || !data.get("rate").isJsonPrimitive()) return;
            double rate = data.get("rate").getAsDouble();
            // Ignore rates outside a plausible range and keep the current one.
            if (rate < 5D || rate > 20D) return;
            exchangeRate = rate;
            if (paymentAmountView != null) {
                // Reuses the usdt captured at request time. For example, an accepted rate of 7.2
                // turns 10 USDT into "10.00 U = 72.00 CNY".
                paymentAmountView.setText(String.format(Locale.US, "%.2f U = %.2f CNY", usdt, exchangeRate * usdt));
            }
        }));
    }

    private void submit() {
        // Surrounding whitespace is dropped, so input that is only whitespace counts as empty and
        // is never sent.
        String passphrase = passphraseInput.getText().toString().trim();
        if (passphrase.isEmpty()) {
            Toast.makeText(this, "请输入口令", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled for the whole request, so a second tap cannot send a duplicate
        // purchase.
        submitButton.setEnabled(false);
        submitButton.setText("提交中...");
        Api.submitPassphrasePurchase(shelfNo, passphrase, (ok, message, data) -> {
            // A reply without order_id counts as failure even when ok is true. The form is
            // restored with the server message, or with a generic text when that message is null
            // or empty.
            if (!ok || data == null || !data.has("order_id")) {
                submitButton.setEnabled(true);
                submitButton.setText("立即提交");
                Toast.makeText(this, message == null || message.isEmpty() ? "提交失败，请稍后重试" : message, Toast.LENGTH_LONG).show();
                return;
            }
            showSubmitted(data.get("order_id").getAsLong());
        });
    }

    private void showSubmitted(long submittedOrderId) {
        // Resets the delivery state first, so a restored or new order always starts in the locked,
        // waiting state.
        orderId = submittedOrderId;
        waitingForFulfillment = true;
        fulfilled = false;
        fulfillmentContent = "";
        // basePage reads the flags just set, so the header back arrow is created greyed out and
        // disabled.
        LinearLayout page = basePage("口令支付");
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        center.setPadding(dp(28), dp(72), dp(28), dp(24));
        fulfillmentStatus = text("人工客服正在审核中..........", 19, 0xFF202329);
        fulfillmentStatus.setTypeface(Typeface.DEFAULT_BOLD);
        fulfillmentStatus.setGravity(Gravity.CENTER);
        center.addView(fulfillmentStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fulfillmentHint = text("请耐心等待不要退出，我们即将为您出货！", 14, 0xFF6F7580);
        fulfillmentHint.setGravity(Gravity.CENTER);
        fulfillmentHint.setLineSpacing(dp(5), 1F);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(20);
        center.addView(fulfillmentHint, hintLp);

        LinearLayout deliveryRow = new LinearLayout(this);
        deliveryRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams deliveryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deliveryLp.topMargin = dp(30);
        fulfillmentBox = text("出货中............", 14, 0xFF6F7580);
        fulfillmentBox.setGravity(Gravity.CENTER_VERTICAL);
        fulfillmentBox.setPadding(dp(13), dp(10), dp(13), dp(10));
        fulfillmentBox.setMinHeight(dp(52));
        fulfillmentBox.setBackground(round(0xFFFFFFFF, 6, 0xFFE1E4E8));
        deliveryRow.addView(fulfillmentBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyButton = new Button(this);
        copyButton.setText("复制");
        copyButton.setTextSize(14);
        copyButton.setAllCaps(false);
        copyButton.setOnClickListener(v -> copyFulfillment());
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(dp(82), dp(48));
        copyLp.leftMargin = dp(10);
        deliveryRow.addView(copyButton, copyLp);
        center.addView(deliveryRow, deliveryLp);

        returnButton = new Button(this);
        returnButton.setText("返回");
        returnButton.setTextSize(16);
        returnButton.setAllCaps(false);
        returnButton.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        backLp.topMargin = dp(34);
        center.addView(returnButton, backLp);
        page.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // Copy and return stay disabled until showFulfilled enables them.
        updateFulfillmentControls(false);
        // Removing before posting leaves at most one queued poll, even if onStart has also posted
        // one.
        fulfillmentHandler.removeCallbacks(fulfillmentTask);
        fulfillmentHandler.post(fulfillmentTask);
    }

    // Polls the order status every 3 seconds until the delivery content arrives.
    private final Runnable fulfillmentTask = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the order is delivered, the waiting state has ended, or no valid
            // order id is set.
            if (!waitingForFulfillment || fulfilled || orderId < 1L) return;
            Api.fetchPassphrasePurchaseStatus(orderId, (ok, message, data) -> {
                // Checked again on reply, because showFulfilled may have run while this request
                // was in flight.
                if (!waitingForFulfillment || fulfilled) return;
                if (ok && data != null && data.has("fulfilled") && data.get("fulfilled").getAsBoolean()
                        && data.has("content") && !data.get("content").isJsonNull()) {
                    // Delivery needs fulfilled=true and non-empty text after trimming. A fulfilled
                    // reply with blank content is retried like an unfinished one.
                    String content = data.get("content").getAsString().trim();
                    if (!content.isEmpty()) {
                        showFulfilled(content);
                        return;
                    }
                }
                // Any failure or unfinished reply retries after 3 seconds. Nothing here caps the
                // number of attempts. A reply after onStop leaves the next poll to onStart, which
                // may have queued one already.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                fulfillmentHandler.removeCallbacks(this);
                fulfillmentHandler.postDelayed(this, 3000L);
            });
        }
    };

    private void showFulfilled(String content) {
        fulfilled = true;
        waitingForFulfillment = false;
        fulfillmentContent = content;
        // Drops any queued poll. A request already in flight is then ignored by the guard in the
        // reply handler.
        fulfillmentHandler.removeCallbacks(fulfillmentTask);
        fulfillmentStatus.setText("出货成功");
        fulfillmentStatus.setTextColor(0xFF16865B);
        fulfillmentHint.setText("出货信息已到账，请及时复制保存！");
        fulfillmentBox.setText(content);
        fulfillmentBox.setTextColor(0xFF17191F);
        // Lets the user select the delivered text by hand as well as copy it with the button.
        fulfillmentBox.setTextIsSelectable(true);
        updateFulfillmentControls(true);
    }

    /**
     * Drives copy, return and the header arrow from one flag. Enabled gives orange fills with
     * white text; disabled gives grey fills with dim text.
     */
    private void updateFulfillmentControls(boolean enabled) {
        int background = enabled ? 0xFFE4A11B : 0xFFCED2D8;
        copyButton.setEnabled(enabled);
        copyButton.setTextColor(enabled ? 0xFFFFFFFF : 0xFF8A909A);
        copyButton.setBackground(round(background, 8, background));
        returnButton.setEnabled(enabled);
        returnButton.setTextColor(enabled ? 0xFFFFFFFF : 0xFF8A909A);
        returnButton.setBackground(round(background, 24, background));
        if (headerBack != null) {
            headerBack.setEnabled(enabled);
            headerBack.setTextColor(enabled ? 0xFF5B8DEF : 0xFFB8BDC5);
        }
    }

    private void copyFulfillment() {
        // Copying only works once content has been delivered, whatever the button's enabled state.
        if (!fulfilled || fulfillmentContent.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("出货信息", fulfillmentContent));
        Toast.makeText(this, "出货信息已复制", Toast.LENGTH_SHORT).show();
    }

    private LinearLayout basePage(String titleValue) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFF7F8FA);
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(0xFFFFFFFF);
        // Colour and enabled state follow the current flags, so the arrow is usable on the form
        // and locked on the waiting page.
        headerBack = text("‹", 30, waitingForFulfillment && !fulfilled ? 0xFFB8BDC5 : 0xFF5B8DEF);
        headerBack.setGravity(Gravity.CENTER);
        headerBack.setContentDescription("返回");
        headerBack.setEnabled(!waitingForFulfillment || fulfilled);
        headerBack.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(48), dp(56));
        backLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        header.addView(headerBack, backLp);
        TextView title = text(titleValue, 19, 0xFF17191F);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56));
        titleLp.gravity = Gravity.CENTER;
        header.addView(title, titleLp);
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        page.addView(divider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        return page;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes polling after the activity comes back to the foreground, because onStop cleared
        // the queued poll.
        if (waitingForFulfillment && !fulfilled && orderId > 0L) {
            fulfillmentHandler.removeCallbacks(fulfillmentTask);
            fulfillmentHandler.post(fulfillmentTask);
        }
    }

    @Override
    protected void onStop() {
        // Stops polling while the activity is not visible. A reply arriving later does not repost,
        // because of the lifecycle check in the poll.
        fulfillmentHandler.removeCallbacks(fulfillmentTask);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // While waiting for delivery the system back action does nothing; once delivery arrives it
        // closes the screen.
        if (waitingForFulfillment && !fulfilled) return;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before an order exists, so recreation then rebuilds the form.
        if (orderId > 0L) outState.putLong("passphrase_order_id", orderId);
    }

    @Override
    protected void onDestroy() {
        // A null token clears every pending callback and message on this handler, not only
        // fulfillmentTask.
        fulfillmentHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(4), dp(14), dp(4));
        panel.setBackground(round(0xFFFFFFFF, 6, 0xFFE7E9ED));
        return panel;
    }

    private View infoRow(String labelValue, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(labelValue, 14, 0xFF60656F);
        row.addView(label, new LinearLayout.LayoutParams(dp(100), dp(52)));
        TextView content = text(value, 15, 0xFF17191F);
        // The label text is the hook that lets loadExchangeRate find the amount view later;
        // changing the label string breaks the live rate update.
        if ("USDT：".equals(labelValue)) paymentAmountView = content;
        content.setTypeface(Typeface.DEFAULT_BOLD);
        content.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        row.addView(content, new LinearLayout.LayoutParams(0, dp(52), 1));
        return row;
    }

    private View divider() {
        View view = new View(this);
        view.setBackgroundColor(0xFFE9EBEF);
        // A minimum height stands in for layout height, because callers add the divider without
        // params or with a 1dp height.
        view.setMinimumHeight(dp(1));
        return view;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private GradientDrawable round(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        // Buttons pass the same colour as fill and stroke, so they show no visible border.
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5 rounded to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
