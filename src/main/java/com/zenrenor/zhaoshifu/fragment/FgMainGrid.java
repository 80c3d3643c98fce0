/*
 * Builds a grid of service tiles and opens an order fragment for the tapped service. Three static
 * tables keyed by title string resource id give each tile its label, icon and service type.
 * onCreateView lays the tiles out row by row and sets each tile's view id to its title id, so the
 * shared click path can recover which service was tapped. onClickItem creates one FgMainOrder on
 * first use and afterwards only updates its title and service type. setOnlineNumber drives the
 * number view found in onCreateView, so it works only after that method has run.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.customui.IAnimatorNumber;

import java.util.ArrayList;
import java.util.HashMap;

public class FgMainGrid extends Fragment
{
    /**
     * Public and mutable; it sets both the column count and the tile width, which is the screen
     * width divided by it.
     */
    public static int GRID_COLS = 4;

    private GridLayout gridLayout;

    private IAnimatorNumber onlineNumberTextView;

    /**
     * Created on the first tile click and reused afterwards, so every click updates the same
     * fragment.
     */
    private FgMainOrder fgMainOrder;

    /**
     * Title resource ids in display order, filled left to right and top to bottom; because of the
     * raw types, each element is cast to Integer where it is used.
     */
    public static ArrayList gridItemTitleRids;
    /**
     * Maps title id to icon drawable id. onCreateView takes the tile count from this map's size
     * while reading titles from the list by index, so both must hold the same titles.
     */
    public static HashMap gridItemDrawableRids;
    /**
     * Maps title id to the service type number, 1 to 20, which is handed to FgMainOrder on click.
     */
    public static HashMap gridItemSericeTypeRids;
    static
    {
        gridItemTitleRids = new ArrayList();

        gridItemTitleRids.add( R.string.grid_qingxiyouyanji );
        gridItemTitleRids.add( R.string.grid_dibandala );
        gridItemTitleRids.add( R.string.grid_qingxiboli );
        gridItemTitleRids.add( R.string.grid_jiaquanjiance );

        gridItemTitleRids.add( R.string.grid_fangshuibulou );
        gridItemTitleRids.add( R.string.grid_guandaoshutong );
        gridItemTitleRids.add( R.string.grid_menchuangxiuli );
        gridItemTitleRids.add( R.string.grid_shuaqifenshua );

        gridItemTitleRids.add( R.string.grid_kaisuohuansuo );
        gridItemTitleRids.add( R.string.grid_dianlujianxiu );
        gridItemTitleRids.add( R.string.grid_kongtiaoyiji );
        gridItemTitleRids.add( R.string.grid_xiaoxingbanjia );

        gridItemTitleRids.add( R.string.grid_kongtiaoweixiu );
        gridItemTitleRids.add( R.string.grid_reshuiqiweixiu );
        gridItemTitleRids.add( R.string.grid_ranqizaoweixiu );
        gridItemTitleRids.add( R.string.grid_dengjuweixiu );

        gridItemTitleRids.add( R.string.grid_dianqihuishou );
        gridItemTitleRids.add( R.string.grid_lipinhuishou );
        gridItemTitleRids.add( R.string.grid_jiajuhuishou );
        gridItemTitleRids.add( R.string.grid_suliaohuishou );

        gridItemDrawableRids = new HashMap();

        gridItemDrawableRids.put( R.string.grid_qingxiyouyanji, R.drawable.qingxiyouyanji );
        gridItemDrawableRids.put( R.string.grid_dibandala, R.drawable.dibandala );
        gridItemDrawableRids.put( R.string.grid_qingxiboli, R.drawable.qingxiboli );
        gridItemDrawableRids.put( R.string.grid_jiaquanjiance, R.drawable.jiaquanjiance );

        gridItemDrawableRids.put( R.string.grid_fangshuibulou, R.drawable.fangshuibulou );
        gridItemDrawableRids.put( R.string.grid_guandaoshutong, R.drawable.guandaoshutong );
        gridItemDrawableRids.put( R.string.grid_menchuangxiuli, R.drawable.menchuangweixiu );
        gridItemDrawableRids.put( R.string.grid_shuaqifenshua, R.drawable.shuaqifenshua );

        gridItemDrawableRids.put( R.string.grid_kaisuohuansuo, R.drawable.kaisuohuansuo );
        gridItemDrawableRids.put( R.string.grid_dianlujianxiu, R.drawable.dianlujianxiu );
        gridItemDrawableRids.put( R.string.grid_kongtiaoyiji, R.drawable.kongtiaoyiji );
        gridItemDrawableRids.put( R.string.grid_xiaoxingbanjia, R.drawable.xiaoxingbanjia );

        gridItemDrawableRids.put( R.string.grid_kongtiaoweixiu, R.drawable.kongtiaoweixiu );
        gridItemDrawableRids.put( R.string.grid_reshuiqiweixiu, R.drawable.reshuiqiweixiu );
        gridItemDrawableRids.put( R.string.grid_ranqizaoweixiu, R.drawable.ranqizaoweixiu );
        gridItemDrawableRids.put( R.string.grid_dengjuweixiu, R.drawable.dengjuweixiu );

        gridItemDrawableRids.put( R.string.grid_dianqihuishou, R.drawable.dianqihuishou );
        gridItemDrawableRids.put( R.string.grid_lipinhuishou, R.drawable.lipinhuishou );
        gridItemDrawableRids.put( R.string.grid_jiajuhuishou, R.drawable.jiajuhuishou );
        gridItemDrawableRids.put( R.string.grid_suliaohuishou, R.drawable.suliaohuishou );

        gridItemSericeTypeRids = new HashMap();

        gridItemSericeTypeRids.put( R.string.grid_qingxiyouyanji, 1 );
        gridItemSericeTypeRids.put( R.string.grid_dibandala, 2 );
        gridItemSericeTypeRids.put( R.string.grid_qingxiboli, 3 );
        gridItemSericeTypeRids.put( R.string.grid_jiaquanjiance, 4 );

        gridItemSericeTypeRids.put( R.string.grid_fangshuibulou, 5 );
        gridItemSericeTypeRids.put( R.string.grid_guandaoshutong, 6 );
        gridItemSericeTypeRids.put( R.string.grid_menchuangxiuli, 7 );
        gridItemSericeTypeRids.put( R.string.grid_shuaqifenshua, 8 );

        gridItemSericeTypeRids.put( R.string.grid_kaisuohuansuo, 9 );
        gridItemSericeTypeRids.put( R.string.grid_dianlujianxiu, 10 );
        gridItemSericeTypeRids.put( R.string.grid_kongtiaoyiji, 11 );
        gridItemSericeTypeRids.put( R.string.grid_xiaoxingbanjia, 12 );

        gridItemSericeTypeRids.put( R.string.grid_kongtiaoweixiu, 13 );
        gridItemSericeTypeRids.put( R.string.grid_reshuiqiweixiu, 14 );
        gridItemSericeTypeRids.put( R.string.grid_ranqizaoweixiu, 15 );
        gridItemSericeTypeRids.put( R.string.grid_dengjuweixiu, 16 );

        gridItemSericeTypeRids.put( R.string.grid_dianqihuishou, 17 );
        gridItemSericeTypeRids.put( R.string.grid_lipinhuishou, 18 );
        gridItemSericeTypeRids.put( R.string.grid_jiajuhuishou, 19 );
        gridItemSericeTypeRids.put( R.string.grid_suliaohuishou, 20 );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fg_main_grid, container, false );

        gridLayout = (GridLayout) view.findViewById( R.id.fg_main_grid_board );

        onlineNumberTextView = (IAnimatorNumber) view.findViewById( R.id.fg_main_grid_online_number );

        // Rows are the ceiling of items over columns: 20 items give 5 full rows with lastRowCount
        // 0, while 22 would give 5 remainder 2 and so 6 rows.
        int itemCount = gridItemDrawableRids.size();
        int lastRowCount = itemCount % GRID_COLS;
        int layoutRows = itemCount / GRID_COLS;
        if (lastRowCount != 0)
        {
            layoutRows++;
        }

        gridLayout.setColumnCount( GRID_COLS );
        gridLayout.setRowCount( layoutRows );

        // Tiles are square and share one LayoutParams; on a 1080-pixel-wide screen each tile is
        // 270 by 270.
        int gridWidth = getResources().getDisplayMetrics().widthPixels / GRID_COLS;
        LinearLayout.LayoutParams gridItemLayoutParams = new LinearLayout.LayoutParams( gridWidth, gridWidth );

        // The icon is 30% of the tile side, 81 pixels for a 270-pixel tile.
        float imageProportion = 0.3f;
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                (int) (gridWidth * imageProportion), (int) (gridWidth * imageProportion) );

        int i = 0;
        boolean done = false;
        for (int x = 0; x < layoutRows; x++)
        {
            for (int y = 0; y < GRID_COLS; y++)
            {
                // Stops once every item is placed; done then breaks the outer loop too, which
                // matters only when the last row is partial.
                if (i >= itemCount)
                {
                    done = true;
                    break;
                }

                View gridItem = inflater.inflate( R.layout.fg_grid_item, container, false );

                LinearLayout gridItemLayout = (LinearLayout) gridItem
                        .findViewById( R.id.fg_grid_item_layout );
                gridItemLayout.setLayoutParams( gridItemLayoutParams );

                int gridItemTitleId = (Integer) gridItemTitleRids.get( i );
                // The tile's view id becomes its title id, which the click listener reads back to
                // identify the service.
                gridItem.setId( gridItemTitleId );

                TextView tv = (TextView) gridItem.findViewById( R.id.fg_grid_item_text );
                tv.setText( gridItemTitleId );

                ImageView iv = (ImageView) gridItem.findViewById( R.id.fg_grid_item_image );
                int drableRid = (Integer) gridItemDrawableRids.get( gridItemTitleId );
                iv.setImageResource( drableRid );
                // The text view is not laid out yet, so getHeight returns 0 and the top margin
                // equals the left one: (270 - 81) / 2 gives 94 pixels for a 270 tile. The same
                // params object goes to every icon with these same values.
                imageLayoutParams.setMargins( (int) ((gridWidth - gridWidth * imageProportion) / 2),
                        (int) ((gridWidth - gridWidth * imageProportion - tv.getHeight()) / 2), 0, 0 );
                iv.setLayoutParams( imageLayoutParams );

                // Each tile is placed at an explicit row x and column y.
                GridLayout.Spec gridLayoutRowSpec = GridLayout.spec( x );
                GridLayout.Spec gridLayoutColSpec = GridLayout.spec( y );
                GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams( gridLayoutRowSpec,
                        gridLayoutColSpec );

                gridLayout.addView( gridItem, gridLayoutParams );

                gridItem.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        int titleRid = v.getId();
                        onClickItem( titleRid );
                    }
                } );

                i++;
            }

            if (done)
            {
                break;
            }
        }

        return view;
    }

    /**
     * Resolves the tapped title text, then either adds a new FgMainOrder into the fg_main_order
     * container with that title or retitles the existing one. It always sets the service type
     * before showing and committing.
     */
    private void onClickItem( int titleRid )
    {
        String serviceTitle = getActivity().getString( titleRid );
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (fgMainOrder == null)
        {
            fgMainOrder = new FgMainOrder();
            fgMainOrder.setTitle( serviceTitle );
            transaction.add( R.id.fg_main_order, fgMainOrder );
        }
        else
        {
            fgMainOrder.resetTitle( serviceTitle );
        }

        // Tapping the dibandala tile passes 2; a title missing from the map would unbox null and
        // throw.
        fgMainOrder.setServiceType( (Integer) gridItemSericeTypeRids.get( titleRid ) );

        transaction.show( fgMainOrder );
        transaction.commit();
    }

    /**
     * Sets the target number, then a 3000 ms duration, then starts, in that order on every call;
     * onlineNumberTextView is null until onCreateView runs.
     */
    public void setOnlineNumber( int num )
    {   
        onlineNumberTextView.withNumber( num );
        onlineNumberTextView.setDuration( 3000 );
        onlineNumberTextView.start();
    }
}
