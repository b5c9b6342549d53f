/*
 * Reuses the pictures viewer with its own layout and a single picture taken from the "URL" and
 * "NAME" extras. With one-item arrays there is no previous or next picture.
 */
package fr.talrira.ui.activities;

import fr.talrira.ui.R;

/**
 * Shows a panorama under its name, scrolled sideways.
 */
public class PanoramaActivity extends PicturesActivity {
   @Override
   protected int getLayout() {
      return R.layout.panorama;
   }

   @Override
   protected String[] getUrls() {
      return new String[] {getIntent().getStringExtra("URL")};
   }

   @Override
   protected String[] getNames() {
      return new String[] {getIntent().getStringExtra("NAME")};
   }
}
