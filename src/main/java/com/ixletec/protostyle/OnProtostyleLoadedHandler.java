/*
 * Callback receiving a loader and its result once loading finishes.
 */
package com.ixletec.protostyle;

import com.ixletec.protostyle.util.LoadingResult;

public interface OnProtostyleLoadedHandler<T> {
    public void onLoaded(ProtostyleLoader loader, LoadingResult<T> result);
}
