/*
 * Drives the Filters screen under Robolectric against a Parse backend. One test seeds five ads,
 * opens Filters from Home, applies a category, a price band and a sort, then checks what Home's
 * next query lists. The other test presets the static filter fields on Configurations and checks
 * that Filters shows them. It then shows that a bad price and a later Cancel leave those fields as
 * they were. The tests pass filter state between the screens by setting and reading those static
 * fields directly.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class FiltersTest extends AppTest {

    @Test
    public void categoryPriceRangeAndOrderApplyToHome() throws Exception {
        ParseUser seller = signUp("Filter Seller");
        postAdIn(seller, "Commode", 150, "Maison");
        postAdIn(seller, "Canapé", 300, "Maison");
        postAdIn(seller, "Lit", 80, "Maison");
        postAdIn(seller, "Tabouret", 20, "Maison");
        postAdIn(seller, "Scooter", 200, "Véhicules");
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Five ads in two categories all show before any filter is set, so the later narrowing is
        // visible.
        assertEquals(5, HomeTest.shownAfter(home, null).size());

        home.findViewById(R.id.hFiltersButt).performClick();
        // Filters is built from the intent that Home's button started, so it gets whatever extras
        // Home passed.
        Filters filters = Robolectric.buildActivity(Filters.class, started(home, Filters.class)).setup().get();
        pickCategory(filters, "Maison");
        // Maison with 50 to 400 keeps Lit at 80, Commode at 150 and Canapé at 300. Tabouret at 20
        // falls below the band, and Scooter fails on category.
        type(filters, R.id.filtPriceFromTxt, "50");
        type(filters, R.id.filtPriceToTxt, "400");
        // Lowest price first, so the expected order is 80, 150, 300: Lit, Commode, Canapé.
        filters.findViewById(R.id.filtPriceLowRadio).performClick();
        filters.findViewById(R.id.filtApplyButt).performClick();
        // Apply finishes Filters, and the lifecycle run below plays Home coming back to the front.
        assertTrue(filters.isFinishing());

        // back on Home: onStart queries again
        assertEquals(Arrays.asList("Lit", "Commode", "Canapé"),
                HomeTest.shownAfter(home, () -> controller.pause().stop().restart().start().resume()));
        // Home's category label shows the applied category.
        assertEquals("Maison", text(home, R.id.hCategorytxt));
    }

    @Test
    public void showsCurrentFiltersAndCancelOrBadPriceChangesNothing() {
        // These are set before the screen opens, so Filters must take its initial state from these
        // fields.
        Configurations.selectedCategory = "Mode";
        Configurations.priceFrom = 10;
        Configurations.priceTo = 90;
        Configurations.sortBy = "MostLiked";
        Filters filters = open(Filters.class);
        ListView list = filters.findViewById(R.id.filtCategoriesListView);
        EditText from = filters.findViewById(R.id.filtPriceFromTxt);
        EditText to = filters.findViewById(R.id.filtPriceToTxt);
        // The checked row of the category list is the preset category.
        assertEquals("Mode", list.getItemAtPosition(list.getCheckedItemPosition()));
        assertEquals("10", from.getText().toString());
        assertEquals("90", to.getText().toString());
        // The MostLiked sort value selects the most-liked radio button.
        assertEquals(R.id.filtMostLikedRadio, ((RadioGroup) filters.findViewById(R.id.filtSortRadioGroup)).getCheckedRadioButtonId());

        pickCategory(filters, "Toutes");
        from.setText("1");
        // The upper price has eleven digits, more than the int maximum of 2147483647, while the
        // lower price is valid. Apply answers with the invalid-price alert below.
        to.setText("99999999999");
        ((RadioButton) filters.findViewById(R.id.filtNewestRadio)).performClick();
        filters.findViewById(R.id.filtApplyButt).performClick();
        alert("Veuillez saisir un prix valide.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the alert is dismissed, Filters stays open with the edited values still unapplied.
        assertFalse(filters.isFinishing());

        filters.findViewById(R.id.filtCancelButt).performClick();
        assertTrue(filters.isFinishing());
        // Cancel drops the Toutes, 1 and Newest edits, and each field keeps its preset value.
        assertEquals("Mode", Configurations.selectedCategory);
        assertEquals(10, Configurations.priceFrom);
        assertEquals(90, Configurations.priceTo);
        assertEquals("MostLiked", Configurations.sortBy);
    }

    /**
     * Clicks the list row whose item equals the category name through performItemClick, so the
     * list's own item listener runs. The test fails with an AssertionError if no row matches.
     */
    private static void pickCategory(Filters filters, String category) {
        ListView list = filters.findViewById(R.id.filtCategoriesListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (category.equals(list.getItemAtPosition(i))) {
                // getView with a null convertView builds a fresh row to pass as the clicked view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no category " + category);
    }

    /**
     * Posts through the shared helper, then sets the category and saves a second time, so Home's
     * query sees the category.
     */
    private ParseObject postAdIn(ParseUser seller, String title, int price, String category) throws ParseException {
        ParseObject ad = postAd(seller, title, price);
        ad.put(Configurations.ADS_CATEGORY, category);
        ad.save();
        return ad;
    }
}
