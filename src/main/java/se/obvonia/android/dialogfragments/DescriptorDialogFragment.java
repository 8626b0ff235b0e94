package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.ArrayList;

import se.obvonia.android.mobitime.R;

public class DescriptorDialogFragment extends DialogFragment {
    public static final String KEY_LABEL = "key_label";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_ITEMS = "key_items";
    public static final String KEY_MESSAGE = "key_message";

    public DescriptorDialogFragment(String title, ArrayList<DescriptorItem> items, String message,
                                    String labelOk) {
        Bundle b = new Bundle();
        b.putString(KEY_LABEL, labelOk);
        b.putSerializable(KEY_ITEMS, items);
        b.putString(KEY_TITLE, title);
        b.putString(KEY_MESSAGE, message);
        setArguments(b);
    }

    public DescriptorDialogFragment(){

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int style = R.style.Dialog_Theme;
        /** use custom theme */
        return new Dialog(getActivity(), style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String labelOk = getArguments().getString(KEY_LABEL);
        if(labelOk == null) {
            labelOk = getString(R.string.tr_0_0);
        }
        View view = getInformationView(inflater, container);

        // OK button
        Button btnOk = (Button) view.findViewById(R.id.btnPositive);
        btnOk.setText(labelOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptorDialogFragment.this.dismiss();
            }
        });
        return view;
    }

    private View getInformationView(LayoutInflater inflater, ViewGroup container){
        View view = inflater.inflate(R.layout.alert_descriptor, container);
        Bundle b = getArguments();
        String title = b.getString(KEY_TITLE);
        @SuppressWarnings("unchecked")
        ArrayList<DescriptorItem> items = null;
        try{
            items = (ArrayList<DescriptorItem>) b.getSerializable(KEY_ITEMS);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        LinearLayout layout=(LinearLayout)view.findViewById(R.id.linearLayout1);


        if (items!=null){
            if (title!=null){
                TextView tv=(TextView)view.findViewById(R.id.title);
                tv.setVisibility(View.VISIBLE);
                tv.setText(title);
            }
            for (DescriptorItem item:items){
                TextView content;
                if(item.hasTextIcon()){
                    View row = inflater.inflate(R.layout.text_infotext_tablerow, layout, false);
                    TextView icon = (TextView) row.findViewById(R.id.textView1);
                    content =(TextView) row.findViewById(R.id.textView2);
                    if (item.isItalic!=null && item.isItalic)
                        icon.setTypeface(Typeface.SERIF,Typeface.ITALIC);
                    icon.setText(item.textIcon);
                    icon.setTextColor(item.textIconTextColor);
                    layout.addView(row);
                } else {
                    View row = inflater.inflate(R.layout.image_info_tablerow, layout, false);
                    content = (TextView) row.findViewById(R.id.textView1);
                    ((ImageView) row.findViewById(R.id.imageView1)).setImageResource(item.resourceIcon);
                    layout.addView(row);
                }
                content.setText(item.desc);
            }
        }

        String message = b.getString(KEY_MESSAGE);
        if (message != null) {
            TextView tv = new TextView(inflater.getContext());
            tv.setText(message);
            layout.addView(tv);
        }

        return view;
    }



    public static class DescriptorItem implements Serializable {
        public int resourceIcon;
        public int textIconTextColor;
        public String textIcon;
        public Boolean isItalic;
        public String desc;
        public DescriptorItem(String textIcon, String desc, int color, Boolean isItalic) {
            this.textIcon = textIcon;
            this.desc = desc;
            this.textIconTextColor=color;
            this.isItalic=isItalic;
        }
        public DescriptorItem(String textIcon, String desc, int color) {
            this.textIcon = textIcon;
            this.desc = desc;
            this.textIconTextColor=color;
        }
        public DescriptorItem(int resourceIcon, String desc) {
            this.resourceIcon = resourceIcon;
            this.desc = desc;
        }
        public boolean hasTextIcon() {
            if (textIcon!=null) return true;
            return false;

        }
    }
}
