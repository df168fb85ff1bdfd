/*
 * Account/password login form. It hashes the password into a hex MD5 string and passes it, with
 * the typed account, to LoginRequestTask, which performs all validation and the server call. The
 * back button restarts LoginActivity and finishes this screen.
 */
package com.norvora.ro.yqxy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.norvora.utils.HexUtils;

import java.security.MessageDigest;

import und.yws.usdd1.R;

public class LoginActivity2 extends AppCompatActivity{
	private EditText accountInputText;
	private EditText passwordInputText;
	private Button loginBtn;
	private Button backBtn;
	/**
	 * Field initializers run at construction, so ctx is this activity before onCreate and the
	 * listeners use it as an Activity context.
	 */
	private Context ctx = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBottomUIMenu();
        loginBtn=this.findViewById(R.id.loginBtn);
        backBtn=this.findViewById(R.id.backBtn);
        accountInputText=this.findViewById(R.id.accountInputText);
        passwordInputText=this.findViewById(R.id.passwordInputText);
        loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No checks happen here. LoginRequestTask rejects short names and disallowed
				// characters.
				String account=accountInputText.getText().toString();
				String password=passwordInputText.getText().toString();
				try{
					MessageDigest md = MessageDigest.getInstance("MD5");
					// The hex digest of the UTF-8 bytes replaces the password. If hashing throws,
					// the typed text is sent unchanged.
					password=HexUtils.bytesToHexString(md.digest(password.getBytes("utf-8")));
				}catch (Exception e) {
					e.printStackTrace();
				}
				// The progress dialog is handed to the task, which dismisses it on every outcome.
				ProgressDialog pd=ProgressDialog.show(ctx,"提示", "正在登陸中");
				LoginRequestTask task=new LoginRequestTask(ctx,account,password,"normal",pd);
				task.execute();				
			}
		});
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, LoginActivity.class);
				// CLEAR_TOP together with finish leaves a single login screen on the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(intent);
				((LoginActivity2)ctx).finish();
			}
		});
        
        
	}
	
	protected void hideBottomUIMenu() {
        // APIs 12–18 only hide navigation. API 19 and up add fullscreen with sticky immersive
        // mode.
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
