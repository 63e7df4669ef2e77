/*
 * Holds the suspended state of DdRemoteController.collectData. When the coroutine resumes,
 * invokeSuspend stores the resumed value, sets the sign bit of label to mark the resume, and calls
 * collectData again with this object.
 */
package app.media;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import se.meltafen.vrtv.DdRemoteController;

public final class CollectDataContinuation extends ContinuationImpl {
    public final DdRemoteController controller;
    public Object result;
    public int label;

    public CollectDataContinuation(DdRemoteController ddRemoteController, Continuation<Object> continuation) {
        super(continuation);
        this.controller = ddRemoteController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.controller.collectData(this);
    }
}
