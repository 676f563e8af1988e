package com.renronia.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is to define a list to
 * contain multi queues.
 */
public final class QueuePool {
	
	/**
	 * The static singleton.
	 */
	private static QueuePool instance = new QueuePool();
	
	/**
	 * Request queue.
	 */
	private RingQueue<LinkedBlockingQueue> reqQueue;
	
	/**
	 * Response queue.
	 */
	private RingQueue<LinkedBlockingQueue> rspQueue;
	
	/**
	 * Initialize queue by given size.
	 * @param reqSize The request queue size
	 * @param rspSize The response queue size
	 */
	public static void initQueues(int reqSize, int rspSize) {
		// Each call builds fresh queues and replaces both rings, so queues handed out earlier are
		// no longer returned by nextRequest or nextResponse.
		RingQueue<LinkedBlockingQueue> requestQueue = new RingQueue<LinkedBlockingQueue>(newQueues(reqSize));
		QueuePool.getInstance().setRequestQueue(requestQueue);
		RingQueue<LinkedBlockingQueue> responseQueue = new RingQueue<LinkedBlockingQueue>(newQueues(rspSize));
		QueuePool.getInstance().setResponseQueue(responseQueue);
	}
	
	/**
	 * Create the given number of empty queues.
	 */
	private static LinkedBlockingQueue[] newQueues(int size) {
		// A size of zero gives an empty array, which the RingQueue constructor cannot close into a
		// ring.
		LinkedBlockingQueue[] queues = new LinkedBlockingQueue[size];
		for (int i = 0; i < size; i++) {
			queues[i] = new LinkedBlockingQueue();
		}
		return queues;
	}
	
	/**
	 * Get next avaliable request queue.
	 * @return_ The request queue.
	 */
	public LinkedBlockingQueue nextRequest() {
		// Successive calls cycle through the request queues in creation order. reqQueue stays null
		// until initQueues has run.
		return reqQueue.next();
	}
	
	/**
	 * Set request queue.
	 * @param queue Request queue.
	 */
	private void setRequestQueue(RingQueue<LinkedBlockingQueue> queue) {
		reqQueue = queue;
	}
	
	/**
	 * Get next avaliable response
	 * @return_ The response queue.
	 */
	public LinkedBlockingQueue nextResponse() {
		return rspQueue.next();
	}
	
	/**
	 * Set response queue.
	 * @param queue Response queue.
	 */
	private void setResponseQueue(RingQueue<LinkedBlockingQueue> queue) {
		rspQueue = queue;
	}
	
	/**
	 * Get the static singleton.
	 * @return_ The static singleton.
	 */
	public static QueuePool getInstance() {
		return instance;
	}

}
