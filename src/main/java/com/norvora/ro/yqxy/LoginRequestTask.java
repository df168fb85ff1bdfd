/*
 * Checks an account name, then on a background thread connects to the game server, sends a JSON
 * login message and shows the server's reply in a dialog. context must be an Activity, because
 * every dialog is shown through runOnUiThread. The caller's ProgressDialog is dismissed on each
 * path before a message appears. A reply whose state is "1" stores the nickname and login type in
 * the "BC" preferences, then opens MainActivity2 when the user confirms.
 */
package com.norvora.ro.yqxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norvora.mina.MinaManager;
import com.norvora.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginRequestTask extends AsyncTask<Void, Void, Void>{
	private Context context;
	private String account;
	private String password;
	private String type;
	private ProgressDialog dialog;
	
	public LoginRequestTask(Context context,String account, String password,String type, ProgressDialog dialog) {
		this.context=context;
		this.account=account;
		this.password=password;
		this.dialog=dialog;
		this.type=type;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// One builder serves whichever outcome happens. It is only configured on this thread and
		// is always shown on the UI thread.
		final AlertDialog.Builder builder =new AlertDialog.Builder(context);
		// Names starting with "GoogleLogin_" skip this check. Other names must have at least 6
		// characters: "abcde" is rejected and "abcdef" passes.
		if(this.account.length()<6&&(!this.account.startsWith("GoogleLogin_"))){
			dialog.dismiss();
			builder.setMessage("賬號長度必須大於6位");
			builder.setTitle("提示：");
			builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					builder.show();
				}
			});
			return null;
		}
		// find() succeeds if any character falls outside letters, digits, '.' and '@'. For
		// example, "ab_cdef" is rejected because of "_", while "a.b@c1" passes.
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9.@]+");
		Matcher matcher = pattern.matcher(this.account);
		if(matcher.find()&&(!this.account.startsWith("GoogleLogin_"))){
			dialog.dismiss();
			builder.setMessage("賬號只能由數字、字母、'@'、'.'組成");
			builder.setTitle("提示：");
			builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					builder.show();
				}
			});
			return null;
		}
		loginByMina(builder);
		return null;
	}

	public void loginByMina(final AlertDialog.Builder builder){
		MinaManager mina=new MinaManager();
		// The address and port come from Constants, which MainActivity fills at start-up from the
		// fetched config or the saved fallback.
		boolean flag=mina.connect(Constants.gameServerIp,Constants.minaPort);
		if(flag){
			Map<String, String> loginMap = new HashMap<String, String>();
			loginMap.put("type", "login");
			loginMap.put("name", account);
			loginMap.put("password", password);
			// The message carries type "login", the name, and the already hashed password or
			// Google ID token.
			JSONObject json=new JSONObject(loginMap);
			mina.writeToServer(json.toString(),new Observer(){
				@Override
				public void update(Observable arg0, final Object msgItem) {
					// This runs when the server replies. "msg" and "state" are required, and a
					// missing key throws into the failure dialog below. "nickname" is optional and
					// becomes an empty string when absent.
					String receivedMsg= msgItem.toString();
					try {
						
						JSONObject jsonObject=new JSONObject(receivedMsg);
						String msg=jsonObject.getString("msg");
						final String state=jsonObject.getString("state");
						final String nickname=jsonObject.optString("nickname");
		
						dialog.dismiss();
						builder.setTitle("提示：");
		    			builder.setMessage(msg);							
		    			builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								// Only state "1" counts as success. Any other state just shows the
								// server's msg. The preferences are committed before MainActivity2
								// starts so it can read them.
								if("1".equals(state)){
									SharedPreferences.Editor editor = context.getSharedPreferences("BC", Context.MODE_MULTI_PROCESS).edit();
									editor.putString("nickname", nickname);
									editor.putString("loginType", type);
									editor.commit();
									Intent intent = new Intent(context, MainActivity2.class);
						        	context.startActivity(intent);
					        	}
							}
						});
		    			((Activity)context).runOnUiThread(new Runnable() {
	        				@Override
	        				public void run() {						
	        					builder.show();
	        				}
	        			});
					} catch (Exception e) {
						e.printStackTrace();						
						dialog.dismiss();
						builder.setTitle("提示：");
						builder.setMessage("伺服器連接失敗，請稍後重試");
						builder.setPositiveButton("確定",null);
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								builder.show();
							}
						});
					}
					// The session is closed after every reply, whether it parsed or not.
					mina.closeSession();				
				}							
			});
		}else{
			// Reached when the connection could not be opened. The OK button only closes the
			// dialog.
			dialog.dismiss();
			builder.setTitle("提示：");
			builder.setMessage("伺服器連接失敗，請稍後重試");
			builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					builder.show();
				}
			});
		}
	}
}
