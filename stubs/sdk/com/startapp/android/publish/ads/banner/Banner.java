// Stand-in for StartApp's banner view (com.startapp.android.publish.ads.banner.Banner). No ad server is
// reached: the view shows a plain labelled placeholder.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Banner extends FrameLayout {

    public Banner(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("StartApp banner");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams((int) (320 * density), (int) (50 * density)));
    }
}
