/*
 * Shows each Opening as a row with its name and PGN. It reuses recycled rows and caches their two
 * TextView lookups in a holder kept as the row's tag. The layout given to the constructor must
 * contain the lvNameE and lvPGNE views, or the holder's fields stay null and setText throws.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;

import java.util.ArrayList;

public class OpeningListAdapter extends ArrayAdapter<Opening> {

    int layoutResId;
    private Context context;

    static class MoveRowHolder {
        TextView nameView;
        TextView pgnView;
    }

    public OpeningListAdapter(Context context, int layoutResourceId, ArrayList<Opening> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for every row: a recycled row is given the text of its new item below.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        String name = getItem(position).getName();
        String pgn = getItem(position).getPgn();
        LayoutInflater inflater = LayoutInflater.from(context);
        MoveRowHolder holder = new MoveRowHolder();

            // Only new rows are inflated and searched; passing false for attachToRoot leaves
            // adding the row to the list view itself.
            if(row == null)
            {
                row = inflater.inflate(layoutResId, parent, false);

                holder.nameView = (TextView)row.findViewById(R.id.lvNameE);

                holder.pgnView = (TextView)row.findViewById(R.id.lvPGNE);

                row.setTag(holder);
            }
            else
            {
                // The tag is the MoveRowHolder set when this row was first inflated. With a single
                // view type, convertView is always a row this adapter made, so the cast holds.
                holder = (MoveRowHolder)row.getTag();
            }
            holder.nameView.setText(name);
            holder.pgnView.setText(pgn);

            return row;
        }
}
