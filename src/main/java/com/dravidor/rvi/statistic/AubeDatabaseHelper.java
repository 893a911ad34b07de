/*
 * Stores statistic events as rows in a local SQLite table and uploads them over Wi-Fi as one JSON
 * array. upload works on a new thread: export reads every row plus the highest id, reportFile
 * posts the JSON, and the rows up to that id are deleted when the request's onStart fires. If the
 * request fails, the JSON is written to a file in a private directory, and reportFiles re-sends
 * each saved file. The single instance comes from getInstance, and report, clear and export
 * synchronize on it and each open and close the database themselves.
 */
package com.dravidor.rvi.statistic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dravidor.rvi.CommonDataLoader;
import com.dravidor.rvi.net.AubeError;
import com.dravidor.rvi.net.ResponseListener;
import com.dravidor.rvi.net.StringRequest;
import com.dravidor.rvi.util.GlobalConfig;
import com.dravidor.rvi.util.LogUtils;
import com.dravidor.rvi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AubeDatabaseHelper {
	private static final String TABLE_NAME = "t_statistic";
	
	private static final String CACHE_DIR = "aube-statistic";
	private static final String FILE_PREFIX = "aube-";
	private static final String DB_NAME = "aubesdk.db";
	private static AubeDatabaseHelper mInstance;
	private StatisticDbHelper mHelper;
	private Context context = null;
	// The highest row id at the last export; onStart deletes only the rows up to it.
	private long exportedId;
	
	private AubeDatabaseHelper(Context context){
		// Version 2: a database created under an older version goes through onUpgrade, which
		// recreates the table empty.
		mHelper = new StatisticDbHelper(context, DB_NAME, null, 2);
		this.context = context;
	}
	public void upload() {
		// Without a connected Wi-Fi network nothing is exported or sent, and rows and saved files
		// stay for a later call.
		if(isWifiConnected(context)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						final String data = export();
						// Copying the field into a final local ties the delete to this export's
						// id, even if a later export overwrites exportedId before onStart runs.
						final long lastId = exportedId;
						reportFile(data, new UploadCallback() {
							@Override
							public void onStart() {
								clear(lastId);
							}
							@Override
							public void onSuccess(){
							}
							@Override
							public void onFailure() {
								saveToFile(data);
							}
						});
						// Older saved files are re-sent on this same thread after the new data's
						// request has been handed to the loader.
						reportFiles();
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}}).start();
		}
	}
	
	private void reportFile(String data, final UploadCallback callback){
		// Blank data, such as the empty string export returns for an empty table, sends nothing
		// and runs no callback, so nothing is cleared or saved.
		if(StringUtils.isBlank(data)){
			return ;
		}
		System.out.println("-----reportdata:"+data);
		HashMap<String, String> ps = new HashMap<String,String>();
		ps.put("method", "com.dravidor.app.event.report");
		ps.put("formData", data);
		
		String url = GlobalConfig.serverUrl;
		StringRequest strReq = new StringRequest(url, ps, new ResponseListener<String>(){
			@Override
			public void onErrorResponse(AubeError error) {
				LogUtils.logInfo("statistics upload fail, delete the data");
				callback.onFailure();
			}

			@Override
			public void onStart() {
				LogUtils.logInfo("onStart statistics");
				callback.onStart();
			}

			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			
			private void handleResponse(String response){
				System.out.println("-----response");
				try{
					JSONObject j = new JSONObject(response);
					String code = j.optString("code");
					String err = j.optString("errormsg");
					
					System.out.println("-----response:"+code+"/"+err);
					// Only the code "0000", in any letter case, counts as success; another code, a
					// missing code or a body that is not JSON reaches onFailure.
					if("0000".equalsIgnoreCase(code)){
						//success
						callback.onSuccess();
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				//fail
				callback.onFailure();
			}});
		
		CommonDataLoader.getInstance(context).startHttpLoader(strReq);
	}
		
	private boolean isWifiConnected(Context context){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo or a null state counts as not connected.
		NetworkInfo.State wifiState = wifi == null ? null : wifi.getState();
		if (wifiState == null || NetworkInfo.State.CONNECTED != wifiState){
			return false;
		}
		return true;
	}
	
	/**
	 * The context from the first call is kept for the life of the instance; contexts passed later
	 * are ignored.
	 */
	public synchronized static AubeDatabaseHelper getInstance(Context context){
		if(mInstance == null){
			mInstance = new AubeDatabaseHelper(context);
		}
		return mInstance;
	}
	
	public synchronized void report(String event, String val){
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// ts is stored as the text of the current epoch milliseconds, and export sends it back as
		// that string.
		db.execSQL("insert into " + TABLE_NAME +"(key, value, ts) values(?,?,?)", new Object[]{
		event, val, System.currentTimeMillis()+""});
		db.close();
	}
	
	private synchronized void clear(long lastId){
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Rows inserted after the export have higher autoincrement ids, so they survive this
		// delete and go out with the next upload.
		db.execSQL("DELETE FROM '" + TABLE_NAME + "' WHERE id <= ?", new Object[]{lastId});
		db.close();
	}
	
	private synchronized String export() throws JSONException{
		String result = "";
		SQLiteDatabase db = mHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery("select key, value, ts from " + TABLE_NAME, null);
		if(cursor!=null){
			JSONArray array = new JSONArray();
			while(cursor.moveToNext()){
				String event = cursor.getString(0);
				String value = cursor.getString(1);
				String ts = cursor.getString(2);
				JSONObject j = new JSONObject();
				j.put("event", event);
				j.put("value", value);
				j.put("ts", ts);
				array.put(j);
			}
			cursor.close();
			// An empty table leaves result as "", which reportFile treats as blank.
			if(array.length()>0){
				result = array.toString();
			}
		}
		Cursor last = db.rawQuery("select max(id) from " + TABLE_NAME, null);
		// With no rows, max(id) is NULL, which getLong reads as 0, so clear(0) matches no row
		// because ids start at 1.
		exportedId = last.moveToFirst() ? last.getLong(0) : 0;
		last.close();
		db.close();
		return result;
	}
	
	private void reportFiles(){
		try{
			File dir = context.getDir(CACHE_DIR, Context.MODE_PRIVATE);
			if(dir.exists() && dir.listFiles()!=null){
				// Each file is read fully into memory and sent as its own request.
				for(final File file : dir.listFiles()){
					System.out.println("------------file:"+file.getPath());
					FileInputStream in = new FileInputStream(file);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					// Decodes with the platform default charset, the same one getBytes uses in
					// saveToFile.
					String data = out.toString();
					out.close();
					in.close();
					reportFile(data, new UploadCallback() {
						@Override
						public void onStart() {
						}
						@Override
						public void onSuccess() {
							// A file is deleted only after a success response; on failure it stays
							// for the next upload.
							file.delete();
						}
						@Override
						public void onFailure() {
						}
					});
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void saveToFile(final String data){
		if(StringUtils.isNotBlank(data)){
			try{
				// Files are named with the prefix plus the current milliseconds, so two saves in
				// the same millisecond write to the same file.
				File f = new File(context.getDir(CACHE_DIR, Context.MODE_PRIVATE), FILE_PREFIX+System.currentTimeMillis());
				FileOutputStream os = new FileOutputStream(f);
				ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				
				os.flush();
				os.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Callbacks that upload and reportFiles use to clear rows, save data or delete files depending
	 * on the request's outcome.
	 */
	public interface UploadCallback{
		public void onStart();
		public void onSuccess();
		public void onFailure();
	}
	
	private class StatisticDbHelper extends SQLiteOpenHelper {

		public StatisticDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps ids from being reused after deletes, which lets clear's id <=
			// lastId skip rows added later.
			db.execSQL("create table " + TABLE_NAME +
					"(id integer primary key autoincrement,"+
							"key varchar(200)," +
							"value varchar(200)," +
							"ts varchar(200) )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored event instead of migrating it.
			db.execSQL("drop table " + TABLE_NAME);
			onCreate(db);
		}
	}
}
