/*
 * Shows a point of interest in a dialog titled with its name. saveToBundle writes the arguments
 * that onCreateDialog reads back. A distance line is added only when the point has a location and
 * hiding it was not asked for.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Route;

/**
 * Shows a point of interest: its name, its description and how far the phone is from it.
 */
public class PointOfInterestFragment extends DialogFragment {
   public static void saveToBundle(Bundle args, Route.PointOfInterest.POIOverview overview, String id, boolean hideDistance) {
      args.putBundle("POI", overview.toBundle());
      args.putString("ID", id);
      args.putBoolean("HIDE_DISTANCE", hideDistance);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      // The point is rebuilt from the overview bundle stored by saveToBundle.
      Route.PointOfInterest point = ((Route.PointOfInterest.POIOverview) Bundleable.Extractor.fromBundle(args.getBundle("POI"))).getPointOfInterest();
      String text = point.getText();
      Location location = point.getLocation();
      if (location != null && !args.getBoolean("HIDE_DISTANCE")) {
         // Location.distanceTo gives meters from the current location, or its override, to the
         // point, and Locations formats the result.
         text += "\n" + Locations.formatDistance(Locations.LISTENER.getLocationOrOverride().distanceTo(location));
      }
      return new AlertDialog.Builder(getActivity())
            .setTitle(point.getName())
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create();
   }
}
