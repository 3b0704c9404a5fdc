/*
 * Downloads the files a plan JSON object lists into app storage and reports events to a JavaScript
 * callback. execute calls the public method the action names; download queues requests and
 * scheduleNext starts one whenever the downloading flag is clear. Each plan gets a PlanProducer
 * thread that deals its unfinished files round-robin to six PlanConsumer threads and reads their
 * results from its own queue. Consumers read each file from the bundled asset cache or over HTTP;
 * the producer turns results into started, progress, error, completed or stopped messages, with
 * progress throttled to one per 300 ms. cleanUp clears the flag, letting the next queued request
 * start.
 */
package com.norrelin.pgplugins;

import android.content.res.AssetManager;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanDownloader extends Plugin {
	/**
	 * Every producer holds this same list object, so a producer started after a rebuild deals its
	 * files to the new threads.
	 */
	LinkedList<PlanConsumer> consumers = new LinkedList<PlanConsumer>(); // thread pool
	/**
	 * Running producers and their callback ids, both keyed by the plan's shasum; downloadReally
	 * skips a plan whose key is in either map.
	 */
	HashMap<String, PlanProducer> producers = new HashMap<String, PlanProducer>();
	HashMap<String, String> callbacks = new HashMap<String, String>();
	/**
	 * Set when a plan starts and cleared by cleanUp; while it is set, scheduleNext leaves queued
	 * requests waiting.
	 */
	private boolean downloading = false;
	/**
	 * Queued requests, each holding options and callbackId, taken first-in first-out.
	 */
	LinkedList<JSONObject> downloads = new LinkedList<JSONObject>();
	/**
	 * Throttle state per event type for notifyEventCached: the time of the last send, the timer
	 * holding a deferred send, and the deferred send itself.
	 */
	HashMap<Event, Integer> cacheTimes = new HashMap<Event, Integer>();
	HashMap<Event, Timer> cacheTimers = new HashMap<Event, Timer>();
	HashMap<Event, Runnable> timerTasks = new HashMap<Event, Runnable>();
	
	public PlanDownloader() {
		rebuildConsumers();
	}
	
	/**
	 * Interrupts every current worker and starts six new ones, each with its own empty queue;
	 * entries still queued for an old worker are dropped with it.
	 */
	protected void rebuildConsumers() {		
		// stop all current threads
		for (PlanConsumer pc : consumers) {
			pc.interrupt();
		}
		consumers.clear();
		// recreate threadpool
		final int nWorkers = 6;
		for (int i=0; i<nWorkers; i++) {
			PlanConsumer pc = new PlanConsumer(new LinkedBlockingQueue(), i);
			consumers.add(pc);
			pc.start();
		}
	}
	
	protected void cleanUp(JSONObject plan){
		String planKey = plan.optString("shasum");
		cleanUp(planKey);
	}

	protected void cleanTimers(JSONObject plan){
		String planKey = plan.optString("shasum");
		cleanTimers(planKey);
	}
	
	/**
	 * Runs every deferred throttled send at once, so the latest progress goes out before
	 * EV_COMPLETED; planKey is not used and the pending sends of every event type are flushed.
	 */
	protected synchronized void cleanTimers(String planKey){
		for (Event type : timerTasks.keySet()){
			executeTimerTask(type);
		}
		timerTasks.clear();
	}
	
	/**
	 * Resets the throttle for every event type and cancels its timers, forgets this plan's
	 * producer and callback, and clears downloading so scheduleNext may start the next request.
	 */
	protected synchronized void cleanUp(String planKey){
		cacheTimes.clear();
		for (Timer t : cacheTimers.values()){
			t.cancel();
		}
		cacheTimers.clear();
		if (producers.containsKey(planKey)) { 
			producers.remove(planKey);
		}
		if (callbacks.containsKey(planKey)) { 
			callbacks.remove(planKey);
		}
		downloading = false;
	}

	/**
	 * Resolves action by reflection to a public method taking (JSONObject, String), such as
	 * download, downloadReally or stopAll, and returns its result. Only the first argument is
	 * passed, as options, and with no arguments an empty object is used. A missing method, a bad
	 * argument or any exception thrown inside the method is printed and ends in an ERROR result
	 * with an empty message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {		
		try {
			JSONObject options = new JSONObject();
			if (args != null && args.length() > 0)
				options = args.getJSONObject(0); // useful only for generic methods with one options object

			Method m = null;
			try {
				m = this.getClass().getMethod(action, JSONObject.class, String.class);
			} catch (SecurityException e) {
				System.out.println("PlanDownloader EXCEPTION: security exception");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
                System.out.println("PlanDownloader EXCEPTION: no such method " + action);
                e.printStackTrace();
            }

			if (m != null) {
			try {
				return (PluginResult) m.invoke(this, options, callbackId);
            } catch (IllegalArgumentException e) {
                System.out.println("PlanDownloader EXCEPTION:  " + e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                System.out.println("PlanDownloader EXCEPTION: " + e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                System.out.println("PlanDownloader EXCEPTION:  " + e);
                e.printStackTrace();
            }
			}
		} catch (JSONException e) {
			System.out.println("PlanDownloader EXCEPTION: JSON error in " + action);
			e.printStackTrace();
		}
	
		return new PluginResult(Status.ERROR, "");
	}
	
	/**
	 * Starts at most one queued request, and only when no plan is running; an entry without
	 * options or with an empty callbackId is dropped. Called after each queueing and after each
	 * plan ends.
	 */
	private synchronized void scheduleNext() {
		if (!downloading && downloads.size() > 0) {
			JSONObject aDownload = downloads.removeFirst();
			JSONObject options = aDownload.optJSONObject("options");
			String callbackId = aDownload.optString("callbackId");
			if (options != null && callbackId != null && callbackId.length() != 0){
				try {
					downloadReally(options, callbackId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns at once with type -1 and keepCallback set, so the same JavaScript callback keeps
	 * receiving the events of the queued download.
	 */
	public synchronized PluginResult download(JSONObject options, String callbackId) throws JSONException {
		// save request to the queue
		JSONObject aDownload = new JSONObject();
		aDownload.put("options", options);
		aDownload.put("callbackId", callbackId);
		downloads.add(aDownload);
		// start the next queued request if idle
		scheduleNext();

		JSONObject out = new JSONObject();
		out.put("type", -1);
		PluginResult res = new PluginResult(Status.OK, out);
		res.setKeepCallback(true);
        return res;
	}

	
	public synchronized PluginResult downloadReally(JSONObject options, String callbackId) throws JSONException {
		JSONObject plan = options.optJSONObject("plan");
		// Fraction already done before this run, from 0 to 1; smoothProgress maps the plan's own
		// progress onto the range left above it.
		double initialProgress = options.optDouble("initialProgress", 0);
		if (plan != null) {
			String shaHex = plan.optString("shasum");
			// A plan with meta but no shasum is keyed by the SHA-1 hex of meta's JSON text, and
			// the key is written back so cleanUp finds the same key later.
			if (plan.has("meta") && ! plan.has("shasum")){
				shaHex = new String(Hex.encodeHex(DigestUtils.sha(plan.optJSONObject("meta").toString())));
				plan.put("shasum", shaHex);
			}
			if (shaHex != null && !callbacks.containsKey(shaHex) && !producers.containsKey(shaHex)){ // we're not already downloading this plan
				downloading = true;
				callbacks.put(shaHex, callbackId);
				PlanProducer pp = new PlanProducer(plan, consumers, callbackId, initialProgress);
				producers.put(shaHex, pp);
				pp.start();
			}
		}
		JSONObject out = new JSONObject();
		out.put("type", -1);
		PluginResult res = new PluginResult(Status.OK, out);
		res.setKeepCallback(true);
		return res;
	}

	/**
	 * An interrupted producer reports EV_STOPPED and calls cleanUp from its own thread, which
	 * clears downloading; the old consumers, interrupted by rebuildConsumers, stop mid-file.
	 */
	public synchronized PluginResult stopAll(JSONObject options, String callbackId) throws JSONException {
		// drop queued requests
		downloads.clear();
		rebuildConsumers();
		// stop all downloading now
		for (PlanProducer producer : producers.values()) { producer.interrupt(); }
		producers.clear();
		return new PluginResult(Status.OK, "");
	}
	
	
	/**
	 * Ordinals match the type codes consumers put on the producer queue: 0 finished file, 1
	 * failure, 2 interrupted, 3 partial progress. The producer indexes values() with that code, so
	 * every event needs one of these four.
	 */
	private enum InternalEvent {
		FinishedOne,
		DownloadException,
		InterruptedException,
		FinishedPart
	};
	
	/**
	 * Message kinds sent to JavaScript; notifyEvent maps them to type codes 0 to 4.
	 */
	private enum Event { EV_ERROR, EV_STARTED, EV_PROGRESS, EV_STOPPED, EV_DELETED, EV_COMPLETED };
	
	/**
	 * One file task: the plan entry plus the owning producer's queue, where the consumer reports
	 * back.
	 */
	private class PlanEntry {
		public JSONObject entry;
		public BlockingQueue queue;
	}
	
	private class PlanConsumer extends Thread {
		private final BlockingQueue _queue;
		private final int _id;
		
		PlanConsumer(BlockingQueue q, int id) {
			_queue = q;
			_id = id;
		}
		
		/**
		 * Serves its queue until interrupted; an InterruptedException from take ends the thread.
		 */
		public void run() {
			try {
				while (!isInterrupted()) { 
					downloadOne((PlanEntry)_queue.take()); 
				}
			} catch (InterruptedException ex) { }
		}
		
		public BlockingQueue getQueue() { return _queue; }
		
		/**
		 * Writes the file to the storage path plus dst and ends by putting one result on the
		 * producer queue: type 0 with size on success, 1 on any failure, 2 when interrupted, which
		 * replaces either of the others.
		 */
		private void downloadOne(PlanEntry pentry) {
			JSONObject entry = pentry.entry;
			// push info to producer
			JSONObject result = null;
			// download the file
			String destFileName = AppStoragePath.appStoragePath + entry.optString("dst");
			try { 
				File file = new File(destFileName);
				// Canonical paths stop a dst such as ../x from resolving outside the storage
				// folder; such an entry ends as a type 1 failure.
				if (!isInStorage(file)) {
					throw new IOException("Invalid destination " + entry.optString("dst"));
				}
				String dirName = destFileName.substring(0, destFileName.lastIndexOf("/"));
				File dir = new File(dirName);
				if (!dir.exists()) dir.mkdirs();
				// load the file
				final URL url = new URL(entry.optString("src"));
				// Size holder passed to fromAssetCache, which never writes it, so an asset hit
				// reports size 0 and sends no partial progress.
				Long [] size = new Long [] {0L};
				InputStream is = fromAssetCache(url, size);
				byte [] buffer = new byte [1024];
				int readed = 0;
				int totalReaded = 0;
				int fileSize;
				if (is == null) {
					HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
					ucon.setRequestMethod("GET");
					ucon.connect();
					is = ucon.getInputStream();
					// getContentLength gives -1 when the length is unknown, so the fileSize > 0
					// check below skips partial progress for such responses.
					fileSize = ucon.getContentLength();					
				} else
                {
                    fileSize = size[0].intValue();
                }
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// Ends on end of stream or on interrupt; a stop or a read failure leaves the
					// partial file on disk.
					while (((readed = is.read(buffer)) > 0) && !isInterrupted()) {
						fos.write(buffer,0, readed);
						totalReaded += readed;
						if  (fileSize > 0) {
							// For 4096 of 10240 bytes this is 0.4, sent as a type 3 event after
							// every chunk of up to 1024 bytes.
							float progress = (totalReaded / (float) fileSize);
							notifyPartial(progress, pentry);
						}
					}
				} finally {
					fos.close();
					is.close();
				}
				if (!isInterrupted()) {
					result = new JSONObject();
					result.put("type", 0);
					result.put("entry", entry);
					result.put("size", fileSize);
				}
			} catch (Exception ex) {
				if (!isInterrupted()) {
					// exception
					try {
                        result = new JSONObject();
                        result.put("type", 1);
                        result.put("entry", entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
				
			if (isInterrupted()) {
				try {
					result = new JSONObject();
					result.put("type", 2);
					result.put("entry", entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (pentry.queue != null && result != null) {
				try {
					pentry.queue.put(result);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt(); // put cleared the stop; set it again
				}
			}			
		}
        /**
         * A separator is appended to the base so a sibling folder whose name merely starts with
         * the base name fails the prefix test.
         */
        private boolean isInStorage(File file) throws IOException {
            String basePath = new File(AppStoragePath.appStoragePath).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }

        /**
         * Looks for a bundled asset named appcache/ plus the SHA-1 hex of the URL text; a missing
         * asset is logged as a cache miss and gives null, so the caller falls back to HTTP.
         */
        private InputStream fromAssetCache(URL url, Long[] size) {
            InputStream is = null;
            String key = new String(Hex.encodeHex(DigestUtils.sha(url.toString())));
            try {
                AssetManager assets = ctx.getAssets();
                String cacheFileName = "appcache/"+key;
                is = assets.open(cacheFileName);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("PlanDownloader CACHE MISS " + url + " with key " + key);
            }
            return is;
        }

        /**
         * Posts a type 3 event with the fraction of the current file; the producer scales it by
         * the number of files left to fetch.
         */
        protected void notifyPartial(float progress, PlanEntry pentry) {

			JSONObject entry = pentry.entry;
			JSONObject result = null;
			try {
				result = new JSONObject();
				result.put("type", 3);
				result.put("entry", entry);
				result.put("progress", progress);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (pentry.queue != null && result != null) {
				try {
					pentry.queue.put(result);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt(); // put cleared the stop; set it again
				}
			}
		}
	}
	
	/**
	 * Runs one plan: deals its files, then collects consumer results until every file is accounted
	 * for, a failure ends collection, or the thread is interrupted.
	 */
	private class PlanProducer extends Thread {
		private final JSONObject _plan;
		private final List<PlanConsumer> _consumers;
		private final BlockingQueue _queue;
		private final String _callbackId;
		private double _initialProgress;
		
		public PlanProducer(JSONObject plan, List<PlanConsumer> consumers, String callbackId, double initialProgress) {
			_plan = plan;
			_consumers = consumers;
			_queue = new LinkedBlockingQueue();
			_callbackId = callbackId;
			_initialProgress = initialProgress;
		}
		
		/**
		 * A null array adds nothing.
		 */
		private void fetchFromJSONArray(Vector<JSONObject> allFiles, JSONArray jsa) {
			if (jsa != null) {
				for (int i=0; i<jsa.length(); i++) {
					try {
						allFiles.add(jsa.optJSONObject(i));
					} catch (Exception ex) {}
				}
			}
		}
		
		public void run() {
			Vector<JSONObject> allFiles = new Vector<JSONObject>();
			fetchFromJSONArray(allFiles, _plan.optJSONArray("images"));
			fetchFromJSONArray(allFiles, _plan.optJSONArray("texts"));
			fetchFromJSONArray(allFiles, _plan.optJSONArray("videos"));
			Collections.shuffle(allFiles); // randomize download order

			// now send the tasks across all worker threads
			int nc = _consumers.size();
			// With no workers the thread ends without sending any event.
			if (nc == 0) { return; }

			int count = 0;
			float progr = 0, partprogress = 0;
			int nfiles = allFiles.size(), totfiles=nfiles;
			for (JSONObject entry : allFiles) {
				// With 10 files of which 2 are complete, partprogress ends at 0.2 and 8 files are
				// dealt; totfiles is still 10 inside this loop.
				if (entry.optBoolean("complete", false)){ // the file is already downloaded
					partprogress += 1f / totfiles;
					nfiles--;				
				} else { // we actually have to download the file			
					// count grows only for dealt files, so they cycle over workers 0 to 5; worker
					// queues are unbounded, so put does not wait for a busy worker.
					PlanConsumer pc = _consumers.get(count % nc);
					
					try {
						PlanEntry pe = new PlanEntry();
						pe.entry = entry;
						pe.queue = _queue;
						pc.getQueue().put(pe);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						// if we got killed during sleeping then exit quickly
						notifyEvent(Event.EV_STOPPED, _callbackId, null);
						cleanUp(_plan);
						scheduleNext(); // a request that came while stopping starts now
						return;
					}
				}
			}
			// From here each finished file is a share of the files still to fetch: with 8 left it
			// adds 0.125.
			totfiles = nfiles; // update total files list
			// A plan that arrives with completed files starts at least at their share, 0.2 in the
			// example.
			_initialProgress = Math.max (_initialProgress, partprogress);

			JSONObject started = new JSONObject();
			try {
				// progr is 0 here, so this sends _initialProgress.
				started.put("progress", smoothProgress(progr));
				started.put("message", "resuming download...");
			} catch (JSONException e) { e.printStackTrace(); }
			
			notifyEvent(Event.EV_STARTED, _callbackId, started);

			// collect results from consumers
			boolean finished = false;
			int totalSize = 0;
			// with no file left to fetch, one event that counts nothing (type 2) lets the loop complete the plan
			if (nfiles == 0) _queue.add(new JSONObject(Collections.singletonMap("type", 2)));
			while (!finished) {
				try {
					// wait for a consumer event
					JSONObject event = (JSONObject)_queue.take();
					if (!isInterrupted()) {
						// Maps the type code to InternalEvent by ordinal.
						InternalEvent etype = InternalEvent.values()[event.optInt("type", -1)];
						JSONObject entry = event.optJSONObject("entry");
						switch (etype) {
						case FinishedOne:
							totalSize += event.optInt("size", 0);
							progr += 1 / ((float)totfiles);
							// Marks the entry inside _plan itself, so the updatedPlan sent with
							// progress records finished files and a later run of that plan skips
							// them.
							if (entry != null) { try { entry.put("complete", true); } catch (JSONException e) {	e.printStackTrace(); } }
							notifyProgress(progr, entry);
							nfiles--;
							break;
						case FinishedPart:
							// Half of one file with 8 to fetch adds 0.5 / 8 = 0.0625 to the
							// finished share.
							double partProgr = event.optDouble("progress");
							partProgr = partProgr / totfiles;
							notifyProgress((float)partProgr + progr, entry);
							break;
						// Sent by consumers stopped mid-file and by the start marker when nothing
						// is left to fetch; it counts nothing.
						case InterruptedException:
							break;
						case DownloadException:
							JSONObject exc = new JSONObject();
							try {
								exc.put("entry", entry);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							notifyEvent(Event.EV_ERROR, _callbackId, exc);
							// A failure ends collection. If it was the last pending file,
							// EV_COMPLETED is still sent below; otherwise the plan is cleaned up
							// after the loop.
							finished = true;
							nfiles--;
							break;
						}
						
						if (nfiles == 0) {
							// all files done: report completion and start the next queued download
							JSONObject compl = new JSONObject();
							try {
								compl.put("size", totalSize);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Flushes deferred progress first so JavaScript sees the last progress
							// before completion; cleanUp then cancels the timers.
							cleanTimers(_plan);
							notifyEvent(Event.EV_COMPLETED, _callbackId, compl);
							cleanUp(_plan);
							scheduleNext();
							break;
						}			
					} else {
						// Interrupted while an event arrived; the stop is reported after the loop.
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// we shouldn't get here, unless planproducer has been killed for a reason
					notifyEvent(Event.EV_STOPPED, _callbackId, null);
					cleanUp(_plan);
					scheduleNext(); // a request that came while stopping starts now
					return;
				}
			}
			
			// report a stop if the producer was interrupted
			if (isInterrupted()) { 
				notifyEvent(Event.EV_STOPPED, _callbackId, null); 
				cleanUp(_plan);
				scheduleNext(); // a request that came while stopping starts now
			} else if (finished && nfiles > 0) {
				// ended on a failure with files still pending: free the downloader for the next request
				cleanUp(_plan);
				scheduleNext();
			}
		}

		/**
		 * Sends smoothed progress, the entry's dst as message and the whole plan with its complete
		 * flags, through the 300 ms throttle.
		 */
		protected void notifyProgress(float progr, JSONObject entry) {
			JSONObject progress = new JSONObject();
			try {
				progress.put("progress", smoothProgress(progr));
				progress.put("message", entry.optString("dst", ""));
				progress.put("updatedPlan", _plan);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyEventCached(Event.EV_PROGRESS, _callbackId, progress, 300);
		}
		/**
		 * Maps progr from 0..1 onto the range above _initialProgress and rounds to three decimals:
		 * with start 0.2 and progr 0.125 it gives 0.2 + 0.125 × 0.8 = 0.3.
		 */
		private double smoothProgress(float progr) {
			double val = _initialProgress + progr * (1 - _initialProgress);
			val = Math.round(val * 1000) / 1000.0;
			return val;
		}
	}
	
	/**
	 * Wraps data under data with a numeric type and sends it to the JavaScript callback on the UI
	 * thread, keeping the callback open; nothing is sent for a null callback id. EV_DELETED has no
	 * case, so its message carries no type.
	 */
	private void notifyEvent(Event type, final String _callbackId, JSONObject data) {
		if (_callbackId != null) {
			final PluginResult pluginResult;
			JSONObject out = new JSONObject();
			try {
				if (data != null) out.put("data", data);

                switch (type)
                {
                    case EV_ERROR:
                        out.put("type",0);
                        break;
                    case EV_STARTED:
                        out.put("type",1);
                        break;
                    case EV_PROGRESS:
                        out.put("type",2);
                        break;
                    case EV_STOPPED:
                        out.put("type",3);
                        break;
                    case EV_COMPLETED:
                        out.put("type",4);
                        break;
                    default:
                }
			} catch (JSONException e) { e.printStackTrace(); }
				
			pluginResult = new PluginResult(Status.OK, out);
			pluginResult.setKeepCallback(true);
			ctx.runOnUiThread(new Runnable(){
				public void run(){
					sendJavascript(pluginResult.toSuccessCallbackString(_callbackId));
				}
			});
		}
	}
	
	/**
	 * Sends at most one event of a type per delay window and keeps only the newest data for a
	 * trailing send; each call first cancels any pending deferred send of that type. With delay
	 * 300: an event at 0 ms goes out and records 0; one at 100 is deferred to 400; one at 250
	 * replaces it, deferred to 550; one at 320 cancels that and goes out at once, recording 320.
	 */
	private synchronized void notifyEventCached(final Event type, final String _callbackId, final JSONObject data, long delay) {
		int now = (int)System.currentTimeMillis();
		if (cacheTimers.containsKey(type)) {
			Timer t = cacheTimers.get(type);
			t.cancel();
			cacheTimers.remove(type);
		}
		if (timerTasks.containsKey(type)){
			timerTasks.remove(type);
		}
		if (cacheTimes.containsKey(type)) {			
			int then = cacheTimes.get(type);
			if ( (now - then) >= delay) {
				cacheTimes.remove(type);
				cacheTimes.put(type, now);
				notifyEvent(type, _callbackId, data);
			} else {				
	        	final Timer t = new Timer();
	        	cacheTimers.put(type, t);
				// The deferred send records its own time, so the next window starts when it
				// actually went out.
				timerTasks.put(type, new Runnable(){
					public void run(){
                        int noww = (int)System.currentTimeMillis();
						cacheTimers.remove(type);
						cacheTimes.remove(type);
						cacheTimes.put(type, noww);
						notifyEvent(type, _callbackId, data);
					}
				});
				TimerTask tt = new TimerTask() {
					@Override
					public void run() {
						// Goes through executeTimerTask, whose lock and remove-before-run let a
						// deferred send run only once, even after cleanTimers has flushed it.
						executeTimerTask(type);
					}
				};
				t.schedule(tt, delay); // wait 'delay' msecs
			}
		} else {
			cacheTimes.put(type, now);
			notifyEvent(type, _callbackId, data);
		}
	}

	/**
	 * Removes and runs the deferred send for type under the plugin lock; returns false when none
	 * is pending, as after a flush or a replacement.
	 */
	protected synchronized boolean executeTimerTask(Event type){
		if (timerTasks.containsKey(type)){
			Runnable task = timerTasks.remove(type);
			if (task != null){
				task.run();
				return true;
			}
		}
		return false;
	}
}
