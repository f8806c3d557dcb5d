/*
 * Holds the state of one target panel: its layout, label, image and bullet-hole views, plus flags
 * for spinning, hit, facing side, correct note and white key, a key number and two int image
 * values. Only getters and setters act on it, so callers own all changes. The constructor starts
 * each panel unhit, not spinning and front facing.
 */
package com.CymeRix.cowboy;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Panel {
	private boolean spinning;
	private boolean hit;
	private int keyNum;
	private RelativeLayout panel;
	private TextView text;
	private ImageView image;
	private boolean frontFacing;
	/**
	 * Left at 0, like frontImage, keyNum and correctNote, until a setter is called.
	 */
	private int backImage;
	private int frontImage;
	private boolean correctNote;
	private boolean whiteKey;
	private ImageView bulletHole;

	/**
	 * Assigns the views and the white-key flag, then resets the three state flags; the image field
	 * is set directly rather than through setImage, with the same effect.
	 */
	public Panel(RelativeLayout mPanel, boolean wKey, TextView mText, ImageView mImage, ImageView mImageBullet){
		setPanel(mPanel);
		setWhiteKey(wKey);
		setTextView(mText);
		image = mImage;
		setBulletHole(mImageBullet);
		setHit(false);
		setSpinning(false);
		setFrontFacing(true);
	}
	public boolean isSpinning() {
		return spinning;
	}
	public void setSpinning(boolean _spinning) {
		this.spinning = _spinning;
	}
	public boolean isHit() {
		return hit;
	}
	public void setHit(boolean _hit) {
		this.hit = _hit;
	}
	public int getKeyNum() {
		return keyNum;
	}
	public void setKeyNum(int _keyNum) {
		this.keyNum = _keyNum;
	}
	public RelativeLayout getPanel() {
		return panel;
	}
	public void setPanel(RelativeLayout _panel) {
		this.panel = _panel;
	}
	public TextView getTextView() {
		return text;
	}
	public void setTextView(TextView _text) {
		this.text = _text;
	}
	public ImageView getImage() {
		return image;
	}
	public void setImage(ImageView _image) {
		this.image = _image;
	}
	public boolean isFrontFacing() {
		return frontFacing;
	}
	public void setFrontFacing(boolean _frontFacing) {
		this.frontFacing = _frontFacing;
	}
	public int getBackImage() {
		return backImage;
	}
	public void setBackImage(int _backImage) {
		this.backImage = _backImage;
	}
	public int getFrontImage() {
		return frontImage;
	}
	public void setFrontImage(int _frontImage) {
		this.frontImage = _frontImage;
	}
	public boolean isCorrectNote() {
		return correctNote;
	}
	public void setCorrectNote(boolean _correctNote) {
		this.correctNote = _correctNote;
	}
	public boolean isWhiteKey() {
		return whiteKey;
	}
	public void setWhiteKey(boolean _whiteKey) {
		this.whiteKey = _whiteKey;
	}
	public ImageView getBulletHole() {
		return bulletHole;
	}
	public void setBulletHole(ImageView _bulletHole) {
		this.bulletHole = _bulletHole;
	}	
}
