/*
 * Wraps the Pica server's PHP endpoints in static calls used by the app's profile, user-id and
 * group features. Each form call follows one path. It requires a server login through ImApp and
 * makes sure ImApp holds an api_key, calling checkFirstSetting once if it is missing. It then
 * posts UTF-8 form fields with a fresh DefaultHttpClient, parses the XML reply through XmlParser
 * into a map, and shuts the client's connection manager down in finally. Int-returning calls give
 * 0 for a "code" of "Y", otherwise the numeric "errstring", and -1 for every other failure; image
 * calls read a Bitmap straight from a URLConnection, and the two uploads hand a multipart post to
 * AsyncHttpClient.
 */
package com.norvaro.pica.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Pica REST API interface with PHP script
 */

public class PicaApiUtility {

	// POST requires 10: apikey, nickname, region, gender, public_id, status, hash, facebookid, userid, autofriend
	private static String UPDATE_MYPROFILE		=	"http://api.server.example/API_PATH_TOKEN/updateprofile.php";
	// POST requires 2: id, hash 
	private static String UPDATE_MYGROUPPROFILE	=	"http://api.server.example/API_PATH_TOKEN/updategroupprofile.php";
	// POST requires 1: apikey
	private static String GET_MYPROFILE			=	"http://api.server.example/API_PATH_TOKEN/getmyprofile.php";
	// POST requires 2: apikey, userid
	private static String SET_USERID			=	"http://api.server.example/API_PATH_TOKEN/setuserid.php";
	// POST requires 2: apikey, userid
	private static String CHECK_USERID_EXIST			=	"http://api.server.example/API_PATH_TOKEN/checkexistsuserid.php";

	// POST requires 3: apikey, uploadFile1, uploadFile2
	private static String UPLOAD_PHOTO			=	"http://api.server.example/API_PATH_TOKEN/uploadphoto.php";
	// POST requires 3: id, uploadFile1, uploadFile2
	private static String UPLOAD_GROUPPHOTO		=	"http://api.server.example/API_PATH_TOKEN/uploadgroupphoto.php";
	// POST requires 1: apikey
	private static String REMOVE_PHOTO			=	"http://api.server.example/API_PATH_TOKEN/removephoto.php";
	/**
	 * Posted by removeGroupPhoto with the group id as its only field.
	 */
	private static String REMOVE_GROUPPHOTO			=	"http://api.server.example/API_PATH_TOKEN/removegroupphoto.php";
	// POST requires 2: apikey, username
	private static String GET_PROFILE			=	"http://api.server.example/API_PATH_TOKEN/getprofile.php";
	/**
	 * Posted by setAutoFriend with the apikey and a field named set.
	 */
	private static String SET_ALLOW_ADD_ME = "http://api.server.example/API_PATH_TOKEN/setautofriend.php";
	
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes. It is the connect and read timeout for the image
	 * fetches and the AsyncHttpClient timeout for the uploads; the DefaultHttpClient form posts do
	 * not use it.
	 */
	private static int DEFAULT_TIMEOUT	=	10 * 60 * 1000;

