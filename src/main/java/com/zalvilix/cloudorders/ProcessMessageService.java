/*
 * Polls a server for new messages, stores each one locally and posts a system notification for it.
 * Each onStart takes the poll interval from the starting Intent and runs FetchDataTask in the
 * background. That task reads the server address, customer number and message kind from
 * tbordersetup, asks for messages newer than the newest stored row, replaces them in
 * tbsmobilemessage and notifies each one. onStart then calls mCheckTimeChange, which re-arms the
 * repeating alarm when the "chkt" setup value holds a different interval. The notification target
 * activity, the alarm's service class name, the icon and the ticker text come from protected
 * fields.
 */
package com.zalvilix.cloudorders;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessMessageService extends Service {
    /**
     * Poll period in seconds, taken from the starting Intent. It is the baseline mCheckTimeChange
     * compares against, and it is put into the Intent that cancelIntent rebuilds.
     */
    private int msgTimeInterval;
    /**
     * Static, so the notification id and PendingIntent request code keep rising across task runs
     * in the same process. Each message gets its own id, so a later notification does not replace
     * an earlier one.
     */
    private static int notifyId = 1000;
    /**
     * Class name passed to Intent.setClassName for the activity a notification opens. It is null
     * unless it is assigned.
     */
    protected String viewMessageActivityClassName;
    /**
     * Class name put into the alarm Intent. Both cancelIntent and mCheckTimeChange build their
     * PendingIntent from it, so they refer to the same scheduled alarm.
     */
    protected String thisMsgServiceName = "";
    /**
     * Small-icon and ticker string resource ids used for every notification. Both are 0 unless
     * assigned.
     */
    protected int appIconId = 0;
    protected int tickerId = 0;
    /**
     * Path under the server project that is called to delete reply-type messages once they have
     * been received.
     */
    protected String requestUrl = "/public/getnewmessage.php";    // get数据的php

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null)  {
            // Defaults to 5 when the extra is missing. mCheckTimeChange only reschedules for
            // values above 5.
            msgTimeInterval = intent.getIntExtra("msgTimeInterval",5);
            // The fetch runs on a background thread, and mCheckTimeChange runs right away without
            // waiting for it.
            new FetchDataTask().execute();// 启动异步加载
            mCheckTimeChange();
        } else {
            Log.d("intent is null","intent is null");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //生成一个Intent，再通过intent.putExtra（）方法将值包装到Intent中
	public static Intent createProcessMsgIntent(Context context,int msgTimeInterval,String msgServiceName) {
        Intent intent = new Intent();
        intent.setClassName(context, msgServiceName);
        //intent.putExtra() 就是把数据 包装在 Intent 里
        intent.putExtra("msgTimeInterval", msgTimeInterval);
        return intent;
	}

    protected void restartSelf(){
    	
    }
   
    /**
     * Compares the stored "chkt" value with the current interval and replaces the alarm when they
     * differ. Example: current 5, stored "30" gives a cancel, then a repeat every 30000 ms.
     */
    private void mCheckTimeChange() {
        try {
            Integer newTime = msgTimeInterval;
            MyDataBaseHelper mySqliteHelper = MyDataBaseHelper.getDB(
                    this, this.getApplicationContext().getDir("database",
                            Context.MODE_PRIVATE).getPath()
                            + "/" + DefineData.projectDBName+".db", null, 1);
            String sqlStr = "select paramvalue from tbordersetup where paramfield=?";
            String[] parm = {"chkt"};
            SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
            Cursor c = db.rawQuery(sqlStr, parm);
            if (c.moveToFirst()) {
                // A non-numeric value makes Integer.valueOf throw. The catch below only logs
                // diagnostics, so nothing is rescheduled.
                newTime = Integer.valueOf(c.getString(0));
            }
            Log.d("mCheckTimeChange","newTime:"+newTime);
            c.close();
            // Values of 5 or less are ignored, so this path never sets the interval to 5 seconds
            // or below.
            if (newTime.compareTo(msgTimeInterval) != 0 && newTime > 5) {
                cancelIntent();//先取消原来的Intent
                //再启动自己
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent. Later
                // deliveries then carry newTime, the comparison above finds them equal, and the
                // alarm is not rescheduled again.
                PendingIntent pendingIntent = PendingIntent.getService(
                        this.getApplicationContext(), 0,
                        createProcessMsgIntent(getApplicationContext(),
                                newTime,thisMsgServiceName),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // A start time of 0 on the elapsed-realtime clock is already past, so the first
                // delivery happens at once. After that it repeats every newTime seconds.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 1000 * newTime, pendingIntent);
            }

            mySqliteHelper.close();
        } catch (Exception e) {
            Log.d("yy-------","this:"+this);
            Log.d("yy-------","path:"+this.getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath());
            Log.d("yy-------","dbName:"+DefineData.projectDBName);
            Log.d("yy-------","msgTimeInterval:"+msgTimeInterval);
        }
    }

    //取消重复Service
    private void cancelIntent() {
        // The rebuilt PendingIntent has request code 0 and the same component as the scheduled
        // one. It cancels that alarm even if the interval extra differs.
        Log.d("cancelIntent","cancelIntent");
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent
                .getService(
                        getApplicationContext(),
                        0,
                        createProcessMsgIntent(getApplicationContext(), msgTimeInterval, thisMsgServiceName),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        manager.cancel(pendingIntent);
    }
    
    public static void openNotificationSettingsForApp(Context context) {
    	// Sets both the older "app_package"/"app_uid" extras and Settings.EXTRA_APP_PACKAGE for
    	// the app's notification settings screen.
    	Intent intent = new Intent();
    	// Open Notification settings for target app
    	intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    	intent.putExtra("app_package", context.getPackageName());
    	intent.putExtra("app_uid", context.getApplicationInfo().uid);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

    	context.startActivity(intent);
    }
    public static void checkNotificationsPermission(final Context context) {
        // The request is made only on Android 13 or later, only when POST_NOTIFICATIONS is not
        // granted, and only when the context is an Activity. Any other context does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && context instanceof Activity) {
                //申请注册通知权限的请求操作
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }
    
    private class FetchDataTask extends AsyncTask<Object, Integer, String> {
    	/**
    	 * Filled from the "sip" setup row. While it is empty, no request is sent and no URL is
    	 * built.
    	 */
    	String serverIp = "";
    	JSONArray data;
    	Integer newTime = 0;
    	@Override
    	protected String doInBackground(Object... params) {
    		data = null;
    		String lastPrimNo = "";
    		String lastdttime = "";
    		String lastdtdate = "";
    		MyDataBaseHelper mySqliteHelper = MyDataBaseHelper.getDB(
    				ProcessMessageService.this, ProcessMessageService.this.getApplicationContext().getDir("database",
    						Context.MODE_PRIVATE).getPath()
    						+ "/" + DefineData.projectDBName+".db", null, 1);
    		try {
    			String sqlStr = "select paramvalue from tbordersetup where paramfield=?";
    			String[] parm = { "sip" };
    			SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
    			Cursor c = db.rawQuery(sqlStr, parm);

    			if (c.moveToFirst()) {
    				this.serverIp = c.getString(0);
    			}
    			
    			c.close();
    			
    			try{
    				// The newest stored message, sorted by date and then time, becomes the cursor
    				// sent to the server. When the table is empty, all three values stay empty
    				// strings.
    				sqlStr = "select spromulgateno,dttime,dtdate from tbsmobilemessage order by dtdate desc ,dttime desc limit 1";
    				c = db.rawQuery(sqlStr, null);
    				if (c.moveToFirst()) {
    					lastPrimNo = c.getString(0);	
    					lastdttime = c.getString(1);
    					lastdtdate = c.getString(2);
    				}
    			}catch(Exception ex){
    				c.close();
    				ex.printStackTrace();
    			}
    			c.close();
    			
    			String custNo = "";
    			sqlStr = "select paramvalue from tbordersetup where paramfield=?";
    			String[] parm2 = {"cust"};
    			c = db.rawQuery(sqlStr, parm2);
    			if (c.moveToFirst()) {
    				custNo = c.getString(0);	
    			}
    			c.close();
    			
    			// "yyy" is used when no "appsetup" row exists. Otherwise only the first three
    			// characters are sent. A shorter value makes substring throw, the outer catch
    			// takes it, and no fetch happens.
    			String appsetup = "yyy";
    			sqlStr = "select paramvalue from tbordersetup where paramfield=?";
    	        String[] param6 = {"appsetup"};
    	        c = db.rawQuery(sqlStr,param6);
    	        
    	        if (c.moveToFirst()) {
    	        	appsetup = c.getString(0).substring(0,3);
    	        }
    	        c.close();
    	        
    			newTime = newTime*1000;
    			String hret = "";
				
				String sysVersion = "";
				// sysver is 2 only when the database name is "cos", and 1 otherwise.
				if("cos".equals(DefineData.projectDBName)){
					sysVersion = "&sysver="+"2";
				}else{
					sysVersion = "&sysver="+"1";
				}

    			Log.d("ProcessMessageService", "msgTimeInterval:"+msgTimeInterval);
    			Log.d("ProcessMessageService", "dbName:"+DefineData.projectDBName);
    			Log.d("ProcessMessageService", "custno:"+custNo);
    			Log.d("ProcessMessageService", "flag:"+appsetup);
    			// The request is sent only when both the server address and the customer number
    			// are known. Otherwise data stays null and nothing is stored or notified.
    			if(!"".equals(serverIp)&&!"".equals(custNo)){
    				String urlString = "http://"+serverIp+"/"+DefineData.serverProjectName+"/public/getnewmessage.php?msgkind="
							+appsetup
							+"&custno="+custNo+"&spromulgateno="+lastPrimNo
							+"&maxdttime="+lastdttime+"&maxdtdate="+lastdtdate
							+sysVersion;
					URL url = new URL(urlString);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// A 5-second connect or read timeout throws into the outer catch, which leaves
					// data null.
					connection.setConnectTimeout(5000);
	                connection.setReadTimeout(5000);
	        
	                InputStreamReader isr = new InputStreamReader(connection.getInputStream());

	                BufferedReader reader = new BufferedReader(isr);
	                String line = "";
	                while ((line = reader.readLine()) != null) {
	                    hret += line;
	                }
	                isr.close();
	                connection.disconnect();
					// The whole response body must be a JSON array. Anything else throws
					// JSONException and leaves data null.
					data = new JSONArray(hret);
    			}
				Log.d("MyServFetchTaskURLrep", "msgArray:"+data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

    		if (data != null) {
				final String cosFlag = DefineData.isCos? "y":"n";
				String rfList = "";
				// Each element has its own try. A bad field skips the rest of that message only,
				// and a row inserted before the failure stays stored without a notification.
				for(int i = 0; i < data.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) data.get(i);
						MyDataBaseHelper mySqliteHelper1 = MyDataBaseHelper.getDB(
								ProcessMessageService.this, ProcessMessageService.this.getApplicationContext().getDir("database",
										Context.MODE_PRIVATE).getPath()
										+ "/" + DefineData.projectDBName+".db", null, 1);
						SQLiteDatabase db1 = mySqliteHelper1.getReadableDatabase();
						// Deleting by spromulgateno before the insert means a message delivered
						// twice replaces its row instead of adding a second one.
						String sqlStr = "delete from tbsmobilemessage where spromulgateno=?";
						Object[] parm = new Object[] { jsonObject.getString("spromulgateno") };
						db1.execSQL(sqlStr, parm);

						sqlStr = "insert into tbsmobilemessage(spromulgateno,dtdate,dttime,stitle,itype,imsgtype)values(?,?,?,?,?,?)";
						// The itype column is always stored as 0, and the server's "itype" goes
						// into imsgtype.
						parm = new Object[] {
								jsonObject.getString("spromulgateno"),
								jsonObject.getString("dtdate"),
								jsonObject.getString("dttime"),
								jsonObject.getString("stitle"), 0,
								jsonObject.getString("itype") };
						
						db1.execSQL(sqlStr, parm);
						
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
						
				        Intent intent1 = new Intent();
						intent1.setClassName(ProcessMessageService.this,ProcessMessageService.this.viewMessageActivityClassName);
						intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The database name, restart class and cos flag are appended with "&", so
						// they extend whatever query the server's "phpfile" value already carries.
						intent1.putExtra("jumpUrl",jsonObject.getString("phpfile")+"&dbname="+DefineData.projectDBName+"&restartAppClass="+DefineData.mainActiveFullName+"&iscos="+cosFlag);
						intent1.putExtra("serverIp",serverIp);
						intent1.putExtra("serverProjectName",DefineData.serverProjectName);
						PendingIntent pendingIntent;
						// Android 12 and later requires a mutability flag, so FLAG_IMMUTABLE is
						// added there. Because notifyId is the request code, each message gets its
						// own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an earlier
						// message's extras.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							pendingIntent = PendingIntent.getActivity(ProcessMessageService.this, notifyId, intent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						} else {
							pendingIntent = PendingIntent.getActivity(ProcessMessageService.this, notifyId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
						}

						// The service is not an Activity, so this call never shows a permission
						// request.
						checkNotificationsPermission(ProcessMessageService.this);
						Notification.Builder builder;
						Notification notification = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// Android 8 and later requires a channel. Channel "1" is created again
							// for every message, which has no effect once it exists.
							NotificationChannel notificationChannel = new NotificationChannel("1", "name", NotificationManager.IMPORTANCE_HIGH);
							notificationManager.createNotificationChannel(notificationChannel);
							builder = new Notification.Builder(ProcessMessageService.this,"1");
							builder.setAutoCancel(true).setTicker(getString(tickerId)) //第一次提示消息的时候显示在通知栏上
									.setSmallIcon(appIconId)
									.setContentTitle(jsonObject.getString("messagetitle")) //可以不写
									.setContentText(jsonObject.getString("stitle")) //可以不写
									.setDefaults(Notification.DEFAULT_SOUND)
									.setWhen(System.currentTimeMillis())
									.setContentIntent(pendingIntent);
							notification = builder.build();
							notificationManager.notify(notifyId,notification);
							notifyId++;
						}else{
							builder = new Notification.Builder(ProcessMessageService.this);
							builder.setAutoCancel(true).setTicker(getString(tickerId)) //第一次提示消息的时候显示在通知栏上
									.setSmallIcon(appIconId)
									.setContentTitle(jsonObject.getString("messagetitle")) //可以不写
									.setContentText(jsonObject.getString("stitle")) //可以不写
									.setDefaults(Notification.DEFAULT_SOUND)
									.setWhen(System.currentTimeMillis())
									.setContentIntent(pendingIntent);
							notification = builder.build();
							notificationManager.notify(notifyId,notification);
							notifyId++;
						}

						// Reply-type messages (itype 2) are joined into a comma list. Example:
						// "A1", then "A1,B2".
						if(jsonObject.getInt("itype") == 2){
							rfList = "".equals(rfList)?jsonObject.getString("spromulgateno"):(rfList+","+jsonObject.getString("spromulgateno"));
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				try {
					// 通知服务器删除已收到的回复类消息
					if (!"".equals(rfList)) {
						// Opening the input stream is enough to send the request. The response is
						// closed without being read, and a failure is only printed.
						String tempUrl = "http://"+serverIp+"/"+DefineData.serverProjectName+requestUrl+"?opt=del&msgnostr="+rfList;
						URL rfUrl = new URL(tempUrl);
						HttpURLConnection rfConn = (HttpURLConnection) rfUrl.openConnection();
						InputStreamReader rfIsr = new InputStreamReader(rfConn.getInputStream());
						BufferedReader rfReader = new BufferedReader(rfIsr);
						rfReader.close();
						rfConn.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
    		
    		return null;
    	}
    }
}
