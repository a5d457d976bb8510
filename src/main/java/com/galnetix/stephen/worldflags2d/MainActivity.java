package com.galnetix.stephen.worldflags2d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Drag-and-drop game: the player drops each country's flag on its spot on the continent map, in
 * the order read from the assets files.
 */
public class MainActivity extends Activity{

	private TouchImageView overlayTouchImageView;
	private TouchImageView continentTouchImageView;
	private ImageView countryImageView;
	private TextView countryTextView;

	private List<String> countryNameList;
	private List<String> countryColorList;
	private List<Drawable> countryImgList;
	private Hashtable countryHashTable = new Hashtable();

	// current country to be guessed
	private int correctGuess = 0;

	private TypedArray continentDrawableArray;
	private TypedArray continentOverlayArray;
	private TypedArray animDrawable;
	private String[] continentNames;

	Random randomGenerator;

	private String continentName;
	private int version_no = 0;
	private int continentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// initialize data
		countryNameList = new ArrayList<String>();
		countryColorList = new ArrayList<String>();
		countryImgList = new ArrayList<Drawable>();
		randomGenerator = new Random();

		// Either 0 or 1. It picks both the countries/colors files and the animation array, so
		// those three resources must list countries in the same order.
		version_no = randomGenerator.nextInt(2);

		continentName = getContinentName();
		continentOverlayArray = getResources().obtainTypedArray(R.array.continent_overlay_array);
		continentDrawableArray = getResources().obtainTypedArray(R.array.continent_drawable_array);
		// Needs one of the six continent names; any other name, or null, gives no animation array
		// and the first correct drop fails.
		animDrawable = getAnimDrawable(continentName, version_no);
		continentTouchImageView = findViewById(R.id.continentImageView);
		countryImageView = findViewById(R.id.countryImageView);
		overlayTouchImageView = findViewById(R.id.overlayImageView);
		countryTextView = findViewById(R.id.countryTextView);

		// maximum zoom scale
		overlayTouchImageView.setMaxZoom(15f);
		continentTouchImageView.setMaxZoom(15f);

		continentNames = getResources().getStringArray(R.array.continentNames);
		// Unknown names fall back to index 0. The index must follow the order of the continent
		// drawable and overlay arrays.
		continentIndex = getContinentIndex(continentName);

		// setting drawable and overlay for specified continent
		continentTouchImageView.setImageResource(continentDrawableArray.getResourceId(continentIndex, -1));
		overlayTouchImageView.setImageResource(continentOverlayArray.getResourceId(continentIndex, -1));
		continentDrawableArray.recycle();
		continentOverlayArray.recycle();

		// reading from the assets folder (countries and their representative colors)
		countryNameList = readFile(continentName + "/countries_" + version_no + ".txt");
		countryColorList = readFile(continentName + "/colors_" + version_no + ".txt");

		// Country names and colors are paired by line position, so both files must stay in step
		// line for line.
		setHashTable(countryHashTable, countryNameList, countryColorList);

		// A country whose image cannot be opened is skipped, so every later image shifts one index
		// away from its name.
		countryImgList = getCountryImg(countryNameList, continentName);

		// Lines are stored as read: underscores become spaces and stray whitespace is trimmed only
		// for display. An empty countries file makes this get(0) throw.
		countryTextView.setText(countryNameList.get(0).replaceAll("_", " ").trim());
		countryImageView.setImageDrawable(countryImgList.get(0));

