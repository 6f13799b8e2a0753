package com.hp.lyncqos.bl.reports;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;

/**
 * Restyles the MOS stacked bar chart. The casts fail for any chart without a category plot and bar
 * renderer.
 */
public class StackedBarChartCustomizer implements JRChartCustomizer, Serializable {

	private static final long serialVersionUID = 253434300000981L;

	public void customize(JFreeChart chart, JRChart jasperChart)
	{
		// change the default background color
		chart.setBackgroundPaint(Color.white);
		
		// Get the default plot for the chart
		CategoryPlot plot = chart.getCategoryPlot();
		
		// Get the bar renderer of the plot, which allows customization of series colors 
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		// Series indexes follow the order in which series first appear. The MOS bar data adds
		// good, acceptable, bad in each slice, hence green, blue, red.
		renderer.setSeriesPaint(0, Color.green);
		renderer.setSeriesPaint(1, Color.blue);
		renderer.setSeriesPaint(2, Color.red);

		// customize the bar width
		renderer.setMaximumBarWidth(.35); 
		
		// Customize the domain (x) axis
		CategoryAxis domainAxis = plot.getDomainAxis();
		// Rotate labels on x axis by 30 degrees
		domainAxis.setCategoryLabelPositions(
				CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
	}
}
