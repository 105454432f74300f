package com.jalvivia.yards.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView drawn with the app's icon font, so the glyphs that FontMapping returns show as icons.
 */
public class CustomFontTextView extends AppCompatTextView {
    private static final String FONT_ASSET = "fonts/fontello.ttf";

    /**
     * Loaded once from the assets and shared, since marker icons inflate many of these views.
     */
    private static Typeface sTypeface;

    /**
     * All three constructors call init, so views created in code and views inflated from XML get
     * the same font.
     */
    public CustomFontTextView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CustomFontTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFontTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (sTypeface == null) {
            // Loaded through the application context, so the shared typeface keeps no reference to
            // the first activity that created it.
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        setTypeface(sTypeface);
    }
}
