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
    void push(T element);

    /**
     * 开始队列
     */
    void start();

    /**
     * 停止队列
     */
    void halt();

    /**
     * 添加 Dispatcher 对象
     * @param dispatcher
     */
    void setDispatcher(Dispatcher<T> dispatcher);

}
