/*
 * Builds a map-options dialog with one switch per data category and an optional switch for showing
 * active recording sessions, and writes every change straight into the shared MapFilter.
 * createInstance inflates the layout, reads the full category list from the mapping library and
 * the filter's saved selection, and adds a switch for each category that has data. Each toggle
 * updates categoryCollection, and applyChanges then copies that map into the filter and notifies
 * it, so the filter changes live as switches move rather than on a confirm button.
 */
package de.dalnovan.siscommand.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.MapFilter;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.mapping.SISMappingSFLLibrary;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFilterDialog {

    Activity activity;
    MapFilter filter;
    private SISMappingSFLLibrary mMappingLibrary;

    /**
     * Categories currently switched on, keyed by category id; filled by the switch listeners and
     * by the default-all case, and read only by applyChanges.
     */
    HashMap<String, SISCategory> categoryCollection = new HashMap<>();

    public MapFilterDialog(Activity activity, MapFilter mapFilter) {
        this.activity = activity;
        this.filter = mapFilter;
        mMappingLibrary = SISMappingSFLLibrary.getInstance(activity);
    }


    public AlertDialog.Builder createInstance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View popupView = inflater.inflate(R.layout.dialog_mapfilter, null);
        LinearLayout categoryLayout = popupView.findViewById(R.id.categoryLayout);
        final SwitchCompat mCrowdSensingSwitch = (SwitchCompat) popupView.findViewById(R.id.crowdSessingSwitch);

        SISCommandSFLLibrary autoEndpoint = null;
        autoEndpoint = SISCommandSFLLibrary.getInstance(activity);

        // The session switch is shown only when the command library instance exists and has at
        // least one active recording session; in both other cases the divider is hidden but keeps
        // its space, while the switch is removed from the layout.
        if(autoEndpoint == null)
        {
            popupView.findViewById(R.id.crowdSensingSwitchSectionDivider).setVisibility(View.INVISIBLE);

            mCrowdSensingSwitch.setVisibility(View.GONE);
        }
        else if(autoEndpoint.getActiveRecordingSessions().size()>0) {
            mCrowdSensingSwitch.setVisibility(View.VISIBLE);
            // The switch starts from the filter's current flag, and its listener writes each
            // toggle straight back to the filter without going through applyChanges.
            mCrowdSensingSwitch.setChecked(filter.isDisplayActiveSessionEnabled());
            mCrowdSensingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    filter.setDisplayActiveSessionEnabled(isChecked);
                }
            });
        }
        else {
            popupView.findViewById(R.id.crowdSensingSwitchSectionDivider).setVisibility(View.INVISIBLE);

            mCrowdSensingSwitch.setVisibility(View.GONE);
        }

        builder.setCancelable(true);
        builder.setTitle(activity.getString(R.string.menu_map_options));

        List<SISCategory> allCategories = mMappingLibrary.getDataCategories();
        List<SISCategory> selectedCategories = filter.getCategories();

        // Indexes the saved selection by id so each category check is a map lookup; a null
        // selection leaves the lookup empty, which is treated the same as an empty selection
        // below.
        HashMap<String, SISCategory> selectedCategoriesLookup = new HashMap<>();
        if (selectedCategories != null)
        for (SISCategory category : selectedCategories) {
            selectedCategoriesLookup.put(category.getId(), category);
        }

        for (final SISCategory cat : allCategories) {

            List<SISMapItem> dataForCategory = mMappingLibrary.getDataForDataCategory(cat);
            // A category gets a switch when its item list is null or holds at least one item; only
            // an empty list is skipped.
            if(dataForCategory == null || dataForCategory.size() >= 1)
            {
                final SwitchCompat mSwitch = new SwitchCompat(activity);
                final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(0,12,0,12);

                mSwitch.setLayoutParams(buttonParams);

                mSwitch.setText(SISTextUtils.getText(cat.getName()));
                categoryLayout.addView(mSwitch);
                // The listener is attached before setChecked below, so the initial state also
                // passes through it: a new switch starts unchecked, so setChecked(true) fires the
                // listener, adds the category and calls applyChanges, while setChecked(false)
                // changes nothing and fires nothing.
                mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            categoryCollection.put(cat.getId(), cat);
                        } else {
                            categoryCollection.remove(cat.getId());
                        }
                        applyChanges();
                    }
                });

                // With no saved selection every shown category starts on, so opening the dialog
                // with an empty filter selects all categories; otherwise only categories whose id
                // is in the saved selection start on.
                if (selectedCategoriesLookup.size() == 0) {

                    categoryCollection.put(cat.getId(), cat);
                    mSwitch.setChecked(true);
                } else {
                    mSwitch.setChecked(selectedCategoriesLookup.containsKey(cat.getId()));
                }

            }

        }
        builder.setView(popupView);
        return builder;
    }

    /**
     * Replaces the filter's selection with a new list of the checked categories, then notifies the
     * filter so its observers update. It runs on every toggle, so if three switches start checked
     * it runs three times during createInstance. The list order follows the HashMap's values, not
     * the category order.
     */
    public void applyChanges() {
        List<SISCategory> selectedCategories = new ArrayList<>();
        selectedCategories.addAll(categoryCollection.values());
        this.filter.setCategories(selectedCategories);
        this.filter.notifyStateChanged();


    }

}
