/*
 * Lists every province with a grid of its cities and returns the city the user taps to the hosting
 * Activity. onCreateView reads the current city and an optional result-activity class name from
 * the host's intent extras. It then adds one section per province from RegionData, with four cells
 * per row. The cell whose normalized name matches the current city is drawn in the theme orange. A
 * tap normalizes that cell's city, sets it as the Activity result with code RESULT_SELECTED and
 * finishes the Activity.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.RegionData;

import java.util.HashMap;

public class FgCity extends Fragment {

    public static int RESULT_SELECTED = 1;
    public static String EXTRA_CITY_SELECTED = "citySelected";
    public static String EXTRA_CURRENT_CITY = "currentCity";
    public static String EXTRA_RESULT_ACTIVITY_CLASS = "resultActivityClass";

    /**
     * Each cell is the screen width divided by this count.
     */
    public static int COLUMN_COUNT = 4;                //选择项每行列数
    private GridLayout gridBoard;

    private String currentCity;                        //当期选择的项

    /**
     * Overwritten for each province during the build, so after onCreateView it holds the last
     * province that has cities; gridBoard behaves the same way.
     */
    private String[] cities;                        //当前省份的所有城市
    /**
     * Stays null unless the intent names a class that loads; getResultActivity then falls back to
     * MainActivity.
     */
    private Class resultActivityClass = null;                // 选择完毕后要回到的Activity类

    private void onItemSelected(View view) {
        // The tag holds the raw city name set when the cell was built.
        String city = (String) view.getTag();
        city = normalizeCity(city);
        // The intent names the result activity class, but setResult only hands it back to whoever
        // started this Activity; it does not start that class.
        Intent intent = new Intent(getActivity(), getResultActivity());
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CITY_SELECTED, city);
        intent.putExtras(bundle);
        getActivity().setResult(RESULT_SELECTED, intent);
        getActivity().finish();
    }

    public Class getResultActivity(){
        if (resultActivityClass == null){
            resultActivityClass = MainActivity.class;
        }
        return resultActivityClass;
    }

    public String normalizeCity(String city)
    {
        return AppUtils.normalizeCityName(city);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host intent must carry extras; without a bundle, the lookups below throw
        // NullPointerException.
        Bundle bundle = getActivity().getIntent().getExtras();
        currentCity = bundle.getString(EXTRA_CURRENT_CITY);
        if (bundle.getString(EXTRA_RESULT_ACTIVITY_CLASS) != null){
            try {
                // A name that fails to load is logged and reset to null, so taps fall back to
                // MainActivity.
                resultActivityClass = Class.forName(bundle.getString(EXTRA_RESULT_ACTIVITY_CLASS));
            } catch (ClassNotFoundException e) {
                resultActivityClass = null;
                e.printStackTrace();
            }
        }

        View rootFrgView = inflater.inflate(R.layout.fg_city, container, false);
        LinearLayout cityLayout = (LinearLayout) rootFrgView.findViewById(R.id.city_layout);

        HashMap<String, String[]> cityRecords = RegionData.citiesByProvince;
        String[] provinces = RegionData.provinces;
        //fills the city Layout with provinces and cities
        for (int i = 0; i < provinces.length; i++) {
            // Each province gets its title row even when RegionData has no cities for it; only its
            // grid stays empty.
            View provinceView = inflater.inflate(R.layout.fg_city_team, container, false);
            cityLayout.addView(provinceView);
            TextView titleText = (TextView) provinceView.findViewById(R.id.city_team_title_text);
            String province = provinces[i];
            titleText.setText(province);
            String[] currentCities = cityRecords.get(province);
            if(currentCities != null)
            {
                cities = currentCities;
                gridBoard = (GridLayout) provinceView.findViewById(R.id.city_team_select_grid_board);

                // Ceiling division: 10 cities give 10 / 4 = 2 with remainder 2, so 3 rows, while 8
                // cities give exactly 2 rows.
                int rowCount = cities.length % COLUMN_COUNT == 0 ? cities.length / COLUMN_COUNT : cities.length / COLUMN_COUNT + 1;
                int cellIndex = 0;
                gridBoard.setColumnCount(COLUMN_COUNT);
                gridBoard.setRowCount(rowCount);

                // On a screen 1080 pixels wide, each cell is 1080 / 4 = 270 pixels wide; the
                // height comes from the height_city_text dimension.
                int width = getResources().getDisplayMetrics().widthPixels / COLUMN_COUNT;
                int height = (int)getResources().getDimension(R.dimen.height_city_text);
                LinearLayout.LayoutParams pams = new LinearLayout.LayoutParams(width, height);

                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < COLUMN_COUNT; c++) {
                        // The last row may be only partly filled. cellIndex still advances, and the
                        // cells past the end stay empty.
                        if (cellIndex < cities.length) {
                            // This local shadows the field; this.currentCity below is the city
                            // passed in the intent.
                            String currentCity = cities[cellIndex];

                            final View item = inflater.inflate(R.layout.fg_value_select_item, container, false);

                            // The id is the cell's position within its province, so it restarts at
                            // 0 in each section.
                            item.setId(cellIndex);
                            item.setTag(currentCity);

                            RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.fg_select_item_layout);
                            layout.setLayoutParams(pams);
                            TextView cityText = (TextView) item.findViewById(R.id.fg_select_item_text);
                            cityText.setText(currentCity);

                            if (normalizeCity(this.currentCity).equals(normalizeCity(currentCity))) {
                                cityText.setTextColor(getActivity().getResources().getColor(R.color.theme_orange));
                            }

                            // Row r and column c place each cell explicitly, so cell 5 of a
                            // 4-column grid lands at row 1, column 1.
                            GridLayout.LayoutParams param = new GridLayout.LayoutParams(
                                    GridLayout.spec(r),
                                    GridLayout.spec(c)
                            );
                            gridBoard.addView(item, param);
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onItemSelected(view);
                                }
                            });
                        }
                        cellIndex++;
                    }
                }
            }
        }

        return rootFrgView;
    }
}
