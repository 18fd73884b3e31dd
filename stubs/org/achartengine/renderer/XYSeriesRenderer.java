// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.io.Serializable;

/**
 * With pointStyle left null, GraphicalActivity draws the line without markers.
 */
public class XYSeriesRenderer implements Serializable {

	public int color = Color.BLUE;
	public PointStyle pointStyle;
	public boolean fillBelowLine;
	public int fillBelowLineColor = Color.TRANSPARENT;
	public boolean fillPoints;

	public void setColor(int color) {
		this.color = color;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setFillBelowLine(boolean fill) {
		fillBelowLine = fill;
	}

	public void setFillBelowLineColor(int color) {
		fillBelowLineColor = color;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}
}
