/*
 * Holds the outcome of one load: content, an ETag, and an error with a numeric code. hasNewContent
 * and hasError only test for null.
 */
package com.ixletec.protostyle.util;

public class LoadingResult<T>
{
	private T content;
	private String eTag;
	private Throwable error;
	private int errorCode;

	public LoadingResult()
	{
		super();

		// -1 means no code was given; setError(Throwable) keeps whatever code is already set.
		this.errorCode = -1;
	}

	public void setContent(T content)
	{
		this.content = content;
	}

	public T getContent()
	{
		return this.content;
	}

	public boolean hasNewContent()
	{
		return this.content != null;
	}

	public void setETag(String eTag)
	{
		this.eTag = eTag;
	}

	public String getETag()
	{
		return this.eTag;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	public void setError(Throwable error, int errorCode)
	{
		this.error = error;
		this.errorCode = errorCode;
	}

	public boolean hasError()
	{
		return this.error != null;
	}

	public Throwable getError()
	{
		return this.error;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