		// the continent view follows the zoom of the overlay view, back to zoom 1 as well
		overlayTouchImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			@Override
			public void onMove() {
				if(overlayTouchImageView.isZoomed() || continentTouchImageView.isZoomed()){
					continentTouchImageView.setZoom(overlayTouchImageView);
				}
			}
		});

		// defining drag listener
		countryImageView.setOnLongClickListener(new dragListener());

		// defining drop listener
		continentTouchImageView.setOnDragListener(new dropListener());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(animDrawable != null){
			animDrawable.recycle();
		}
	}

	// creates a dialog box with a choice; New Game
	public void createDialogBox(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title);

		builder.setItems(R.array.dialog_box_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which) {
					case 0:
						// The current game is not finished, so it stays on the back stack beneath
						// the new menu.
						Intent i = new Intent(MainActivity.this, newGameActivity.class);
						startActivity(i);
						break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	// returns true if and only if a target country is correctly dropped in its appropriate location
	private boolean isCorrectDrop(int x, int y, Hashtable colorHashTable, List<String> countryNameList, int correctGuess){

		String key = countryNameList.get(correctGuess);
		// The stored color string must be in a form Color.parseColor accepts, e.g. "#RRGGBB";
		// anything else throws.
		int color = Color.parseColor((String)colorHashTable.get(key));
		// The drop coordinates are relative to the continent view but are read from the overlay's
		// rendered pixels, so both views must share size and position.
		int hotspotColor = getHotspotColor(R.id.overlayImageView, x, y);
		boolean isRight;

		if(color == hotspotColor){
			isRight = true;
		}
		else{
			isRight = false;
		}
		return isRight;
	}

	public int getContinentIndex(String continentName){


		int continentIndex = 0;
		switch(continentName){
			case "Africa":
				continentIndex = 0;
				break;
			case "Asia":
				continentIndex = 1;
				break;
			case "Europe":
				continentIndex = 2;
				break;
			case "North_America":
				continentIndex = 3;
				break;
			case "Oceania":
				continentIndex = 4;
				break;
			case "South_America":
				continentIndex = 5;
				break;

		}
		return continentIndex;
	}

	// returns the continent flagged in the starting intent
	private String getContinentName(){

		String continentName = null;
		Intent i = getIntent();
		String[] continentNames = getResources().getStringArray(R.array.continentNames);

		// If several continent extras are set, the last match in the array wins; with none set the
		// result is null.
		for(String cName: continentNames){
			if(i.getBooleanExtra(cName, false)){
				continentName = cName;
			}
		}
		return continentName;
	}

	public ArrayList getCountryImg(List<String> countryNameList, String continentName){

		ArrayList countryImgList = new ArrayList();
		AssetManager assetManager = getAssets();

		for(String countryName: countryNameList){
			try
			{
				InputStream raw = assetManager.open(continentName + "/country_imgs/" + countryName + ".png");
				Drawable image = Drawable.createFromStream(raw, null);
				raw.close();
				countryImgList.add(image);
			}
			catch (IOException e)
			{

			}
		}
		return countryImgList;
	}

	// reads from file and stores data in an array list
	public ArrayList readFile(String fileName){
		ArrayList arrayList = new ArrayList();
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
			String line;
			while((line = reader.readLine()) != null){
				setArrayList(arrayList, line);
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return arrayList;
	}

	// adds an item to the list
	private void setArrayList(List list, String item){
		list.add(item);
	}

	// hash table for key value pairs
	private void setHashTable(Hashtable hashTable, List<String> list1, List<String> list2){

		// Bounded by the names list; a shorter colors list throws IndexOutOfBoundsException.
		int lastIndex = list1.size();

		for(int i = 0; i < lastIndex; i++){
			hashTable.put(list1.get(i), list2.get(i));
		}

	}

	// returns the color of a particular pixel of the drawable
	public int getHotspotColor(int hotspotId, int x, int y)
	{
		ImageView img = findViewById(hotspotId);
		img.setDrawingCacheEnabled(true);
		// The cached bitmap is copied before the cache is disabled, since disabling it may recycle
		// that bitmap. getPixel throws for points outside it.
		Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
		img.setDrawingCacheEnabled(false);
		return hotspots.getPixel(x,y);
	}

	// creates a drag listener to monitor when a target has been dragged
	private final class dragListener implements View.OnLongClickListener{

		@Override
		public boolean onLongClick(View view) {

			// The clip data is empty because a drop is judged by its position alone.
			ClipData dragData = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
			view.startDrag(dragData,  // the data to be dragged
					shadowBuilder,  // the drag shadow builder
					view,      // local state
					0          // flags
			);
			return true;
		}
	}

	// creates a drop listener to monitor when a target has been dropped on its appropriate location
	private final class dropListener implements View.OnDragListener{

		@Override
		public boolean onDrag(View view, DragEvent dragEvent) {

			// Truncated to whole pixels for getPixel.
			int evX = (int) dragEvent.getX();
			int evY = (int) dragEvent.getY();

			switch(dragEvent.getAction()){
				case DragEvent.ACTION_DROP:
					// when user correctly drops target
					if(isCorrectDrop(evX, evY, countryHashTable, countryNameList, correctGuess)){

						// XML is structured such that every location in the drawable matches the index of each drawable in our array
						// therefore we can easily index into the proper drawable index.
						continentTouchImageView.setImageResource(animDrawable.getResourceId(correctGuess, -1));
						// After setImageResource this returns the newly set drawable; only
						// animatable ones (such as animation lists) are started.
						Drawable anim = continentTouchImageView.getDrawable();
						if(anim instanceof Animatable){
							((Animatable)anim).start();
						}

						// checks if is the last country to be dropped
						if(correctGuess == (countryNameList.size() - 1)){
							// correctGuess is left at the last index, so later drops are still
							// checked against the final country.
							countryImageView.setImageDrawable(null);
							countryTextView.setText(null);
							createDialogBox();
						}

						else{

							// for each correct guess we increment until no target is left to be guessed.
							correctGuess += 1;
							countryTextView.setText(countryNameList.get(correctGuess).replaceAll("_", " ").trim());
							countryImageView.setImageDrawable(countryImgList.get(correctGuess));
						}
					}
					break;
			}
			// Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
			// receiving the drag until ACTION_DROP.
			return true;
		}
	}

	// returns the correct animation list to be load from the xml
	private TypedArray getAnimDrawable(String continentName, int version_no){

		TypedArray animDrawable = null;

		// A null continent name throws here; an unmatched name or version returns null.
		if(continentName.equals("Africa") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.africa_0);
		}
		else if(continentName.equals("Africa") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.africa_1);
		}

		else if(continentName.equals("Asia") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.asia_0);
		}

		else if(continentName.equals("Asia") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.asia_1);
		}

		else if(continentName.equals("Europe") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.europe_0);
		}

		else if(continentName.equals("Europe") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.europe_1);
		}

		else if(continentName.equals("South_America") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.south_america_0);
		}

		else if(continentName.equals("South_America") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.south_america_1);
		}

		else if(continentName.equals("Oceania") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.oceania_0);
		}

		else if(continentName.equals("Oceania") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.oceania_1);
		}

		else if(continentName.equals("North_America") && version_no == 0){
			animDrawable = getResources().obtainTypedArray(R.array.north_america_0);
		}

		else if(continentName.equals("North_America") && version_no == 1){
			animDrawable = getResources().obtainTypedArray(R.array.north_america_1);
		}

		return animDrawable;
	}

}
