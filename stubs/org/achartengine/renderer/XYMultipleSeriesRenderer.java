// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine): colours, sizes,
// titles and the series renderers of a chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Values are read directly by GraphicalActivity's view. There is no chart title to size. */
public class XYMultipleSeriesRenderer implements Serializable {

	/**
	 * Setters assign these public fields directly, and GraphicalActivity reads the fields each
	 * time it draws.
	 */
	public boolean applyBackgroundColor;
	public int backgroundColor = Color.BLACK;
	public int marginsColor = Color.TRANSPARENT;
	public int axesColor = Color.LTGRAY;
	public int gridColor = Color.GRAY;
	public boolean showGrid;
	public int labelsColor = Color.LTGRAY;
	public int xLabelsColor = Color.LTGRAY;
	public int yLabelsColor = Color.LTGRAY;
	public Paint.Align yLabelsAlign = Paint.Align.CENTER;
	public float axisTitleTextSize = 12;
	public float labelsTextSize = 10;
	public float legendTextSize = 12;
	public float pointSize = 3;
	/** top, left, bottom, right */
	public int[] margins = { 20, 30, 10, 20 };
	public String xTitle = "";
	public String yTitle = "";
	public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	/** Only scale 0 is drawn. */
	public void setYLabelsColor(int scale, int color) {
		// Any scale overwrites this one colour, so a later call for scale 1 changes the labels
		// that are drawn.
		yLabelsColor = color;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	/** Only scale 0 is drawn. */
	public void setYTitle(String title, int scale) {
		// Likewise, any scale replaces this title.
		yTitle = title;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}
}
