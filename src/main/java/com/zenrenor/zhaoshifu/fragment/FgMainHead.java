/*
 * Header bar of the main screen with three tap targets: the city area opens CityActivity, the
 * about area opens AboutActivity and the mine label opens RecentOrderActivity. The city and the
 * device token are read from the host activity, which is cast to MainActivity, so these paths need
 * that activity as host.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.AboutActivity;
import com.zenrenor.zhaoshifu.activity.CityActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.RecentOrderActivity;

public class FgMainHead extends Fragment {
    private View rootView;

    /**
     * Holds the last value refreshCity read from MainActivity.
     */
    private String currentCity;

    private void openAbout() {
        Intent i = new Intent(getActivity(),AboutActivity.class);
        getActivity().startActivity(i);
    }

    private void openRecentOrders() {
        Intent i = new Intent(getActivity(),RecentOrderActivity.class);
        Bundle b = new Bundle();
        // The token travels under the key deviceToken in the extras of the recent-orders intent.
        b.putString("deviceToken",((MainActivity)getActivity()).getDeviceToken());
        i.putExtras(b);
        getActivity().startActivity(i);
    }

    private void openCityPicker() {
        Intent i = new Intent(getActivity(),CityActivity.class);
        Bundle b = new Bundle();
        b.putString("currentCity",((MainActivity)getActivity()).getCity());
        i.putExtras(b);
        // Started through the activity, so the result goes to MainActivity's onActivityResult
        // under CITY_REQUEST_CODE and not to this fragment.
        getActivity().startActivityForResult(i, MainActivity.CITY_REQUEST_CODE);
    }

    /**
     * Meant for the host to call after the city changes. An empty city leaves the label with its
     * previous text. It uses rootView, so it must run after onCreateView.
     */
    public void refreshCity() {
        currentCity = ((MainActivity)getActivity()).getCity();
        if (!currentCity.equals("")) {
            TextView cityView = (TextView) rootView.findViewById(R.id.text_head_main_city);
            cityView.setText(currentCity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_main_head,container,false);
        LinearLayout cityLayout = (LinearLayout) rootView.findViewById(R.id.layout_head_main_city);
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });

        LinearLayout aboutLayout = (LinearLayout) rootView.findViewById(R.id.layout_head_main_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });

        TextView mine = (TextView) rootView.findViewById(R.id.textview_head_main_mine);
        mine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecentOrders();
            }
        });

        return rootView;
    }
}
