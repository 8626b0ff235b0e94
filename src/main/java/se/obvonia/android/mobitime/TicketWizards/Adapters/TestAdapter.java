/*
 * Supplies ten fixed rows to an AdapterView, each a freshly inflated test2 layout that shows its
 * position number on a random opaque background.
 */
package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Random;

import se.obvonia.android.mobitime.R;

public class TestAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return 10;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflates a new view on every call and ignores convertView, so rows are never recycled.
        View view = inflater.inflate(R.layout.test2,parent,false);
        ((TextView)view.findViewById(R.id.textView)).setText(Integer.toString(position));

        Random rnd = new Random();
        // Each colour channel comes from nextInt(255), so it ranges from 0 to 254, and a new
        // colour is picked every time a row is built.
        int color = Color.argb(255, rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
        view.setBackgroundColor(color);
        return view;
    }


}
