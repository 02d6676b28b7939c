/*
 * Lets the user choose the category, price range and sort order. onCreate fills the category list
 * and restores the current values from the Configurations statics, mapping "" to "Toutes" and 0 to
 * an empty field. Apply parses the prices, writes every choice back to those statics and finishes,
 * while Cancel only finishes. sortRadioIDs and sortValues are parallel arrays that convert between
 * the checked radio button and the stored string.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Category, price range and sort order for Home's query. Apply stores them in Configurations and
 * closes; Cancel closes without changing anything. Home re-queries in onStart.
 */
public class Filters extends AppCompatActivity {

    Context ctx = this;
    ListView categoriesListView;
    EditText priceFromTxt, priceToTxt;
    RadioGroup sortRadioGroup;
    Button applyButt, cancelButt;

    /**
     * Index 0 is always "Toutes"; the rest follow Configurations.categoriesArray in order.
     */
    List<String> categories = new ArrayList<>();
    //-- radio buttons and the sortBy values Home expects, in the same order
    int[] sortRadioIDs = {R.id.filtNewestRadio, R.id.filtClosestRadio, R.id.filtPriceLowRadio, R.id.filtPriceHighRadio, R.id.filtMostLikedRadio};
    /**
     * Must keep the same length and order as sortRadioIDs, since index i of one pairs with index i
     * of the other.
     */
    String[] sortValues = {"Newest", "Closest", "Price:lowtohigh", "Price:hightolow", "MostLiked"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters);
        //-- force portrait
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //-- hide actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();

        //-- init views
        TextView titleTxt = findViewById(R.id.filtTitleTxt);
        titleTxt.setTypeface(Configurations.osBold);
        categoriesListView = findViewById(R.id.filtCategoriesListView);
        priceFromTxt = findViewById(R.id.filtPriceFromTxt);
        priceFromTxt.setTypeface(Configurations.osRegular);
        priceToTxt = findViewById(R.id.filtPriceToTxt);
        priceToTxt.setTypeface(Configurations.osRegular);
        sortRadioGroup = findViewById(R.id.filtSortRadioGroup);
        applyButt = findViewById(R.id.filtApplyButt);
        applyButt.setTypeface(Configurations.osSemibold);
        cancelButt = findViewById(R.id.filtCancelButt);
        cancelButt.setTypeface(Configurations.osRegular);


        //-- categories: "Toutes" first, then the app's categories
        categories.add("Toutes");
        categories.addAll(Arrays.asList(Configurations.categoriesArray));
        categoriesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoriesListView.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_single_choice, categories));

        //-- show the current filters ("" means all categories, 0 means no price bound)
        int categoryIndex = categories.indexOf(Configurations.selectedCategory);
        // indexOf gives -1 for "" or any value not in the list, and Math.max turns that into 0,
        // checking "Toutes".
        categoriesListView.setItemChecked(Math.max(categoryIndex, 0), true);
        if (Configurations.priceFrom != 0) {
            priceFromTxt.setText(String.valueOf(Configurations.priceFrom));
        }
        if (Configurations.priceTo != 0) {
            priceToTxt.setText(String.valueOf(Configurations.priceTo));
        }
        // Same fallback: an unknown sortBy gives -1, so the first button, Newest, is checked.
        int sortIndex = Arrays.asList(sortValues).indexOf(Configurations.sortBy);
        sortRadioGroup.check(sortRadioIDs[Math.max(sortIndex, 0)]);


        //-- Apply button
        applyButt.setOnClickListener(v -> {
            int priceFrom, priceTo;
            try {
                // An empty field means 0 (no bound); text that is not an int, such as "12a", a
                // space or a value beyond Integer.MAX_VALUE, throws and is caught below.
                priceFrom = priceFromTxt.getText().toString().matches("") ? 0 : Integer.parseInt(priceFromTxt.getText().toString());
                priceTo = priceToTxt.getText().toString().matches("") ? 0 : Integer.parseInt(priceToTxt.getText().toString());
            } catch (NumberFormatException e) {
                Configurations.simpleAlert("Veuillez saisir un prix valide.", ctx);
                // Returning here leaves every stored filter untouched and the screen open.
                return;
            }

            // Home turns "Toutes" into "" (no category constraint).
            Configurations.selectedCategory = categories.get(Math.max(categoriesListView.getCheckedItemPosition(), 0));
            Configurations.priceFrom = priceFrom;
            Configurations.priceTo = priceTo;
            // If no radio button matches, sortBy keeps its previous value.
            for (int i = 0; i < sortRadioIDs.length; i++) {
                if (sortRadioGroup.getCheckedRadioButtonId() == sortRadioIDs[i]) {
                    Configurations.sortBy = sortValues[i];
                }
            }
            // No result is sent back; the new values exist only in the Configurations statics.
            finish();
        });


        //-- Cancel button: leave the filters as they were
        cancelButt.setOnClickListener(v -> finish());
    }
}
