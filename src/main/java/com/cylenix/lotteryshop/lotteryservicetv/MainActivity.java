/*
 * Shows the home screen with a button that opens MyWeb and a logout button, and turns the whole
 * layout to a saved multiple of 90 degrees. onCreate reads the saved angle from PreferenceManager
 * and maps it to count. When count is above zero it calls rote, which animates the layout and
 * writes the angle back so later launches and MyWeb start from it. The listener built in initRote
 * swaps the layout's width and height after each turn. A second back press within two seconds
 * exits the app.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private Button zh_btn;
    private Button logout;
    private PreferenceManager pm;
    /**
     * Step index of the rotation: rote turns to count%4*90 degrees and then increments it, so the
     * animation listener always sees the next step's value.
     */
    private int count=1;
    private int width=0;
    private int height=0;
    private ObjectAnimator objectAnimator;
    private ObjectAnimator objectAnimator2;
    private ObjectAnimator
            objectAnimator3;
    private AnimatorSet set;
    private int roteValue=0;
    private RelativeLayout main_layout;
    /**
     * Static, so the double-press state is shared by every instance of this activity and outlives
     * any single one.
     */
    private static boolean mBackKeyPressed = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getInstance throws unless PreferenceManager.init has already run.
        pm=PreferenceManager.getInstance();
        roteValue=pm.getRoteValue();
        // initView must run before initRote and rote: the animators are bound to main_layout, and
        // the translations read width and height, both of which initView fills in.
        initView();
        initRote();
        // Only the remainders 0, 90, 180 and 270 set count; any other value, including a negative
        // remainder such as -90, leaves count at its initial 1, so the layout is still turned 90
        // degrees.
        switch (roteValue%360){
            case 0:
                count=0;
                break;
            case 90:
                count=1;
                break;
            case 180:
                count=2;
                break;
            case 270:
                count=3;
                break;
        }
       // An angle of 0 maps to count 0, so no animation runs and nothing is saved.
       if (count>0){
           rote();
       }
    }
    public void initView(){
        main_layout=findViewById(R.id.main_layout);
        zh_btn = findViewById(R.id.zh_btn);
        zh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,MyWeb.class));
            }
        });
        // getRealMetrics gives the full display size, and the layout is forced to that size so the
        // turn pivots around the screen centre.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        width=displayMetrics.widthPixels;
        height=displayMetrics.heightPixels;
        ViewGroup.LayoutParams layoutParams = main_layout.getLayoutParams();
        layoutParams.height=height;
        layoutParams.width=width;
        main_layout.setLayoutParams(layoutParams);
        logout=findViewById(R.id.logout_btn);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the stored token before opening LoginActivity, so MyWeb's getTooken
                // no longer returns the old one.
                pm.setToken("");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
                finish();
            }
        });
    }
   // 按 count 将布局旋转 90 度的倍数，并保存当前角度
   public void rote(){
        // Target angle: count 1 gives 90, count 3 gives 270, count 5 gives 90+360=450, so repeated
        // calls keep turning the same way instead of snapping back.
        objectAnimator.setFloatValues(count%4*90+count/4*360);
       objectAnimator2= ObjectAnimator.ofFloat(main_layout,"translationX",
               main_layout.getTranslationX(),(width-height)/2,
               main_layout.getTranslationX()+(width-height)/2);
       objectAnimator3= ObjectAnimator.ofFloat(main_layout,"translationY",
               main_layout.getTranslationX(),
               (height-width)/2,
               main_layout.getTranslationX()+(height-width)/2);
        // Odd steps shift by (width-height)/2 in x and (height-width)/2 in y, e.g. 420 and -420 on
        // a 1920x1080 display; together with the size swap in the listener this re-centres the
        // turned layout on the screen.
        if(count%4==1|count%4==3){
            objectAnimator2=ObjectAnimator.ofFloat(main_layout,"translationX",
                    main_layout.getTranslationX(),(width-height)/2,
                    main_layout.getTranslationX()+(width-height)/2);
            objectAnimator3=ObjectAnimator.ofFloat(main_layout,"translationY",
                    main_layout.getTranslationY(),
                    (height-width)/2,
                    main_layout.getTranslationY()+(height-width)/2);
        }else {
            objectAnimator2=ObjectAnimator.ofFloat(main_layout,"translationX",
                    main_layout.getTranslationX(),(height-width)/2,
                    main_layout.getTranslationX()+(height-width)/2);
            objectAnimator3=ObjectAnimator.ofFloat(main_layout,"translationY",
                    main_layout.getTranslationY(),
                    (width-height)/2,
                    main_layout.getTranslationY()+(width-height)/2);
        }
        // The translations join the rotation only when count is exactly 1 or 3; other values play
        // the rotation alone.
        if (count==1||count==3){
            set.play(objectAnimator3).with(objectAnimator).with(objectAnimator2);
        }else {
            set.play(objectAnimator);
        }
        set.setDuration(50);
        // Saves the angle of the step being played before count moves on, e.g. step 1 saves 90,
        // which onCreate here and in MyWeb turn back into count 1.
        pm.setShareRoteValue(count%4*90);
        // Incremented before start, so onAnimationEnd reads the next step's count: after step 1 it
        // sees 2 and swaps the sizes.
        count++;
        set.start();

    }

    /**
     * Builds the rotation animator and the AnimatorSet once; rote reuses both and only replaces
     * the translation animators.
     */
    private void initRote(){
        objectAnimator=ObjectAnimator.ofFloat(main_layout,"rotation",count%4*90);
        objectAnimator2= ObjectAnimator.ofFloat(main_layout,"translationX",
                main_layout.getTranslationX(),(width-height)/2,
                main_layout.getTranslationX()+(width-height)/2);
        objectAnimator3= ObjectAnimator.ofFloat(main_layout,"translationY",
                main_layout.getTranslationX(),(height-width)/2,
                main_layout.getTranslationX()+(height-width)/2);

        set=new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = main_layout.getLayoutParams();
                // An even count here means an odd step just finished and the layout stands
                // sideways, so width and height swap, e.g. 1920x1080 becomes 1080 wide and 1920
                // tall; odd values restore the display size.
                if (count%2==0){
                    layoutParams.height=width;
                    layoutParams.width=height;
                }else{
                    layoutParams.height=height;
                    layoutParams.width=width;
                }
                main_layout.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows the hint; the timer clears it 2000 ms later
        // on its own thread and then cancels itself, ending that thread. A press while the flag is
        // set exits the app.
        if(!mBackKeyPressed){
            Toast.makeText(this,"再按一次退出红单助手",Toast.LENGTH_SHORT).show();
            mBackKeyPressed=true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed=false;
                    timer.cancel();
                }
            },2000);
        }else {
            ((MyApplication)getApplication()).exitApp();
        }
    }
}
