package com.renronia.container.util.common;

/**
 * Patrol's interface definition.
 *
 * @param <T>
 */
public interface Patrol<T> {

    /**
     * 将元素添加进队列中
     * @param element
     */
    void add(T element);

    /**
     * 开始队列
     */
    void run();

    /**
     * 停止队列
     */
    void stop();

    /**
     * 添加 Dispatcher 对象
     * @param dispatcher
     */
    void setListener(Dispatcher<T> dispatcher);

}
