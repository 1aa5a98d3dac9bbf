/*
 * Wraps the Dropbox SDK for an Android context. The constructor builds an app-folder session from
 * the key constants, and startAuthentication sends the user to the Dropbox login flow. After that,
 * finishAuthentication stores the resulting token pair in default shared preferences. save uploads
 * one file and needs a linked session; otherwise the SDK throws and save only logs the exception.
 */
package org.brivozo.caltr_lite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Class to handle Dropbox functionality
 */
public class Dropbox {
	/** 
	 * Dropbox access keys
	 */
	final private static String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final private static String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	/**
	 * Access type.  Can be either:
	 *
	 * Session.AccessType.APP_FOLDER
	 * Session.AccessType.FULL_DROPBOX
	 */
	final private static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	/**
	 * Holds the session that both the authentication calls and the uploads go through.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Used both to launch authentication and to reach shared preferences.
	 */
	private Context ctx;
		
	/**
	 * Constructor.
	 * 
	 * 1. Sets up required variables
	 * 2. Creates the session for starting the Dropbox authentication
	 * 3. Sets the context to use for authentication callbacks
	 *
	 * @param _ctx Context to use
	 */
	public Dropbox(Context _ctx)
	{
		//setup required variables for session
		AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
		// APP_FOLDER limits remote paths to the app's own folder in the user's Dropbox.
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		
		//set context field
		ctx = _ctx;
		
		//setup API object
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	/** 
	 * Starts the authentication process using the saved context.
	 */
	public void startAuthentication()
	{
		mDBApi.getSession().startAuthentication(ctx);		
	}
	
	public void finishAuthentication()
	{
		// Tokens exist only after a completed login; otherwise this method returns without storing
		// anything.
		if (mDBApi.getSession().authenticationSuccessful()) {
			AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
			storeKeys(tokens.key, tokens.secret);
		}
	}
	
	private void storeKeys(String key, String secret)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		SharedPreferences.Editor sPrefEditor = sharedPref.edit();
		// Stored under dropboxKey and dropboxSecret; commit writes them synchronously.
		sPrefEditor.putString("dropboxKey", key);
		sPrefEditor.putString("dropboxSecret", secret);
		sPrefEditor.commit();
	}
	
	public void save(File file) 
	{
		FileInputStream inputStream = null;
        try 
        {
            inputStream = new FileInputStream(file);
            // Every upload goes to the same remote path whatever the local file is called.
            // file.length() tells the SDK how many bytes to read from the stream.
            DropboxAPI.Entry newEntry = mDBApi.putFile("/testing.txt", inputStream,
                    file.length(), null, null);

            Log.i("SANDWICH", "The uploaded file's rev is: " + newEntry.rev);
        } 
        catch (DropboxUnlinkedException e) 
        {
            // This catch comes before the catch for its superclass DropboxException, which would
            // otherwise take it.
            Log.e("SANDWICH", "User has unlinked.");
        } 
        catch (DropboxException e) 
        {
            Log.e("SANDWICH", "Something went wrong while uploading.");
        } 
        catch (FileNotFoundException e) 
        {
            Log.e("SANDWICH", "File not found.");
        } 
        finally 
        {
            // inputStream is still null when opening the file failed, so there is nothing to
            // close; an error while closing is ignored.
            if (inputStream != null) 
            {
                try 
                {
                    inputStream.close();
                } 
                catch (IOException e) {}
            }
        }
	}
}
