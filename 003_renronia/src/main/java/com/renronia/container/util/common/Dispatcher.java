package com.renronia.container.util.common;

/**
 * Dispatcher's interface
 */
public interface Dispatcher<T> {

    /**
     * 将元素加入队列中
     * @param element 队列中的元素
     */
    public void enqueue(T element);

    /**
     * 循环遍历
     */
    public void drainLoop();

    /**
     * 停止队列循环
     */
    public void stop();

}
