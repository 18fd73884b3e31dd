// Stand-in for org.achartengine.GraphicalActivity (AChartEngine): a screen showing the time chart
// of ChartFactory.getTimeChartIntent as a plain line chart.
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dataset, renderer and date pattern that ChartFactory puts in the intent and shows them
 * in one ChartView. A missing extra falls back to empty data, default styling or the pattern
 * dd.MM.yyyy. The view handles no touch input, so unlike the library chart there is no panning or
 * zooming.
 */
public class GraphicalActivity extends Activity {

	static final String EXTRA_DATASET = "dataset";
	static final String EXTRA_RENDERER = "renderer";
	static final String EXTRA_FORMAT = "format";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(new ChartView(this, (XYMultipleSeriesDataset) intent.getSerializableExtra(EXTRA_DATASET),
				(XYMultipleSeriesRenderer) intent.getSerializableExtra(EXTRA_RENDERER),
				intent.getStringExtra(EXTRA_FORMAT)));
	}

	/** Draws every series as a line over a grid, with value and date labels, axis titles and a legend. */
	static class ChartView extends View {

		private static final int STEPS = 4;

		private final XYMultipleSeriesDataset mDataset;
		private final XYMultipleSeriesRenderer mRenderer;
		private final SimpleDateFormat mDateFormat;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
			super(context);
			mDataset = dataset != null ? dataset : new XYMultipleSeriesDataset();
			mRenderer = renderer != null ? renderer : new XYMultipleSeriesRenderer();
			mDateFormat = new SimpleDateFormat(format != null ? format : "dd.MM.yyyy", Locale.getDefault());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			XYMultipleSeriesRenderer r = mRenderer;
			Paint p = mPaint;
			float labels = r.labelsTextSize;
			float legendBase = getHeight() - r.margins[2];
			float xTitleBase = legendBase - r.legendTextSize - 4;
			float xLabelBase = xTitleBase - r.axisTitleTextSize - 4;
			float left = r.margins[1] + 5 * labels;
			float top = r.margins[0] + r.axisTitleTextSize + 6;
			float right = getWidth() - r.margins[3];
			float bottom = xLabelBase - labels - 4;

			canvas.drawColor(r.marginsColor);
			if (r.applyBackgroundColor) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(r.backgroundColor);
				canvas.drawRect(left, top, right, bottom, p);
			}

			// The y range starts as 0 to 0 and only widens, so zero is always on the axis, whereas
			// the library takes the range from the data. For y values 5 to 8 the labels show 0, 2,
			// 4, 6 and 8.
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
			for (int s = 0; s < mDataset.getSeriesCount(); s++) {
				XYSeries series = mDataset.getSeriesAt(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					minX = Math.min(minX, series.getX(i));
					maxX = Math.max(maxX, series.getX(i));
					minY = Math.min(minY, series.getY(i));
					maxY = Math.max(maxY, series.getY(i));
				}
			}
			if (minX > maxX) {
				minX = 0;
				maxX = 1;
			}
			if (maxX == minX) {
				maxX = minX + 1;
			}
			if (maxY == minY) {
				maxY = minY + 1;
			}
			float scaleX = (float) ((right - left) / (maxX - minX));
			float scaleY = (float) ((bottom - top) / (maxY - minY));

			// grid and labels
			p.setTextSize(labels);
			p.setStrokeWidth(1);
			// Grid lines and labels sit at STEPS + 1 fixed, evenly spaced positions rather than at
			// rounded values.
			for (int i = 0; i <= STEPS; i++) {
				float y = bottom - (bottom - top) * i / STEPS;
				float x = left + (right - left) * i / STEPS;
				if (r.showGrid) {
					p.setColor(r.gridColor);
					canvas.drawLine(left, y, right, y, p);
					canvas.drawLine(x, top, x, bottom, p);
				}
				p.setColor(r.yLabelsColor);
				p.setTextAlign(r.yLabelsAlign);
				float labelX = r.yLabelsAlign == Paint.Align.LEFT ? r.margins[1]
						: r.yLabelsAlign == Paint.Align.RIGHT ? left - 4 : (r.margins[1] + left) / 2;
				canvas.drawText(String.format(Locale.getDefault(), "%.2f", minY + (maxY - minY) * i / STEPS), labelX,
						y + labels / 3, p);
				p.setColor(r.xLabelsColor);
				p.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(mDateFormat.format(new Date((long) (minX + (maxX - minX) * i / STEPS))), x, xLabelBase, p);
			}
			p.setColor(r.axesColor);
			canvas.drawLine(left, bottom, right, bottom, p);
			canvas.drawLine(left, top, left, bottom, p);

			// axis titles
			p.setColor(r.labelsColor);
			p.setTextSize(r.axisTitleTextSize);
			canvas.drawText(r.xTitle, (left + right) / 2, xTitleBase, p);
			p.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(r.yTitle, r.margins[1], r.margins[0] + r.axisTitleTextSize, p);

			// series and legend
			float legendX = left;
			for (int s = 0; s < mDataset.getSeriesCount(); s++) {
				XYSeries series = mDataset.getSeriesAt(s);
				XYSeriesRenderer sr = s < r.seriesRenderers.size() ? r.seriesRenderers.get(s) : new XYSeriesRenderer();
				Path line = new Path();
				for (int i = 0; i < series.getItemCount(); i++) {
					float x = left + (float) (series.getX(i) - minX) * scaleX;
					float y = bottom - (float) (series.getY(i) - minY) * scaleY;
					if (i == 0) {
						line.moveTo(x, y);
					} else {
						line.lineTo(x, y);
					}
				}
				if (sr.fillBelowLine && series.getItemCount() > 0) {
					Path fill = new Path(line);
					fill.lineTo(left + (float) (series.getX(series.getItemCount() - 1) - minX) * scaleX, bottom);
					fill.lineTo(left + (float) (series.getX(0) - minX) * scaleX, bottom);
					fill.close();
					p.setStyle(Paint.Style.FILL);
					p.setColor(sr.fillBelowLineColor);
					canvas.drawPath(fill, p);
				}
				p.setColor(sr.color);
				p.setStrokeWidth(2);
				p.setStyle(Paint.Style.STROKE);
				canvas.drawPath(line, p);
				p.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
				float ps = r.pointSize;
				for (int i = 0; i < series.getItemCount(); i++) {
					float x = left + (float) (series.getX(i) - minX) * scaleX;
					float y = bottom - (float) (series.getY(i) - minY) * scaleY;
					if (sr.pointStyle == PointStyle.SQUARE) {
						canvas.drawRect(x - ps, y - ps, x + ps, y + ps, p);
					} else if (sr.pointStyle == PointStyle.CIRCLE) {
						canvas.drawCircle(x, y, ps, p);
					}
				}

				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(2);
				p.setTextSize(r.legendTextSize);
				canvas.drawLine(legendX, legendBase - r.legendTextSize / 3, legendX + 20, legendBase - r.legendTextSize / 3, p);
				p.setColor(r.labelsColor);
				String title = series.getTitle() != null ? series.getTitle() : "";
				canvas.drawText(title, legendX + 26, legendBase, p);
				legendX += 26 + p.measureText(title) + 20;
			}
		}
	}
}
