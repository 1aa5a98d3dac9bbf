/*
 * Wraps the Dropbox Core API client to link the app to a user's account and upload a file. Callers
 * run startAuthentication, then finishAuthentication once the user returns from the authentication
 * screen; that call saves the token pair to the default shared preferences. save then uploads
 * through the same session, which is limited to the app's own folder.
 */
package org.brivozo.caltr.util;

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

public class Dropbox {
  final static private String DROPBOX_APP_KEY    = "YOUR_DROPBOX_APP_KEY";
  final static private String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
  final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

  private DropboxAPI<AndroidAuthSession> mDBApi; 
  private Context ctx;

  public Dropbox(Context ctx) {
    AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
    AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);

    this.ctx = ctx;
    this.mDBApi = new DropboxAPI<AndroidAuthSession>(session);
  }

  public void startAuthentication() {
    mDBApi.getSession().startAuthentication(ctx);
  }

  /**
   * Does nothing unless the session reports a successful link, so calling it before authentication
   * has completed stores no tokens.
   */
  public void finishAuthentication() {
    if(mDBApi.getSession().authenticationSuccessful()) {
      AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
      storeKeys(tokens.key, tokens.secret);
    }
  }

  private void storeKeys(String key, String secret) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor e = prefs.edit();

    // Stored under dropboxKey and dropboxSecret; commit writes synchronously before returning.
    e.putString("dropboxKey", key);
    e.putString("dropboxSecret", secret);
    e.commit();
  }

  public void save(File dbFile) {
    FileInputStream inputStream = null;

    try {

      inputStream = new FileInputStream(dbFile);
      // Uploads to the fixed path /testing.txt whatever dbFile is named. The byte count comes from
      // dbFile.length(), and the null arguments mean no parent revision and no progress listener.
      DropboxAPI.Entry newEntry = mDBApi.putFile("/testing.txt", inputStream,
          dbFile.length(), null, null);
      Log.i("SANDWICH", "The uploaded file's rev is: " + newEntry.rev);
    } catch(DropboxUnlinkedException e) {
      Log.e("SANDWICH", "User has unlinked.");
    } catch(DropboxException e) {
      Log.e("SANDWICH", "Something went wrong while uploading.");
    } catch(FileNotFoundException e) {
      Log.e("SANDWICH", "File not found.");
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {}
      }
    }
  }
}
