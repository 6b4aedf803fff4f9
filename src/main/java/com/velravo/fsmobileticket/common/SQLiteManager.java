/*
 * Runs SQL against SQLite files kept directly under the app's files directory and reports each
 * outcome as a JSON string. The string carries a resultCode (0 success, 1 already exists, -1
 * missing, -2 failure) plus an error, count or rows. The single instance comes from getInstance,
 * and the first Context passed there is kept for every path lookup, so getInstance must run before
 * any other method. Each operation opens the file, does its work and closes it again. Names whose
 * canonical path falls outside the files directory are treated as absent.
 */
package com.velravo.fsmobileticket.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteManager {
	public static final int SQLite_DatabaseNotExist = -1;
    public static final int SQLite_Fail = -2;
    
    public static final int SQLiteSuccess = 0;
    public static final int SQLite_AlreadyExist = 1;
    
    /**
     * Set only by the first getInstance call; contexts passed later are ignored.
     */
    private static Context mContext = null;
    private static SQLiteManager mInstance;
    
    /**
     * Joins the files directory and the name unchanged; containment is checked separately by
     * isInsideStorage.
     */
    private String getDatabasePath(String databaseName) {
        return mContext.getFilesDir().getPath() + "/" + databaseName;
    }
    
    public static SQLiteManager getInstance(Context p_Context) {
        if (mInstance == null) {
            mContext = p_Context;
            mInstance = new SQLiteManager();
        }
        return mInstance;
    }
    
    /**
     * Resolves both paths canonically, which folds .. segments and symlinks, and requires the
     * target to lie strictly below the base. Example: "../x.db" resolves beside the files
     * directory and fails. The directory itself also fails because of the trailing separator.
     * Resolution errors count as outside.
     */
    private boolean isInsideStorage(String databaseName) {
        try {
            File base = new File(mContext.getFilesDir().getPath()).getCanonicalFile();
            File target = new File(getDatabasePath(databaseName)).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * A database exists only if its name passes the containment check and the file is present.
     */
    private boolean isExistDatabase(String databaseName) {
        File file = new File(getDatabasePath(databaseName));
        return isInsideStorage(databaseName) && file.exists();
    }

    /**
     * Reports 0 after deleting the file, -2 if deletion fails, and -1 if the file is missing or
     * the name resolves outside storage.
     */
    public String dropDatabase(String databaseName) throws JSONException {
    	JSONObject result = new JSONObject();
    	
    	File file = new File(getDatabasePath(databaseName));
    	int resultCode = SQLiteSuccess;
    	if (isExistDatabase(databaseName)) {
    		if (file.delete()) {
    			resultCode = SQLiteSuccess;
    		} else {
    			resultCode = SQLite_Fail;
    		}
    	} else {
    		resultCode = SQLite_DatabaseNotExist;
    	}
    	
    	result.put("resultCode", resultCode);
    	
    	return result.toString();
    }
    
    /**
     * Runs a read-only query and reports the first column of the first row as count. Example: a
     * COUNT(*) query returning 7 yields {"count":7,"resultCode":0}. A query that returns no rows
     * reports -2, not a count of 0.
     */
    public String exeSQL_count(String databaseName, String sql) throws JSONException {
        if(!isExistDatabase(databaseName)) {
            return "{\"resultCode\":"+SQLite_DatabaseNotExist+"}";
        }
        
        JSONObject result = new JSONObject();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try {
            database = SQLiteDatabase.openDatabase(getDatabasePath(databaseName), null, SQLiteDatabase.OPEN_READONLY);
            
            if(database == null) {
                result.put("error", "Database cannot opened");
                result.put("resultCode", SQLite_Fail);
                return result.toString();
            }
            
            cursor = database.rawQuery(sql, null);
            
            if(cursor != null && cursor.moveToFirst()) {
                int resultRow;
                // A row with no columns falls back to a count of 0.
                if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
	            	resultRow = cursor.getInt(0);
	            } else {
	            	resultRow = 0;
	            }
                result.put("count", resultRow);
                result.put("resultCode",SQLiteSuccess);
            }
            else {
                result.put("error", "A cursor is null or a error occured on moving to first");
                result.put("resultCode", SQLite_Fail);
            }
            
        } catch (SQLiteException e) {            
            result.put("error", e.getMessage());
            result.put("resultCode",SQLite_Fail);
            
        } catch (Exception e) {
            result.put("error", e.getMessage());
            result.put("resultCode", SQLite_Fail);
            
        }
        
        
        // Reached on success and on caught errors alike; the early return above happens only when
        // no database or cursor is open.
        if(database != null) {
            database.close();
        }
        
        if(cursor != null) {
            cursor.close();
        }
        
        return result.toString();
    }
    
    /**
     * Runs a read-only query and returns each row as a JSON object keyed by column name, under
     * rows. A query with no rows still succeeds with an empty array. Duplicate column names keep
     * the last value.
     */
    public String exeSQL_select(String databaseName, String sql) throws JSONException {
        if(!isExistDatabase(databaseName)) {
            return "{\"resultCode\":"+SQLite_DatabaseNotExist+"}";
        }
        
        JSONObject result = new JSONObject();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try {
            database = SQLiteDatabase.openDatabase(getDatabasePath(databaseName), null, SQLiteDatabase.OPEN_READONLY);
            
            if(database == null) {
                result.put("resultCode", SQLite_Fail);
                result.put("error", "Database cannot opened");
                return result.toString();
            }
            
            cursor = database.rawQuery(sql, null);
            
            if(cursor != null && cursor.moveToFirst()) {
                
                JSONArray resultArray = new JSONArray();
                JSONObject tempJSON;
                
                int columnCount = cursor.getColumnCount();
                
                do {
                    tempJSON = new JSONObject();
                    
                    for(int index=0; index<columnCount; index++) {
                        
                        // Values keep their SQLite storage type: blobs become Base64 text without
                        // line breaks, floats become doubles, integers become longs and strings
                        // stay strings. In org.json, put with a null value removes the key, so
                        // NULL columns are absent from the row object.
                        switch (cursor.getType(index)) {
							case Cursor.FIELD_TYPE_BLOB:
								tempJSON.put(cursor.getColumnName(index), Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								tempJSON.put(cursor.getColumnName(index), cursor.getDouble(index));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								tempJSON.put(cursor.getColumnName(index), cursor.getLong(index));
								break;
							case Cursor.FIELD_TYPE_NULL:
								tempJSON.put(cursor.getColumnName(index), null);
								break;
							case Cursor.FIELD_TYPE_STRING:
								tempJSON.put(cursor.getColumnName(index), cursor.getString(index));
								break;
						}
                    }
                    
                    resultArray.put(tempJSON);
                }
                while(cursor.moveToNext());
                
                result.put("resultCode", SQLiteSuccess);
                result.put("rows", resultArray);
            }
            else {
                result.put("resultCode", SQLiteSuccess);
                result.put("rows", new JSONArray());
            }
        }
        
        catch (SQLiteException e) {
            result.put("resultCode", SQLite_Fail);
            result.put("error", e.getMessage());
        }
        catch (JSONException e) {
            result.put("resultCode", SQLite_Fail);
            result.put("error", e.getMessage());
        }
        
        if(database != null) {
            database.close();
        }
        
        if(cursor != null) {
            cursor.close();
        }
        return result.toString();
    }
    
    /**
     * Executes one statement in read-write mode. execSQL returns nothing, so success only means no
     * exception was thrown.
     */
    public String exeSQL_statement(String databaseName, String sql) throws JSONException {
        if(!isExistDatabase(databaseName)) {
            return "{\"resultCode\":"+SQLite_DatabaseNotExist+"}";
        }
        
        JSONObject result = new JSONObject();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(getDatabasePath(databaseName), null, SQLiteDatabase.OPEN_READWRITE);
            if(database == null) {
                result.put("error", "Database cannot opened");
                result.put("resultCode", SQLite_Fail);
                return result.toString();
            }
            
            database.execSQL(sql);
            result.put("resultCode",SQLiteSuccess);
            
        } catch (SQLiteException e) {
            result.put("error", e.getMessage());
            result.put("resultCode",SQLite_Fail);
            
        } catch (Exception e) {
            result.put("error", e.getMessage());
            result.put("resultCode", SQLite_Fail);
            
        }
        
        if(database != null) {
            database.close();
        }
        
        return result.toString();
    }
    
    /**
     * Runs all statements in one transaction. The first failure stops the loop, and because
     * setTransactionSuccessful was not reached, endTransaction rolls back every earlier statement.
     * An empty array reports success.
     */
    public String exeSQL_statements(String databaseName, String[] sqls) throws JSONException {
        if(!isExistDatabase(databaseName)) {
            return "{\"resultCode\":"+SQLite_DatabaseNotExist+"}";
        }
        
        JSONObject result = new JSONObject();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(getDatabasePath(databaseName), null, SQLiteDatabase.OPEN_READWRITE);
            if(database == null) {
                result.put("error", "Database cannot opened");
                result.put("resultCode", SQLite_Fail);
                return result.toString();
            }
            
            database.beginTransaction();
            for(String sql : sqls) {
                database.execSQL(sql);
            }
            database.setTransactionSuccessful();
            result.put("resultCode", SQLiteSuccess);
            
        } catch (SQLiteException e) {
            result.put("error", e.getMessage());
            result.put("resultCode", SQLite_Fail);
            
        } catch (Exception e) {
            result.put("error", e.getMessage());
            result.put("resultCode", SQLite_Fail);
            
        } finally {
            // Runs even when an error skipped setTransactionSuccessful, and always before close.
            if(database != null) {
                database.endTransaction();
            }
        }
        
        if(database != null) {
            database.close();
        }

        return result.toString();
    }
    
    /**
     * Creates the file if it is absent. The result is 1 when it already exists, -2 for a name that
     * resolves outside the files directory, and otherwise 0 after creating and closing it.
     */
    public String openDatabase(String databaseName) throws JSONException {
        JSONObject result = new JSONObject();

        try {
            if(isExistDatabase(databaseName)) {
                result.put("resultCode", SQLite_AlreadyExist);
            }
            else if(!isInsideStorage(databaseName)) {
                result.put("error", "Invalid database name");
                result.put("resultCode", SQLite_Fail);
            }
            else {
                // CREATE_IF_NECESSARY without the read-only bit opens read-write and creates the
                // file.
                SQLiteDatabase database = SQLiteDatabase.openDatabase(getDatabasePath(databaseName), null, SQLiteDatabase.CREATE_IF_NECESSARY);

                result.put("resultCode",  (database == null ? SQLite_DatabaseNotExist : SQLiteSuccess));
                
                database.close();


            }
        }
        catch(SQLiteException e) {
            result.put("error", e.getMessage());
            result.put("resultCode", SQLite_Fail);
            e.printStackTrace();
        }
        
        return result.toString();
    }
}
