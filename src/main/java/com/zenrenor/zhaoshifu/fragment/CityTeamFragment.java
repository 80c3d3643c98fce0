/*
 * Fragment that shows the fg_city_team layout, inflating it with attachToRoot false because the
 * fragment framework attaches the returned view itself.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.zhaoshifu.R;

public class CityTeamFragment extends Fragment
{

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fg_city_team, container, false );
    }
}
