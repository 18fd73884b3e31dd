// Stand-in for org.achartengine.ChartFactory (AChartEngine): the intent that shows a chart.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * Returns an intent for GraphicalActivity drawing the series as lines over time (x values are
	 * milliseconds), with x labels in the given SimpleDateFormat pattern.
	 */
	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(GraphicalActivity.EXTRA_DATASET, dataset);
		intent.putExtra(GraphicalActivity.EXTRA_RENDERER, renderer);
		intent.putExtra(GraphicalActivity.EXTRA_FORMAT, format);
		return intent;
	}
}
