/*
 * Converts between pixels and density-independent pixels using the system display density, and
 * holds shared number parsing and formatting helpers.
 */
package com.ixletec.protostyle.util;

import android.content.res.Resources;
import android.os.Looper;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class PXUtil
{
	/**
	 * Matches an unsigned number at the start of a string, e.g. the 12.5 in 12.5px, or .5.
	 */
	public static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d*\\.?\\d+");

	/**
	 * Up to six fraction digits without trailing zeros, e.g. 2.50 formats as 2.5.
	 */
	public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");

	public static float dpToPx(float dp)
	{
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Rounds to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5, giving 5.
	 */
	public static int dpToPx(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static float pxToDp(float px)
	{
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static int pxToDp(int px)
	{
		return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
	}

	// units: 0 = pixels, 1 = dips
	public static float convertUnits(float value, int valueUnits, int desiredUnits)
	{
		float result = value;

		// Equal unit codes of any value return the input unchanged; any other unequal pair throws.
		if (valueUnits != desiredUnits)
		{
			if ((valueUnits == 0) &&
					(desiredUnits == 1))
			{
				result = PXUtil.pxToDp(result);
			}
			else if ((valueUnits == 1) &&
					(desiredUnits == 0))
			{
				result = PXUtil.dpToPx(result);
			}
			else
			{
				throw new RuntimeException(
						"Only conversions between pixels and dips are currently supported.");
			}
		}

		return result;
	}

	public static boolean isUiThread()
	{
		return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}
}
