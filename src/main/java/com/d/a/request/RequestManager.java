/*
 * Process-wide registry that builds HttpResourceTasks with a named parser and the session token,
 * tracks unfinished tasks per listener, and forgets them as each task reports back through
 * onTaskFinished.
 */
package com.d.a.request;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestManager {

	private static RequestManager instance;
	/**
	 * Keyed by listener, which may be null; a listener's entry is removed once its last task
	 * finishes, so no empty lists linger.
	 */
	private HashMap<ResponseListener,List<HttpResourceTask>> tasksByOwner = new HashMap<ResponseListener,List<HttpResourceTask>>();
	/**
	 * Parsers keyed by class name; the constructor registers only DefaultResponseParser.
	 */
	private HashMap<String, ResponseParser> parsers = new HashMap<String, ResponseParser>();
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized RequestManager getInstance() {
		if ( instance == null )
			instance = new RequestManager();
		return instance;
	}
	
	private RequestManager() {
		super();
		parsers.put(DefaultResponseParser.class.getName(), new DefaultResponseParser());
	}
		
	/**
	 * tag is the URL and command the parser name, as start expects; the request is always a GET.
	 */
	public void execute(String tag, ResponseListener listener, String command, int method,
			boolean checkCache) {
		start(tag, listener,command, method, null, null, HttpResourceTask.GET, checkCache, null);
	}

	// Header
	public void executeWithParams(String tag, ResponseListener listener, String command,
			int method, boolean checkCache, HashMap<String, String> headerMap)
			{
		start(tag, listener,command, method, null, null, HttpResourceTask.GET, checkCache, headerMap);
	}

	
	public void postAsync(String tag, ResponseListener listener, String command,
			int method, String body, String label, boolean checkCache) {
		start(tag, listener,command, method, body, label, HttpResourceTask.POST, checkCache, null);
	}

	public void putAsync(String tag, ResponseListener listener, String command,
			int method, String body, String label, boolean checkCache) {
		start(tag, listener,command, method, body, label, HttpResourceTask.PUT, checkCache, null);
	}
	
	public void deleteAsync(String tag, ResponseListener listener, String command,
			int method, String body, String label, boolean checkCache) {
		start(tag, listener,command, method, body, label, HttpResourceTask.DELETE, checkCache, null);
	}
	
	public void start(String url, ResponseListener listener, String parserName, int method, String body,
			String label, int type, boolean checkCache, HashMap<String, String> headerMap ) {
		// parserName must match a registered parser, because the task calls it on every outcome.
		ResponseParser parser = parsers.get(parserName);
		HttpResourceTask task = new HttpResourceTask(method, type, parser, listener,ApiConfig.getInstance().getSessionToken() );
		task.setBody(body);
		task.setLabel(label);
		if(headerMap!=null)
			task.setHeaders(headerMap);
		// A listener with several requests in flight shares one list.
		List<HttpResourceTask> l = this.tasksByOwner.get(listener);
		if ( l == null ) {
			l = new ArrayList<HttpResourceTask>();
			this.tasksByOwner.put(listener,l);
		}
		l.add(task);
		// AsyncTask.execute runs the task once; a task object cannot be executed again.
		task.execute(url);
	}
	
	/**
	 * Called from onResult while the task still holds its listener, which is the key used here.
	 */
	public void onTaskFinished(HttpResourceTask task, ApiResponse response) {
		ResponseListener owner = task.getListener();
		List<HttpResourceTask> l = this.tasksByOwner.get(owner);
		if ( l != null ) {
			l.remove(task);
			if ( l.size() == 0 ){
				this.tasksByOwner.remove(owner);
			}
		}
	}

}
