/*
 * Builds a real-name verification screen entirely in code, with a name field, an ID-number field
 * and a submit button, then asks the server for the current user's identity to prefill it.
 * buildContent creates the views, and through buildField it stores the two inputs in fields, so it
 * must run before loadCurrentIdentity and submit, which both read them. submit validates locally
 * and disables the button while Api.submitRealName runs. Its callback then either locks the form
 * as verified or restores the button so the user can retry. Each server callback posts its view
 * changes through runOnUiThread.
 */
package com.melvorio.qdapp.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvorio.qdapp.network.Api;

public class RealNameActivity extends AppCompatActivity {
    /**
     * Assigned inside buildField rather than directly in buildContent, and null until the layout
     * has been built.
     */
    private EditText nameInput;
    private EditText idCardInput;
    /**
     * Its label, enabled state and alpha act as the form's status: relabelled while a request is
     * in flight, and disabled and faded to 0.55 once the identity is verified.
     */
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        // Runs after setContentView(buildContent()) because its callback writes into nameInput,
        // idCardInput and submitButton, which only exist once the layout is built.
        loadCurrentIdentity();
    }

    private View buildContent() {
        // The root stacks a fixed 44dp top bar over a ScrollView given height 0 and weight 1, so
        // the scroll area fills the remaining height.
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F5F5);

        LinearLayout bar=new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        TextView back=text("\u2039",27,79,131,241); back.setGravity(Gravity.CENTER); back.setOnClickListener((v)->finish());
        bar.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
        TextView title=text("实名认证",18,23,23,23); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title,new LinearLayout.LayoutParams(0,dp(44),1));
        // This empty 44dp view matches the back button's width so the weighted title stays centred
        // in the bar.
        bar.addView(new View(this),new LinearLayout.LayoutParams(dp(44),dp(44)));
        root.addView(bar);

        ScrollView scroll=new ScrollView(this);
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12),dp(14),dp(12),dp(18));

        LinearLayout intro=panel();
        TextView shield=text("⊕",35,62,130,245); shield.setGravity(Gravity.CENTER);
        intro.addView(shield,new LinearLayout.LayoutParams(dp(56),dp(58)));
        LinearLayout introCopy=new LinearLayout(this); introCopy.setOrientation(LinearLayout.VERTICAL);
        TextView introTitle=text("完成实名认证",16,23,23,23); introTitle.setTypeface(Typeface.DEFAULT_BOLD); introCopy.addView(introTitle,wrapLp());
        TextView introHint=text("填写姓名与身份证即可完成二要素核验，认证后可接单、提现与绑定收款方式。",12,153,153,153); introHint.setGravity(Gravity.CENTER_VERTICAL);
        introHint.setLineSpacing(2f,1.05f);
        LinearLayout.LayoutParams hintLp=wrapLp(); hintLp.topMargin=dp(4); introCopy.addView(introHint,hintLp);
        // The text column takes all width left after the 56dp icon (weight 1 on width 0) at a
        // fixed 60dp height.
        intro.addView(introCopy,new LinearLayout.LayoutParams(0,dp(60),1));
        LinearLayout.LayoutParams introLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(102)); introLp.bottomMargin=dp(22); content.addView(intro,introLp);

        TextView identityTitle=text("身份信息",16,153,153,153); content.addView(identityTitle,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(28)));
        // panel() returns a horizontal layout, so it is switched to vertical here to stack the two
        // field rows and the separator.
        LinearLayout fields=panel(); fields.setOrientation(LinearLayout.VERTICAL); fields.setPadding(dp(18),0,dp(18),0);
        fields.addView(buildField("真实姓名","请输入身份证上的姓名",false),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(43)));
        fields.addView(separator(),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));
        fields.addView(buildField("身份证号","请输入18位身份证号",true),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(43)));
        // 87dp is two 43dp rows plus the 1dp separator.
        LinearLayout.LayoutParams fieldLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(87)); fieldLp.bottomMargin=dp(20); content.addView(fields,fieldLp);

        submitButton=new Button(this); submitButton.setText("提交认证"); submitButton.setTextSize(15); submitButton.setTextColor(Color.WHITE); submitButton.setAllCaps(false); submitButton.setMinHeight(0); submitButton.setMinWidth(0); submitButton.setPadding(0,0,0,0); submitButton.setBackground(round(0xFF5A82EC,28)); submitButton.setOnClickListener((v)->submit()); content.addView(submitButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(43)));
        TextView notes=text("· 采用姓名 + 身份证号二要素核验，无需人脸识别\n· 身份证信息加密传输，仅用于身份核验\n· 一个身份证只能认证1个账户，完成后无法自行修改",12,153,153,153); notes.setLineSpacing(3f,1.05f); notes.setPadding(dp(8),dp(18),dp(4),0); content.addView(notes,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(88)));
        scroll.addView(content);
        root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        return root;
    }

    /**
     * The card flag chooses the input type and decides which field the EditText is stored in,
     * idCardInput or nameInput; a second call with the same flag would replace the stored
     * reference.
     */
    private LinearLayout buildField(String label,String hint,boolean card){
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelView=text(label,15,34,34,34); row.addView(labelView,new LinearLayout.LayoutParams(dp(96),ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText input=new EditText(this); input.setTextSize(14); input.setTextColor(Color.rgb(34,34,34)); input.setHintTextColor(Color.rgb(201,201,206)); input.setHint(hint); input.setSingleLine(true); input.setPadding(0,0,0,0); input.setBackgroundColor(Color.TRANSPARENT);
        // The cap-characters flag asks the keyboard for uppercase so a trailing X is typed
        // directly; submit still uppercases because a keyboard may ignore the flag.
        if(card){input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);idCardInput=input;}else{input.setInputType(InputType.TYPE_CLASS_TEXT);nameInput=input;}
        row.addView(input,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); return row;
    }
    /**
     * Acts only when the call succeeds and real_name_verified is true; otherwise the form stays
     * empty and editable. A missing or JSON-null real_name fills an empty string, and the name
     * field is locked in either case.
     */
    private void loadCurrentIdentity(){Api.fetchMe((ok,message,data)->runOnUiThread(()->{
        if(ok&&data!=null&&data.has("real_name_verified")&&data.get("real_name_verified").getAsBoolean()){
            nameInput.setText(data.has("real_name")&&!data.get("real_name").isJsonNull()?data.get("real_name").getAsString():"");
            nameInput.setEnabled(false);
            // 如果后端沒有完整返回 id_card，姓名回填正常，用戶仍然可以手動補全身份證號後提交，沒有被鎖死。
            if(data.has("id_card")&&!data.get("id_card").isJsonNull()&&!data.get("id_card").getAsString().isEmpty()){
                // Reached only when id_card is present, non-null and non-empty; the whole form is
                // then locked as already verified.
                idCardInput.setText(data.get("id_card").getAsString());
                idCardInput.setEnabled(false);
                submitButton.setText("已完成实名认证");
                submitButton.setEnabled(false);
                submitButton.setAlpha(.55f);
            }else{
                // The button stays enabled under a new label, so submit can resend the locked name
                // together with an ID number typed by hand.
                idCardInput.setHint("请输入已认证的18位身份证号以补全显示");
                submitButton.setText("补全身份证号");
            }
        }
    }));}

    private void submit(){
        String name=nameInput.getText().toString().trim();
        // Uppercasing lets a lowercase x pass the pattern check below.
        String idCard=idCardInput.getText().toString().trim().toUpperCase();
        // Names shorter than 2 characters after trimming show an error on the field and return
        // without sending a request.
        if(name.length()<2){nameInput.setError("请输入真实姓名");return;}
        // Requires exactly 17 digits followed by a digit or X; for example, seventeen digits plus
        // X passes, while 17 digits alone or 19 characters fail.
        if(!idCard.matches("\\d{17}[0-9X]")){idCardInput.setError("请输入18位有效身份证号");return;}
        // Disabling first blocks duplicate submissions while the request is pending.
        submitButton.setEnabled(false); submitButton.setText("认证中...");
        Api.submitRealName(name,idCard,(ok,message,data)->runOnUiThread(()->{
            // On success the button is left disabled and faded. On failure it is re-enabled, its
            // label is restored and the server's message is shown.
            if(ok){Toast.makeText(this,"实名认证成功",Toast.LENGTH_SHORT).show();nameInput.setEnabled(false);idCardInput.setEnabled(false);submitButton.setText("已完成实名认证");submitButton.setAlpha(.55f);}
            else{submitButton.setEnabled(true);submitButton.setText("提交认证");Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
        }));
    }

    /**
     * Shared card style: horizontal, vertically centred, 6dp padding and a white background with
     * 22dp corners.
     */
    private LinearLayout panel(){LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.HORIZONTAL); panel.setGravity(Gravity.CENTER_VERTICAL); panel.setPadding(dp(6),dp(6),dp(6),dp(6)); panel.setBackground(round(Color.WHITE,22)); return panel;}
    private View separator(){View line=new View(this); line.setBackgroundColor(0xFFE9E9ED); return line;}
    /**
     * The size is in scaled pixels, as TextView.setTextSize(float) uses, and the colour is built
     * from 0–255 RGB parts.
     */
    private TextView text(String value,float size,int r,int g,int b){TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(Color.rgb(r,g,b)); return view;}
    /**
     * Full parent width and content height.
     */
    private LinearLayout.LayoutParams wrapLp(){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);} 
    /**
     * The corner radius is given in dp and converted to pixels through dp().
     */
    private GradientDrawable round(int color,int radiusDp){GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); return drawable;}
    /**
     * Scales by screen density and rounds; for example, 44dp at density 2.75 gives 121 pixels.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
