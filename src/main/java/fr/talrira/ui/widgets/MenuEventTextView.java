/*
 * A red badge that listens on the DATA bus while it is attached to a window and shows the count of
 * the Events that match its key.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import fr.talrira.core.Events;

/**
 * The badge of a menu entry: the count for its key when positive, hidden at 0. A value of -1
 * asks for a fresh count.
 */
public class MenuEventTextView extends TextView {
   /**
    * Only events carrying this key change the badge.
    */
   private final String mKey;

   public MenuEventTextView(Context context, String key) {
      super(context);
      mKey = key;
      // Stays hidden until a positive count arrives.
      setVisibility(GONE);
      setTextColor(Color.WHITE);
      setBackgroundColor(0xFFC62828);
      setPadding(12, 0, 12, 0);
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      Events.DATA.register(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      Events.DATA.unregister(this);
      super.onDetachedFromWindow();
   }

   public void onEventMainThread(Event event) {
      // Negative values, such as the -1 request, leave the badge as it is, while a 0 sets the text
      // and hides it.
      if (mKey.equals(event.key) && event.value >= 0) {
         setText(String.valueOf(event.value));
         setVisibility(event.value > 0 ? VISIBLE : GONE);
      }
   }

   public static class Event implements Events.Event {
      public final String key;
      /**
       * Stored as a short, so a count can't exceed 32767.
       */
      public final short value;

      public Event(String key, short value) {
         this.key = key;
         this.value = value;
      }
   }
}
