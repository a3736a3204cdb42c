/*
 * SQLite-backed inbox of push messages keyed by push id. A row starts with addAlert() (alert text
 * and timestamp) and becomes complete once retrieveCustomContent() fetches its content through
 * TQPushContent and updateCustomContent() writes type, content and schedule. getInboxMessage() and
 * getInboxMessageList() return only complete rows, while counts and deletes act on every row. The
 * schema comes from the version-driven migration loop plus the constructor's check for the
 * scheduled column. Most public methods open the database through the helper and close it before
 * returning.
 */
package nornedex.android.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TQInbox extends SQLiteOpenHelper {
	
	/**
	 * Stored by ordinal in the type column and read back by indexing values(), so the constant
	 * order must not change.
	 */
	public enum TQInboxMessageType {
        PUSH, HTML, LINK, TAG
    };
    
    /**
     * Read back by indexing values() with the stored boolean, so UNREAD must stay at 0 and READ at
     * 1; ALL serves only as a filter.
     */
    public enum TQInboxMessageStatus {
        UNREAD, READ, ALL
    };
    
    protected final String TAG = TQInbox.class.getSimpleName();
    
	private static final String DATABASE_NAME 	  = "TQ1";
	private static final String TABLE_NAME		  = "TQINBOX";
	/**
	 * Upper bound of the migration loop; a new schema step needs a matching case in
	 * createMigratedDatabase.
	 */
	private static final int	DATABASE_VERSION  = 1;
	
	public interface TQInboxCustomContentCallback {
        public void onSuccess(TQInboxMessage inboxMessage);
        public void onError();
    }
    
    /**
     * Opening the writable database runs onCreate or onUpgrade first. The one-row probe returns
     * column names even when the table is empty, so getColumnIndex reports -1 only when the column
     * is really absent.
     */
    public TQInbox(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // check if the column scheduled exists, if it does not, then update the database schema
        SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", TABLE_NAME), null);
    	if(cursor.getColumnIndex("scheduled") == -1){
    		db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT NULL",  TABLE_NAME, "scheduled"));
    	}   	
        cursor.close();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
		createDatabase(db);
	}    
	
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	createMigratedDatabase(db, oldVersion, newVersion); 
    }
    
    /**
     * All but customAction are required. For a known id only the timestamp is refreshed and the
     * row is marked unread again; alert and action keep their stored values. Returns true when a
     * row was updated or inserted; insert gives -1 on failure.
     */
    public boolean addAlert(String pushId, String alert, String timestamp, String customAction) {
    	
    	 if( pushId == null){
    	  	Log.e(TAG, "Alert not added. Missing pushId parameter.");
    	    return false;
    	 }
    	 if( alert == null){
    	   	Log.e(TAG, "Alert not added. Missing alert parameter.");
    	    return false;
    	 }
    	 if( timestamp == null){
    	    Log.e(TAG, "Alert not added. Missing timestamp parameter.");
    	    return false;
    	 }
    	
    	boolean alertAdded = false;
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues    values = new ContentValues();
    	values.put("timestamp"	, timestamp);

    	String queryString = String.format( "SELECT * FROM %s WHERE id=?", TABLE_NAME );
    	Cursor cursor = db.rawQuery(queryString, new String[]{pushId});
    	if(cursor.getCount()>0) {
    		values.put("read", false);
    		alertAdded = db.update(TABLE_NAME, values, "id=?", new String[]{pushId}) > 0;
    	}
    	else{
    		values.put("id"		    , pushId);
    		values.put("alert"		, alert);
    		values.put("action"	,	customAction);
    		alertAdded = ( db.insert(TABLE_NAME, null, values) > 0 );
    	}
    	cursor.close();
    	db.close();

    	return alertAdded;
    }
    
    /**
     * Passes an empty action.
     */
    @Deprecated
    public boolean addAlert(String pushId, String alert, String timestamp) {
    	return addAlert(pushId, alert, timestamp, "");
    }
    
	/**
	 * A null pushId is only logged and the callback is never called. A complete row answers at
	 * once; otherwise the content is fetched, stored and read back. Onsuccess is delivered with a
	 * complete message only.
	 */
	public void retrieveCustomContent(final String pushId, final TQInboxCustomContentCallback callback) {
		if( pushId == null){
     		Log.e(TAG, "Cannot retrieve customContent. Missing pushId parameter.");
         	return;
         }
		
		SQLiteDatabase db = this.getReadableDatabase();
		if( pushId == null) {
			callback.onError();
			return;
		}
		
		String queryString = String.format( "SELECT id FROM %s WHERE id=? AND COMPLETE=1", TABLE_NAME );
    	Cursor cursor = db.rawQuery(queryString, new String[]{pushId});
    	
    	boolean bSuccess = false;
    	if (cursor.moveToFirst()) {
    	     bSuccess = true;
    	 }
    	
    	if( bSuccess ){
    		callback.onSuccess( getInboxMessage(pushId) );
    	}
    	else{
    		TQPushContent pushContent = new TQPushContent();
    		
    		pushContent.requestPushContent(pushId, new TQPushContentCallback() {
    			
				@Override
				public void onSuccess(JSONArray result) {
					updateCustomContent(pushId, result);
					// Still null when the content could not be stored.
					TQInboxMessage inboxMessage = getInboxMessage(pushId);
					// updateCustomContent only updates an existing row, so with no row from
					// addAlert, or bad JSON, the message stays incomplete and this returns null.
					if( inboxMessage == null ){
						callback.onError();
						return;
					}
					callback.onSuccess( inboxMessage );
				}
				
				@Override
				public void onError() {
					callback.onError();
				}
    		});
    		
    	}
    	cursor.close();
    	db.close();
	}
	
	/**
	 * On a new database getVersion() is 0, so the loop applies every step from 1 up to
	 * DATABASE_VERSION.
	 */
	private void createDatabase(SQLiteDatabase db) {
 		int version = db.getVersion();
        createMigratedDatabase(db, version, DATABASE_VERSION);
 	}
 	     
 	/**
 	 * Applies each step from oldVersion+1 through newVersion in order; from 0 to 1 only case 1
 	 * runs. Versions without a case do nothing.
 	 */
 	private void createMigratedDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
 		
 		for(int i=oldVersion+1; i<=newVersion; i++) {  
 			Log.d(TAG, String.format("Upgrading database to version: %d", i));
 			
 			String query = null;
 			switch(i) {
 				case 1:
 					// IF NOT EXISTS makes this step harmless when the table is already there.
 					query = String.format("CREATE TABLE IF NOT EXISTS %s (id TEXT PRIMARY KEY, alert TEXT DEFAULT NULL, content TEXT DEFAULT NULL, timestamp TEXT DEFAULT NULL, scheduled TEXT DEFAULT NULL, type INTEGER DEFAULT 0, read BOOLEAN DEFAULT 0, complete BOOLEAN DEFAULT 0, customsentstatus TEXT DEFAULT NULL, action TEXT DEFAULT NULL); ", TABLE_NAME);
 					break; 		
 			}
 	         
 			if( query != null ){
 				db.execSQL(query);
 			}
 	     }
 	}
    
 	/**
 	 * Reads the "content" object of the first array element. html wins over link and link over
 	 * tag; with none of them the type stays PUSH and content is stored as null. A tag is stored as
 	 * JSON text.
 	 */
 	private void updateCustomContent(String pushId, JSONArray data){
 		try {
 		    SQLiteDatabase db = this.getWritableDatabase();
 			
	 		JSONObject customContent = data.getJSONObject(0);
	 		JSONObject pushContent = customContent.getJSONObject("content");
			
			TQInboxMessageType type = TQInboxMessageType.PUSH;
			String sContent				 = null;
			JSONObject jContent			 = null;
			
			if( pushContent.has("html") ){
				type = TQInboxMessageType.HTML;
				sContent = pushContent.getString("html");
			}
			else if( pushContent.has("link") ){
				type = TQInboxMessageType.LINK;
				sContent = pushContent.getString("link");
			}
			else if( pushContent.has("tag") ){
				type = TQInboxMessageType.TAG;
				jContent = pushContent.getJSONObject("tag");
				sContent = jContent.toString(); 
			}
			
			// Stored as empty text rather than null when the payload has no schedule.
			String scheduled = "";
			if( pushContent.has("scheduled") ){
				scheduled = pushContent.getString("scheduled");
			}

			ContentValues values = new ContentValues();
			values.put("content"  ,	sContent);
			values.put("type"		    , type.ordinal());
			// Marks the row complete, which makes it visible to the readers, and sets it unread.
			values.put("complete"	, true);
			values.put("read"		, false);
			values.put("scheduled", scheduled);
				
			// Update the row.
			db.update(TABLE_NAME, values, "id=?", new String[]{pushId});
			db.close();		
					
	 	} catch (JSONException e) {
			e.printStackTrace();
		}
	 	
 	}

    
    /**
     * Returns null for a null id, an unknown id or a row not yet complete.
     */
    public TQInboxMessage getInboxMessage(String pushId) {
    	
    	 if( pushId == null){
    	   	Log.e(TAG, "Cannot get inboxMessage. Missing pushId parameter.");
    	    return null;
    	}

    	SQLiteDatabase db = this.getReadableDatabase();
    	String queryString = String.format( "SELECT id, alert, content, type, complete, read, timestamp, scheduled, customsentstatus, action FROM %s WHERE id=? AND COMPLETE=1", TABLE_NAME );
    	Cursor cursor = db.rawQuery(queryString, new String[]{pushId});

    	ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(cursor);
    	
        TQInboxMessage inboxMessage = null;
    	if( messageList.isEmpty() == false ){
    		inboxMessage = messageList.get(0);
    	}
    	
    	cursor.close();
    	db.close();
    	
    	return inboxMessage;
    }
    
    public ArrayList<TQInboxMessage> getInboxMessageList() {
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	// Rows are ordered by the timestamp column, which is TEXT, so the order is by string
    	// comparison.
    	String queryString = String.format( "SELECT id, alert, content, type, complete, read, timestamp, scheduled, customsentstatus, action FROM %s WHERE id IS NOT NULL AND COMPLETE=1 ORDER BY timestamp DESC", TABLE_NAME );
    	Cursor cursor = db.rawQuery(queryString, null);

    	ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(cursor);
    	
    	cursor.close();
    	db.close();
    	
    	return messageList;
    }

    /**
     * Walks from the first row until moveToNext() returns false; an empty cursor yields an empty
     * list. The type and read columns are parsed as integers and used to index the enum arrays.
     */
    private ArrayList<TQInboxMessage> getInboxMessagesFromCursor(Cursor cursor) {
    	
        ArrayList<TQInboxMessage> messagesList = new ArrayList<TQInboxMessage>();
    	
    	if (cursor.moveToFirst()) {
   	     
 	     for (Boolean continueSearchingForData=true; continueSearchingForData; continueSearchingForData=cursor.moveToNext()) {
   	     
       	    	int _id = cursor.getColumnIndex("id");
    	    	String id = cursor.getString(_id);
    	    	
    	    	int _alert = cursor.getColumnIndex("alert");
    	    	String alert = cursor.getString(_alert);
    	    	
    	    	int _content = cursor.getColumnIndex("content");
    	    	String content = cursor.getString(_content);
    	    	
    	    	int _type = cursor.getColumnIndex("type");
    	    	TQInboxMessageType type = TQInboxMessageType.values()[Integer.parseInt(cursor.getString(_type))];
    	    	
    	    	int _complete = cursor.getColumnIndex("complete");
    	    	Boolean complete = cursor.getInt(_complete)==1;
    	    	
    	    	int _read = cursor.getColumnIndex("read");
    	    	TQInboxMessageStatus read = TQInboxMessageStatus.values()[Integer.parseInt(cursor.getString(_read))];
    	    	
    	    	int _timestamp = cursor.getColumnIndex("timestamp");
    	    	String timestamp = cursor.getString(_timestamp);

    	    	int _scheduled = cursor.getColumnIndex("scheduled");
    	    	String scheduled = cursor.getString(_scheduled);

    	    	int _customsentstatus = cursor.getColumnIndex("customsentstatus");
    	    	String customsentstatus = cursor.getString(_customsentstatus);

    	    	int _action = cursor.getColumnIndex("action");
    	    	String action = cursor.getString(_action);

    	    	messagesList.add(new TQInboxMessage(id, alert, content, type, read, complete, timestamp, scheduled, customsentstatus, action));
	    } // end for
   	 } // end if
    		
    	return messagesList;
    }
    
    /**
     * ALL adds no WHERE clause, so incomplete rows are counted too; READ and UNREAD compare the
     * stored 1 or 0.
     */
    public int getInboxMessageCount(TQInboxMessageStatus status) {
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	String queryString = String.format("SELECT COUNT(id) FROM %s ",  TABLE_NAME);
		switch (status) {
			case READ:
				queryString += "WHERE READ=1";
				break;
			case UNREAD:
				queryString += "WHERE READ=0";
				break;
		    default:
		    	break;
		}
		Cursor cursor = db.rawQuery(queryString, null);
    	
    	int messageCount = 0;
    	if (cursor.moveToFirst()) {
   	    	messageCount = cursor.getInt(0);
   	    }
    	
    	cursor.close();
    	db.close();
         
		return messageCount;
    }
    
    /**
     * Returns the number of rows changed: 0 for an unknown id, 1 otherwise since id is the primary
     * key.
     */
    public int markAsRead(String pushId) {
    	
    	if( pushId == null){
    	   	Log.e(TAG, "Not marked as read. Missing pushId parameter.");
    	    return 0;
    	}
    	
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
		values.put("read",  true);

		// updating row
		int count = db.update(TABLE_NAME, values, "id=?", new String[] { pushId });
		
		db.close();
		
        return count;
    }
    
    /**
     * Same return rule as markAsRead.
     */
    public int markAsUnread(String pushId) {
    	
    	if( pushId == null){
    	   	Log.e(TAG, "Not marked as unread. Missing pushId parameter.");
    	    return 0;
    	}
    	
    	SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
		values.put("read",  false);

		// updating row
		int count = db.update(TABLE_NAME, values, "id=?", new String[] { pushId });
		
		db.close();
		
        return count;
    }
    
    /**
     * True only when a row with that id existed and was deleted.
     */
    public boolean removeMessage(String pushId) {
    	
    	if( pushId == null){
    	 	Log.e(TAG, "Message not removed. Missing pushId parameter.");
    	    return false;
    	}
    	
    	boolean messageRemoved = false;
    	SQLiteDatabase db =  this.getWritableDatabase();
    	messageRemoved = db.delete(TABLE_NAME, "id=?", new String[] { pushId }) > 0;
    	db.close();
		
		return messageRemoved;
    }

    /**
     * removes messages from the database with a certain status
     * @param status indicates which status is going to be removed
     * @return the amount of rows affected
     */
    public int removeMessages(TQInboxMessageStatus status) {
    	int affectedRows = 0;

    	String whereField;
    	String[] whereParams = null;
    	SQLiteDatabase db = this.getReadableDatabase();

    	switch (status) {
			case READ:
				whereParams = new String[]{"1"};
				whereField = "READ=?";
				break;
			case UNREAD:
				whereParams = new String[]{"0"};
				whereField = "READ=?";
				break;
			default:
				// A WHERE of "1" matches every row, so ALL empties the table and returns its row
				// count.
				whereField = "1";
				break;
		}

    	affectedRows = db.delete(TABLE_NAME, whereField, whereParams);
    	db.close();

    	return affectedRows;
    }
    
    /**
     * Appends "," plus status to the stored text, treating null as empty: null then "opened" gives
     * ",opened", and adding "clicked" then gives ",opened,clicked". Returns true even when no row
     * has that id, since execSQL reports no row count.
     */
    public boolean addCustomStatus(String pushId, String status) {
    	
    	if( pushId == null){
    		Log.e(TAG, "CustomStatus not added. Missing pushId parameter.");
    		return false;
    	}
    	if( status == null){
    		Log.e(TAG, "CustomStatus not added. Missing status parameter.");
    		return false;
    	}

    	SQLiteDatabase db = this.getWritableDatabase();

    	String sql = String.format("UPDATE %s SET customsentstatus = COALESCE(customsentstatus, '') || ? WHERE id=?", TABLE_NAME);
    	
    	try {
    		db.execSQL(sql, new Object[]{"," + status, pushId});
    	}
    	catch (SQLException e) {
    		e.printStackTrace();
    		return false;
    	}

    	return true;
    }

}