	/**
	 * Update hash for a group
	 * @param id	Group ID
	 * @param hash
	 * @return	Error code (success if it is 0)
	 */
	public static int updateMyGroupProfile(String id, String hash) {
		// -1 is the generic failure value, returned when there is no login, no api_key, a
		// transport error, an unparsable reply or a non-numeric error string.
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		// checkFirstSetting is called only when the key is missing, and the key is tested again
		// afterwards because that call may still leave it null. Here the key only gates the call,
		// since the request posts just hash and id.
		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			// A new client per call; the finally block shuts its connection manager down so
			// nothing from this request stays open.
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(UPDATE_MYGROUPPROFILE);
			List<NameValuePair> params = new ArrayList<NameValuePair>(10);

			params.add(new BasicNameValuePair("hash", hash));
			params.add(new BasicNameValuePair("id", id));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// Blocks the calling thread until the server answers, so on Android this belongs off
			// the main thread. Network failures raise IOException, which the outer catches
			// swallow, leaving -1.
			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			// A null map means the body could not be turned into key/value pairs, which skips
			// straight to returning -1.
			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// Example: a reply with code N and errstring 3 returns 3, while code Y returns
					// 0 whatever errstring holds.
					if (strResult != null && strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						// A non-numeric errstring throws NumberFormatException here; the inner
						// catch logs it and control falls through to return -1.
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Runs on every path, including the early returns inside the try, so the client is
			// released even on success.
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
		return result;
	}

	/***
	 * Update profile for current user
	 * @param nickname		New nickname
	 * @param region		New region
	 * @param gender		New gender
	 * @param public_id		Public ID
	 * @param status		New status
	 * @param hash			New hash
	 * @param facebookid	New facebookid
	 * @param userid		New userid
	 * @param autoFriend	New autofriend setting
	 * @return				Error code (success if it is 0)
	 */
	public static int updateMyProfile(String nickname, String region, String gender, String public_id, String status, String hash, String facebookid, String userid, String autoFriend) {
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(UPDATE_MYPROFILE);
			List<NameValuePair> params = new ArrayList<NameValuePair>(10);

			// The argument autoFriend is posted under the lowercase key autofriend, next to the
			// apikey read from ImApp at call time.
			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("region", region));
			params.add(new BasicNameValuePair("gender", gender));
			params.add(new BasicNameValuePair("public_id", public_id));
			params.add(new BasicNameValuePair("status", status));
			params.add(new BasicNameValuePair("hash", hash));
			params.add(new BasicNameValuePair("facebookid", facebookid));
			params.add(new BasicNameValuePair("userid", userid));
			params.add(new BasicNameValuePair("autofriend", autoFriend));

			
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// Outcome mapping is the same as in updateMyGroupProfile: Y gives 0, a numeric
					// errstring gives that number, anything else -1.
					if (strResult != null && strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
		return result;
	}

	/***
	 * Get current profile
	 * @return	User information: code, nickname, gender, hash, region, publicid, status, facebookid, email, email_password, userid, allow_add_me; null on failure
	 */
	public static Map<String, String> getMyProfile() {
		// Null signals failure; any non-null map returned always carries a code entry of Y or N.
		Map<String, String> result = null;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GET_MYPROFILE);
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			// Allocated only after a reply has been read and parsed, so transport failures above
			// leave result null.
			result = new HashMap<String, String>();

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					if (strResult != null && strResult.equals("Y")) {
						// Server keys are renamed for callers: public_id becomes publicid, pwd
						// becomes email_password and autofriend becomes allow_add_me. Fields
						// missing from the reply are stored as null values.
						result.put("code", "Y");
						result.put("nickname", httpResult.get("nickname"));						
						result.put("gender", httpResult.get("gender"));						
						result.put("hash", httpResult.get("hash"));						
						result.put("region", httpResult.get("region"));						
						result.put("publicid", httpResult.get("public_id"));										
						result.put("status", httpResult.get("status"));						
						result.put("facebookid", httpResult.get("facebookid"));									
						result.put("email", httpResult.get("email"));						
						result.put("email_password", httpResult.get("pwd"));											
						result.put("userid", httpResult.get("userid"));											
						result.put("allow_add_me", httpResult.get("autofriend"));
					} else {
						// Any other code, including a missing one, yields the one-entry map
						// {code=N} rather than null, so callers must check code as well as null.
						result.put("code", "N");
					}

				} catch (Exception e) {
					e.printStackTrace();
					// An exception while copying fields discards the partly filled map, so callers
					// never see half a profile.
					result = null;
				}
			} else {
				result = null;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Get Pica Profile Information
	 * @param userName				Pica User Name
	 * @param checkServerLogined	Indicates whether login is needed
	 * @return						User information: nickname, region, gender, hash, status, facebookid; null on failure
	 */
	public static Map<String, String> getProfile(String userName, boolean checkServerLogined) {
		Map<String, String> result = null;

		// When checkServerLogined is false the login test is skipped, but an api_key is still
		// required below, and checkFirstSetting may run to obtain it.
		if( checkServerLogined ) {
			if (!ImApp.getInstance().isServerLogined() ) 
				return result;
		}

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GET_PROFILE);
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
			// The target user is named by the username field; the caller's own identity travels
			// only in apikey.
			params.add(new BasicNameValuePair("username", userName));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			result = new HashMap<String, String>();

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					if (strResult != null && strResult.equals("Y")) {
						// Only six profile fields plus code are copied; unlike getMyProfile there
						// is no public id, email, password, userid or autofriend entry.
						result.put("code", "Y");
						result.put("nickname", httpResult.get("nickname"));						
						result.put("gender", httpResult.get("gender"));						
						result.put("hash", httpResult.get("hash"));						
						result.put("region", httpResult.get("region"));						
						result.put("status", httpResult.get("status"));						
						result.put("facebookid", httpResult.get("facebookid"));												
					} else {
						result.put("code", "N");
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			} else {
				result = null;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Get Event Gift Image
	 * @param imgUrl	Image file name
	 * @return			Bitmap loaded from the gift photo URL
	 */
	public static Bitmap getEventGiftImg(String imgUrl)
	{
		Bitmap result = null;

		// Requires a login even though no api_key is sent with the image request.
		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		URL picaurl = null;
		URLConnection conn;
		InputStream stream = null;

		try {
			// imgUrl is appended as the filename query value without URL encoding, so characters
			// such as & or a space in it change or break the query.
			picaurl = new URL(GlobalConstrants.GIFT_PHOTO_URL+"?filename="+imgUrl);
			conn = picaurl.openConnection();
			if (conn != null)
			{
				// Both waits are ten minutes, so a stalled server can hold the calling thread that
				// long per phase.
				conn.setConnectTimeout(DEFAULT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_TIMEOUT);
			}
			if (conn != null) 
			{
				stream = conn.getInputStream();
			}
			if (stream != null)
			{
				// decodeStream yields null when the bytes are not a decodable image, so an error
				// page from the server comes back as a null Bitmap.
				result = BitmapFactory.decodeStream(stream);
			}
		}
		catch (Exception e) 
		{
			// Any failure, including a timeout or a malformed URL, is logged and null is returned.
			e.printStackTrace();
		} finally {
			// The stream is closed on every path once opened; a failure while closing is only
			// logged and does not change the result.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}	


	/**
	 * Get Pica Group Profile Picture
	 * @param gid					Group ID
	 * @param type					Type
	 * @param needDefaultAvatar		Use the default image when nothing could be loaded
	 * @return						Bitmap loaded from URL
	 */
	public static Bitmap getPicaGroupProfilePicture(Context context, String gid, String type, boolean needDefaultAvatar) {

		Bitmap result = null;

		if (!ImApp.getInstance().isServerLogined() ) 
			return result;

		URL picaurl = null;
		URLConnection conn;
		InputStream stream = null;

		try 
		{
			// Group pictures use the same download URL as users, with the id prefixed by group:
			// gid 42 and type 1 append username=group42&type=1 to PROFILE_IMAGE_DOWNLOAD_URL.
			picaurl = new URL(GlobalConstrants.PROFILE_IMAGE_DOWNLOAD_URL+"username=group"+gid+"&type="+type);
			conn = picaurl.openConnection();
			if (conn != null)
			{
				conn.setConnectTimeout(DEFAULT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_TIMEOUT);
			}
			if (conn != null) 
			{
				stream = conn.getInputStream();
			}
			if (stream != null)
			{
				result = BitmapFactory.decodeStream(stream);
			}
			// The fallback applies only when the download finished without an exception but
			// decoded nothing. An exception jumps past it, so null can still be returned with
			// needDefaultAvatar true.
			if( result == null && needDefaultAvatar ) 
			{
				// context is used only here, to reach the app resources for the bundled
				// placeholder.
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.student_event_profile_bg);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		
		return result;		
	}

	/**
	 * Get Pica Profile Picture
	 * @param userName				Pica User Name
	 * @param type					Type
	 * @param needDefaultAvatar		Use the default avatar when nothing could be loaded
	 * @return						Bitmap loaded from URL
	 */
	public static Bitmap getPicaProfilePicture(Context context, String userName, String type, boolean needDefaultAvatar) {

		Bitmap result = null;

		if (!ImApp.getInstance().isServerLogined() ) 
			return result;

		URL picaurl = null;
		URLConnection conn;
		InputStream stream = null;

		try 
		{
			// userName and type are concatenated unencoded, as in the group variant, so they must
			// already be valid inside a query string.
			picaurl = new URL(GlobalConstrants.PROFILE_IMAGE_DOWNLOAD_URL+"username="+userName+"&type="+type);
			conn = picaurl.openConnection();
			if (conn != null)
			{
				conn.setConnectTimeout(DEFAULT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_TIMEOUT);
			}
			if (conn != null) 
			{
				stream = conn.getInputStream();
			}
			if (stream != null)
			{
				result = BitmapFactory.decodeStream(stream);
			}
			// Same fallback rule as getPicaGroupProfilePicture, with pica_avatar_unknown as the
			// placeholder image.
			if( result == null && needDefaultAvatar ) 
			{
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.pica_avatar_unknown);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		
		return result;		
	}
	
	/**
	 * Set UserID
	 * @param userid	New UserID
	 * @return			Error Code (Sucess if it is 0)
	 */
	public static int setUserId(String userid) {
		// Same -1 default and login and key preconditions as the other int-returning calls.
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(SET_USERID);
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);

			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
			params.add(new BasicNameValuePair("userid", userid));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// code is not null-checked here, unlike the profile updates. A reply without
					// code throws NullPointerException, which the inner catch logs, so -1 is
					// returned.
					if (strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						// Example: errstring 2 returns 2; callers distinguish server errors from
						// local failures only by that value not being -1.
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}			

		return result;		

	}
	
	/**
	 * Check whether a UserID already exists
	 * @param userid	UserID to check
	 * @return			Error Code (0 if the server answered "Y")
	 */
	public static int checkUserIdExist(String userid) {
		// Returns 0 when the server replies code Y, otherwise its numeric errstring or -1; which
		// of these means the id is taken is decided by the server.
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(CHECK_USERID_EXIST);
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);

			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
			params.add(new BasicNameValuePair("userid", userid));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// As in setUserId, a missing code throws here, and the inner catch turns it
					// into -1.
					if (strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}			

		return result;		

	}

	/**
	 * Upload Group Photo
	 * @param groupID				Group ID
	 * @param croppedPhotoFile		Absolute Path	of cropped photo
	 * @param photoFile				Absolute Path of original photo
	 * @return						Error Code (Sucess if it is 0)
	 */
	public static int uploadGroupPhoto(String groupID, String croppedPhotoFile, String photoFile, AsyncHttpResponseHandler handler) {

		// Unlike the form calls, this return value reports only whether the upload was started;
		// the server's verdict goes to handler.
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		// RequestParams.put with a File throws FileNotFoundException when the file does not exist,
		// so a missing cropped or original photo returns -1 before anything is sent.
		RequestParams params = new RequestParams();
		try {
			// Only the group id is posted with the files; the api_key check above gates the
			// upload, but the key itself is not sent.
			params.put("id", groupID);
			params.put("uploadFile1", new File(croppedPhotoFile));
			params.put("uploadFile2", new File(photoFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		}

		// A fresh asynchronous client per upload, with the ten-minute timeout applied to the whole
		// multipart request.
		AsyncHttpClient asynClient = new AsyncHttpClient();		
		asynClient.setTimeout(DEFAULT_TIMEOUT);
		try {
			// post returns at once and the response reaches handler callbacks later, so the 0
			// below means only that the request was queued.
			asynClient.post(UPLOAD_GROUPPHOTO, params, handler);
			// Blocks the calling thread for 1000 ms before reporting success; uploadPhoto has no
			// such pause.
			Thread.currentThread().sleep(1000);
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return result;

	}	

	/**
	 * Upload Photo
	 * @param croppedPhotoFile		Absolute Path	of cropped photo
	 * @param photoFile				Absolute Path of original photo
	 * @return						Error Code (Sucess if it is 0)
	 */
	public static int uploadPhoto(String croppedPhotoFile, String photoFile, AsyncHttpResponseHandler handler) {

		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		RequestParams params = new RequestParams();
		try {
			// The user is identified by api_key. The cropped file goes as uploadFile1 and the
			// original as uploadFile2, the same pairing the group upload uses.
			params.put("apikey", ImApp.getInstance().api_key);
			params.put("uploadFile1", new File(croppedPhotoFile));
			params.put("uploadFile2", new File(photoFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		}

		AsyncHttpClient asynClient = new AsyncHttpClient();		
		asynClient.setTimeout(DEFAULT_TIMEOUT);
		try {
			asynClient.post(UPLOAD_PHOTO, params, handler);
			// 0 is set right after queuing; failures during the transfer are seen only through
			// handler.
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return result;

	}	

	/**
	 * Remove Group Photo
	 * @param groupID	Group ID
	 * @return			Error Code (Success if it is 0)
	 */
	public static int removeGroupPhoto(String groupID) {
		// Group removal also demands a login and a local api_key, although only the id is posted.
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(REMOVE_GROUPPHOTO);
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);

			// The group id is the only field sent, matching the group profile update.
			params.add(new BasicNameValuePair("id", groupID));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// A reply without code throws NullPointerException here, which the inner catch
					// logs, returning -1.
					if (strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}			
		return result;
	}	

	/**
	 * Remove Photo
	 * @return			Error Code (Success if it is 0)
	 */
	public static int removePhoto() {
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(REMOVE_PHOTO);
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);

			// The user's photo is chosen by api_key alone; no file name or id is sent.
			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// Same outcome mapping as removeGroupPhoto, including -1 when the reply has no
					// code.
					if (strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}			
		return result;
	}
	
	/**
	 * Set whether others may add the current user automatically
	 * @param set	New autofriend setting
	 * @return		Error Code (Success if it is 0)
	 */
	public static int setAutoFriend(String set) {
		int result = -1;

		if( !ImApp.getInstance().isServerLogined() ) 
			return result;

		if ( ImApp.getInstance().api_key == null ) {
			ImApp.getInstance().checkFirstSetting();
		}

		if ( ImApp.getInstance().api_key == null ) 
			return result;

		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(SET_ALLOW_ADD_ME);
			// The initial capacity of 1 is only a sizing hint; the list grows to hold both fields.
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);

			params.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
			// The value goes out under the key set rather than autofriend as in updateMyProfile,
			// passed through exactly as given.
			params.add(new BasicNameValuePair("set", set));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity r_entity = response.getEntity();
			String xml_string = EntityUtils.toString(r_entity);

			Map<String, String> httpResult = XmlParser.parseXmlToMap(xml_string);

			if (httpResult != null) {
				try {
					String strResult = httpResult.get("code");
					// Y gives 0, a numeric errstring gives that number, and a missing code or any
					// parse failure leaves -1.
					if (strResult.equals("Y")) {
						result = 0;
						return result;
					} else {
						String strErrorCode = httpResult.get("errstring");
						if (strErrorCode == null)
							return result;
						
						result = Integer.valueOf(strErrorCode);
						return result;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Shuts down this call's own client only, so concurrent calls from other threads each
			// keep their own connections.
			if (client != null && client.getConnectionManager() != null)
				client.getConnectionManager().shutdown();
		}			
		return result;
	}
}
