/*
 * Recolours a pie chart that Jasper renders with JFreeChart. It sets a white background and paints
 * the sections at dataset positions 0, 1 and 2 red, yellow and green.
 */
package com.hp.lyncqos.bl.reports;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;

public class PieChartCustomizer implements JRChartCustomizer, Serializable
{
	private static final long serialVersionUID = -5627626029843522503L;

	@Override
	public void customize(JFreeChart chart, JRChart jasperChart) {
		chart.setBackgroundPaint(Color.white);
		PiePlot plot = (PiePlot)chart.getPlot();
		// Colours follow dataset position, not key names. Whatever key sits at index 0 turns red,
		// so changing the order of the dataset changes the colours.
		plot.setSectionPaint(plot.getDataset().getKey(0), Color.RED);
		plot.setSectionPaint(plot.getDataset().getKey(1), Color.YELLOW);
		plot.setSectionPaint(plot.getDataset().getKey(2), Color.GREEN);
	}


}
