/*
 * Draws a time chart of one positive daily value from the DAYS_LIST table, such as weight,
 * calories or a body measurement, with an optional flat goal line, and fills four text views with
 * its average, maximum, minimum and recent trend. Each onResume calls updateChart, which picks the
 * column from the currentChoice display string. It then opens a cursor into the shared field c and
 * rebuilds the renderer, dataset and chart view through setDateSeries. The choice changes when
 * ChooseChartActivity returns a result, and the following onResume redraws it. The cursor in c is
 * closed before each new query and in onPause.
 */
package org.brivozo.caltr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.brivozo.caltr.dialogs.ChooseChartActivity;
import org.brivozo.caltr.util.Etc;

public class ChartActivity extends SherlockActivity {
	
	/**
	 * Application object whose getDb() database serves every query in this activity.
	 */
	private CaltrApp app;
	
	private ActionBar aBar;
	/**
	 * Style resource returned by Etc.initTheme; setCustomThemeValues reads it to pick the
	 * statistics panel colour.
	 */
	private int theme;
	
	private String dateFormat;
	/**
	 * Cursor for the column being charted; updateChart closes the previous one before replacing
	 * it, and onPause closes it.
	 */
	private Cursor c;
	
	/**
	 * Localized display string of the selected chart, matched against string resources in
	 * updateChart; onResume sets it to the weight string when nothing was chosen or restored.
	 */
	private String currentChoice;
	/**
	 * Options menu item whose title shows the current choice; it stays null until the menu is
	 * created, so updateChart checks it first.
	 */
	private MenuItem currentChoiceView;
	
	/**
	 * Padding added above and below the y-axis bounds in setDateSeries, and also used as the chart
	 * point size.
	 */
	public static final int SERIES_MARGIN = 2;
	private GraphicalView chartView;
	
	/**
	 * Replaced by a new dataset each time setDateSeries runs; clearChart likewise replaces the
	 * renderer.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	
	/**
	 * Formats the statistics texts; onCreate limits it to two fraction digits, so 72.456 shows as
	 * 72.46.
	 */
	private NumberFormat nf = NumberFormat.getInstance();
	
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		theme = Etc.initTheme(this);
		setContentView(R.layout.ac_chart_activity);
		// setCustomThemeValues looks up a view, so it must run after setContentView.
		setCustomThemeValues();
		
		app = (CaltrApp) getApplicationContext();
		
		// Uses the window's display width to size the chart text, so the activity window must be
		// available here.
		setDefaultRendererSettings();
		
		nf.setMaximumFractionDigits(2);
		
		aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setTitle(R.string.ca_header);
		aBar.setDisplayHomeAsUpEnabled(true);
		
	}
    
    /**
     * Only the light theme changes the statistics panel background; any other theme keeps the
     * colour from the layout.
     */
    private void setCustomThemeValues(){
    	switch(theme){
	    	case R.style.lightTheme:
				findViewById(R.id.statisticLayout).setBackgroundColor(getResources().getColor(R.color.footer_light));
	    		break;
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Whenever updateChart matches a choice on the next onResume, it rebuilds the renderer and
        // dataset, so the restored currentChoice is what brings the same chart back.
        dataset = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
        renderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
        dateFormat = savedState.getString("date_format");
        currentChoice = savedState.getString("current_choice");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dataset", dataset);
        outState.putSerializable("renderer", renderer);
        outState.putString("date_format", dateFormat);
        outState.putString("current_choice", currentChoice);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	if(currentChoice == null){
    		currentChoice = getString(R.string.ca_weight);
    	}
    	
    	updateChart();
    	
    	// setDateSeries already creates and adds a view, so chartView is null here only if
    	// updateChart matched no choice before any chart was built; otherwise the existing view is
    	// repainted.
    	if(chartView == null) {
          LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
          chartView = ChartFactory.getTimeChartView(this, dataset, renderer, "dd.MM.yyyy");
          layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        } else {
          chartView.repaint();
        }
 	      
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	// The cursor opened by the last updateChart is released here and reopened on the next
    	// onResume.
    	c.close();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.statistic, menu);
		// Kept so updateChart can show the current choice as this item's title.
		currentChoiceView = menu.findItem(R.id.m_chart_choose);
		return true;
	}
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
	        // The up/home button leaves the activity with RESULT_CANCELED.
	        case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
	            break;
	        case R.id.m_chart_choose:
	        	chooseBtnClicked();
	        	break;
	        default:
				result = super.onOptionsItemSelected(item);
				break;
        }
        return result;
    }
	
	/**
	 * Also called by clearChart on every fresh renderer, because a new XYMultipleSeriesRenderer
	 * carries none of these colours or sizes.
	 */
	private void setDefaultRendererSettings() {

	    renderer.setApplyBackgroundColor(true);
	    renderer.setBackgroundColor(Color.WHITE);
	    renderer.setMarginsColor(Color.WHITE);
	    renderer.setAxesColor(Color.BLACK);
	    renderer.setAntialiasing(true);
	    renderer.setLabelsColor(Color.BLACK);
	    renderer.setXTitle(getString(R.string.ca_x_date));
		
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		float axisTitleSize = 25.0f;
		float labelsTextSize = 18.0f;
		// Displays 480 pixels wide or narrower get 15/12 text instead of 25/18; the legend uses
		// the axis title size.
		if(width <= 480){
			axisTitleSize = 15.0f;
			labelsTextSize = 12.0f;
		}
		
	    renderer.setAxisTitleTextSize(axisTitleSize);
	    renderer.setLegendTextSize(axisTitleSize);
	    renderer.setLabelsTextSize(labelsTextSize);
	    renderer.setShowGrid(true);
	    renderer.setGridColor(Color.LTGRAY);
	    renderer.setPointSize(SERIES_MARGIN);

	}
	
	/**
	 * Builds two parallel lists, where index 0 holds the data points and index 1 the optional
	 * two-point goal line. It sets the y-axis bounds from both and replaces the chart view with a
	 * new one built from the result.
	 */
	protected void setDateSeries(Cursor c, String col_name, String y_title, String series_title, String goal_series_title, double goal){
		
		clearChart();
		
		renderer.setYTitle(y_title);
        final List<Date[]> x = new ArrayList<Date[]>();
        final List<double[]> values = new ArrayList<double[]>();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        // Both bounds start at 0 and the first value above 0 seeds both of them, since the cursor
        // returns only values above zero; for values 80, 78, 82 this gives min 78 and max 82.
        double minYValue = 0;
        double maxYValue = 0;
        Date minXValue = null;
        Date maxXValue = null;
        
        int i = 0;
        // An empty cursor gets one placeholder point of 0 dated now, and its min and max dates
        // give the goal line two endpoints.
        if(c.getCount() == 0){
        	x.add(new Date[1]);
        	values.add(new double[1]);
        	x.get(0)[0] = new Date();
        	values.get(0)[0] = 0;
        	minXValue = new Date();
        	maxXValue = new Date();
        } else {
        	x.add(new Date[c.getCount()]);
        	values.add(new double[c.getCount()]);
        }
        
        if (c.moveToFirst()) {
        	do{
            	// A row whose DATE fails to parse as yyyy-MM-dd is logged and skipped; i is not
            	// advanced, so the next row fills its slot.
            	try {
           
					x.get(0)[i] = sdf.parse(c.getString(c.getColumnIndex("DATE")));
					values.get(0)[i] = c.getDouble(c.getColumnIndex(col_name));
	            	
	            	if(values.get(0)[i] > maxYValue){
	            		if(maxYValue == 0)
	            			minYValue = values.get(0)[i];
	            		maxYValue = values.get(0)[i];
	            	}
	            	
	            	if(values.get(0)[i] < minYValue){
	            		minYValue = values.get(0)[i];
	            	}
	            	
	            	// The first parsed date seeds both date bounds; later dates widen them, so the
	            	// goal line spans the whole data range.
	            	if (maxXValue == null){
	            		maxXValue = minXValue = x.get(0)[i];
	            	} else {
	            		if(x.get(0)[i].after(maxXValue)){
	            			maxXValue = x.get(0)[i];
	            		}
	            		if(x.get(0)[i].before(minXValue)){
	            			minXValue = x.get(0)[i];
	            		}
	            	}
	            	
	            	i++;
           
				} catch (ParseException e) {
					Log.w("SANDWICH", "PARSE ERROR: "+e.getMessage());
				}

            } while (c.moveToNext());
     
        }
        
        // Series renderers are matched to dataset series by order, so the red data renderer is
        // added first and the blue goal renderer second.
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setPointStyle(PointStyle.CIRCLE);
        r.setLineWidth(3);
        r.setColor(Color.RED);
        renderer.addSeriesRenderer(r);
        
        String[] titles;
        
		// A goal of 0 means the preference is unset (getGoalByColumnName defaults to "0"), so only
		// the data series is drawn.
		if(goal != 0){
			x.add(new Date[2]);
			values.add(new double[2]);
			
			x.get(1)[0] = minXValue;
			x.get(1)[1] = maxXValue;
			values.get(1)[0] = goal;
			values.get(1)[1] = goal;
			titles = new String[]{ series_title, goal_series_title };
			
			r = new XYSeriesRenderer();
			r.setColor(Color.BLUE);
			r.setLineWidth(2);
	        renderer.addSeriesRenderer(r);
	        
		} else {
			titles = new String[]{ series_title };
		}
		
        dataset = buildDateDataset(titles, x, values);
        
        // With max 82, min 78 and goal 75, the y-axis runs from 73 to 84; the minimum is set only
        // when the goal lies below the data.
        if(goal > maxYValue){
        	renderer.setYAxisMax(goal+SERIES_MARGIN);
        } else {
        	renderer.setYAxisMax(maxYValue+SERIES_MARGIN);
        }

        if(goal < minYValue){
        	renderer.setYAxisMin(goal-SERIES_MARGIN);
        }
        
        renderer.setZoomButtonsVisible(true);

        // clearChart emptied this layout at the start, so the new view becomes its only child.
        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
        chartView = ChartFactory.getTimeChartView(this, dataset, renderer, "dd.MM.yyyy");
        layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	private void setWeightSeries(){
		
        String y = getString(R.string.kg);
        
        String series_title = getString(R.string.ca_weight);
        String goal_series_title = getString(R.string.ca_goal);
        
        double goal = getGoalByColumnName("WEIGHT");
        
        c = getCursorByColumnName("WEIGHT");
        
        calcStat("WEIGHT", y);
        
        this.setDateSeries(c, "WEIGHT", y, series_title, goal_series_title, goal);
        
        // Takes the highest weight over all non-deleted rows and uses it only to place the y-axis
        // minimum below.
        Cursor max = app.getDb().rawQuery("select max(WEIGHT) from DAYS_LIST where DELETED <> 1", null);
        double maxVal = 0;
        if(max.moveToFirst()){
        	maxVal = max.getDouble(0);
        }
        max.close();
        
        double diff;
        
        // mirror the distance from the heaviest weight below the goal
        if((diff = maxVal - goal) > 0){
        	goal = goal - diff;
        } else {
        	goal -= 1;
        }
        
        // This replaces the y-axis minimum set in setDateSeries; with a maximum weight of 90 and a
        // goal of 75 the axis starts at 60, and with no weight above the goal it starts one unit
        // below the goal.
        renderer.setYAxisMin(goal);
        
	}
	
	/**
	 * Generic path for every chart but weight. col_name must be a DAYS_LIST column known to
	 * getGoalByColumnName, and the two int arguments are string resource ids for the unit and the
	 * series titles.
	 */
	private void setDateNSeries(String col_name, int unit_name, int ca_name, int ca_goal){
		
		c = getCursorByColumnName(col_name);
		
		String y = getString(unit_name);
		String series_title = getString(ca_name);
		String goal_series_title = getString(ca_goal);
		
        double goal = getGoalByColumnName(col_name);
		
		setDateSeries(c, col_name, y, series_title, goal_series_title, goal);
        
        calcStat(col_name, y);
        
	}
	
	private void updateChart(){

		// The old cursor is closed before a branch below replaces c; if no branch matches, c keeps
		// pointing at this closed cursor.
		if(c != null)
			c.close();

		if(currentChoice.equals(getString(R.string.ca_weight))){
			
			setWeightSeries();
			
		} else if(currentChoice.equals(getString(R.string.ca_calories))){
			
			// Nutrient charts title their goal line with ca_rate, while body measurements below
			// use ca_goal.
			setDateNSeries("CALLORIES", R.string.cal, R.string.ca_calories, R.string.ca_rate);
			
		} else if(currentChoice.equals(getString(R.string.ca_protein))){
			
			setDateNSeries("PROTEIN", R.string.gram, R.string.ca_protein, R.string.ca_rate);
			
		} else if(currentChoice.equals(getString(R.string.ca_fat))){
			
			setDateNSeries("FAT", R.string.gram, R.string.ca_fat, R.string.ca_rate);
			
		} else if(currentChoice.equals(getString(R.string.ca_carbs))){
			
			setDateNSeries("CARBOHYDRATES", R.string.gram, R.string.ca_carbs, R.string.ca_rate);
			
		} else if(currentChoice.equals(getString(R.string.ca_fat_percent))){
			
			setDateNSeries("FAT_PERCENT", R.string.percent, R.string.ca_fat_percent, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_waist))){
			
			setDateNSeries("WAIST", R.string.cm, R.string.ca_waist, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_neck))){
			
			setDateNSeries("NECK", R.string.cm, R.string.ca_neck, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_chest))){
			
			setDateNSeries("CHEST", R.string.cm, R.string.ca_chest, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_shoulders))){
			
			setDateNSeries("SHOULDERS", R.string.cm, R.string.ca_shoulders, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_arm))){
			
			setDateNSeries("ARM", R.string.cm, R.string.ca_arm, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_forearm))){
			
			setDateNSeries("FOREARM", R.string.cm, R.string.ca_forearm, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_butt))){
			
			setDateNSeries("BUTT", R.string.cm, R.string.ca_butt, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_hip))){
			
			setDateNSeries("HIP", R.string.cm, R.string.ca_hip, R.string.ca_goal);
			
		} else if(currentChoice.equals(getString(R.string.ca_calf))){
			
			setDateNSeries("CALF", R.string.cm, R.string.ca_calf, R.string.ca_goal);
			
		}
		
		if(currentChoiceView != null)
			currentChoiceView.setTitle(currentChoice);
		
	}

	/**
	 * The column name is concatenated into the SQL, so only the fixed names from updateChart are
	 * passed. Rows that are null, zero or negative, or that have DELETED = 1, are dropped, and
	 * DATE ordering keeps the x values ascending.
	 */
	private Cursor getCursorByColumnName(String col_name){
		
	    return app.getDb().rawQuery("select " + col_name + ", DATE from DAYS_LIST"
	    		+ " where " + col_name + " is not null and " + col_name + " > 0 and DELETED"
	    		+ " <> 1 order by DATE", null);
		
	}
	
	/**
	 * Goals are stored as preference strings; a missing key yields "0" and so no goal line, while
	 * a non-numeric value makes parseDouble throw NumberFormatException.
	 */
	private double getGoalByColumnName(String col_name){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String key = "";
		
		if(col_name.equals("WEIGHT")){
			key = "settings_weight_goal";
		} else if(col_name.equals("CALLORIES")){
			key = "settings_calmax";
		} else if(col_name.equals("PROTEIN")){
			key = "settings_prtnmax";
		} else if(col_name.equals("FAT")){
			key = "settings_fatmax";
		} else if(col_name.equals("CARBOHYDRATES")){
			key = "settings_carbsmax";
		} else if(col_name.equals("FAT_PERCENT")){
			key = "settings_fat_percent_goal";
		} else if(col_name.equals("WAIST")){
			key = "settings_waist_goal";
		} else if(col_name.equals("NECK")){
			key = "settings_neck_goal";
		} else if(col_name.equals("CHEST")){
			key = "settings_chest_goal";
		} else if(col_name.equals("SHOULDERS")){
			key = "settings_shoulders_goal";
		} else if(col_name.equals("ARM")){
			key = "settings_arm_goal";
		} else if(col_name.equals("FOREARM")){
			key = "settings_forearm_goal";
		} else if(col_name.equals("BUTT")){
			key = "settings_butt_goal";
		} else if(col_name.equals("HIP")){
			key = "settings_hip_goal";
		} else if(col_name.equals("CALF")){
			key = "settings_calf_goal";
		}
		
		return Double.parseDouble(prefs.getString(key, "0") );

	}
	
	
	
	/**
	 * addSeriesRenderer only appends, so a fresh renderer is needed for each rebuild; chartView
	 * stays null until setDateSeries creates the new view.
	 */
	private void clearChart(){
		
		renderer = new XYMultipleSeriesRenderer();
		chartView = null;
        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
        layout.removeAllViews();
        
        setDefaultRendererSettings();
        
	}
	
	/**
	 * Title i is paired with xValues.get(i) and yValues.get(i), and the number of titles sets how
	 * many series are built; each x array must be no longer than its y array.
	 */
	protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
		      List<double[]> yValues) {
		    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		    int length = titles.length;
		    for (int i = 0; i < length; i++) {
		      TimeSeries series = new TimeSeries(titles[i]);
		      Date[] xV = xValues.get(i);
		      double[] yV = yValues.get(i);
		      int seriesLength = xV.length;
		      for (int k = 0; k < seriesLength; k++) {
		        series.add(xV[k], yV[k]);
		      }
		      dataset.addSeries(series);
		    }
		    return dataset;
	}
	
	
	private void calcStat(String column, String y){
		
		TextView statText1 = (TextView) findViewById(R.id.ca_statText1);
		TextView statText2 = (TextView) findViewById(R.id.ca_statText2);
		TextView statText3 = (TextView) findViewById(R.id.ca_statText3);
		TextView statText4 = (TextView) findViewById(R.id.ca_statText4);
		
		// Max, min and average use the same filter as the chart cursor, so zero, null and deleted
		// entries are excluded; the results go to text views 2, 3 and 1.
		Cursor crsr = app.getDb().rawQuery("select max("+column+") from DAYS_LIST"
						+" where "+column+" > 0 and DELETED <> 1", null);
		
		double val = 0;
		if(crsr.moveToFirst()){
			
			val = crsr.getDouble(0);
			
		}
		statText2.setText(getString(R.string.ca_max)+" "+nf.format(val)+" "+y);
		crsr.close();
		
		crsr = app.getDb().rawQuery("select min("+column+") from DAYS_LIST"
				+" where "+column+" > 0 and DELETED <> 1", null);

		val = 0;
		if(crsr.moveToFirst()){
			val = crsr.getDouble(0);
		}
		statText3.setText(getString(R.string.ca_min)+" "+nf.format(val)+" "+y);		
		crsr.close();
		
		crsr = app.getDb().rawQuery("select avg("+column+") from DAYS_LIST"
				+" where "+column+" > 0 and DELETED <> 1", null);
		
		val = 0;
		if(crsr.moveToFirst()){
			val = crsr.getDouble(0);
		}
		statText1.setText(getString(R.string.ca_avg)+" "+nf.format(val)+" "+y);
		crsr.close();
		
		// trend: average change over the latest (up to 7) entries
		
		crsr = app.getDb().rawQuery("select "+column+" from DAYS_LIST"
							+" where "+column+" > 0 and DELETED <> 1"
							+" order by DATE desc", null);
		
		// tmp holds the previous, newer value, and -1 marks that none has been read yet; real
		// values are above zero, so it cannot collide. The first row adds 0 to sum.
		double tmp = -1;
		double sum = 0.0;
		int days = 0;
		if(crsr.moveToFirst()){
			
			do {
				
				if(tmp == -1)
					tmp = crsr.getDouble(0);
					
				double curr = crsr.getDouble(0);
				
				// Rows come newest first, so each step adds newer minus older. For 80, 81, 82 the
				// sum is 0 - 1 - 1 = -2 over 3 rows, a trend of -0.67.
				sum += tmp - curr;
				
				tmp = curr;
				
			} while(++days != 7 && crsr.moveToNext());
			
		}
		
		crsr.close();
		
		// days counts the rows read, at most 7 including the first row, which added zero; with no
		// rows the trend is shown as 0.
		if(days == 0){
			sum = 0;
		} else {
			sum /= days;
		}

		// A positive trend gets an explicit plus sign, while a negative one already carries its
		// minus from the formatter.
		if(sum > 0){
			statText4.setText(getString(R.string.ca_trend)+" +"+nf.format(sum)+" "+y);
		} else {
			statText4.setText(getString(R.string.ca_trend)+" "+nf.format(sum)+" "+y);
		}
		
	}
	
	public void chooseBtnClicked(){
		
		Intent intent = new Intent(this, ChooseChartActivity.class);
		// Sends the current choice to the chooser, which returns its pick in the CHOICE extra to
		// onActivityResult.
		intent.putExtra("CURRENT_CHOICE", currentChoice);
		startActivityForResult(intent, GO_TO_CHOOSE_CHART);
		
	}
	
    /**
     * Request code tying the chooser's result back to this activity in onActivityResult.
     */
    public static final int GO_TO_CHOOSE_CHART = 168765;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GO_TO_CHOOSE_CHART:

	        	if (resultCode == RESULT_OK) {
	        		
	        		// Only the new choice is stored here; nothing is redrawn until the following
	        		// onResume calls updateChart.
	        		String checkCurrent = data.getStringExtra("CHOICE");
	            	if(!checkCurrent.equals(currentChoice)){
	            		currentChoice = checkCurrent;
	            	}
	            	
	        	}
	        	
            	break;
        }
    }


}
