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
 * Rows showing only an opening's name.
 */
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
        // One view type per position, so recycled rows always belong to the same item and keep the
        // right name.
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

        LayoutInflater inflater = LayoutInflater.from(context);
        NameRowHolder holder = new NameRowHolder();

        if(row == null)
        {
            row = inflater.inflate(layoutResId, parent, false);

            holder.nameView = (TextView)row.findViewById(R.id.lvNameQ);
            holder.nameView.setText(name);

            row.setTag(holder);
        }
        else
        {
            holder = (NameRowHolder)row.getTag();
        }

        return row;
    }
}
