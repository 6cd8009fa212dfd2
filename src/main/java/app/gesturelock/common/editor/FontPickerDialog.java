/*
 * Offers a single-choice list of the .ttf files found in /system/fonts, each row previewing sample
 * text in its own typeface. The file list is read and sorted once into a static cache that all
 * instances share. Clicking a different entry moves the radio check, reports the file name with
 * the caller's request code, and then dismisses the dialog; loadTypeface is also used by ClockView
 * to turn a stored file name into a typeface with a named fallback.
 */
package app.gesturelock.common.editor;

import ana.gesturelock.common.Res;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.shared.AppUtils;
import com.crashlog.core.ErrorLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Font picker
 */
@SuppressWarnings("ConstantConditions")
public final class FontPickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    public interface OnFontSelectedListener {
        void onFontSelected(int requestCode, String fontFile);
    }

    /**
     * Null when the directory could not be listed; the next constructor call then tries again.
     */
    private static String[] fontNames;
    @SuppressWarnings("all") private final OnFontSelectedListener listener;
    private final int requestCode;
    FontAdapter adapter;
    private int selectedIndex = -1;

    protected FontPickerDialog(Context context, String title, String selectedFile, int requestCode, OnFontSelectedListener listener) {
        super(context);

        if (null == fontNames) {
            fontNames = new File("/system/fonts/").list(new TtfFileFilter());
            if (null != fontNames) {
                // From Ice Cream Sandwich on, Roboto files sort first; older versions use plain
                // string order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Arrays.sort(fontNames, new FontNameComparator());
                } else {
                    Arrays.sort(fontNames);
                }
            }
        }
        // -1 when the saved file is null or no longer present, so no row starts out checked.
        selectedIndex = indexOf(selectedFile, fontNames);

        setTitle(title);

        View content = View.inflate(getContext(), Res.Layouts.fonts, null);
        ListView list = (ListView) content.findViewById(Res.ViewIds.list);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter = new FontAdapter());
        list.setEmptyView(content.findViewById(Res.ViewIds.empty));
        setView(content);

        // A null listener gives a Cancel button that only closes the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        this.requestCode = requestCode;
        this.listener = listener;
    }

    private static int indexOf(String filename, String[] items) {
        if (null != filename && null != items) {
            for (int i = 0; i < items.length; i++) {
                if (filename.equals(items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the row that is already checked skips the callback and only dismisses.
        if (selectedIndex != position) {
            final ListView list = (ListView) parent;

            // unselect the former
            if (list.getFirstVisiblePosition() <= selectedIndex && selectedIndex <= list.getLastVisiblePosition()) {
                View child = list.getChildAt(selectedIndex - list.getFirstVisiblePosition());
                RadioButton radio = (RadioButton) child.findViewById(Res.ViewIds.radio);
                radio.setChecked(false);
            }
            selectedIndex = position;

            ((RadioButton) view.findViewById(Res.ViewIds.radio)).setChecked(true);

            if (null != listener) {
                listener.onFontSelected(requestCode, fontNames[position]);
            }
        }
        dismiss();
    }

    /**
     * A null file gives the named system typeface; a file that fails to load is logged, reported
     * in a toast and replaced the same way. With a null defaultName, either path returns null.
     */
    public static Typeface loadTypeface(String file, String defaultName, Context context) {
        Typeface typeface = null;
        if (null != file) {
            try {
                typeface = Typeface.createFromFile("/system/fonts/" + file);
            } catch (Exception e) {
                ErrorLogger.setKey("font", file);
                ErrorLogger.logException(e);
                AppUtils.showToast(String.format("Failed to load font %s", file), context);
                typeface = createSystemTypeface(defaultName);
            }
        } else {
            typeface = createSystemTypeface(defaultName);
        }
        return typeface;
    }

    private static Typeface createSystemTypeface(String defaultName) {
        Typeface typeface = null;
        if (null != defaultName) {
            typeface = Typeface.create(defaultName, Typeface.NORMAL);
        }
        return typeface;
    }

    final class FontAdapter extends BaseAdapter {
        String previewText;

        @Override
        public int getCount() {
            // Zero rows when the font directory could not be listed, so the list shows its empty
            // view.
            return fontNames != null ? fontNames.length : 0;
        }

        @Override
        public Object getItem(int i) {
            // Every row yields the preview text rather than the font name, and every id is 0.
            return getPreviewText();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (null == view) {
                view = View.inflate(getContext(), Res.Layouts.font_item, null);
            }

            // preview text
            TextView text1 = (TextView) view.findViewById(Res.ViewIds.text1);
            text1.setText(getPreviewText());
            // Loaded with no fallback, so a font that fails to load yields null, its preview is
            // drawn in red, and the row also raises an error toast.
            Typeface typeface = FontPickerDialog.loadTypeface(fontNames[i], null, getContext());
            text1.setTypeface(typeface);
            text1.setTextColor(null != typeface ? Color.WHITE : Color.RED);

            // font name
            TextView text2 = (TextView) view.findViewById(Res.ViewIds.text2);
            String fileName = fontNames[i];
            // Drops the last four characters, which the filter guarantees are the extension:
            // "Roboto-Thin.ttf" shows as "Roboto-Thin".
            text2.setText(fileName.substring(0, fileName.length() - 4));

            RadioButton radio = (RadioButton) view.findViewById(Res.ViewIds.radio);

            // Set on every bind because recycled rows may still carry an old check.
            radio.setChecked(i == selectedIndex);

            return view;
        }

        private String getPreviewText() {
            return previewText != null ? previewText : "123 abc ABC";
        }
    }

    @SuppressWarnings("unchecked")
    private static final class FontNameComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            String lhs = (String) object1;
            String rhs = (String) object2;
            String lower_lhs = lhs.toLowerCase(Locale.US);
            String lower_rhs = rhs.toLowerCase(Locale.US);
            String roboto = "roboto";
            // always put Roboto fonts in the front
            if (lower_lhs.startsWith(roboto)) {
                if (!lower_rhs.startsWith(roboto)) { return -1; }
            } else {
                if (lower_rhs.startsWith(roboto)) { return 1; }
            }
            return lhs.compareTo(rhs);
        }
    }
}
