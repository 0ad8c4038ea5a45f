/*
 * Holds a batch of content requests, hands them out one at a time, and counts how many have
 * finished so a caller can track overall progress. pushRequest adds to a first-in, first-out queue
 * and raises the total. getNext removes the head, saves that request's own listeners and puts this
 * list in their place. Each event then reaches the saved listener first and the list-wide
 * onSuccess, onFail or onProgress hook second. Success and failure also advance the finished
 * count, and failed requests are kept apart and set the error flag.
 */
package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentRequestList implements ContentRequestSuccessListener, ContentRequestFailedListener, ContentRequestUpdateProgressListener {
	
	private List<ContentRequest> processed = Collections.synchronizedList(new ArrayList<ContentRequest>()); 	
	/**
	 * A plain ArrayList; every method that reads or changes it locks on the list itself.
	 */
	private List<ContentRequest> queue = new ArrayList<ContentRequest>();
	private List<ContentRequest> failedQueue = Collections.synchronizedList(new ArrayList<ContentRequest>());
	
	/**
	 * The request most recently returned by getNext, with its three original listeners saved
	 * below; the next getNext call overwrites all four.
	 */
	private ContentRequest currentRequest 								= null;
	private ContentRequestSuccessListener currentRequestSuccessHandler 			= null;
	private ContentRequestFailedListener currentRequestFailHandler 	= null;
	private ContentRequestUpdateProgressListener currentRequestUpdateProgressHandler 	= null;
	

	private int totalRequests = 0;
	private int finishedRequests  = 0;

	private boolean hadError = false;
	
	/**
	 * List-wide hooks, each called after the current request's own listener; progress events reach
	 * onProgress but never change the counters.
	 */
	public ContentRequestSuccessListener onSuccess = null;
	public ContentRequestFailedListener onFail = null;
	public ContentRequestUpdateProgressListener onProgress = null;
	
	public Object tag = null;
	
	public ContentRequestList(){
	}

	public ContentRequestList(Object tag){
		this.tag = tag;
	}
	
	public void setTag(Object o){
		tag = o;
	}

	public Object getTag(){
		return tag;
	}
	
	public void pushRequest(ContentRequest newRequest){
		
		synchronized (queue) {
	
			queue.add(newRequest);
			totalRequests++;
		}
	}
	
	public void cancelCurrentRequest(){
		if(currentRequest != null)
			currentRequest.setCanceled(true);
	}
	
	/**
	 * Moves a still-queued request to the front so it is handed out next, matching by
	 * ContentRequest.equals. If it is the current request instead, only its bindObject is
	 * replaced. Returns false when neither holds, and nothing is added.
	 */
	public boolean repushRequest(ContentRequest newRequest){

		boolean found = false;
		
		
		synchronized (queue) {
	
			if(queue.contains(newRequest)){
				
				queue.remove(queue.indexOf(newRequest));
				
				queue.add(0, newRequest);
		
				found = true;
			}
			else if(currentRequest != null && currentRequest.equals(newRequest)){
				found = true;
				currentRequest.bindObject = newRequest.bindObject;	
			}
		}
		return found;
	}
	
	public ContentRequest getNext(){

		ContentRequest currentRequest = null;
		
		synchronized (queue) {
			if(queue.size() > 0){
				currentRequest = queue.remove(0);
				this.currentRequest = currentRequest;
				
				// The listeners must be saved before they are replaced by this list, or the
				// caller's handlers would never be notified.
				currentRequestSuccessHandler = currentRequest.downloadSuccessListener;
				currentRequestFailHandler = currentRequest.downloadFailedListener;
				currentRequestUpdateProgressHandler = this.currentRequest.downloadUpdateProgressListener;

				currentRequest.downloadSuccessListener = this;
				currentRequest.downloadFailedListener = this;
				currentRequest.downloadUpdateProgressListener = this;	
			}
		}
		
		
		
		return currentRequest;
	}
	
	public boolean hasMore(){
		synchronized (queue) {
			return queue.size() > 0;	
		}
	}
	
	public boolean hadError(){
		return hadError;
	}
	
	
	/**
	 * Finished over total as a truncated percentage: 2 of 3 gives 0.666 × 100 = 66. With nothing
	 * pushed, 0/0 in float is NaN, which the int cast turns into 0.
	 */
	public int mainPercentage(){
		return (int)(((float)finishedRequests/totalRequests)*100);
	}
	
	/**
	 * Also true when nothing was pushed, since both counts are then 0.
	 */
	public boolean isLast(){
		return finishedRequests == totalRequests;
	}
	
	// Delegate events;
	@Override
	public void onContentRequestSuccessListener(ContentRequest newRequest, FilesystemManager.FileSpecs fs) {
		
		// Skipping a saved handler that is this list stops the event from calling back into this
		// method without end.
		if(currentRequestSuccessHandler != null  && currentRequestSuccessHandler != this)
			currentRequestSuccessHandler.onContentRequestSuccessListener(newRequest, fs);
			
		finishedRequests++;
		
		if(onSuccess != null)
			onSuccess.onContentRequestSuccessListener(newRequest, fs);
		
	}

	@Override
	public void onContentRequestFailed(ContentRequest newRequest, FailType ft) {
		
		if(currentRequestFailHandler != null && currentRequestFailHandler != this)
			currentRequestFailHandler.onContentRequestFailed(newRequest, ft);

		finishedRequests++;
		
		if(onFail != null)
			onFail.onContentRequestFailed(newRequest, ft);
		
		hadError = true;

		failedQueue.add(newRequest);
	}
	
	/**
	 * Hashing and equality use only the tag, so two lists with equal tags match whatever they
	 * hold; a null tag hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		ContentRequestList other = (ContentRequestList) obj;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		return true;
	}

	@Override
	public void onContentRequestUpdateProgress(ContentRequest request, int currentPosition, int bytesRead, int totalSize) {
		if(currentRequestUpdateProgressHandler != null  && currentRequestUpdateProgressHandler != this)
			currentRequestUpdateProgressHandler.onContentRequestUpdateProgress(request, currentPosition, bytesRead, totalSize);
			
		if(onProgress != null)
			onProgress.onContentRequestUpdateProgress(request, currentPosition, bytesRead, totalSize);	
	}
	
}
