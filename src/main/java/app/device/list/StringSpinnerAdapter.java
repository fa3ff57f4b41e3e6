/*
 * Adapts a string list to a spinner with two extra slots after the data: "--" at dashIndex and the
 * prompt at promptIndex. The closed spinner only ever shows one of those two texts. The drop-down
 * lists the real items, collapses the extra slots and reports row taps to an optional item
 * listener.
 */
package app.device.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cynorix.isd.uno_next.R;

import java.util.List;

public class StringSpinnerAdapter extends ArrayAdapter<String> {
    public Activity activity;
    public List<String> items;
    public int count;
    public int dashIndex;
    public int promptIndex;

    public String prompt;
    public AdapterView.OnItemClickListener itemClickListener;

    public StringSpinnerAdapter(Activity context, List<String> data, String prompt, AdapterView.OnItemClickListener clickListener) {
        super(context, R.layout.text_view_spinner, data);
        this.activity = context;
        this.items = data;
        // A null list counts as empty. count and the two slot indexes are fixed here; for example,
        // three items give dashIndex 3, promptIndex 4 and getCount 5.
        this.count = (data != null) ? data.size() : 0;
        this.dashIndex = this.count;
        this.promptIndex = this.dashIndex + 1;
        this.prompt = prompt;
        this.itemClickListener = clickListener;
    }

    public String getItem(int position) {
        // Checks the live list before the slots, so any position inside it returns the item;
        // positions beyond both slots return null.
        if (this.items != null && this.items.size() > position) return this.items.get(position);
        else if (position == this.promptIndex) return this.prompt;
        else if (position == this.dashIndex) return "--";
        else return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // The dash and prompt slots are counted too (getDropDownView collapses them), so a
        // spinner can select them and show "--" or the prompt.
        return this.count + 2;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflate the custom view
        @SuppressLint("ViewHolder") TextView textView = (TextView)
                activity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);
        // Set the prompt
        textView.setText((position == dashIndex) ? "--" : this.prompt);
        return textView;
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getDropDownView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Inflate the custom view
        final TextView textView = (TextView)
                activity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);

        // Set visibility
        if (position >= this.count) {
            textView.setText("");
            textView.setVisibility(View.GONE);
            // Zero-size layout params stop the hidden extra slots from taking space in the
            // drop-down.
            textView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        } else {
            textView.setText(getItem(position));
            textView.setVisibility(View.VISIBLE);
        }

        if (itemClickListener != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The parent argument is null, and the position doubles as the id,
                        // matching getItemId.
                        itemClickListener.onItemClick(null, textView, position, position);
                    }
                }
            });
        }

        return textView;
    }

    public boolean updatePrompt(String prompt) {
        // Returns false only when the prompt is unchanged. The adapter is not notified, so callers
        // refresh it when true comes back.
        if (this.prompt != null && this.prompt.equals(prompt)) return false;

        this.prompt = prompt;

        return true;

    }
}
