package com.renronia.container.util.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Realize the ability that receive {@link TimeoutMarkable} element parallel to get into the
 * {@link ParallelPatrol#onPatrol(TimeoutMarkable)} method, and pop them to the {@link ParallelPatrol#marcher}
 * with the default pace of {@link ParallelPatrol#waitTime}.
 * There is one sequential queue cache for one timeout waiting time, and the elements in its queue
 * has the same timeout waiting time.
 * <br>
 * <br>
 * The internal data structure is basing on the {@link ConcurrentHashMap} and {@link LinkedList}, but
 * the {@link List#size()} method of each {@link LinkedList} is not used, which result that although one
 * part of the timeout queue is popped clear, but the key of in {@link ConcurrentHashMap} still exists.
 */
public class ParallelPatrol implements IParallelPatrol {

	/**
	 * The store structure for stock timeout element, one queue for one timeout time length 
	 */
	private ConcurrentHashMap<Integer, LinkedList<List<TimeoutMarkable>>> streamLines = new ConcurrentHashMap<>();

	/**
	 * The process of timeout element, defined by user
	 */
	private IMarcher<TimeoutMarkable> marcher = null;
	
	/**
	 * A flag to decide if the parallel patrol has started
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * How long the patrol should wait to get ready for the next round surveillance
	 */
	private int waitTime = 1000;
	
	/**
	 * Constructor with the {@link ParallelPatrol#waitTime} and its {@link TimeUnit} to control 
	 * the processing pace
	 * @param step how long to wait 1
	 * @param unit {@link TimeUnit} on the {@code step}
	 */
	public ParallelPatrol(int step, TimeUnit unit){
		// Only milliseconds and seconds are accepted; every other unit throws.
		switch(unit){
		case MILLISECONDS:
			waitTime = step;
			break;
		case SECONDS:
			waitTime = step * 1000;
			break;
		default:{
				throw new IllegalArgumentException(new StringBuilder("TimeUnit [").append(unit).append("] is not supported!").toString());
			}	
		}
	}
	
	/**
	 * Constructor with 1 second as the default processing pace, but can also change it
	 * by invoking {@link ParallelPatrol#ParallelPatrol(int, TimeUnit)}
	 */
	public ParallelPatrol(){
		this(1, TimeUnit.SECONDS);
	}
	
	/* (non-Javadoc)
	 * @see com.renronia.container.util.common.IParallelPatrol#onPatrol(com.renronia.container.util.common.TimeoutMarkable)
	 */
	@Override
	public void onPatrol(TimeoutMarkable element) {
		// Shift 0 places the element in the last bucket, so it gets its full timeout.
		onPatrol(element, 0);
	}

	/**
	 * Initialize the internal structure according to the timeout length
	 * @param length how long does the stream line need
	 * @return {@link LinkedList} stream line for sequential caching 
	 */
	private LinkedList<List<TimeoutMarkable>> initStreamLine(int length){
		// There is one bucket per round of the timeout, so a timeout of 10 gives 10 buckets. Each
		// bucket starts with capacity 20.
		LinkedList<List<TimeoutMarkable>> sline = new LinkedList<>();
		for(int i = 0; i < length; i ++){
			sline.add(new ArrayList<TimeoutMarkable>(20));
		}
		return sline;
	}
	
	/* (non-Javadoc)
	 * @see com.renronia.container.util.common.IParallelPatrol#setMarcher(com.renronia.container.util.common.IMarcher)
	 */
	@Override
	public void setMarcher(IMarcher<TimeoutMarkable> marcher){
		this.marcher = marcher;
	}
	
	/**
	 * Start processing timeout element in multiple parallel{@link LinkedList} after {@link ParallelPatrol#waitTime}.
	 * The processing behavior is defined by {@link ParallelPatrol#marcher} which implemented by user. This part of functionality 
	 * should be invoked parallel to the {@link ParallelPatrol#onPatrol(TimeoutMarkable)}.
	 */
	@Override
	public void start(){
		// start() blocks the calling thread in the loop below until started turns false.
		if(started.get()){//has started
			return;
		}
		started.set(true);
		while(started.get()){
			//process single stream line
			for(LinkedList<List<TimeoutMarkable>> sline : streamLines.values()){
				synchronized(this){//onPatrol adds under the same lock
					//retrieve the first queue, the elements inside the one have the same timeout behavior 
					List<TimeoutMarkable> firstOperationBox = sline.removeFirst();
					while(firstOperationBox.size() > 0){
						//remove the last until all elements are handled
						TimeoutMarkable tmark = firstOperationBox.remove(firstOperationBox.size() - 1);
						if(marcher != null){
							marcher.onMarch(tmark);
						}
					}
					//add the handled stream line back to the tail of the sline, as the unified stock location for further caching
					sline.addLast(firstOperationBox);
				}
			}
			//for the patrol pace
			synchronized(this){
				try {
					// wait releases the lock, so onPatrol can add elements during the pause. A
					// notify on this would end the pause early.
					wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the patrol loop.
					stop();
					break;
				}
			}	
		}
	}

	/* (non-Javadoc)
	 * @see com.renronia.container.util.common.IParallelPatrol#stop()
	 */
	@Override
	public void stop() {
		if(!started.get()){//already been stopped
			return;
		}
		
		//TODO stop the processing of timeout elements gracefully
		
	}

	/* (non-Javadoc)
	 * @see com.renronia.container.util.common.IParallelPatrol#onPatrol(com.renronia.container.util.common.TimeoutMarkable, int)
	 */
	@Override
	public synchronized void onPatrol(TimeoutMarkable element, int shift) {
		/**
		 * the shift should be behind the element's timeout length
		 */
		if(shift < 0 || shift > (element.getTimeout() - 1)){
			throw new IllegalArgumentException(new StringBuilder("The shift [").append(shift)
					.append("] must be a positive integer less than ").append(element.getTimeout()).toString());
		}
		LinkedList<List<TimeoutMarkable>> sline = null;
		// This method holds the lock, so two callers cannot create two lines for one timeout.
		if((sline = streamLines.get(element.getTimeout())) == null){
			sline = initStreamLine(element.getTimeout());
			streamLines.put(element.getTimeout(), sline);
		}
		if(shift == 0){
			sline.getLast().add(element);
		}else{//need to shift
			// Shift s lands s buckets before the tail and is marched s rounds sooner: timeout 10
			// with shift 3 goes to index 6.
			sline.get(element.getTimeout() - shift - 1).add(element);
		}
	}
	
	public static void main(String[] args) throws Exception{
		// With the default 1 s pace, timeout-10 elements added every 4 s and timeout-13 elements
		// added every 7 s are marched about 10 s and 13 s after adding.
		final ParallelPatrol pp = new ParallelPatrol();
		IMarcher marcher = new OrdinaryMarcher<TimeoutMarkable>();
		new Thread(new Runnable(){
			@Override
			public void run() {
				marcher.start();
			}
		}).start();
		pp.setMarcher(marcher);
		new Thread(new Runnable(){
			@Override
			public void run() {
				pp.start();
			}
		}).start();
		
		// The patrol starts with no lines, so its first rounds only wait.
		Thread.sleep(3000);
	
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(int i = 0; i < Integer.MAX_VALUE; i ++){
					pp.onPatrol(new TimeoutMarkable(){

						@Override
						public void setTimeout(int timeout) {
							
						}

						@Override
						public int getTimeout() {
							return 10;
						}

						@Override
						public String toString(){
							return new StringBuilder("[")
							.append("Timeout=").append(getTimeout())
							.append(", CurrTime=").append(System.currentTimeMillis())
							.append("]").toString();
						}
					});
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
		}).start();
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(int i = 0; i < Integer.MAX_VALUE; i ++){
					pp.onPatrol(new TimeoutMarkable(){

						@Override
						public void setTimeout(int timeout) {
							
						}

						@Override
						public int getTimeout() {
							return 13;
						}
						
						@Override
						public String toString(){
							return new StringBuilder("[")
							.append("Timeout=").append(getTimeout())
							.append(", CurrTime=").append(System.currentTimeMillis())
							.append("]").toString();
						}
					});
					try {
						Thread.sleep(7000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
		}).start();
		
		Thread.sleep(Long.MAX_VALUE);
	}

}
