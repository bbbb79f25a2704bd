/*
 * A TextView drawn like a notepad row. init loads the paper, line and text colours and the margin
 * width from resources. onDraw fills the background, draws a one-pixel line along the bottom, and
 * then lets TextView draw the text shifted right by the margin. Private helpers measure text width
 * in pixels and widen the first space so that text fills a given width.
 */
package com.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.calvonia.R;

public class myInfoEditItemView extends TextView{
	private Paint marginPaint;
	private Paint linePaint;
	
	private int textColor; 
	private int paperColor;
	
	private float margin;
	
	public myInfoEditItemView(Context context) {
		super(context);
		init();
	}

	public myInfoEditItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public myInfoEditItemView(Context context, AttributeSet ats, int ds){
		super(context, ats, ds);
		init();
	}

	/**
	 * Every constructor calls this after super, so the paints, colours and margin are set before
	 * the first onDraw.
	 */
	private void init(){
		Resources myResources = this.getResources();
	
		marginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		marginPaint.setColor(myResources.getColor(R.color.notepad_margin));
		
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(myResources.getColor(R.color.notepad_lines));
		paperColor = myResources.getColor(R.color.notepad_paper);
		margin = myResources.getDimension(R.dimen.notepad_margin);
		
		// The text colour reuses the line colour resource, so text drawn by drawText matches the
		// separator line.
		textColor = myResources.getColor(R.color.notepad_lines);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// The paper colour fills the whole canvas first, so the line and the text are drawn on top
		// of it.
		canvas.drawColor(paperColor);
		//底部分隔线
		canvas.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(),getMeasuredHeight() - 1, linePaint);
		
		// save and restore bracket the translate, so only TextView's own text drawing is shifted
		// by the margin.
		canvas.save();
		canvas.translate(margin, 0);
		
		super.onDraw(canvas);
		
		canvas.restore();		
	}
	
	private void drawText(Canvas canvas){
		final int x_start = 0;
		final int y_start = 30;
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		marginPaint.setTextSize(35);
		marginPaint.setColor(textColor);
		
		int Y = (int)(y_start - marginPaint.getFontMetrics().ascent);
		// drawText treats y as the baseline, so the glyphs sit above y_start=30 by the font's
		// ascent.
		canvas.drawText(getText().toString(), x_start, y_start,marginPaint);
		int padingLeft = this.getPaddingLeft();
		int padingRight = this.getPaddingRight();
		int padingTop = this.getPaddingTop();
		int padingBt = this.getPaddingBottom();
		int lay_witdh = this.getWidth();
		int lay_height = this.getHeight();
		int mea_width = this.getMeasuredWidth();
		
		Log.v("drawText padingLeft",String.valueOf(padingLeft));
		Log.v("drawText padingRight",String.valueOf(padingRight));
		Log.v("drawText padingTop",String.valueOf(padingTop));
		Log.v("drawText padingBt",String.valueOf(padingBt));
		
		Log.v("drawText width",String.valueOf(mea_width));
		Log.v("drawText height",String.valueOf(lay_height));
		
		float textWidth = marginPaint.measureText(getText().toString());
		Log.v("drawText textWidth",String.valueOf(textWidth));
	}
	
	private int getTextPXLen(String text,float size){
		// A fresh Paint is used, so widths depend only on the given size and the default typeface,
		// not on this view's paint; the result is truncated to int.
		Paint TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		TextPaint.setTextSize(size);
		return (int)TextPaint.measureText(text);
	}
	
	//在第一个空格处填充空格,使文字撑满给定宽度
	private String setTextByAdapter(String text, int witdh, float size) {
		String newText = new String();
		String preText = new String();
		String sufText = new String();
		
		String blank = new String("a b");
		String blankTemp = new String("ab");
		// Only the first space splits the text. If there is no space, preText and sufText stay
		// empty.
		for(int i = 0; i < text.length(); i++){
			if(text.charAt(i) == ' '){
				preText += text.substring(0, i);
				sufText += text.substring(i+1, text.length());
				break;
			}
		}
		
		// One space's width is the width of "a b" minus "ab", which cancels out the letters. For
		// example, 30 px minus 22 px gives 8 px.
		int blankWith = getTextPXLen(blank, size) - getTextPXLen(blankTemp,size);
		int preLength = getTextPXLen(preText, size);
		int sufLength = getTextPXLen(sufText, size);
		
		// Integer division rounds down. For example, width 200, prefix 60, suffix 84 and space 8
		// give (200-60-84)/8 = 7 spaces. A negative count adds no spaces.
		int blankNum = (witdh - preLength - sufLength)/blankWith;
		
		Log.v("setTextByAdapter witdh",String.valueOf(witdh));
		Log.v("setTextByAdapter preLength",String.valueOf(preLength));
		Log.v("setTextByAdapter sufLength",String.valueOf(sufLength));
		Log.v("setTextByAdapter blankWith",String.valueOf(blankWith));
		Log.v("setTextByAdapter blankNum",String.valueOf(blankNum));
		
		// The first space is replaced by blankNum spaces, and any later spaces in the suffix are
		// kept as they are.
		newText += preText;
		for(int i = 0; i < blankNum; i++){
			newText += " ";
		}
		newText += sufText;
		
		Log.v("setTextByAdapter newText",newText);
		return newText;
	}
}
