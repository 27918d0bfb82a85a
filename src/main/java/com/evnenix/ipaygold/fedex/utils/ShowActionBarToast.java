/*
 * Attaches long-press listeners that pop a short toast label next to the pressed view. The text
 * comes from the view's content description, a string resource or a given text, and remove
 * detaches the listener.
 */
package com.evnenix.ipaygold.fedex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ShowActionBarToast {
  /**
   * Approximate toast height in density-independent pixels, scaled to pixels in showCheatSheet.
   */
  private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

  public static void setup(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                return showCheatSheet(view, view.getContentDescription());
            }
        });
    }

    public static void setup(View view, int stringResourceId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                return showCheatSheet(view, view.getContext().getString(stringResourceId));
            }
        });
    }

    public static void setup(View view, final CharSequence text) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                return showCheatSheet(view, text);
            }
        });
    }

    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    private static boolean showCheatSheet(View view, CharSequence text) {
        // Returning false leaves the long click unconsumed when there is no text, so no toast is
        // shown.
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        Context context = view.getContext();
        int width = view.getWidth();
        int height = view.getHeight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // For example, at density 2.0 this is 96 pixels.
        int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // A view closer to the screen top than one toast height gets the toast below it. For
        // example, a 40px-wide view at x 100, y 50 on a 1080px screen at density 2.0 gives 50 <
        // 96, so the toast goes below. Its x offset is 100 + 20 - 540 = -420, because
        // CENTER_HORIZONTAL makes the offset relative to the screen's middle.
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                screenPos[0] + width / 2 - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                screenPos[0] + width / 2 - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        return true;
    }
}
