/*
 * Lets the user pick a colour, starting from the one passed in the "_sel_pick_bg_color" extra.
 * When OK is pressed, it returns the new colour under the same extra with RESULT_OK.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gobyreader.android.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class HoloColorPickerActivity extends Activity implements ColorPicker.OnColorChangedListener {

	 private SVBar svBar;
	 private OpacityBar opacityBar;
	 private ColorPicker picker;
	 private Button okbutton;
	 int orgColor;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.holo_color_picker);
	  orgColor = this.getIntent().getIntExtra("_sel_pick_bg_color", 0);
	  picker = (ColorPicker) findViewById(R.id.picker);
	  svBar = (SVBar) findViewById(R.id.svbar);
	  opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
	  ValueBar valuebar = (ValueBar)findViewById(R.id.valuebar);
	  SaturationBar saturationbar = (SaturationBar)findViewById(R.id.saturationbar);
	  okbutton = (Button)findViewById(R.id.okButton);
	  opacityBar.setVisibility(View.INVISIBLE);
	  picker.addSVBar(svBar);
	  picker.addOpacityBar(opacityBar);
	  picker.addSaturationBar(saturationbar);
	  picker.addValueBar(valuebar);
	  picker.setOnColorChangedListener(this);
	  picker.setOldCenterColor(orgColor);
	  picker.setNewCenterColor(orgColor); 
	  picker.setColor(orgColor);

	  okbutton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
		    // The launching intent is reused as the result, so the caller gets back its own extras
		    // with the colour replaced.
		    Intent i = HoloColorPickerActivity.this.getIntent();
		    i.putExtra("_sel_pick_bg_color", picker.getColor()); 
		    HoloColorPickerActivity.this.setResult(RESULT_OK, i);
		    finish();
		   }
	  });   
	 }
	 @Override
	 public void onColorChanged(int color) {
	 }
}
