/*
 * Maps a lead's status to a pie chart drawable resource id. Won, lost and cancelled each get one
 * fixed image. Open leads pick one of nine pie images by completion, from the red set when overdue
 * and the green set otherwise. Pending gives 0, and any other status throws
 * IllegalArgumentException. Both sizes currently return the small images.
 */
package com.prilaria.ui;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;

/**
 * Utility methods for working with Nutshell pie chart images, {@link R.drawable.pie_lostsmall} etc.
 */
public class StatusPieChartUtils {
	private static final String TAG = StatusPieChartUtils.class.getSimpleName();

	/**
	 * Possible sizes for pie chart.
	 */
	public enum Size {
		LARGE, SMALL
	};

	/**
	 * This is the last valid index of each nine-entry image array.
	 */
	private static final int MAX_PIES = 8;

	/**
	 * A static set of pie chart image resources.
	 */

	private static final int[] redSmallPieImages = {
		R.drawable.pie_red00small,
		R.drawable.pie_red13small,
		R.drawable.pie_red25small,
		R.drawable.pie_red38small,
		R.drawable.pie_red50small,
		R.drawable.pie_red63small,
		R.drawable.pie_red75small,
		R.drawable.pie_red88small,
		R.drawable.pie_red100small
	};
	
	private static final int[] greenSmallPieImages = {
		R.drawable.pie_green00small,
		R.drawable.pie_green13small,
		R.drawable.pie_green25small,
		R.drawable.pie_green38small,
		R.drawable.pie_green50small,
		R.drawable.pie_green63small,
		R.drawable.pie_green75small,
		R.drawable.pie_green88small,
		R.drawable.pie_green100small
	};

	/**
	 * Get the image used for the graph based on the status and the completion percentage.
	 * @param status
	 * @param completion
	 * @return Pie chart image based on the status and completion.
	 */
	public static Integer getPieChartResource(int status, Integer completion, Boolean overdue, Size size) {
		// For OPEN, completion and overdue are unboxed when passed on, so a null in either throws
		// NullPointerException; other statuses ignore them.
		Integer result;
		switch (status) {
		case NutshellContentContract.Leads.Status.WON:
			result = getWonGraphic(size);
			break;
		case NutshellContentContract.Leads.Status.LOST:
			result = getLostGraphic(size);
			break;
		case NutshellContentContract.Leads.Status.CANCELLED:
			result = getCancelledGraphic(size);
			break;
		case NutshellContentContract.Leads.Status.OPEN:
			result = getOpenGraphic(completion, overdue, size);
			break;
		case NutshellContentContract.Leads.Status.PENDING:
			// Pending leads get 0, which is not a drawable, instead of an image.
			result = 0;
			break;
		default:
			throw new IllegalArgumentException("Invalid lead status '" + status + "'");
		}
		return result;
	}

	private static Integer getOpenGraphic(int completion, boolean overdue, Size size) {
		Integer result = null;
		
		// Integer division picks the slot: 50 gives 4, 60 gives 5, and 96 through 107 give 8.
		int completionChoice = completion / 12;
		
		// The clamp keeps the index inside the arrays, so negative values map to 0 and anything
		// above 107 maps to 8.
		if (completionChoice < 0) completionChoice = 0; else if (completionChoice > MAX_PIES) completionChoice = MAX_PIES;
		
		// LARGE and SMALL choose the same array in each branch, so size has no effect on the
		// result.
		if (overdue)
			switch (size) {
			case LARGE:
				result = redSmallPieImages[completionChoice];
				break;
			case SMALL:
				result = redSmallPieImages[completionChoice];
				break;
			}

		else
			switch (size) {
			case LARGE:
				result = greenSmallPieImages[completionChoice];
				break;
			case SMALL:
				result = greenSmallPieImages[completionChoice];
				break;
			}
		return result;
	}

	private static Integer getCancelledGraphic(Size size) {
		Integer result;
		// A null size throws NullPointerException at this switch; no current constant reaches the
		// default.
		switch (size) {
		case LARGE:
			result = R.drawable.pie_cancelledsmall;
			break;
		case SMALL:
			result = R.drawable.pie_cancelledsmall;
			break;
		default:
			result = null;
		}
		return result;
	}

	private static Integer getLostGraphic(Size size) {
		Integer result;
		switch (size) {
		case LARGE:
			result = R.drawable.pie_lostsmall;
			break;
		case SMALL:
			result = R.drawable.pie_lostsmall;
			break;
		default:
			result = null;
		}
		return result;
	}

	private static Integer getWonGraphic(Size size) {
		Integer result;
		switch (size) {
		case LARGE:
			result = R.drawable.pie_wonsmall;
			break;
		case SMALL:
			result = R.drawable.pie_wonsmall;
			break;
		default:
			result = null;
		}
		return result;
	}

}
