package com.elderia.arges.snack;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.elderia.arges.client.RecognitionItem;

/**
 * 用于{@link ArgesRecognitionActivity}页面回调的监听器.
 *
 * {@link ArgesRecognitionActivity}不会开始另外一次识别工作, 直到
 * {@link #onRecognized}方法返回时为止. 因此在回调的方法中请避免可能引起阻
 * 塞或长时间等待的操作.
 */
public interface OnRecognizedListener {
    /**
     * 识别结束以后回调该方法. 如果识别失败, 也会以空的结果回调该方法.
     *
     * @param item 识别的结果对象. 如果为空则代表未识别.
     * @return 是否停止识别工作
     */
    @UiThread
    boolean onRecognized(@Nullable RecognitionItem item);
}
