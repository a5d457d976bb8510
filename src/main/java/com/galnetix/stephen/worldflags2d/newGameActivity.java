/*
 * Shows a continent chooser whose six buttons all report to one onClick, which starts MainActivity
 * with a single boolean extra set to true, keyed by the chosen continent's name. MainActivity then
 * checks each entry of its continentNames string array with getBooleanExtra to learn which
 * continent's maps, country lists and flags to load.
 */
package com.galnetix.stephen.worldflags2d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The activity registers itself as the click listener for every button, so one handler covers all
 * choices.
 */
public class newGameActivity extends Activity implements View.OnClickListener {

	private Button africaButton, asiaButton, europeButton, oceaniaButton, northAmericaButton, southAmericaButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_game_layout);

		africaButton = this.findViewById(R.id.africaButton);
		africaButton.setOnClickListener(this);

		asiaButton = this.findViewById(R.id.asiaButton);
		asiaButton.setOnClickListener(this);

		europeButton = this.findViewById(R.id.europeButton);
		europeButton.setOnClickListener(this);

		northAmericaButton = this.findViewById(R.id.northAmericaButton);
		northAmericaButton.setOnClickListener(this);

		oceaniaButton = this.findViewById(R.id.oceaniaButton);
		oceaniaButton.setOnClickListener(this);

		southAmericaButton = this.findViewById(R.id.southAmericaButton);
		southAmericaButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The intent is built before the switch, so a click from any view not matched below starts
		// nothing.
		Intent intent = new Intent(this, MainActivity.class);

		switch (view.getId()){
			case R.id.africaButton:
				// Each key must match an entry of R.array.continentNames and a case in
				// MainActivity.getContinentIndex, underscores included as in "North_America", or
				// MainActivity finds no continent name.
				intent.putExtra("Africa", true);
				startActivity(intent);
				break;

			case R.id.asiaButton:
				intent.putExtra("Asia", true);
				startActivity(intent);
				break;

			case R.id.europeButton:
				intent.putExtra("Europe", true);
				startActivity(intent);
				break;

			case R.id.northAmericaButton:
				intent.putExtra("North_America", true);
				startActivity(intent);
				break;

			case R.id.oceaniaButton:
				intent.putExtra("Oceania", true);
				startActivity(intent);
				break;

			case R.id.southAmericaButton:
				intent.putExtra("South_America", true);
				startActivity(intent);
				break;
		}

	}
}
