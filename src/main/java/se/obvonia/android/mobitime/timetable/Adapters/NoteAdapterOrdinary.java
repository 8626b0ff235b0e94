/*
 * Shows a list of notes, inflating one note_row layout per entry. A note that passes the TTUtils
 * wheelchair check shows an image in place of its id label, any other note shows its id followed
 * by a dash, and every row shows the note text. Rows are recycled through a holder kept in the
 * view's tag, and no row can be selected.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;

public class NoteAdapterOrdinary extends ArrayAdapter<Note> {
    private Context context;
    private ArrayList<Note> data;

    public NoteAdapterOrdinary(Context context, ArrayList<Note> notes) {
        super(context, android.R.layout.simple_list_item_1, notes);
        this.context = context;
        this.data = notes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteHolder holder;

        if (convertView == null) {
            // The cast means the adapter must be built with an Activity as its context; any other
            // context throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.note_row, null, false);
            TextView tv = (TextView) convertView.findViewById(R.id.textView1);
            TextView tv2 = (TextView) convertView.findViewById(R.id.textView2);
            ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
            holder = new NoteHolder(tv, tv2, img);
            convertView.setTag(holder);
        } else {
            holder = (NoteHolder) convertView.getTag();
        }

        Note note = data.get(position);

        if (TTUtils.containsWheelChair(note)) {
            // Both views are set on every bind because a recycled row may still carry the
            // visibility chosen for an earlier note.
            holder.tv.setVisibility(View.INVISIBLE);
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.tv.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.INVISIBLE);
            // An id of 7 gives the label "7 - ".
            holder.tv.setText(note.id + " - ");
        }

        holder.tv2.setText(note.getText());

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the ListView treats no row as clickable or
        // selectable.
        return false;
    }

    static class NoteHolder {
        final TextView tv;
        final TextView tv2;
        final ImageView img;

        NoteHolder(TextView tv, TextView tv2, ImageView img) {
            this.tv = tv;
            this.tv2 = tv2;
            this.img = img;
        }
    }
}
