/*
 * Builds a withdrawal screen entirely in code, shows the user's balance and bound payout accounts,
 * previews the fee, and submits a withdrawal request. `onCreate` builds every view first and then
 * loads the balance. `onStart` reloads the bound accounts and the USDT/CNY rate each time the
 * screen becomes visible. All `Api` callbacks hop back to the UI thread before they touch the
 * shared fields (`balance`, `exchangeRate`, `selectedMethod` and the destination strings). The
 * method picker, the amount watcher and the network callbacks all funnel into
 * `updateMethodDisplay` and `updateFeePreview`. `submitWithdrawal` checks the input locally
 * against the same state before calling the server.
 */
package com.melvorio.qdapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.R;
import com.melvorio.qdapp.network.Api;

import java.util.Locale;

/**
 * Screen for requesting a withdrawal in U, paid out through one of four method codes:
 * `USDT_TRC20`, `ALIPAY`, `INTERNAL_OKX` or `INTERNAL_BINANCE`.
 */
public class WithdrawalActivity extends AppCompatActivity {
    /**
     * Minimum amount checked in `submitWithdrawal`. The error message and the rules text write
     * "15" as literal text, so they do not follow this constant.
     */
    private static final double MIN_WITHDRAWAL_U = 15.0;
    /**
     * Fraction of the amount taken as a fee in the preview, e.g. 50 U gives a fee of 2.50 U and
     * 47.50 U received.
     */
    private static final double WITHDRAWAL_FEE_RATE = 0.05;
    /**
     * Rate used for the Alipay CNY preview until `loadExchangeRate` gets a server rate between 5
     * and 20.
     */
    private static final double FALLBACK_EXCHANGE_RATE = 6.6;
    /**
     * Stays 0 until `fetchMe` succeeds. Until then `submitWithdrawal` rejects any amount, because
     * even the 15 U minimum exceeds it.
     */
    private double balance;
    private double exchangeRate = FALLBACK_EXCHANGE_RATE;
    /**
     * One of the four method codes. Branches that fall through to `else` treat any other value as
     * TRC20.
     */
    private String selectedMethod = "USDT_TRC20";
    /**
     * Destination strings hold trimmed server values; an empty string means that method is not
     * bound.
     */
    private String trcAddress = "";
    private String alipayName = "";
    private String alipayAccount = "";
    private String okxUid = "";
    private String binanceUid = "";
    /**
     * These views are assigned only inside `buildContent`. The update methods null-check them
     * before writing.
     */
    private TextView balanceView, addressView, methodNameView, feePreviewView;
    private ImageView methodIcon;
    private EditText amountInput;
    /**
     * Registered as a field initializer so registration happens before the activity starts. A
     * cancelled result, a missing intent or an empty `withdrawal_method` extra leaves the current
     * method unchanged.
     */
    private final ActivityResultLauncher<Intent> methodPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                String pickedMethod = result.getData().getStringExtra("withdrawal_method");
                if (pickedMethod != null && !pickedMethod.isEmpty()) {
                    selectedMethod = pickedMethod;
                    updateMethodDisplay();
                    updateFeePreview();
                }
            });
    /**
     * The content is built before `loadProfile` so that `balanceView` exists when its callback
     * writes the balance.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);setContentView(buildContent());loadProfile();}
    /**
     * Running these in `onStart` rather than `onCreate` refreshes the accounts and the rate every
     * time the screen comes back to the foreground.
     */
    @Override protected void onStart() {super.onStart();loadWithdrawAccounts();loadExchangeRate();}
    /**
     * Assembles the layout: a header bar, then a scrolling page holding the balance card, the
     * method panel, the amount card, the rules and the submit button. It also stores the views
     * that later updates write into.
     */
    private View buildContent() {
        LinearLayout root = new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFFF5F6F8);
        LinearLayout header = new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setBackgroundColor(Color.WHITE);
        TextView back = text("‹", 27, 0xFF4F83F1);back.setGravity(Gravity.CENTER);back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("申请提现", 18, 0xFF171717);title.setGravity(Gravity.CENTER);title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        // An empty 44dp spacer matches the back button's width, so the weighted title is centred
        // on the bar.
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(14), dp(14), dp(14), dp(22));
        LinearLayout balanceCard = new LinearLayout(this);balanceCard.setOrientation(LinearLayout.VERTICAL);balanceCard.setGravity(Gravity.CENTER_HORIZONTAL);balanceCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        balanceCard.setBackground(round(0xFF5D8CF2, 20));
        TextView balanceTitle = text("可提现余额（U）", 15, Color.WHITE);balanceCard.addView(balanceTitle);
        balanceView = text("0.00 U", 34, Color.WHITE);balanceView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams balLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);balLp.topMargin = dp(6);balLp.bottomMargin = dp(4);balanceView.setGravity(Gravity.CENTER);balanceCard.addView(balanceView, balLp);
        page.addView(balanceCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));
        LinearLayout method = panel();method.setGravity(Gravity.CENTER_VERTICAL);
        methodIcon = new ImageView(this);methodIcon.setImageResource(R.drawable.usdt);methodIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);method.addView(methodIcon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout methodText = new LinearLayout(this);methodText.setOrientation(LinearLayout.VERTICAL);methodText.setPadding(dp(12), 0, 0, 0);
        methodText.addView(text("收款方式", 13, 0xFF8B8F98));
        methodNameView = text("USDT（TRC20）", 16, 0xFF22252B);methodNameView.setTypeface(Typeface.DEFAULT_BOLD);methodText.addView(methodNameView);
        addressView = text("地址：未绑定", 12, 0xFF626873);addressView.setSingleLine(false);addressView.setMaxLines(2);methodText.addView(addressView);
        method.addView(methodText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping anywhere on the method panel opens the picker activity.
        TextView arrow = text("›", 27, 0xFFB7BBC3);method.addView(arrow, new LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));method.setClickable(true);method.setFocusable(true);method.setOnClickListener(v -> openMethodPicker());
        LinearLayout.LayoutParams methodLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(104));methodLp.topMargin = dp(12);page.addView(method, methodLp);
        LinearLayout amountCard = panel();amountCard.setOrientation(LinearLayout.VERTICAL);amountCard.setPadding(dp(16), dp(14), dp(16), dp(12));
        amountCard.addView(text("提现金额", 15, 0xFF777C86));
        LinearLayout amountRow = new LinearLayout(this);amountRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView unit = text("U", 27, 0xFF22252B);unit.setTypeface(Typeface.DEFAULT_BOLD);amountRow.addView(unit, new LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Decimal number input. Every text change reruns `updateFeePreview`, so the preview tracks
        // each keystroke.
        amountInput = new EditText(this);amountInput.setTextSize(25);amountInput.setTextColor(0xFF22252B);amountInput.setHintTextColor(0xFFC8CBD2);amountInput.setHint("请输入提现金额");amountInput.setSingleLine(true);amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);amountInput.setPadding(0,0,0,0);amountInput.setBackgroundColor(Color.TRANSPARENT);amountInput.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){updateFeePreview();}@Override public void afterTextChanged(Editable s){}});
        amountRow.addView(amountInput, new LinearLayout.LayoutParams(0, dp(56), 1));amountCard.addView(amountRow);
        View divider = new View(this);divider.setBackgroundColor(0xFFE8E9EC);amountCard.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        // Quick-amount buttons. `全部` fills in the whole balance; the others fill in their label.
        LinearLayout quick = new LinearLayout(this);quick.setGravity(Gravity.CENTER_VERTICAL);addQuickButton(quick, "15");addQuickButton(quick, "50");addQuickButton(quick, "100");addQuickButton(quick, "全部");
        LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));quickLp.topMargin = dp(7);amountCard.addView(quick, quickLp);
        feePreviewView = text("手续费 0.00 U  ·  实际到账 0.00 U", 11, 0xFF777C86);feePreviewView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);feePreviewView.setSingleLine(false);feePreviewView.setMaxLines(2);amountCard.addView(feePreviewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        LinearLayout.LayoutParams amountLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(209));amountLp.topMargin = dp(12);page.addView(amountCard, amountLp);
        LinearLayout rules = panel();rules.setOrientation(LinearLayout.VERTICAL);rules.setPadding(dp(16), dp(14), dp(16), dp(14));
        TextView rulesTitle = text("提现规则", 16, 0xFF22252B);rulesTitle.setTypeface(Typeface.DEFAULT_BOLD);rules.addView(rulesTitle);
        // The rules repeat the minimum and the fee rate as plain text, separately from the
        // constants above.
        TextView rulesText = text("· 单笔提现金额不得低于 15 U\n· 每笔提现收取申请金额 5% 的手续费\n· 实际到账金额为申请金额的 95%\n· 提现金额不能超过当前可用余额\n· 点击收款方式可自行更换本次提现的收款方式\n· 提交后进入人工审核，到账时间以审核进度为准\n· 请确认收款地址准确无误，因地址填写错误产生的损失由用户承担", 13, 0xFF777C86);rulesText.setLineSpacing(5, 1.08f);LinearLayout.LayoutParams rulesTextLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);rulesTextLp.topMargin = dp(10);rules.addView(rulesText, rulesTextLp);LinearLayout.LayoutParams rulesLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(258));rulesLp.topMargin = dp(12);page.addView(rules, rulesLp);
        // The button passes itself to `submitWithdrawal` so it can be disabled while the request
        // is in flight.
        Button submit = new Button(this);submit.setText("申请提现");submit.setTextSize(16);submit.setTextColor(Color.WHITE);submit.setAllCaps(false);submit.setMinHeight(0);submit.setMinWidth(0);submit.setPadding(0,0,0,0);submit.setBackground(round(0xFF5D8CF2, 28));submit.setOnClickListener(v -> submitWithdrawal(submit));
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));submitLp.topMargin = dp(14);page.addView(submit, submitLp);
        // A height of 0 with weight 1 makes the scroll view fill the space left below the header.
        scroll.addView(page);root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));return root;
    }
    /**
     * Adds an equal-width button to the quick row. `全部` writes the balance with two decimals (a
     * balance of 80 gives "80.00"); other labels are written as-is. The cursor is then moved to
     * the end of the field.
     */
    private void addQuickButton(LinearLayout parent, String label) {
        Button b = new Button(this);b.setText(label.equals("全部") ? label : label + " U");b.setTextSize(12);b.setTextColor(0xFF4E82EB);b.setAllCaps(false);b.setMinHeight(0);b.setMinWidth(0);b.setPadding(0,0,0,0);b.setBackground(round(0xFFEAF3FF, 20));b.setOnClickListener(v -> {if(label.equals("全部")) amountInput.setText(String.format(Locale.US, "%.2f", balance)); else amountInput.setText(label);amountInput.setSelection(amountInput.length());});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1);lp.leftMargin = dp(4);lp.rightMargin = dp(4);parent.addView(b, lp);
        }
    /**
     * Updates `balance` and its label only when the call succeeds and returns a `balance` key.
     * Otherwise both keep their previous values.
     */
    private void loadProfile() {
        Api.fetchMe((ok, msg, data) -> runOnUiThread(() -> {if(ok && data!=null && data.has("balance")){balance=data.get("balance").getAsDouble();balanceView.setText(String.format(Locale.US, "%.2f U", balance));}}));
    }
    /**
     * Stores every bound destination and adopts the server's preferred method when it is one of
     * the four known codes. If that method has no destination, it falls back to the first bound
     * one in the order TRC20, Alipay (name and account both needed), OKX, Binance. For example, a
     * preferred `ALIPAY` with an empty name but a TRC20 address switches to `USDT_TRC20`. If
     * nothing is bound, the method stays as it was.
     */
    private void loadWithdrawAccounts() {
        Api.fetchWithdrawAccount((ok, msg, data) -> runOnUiThread(() -> {
            // A failed call leaves the previously loaded accounts in place. A successful call with
            // null data clears them all, because `jsonText` returns "" for each key.
            if (!ok || addressView == null) {
                return;
            }
            trcAddress = jsonText(data, "address");
            alipayName = jsonText(data, "alipay_name");
            alipayAccount = jsonText(data, "alipay_account");
            okxUid = jsonText(data, "okx_uid");
            binanceUid = jsonText(data, "binance_uid");
            String preferred = jsonText(data, "preferred_withdrawal_method");
            if ("USDT_TRC20".equals(preferred) || "ALIPAY".equals(preferred)
                    || "INTERNAL_OKX".equals(preferred) || "INTERNAL_BINANCE".equals(preferred)) {
                selectedMethod = preferred;
            }
            if (selectedDestination().isEmpty()) {
                if (!trcAddress.isEmpty()) {
                    selectedMethod = "USDT_TRC20";
                } else if (!alipayName.isEmpty() && !alipayAccount.isEmpty()) {
                    selectedMethod = "ALIPAY";
                } else if (!okxUid.isEmpty()) {
                    selectedMethod = "INTERNAL_OKX";
                } else if (!binanceUid.isEmpty()) {
                    selectedMethod = "INTERNAL_BINANCE";
                }
            }
            updateMethodDisplay();
            updateFeePreview();
        }));
    }

    /**
     * Sends the current code as `selected_method`; the choice comes back through `methodPicker`.
     */
    private void openMethodPicker() {
        Intent intent = new Intent(this, WithdrawalMethodActivity.class);
        intent.putExtra("selected_method", selectedMethod);
        methodPicker.launch(intent);
    }

    /**
     * A rate is accepted only when it is a JSON primitive between 5.0 and 20.0 inclusive. Any
     * other value keeps the previous rate, and the preview is recomputed only when the rate
     * changes.
     */
    private void loadExchangeRate() {
        Api.fetchUsdtCnyRate((ok, msg, data) -> runOnUiThread(() -> {
            if (ok && data != null && data.has("rate") && data.get("rate").isJsonPrimitive()) {
                double nextRate = data.get("rate").getAsDouble();
                if (nextRate >= 5.0 && nextRate <= 20.0) {
                    exchangeRate = nextRate;
                    updateFeePreview();
                }
            }
        }));
    }

    /**
     * Sets the icon, the method name and the destination line for `selectedMethod`, showing an
     * "unbound" text when `selectedDestination` is empty.
     */
    private void updateMethodDisplay() {
        if (methodNameView == null || addressView == null || methodIcon == null) {
            return;
        }
        String destination = selectedDestination();
        if ("ALIPAY".equals(selectedMethod)) {
            methodIcon.setImageResource(R.drawable.zfb);
            methodNameView.setText("支付宝");
            // Alipay shows as unbound if either the name or the account is missing.
            addressView.setText(destination.isEmpty() || alipayName.isEmpty()
                    ? "账号：未绑定"
                    : "姓名：" + alipayName + "  账号：" + destination);
        } else if ("INTERNAL_OKX".equals(selectedMethod)) {
            methodIcon.setImageResource(R.drawable.usdt);
            methodNameView.setText("内部-欧易");
            addressView.setText(destination.isEmpty() ? "UID：未绑定" : "UID：" + destination);
        } else if ("INTERNAL_BINANCE".equals(selectedMethod)) {
            methodIcon.setImageResource(R.drawable.usdt);
            methodNameView.setText("内部-币安");
            addressView.setText(destination.isEmpty() ? "UID：未绑定" : "UID：" + destination);
        } else {
            methodIcon.setImageResource(R.drawable.usdt);
            methodNameView.setText("USDT（TRC20）");
            addressView.setText(destination.isEmpty() ? "地址：未绑定" : "地址：" + destination);
        }
    }

    /**
     * Returns the destination that a submit would use for the current method. Alipay returns the
     * account only when a name is also bound, so an account without a name gives "" and blocks
     * submission.
     */
    private String selectedDestination() {
        if ("ALIPAY".equals(selectedMethod)) {
            return alipayName.isEmpty() ? "" : alipayAccount;
        }
        if ("INTERNAL_OKX".equals(selectedMethod)) {
            return okxUid;
        }
        if ("INTERNAL_BINANCE".equals(selectedMethod)) {
            return binanceUid;
        }
        return trcAddress;
    }

    /**
     * Returns the trimmed string value of `key`, or "" when the object is null, the key is absent
     * or the value is JSON null.
     */
    static String jsonText(JsonObject data, String key) {
        return data != null && data.has(key) && !data.get(key).isJsonNull()
                ? data.get(key).getAsString().trim()
                : "";
    }

    /**
     * Checks run in this order: the amount is not empty, it parses as a number, it is at least the
     * minimum, it is not above `balance`, and the current method has a destination. The first
     * failure shows its message and stops. The trimmed text, not the parsed double, is what gets
     * sent to `Api.submitWithdrawal`.
     */
    private void submitWithdrawal(Button submit) {
        String amountText = amountInput.getText().toString().trim();
        if (amountText.isEmpty()) {
            amountInput.setError("请输入提现金额");
            return;
        }
        final double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException ex) {
            amountInput.setError("请输入正确的提现金额");
            return;
        }
        if (amount < MIN_WITHDRAWAL_U) {
            amountInput.setError("最低提现金额为 15 U");
            return;
        }
        if (amount > balance) {
            amountInput.setError("提现金额不能超过可提现余额");
            return;
        }
        String destination = selectedDestination();
        if (destination.isEmpty()) {
            Toast.makeText(this, "请先选择并绑定有效的收款方式", Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the button stops repeated taps from sending duplicate requests while one is
        // pending.
        submit.setEnabled(false);
        submit.setText("提交中...");
        Api.submitWithdrawal(amountText, selectedMethod, (ok, msg, data) -> runOnUiThread(() -> {
            // The button is restored whether or not the call succeeds. The server's message is
            // shown, and the screen closes only on success.
            submit.setEnabled(true);
            submit.setText("申请提现");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            if (ok) {
                finish();
            }
        }));
    }

    /**
     * Parses the amount leniently: empty or unparseable text counts as 0 and negatives are clamped
     * to 0, unlike the strict checks in `submitWithdrawal`. Amounts are rounded to cents. For
     * Alipay, 50 U at 6.6 gives 330.00 CNY, a fee of 16.50 CNY and 313.50 CNY received; other
     * methods show the U fee and U amount received.
     */
    private void updateFeePreview() {
        if (feePreviewView == null || amountInput == null) {
            return;
        }
        double amount = 0;
        try {
            String raw = amountInput.getText().toString().trim();
            if (!raw.isEmpty()) {
                amount = Math.max(0, Double.parseDouble(raw));
            }
        } catch (NumberFormatException ignored) {
            amount = 0;
        }
        // The U fee and received amount are only displayed in the non-Alipay branch.
        double fee = Math.round(amount * WITHDRAWAL_FEE_RATE * 100.0) / 100.0;
        double receive = Math.max(0, Math.round((amount - fee) * 100.0) / 100.0);
        if ("ALIPAY".equals(selectedMethod)) {
            // For Alipay the CNY amount is rounded first, then the fee is taken from that rounded
            // value, and the received amount is the difference, also rounded.
            double cnyAmount = roundMoney(amount * exchangeRate);
            double cnyFee = roundMoney(cnyAmount * WITHDRAWAL_FEE_RATE);
            double cnyReceive = roundMoney(cnyAmount - cnyFee);
            feePreviewView.setText(String.format(Locale.US,
                    "折合金额 %.2f CNY\n手续费 %.2f CNY  ·  实际到账 %.2f CNY",
                    cnyAmount,
                    cnyFee,
                    cnyReceive));
        } else {
            feePreviewView.setText(String.format(Locale.US, "手续费 %.2f U  ·  实际到账 %.2f U", fee, receive));
        }
    }

    /**
     * Rounds to two decimals with `Math.round`, which rounds halves up, e.g. 2.345 becomes 2.35
     * when the product is exact.
     */
    private double roundMoney(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * White panel with 16dp rounded corners, shared by the method, amount and rules cards.
     */
    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setBackground(round(Color.WHITE, 16));
        return panel;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Solid background with the corner radius given in dp and converted to pixels.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Converts dp to whole pixels using the screen density, e.g. 44dp at density 2.75 is 121 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
