/*
 * Shows each Opening as a row holding only its name, and inflates the caller's layout only when no
 * row is offered for reuse. The row's TextView lookup is cached in a holder stored as the row's
 * tag, so recycled rows skip findViewById.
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

public class NameListAdapter extends ArrayAdapter<Opening> {

    int layoutResId;
    private Context context;

    static class NameRowHolder {
        TextView nameView;
    }

    public NameListAdapter(Context context, int layoutResourceId, ArrayList<Opening> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for every row: a recycled row is given the name of its new item below.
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

        LayoutInflater inflater = LayoutInflater.from(context);
        NameRowHolder holder = new NameRowHolder();

        if(row == null)
        {
            // Passing false for attachToRoot leaves adding the row to the list view itself.
            row = inflater.inflate(layoutResId, parent, false);

            // The layout given to the constructor must contain a TextView with id lvNameQ, or
            // nameView stays null and setText below throws.
            holder.nameView = (TextView)row.findViewById(R.id.lvNameQ);

            row.setTag(holder);
        }
        else
        {
            holder = (NameRowHolder)row.getTag();
        }
        holder.nameView.setText(name);

        return row;
    }
}
