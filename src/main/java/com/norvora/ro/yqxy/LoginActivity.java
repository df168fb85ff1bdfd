/*
 * Login screen offering three ways in: Google sign-in, a switch to the account/password form, and
 * a guest login with generated credentials. Each credential path ends in a LoginRequestTask, which
 * validates the input, talks to the game server and shows the result. On create the screen also
 * requests review info, and on API 23 only it launches the review flow as soon as that info
 * arrives. Pressing Back twice within two seconds kills the process.
 */
package com.norvora.ro.yqxy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.norvora.utils.GennerUtils;
import com.norvora.utils.HexUtils;

import java.security.MessageDigest;

import und.yws.usdd1.R;

public class LoginActivity extends AppCompatActivity{
	private Context ctx;
	{
		this.ctx=this;
	}
	
	private Button facebookBtn;
	private SignInButton googleBtn;
	private Button platBtn;
	private Button guestBtn;
	private ReviewManager manager;
	private ReviewInfo reviewInfo;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBottomUIMenu();
        manager = ReviewManagerFactory.create(ctx);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				reviewInfo = task.getResult();
				// The SDK check is an equality test, so only devices running exactly API 23 (M)
				// get the immediate review flow.
				if(Build.VERSION.SDK_INT==Build.VERSION_CODES.M){
					shuaReview();
				}
			} 
		});
        
        googleBtn = this.findViewById(R.id.googleBtn);
        googleBtn.setSize(SignInButton.SIZE_WIDE);
        platBtn = this.findViewById(R.id.platBtn);
        guestBtn = this.findViewById(R.id.guestBtn);
       
        TextView tv=findViewById(R.id.tv);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
        
        googleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The server client id makes the sign-in result include an ID token, which
				// handleSignInResult sends as the password. Request code 5000 must match the check
				// in onActivityResult.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(getString(R.string.server_client_id))
						.requestEmail()
						.build();

			
				GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(ctx, gso);

				Intent signInIntent = googleSignInClient.getSignInIntent();
				startActivityForResult(signInIntent, 5000);
				
			}
		});
        platBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing here means Back in the form does not return to this screen. The form's
				// own back button starts a new instance instead.
				Intent intent = new Intent(ctx, LoginActivity2.class);
				ctx.startActivity(intent);
				((LoginActivity)ctx).finish();
			}
		});
        guestBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProgressDialog pd=ProgressDialog.show(ctx,"提示", "正在登陸中");
				// The guest account is a letter part of length argument 5 plus a digit part, both
				// from GennerUtils. The same scheme builds a separate random password.
				String account=GennerUtils.letterCreator(5)+""+GennerUtils.numberCreator(5);
				String password=GennerUtils.letterCreator(5)+""+GennerUtils.numberCreator(5);
				try{
					MessageDigest md = MessageDigest.getInstance("MD5");
					// The password is sent as the hex string of its MD5 digest. If hashing throws,
					// the unhashed text is sent.
					password=HexUtils.bytesToHexString(md.digest(password.getBytes("utf-8")));
				}catch (Exception e) {
					e.printStackTrace();
				}
				LoginRequestTask task=new LoginRequestTask(ctx,account,password,"normal",pd);
				task.execute();
			}
		});
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the sign-in request started with code 5000 are handled.
		if (requestCode == 5000) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task); 
		}
	}
	
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in failed or was cancelled. In that case the
			// code only logs the status code and shows no dialog.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Every Google login uses the same account name, built from the package, and the ID
			// token carries the identity. The "GoogleLogin_" prefix also exempts the name from
			// LoginRequestTask's length and character checks.
			String accountName="GoogleLogin_"+this.getPackageName();
			String password=account.getIdToken();
			ProgressDialog pd=ProgressDialog.show(this,"提示", "正在登陸中");
			LoginRequestTask task=new LoginRequestTask(this,accountName,password,"google",pd);
			task.execute();
		} catch (ApiException e) {
			Log.w("TAG", "signInResult:failed code=" + e.getStatusCode());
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
		// The first press, or any press more than 2000 ms after the last recorded one, shows a
		// toast and records the time. A press within 2000 ms kills the process. For example,
		// presses at t=0 and t=1500 exit, while presses at t=0 and t=2500 show the toast twice.
		if((System.currentTimeMillis()-clickTime)>2000){
			Toast.makeText(getApplicationContext(),"再按一次Back鍵退出遊戲", Toast.LENGTH_SHORT).show();  
			clickTime=System.currentTimeMillis();
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * This uses the stored reviewInfo, so it must only be called after the request has succeeded,
	 * as the listener in onCreate ensures.
	 */
	public void shuaReview(){
		Task<Void> flow = manager.launchReviewFlow((LoginActivity) ctx, reviewInfo);
		flow.addOnCompleteListener(task -> {
			if (flow.isSuccessful()) {
			}
		});
	
	}
	
	protected void hideBottomUIMenu() {
        // HONEYCOMB is API 11 and KITKAT is API 19. APIs 12–18 only hide the navigation bar, while
        // 19 and up also go fullscreen with sticky immersive mode, so swiped-in bars hide again on
        // their own.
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
