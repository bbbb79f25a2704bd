/*
 * Sets end truncation in its only constructor, so the view is always built with an AttributeSet,
 * and its line limit decides where the ellipsis falls.
 */
package com.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for a timeline row's text: text longer than its maximum lines ends with "…" on the
 * last line shown.
 */
public class EllipsizingTextView extends TextView {
	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
