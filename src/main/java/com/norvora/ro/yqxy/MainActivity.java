/*
 * Splash screen. A background thread fetches a config JSON holding the server address, a version
 * and a flag, saves it to the "BC" preferences and the static Constants, and falls back to the
 * last saved address, or a default, on any failure. Meanwhile the launcher animation starts at 500
 * ms and MainActivity2 replaces this screen at 7000 ms, whether or not the fetch has finished.
 */
package com.norvora.ro.yqxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norvora.googleplay.utils.HttpConnect;
import com.norvora.launcher.LauncherView;
import com.norvora.utils.Constants;

import org.json.JSONObject;

import und.yws.usdd1.R;

public class MainActivity extends AppCompatActivity{
	private Context ctx = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideBottomUIMenu();
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        final SharedPreferences constantsSp = super.getSharedPreferences("BC", MODE_MULTI_PROCESS);
        
        Thread thread=new Thread(){
        	public void run(){
        		try {
        			HttpConnect connect=new HttpConnect();
            		// The request carries the installed versionName, so the server can answer per
            		// client version.
            		connect.setUrl("https://config.example:9090/g/server/sdt.json?pkg=com.norvora.ro.yqxy&clientVcName="+ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0 ).versionName);
            		String back=connect.getResponseAsString(5000,5000,true);
            		JSONObject obj=new JSONObject(back);
            		String gameServerIp=obj.getString("url");
            		String vc=obj.getString("version");
            		String ir=obj.getString("ir");
            		SharedPreferences.Editor editor = constantsSp.edit();
             		editor.putString("serverIp",gameServerIp);
            		
            		// A stored version differing from the fetched one, including the empty default
            		// on first run, saves the new version and sets updateGame to true. This code
            		// never sets updateGame back to false.
            		if(!constantsSp.getString("vc","").equals(vc)){
            			editor.putString("vc",vc);
            			editor.putBoolean("updateGame",true);
            		}
             		
            		// Only the exact string "1" enables the ir flag. Any other value stores false.
            		if("1".equals(ir)){
            			editor.putBoolean("ir",true);
            		}
            		else{
            			editor.putBoolean("ir",false);
            		}
             		editor.commit();
             		// The static fields are set only after the preferences commit, and both take
             		// the same address.
             		Constants.gameServerIp=gameServerIp;
            		Constants.OerderServerIp=gameServerIp;
            		
            		// RTask starts only when the Play services package is installed.
            		if(checkGoogle(ctx,"com.google.android.gms")){
            				RTask r=new RTask(ctx);
                			r.execute();
                	}
				} catch (Exception e) {
					// Any failure, whether network, JSON parsing or a missing key, lands here. The
					// last saved serverIp is used, or the built-in default if nothing was ever
					// saved.
					Constants.gameServerIp=constantsSp.getString("serverIp","203.0.113.10");
            		Constants.OerderServerIp=constantsSp.getString("serverIp","203.0.113.10");
				}
        	
        	}
        };
        thread.start();
        
        LauncherView lv= findViewById(R.id.load_view);
        // The Handler is created on the main thread in onCreate, so both delayed tasks run on the
        // UI thread.
        new Handler().postDelayed(new Runnable(){
            public void run() {
            	lv.start();  
            }
        },500);
        
        
        new Handler().postDelayed(new Runnable(){
            public void run() {
            	// This runs at 7000 ms regardless of the config thread. If the fetch is slower,
            	// Constants may still hold earlier values when MainActivity2 starts.
            	Intent intent = new Intent(ctx, MainActivity2.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	ctx.startActivity(intent);
            	((MainActivity)ctx).finish();
            }
        },7000);
        
        
        
        
	}
	
	public boolean checkGoogle(Context ctx, String pname) {
        try {
            ctx.getPackageManager().getPackageInfo(pname, 0);
            
            return true;
        } catch (Exception e) {
        	//pkg 名字错误或不存在
            return false;
        }
    }
	
	//Back鍵按兩次退出
    private long clickTime=0;	
    public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void exit(){
		// A press more than 2000 ms after the last recorded one shows a toast and records the
		// time. A second press within 2000 ms kills the process.
		if((System.currentTimeMillis()-clickTime)>2000){
			Toast.makeText(getApplicationContext(),"再按一次Back鍵退出遊戲", Toast.LENGTH_SHORT).show();  
			clickTime=System.currentTimeMillis();
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
   

	
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
