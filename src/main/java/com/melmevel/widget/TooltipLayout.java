/*
 * Compound view that inflates the tooltip layout into itself and keeps references to its text and
 * icon children. setupTooltipLayout then fills in either the text alone or the text together with
 * an icon drawable.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;

/**
 * Layout showing a tooltip with an icon and a text
 */
public class TooltipLayout extends LinearLayout {

    private TextView mTooltipText;

    private LinearLayout mTooltipLayout;

    private ImageView mTooltipIcon;

    /**
     * context view
     */
    private View contextView;

    public TooltipLayout(Context context){
        this(context, null);
    }

    public TooltipLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        // With attachToRoot true, inflate returns this layout itself. So contextView is this view,
        // and the lookups below search its newly added children.
        contextView = LayoutInflater.from(context).inflate(R.layout.tooltip, this, true);
        mTooltipLayout = (LinearLayout) contextView.findViewById(R.id.tooltip_content);
        mTooltipIcon = (ImageView) contextView.findViewById(R.id.tooltip_icon);
        mTooltipText = (TextView) contextView.findViewById(R.id.tooltip_text);
    }

    public void setupTooltipLayout(String tooltipTxt){
        mTooltipText.setText(tooltipTxt);
    }

    /**
     * tooltipResId must be a drawable resource id, and it replaces any icon that the inflated
     * layout set.
     */
    public void setupTooltipLayout(String tooltipTxt, int tooltipResId){
        mTooltipText.setText(tooltipTxt);
        mTooltipIcon.setImageResource(tooltipResId);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }
}
