/*
 * A single shared instance holds two rings of LinkedBlockingQueue, one for requests and one for
 * responses. getReqQueue and getRspQueue hand them out in round-robin order. init must run before
 * either getter, because the rings stay null until then.
 */
package com.renronia.queue;

import java.util.concurrent.LinkedBlockingQueue;

public class QueueManager {
	private static QueueManager instance = new QueueManager();

	private CircleLinked<LinkedBlockingQueue> cirRspQueueList; // 队列循环列表
	private CircleLinked<LinkedBlockingQueue> cirReqQueueList; // 队列循环列表

	/**
	 * The rings are set on the shared instance whatever object init is called on. A size of zero
	 * for either ring makes the CircleLinked constructor throw.
	 */
	public void init(int reqSize, int rspSize) {
		LinkedBlockingQueue[] req = new LinkedBlockingQueue[reqSize];
		for (int i = 0; i < reqSize; i++) req[i] = new LinkedBlockingQueue();
		CircleLinked<LinkedBlockingQueue> reqQueue = new CircleLinked<>(req);
		instance.setCirReqQueueList(reqQueue);

		LinkedBlockingQueue[] rsp = new LinkedBlockingQueue[rspSize];
		for (int i = 0; i < rspSize; i++) rsp[i] = new LinkedBlockingQueue();
		CircleLinked<LinkedBlockingQueue> rspQueue = new CircleLinked<>(rsp);
		instance.setCirRspQueueList(rspQueue);
	}

	public LinkedBlockingQueue getRspQueue() {
		return cirRspQueueList.next();
	}

	public void setCirRspQueueList(CircleLinked c) {
		cirRspQueueList = c;
	}

	public LinkedBlockingQueue getReqQueue() {
		return cirReqQueueList.next();
	}

	public void setCirReqQueueList(CircleLinked c) {
		cirReqQueueList = c;
	}
	
	public static QueueManager getInstance(){
		return instance;
	}
}
