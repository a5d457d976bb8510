/*
 * Plays the flag game end to end under Robolectric. Before every test, StartApp.launch opens the
 * continent picker. A test then starts a round from a continent button and checks the round's
 * views against that continent's asset files (countries_N.txt, colors_N.txt, flag PNGs) and its
 * drawable resources. Drops are faked by sending hand-built DragEvents to the continent view.
 * Pinches are faked by sending synthetic MotionEvents to the overlay view, whose matrix the
 * continent view is expected to copy.
 */
package com.galnetix.stephen.worldflags2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldFlagsTest {

	/**
	 * Index i of CONTINENTS and BUTTONS means the same continent. The names also serve as asset
	 * folder names and intent extra keys, and lower-cased, as map drawable suffixes.
	 */
	private static final String[] CONTINENTS = {"Africa", "Asia", "Europe", "North_America", "Oceania", "South_America"};
	private static final int[] BUTTONS = {R.id.africaButton, R.id.asiaButton, R.id.europeButton,
			R.id.northAmericaButton, R.id.oceaniaButton, R.id.southAmericaButton};

	private Activity picker;

	@Before
	public void openPicker() throws Exception {
		picker = StartApp.launch();
	}

	@Test
	public void eachButtonStartsItsContinent() {
		assertTrue(picker instanceof newGameActivity);
		for (int i = 0; i < BUTTONS.length; i++) {
			Button button = picker.findViewById(BUTTONS[i]);
			// A button's label is the name with underscores turned to spaces, so North_America
			// shows as North America.
			assertEquals(CONTINENTS[i].replace('_', ' '), button.getText().toString());
			button.performClick();
			// Robolectric records the started intent instead of launching it, so each click's
			// intent is read back here and the loop stays on the same picker.
			Intent intent = shadowOf(picker).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertTrue(intent.getBooleanExtra(CONTINENTS[i], false));
		}
	}

	@Test
	public void roundShowsTheContinentsMapAndFirstCountry() throws Exception {
		for (int i = 0; i < BUTTONS.length; i++) {
			MainActivity round = startRound(i);
			assertTrue(bitmap(continentView(round).getDrawable()).sameAs(decode("map_" + CONTINENTS[i].toLowerCase())));
			String name = countryShown(round);
			// The first country may come from either version of the list, so both first lines are
			// accepted.
			assertTrue(lines(CONTINENTS[i] + "/countries_0.txt").get(0).equals(name)
					|| lines(CONTINENTS[i] + "/countries_1.txt").get(0).equals(name));
			assertFlag(round, CONTINENTS[i], name);
		}
	}

	@Test
	public void roundsArePlayedToTheEndInBothVersions() throws Exception {
		for (int i = 0; i < BUTTONS.length; i++) {
			Set<Integer> played = new HashSet<>();
			// Which version a round plays is only known once it starts. Rounds are therefore
			// restarted, up to 64 times per continent, until both versions have been seen. A
			// version already played is skipped.
			for (int tries = 0; played.size() < 2 && tries < 64; tries++) {
				MainActivity round = startRound(i);
				int version = version(round, CONTINENTS[i]);
				if (played.add(version)) {
					playRound(round, CONTINENTS[i], version);
				}
			}
			assertEquals(2, played.size());
		}
	}

	private void playRound(MainActivity round, String continent, int version) throws Exception {
		List<String> names = lines(continent + "/countries_" + version + ".txt");
		List<String> colors = lines(continent + "/colors_" + version + ".txt");
		for (int n = 0; n < names.size(); n++) {
			assertEquals(names.get(n), countryShown(round));
			int color = Color.parseColor(colors.get(n));
			Drawable map = continentView(round).getDrawable();
			// A drop on an opaque pixel of another colour is a wrong answer. The map drawable must
			// stay the same object, and the same country is still asked.
			drop(round, find(overlayView(round), color, false));
			assertSame(map, continentView(round).getDrawable());
			assertEquals(names.get(n), countryShown(round));

			// A drop on the country's own overlay colour counts as right. The continent view then
			// shows a running animation whose frame 1 is that country's marked_ drawable, and the
			// next country and its flag appear.
			drop(round, find(overlayView(round), color, true));
			AnimationDrawable animation = (AnimationDrawable) continentView(round).getDrawable();
			assertTrue(animation.isRunning());
			assertTrue(bitmap(animation.getFrame(1)).sameAs(decode("marked_" + names.get(n).toLowerCase())));
			if (n + 1 < names.size()) {
				assertEquals(names.get(n + 1), countryShown(round));
				assertFlag(round, continent, names.get(n + 1));
			}
		}
		// After the last country, the flag and name are cleared. The end dialog offers only New
		// Game, which leads back to the picker.
		assertNull(((ImageView) round.findViewById(R.id.countryImageView)).getDrawable());
		assertEquals("", ((TextView) round.findViewById(R.id.countryTextView)).getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(round.getString(R.string.dialog_title), shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] {"New Game"}, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(newGameActivity.class.getName(), shadowOf(round).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinchZoomsBothMapsAndDropsAreStillJudgedRight() throws Exception {
		MainActivity round = startRound(2);
		TouchImageView overlay = overlayView(round);
		TouchImageView continent = continentView(round);
		// This is the scale at zoom 1. The view's matrix uses one scale for both axes, so MSCALE_X
		// stands for the whole zoom.
		float fitScale = scale(overlay);
		int cx = overlay.getWidth() / 2, cy = overlay.getHeight() / 2;

		// The fingers move from 40 to 80 px off centre, so the spread doubles and the zoom becomes
		// 2 about the unchanged centre.
		pinch(overlay, cx, cy, 40, 80);
		assertTrue(overlay.isZoomed());
		assertEquals(2 * fitScale, scale(overlay), 0.01);
		assertEquals(overlay.getImageMatrix(), continent.getImageMatrix());
		int version = version(round, "Europe");
		// Drops are still judged on the zoomed picture: the first country's colour is found in the
		// zoomed drawing, and the round moves on to the second country.
		drop(round, find(overlay, Color.parseColor(lines("Europe/colors_" + version + ".txt").get(0)), true));
		assertEquals(lines("Europe/countries_" + version + ".txt").get(1), countryShown(round));

		pinch(overlay, cx, cy, 10, 150);
		// From zoom 2, a 15-fold spread would reach 30. The test expects it to stop at 15 times
		// the fit scale.
		assertEquals(15 * fitScale, scale(overlay), 0.01);
		assertEquals(overlay.getImageMatrix(), continent.getImageMatrix());

		pinch(overlay, cx, cy, 150, 5);
		// Going from 150 to 5 divides the zoom by 30. The zoom clamps at 1, so the view refits and
		// both views must show the whole map again.
		assertFalse(overlay.isZoomed());
		assertFalse(continent.isZoomed());
		assertEquals(fitScale, scale(continent), 0.001);
		assertEquals(overlay.getImageMatrix(), continent.getImageMatrix());
	}

	private MainActivity startRound(int continent) {
		// The round is built from the intent that the button would start, so every round comes
		// from the same picker.
		picker.findViewById(BUTTONS[continent]).performClick();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
	}

	// the version a round plays, told by the first country that it asks for
	private int version(Activity round, String continent) throws Exception {
		// Any first country other than the first line of countries_0 is read as version 1.
		return countryShown(round).equals(lines(continent + "/countries_0.txt").get(0)) ? 0 : 1;
	}

	private static TouchImageView continentView(Activity round) {
		return round.findViewById(R.id.continentImageView);
	}

	private static TouchImageView overlayView(Activity round) {
		return round.findViewById(R.id.overlayImageView);
	}

	// the country's name as the countries files write it
	private static String countryShown(Activity round) {
		return ((TextView) round.findViewById(R.id.countryTextView)).getText().toString().replace(' ', '_');
	}

	private void assertFlag(Activity round, String continent, String name) throws Exception {
		Bitmap flag = BitmapFactory.decodeStream(picker.getAssets().open(continent + "/country_imgs/" + name + ".png"));
		// The flag view must show exactly the asset's pixels.
		assertTrue(bitmap(((ImageView) round.findViewById(R.id.countryImageView)).getDrawable()).sameAs(flag));
	}

	private Bitmap decode(String drawable) {
		// Drawables are looked up by name, such as map_europe, built from a prefix and the
		// lower-cased continent.
		return BitmapFactory.decodeResource(picker.getResources(),
				picker.getResources().getIdentifier(drawable, "drawable", picker.getPackageName()));
	}

	private static Bitmap bitmap(Drawable drawable) {
		// Throws a ClassCastException unless the drawable is a BitmapDrawable.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private List<String> lines(String asset) throws Exception {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(picker.getAssets().open(asset)));
		// Each line becomes one entry, so line n of a countries file pairs with line n of the
		// matching colors file.
		for (String line; (line = reader.readLine()) != null; ) {
			lines.add(line);
		}
		return lines;
	}

	// the middle one of the view's points whose drawn pixel has the colour (or, if not same, another opaque colour)
	private static Point find(View view, int color, boolean same) {
		// The view is rendered as it is drawn, matrix included, so the search sees the zoomed or
		// panned picture and not the raw drawable.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		List<Point> points = new ArrayList<>();
		// Only every second pixel in each direction is checked. Points are gathered row by row, so
		// the chosen middle entry is the middle in scan order. If nothing matches, get throws.
		for (int y = 0; y < drawn.getHeight(); y += 2) {
			for (int x = 0; x < drawn.getWidth(); x += 2) {
				int pixel = drawn.getPixel(x, y);
				if (same ? pixel == color : Color.alpha(pixel) == 255 && pixel != color) {
					points.add(new Point(x, y));
				}
			}
		}
		return points.get(points.size() / 2);
	}

	private static void drop(Activity round, Point point) {
		// DragEvent has no public way to set these values, so a blank one is built and its action
		// and position fields are set by reflection.
		DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
		ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DROP);
		ReflectionHelpers.setField(event, "mX", (float) point.x);
		ReflectionHelpers.setField(event, "mY", (float) point.y);
		continentView(round).dispatchDragEvent(event);
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	// two fingers spread apart horizontally about the point, from one distance to another
	private static void pinch(View view, float x, float y, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, x - from, y);
		// The first finger, pointer 0, is already down. The new finger's index 1 is packed into
		// the action bits.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - from, y, x + from, y);
		// One move takes the total span from 2*from to 2*to, so TouchImageView multiplies the zoom
		// by to/from. The midpoint stays at (x, y), so no pan comes with it.
		touch(view, MotionEvent.ACTION_MOVE, x - to, y, x + to, y);
		// The view leaves the lifted pointer out of its centre and span. This event only updates
		// its last values and does not move the picture.
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - to, y, x + to, y);
		touch(view, MotionEvent.ACTION_UP, x - to, y);
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds one x,y pair per pointer, so pointer ids run from 0 to count minus 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta state, device and flag fields are zero and precisions are 1. TouchImageView
		// reads only the action and the pointer positions.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
