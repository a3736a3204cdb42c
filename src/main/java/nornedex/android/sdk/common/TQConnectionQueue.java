/*
 * Singleton HTTP request queue that sends requests to the app host one at a time in FIFO order on
 * a background thread. addToQueue() stores a request as a map of "method", "body" and a relative
 * "data" path, then calls tick(), which starts a worker only if none is alive and the queue is not
 * empty. A request leaves the queue only after a response code is read; on an exception the worker
 * stops and the request stays at the head. A timer calls tick() every 30 seconds so pending
 * requests are retried without new calls.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import nornedex.android.sdk.TQ;

public class TQConnectionQueue {
	
	/**
	 * Lazily created in shared() without locking.
	 */
	private static TQConnectionQueue sShared;
	
	// Queue of all http requests 
	private ConcurrentLinkedQueue<Map> mQueue = new ConcurrentLinkedQueue<Map>();
	
	// maintains the state of the queue process
	private Thread mThread = null; 
	
	
	/*
	 * Support HTTP request methods
	 */
	public enum RequestMethod {
		/**
		 * toString() returns the HTTP verb that the worker passes to setRequestMethod; only POST
		 * causes a body to be written.
		 */
		GET("GET"), 
		POST("POST"), 
		PUT("PUT"), 
		DELETE("DELETE");
		
		private final String reqMethod;       

	    private RequestMethod(String s) {
	        reqMethod = s;
	    }

	    public String toString(){
	       return this.reqMethod;
	    }
	}
	
	
    public static TQConnectionQueue shared(){
		if( sShared == null ){
			sShared = new TQConnectionQueue();
		}
		return sShared;
    }
    
	/**
	 * The timer starts on first use of shared() and drives retries: a request stuck after a
	 * failure waits up to 30 seconds unless another addToQueue() call triggers tick() sooner.
	 */
	private TQConnectionQueue(){
		
		// Initialize a timer that calls onTimer every 30 sec, starting after 30 sec.
		Timer timer = new Timer(); 
		timer.schedule(new TimerTask() {          

			@Override
			public void run() {
				onTimer();          
			}      
		}, 30000L, 30000L);
	}
	
	
	/*
	 * Called periodically by the timer to process any pending requests.
	 */
	private void onTimer(){
		tick();
	}
	
	
	/**
	 * The stored path takes the form api/v3/app/<appKey>/<controller>/<method>; for controller
	 * "inbox" and method "list" the path ends in "/inbox/list". body may be null and is then sent
	 * as empty.
	 */
	public void addToQueue(String controller, String method, String params, RequestMethod requestMethod, String body){
		
		Map<String, String> request = new HashMap<String, String>();
		request.put("method", requestMethod.toString() );
		request.put("body", body );
		String path = String.format("api/v3/app/%s/%s/%s", TQ.shared().getAppKey(), controller, method );
		request.put("data", path );

		mQueue.offer(request);
		// Attempts delivery right away instead of waiting for the next timer run.
		tick();
	}
	public void addToQueue(String controller, String method, String params, RequestMethod requestMethod){
		addToQueue(controller, method, params, requestMethod, null);
	}
	
	/**
	 * Synchronized so the timer thread and a caller cannot both see no live worker and start two
	 * threads that would send the same head request twice.
	 */
	private synchronized void tick(){
		
		if( (mThread != null) && (mThread.isAlive() == true) ){
			return;
		}

		if( mQueue.isEmpty() ){
			return;
		}

		mThread = new Thread() {

			@Override
			public void run() {
				
				// peek() leaves the request in place so a failed send can be retried by a later
				// worker.
				while( true ){
					Map r = mQueue.peek();
					// A null head means the queue is drained and the worker exits; tick() starts a
					// new one when needed.
					if( (r==null) || (r.get("data") == null) || (r.get("method") == null) ){
						return;
					}
					
					String data = r.get("data").toString();
					String reqMethod = r.get("method").toString();
					String body = "";
					if( r.get("body") != null) {
						body = r.get("body").toString();
					}
					
					URL url;
					HttpURLConnection connection = null;
					try{	
						/*
						 * Create connection
						 */
						url = new URL(TQ.shared().getAppHost() + "/" + data );
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod(reqMethod);
						
						// Only POST writes the body, as UTF-8 JSON; GET, PUT and DELETE send no
						// body.
						if(reqMethod.equals("POST")) {
						    connection.setRequestProperty("Content-Type", "application/json");
						    connection.setDoOutput(true);

						    OutputStream os = connection.getOutputStream();
						    BufferedWriter writer = new BufferedWriter(
						            new OutputStreamWriter(os, "UTF-8"));
						    writer.write(body);
						    writer.flush();
						    writer.close();
						    os.close();
						}
							
						// Reading the response code completes the request; any status, including
						// error codes, counts as delivered and the head is polled.
						int responseCode = connection.getResponseCode();
						Log.d("TQ1SDK", String.format("(%d) -> %s", responseCode, data) );
						
						/*
						 * Request was sent, let's go to next message
						 */
						mQueue.poll();
						
					}
					catch(Exception e){
						// Network or URL errors end this worker with the request still queued, so
						// order is kept and the same request is tried first on the next tick.
						Log.d("TQ1SDK", e.toString() );
						break;
					}
					finally{
						// Runs on success and failure so each attempt releases its connection.
						if( connection != null ){
							connection.disconnect();
						}
					}
				}
			}    
		};

		mThread.start();
	}
}
