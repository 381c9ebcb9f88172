/*
 * Runs one HTTP request on an AsyncTask worker thread and turns every outcome into an ApiResponse
 * through the given ResponseParser. onPostExecute hands the result to onResult, which tells
 * RequestManager the task is done and then notifies the listener. requestType picks the
 * HttpURLConnection verb, while a method equal to MULTIPART uploads the file named by body through
 * OkHttp instead. Body and headers are read in the background, so they must be set before execute.
 */
package com.d.a.request;

import android.os.AsyncTask;
import android.util.Log;

import com.d.a.callback.ResponseListener;
import com.app.sdk.error.NetworkError;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpResourceTask extends AsyncTask<String, String, ApiResponse> {
	final String TAG = "HTTPResourceTask";
	/**
	 * Matched against requestType in performRequest; any value other than PUT, DELETE or POST
	 * takes the GET path.
	 */
	public static final int GET = 0;
	public static final int PUT = 1;
	public static final int DELETE = 2;
	public static final int POST = 3;
	
	/**
	 * Compared with method rather than requestType, so it switches the transport whatever the verb
	 * constant.
	 */
	public static final int MULTIPART = 64; // 1 << 6
	
	private int method;
	private ResponseParser parser;
	private ResponseListener listener;
	/**
	 * JSON text for PUT and POST, or the path of the file to upload when method is MULTIPART; GET
	 * and DELETE never send it.
	 */
	private String body;
	private String label;
	private int requestType;
	/**
	 * Sent on every HttpURLConnection request as the channel header; RequestManager fills it with
	 * the session token.
	 */
	private String channel;
	/**
	 * Extra request headers; null means none. They are added after the channel header, so
	 * repeating that name adds a second value, while the Content-Type and Accept set later for PUT
	 * and POST replace any given here.
	 */
	private HashMap<String,String> headers = null;
		
	public HttpResourceTask(int method, int requestType, ResponseParser parser, ResponseListener target, String channelCode) {
		super();
		this.method = method;
		this.requestType = requestType;
		this.parser = parser;
		this.listener = target;
		this.channel = channelCode;
	}
	
	public void setHeaders(HashMap<String,String> headers){
		this.headers = headers;
	}
	
	/**
	 * Only urls[0] is used. Failures before a reply arrives reach the parser with code -1 and a
	 * NetworkError, so callers get an ApiResponse rather than a checked exception.
	 */
	protected ApiResponse performRequest(String... urls) {
		URL url;
		ApiResponse result = null;
		BufferedReader reader = null;
		

		try {
			url = new URL(urls[0]);
		}
		catch(MalformedURLException ue) {
			NetworkError error = new NetworkError(ue);
			result = this.parser.parse(-1, null, requestType, error, urls[0], method);
			return result;
		}
		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch(IOException ie) {
			NetworkError error = new NetworkError(ie);
			result = this.parser.parse(-1, null, requestType, error, urls[0], method);
			return result;
		}

		urlConnection.setRequestProperty("MESH-Commerce-Channel", this.channel );
		
		
		urlConnection.setUseCaches(false);
		urlConnection.setAllowUserInteraction(false);
		// These timeouts (30 s to connect, 30 s per read) and the headers above apply only to
		// HttpURLConnection; the OkHttp multipart call uses its own client settings.
		urlConnection.setConnectTimeout( 30000 );
		urlConnection.setReadTimeout( 30000 );
		
		if(this.headers!=null){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
			    urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		// Stays -1 until getResponseCode succeeds, so a failure before the reply reports -1; the
		// multipart branch never updates it.
		int status = -1;
		
		if(method == MULTIPART){
			// multipart upload: the body holds the path of the image file
			try {	
				OkHttpClient client = new OkHttpClient();
				
			    // The file goes as form part "file" named image.jpg with type image/jpg, whatever
			    // its real name.
			    File image = new File(this.body);
				MultipartBody requestBody = new MultipartBody.Builder()
			        .setType(MultipartBody.FORM)
	    			.addFormDataPart("file","image.jpg", RequestBody.create(MediaType.parse("image/jpg"), image))
	    			.build();
						    
			    Request request = new Request.Builder()
			        .url(urls[0])
			        .post(requestBody)
			        .build();
	
			    Response response = client.newCall(request).execute();
			    // A reply outside 200-299 closes its body and throws, so the catch below reports
			    // it as a NetworkError with code -1 and the real status is not passed on.
			    if (!response.isSuccessful()) { response.body().close(); throw new IOException("Unexpected code " + response); }
							
				result = this.parser.parse(response.code(), response.body().string(), requestType, null, urls[0], method);
			} catch (Exception e) {
				Log.d(TAG, "Exception=" + e.toString() );
				
				NetworkError error = new NetworkError(e);
				result = this.parser.parse(status, null, requestType, error, urls[0], method);
			}
		}
		else{
		
		try {
			// The default branch serves GET and any unknown requestType; its place first in the
			// switch does not affect matching.
			switch(requestType){
			default:
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				status = urlConnection.getResponseCode();
				InputStream inStream = null;
				// GET reads the normal stream only for 200; any other status, including 201, reads
				// the error stream, which can be null and is then replaced by an empty one.
				if(status == HttpURLConnection.HTTP_OK ) {
					inStream =  urlConnection.getInputStream();
				}
				else {
					inStream = urlConnection.getErrorStream();
				}
				StringBuilder sb  =  new StringBuilder();
				reader = new BufferedReader( new InputStreamReader(orEmpty(inStream), "utf-8"));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// Line breaks are normalized to \n and one is appended after the last line, so
					// "a\r\nb" becomes "a\nb\n".
					sb.append(line + "\n");
				}
				reader.close();
				result = this.parser.parse(status, sb.toString(), requestType, null, urls[0], method);
				break;
				
			case PUT:
				urlConnection.setRequestMethod("PUT");
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				urlConnection.setRequestProperty("Accept","application/json");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// Chunk length 0 selects the default chunk size, so the body streams without a
				// Content-Length header.
				urlConnection.setChunkedStreamingMode(0);
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
	            // A null body sends an empty one.
	            if (this.body != null) writer.write(this.body);
	            // Closing ends the body before the reply is read; a close after the reply fails
	            // on a stream the reply already closed.
	            writer.close();
				
				status = urlConnection.getResponseCode();
				InputStream is2 = null;
				// PUT, POST and DELETE read the normal stream for 200 and 201 only; other codes,
				// such as 204, read the error stream, or an empty one if it is absent.
				if(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED ) {
					is2 =  urlConnection.getInputStream();
				}
				else {
					is2 = urlConnection.getErrorStream();
				}
				
				StringBuilder sb3  =  new StringBuilder();
				reader = new BufferedReader( new InputStreamReader( is2 = orEmpty(is2), "utf-8"));
				String line3 = null;
				while ((line3 = reader.readLine()) != null)
				{
					sb3.append(line3 + "\n");
				}
				is2.close();
				reader.close();
				
				
				result = this.parser.parse(status, sb3.toString(), requestType, null, urls[0], method);
				break;
			case POST:
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				urlConnection.setRequestProperty("Accept","application/json");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setChunkedStreamingMode(0);
				OutputStream out2 = new BufferedOutputStream(urlConnection.getOutputStream());
				OutputStreamWriter writer2 = new OutputStreamWriter(out2, "UTF-8");
				if (this.body != null) writer2.write(this.body);
				writer2.close();
				
				status = urlConnection.getResponseCode();
				InputStream is3 = null;
				if(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED ) {
					is3 =  urlConnection.getInputStream();
				}
				else {
					is3 = urlConnection.getErrorStream();
				}
				
				StringBuilder sb4  =  new StringBuilder();
				reader = new BufferedReader( new InputStreamReader( is3 = orEmpty(is3), "utf-8"));
				String line4 = null;
				while ((line4 = reader.readLine()) != null)
				{
					sb4.append(line4 + "\n");
				}
				is3.close();
				reader.close();
				
				
				result = this.parser.parse(status, sb4.toString(), requestType, null, urls[0], method);
				
				break;
			case DELETE:
				// DELETE sends no body, even if one was set.
				urlConnection.setRequestMethod("DELETE");
				urlConnection.connect();
	            status =urlConnection.getResponseCode();
	            
	            InputStream is5 = null;
				if(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED ) {
					is5 =  urlConnection.getInputStream();
				}
				else {
					is5 = urlConnection.getErrorStream();
				}
				
				StringBuilder sb6  =  new StringBuilder();
				reader = new BufferedReader( new InputStreamReader( is5 = orEmpty(is5), "utf-8"));
				String line6 = null;
				while ((line6 = reader.readLine()) != null)
				{
					sb6.append(line6 + "\n");
				}
				is5.close();
				reader.close();		
	            
	            result = this.parser.parse(status,sb6.toString(), requestType, null, urls[0], method);
				break;
			}
				
		}
		catch (IOException ioe) {
			Log.d(TAG, "Exception=" + ioe.toString() );
			NetworkError error = new NetworkError(ioe);
			result = this.parser.parse(status, null, requestType, error, urls[0], method);
		}
		finally {
			if(urlConnection!=null)
				urlConnection.disconnect();
		}
		}
		return result;
	}
	
	/**
	 * RequestManager is told first because it finds the task's list through getListener();
	 * clearing listener before that call would leave the task registered. Clearing it afterwards
	 * keeps a second call from notifying again.
	 */
	protected void onResult(ApiResponse result) {
		RequestManager.getInstance().onTaskFinished(this,result);
		if ( listener != null ) {
			listener.onResponse(result);
		}
		listener = null;
	}
	
	public ResponseListener getListener() {
		return listener;
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		return this.performRequest(params);
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		onResult(result);
	}

	/** A reply without a body (204, or an error with none) reads as empty text. */
	private static InputStream orEmpty(InputStream in) {
		return in != null ? in : new ByteArrayInputStream(new byte[0]);
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	
}
