// Stand-in for org.achartengine.chart.PointStyle (AChartEngine): the marker drawn at each point.
package org.achartengine.chart;

public enum PointStyle {
	SQUARE, CIRCLE
}
