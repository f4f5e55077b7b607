/*
 * Lets the user build one DATA_SOURCE form element: a label, a data source picked from the
 * "DataSource" object in the jsonData extra, and one to five columns, each set up through a dialog
 * as static text, user input or a formula. onCreate finds the views and reads the extras, then
 * initVariables fills the data-source spinner. A change on that spinner or on the column-count
 * spinner calls changeColumns, which rebuilds one row per column. Each row's dialog writes a
 * column element into jsonArrayElements at that row's index. submit checks the input, wraps that
 * array in outputJsonObject and returns it as the jsonData result along with label, id and isNew.
 */
package me.twig.form.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import me.twig.form.models.ElementModel;
import me.twig.form.models.FormModel;
import me.twig.form.utils.SpinnerWithItemChangeListener;
import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to configure the WorkSheet field type of <strong>Twig Form Builder</strong>. This activity
 * expects a valid <strong>JSON</strong> passed along with invoking <code>startActivityForResult</code>
 * call.
 * <p>
 * During configuration of the <strong>WorkSheet</strong>, this activity creates a new JSON object
 * which is <strong>linked</strong> to the selected data source.
 * </p>
 */
public class  WorkSheetAttributesActivity extends AppCompatActivity {

	/**
	 * Identifier sent back with the result; for a new worksheet, submit replaces it with the label
	 * text.
	 */
	String            id;
	LinearLayout      columnsLayout;
	SpinnerWithItemChangeListener dataSourceSpinner;
	SpinnerWithItemChangeListener numberOfColumnsSpinner;
	EditText          label;
	Activity          thisActivity;
	/**
	 * The "DataSource" object from the jsonData extra: each key is a data-source name, mapped to
	 * an object whose values are that source's column names.
	 */
	JSONObject        dataSourceJsonObject;
	/**
	 * Data-source names in the iteration order of dataSourceJsonObject; the data-source spinner's
	 * adapter is built from this list, so a spinner position indexes straight into it.
	 */
	ArrayList<String> spinnerArray       = new ArrayList<>();
	ArrayList<String> columnOptionsArray = new ArrayList<>(Arrays.asList("Static Text", "User Input", "Formula"));
	/**
	 * Filled by accumulateJsonObject; repeated puts overwrite the same keys, so submitting again
	 * does not duplicate them.
	 */
	JSONObject outputJsonObject = new JSONObject();
	/**
	 * Column elements, one slot per row index; JSONArray.put(index, value) pads any gap with null,
	 * so configuring the third row first gives [null, null, element] with length 3.
	 */
	JSONArray  jsonArrayElements = new JSONArray();

	/**
	 * Read from the extra with a default of true; decides whether submit derives id from the
	 * label.
	 */
	boolean isNew;
	android.support.v7.widget.Toolbar toolbar;

