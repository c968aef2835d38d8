package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;

import java.util.ArrayList;

/**
 * Rows showing an opening's name and its moves.
 */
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
        // Each position is its own view type, so a row is only ever reused for the item it was
        // built for.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        String name = getItem(position).getName();
        String pgn = getItem(position).getPgn();
        LayoutInflater inflater = LayoutInflater.from(context);
        MoveRowHolder holder = new MoveRowHolder();

            if(row == null)
            {
                row = inflater.inflate(layoutResId, parent, false);

                holder.nameView = (TextView)row.findViewById(R.id.lvNameE);
                // Text is set only when a row is inflated, which the per-position view types make
                // sufficient.
                holder.nameView.setText(name);

                holder.pgnView = (TextView)row.findViewById(R.id.lvPGNE);
                holder.pgnView.setText(pgn);

                row.setTag(holder);
            }
            else
            {
                holder = (MoveRowHolder)row.getTag();
            }

            return row;
        }
}
