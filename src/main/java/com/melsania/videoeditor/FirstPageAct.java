/*
 * Serves as a menu that sends a picked video to one of eight editor screens. A button click stores
 * an action key and opens a chooser for picking from the external video MediaStore. The result
 * comes back to onActivityResult, which turns the returned URI into a file path with resolvePath.
 * launchEditor then maps the key to an editor activity and passes the path as the "filepath"
 * extra. The key survives the screen being made again through the saved instance state.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class FirstPageAct extends Activity implements OnClickListener {

	/**
	 * URI returned by the last successful pick. It is only stored, and resolvePath turns it into
	 * filePath.
	 */
	Uri selectedUri; 
	/**
	 * Set in onActivityResult just before launchEditor reads it. It is never null when an editor
	 * is started, because a null path skips the launch.
	 */
	String filePath;
	/**
	 * Key chosen by the last button click, one of the eight literals that launchEditor compares
	 * against. After a fresh start it stays null until a button is clicked.
	 */
	String action;
	ImageView backButton;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Each known key maps to exactly one editor class. For example, "crop" opens CropVideoAct,
	 * which reads the path back with getStringExtra("filepath"). An unknown key returns before
	 * putExtra, so intent is never null there.
	 */
	private void launchEditor(String action) {
		Intent intent = null;
		if (action.equals("cutter")) {
			intent = new Intent(this, VideoCutterAct.class);

		} else if (action.equals("grab")) {
			intent = new Intent(this, TakePhotoAct.class);

		} else if (action.equals("mute")) {
			intent = new Intent(this, MuteVideoAct.class);

		} else if (action.equals("video_to_mp3")) {
			intent = new Intent(this, VideoToMp3Act.class);

		} else if (action.equals("rotation")) {
			intent = new Intent(this, RotateVideoAct.class);

		} else if (action.equals("crop")) {
			intent = new Intent(this, CropVideoAct.class);

		} else if (action.equals("slowfast")) {
			intent = new Intent(this, SlowFastVideoAct.class);

		} else if (action.equals("scale")) {
			intent = new Intent(this, ScaleVideoAct.class);

		} else {
			// Leaving here starts nothing and keeps putExtra from running on a null intent.
			return;
		}
		intent.putExtra("filepath", filePath);
		startActivity(intent);

	}

	/**
	 * Reads the path from the first row of the query. The DATA column name is shared across
	 * MediaStore tables, so it also works on video URIs. With no such column or no row, as for
	 * a picker app's own URI, there is no path and null is returned.
	 */
	public String resolvePath(Uri contentUri, Activity activity) {
		String selectedImagePath;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(contentUri, projection, null,
				null, null);
		int columnIndex = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (columnIndex < 0 || !cursor.moveToFirst())
			return null;
		selectedImagePath = cursor.getString(columnIndex);
		return selectedImagePath;

	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// All eight buttons use request code 1. Which editor opens depends only on the action
		// field set at click time. A cancelled pick, or one with no path, does nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			selectedUri = intent.getData();
			filePath = resolvePath(selectedUri, this);
			if (filePath != null)
				launchEditor(action);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A screen made again while the picker is open still knows which editor to open.
		outState.putString("action", action);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key is restored here, before the pending pick result is delivered, so
		// onActivityResult can still pick the right editor after the screen is rebuilt.
		if (savedInstanceState != null)
			action = savedInstanceState.getString("action");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_first_page);
		UILApplication.getInstance();
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// All eight editor buttons share the onClick below. A new editor needs its button
		// registered here, a case in onClick and a matching branch in launchEditor.
		findViewById(R.id.btn_video_cutter).setOnClickListener(this);  
		findViewById(R.id.btn_grab_photo).setOnClickListener(this);
		findViewById(R.id.btn_mute_video).setOnClickListener(this); 
		findViewById(R.id.btn_video_rotation).setOnClickListener(this); 
		findViewById(R.id.btn_video_to_mp3).setOnClickListener(this); 
		findViewById(R.id.btn_slow_fast).setOnClickListener(this); 
		findViewById(R.id.btn_video_crop).setOnClickListener(this); 
		findViewById(R.id.btn_scale_video).setOnClickListener(this); 

	}

	/**
	 * The cases differ only in the key they store. Each one opens an ACTION_PICK chooser titled
	 * "Select File" over external video content, with request code 1, which is the only code
	 * onActivityResult accepts. Clicking a second button before a result arrives overwrites the
	 * key, so the last click decides which editor opens.
	 */
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.btn_video_cutter: {
			action = "cutter";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_grab_photo: {
			action = "grab";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_mute_video: {
			action = "mute";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_video_rotation:{
			action= "rotation";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_video_to_mp3:{
			action= "video_to_mp3";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_slow_fast:{
			action= "slowfast";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_video_crop:{
			action= "crop";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		case R.id.btn_scale_video:{
			action= "scale";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			break;
		}
		}
	}
}
