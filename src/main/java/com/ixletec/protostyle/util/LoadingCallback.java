/*
 * Receives loaded content of type T, or the error that stopped loading.
 */
package com.ixletec.protostyle.util;

public interface LoadingCallback<T>
{
	void onLoaded(T content);

	void onError(Throwable error);
}