	/**
	 * Views must be found before initVariables runs, because it attaches the data-source adapter
	 * and listener to dataSourceSpinner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_worksheet_attributes);
		thisActivity = this;

		// initialize ui fields
		columnsLayout = (LinearLayout) findViewById(R.id.columns_layout_root);
		label = (EditText) findViewById(R.id.label_edit_text);
		dataSourceSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.data_source_spinner);

		// create array of numbers and set it to number of columns spinner
		numberOfColumnsSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.number_of_columns_spinner);
		// This local list shadows the field spinnerArray, so the field holds only data-source
		// names; changeColumns parses these strings back to ints.
		List<String> spinnerArray =  Arrays.asList("1", "2", "3", "4", "5");
		ArrayAdapter<String> number_of_columns_spinner_adapter = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
		numberOfColumnsSpinner.setAdapter(number_of_columns_spinner_adapter);
		numberOfColumnsSpinner.setSelection(Integer.MIN_VALUE, false);
		numberOfColumnsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any change of the column count rebuilds every row.
				changeColumns();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// get intent extras
		isNew = getIntent().getBooleanExtra("isNew", true);
		id = getIntent().getStringExtra("id");
		label.setText(getIntent().getStringExtra("label"));

		// set up toolbar
		toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Add a Work Sheet");
		}

		// Runs last, once both spinners exist, so the data-source listener is attached only after
		// the views are ready.
		initVariables();
	}

	/**
	 * Level 1 method that reads data from the intent and create some data structures like spinnerArray
	 * to support data structure during the configuration of WorkSheet
	 */
	public void initVariables() {

		String dataString = getIntent().getStringExtra("jsonData");

		try {

			// Requires a top-level "DataSource" object; if it is missing or the JSON is malformed,
			// the JSONException is only printed, spinnerArray stays empty and the data-source
			// spinner gets no adapter or listener.
			dataSourceJsonObject = new JSONObject(dataString).getJSONObject("DataSource");

			// this has key, value pair
			Iterator<?> keys = dataSourceJsonObject.keys();

			// looping over our JsonObject for individual entries
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// The spinner shows names in the JSONObject's key iteration order.
				spinnerArray.add(key);
			}

			ArrayAdapter<String> data_source_adapter = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
			dataSourceSpinner.setAdapter(data_source_adapter);
			dataSourceSpinner.setSelection(Integer.MIN_VALUE, false);
			dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					changeColumns();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level 2 Method that goes through the pre-existing JSON, if any, that were created previously using
	 * the <strong> WorkSheet</strong>.
	 */
	public void initElements() {
		String dataString = getIntent().getStringExtra("jsonData");
		Gson gson = new Gson();
		FormModel pojo = gson.fromJson(dataString, FormModel.class);
		if(pojo != null && pojo.getElements() != null){

			ElementModel[] childElements = pojo.getElements();

			for(int ii = 0; ii < childElements.length; ++ii) {
				ElementModel element = childElements[ii];
				if(element.getElementType().equals("DATA_SOURCE")){
					ElementModel[] dataSourceElements = element.getElements();
					for(int ij = 0; ij < dataSourceElements.length; ++ij) {
						ElementModel columnName = dataSourceElements[ij];
					}
				}
			}
		}

		try {
			JSONObject rootObject = new JSONObject(dataString);

			JSONArray jsonArray = rootObject.getJSONArray("Elements");
			JSONObject subRootObject = jsonArray.getJSONObject(0);
			JSONArray elementsArray = subRootObject.getJSONArray("Elements");

			// looping over Elements array, extract element type to determine which mode configuration
			// needs to be configured
			for (int ii=0; ii< elementsArray.length(); ii++) {
				JSONObject elementObject = elementsArray.getJSONObject(ii);
				String elementType = elementObject.getString("ElementType");

				// data source elements carry a link and their own column elements
				if (elementType.equals("DATA_SOURCE")) {

					// get the name attribute
					String name = elementObject.getString("LinkedTo");

					JSONArray columnsArray = elementObject.getJSONArray("Elements");
					for (int jj = 0; jj < columnsArray.length(); jj++) {
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the column rows from scratch: it clears columnsLayout, then adds a type spinner, a
	 * hidden summary TextView and a 2-pixel divider for each column. Rebuilding also clears
	 * jsonArrayElements, so elements stored for the previous rows are dropped.
	 */
	public void changeColumns() {
		jsonArrayElements = new JSONArray();
		if (columnsLayout.getChildCount() > 0) {
			columnsLayout.removeAllViews();
			columnsLayout.invalidate();
		}

		// nothing more to build while no data source is selected
		if (dataSourceSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
			return;

		// create necessary number of widgets based on however many columns are needed
		int numColumns = Integer.parseInt(numberOfColumnsSpinner.getSelectedItem().toString());
		// Example: choosing "3" gives rows with index 0, 1, 2 and sequenceNo 1, 2, 3.
		for (int ii = 0; ii < numColumns; ++ii ) {

			// sequenceNo is the 1-based number written into the element, and index is the 0-based
			// slot in jsonArrayElements; both are final copies so each row's listener captures its
			// own values.
			final int sequenceNo = ii + 1;
			final int index = ii;
			// Stays hidden until a dialog's OK fills it with a summary of the choice for this row.
			final TextView textView = new TextView(this);
			textView.setText(null);
			textView.setVisibility(View.GONE);
			View lineView = new View(this);
			LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2);
			lineLayoutParams.setMargins(0,8,0,0);
			lineView.setLayoutParams(lineLayoutParams);
			lineView.setBackgroundColor(Color.parseColor("#B3B3B3"));

			final SpinnerWithItemChangeListener spinner = new SpinnerWithItemChangeListener(thisActivity);
			ArrayAdapter<String> column_spinner_adapter = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, columnOptionsArray);
			spinner.setAdapter(column_spinner_adapter);
			spinner.setSelection(Integer.MIN_VALUE, false);

			// The order of these adds places each summary below its type spinner and the divider
			// under both.
			columnsLayout.addView(spinner);
			columnsLayout.addView(textView);
			columnsLayout.addView(lineView);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Positions 0, 1 and 2 match "Static Text", "User Input" and "Formula" in
					// columnOptionsArray; each opens a dialog whose OK replaces this row's slot in
					// jsonArrayElements.
					if (position >= 0) {

						// controller logic for a related dialog
						switch (position) {
							case 0:
								try {
									final View dialogContent = LayoutInflater.from(thisActivity).inflate(R.layout.form_sheet_column_attributes_dialog, null);
									AlertDialog.Builder dataSourceDialog = new AlertDialog.Builder(thisActivity);
									dataSourceDialog.setView(dialogContent);

									final CheckBox prepopulateCheckBox = (CheckBox) dialogContent.findViewById(R.id.prepopulate_cb);
									final SpinnerWithItemChangeListener columnSpinner = (SpinnerWithItemChangeListener) dialogContent.findViewById(R.id.column_spinner);
									List<String> list = new ArrayList<>();

									// Looks up the selected data source by spinner position, which
									// indexes spinnerArray; column values must be strings, since
									// each one is cast to String.
									JSONObject keyValuePair = dataSourceJsonObject.getJSONObject(spinnerArray.get(dataSourceSpinner.getSelectedItemPosition()));
									// this has key, value pair
									Iterator<?> keys = keyValuePair.keys();

									// looping over our JsonObject for individual entries
									while (keys.hasNext()) {
										String key = (String) keys.next();
										list.add((String) keyValuePair.get(key));
									}

									ArrayAdapter<String> adapter = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, list);
									columnSpinner.setAdapter(adapter);

									// Not cancelable, so the dialog closes only through Cancel or
									// OK; Cancel leaves this row's slot and summary unchanged.
									dataSourceDialog.setCancelable(false)
																	.setTitle("Select Column")
																	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			dialog.dismiss();
																		}
																	})
																	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			// handle the <static-text> option and set it to the text view of this row
																			if (prepopulateCheckBox.isChecked()){
																				textView.setText(columnSpinner.getSelectedItem().toString() + ", prepopulate: " + prepopulateCheckBox.isChecked());
																			}else{
																				textView.setText(columnSpinner.getSelectedItem().toString());
																			}
																			textView.setVisibility(View.VISIBLE);
																			try{
																				JSONObject object = new JSONObject();
																				object.put("SequenceNo",sequenceNo);
																				object.put("ElementType","TEXT_VIEW");
																				// ElementID joins the data source and the column
																				// with spaces removed from the column: source
																				// "Orders" and column "Unit Price" give
																				// "Orders.UnitPrice".
																				object.put("ElementID", dataSourceSpinner.getSelectedItem().toString() + "." + columnSpinner.getSelectedItem().toString().replace(" ",""));
																				object.put("FieldLabel",columnSpinner.getSelectedItem().toString());
																				object.put("Required",1);
																				// The checkbox chooses PREPOPULATED_VALUE over
																				// STATIC_VALUE; the element type is always TEXT_VIEW
																				// for this option.
																				if(prepopulateCheckBox.isChecked()){
																					object.put("ValueType","PREPOPULATED_VALUE");
																				}else{
																					object.put("ValueType","STATIC_VALUE");
																				}
																				object.put("LinkedTo",columnSpinner.getSelectedItem().toString());
																				// Replaces any earlier element for this row instead
																				// of appending, so choosing an option again
																				// overwrites the row.
																				jsonArrayElements.put(index,object);
																			}catch (JSONException e){
																				e.printStackTrace();
																			}
																		}
																	});
									AlertDialog dialog = dataSourceDialog.create();
									dialog.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;

							case 1:
								try {
									final View dialogContent = LayoutInflater.from(thisActivity).inflate(R.layout.form_sheet_column_userinput_attributes_dialog, null);
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(thisActivity);
									dialogBuilder.setView(dialogContent);

									SpinnerWithItemChangeListener columnSpinner = (SpinnerWithItemChangeListener) dialogContent.findViewById(R.id.column_spinner);
									List<String> list = new ArrayList<>();

									JSONObject keyValuePair = dataSourceJsonObject.getJSONObject(spinnerArray.get(dataSourceSpinner.getSelectedItemPosition()));
									// this has key, value pair
									Iterator<?> keys = keyValuePair.keys();

									// looping over our JsonObject for individual entries
									while (keys.hasNext()) {
										String key = (String) keys.next();
										list.add((String) keyValuePair.get(key));
									}

									ArrayAdapter<String> adapter = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, list);
									columnSpinner.setAdapter(adapter);
									// Final alias so the OK listener can read the column spinner.
									final SpinnerWithItemChangeListener columnSpinner1 = columnSpinner;

									final SpinnerWithItemChangeListener inputTypeSpinner = (SpinnerWithItemChangeListener) dialogContent.findViewById(R.id.inputtype_spinner);
									// The chosen string is stored unchanged as the element's
									// ElementType.
									ArrayAdapter<String> adapter1 = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_dropdown_item, Arrays.asList("EDIT_TEXT","SPINNER","RADIO_GROUP","CHECK_BOX","DATE_PICKER","TIME_PICKER","RATING_BAR","TEXT_VIEW"));
									inputTypeSpinner.setAdapter(adapter1);

									dialogBuilder.setCancelable(false)
																.setTitle("Select Column and its Input Type")
																.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																})
																.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		// handle the <user input> option and set it to the text view of this row
																		textView.setText(columnSpinner1.getSelectedItem().toString() +
																										" - " + inputTypeSpinner.getSelectedItem().toString());
																		textView.setVisibility(View.VISIBLE);
																		try{
																			JSONObject object = new JSONObject();
																			object.put("SequenceNo",sequenceNo);
																			object.put("ElementType",inputTypeSpinner.getSelectedItem().toString());
																			// Same ElementID rule as the static option: data
																			// source, a dot, then the column name without
																			// spaces.
																			object.put("ElementID",dataSourceSpinner.getSelectedItem().toString() + "." + columnSpinner1.getSelectedItem().toString().replace(" ",""));
																			object.put("FieldLabel",columnSpinner1.getSelectedItem().toString());
																			object.put("Required",1);
																			object.put("ValueType","USER_INPUT");
																			object.put("LinkedTo",columnSpinner1.getSelectedItem().toString());
																			jsonArrayElements.put(index,object);
																		}catch (JSONException e){
																			e.printStackTrace();
																		}
																	}
																});
									AlertDialog dialog = dialogBuilder.create();
									dialog.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;

							case 2:
								try {
									final View dialogContent = LayoutInflater.from(thisActivity).inflate(R.layout.form_formula_attributes_dialog, null);
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(thisActivity);
									dialogBuilder.setView(dialogContent);

									final EditText formulaEditText = (EditText) dialogContent.findViewById(R.id.formula_edit_text);
									final EditText labelEditText = (EditText) dialogContent.findViewById(R.id.label_edit_text);

									// Lists the ElementIDs of elements stored so far, as names the
									// formula can refer to.
									TextView labelTextView = (TextView) dialogContent.findViewById(R.id.columns_tv);
									StringBuilder builder = new StringBuilder();
									builder.append("Columns: \n");
									for(int ii=0;ii<jsonArrayElements.length();ii++){
										JSONObject jobjects = jsonArrayElements.optJSONObject(ii);
										if(jobjects != null && jobjects.has("ElementID")){
											builder.append(jobjects.getString("ElementID"));
											builder.append(" \n");
										}
									}
									labelTextView.setText(builder.toString());

									dialogBuilder.setCancelable(false)
																.setTitle("Formula")
																.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		// Hides the soft keyboard before the dialog closes,
																		// using the formula field's window token.
																		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(formulaEditText.getWindowToken(),0);
																		dialog.dismiss();
																	}
																})
																.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(formulaEditText.getWindowToken(),0);
																		// AlertDialog buttons dismiss the dialog on click,
																		// so a blank formula or label only shows a toast,
																		// and the row keeps its previous summary and
																		// element.
																		if(formulaEditText.getText().toString().length() <= 0){
																			Utils.showToast(thisActivity,"Formula can not be Blank");
																		}else if(labelEditText.getText().toString().length() <= 0){
																			Utils.showToast(thisActivity,"Label can not be Blank");
																		}else{
																			// handle the <formula> option and set it to the text view of this row
																			textView.setText(formulaEditText.getText().toString());
																			textView.setVisibility(View.VISIBLE);
																			try{
																				JSONObject object1 = new JSONObject();
																				object1.put("SequenceNo",sequenceNo);
																				object1.put("ElementType","TEXT_VIEW");
																				// Here the ID comes from the typed label, not a
																				// column: label "Net Total" under source "Orders"
																				// gives "Orders.NetTotal".
																				object1.put("ElementID",dataSourceSpinner.getSelectedItem().toString() + "." + labelEditText.getText().toString().replace(" ",""));
																				object1.put("FieldLabel",labelEditText.getText().toString());
																				// Unlike the other two options, this element has no
																				// Required or LinkedTo key, and the formula text is
																				// nested under MetaData.
																				object1.put("ValueType","FORMULAE");
																				JSONObject metaObject = new JSONObject();
																				metaObject.put("Formula",formulaEditText.getText().toString());
																				object1.put("MetaData",metaObject);
																				jsonArrayElements.put(index,object1);
																			}catch (JSONException e){
																				e.printStackTrace();
																			}
																		}
																	}
																});
									AlertDialog dialog = dialogBuilder.create();
									dialog.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Closes without calling setResult, so the caller receives RESULT_CANCELED.
	 */
	public void finishActivity(View v) {
		finish();
	}

	/**
	 * Method which participates during validating of the data level, if any error is found during
	 * basic validation of the data fields and no data fields are entered, => Program won't proceed
	 * forward.
	 *
	 * @return true, if all field are correctly entered and false otherwise
	 */
	public boolean validateInput() {
		// validate label
		if(label.getText().length() == 0){
			return false;
		}

		// validate data source
		if(dataSourceSpinner.getSelectedItem() == null){
			return false;
		}

		// validate the columns
		if(jsonArrayElements.length() == 0){
			return false;
		}
		for(int ii = 0; ii < jsonArrayElements.length(); ii++){
			if(jsonArrayElements.isNull(ii)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills outputJsonObject with the DATA_SOURCE wrapper: a fixed SequenceNo of 1, DataType
	 * TABLE, ValueType LINKED_VALUE, LinkedTo set to the selected data-source name, and the column
	 * array itself as Elements. It must follow a passing validateInput, because the LinkedTo line
	 * dereferences the selected item.
	 */
	public void accumulateJsonObject() {
		try {
			outputJsonObject.put("ElementType", "DATA_SOURCE");
			outputJsonObject.put("FieldLabel", label.getText().toString());
			outputJsonObject.put("SequenceNo", 1);
			outputJsonObject.put("DataType", "TABLE");
			outputJsonObject.put("ValueType", "LINKED_VALUE");
			outputJsonObject.put("LinkedTo", dataSourceSpinner.getSelectedItem().toString());
			outputJsonObject.put("Elements", jsonArrayElements);

			Log.e("TwigMe", "Output JSON:" + outputJsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates, builds the output, hides the keyboard, then returns label, isNew, id and the
	 * serialized element as jsonData with RESULT_OK. The View argument is never read, which is why
	 * onOptionsItemSelected passes null.
	 */
	public void submit(View v) {
		if (validateInput()) {
			accumulateJsonObject();

			// hide keyboard
			Utils.hideKeyboard(this);

			Intent returnIntent = new Intent();
			returnIntent.putExtra("label", label.getText().toString());
			returnIntent.putExtra("isNew", isNew);

			// A new worksheet's id becomes its label text, so label "Daily Log" returns id "Daily
			// Log"; an existing one keeps the id it was opened with.
			if (isNew) {
				id = label.getText().toString();
			}
			returnIntent.putExtra("id", id);
			returnIntent.putExtra("jsonData", outputJsonObject.toString());

			setResult(RESULT_OK, returnIntent);
			finish();

		} else {
			// On failure the activity stays open with its rows and stored elements intact.
			Utils.showToast(this, "Configuration is not correct.");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_form_okay_cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the okay item is handled here; every item still goes on to the superclass handler.
		if (item.getItemId() == R.id.menu_action_okay) {
			submit(null);
		}

		return super.onOptionsItemSelected(item);
	}

}
