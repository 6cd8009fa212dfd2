// Stand-in for the colour picker dialog (net.margaritov.preference.colorpicker) under its shrunk
// name: a grid of colour swatches and a preview; OK reports the chosen colour to d.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class b extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener {
    public interface a_2 {
        void a(int color);
    }

    public a_2 d;

    private final View preview;
    private int color;

    public b(Context context, int color, String title) {
        super(context);
        this.color = color;
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(color);
        grid.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
        // Four rows of four: twelve hues, then white, two greys and black.
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 4; col++) {
                int i = row * 4 + col;
                // Only these sixteen fixed colours can be picked in this stub, unlike the
                // library's dialog, whose hue and saturation-value panels allow any colour.
                int swatch = i < 12 ? Color.HSVToColor(new float[] {i * 30f, 1f, 1f})
                        : Color.rgb(255 - (i - 12) * 85, 255 - (i - 12) * 85, 255 - (i - 12) * 85);
                View view = new View(context);
                view.setBackgroundColor(swatch);
                view.setTag(swatch);
                view.setOnClickListener(this);
                line.addView(view, new LinearLayout.LayoutParams(0, size, 1f));
            }
            grid.addView(line);
        }
        setTitle(title);
        setView(grid);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(View view) {
        color = (Integer) view.getTag();
        preview.setBackgroundColor(color);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (d != null) {
            d.a(color);
        }
    }
}
