/*
 * A horizontal container that inflates the bknav_right_button layout into itself and shows either
 * its text label or its icon, never both. Both children start hidden, and whichever of setText or
 * setIcon ran last decides which one is visible.
 */
package cn.fenrizo.tonganzufang.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenrizo.tonganzufang.R;

public class BKNavRightButton extends LinearLayout {

	private Context ctx;
	private TextView mLabel;
	private ImageView mImage;
	
	private int imageHeight = -1;
	
	public BKNavRightButton(Context context) {
		super(context);
		initView(context);
	}
	
	public BKNavRightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BKNavRightButton(Context contet, AttributeSet attrs, int defStyle) {
		super(contet, attrs, defStyle);
		initView(contet);
	}

	private void initView(Context context) {
		this.ctx = context;
		
		// Passing this as the root attaches the inflated children to this view, so the
		// findViewById calls below find mimage and mtext.
		View.inflate(context, R.layout.bknav_right_button, this);
		
		mImage = findViewById(R.id.mimage);
		mLabel = findViewById(R.id.mtext);
		
		// Until a setter runs, the button shows no content.
		mLabel.setVisibility(View.GONE);
		mImage.setVisibility(View.GONE);
	}
	
	private void updateImageHeight(){
		if(mImage != null && ctx != null){
			// 目前只读取高度，并未应用到图片上
			int h = imageHeight;
		}
	}
	
	/**
	 * Showing text hides the icon, so any icon set earlier stops showing.
	 */
	public void setText(String title){
		if(mLabel != null){
			mLabel.setText(title);
			
			mLabel.setVisibility(View.VISIBLE);
			mImage.setVisibility(View.GONE);
		}
	}
	
	public void setIconHeight(int h){
		imageHeight = h;
		
		updateImageHeight();
	}
	
	/**
	 * Showing an icon hides the label, the reverse of setText.
	 */
	public void setIcon(int resID){
		if(mImage != null){
			mImage.setImageResource(resID);
			
			mLabel.setVisibility(View.GONE);
			mImage.setVisibility(View.VISIBLE);
			
			updateImageHeight();
		}
	}
	
	public void setIcon(Drawable drawable){
		if(mImage != null){
			mImage.setImageDrawable(drawable);
			
			mLabel.setVisibility(View.GONE);
			mImage.setVisibility(View.VISIBLE);
			
			updateImageHeight();
		}
	}
}
