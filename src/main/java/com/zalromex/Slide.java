/*
 * Acts as the entry screen. On first launch it shows a two-dot intro pager with a button. On later
 * launches it forwards at once to the screen for the registration step stored in the session, then
 * finishes. With no known step, a non-empty sender_encrypt_id extra opens the chat page in
 * WebView; anything else goes to Splash. The step values compared here are the ones other screens
 * write, such as "user detail" from Register_user_detail.
 */
package com.zalromex;

import app.ui.IntroPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import session.SessionManager;

public class Slide extends AppCompatActivity {
    private ViewPager viewPager;
    private Button nextButton;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private IntroPagerAdapter introAdapter ;

    private int currentPage;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide);
        session = new SessionManager(this);
        if (session.isFirstTimeLaunch()) {
            setupPager();
        } else {
            Intent i;
            if(session.getRegisterStep().contentEquals("phone")) {
                i = new Intent(Slide.this, Enter_phone_number.class);
            }else if (session.getRegisterStep().contentEquals("user detail")){
                i = new Intent(Slide.this, Register_user_detail.class);
            }else if (session.getRegisterStep().contentEquals("user activity")){
                i = new Intent(Slide.this, User_activity.class);
                // Tells User_activity it was opened as part of registration.
                i.putExtra("from" ,"register");
            }else {
                if (getIntent().getExtras()!=null){
                    String encrypt_id = getIntent().getExtras().getString("sender_encrypt_id","");
                    if (!encrypt_id.isEmpty()){
                        Intent intent = new Intent(Slide.this , WebView.class);
                        // The chat URL is built from the base URL resource and the sender id.
                        intent.putExtra("url",getResources().getString(R.string.konfgis_baseUrl)+"/chat/izuser-"+encrypt_id+"/");
                        intent.putExtra("pageMode","chat");
                        startActivity(intent);
                        finish();
                        // Returns so the extras logging below is skipped. The other routes still
                        // reach that logging after finish, because finish does not stop this
                        // method.
                        return;
                    }
                }
                i = new Intent(Slide.this, Splash.class);
            }
            startActivity(i);
            finish();
        }
        // Logs each extra of the launching intent at error level.
        if (getIntent().getExtras() != null) {
            for (String key1 : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key1);
                Log.e("Slide", "Key: " + key1 + " Value: " + value);
            }
        }
    }

    /**
     * Binds the pager, dots and button and marks dot 0 active. It then listens for page changes,
     * which keep currentPage and the button label in step.
     */
    private void setupPager() {
        viewPager = findViewById(R.id.viewPagerIntro);
        dotsLayout = findViewById(R.id.layoutDots);

        nextButton = findViewById(R.id.buttonNext);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText("بعدی");

        introAdapter = new IntroPagerAdapter(Slide.this);
        viewPager.setAdapter(introAdapter);
        setupDots(0);

        viewPager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label decides its action: the first-page label advances one page,
                // and the other label opens phone number entry while leaving this screen in the
                // back stack.
                if(nextButton.getText().toString().contentEquals("بعدی")) {
                    viewPager.setCurrentItem(currentPage + 1);
                }else{
                    Intent i;
                    i = new Intent(Slide.this, Enter_phone_number.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Rebuilds exactly two dots on each call, all in the inactive color, then colors the dot at
     * slidePosition active. With two dots, slidePosition must be 0 or 1.
     */
    private void setupDots(int slidePosition) {
        dots = new TextView[2];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(Slide.this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.inactive_color));
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[slidePosition].setTextColor(getResources().getColor(R.color.active_color));
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            setupDots(position);
            currentPage = position;
            if (position == 0) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("بعدی");
            } else  {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("ورود به برنامه");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
